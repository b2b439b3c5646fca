/*
 * Frames packets for a stream: each packet is a six-byte header (16-bit type, then a 32-bit
 * big-endian body length) followed by the body that a subclass writes in writePacketData. To send,
 * getPacketAsArray writes the header with a zero length, lets the subclass append its body, then
 * patches the real length in. To receive, readParsePacket reads the header, pulls exactly that
 * many body bytes into an array, and hands a reader over that array to parsePacket, whose switch
 * picks the subclass that decodes the body. Subclasses decode in their constructors and encode by
 * overriding writePacketData.
 */
package com.dorvovik.net;

import com.dorvovik.Console;
import com.dorvovik.io.DataInputWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReactorPacket {
		
	private int packetType = 0;
	
	/**
	 * Two bytes of type plus four of body length; getPacketAsArray patches bytes 2 to 5, and the
	 * header readers decode the same offsets.
	 */
	public static final int HEADER_SIZE = 6;
	
	public static final int PACKET_TYPE_NULL = 0x00;

	/**
	 * These codes are written as the first two header bytes; parsePacket maps some of them to
	 * subclasses and sends the rest, apart from answer types, to a plain ReactorPacket.
	 */
	public static final int PACKET_TYPE_CONTENT_OBJECT = 0x01;
	public static final int PACKET_TYPE_LOG_MESSAGE = 0x02;
	public static final int PACKET_TYPE_CLIENT_INFO = 0x03;
	public static final int PACKET_TYPE_CONNECTION_CLOSE = 0x04;
	
	public static final int PACKET_TYPE_SECTION = 0x05;
	public static final int PACKET_TYPE_SECTION_MAIN = 0x06;
	public static final int PACKET_TYPE_USER = 0x07;

	public static final int PACKET_TYPE_SECTION_SELECTION = 0x08;
	public static final int PACKET_TYPE_TEXT_ANSWER = 0x09;
	public static final int PACKET_TYPE_CHOICE_ANSWER = 0x0a;
	public static final int PACKET_TYPE_NUMERIC_ANSWER = 0x0b;
	public static final int PACKET_TYPE_XML = 0x0c;

	public static final int PACKET_TYPE_SECTION_LIST_REQUEST = 0x0d;
	public static final int PACKET_TYPE_SECTION_REQUEST = 0x0e;
	public static final int PACKET_TYPE_REQUEST = 0x0f;
	public static final int PACKET_TYPE_REQUEST_ANSWER = 0x10;
	public static final int PACKET_TYPE_EVENT = 0x11;
	public static final int PACKET_TYPE_CONFIG_REQUEST = 0x12;
	public static final int PACKET_TYPE_SECTION_CLOSE = 0x13;
	public static final int PACKET_TYPE_STATUS_REQUEST = 0x14;
	public static final int PACKET_TYPE_OBJECT_UPDATE = 0x15;
	public static final int PACKET_TYPE_SMS = 0x16;

	public static final int PACKET_TYPE_TICKET = 0x17;
	public static final int PACKET_TYPE_USER_CLIENT = 0x18;
	public static final int PACKET_TYPE_AUTHENTICATION = 0x19;
	public static final int PACKET_TYPE_USER_INFO = 0x1a;
	public static final int PACKET_TYPE_RESOURCE = 0x1b;
	public static final int PACKET_TYPE_RESOURCE_REQUEST = 0x1c;
	public static final int PACKET_TYPE_PING = 0x1d;
	public static final int PACKET_TYPE_RESOURCE_HEADERS_REQUEST = 0x1e;
	public static final int PACKET_TYPE_IMAGE_ANSWER = 0x1f;
	public static final int PACKET_TYPE_ANSWER_REQUEST_INPUT = 0x20;
	public static final int PACKET_TYPE_ANSWER_REQUEST_CHOICE = 0x21;
	public static final int PACKET_TYPE_ANSWER_REQUEST_NUMERIC_INPUT = 0x22;
	public static final int PACKET_TYPE_VIDEO_ANSWER = 0x23;
	public static final int PACKET_TYPE_AUDIO_ANSWER = 0x24;
	public static final int PACKET_TYPE_FORM_ANSWER = 0x25;
	public static final int PACKET_TYPE_DATE_ANSWER = 0x26;
	public static final int PACKET_TYPE_ANSWER_REQUEST_DATE = 0x27;
	public static final int PACKET_TYPE_LOGIN = 0x28;
	public static final int PACKET_TYPE_LOGOUT = 0x29;
	public static final int PACKET_TYPE_ANSWER_REQUEST_AUDIO = 0x2a;
	public static final int PACKET_TYPE_ANSWER_REQUEST_VIDEO = 0x2b;
	public static final int PACKET_TYPE_GROUP_REGISTER = 0x2c;
	public static final int PACKET_TYPE_MULTI_CHOICE_ANSWER = 0x2d;
	public static final int PACKET_TYPE_PROPERTY = 0x2e;
	public static final int PACKET_TYPE_TIME = 0x2f;
	
	public static final int PACKET_TYPE_SCORE = 0x30;
	public static final int PACKET_TYPE_FILE_UPLOAD = 0x31;
	public static final int PACKET_TYPE_PROJECT_CONTEXT_PACKET = 0x32;
	public static final int PACKET_TYPE_ENCRYPTED = 0x33;
	public static final int PACKET_TYPE_RSA_PUBLIC_KEY = 0x34;
	public static final int PACKET_TYPE_LOCATION = 0x35;
	public static final int PACKET_TYPE_COMPRESSED_HUFFMAN_1 = 0x36;
	public static final int PACKET_TYPE_IMAGE_UPLOAD = 0x37;
	public static final int PACKET_TYPE_MENU_CONFIG_REQUEST = 0x38;
	
	public static final int PACKET_TYPE_SYSTEM_USER_DATA_REQUEST = 0x39;
	public static final int PACKET_TYPE_FORM_BUFFER_ANSWER_PACKET = 0x3a;
	public static final int PACKET_TYPE_SECTION_REVISION_REQUEST = 0x3b;
	public static final int PACKET_TYPE_DEFAULT_CONFIG_REQUEST = 0x3c;
	public static final int PACKET_TYPE_BINARY = 0x3d;
	public static final int PACKET_TYPE_COMPRESSED_ZSTD = 0x3e;
	

	/**
	 * Body length, header excluded; set to the measured size whenever getPacketAsArray runs and to
	 * the header value after readParsePacket, so it stays 0 for a new packet never serialized.
	 */
	private int packetLength = 0;

	public boolean isHandled = false;
	
	private boolean isImportant = false;
	private boolean isCompressible = true; // should get compressed if compression is in use.
	
	public ReactorPacket(int type) {
		this.packetType = type;
	}

	/**
	 * The whole packet is built in memory first, so the stream gets header and body in one write
	 * call.
	 */
	public void writePacket(OutputStream out) throws IOException {
		byte[] data = this.getPacketAsArray();
		out.write(data);
	}
	
	public void writePacket(OutputStream out, boolean makeBig) throws IOException {
		byte[] data = this.getPacketAsArray(makeBig);
		out.write(data);
	}

	public byte[] getPacketAsArray()  {
		return getPacketAsArray(false);
	}

	/**
	 * Example: a subclass that writes 10 body bytes yields a 16-byte array whose bytes 2 to 5
	 * become 00 00 00 0A.
	 */
	public byte[] getPacketAsArray(boolean makeBig)  {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		DataOutputStream dos = new DataOutputStream(baos);

		try {
			// writeShort keeps only the low 16 bits of packetType, which is all
			// getPacketTypeFromHeader can read back.
			dos.writeShort(this.packetType);
			dos.writeInt(0); // Packet length placeholder.
			
			this.writePacketData(dos, makeBig);
		} catch (IOException e) { }

		byte[] data = baos.toByteArray();
		
		// The length is measured after the body is written, so subclasses never have to know their
		// size in advance; the header is subtracted because the length field counts only the body.
		this.packetLength = data.length - HEADER_SIZE;
		
		data[2] = (byte) (( packetLength >> 24 ) & 0x000000ff );
		data[3] = (byte) (( packetLength >> 16 ) & 0x000000ff );
		data[4] = (byte) (( packetLength >> 8 ) & 0x000000ff );
		data[5] = (byte) (( packetLength >> 0 ) & 0x000000ff );

		return data;
	}
	
	/**
	 * Writes nothing by default, giving an empty body and a length of 0; a subclass with a payload
	 * overrides this or the two-argument form.
	 */
	public void writePacketData(DataOutputStream data) throws IOException {
		
	}

	/**
	 * The base version ignores makeBig and delegates, so a subclass that overrides only the
	 * one-argument form still gets its body written.
	 */
	public void writePacketData(DataOutputStream data, boolean makeBig) throws IOException {
		writePacketData(data);
	}


	/**
	 * Each byte is masked to 0-255 before shifting, so sign extension cannot spread into higher
	 * bits. Example: 00 00 01 00 gives 256. A first byte of 0x80 or above gives a negative value,
	 * which readPacketBody rejects.
	 */
	public static int getPacketSizeFromHeader(byte[] header) {
		int packetSize = (int) (header[2] & 0x000000ff) << 24;
		packetSize = packetSize | (header[3] & 0x000000ff) << 16;		
		packetSize = packetSize | (header[4] & 0x000000ff) << 8;		
		packetSize = packetSize | (header[5] & 0x000000ff);
		return packetSize;
	}
	
	/**
	 * Unsigned 16-bit type from bytes 0 and 1, range 0 to 65535; 00 1B gives 0x1b.
	 */
	public static int getPacketTypeFromHeader(byte[] header) {
		
		int packetType = (int) (header[0] & 0x000000ff) << 8;
		packetType = packetType | (header[1] & 0x000000ff);
		return packetType;
	}
	
	/**
	 * Can block..
	 */
	public static ReactorPacket readParsePacket(DataInputWrapper in) throws IOException{
		return readParsePacket(in.dataIn, false);
	}

	/**
	 * Can block..
	 */
	public static ReactorPacket readParsePacket(InputStream in) throws IOException{
		return readParsePacket(in, false);
	}

	/**
	 * Can block..
	 */
	public static ReactorPacket readParsePacket(InputStream in, boolean true128thCall) throws IOException{
		DataInputStream dis = new DataInputStream(in);
		
		byte[] headerBuffer = new byte[getHeaderSize()];
		// readFully waits for all six header bytes and throws EOFException if the stream ends
		// first.
		dis.readFully(headerBuffer);

		int packetType = getPacketTypeFromHeader(headerBuffer);
		int packetLength = getPacketSizeFromHeader(headerBuffer);

		// The body is taken off the stream before parsing, so even when parsing fails the stream
		// is left at the start of the next packet.
		byte[] data = readPacketBody(dis, packetLength);

		ReactorPacket packet = null;
		// Any Throwable from a subclass constructor is logged and null is returned, so callers
		// must expect null; an IOException while reading the header or body still propagates.
		try{
			DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(data));
			packet = parsePacket(dis2, data, packetType, packetLength, true128thCall);
		}catch(Throwable t){
			Console.println("Could not parse packet "+packetType+", length="+packetLength, t);
		}
		
		if(packet != null){
			// Overwrites whatever length the constructor left with the value from the header.
			packet.packetLength = packetLength;
		}
		return packet;

	}

	/**
	 * Can block..
	 */
	public static ReactorPacket parsePacket(DataInputStream dis, byte[] raw, int packetType, int packetLength) throws IOException{
		return ReactorPacket.parsePacket(dis, raw, packetType, packetLength, false);
	}

	/**
	 * Can block..
	 */
	public static ReactorPacket parsePacket(DataInputStream dis, byte[] raw, int packetType, int packetLength, boolean true128thCall) throws IOException{
		// A ResourcePacket keeps an offset into raw instead of copying its chunk, so raw must be
		// the body array that dis reads from.
		DataInputWrapper in = new DataInputWrapper(dis);
		switch(packetType){
		case ReactorPacket.PACKET_TYPE_SECTION:
			return new SectionPacket(in);
		case ReactorPacket.PACKET_TYPE_SECTION_MAIN:
			return new StringPacket(ReactorPacket.PACKET_TYPE_SECTION_MAIN, in);
		case ReactorPacket.PACKET_TYPE_XML:
			return new XmlPacket(in, packetLength);
		case ReactorPacket.PACKET_TYPE_SECTION_SELECTION:
			return new SectionSelectionPacket(in);
		case ReactorPacket.PACKET_TYPE_EVENT:
			return new EventPacket(in);
		case ReactorPacket.PACKET_TYPE_OBJECT_UPDATE:
			return new StringPacket(ReactorPacket.PACKET_TYPE_OBJECT_UPDATE, in);
		case ReactorPacket.PACKET_TYPE_RESOURCE:
			return new ResourcePacket(in, raw, packetLength);
		case ReactorPacket.PACKET_TYPE_CONTENT_OBJECT:
			return new ContentObjectPacket(in);
		case ReactorPacket.PACKET_TYPE_PROPERTY:
			return new PropertyPacket(in);
		case ReactorPacket.PACKET_TYPE_RSA_PUBLIC_KEY:
			return new RSAPublicKeyPacket(in);
		case ReactorPacket.PACKET_TYPE_TIME:
			return new TimePacket(in);
		case ReactorPacket.PACKET_TYPE_COMPRESSED_HUFFMAN_1:
			return new CompressionPacket(in);
		case ReactorPacket.PACKET_TYPE_BINARY:
			return new BinaryPacket(in);
		case ReactorPacket.PACKET_TYPE_COMPRESSED_ZSTD:
			return new ZstdCompressedPacket(in);
		// Types without a case become an AnswerPacket when AnswerPacket recognises them; otherwise
		// a plain ReactorPacket keeps only the type, and the body bytes go unused.
		default:{
			if(AnswerPacket.isAnswerPacketType(packetType)){
				return new AnswerPacket(packetType, in, true128thCall);
			}
			return new ReactorPacket(packetType);
		}
		}
	}

	public static int getHeaderSize() {
		return HEADER_SIZE;
	}

	/**
	 * Copies exactly length bytes in 8192-byte chunks; the starting capacity is capped at one
	 * chunk, so a large declared length does not allocate its full size before data arrives.
	 * Example: 20000 bytes takes reads of 8192, 8192 and 3616, or more if the stream returns short
	 * counts. A length of 0 returns an empty array without reading.
	 */
	private static byte[] readPacketBody(DataInputStream dis, int length) throws IOException {
		if(length < 0){
			throw new IOException("Invalid packet length: " + length);
		}
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while(remaining > 0){
			int read = dis.read(chunk, 0, Math.min(chunk.length, remaining));
			// -1 means the stream ended before the declared body was complete.
			if(read < 0){
				throw new EOFException();
			}
			body.write(chunk, 0, read);
			remaining -= read;
		}
		return body.toByteArray();
	}


	public int getLength() {
		return this.packetLength;
	}

	public int getType() {
		return this.packetType;
	}

	
	public boolean isCompressible() {
		return isCompressible;
	}


	
	
	public boolean isImportant() {
		return isImportant;
	}


	
	
	public void setCompressible(boolean isCompressible) {
		this.isCompressible = isCompressible;
	}


	
	
	public void setImportant(boolean isImportant) {
		this.isImportant = isImportant;
	}


	
	
	/**
	 * Holds only until the next getPacketAsArray, which recomputes the length from the serialized
	 * body.
	 */
	public void setLength(int packetLength) {
		this.packetLength = packetLength;
	}
	

	

}
