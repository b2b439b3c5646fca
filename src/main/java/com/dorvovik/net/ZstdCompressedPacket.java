/*
 * Wraps a packet in zstd compression for the wire and unwraps it again on receipt. The write side
 * holds either a packet object or its serialised bytes. writePacketData emits the superclass
 * header, then the plain length, the compressed length and the compressed bytes. The reading
 * constructor consumes those same three fields, checks both sizes against a 16 MiB limit,
 * decompresses, and parses the inner packet with ReactorPacket.readParsePacket. maybeCompress
 * decides by size whether a packet is sent as is, re-wrapped raw, or compressed.
 */
package com.dorvovik.net;

import com.dorvovik.Console;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.util.ZstdHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ZstdCompressedPacket extends ReactorPacket {
	
	public static final String COMPRESSION_PROPERTY_VALUE = "2.1";
	/**
	 * 1024 * 1024 * 16 = 16,777,216 bytes, the upper bound the reading constructor enforces on
	 * both the declared plain size and the compressed size.
	 */
	public static final int DEFAULT_MAXIMUM_PACKET_SIZE = 1024 * 1024 * 16;
	public static final int DEFAULT_ZSTD_COMPRESSION_LEVEL = 3;
	/**
	 * maybeCompress sends packets shorter than this many bytes without compression; for example, a
	 * known length of 300 is returned unchanged.
	 */
	public static final int DEFAULT_MIN_COMPRESS_SIZE = 512;
	
	/**
	 * The reading constructor sets only reactorPacket; each sending constructor sets one of these
	 * two fields and nulls the other.
	 */
	private ReactorPacket reactorPacket;
	private byte[] innerPacketData;

	/**
	 * Re-sends an already serialised packet uncompressed, writing the caller's bytes after the
	 * header the superclass produces.
	 */
	public static class ByteArrayPacket extends ReactorPacket {
		
		private byte[] innerPacketData;
		
		public ByteArrayPacket(int packetType) {
			super(packetType);
			innerPacketData = null;
		}
		
		public ByteArrayPacket(int packetType, byte[] data) {
			super(packetType);
			innerPacketData = data;
			// The array holds the whole serialised packet, header included, so the length excludes
			// the first six bytes; a 100-byte array gives a length of 94.
			setLength(data.length - 6);
		}
		
		@Override
		public void writePacketData(DataOutputStream out) throws IOException {
			super.writePacketData(out);
			
			// Skip the packet header already written by the superclass
			if(innerPacketData != null) {
				out.write(innerPacketData, 6, innerPacketData.length - 6);
			}
		}
		
	}
	
	public ZstdCompressedPacket(ReactorPacket p) {
		super(62);
		// Marking the wrapper non-compressible makes maybeCompress return it unchanged, so it is
		// never wrapped a second time.
		setCompressible(false);
		reactorPacket = p;
		innerPacketData = null;
	}
	
	public ZstdCompressedPacket(byte[] buffer) {
		super(62);
		setCompressible(false);
		innerPacketData = buffer;
		reactorPacket = null;
	}
	
	/**
	 * Reads a plain-size int, a compressed-size int and then the compressed bytes; any failure
	 * leaves a type-0 placeholder instead of throwing.
	 */
	public ZstdCompressedPacket(DataInputWrapper din) throws IOException {
		super(62);
		setCompressible(false);
		int plainSize = din.readInt();
		boolean error = false;
		if(plainSize > DEFAULT_MAXIMUM_PACKET_SIZE) {
			Console.println("Uncompressed packet size " + plainSize + " > " + DEFAULT_MAXIMUM_PACKET_SIZE + ", aborting.");
			error = true;
		} else if(plainSize < 0) {
			Console.println("Uncompressed packet size " + plainSize + " < 0, aborting.");
			error = true;
		}
		
		int compressedSize = din.readInt();
		if(compressedSize > DEFAULT_MAXIMUM_PACKET_SIZE) {
			Console.println("Compressed packet size " + compressedSize + " > " + DEFAULT_MAXIMUM_PACKET_SIZE + ", aborting.");
			error = true;
		} else if(compressedSize < 0) {
			Console.println("Compressed packet size " + compressedSize + " < 0, aborting.");
			error = true;
		}
		
		byte[] compressedBytes = null;
		if(error) {
			// Skipping the declared bytes keeps the stream positioned at the next packet even when
			// this one is rejected; a negative size cannot be skipped.
			if(compressedSize > 0) {
				din.skipBytes(compressedSize);
			}
		} else {
			compressedBytes = new byte[compressedSize];
			try {
				din.readToByteArray(compressedBytes, 0, compressedSize);
			} catch (Exception e) {
				Console.println("Compressed bytes read less than expected length " + compressedSize + ", aborting.", e);
				error = true;
			}
		}
		
		if(error) {
			// getDecompressedPacket then returns an empty type-0 packet rather than null.
			reactorPacket = new ReactorPacket(0);
			return;
		}
		
		byte[] plainBytes = new byte[plainSize];
		int output = ZstdHelper.decompress(plainBytes, compressedBytes);
		// The decompressor must produce exactly the declared byte count; a short or long result is
		// treated as corrupt.
		if(output != plainSize) {
			Console.println("Decompressed bytes " + output + " != expected length " + plainSize + ", aborting.");
			error = true;
			reactorPacket = new ReactorPacket(0);
			return;
		}
		
		if(!error) {
			reactorPacket = ReactorPacket.readParsePacket(new DataInputStream(new ByteArrayInputStream(plainBytes)));
		}
	}
	
	public void writePacketData(DataOutputStream out) throws IOException {
		super.writePacketData(out);
		
		byte[] plainBytes = innerPacketData;
		if(plainBytes == null)
			plainBytes = reactorPacket.getPacketAsArray();
		
		byte[] compressed = ZstdHelper.compress(plainBytes, DEFAULT_ZSTD_COMPRESSION_LEVEL);
		
		// Field order must match the reading constructor: plain length first, then compressed
		// length, then the data.
		out.writeInt(plainBytes.length);
		out.writeInt(compressed.length);
		out.write(compressed);
	}
	
	
	/**
	 * A compressible packet of known length 2000 is wrapped in a ZstdCompressedPacket; one of
	 * length 300 is returned as is.
	 */
	public static ReactorPacket maybeCompress(ReactorPacket p) {
		if(!p.isCompressible())
			return p;
		if(p.getLength() > 0) {
			if(p.getLength() < DEFAULT_MIN_COMPRESS_SIZE)
				return p;
			return new ZstdCompressedPacket(p);
		}
		// A length of zero or less means the size is not known in advance, so the packet is
		// serialised once and the getLength() value read after that call picks the path.
		byte[] rawData = p.getPacketAsArray();
		if(p.getLength() < DEFAULT_MIN_COMPRESS_SIZE) {
			return new ByteArrayPacket(p.getType(), rawData);
		} else {
			return new ZstdCompressedPacket(rawData);
		}
	}
	
	public ReactorPacket getDecompressedPacket() {
		return reactorPacket;
	}
	
}
