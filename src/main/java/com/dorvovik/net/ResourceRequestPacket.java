/*
 * Asks for a resource by id and encodes the id, the if-modified-since time, the starting offset
 * and a maximum transport unit in that order. The shorter constructors use -1 for the time, 0 for
 * the offset and DEFAULT_MTU.
 */
package com.dorvovik.net;

import java.io.DataOutputStream;
import java.io.IOException;

public class ResourceRequestPacket extends ReactorPacket {

	public static final int DEFAULT_MTU = 14800000;
	
	private String resourceId;
	private long ifModifiedSince;
	private long resourceOffset;
	private int maximumTransportUnit;
	
	public ResourceRequestPacket(String resourceId) {
		this(resourceId, -1, 0, DEFAULT_MTU);
	}

	public ResourceRequestPacket(String resourceId, long resourceOffset) {
		this(resourceId, -1, resourceOffset, DEFAULT_MTU);
	}

	public ResourceRequestPacket(String resourceId, long ifModifiedSince, long resourceOffset) {
		this(resourceId, ifModifiedSince, resourceOffset, DEFAULT_MTU);
	}

	
	public ResourceRequestPacket(String resourceId, long ifModifiedSince, long resourceOffset, int maximumTransportUnit) {
		super(PACKET_TYPE_RESOURCE_REQUEST);
		this.resourceId = resourceId;
		this.ifModifiedSince = ifModifiedSince;
		this.resourceOffset = resourceOffset;
		this.maximumTransportUnit = maximumTransportUnit;
	}

	@Override
	public void writePacketData(DataOutputStream out) throws IOException {
		// writeUTF throws UTFDataFormatException when the id encodes to more than 65535 bytes.
		out.writeUTF(this.resourceId);
		out.writeLong(this.ifModifiedSince);
		out.writeLong(this.resourceOffset);
		out.writeInt(this.maximumTransportUnit);
	}

	/**
	 * Affects only packets serialized after this call.
	 */
	public void setMTU(int mtu) {
		this.maximumTransportUnit = mtu;
	}

}
