/*
 * Builds the client information packet sent when identifying to the server: a short client type, a
 * short count of nested packets, then each nested packet written in turn. Property packets can be
 * appended, or replaced by name, before the packet is written, so callers adjust the nested list
 * first and serialize afterward.
 */
package com.dorvovik.net;

import java.io.DataOutputStream;
import java.io.IOException;

public class ClientInfoPacket extends ReactorPacket{
	public final static int CLIENT_END_CLIENT	= 1;
	public final static int CLIENT_GATEWAY		= 2;
	public final static int CLIENT_SERVER		= 3;
	
	public final static int CLIENT_UNKNOWN		= 0;
	
	/**
	 * Private and never reassigned in this class, so every instance writes CLIENT_END_CLIENT (1).
	 */
	private int clientType = CLIENT_END_CLIENT;
	
	private ReactorPacket[] nestedPackets; 
	
	public ClientInfoPacket(ReactorPacket[] nestedPackets) {
		super(3);
		this.nestedPackets = nestedPackets;
	}
	/**
	 * Writes the packet to the output stream
	 */
	public void writePacketData(DataOutputStream output) throws IOException{
		output.writeShort(clientType);
		output.writeShort(nestedPackets.length);
		for(int i=0;i<nestedPackets.length;i++){
			nestedPackets[i].writePacket(output);
		}
	}
	
	public void addPropertyPacket(PropertyPacket propertyPacket) {
		// Grows by copying into an array one slot longer; three nested packets become four, with
		// the new one last.
		ReactorPacket[] newNested = new ReactorPacket[nestedPackets.length+1];
		System.arraycopy(nestedPackets, 0, newNested, 0, nestedPackets.length);
		newNested[nestedPackets.length] = propertyPacket;
		nestedPackets = newNested;
	}
	
	public void setPropertyPacket(PropertyPacket propertyPacket) {
		for(int i=0;i<nestedPackets.length;i++){
			ReactorPacket rp = nestedPackets[i];
			if( rp instanceof PropertyPacket ){
				// Only the first PropertyPacket with an equal name is replaced; nested packets of
				// other types are skipped.
				if(((PropertyPacket)rp).getPropertyName().equals(propertyPacket.getPropertyName())){
					nestedPackets[i] = propertyPacket;
					return;
				}
			}
		}
		addPropertyPacket(propertyPacket);
	}		
	
	/**
	 * Returns the live array, so changes the caller makes to it show up in the next write.
	 */
	public ReactorPacket[] getNestedPackets(){
		return nestedPackets;
	}
}
