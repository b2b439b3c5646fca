/*
 * Collects a location fix in public fields that callers fill after construction. The fields are
 * written as a fixed-size record of 49 bytes: three longs (24), six ints (24) and one boolean (1).
 */
package com.dorvovik.net;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Location packet.
 *
 */
public class LocationPacket extends ReactorPacket {

	/** Longitude */
    public long posLongitude;
    
    /** Latitude */
    public long posLatitude;
    
    /** Altitude */
    public int posAltitude;
	
	/** How accurate latitude and longitude are. */
    public int horizontalAccuracy;
     
    /** How accurate altitude is. */
    public int verticalAccuracy;

    /** Location method. */
    public int locationMethod;
    
    /** The time when data used for determining location was collected. */
    public long locationTimestamp;
    
    /** true if data is valid. */
    public boolean isValid;

    /** Course. */
    public int motionCourse;

    /** Speed. */
    public int motionSpeed;
	
	public LocationPacket() {
		super(53);
	}
	
	/**
	 * Writes the packet to the output stream
	 */
	public void writePacketData(DataOutputStream output) throws IOException{
		// Latitude goes before longitude, the reverse of the field declaration order; any reader
		// must follow this written sequence.
		output.writeLong(posLatitude);
		output.writeLong(posLongitude);
		output.writeInt(posAltitude);
		output.writeInt(horizontalAccuracy);
		output.writeInt(verticalAccuracy);
		output.writeInt(locationMethod);
		output.writeLong(locationTimestamp);
		output.writeBoolean(isValid);
		output.writeInt(motionCourse);
		output.writeInt(motionSpeed);
	}
}
