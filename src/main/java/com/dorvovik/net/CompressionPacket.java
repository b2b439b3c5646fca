/*
 * Reads a compressed packet whose header gives the inner packet's type and length. The rest of the
 * stream is decoded through a HuffmanInputStream and handed to ReactorPacket.parsePacket to
 * rebuild the inner packet.
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.io.HuffmanInputStream;

import java.io.DataInputStream;
import java.io.IOException;

public class CompressionPacket extends ReactorPacket {
	public static final String COMPRESSION_PROPERTY_VALUE = "0.0";
	
	private ReactorPacket reactorPacket;
	
	public CompressionPacket(DataInputWrapper dr) throws IOException {
		super(54);
		// Type and length are read from the raw stream before the decoder is wrapped around it, so
		// these header fields are not compressed.
		short nestedPacketType = dr.readShort();
		int nestedPacketLength = dr.readInt();
		DataInputStream decomporessedStream = new DataInputStream(new HuffmanInputStream(dr.dataIn));
		reactorPacket = ReactorPacket.parsePacket(decomporessedStream, null, nestedPacketType, nestedPacketLength);
	}
	public ReactorPacket getDecompressedPacket() {
		return reactorPacket;
	}
}
