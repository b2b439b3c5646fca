/*
 * Carries a named byte payload as packet type 61. It is written as a UTF type string, an int
 * length and the raw bytes, and the stream constructor reads them back in that order.
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

import java.io.DataOutputStream;
import java.io.IOException;

public class BinaryPacket extends ReactorPacket {

	private String binaryType;
	private byte[] binaryData;
	
	public BinaryPacket(String binaryType, byte[] binaryData) {
		super(61);
		this.binaryType = binaryType;
		this.binaryData = binaryData;
	}
	
	public BinaryPacket(DataInputWrapper dataIn) {
		super(61);
		this.binaryType = dataIn.readUTF();
		// The length decides how many bytes the next read takes.
		int remaining = dataIn.readInt();
		this.binaryData = dataIn.readByteArray(remaining);
	}
	
	@Override
	public void writePacketData(DataOutputStream out) throws IOException {
		out.writeUTF(this.binaryType);
		out.writeInt(binaryData.length);
		out.write(binaryData);
	}
	
	public byte[] getBinaryData() {
		return binaryData;
	}
	
	public String getBinaryType() {
		return binaryType;
	}

}
