/*
 * Implemented by objects that write their state to a DataOutputStream and read it back from a
 * DataInputStream.
 */
package com.dorvovik;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Storable {
	public void storeObject(DataOutputStream ds) throws IOException;	
	public void fetchObject(DataInputStream dis) throws IOException;
}
