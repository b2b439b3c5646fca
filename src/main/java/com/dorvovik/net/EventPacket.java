/*
 * Holds an event read as three UTF strings, an int delay and a long time, in that order. The
 * no-argument constructor gives empty strings, a zero delay and an atWhen of -1.
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

public class EventPacket extends ReactorPacket {
	public String sectionId;
	public String objectId;
	public int eventDelay;
	public long atWhen;
	public String eventTarget;
	
	public EventPacket(DataInputWrapper dr){
		super(17);
		sectionId = dr.readUTF();
		objectId = dr.readUTF();
		eventDelay = dr.readInt();
		atWhen = dr.readLong();
		eventTarget = dr.readUTF();
	}
	
	public EventPacket(){
		super(17);
		sectionId = "";
		objectId = "";
		eventDelay = 0;
		atWhen = -1;
		eventTarget = "";
	}
}
