/*
 * Decodes a section message: an id, an action code, a count, then that many complete nested
 * packets, each with its own header, parsed recursively through readParsePacket.
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

import java.io.IOException;
import java.util.Vector;

public class SectionPacket extends ReactorPacket {

	public static final int SECTION_FILL = 0;
	public static final int SECTION_UPDATE = 1;
	public static final int SECTION_CLEAR = 2;
	
	private String sectionId;

	private int sectionAction;
	

	private Vector<ReactorPacket> sectionPackets;
	
	
	public SectionPacket(DataInputWrapper data) throws IOException {
		super(PACKET_TYPE_SECTION);
		// Parse packet.
		
		this.sectionId = data.readUTF();
		this.sectionAction = data.readByte();
		// A count of zero or less leaves the list empty; an entry is null when its nested packet
		// fails to parse, because readParsePacket returns null then.
		int numberOfPackets = data.readInt();
		this.sectionPackets = new Vector<ReactorPacket>();
		for(int i = 0; i < numberOfPackets; i ++){
			this.sectionPackets.addElement(ReactorPacket.readParsePacket(data));
		}
		
	}

	/**
	 * Returns a snapshot array, so later addSectionPacket calls do not change it.
	 */
	public ReactorPacket[] getPackets() {
		ReactorPacket[] packets = new ReactorPacket[this.sectionPackets.size()];
		this.sectionPackets.copyInto(packets);
		
		return packets;
	}

	
	public void addSectionPacket(ReactorPacket packet) {
		this.sectionPackets.addElement(packet);
	}
	
	public int getAction() {
		return sectionAction;
	}

	
	public String getSectionId() {
		return sectionId;
	}

}
