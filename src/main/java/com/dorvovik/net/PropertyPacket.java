/*
 * A name and value pair written as two UTF strings. The int and boolean constructors store the
 * value's text, so 5 becomes "5" and true becomes "true".
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

import java.io.DataOutputStream;
import java.io.IOException;

public class PropertyPacket extends ReactorPacket {	
	
	public String propertyName;
	public String propertyValue;

	public PropertyPacket(String propertyName, int propertyValue) {
		this(propertyName, String.valueOf(propertyValue));
	}

	public PropertyPacket(String propertyName, String propertyValue) {
		super(46);
		// Interning fails with a NullPointerException on a null name or value; strings read from
		// the stream are not interned.
		this.propertyName = propertyName.intern();
		this.propertyValue = propertyValue.intern();
	}
	
	public PropertyPacket(DataInputWrapper dr){
		super(46);
		this.propertyName = dr.readUTF();
		this.propertyValue = dr.readUTF();
	}
	
	public PropertyPacket(String propertyName, boolean propertyValue) {
		this(propertyName, String.valueOf(propertyValue));
	}

	/**
	 * Writes the packet to the output stream
	 */
	public void writePacketData(DataOutputStream output) throws IOException{
		output.writeUTF(propertyName);
		output.writeUTF(propertyValue);
	}

	public String getPropertyName() {
		return propertyName;
	}
	
	public String getPropertyValue(){
		return propertyValue;
	}
}
