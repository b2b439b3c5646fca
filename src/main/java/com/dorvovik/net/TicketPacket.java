/*
 * Outgoing packet of type 23 carrying a ticket id and pass, written as a four-byte int followed by
 * a writeUTF string.
 */
package com.dorvovik.net;

import java.io.DataOutputStream;
import java.io.IOException;

public class TicketPacket extends ReactorPacket {

	public int ticketId;

	public String ticketPass;

	public TicketPacket(int ticketId, String ticketPass) {

		super(23);

		this.ticketId = ticketId;
		this.ticketPass = ticketPass;
	}

	@Override
	public void writePacketData(DataOutputStream dos) throws IOException {
		dos.writeInt(ticketId);
		dos.writeUTF(ticketPass);

	}

}
