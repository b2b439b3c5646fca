/*
 * Reads an RSA public key as two length-prefixed byte arrays: an int length and the modulus bytes,
 * then an int length and the exponent bytes.
 */
package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

public class RSAPublicKeyPacket extends ReactorPacket {

	public byte[] keyModulus;
	public byte[] keyExponent;
	
	public RSAPublicKeyPacket(DataInputWrapper dr) {
		super(52);

		int keyModulusLength = dr.readInt();
		keyModulus = dr.readByteArray(keyModulusLength);
		
		int keyExponentLength = dr.readInt();
		keyExponent = dr.readByteArray(keyExponentLength);
	}
}
