/*
 * Decodes a 16-bit selection value and then a section id, in that order, into public fields that
 * only this constructor fills.
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

public class SectionSelectionPacket extends ReactorPacket {
	
	public static final int SELECT_LOBBY = 0;
	public static final int SELECT_UNAVAILABLE = 1;
	public static final int SELECT_DEFAULTS = 2;
	public int sectionSelection;
	
	public String sectionId;
	

	
	public SectionSelectionPacket(DataInputWrapper data) {
		
		
		super(PACKET_TYPE_SECTION_SELECTION);
		
		// Parse packet.
		sectionSelection = (int)data.readShort();
		sectionId = data.readUTF();
	}
}
