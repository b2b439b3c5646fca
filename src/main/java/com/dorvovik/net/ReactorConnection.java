/*
 * Moves packets over a pair of streams that start null and are not assigned here. While a stream
 * is null, reading returns null and writing does nothing. Identification writes a fixed byte
 * prefix, then the client info packet, and flushes so both leave together.
 */
package com.dorvovik.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReactorConnection {
	
	public final static byte[] REACTOR_IDENTIFICATION = new byte[]{
		(byte) 0xfe,
	    (byte) 0xa3,
	    (byte) 0x5e,
	    (byte) 0x1b,
	    (byte) 0xbc,
	    (byte) 0x4e,
	    (byte) 0xa3,
	    (byte) 0x55,
	    (byte) 0x1b,
	    (byte) 0xb2};
	
	public final static int DEFAULT_TCP_PORT = 29063;
	
	protected InputStream inStream = null;
	protected OutputStream outStream = null;
	
	public ReactorPacket doPacketInput() throws IOException {
		if( inStream == null ){
			return null;
		}
		ReactorPacket packet = ReactorPacket.readParsePacket(inStream);
		return packet;
	}
  
	public void doOutput(ReactorPacket packet) throws IOException {
		if( outStream == null ){
			return;
		}
		packet.writePacket(outStream);
	}

	/**
	 * Unlike the other methods, this has no null check; outStream must be set before calling.
	 */
	public void flushOutput() throws IOException{
		outStream.flush();
	}
	
	/**
	 * This method sends the REACTOR_IDENTIFICATION and the client info packet
	 * @param clientInfoPacket
	 * @return true if the identification was sent successfully, otherwise false
	 * @throws IOException
	 */
	public boolean doIdentification(ClientInfoPacket clientInfoPacket) throws IOException {
		if( outStream == null ){
			return false;
		}
		outStream.write(REACTOR_IDENTIFICATION);
		clientInfoPacket.writePacket(outStream);
		outStream.flush();
		return true;
	}
}
