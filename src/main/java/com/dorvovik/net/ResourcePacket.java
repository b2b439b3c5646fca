/*
 * Carries one chunk of a resource: its id, modification time, total size and the chunk's offset
 * within it, plus the chunk bytes given as an array, a start index and a length. The parsing
 * constructor points into the received body array instead of copying, while the other constructors
 * wrap one whole array or an empty one.
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

public class ResourcePacket extends ReactorPacket {
	
	private String resourceId;
	private long lastModified;
	private long resourceTotalSize;
	private long resourceOffset;
	
	private int chunkLength;
	private int bufferOffset;
	private byte[] byteBuffer;
	
	public ResourcePacket(DataInputWrapper in, byte[] raw, int packetBufferLength) {
		super(PACKET_TYPE_RESOURCE);

		// Comparing available() before and after the header fields gives how many body bytes those
		// fields used, which equals the chunk's start index in raw when raw is the array this
		// reader reads from index 0.
		int availableAtStart = in.available();
		

		this.resourceId = in.readUTF();
		
		this.lastModified = in.readLong();
		this.resourceTotalSize = in.readLong();
		this.resourceOffset = in.readLong();
		this.chunkLength = in.readInt();
		
		// The chunk data stays in the raw packet buffer, starting after the header fields.
		this.bufferOffset = availableAtStart - in.available();
		this.byteBuffer = raw;
		// Moves the reader past the chunk without copying it.
		in.skipBytes(this.chunkLength);
		
	}

	public ResourcePacket(String resourceId, byte[] data, long lastModified) {
		super(PACKET_TYPE_RESOURCE);

		this.resourceId = resourceId;
		this.lastModified = lastModified;
		// The whole array is one chunk at offset 0, so isLast is true; the array is kept by
		// reference, not copied.
		this.resourceTotalSize = data.length;
		this.resourceOffset = 0;

		this.byteBuffer = data;
		this.bufferOffset = 0;
		this.chunkLength = data.length;
		
	}

	public ResourcePacket(String resourceId, long lastModified) {
		super(PACKET_TYPE_RESOURCE);

		this.resourceId = resourceId;
		this.lastModified = lastModified;
		this.resourceTotalSize = 0;
		this.resourceOffset = 0;

		this.byteBuffer = new byte[]{};
		this.bufferOffset = 0;
		this.chunkLength = 0;
		
	}

	

	
	public byte[] getBuffer() {
		return byteBuffer;
	}


	
	public int getBufferOffset() {
		return bufferOffset;
	}


	
	public int getChunkLength() {
		return chunkLength;
	}


	
	public long getLastModified() {
		return lastModified;
	}


	
	public long getOffset() {
		return resourceOffset;
	}


	
	public String getResourceId() {
		return resourceId;
	}


	
	public long getTotalSize() {
		return resourceTotalSize;
	}


	/**
	 * Example: total 100, offset 60 and chunk 40 give 100 >= 100, so true; an empty resource
	 * always counts as last.
	 */
	public boolean isLast() {
		
		return (resourceOffset + chunkLength) >= resourceTotalSize;
	}

}
