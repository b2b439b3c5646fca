/*
 * Packet carrying one string under a type chosen by the caller. The string is written with
 * writeUTF, which prefixes a two-byte length and so limits the encoded string to 65535 bytes.
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

import java.io.DataOutputStream;
import java.io.IOException;

public class StringPacket extends ReactorPacket {

	private String packetString;

	public StringPacket(int type, String msg) {

		super(type);

		packetString = msg;
	}

	public StringPacket(int type, DataInputWrapper in) {

		super(type);

		packetString = in.readUTF();

	}

	@Override
	public void writePacketData(DataOutputStream dos) throws IOException {

		dos.writeUTF(packetString);

	}

	public String getString() {
		return packetString;
	}
}
