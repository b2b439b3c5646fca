/*
 * Packet of type 47 carrying two longs, currentTime then requestedAt. writePacketData writes them
 * in the same order the reading constructor consumes them, eight bytes each, for 16 payload bytes.
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

import java.io.DataOutputStream;
import java.io.IOException;

public class TimePacket extends ReactorPacket {

	public long currentTime;

	public long requestedAt;

	public TimePacket(long currentTime, long requestedAt) {

		super(47);

		this.currentTime = currentTime;

		this.requestedAt = requestedAt;

	}

	public TimePacket(DataInputWrapper in) {

		super(47);

		currentTime = in.readLong();

		requestedAt = in.readLong();
	}

	@Override
	public void writePacketData(DataOutputStream dos) throws IOException {
		dos.writeLong(currentTime);
		dos.writeLong(requestedAt);

	}

}
