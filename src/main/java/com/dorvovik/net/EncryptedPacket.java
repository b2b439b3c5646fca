/*
 * Encrypts another packet with an RSA public key and frames the result as a packet of its own: a
 * short 51, an int length, then the ciphertext. The inner packet is serialized first and split
 * into chunks no larger than the cipher's block size. Each chunk is encrypted separately and
 * appended.
 */
package com.dorvovik.net;

import com.dorvovik.Console;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class EncryptedPacket extends ReactorPacket {
	private Cipher blockCipher;
	private PublicKey publicKey;
	private ReactorPacket reactorPacket;

	public EncryptedPacket(ReactorPacket reactorPacket, PublicKey publicKey) {
		super(51);
		this.reactorPacket = reactorPacket;
		try {
			this.blockCipher = Cipher.getInstance("RSA/NONE/OAEPPadding");
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		}
		this.publicKey = publicKey;
	}
	
	@Override
	public byte[] getPacketAsArray() {
		byte[] data = reactorPacket.getPacketAsArray(false);
		
		try {
			Console.println("encoding totally "+data.length);
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bo);
		// The same 51 that is passed to the superclass constructor.
		dos.writeShort(51);
		
		dos.writeInt(0);
		// let's put the lenght field here as zero and we'll parse and calculate (sum of) it afterwards

		this.blockCipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
		int blockSize = blockCipher.getBlockSize();
		int offset = 0;
		// With 300 bytes of data and a block size of 200, the loop encrypts 200 bytes, then 100.
		while(offset<data.length){
			int length = data.length-offset;
			if(length>blockSize){ // data length is greater than the block size, use block sided chunk
				length = blockSize;
			}
			Console.println("encoding block of length "+length);
			byte[] resultBlocks = blockCipher.doFinal(data, offset, length);
			bo.write(resultBlocks);
			Console.println("block encoded of length "+resultBlocks.length);
			offset += length;
		}
		byte[] res = bo.toByteArray();
		// Back-fills the placeholder with the ciphertext size in big-endian order; 262 total bytes
		// give len = 256.
		int lenIndex = 2; // first two bytes are used up for type
		int len = res.length-(lenIndex+4);
		res[lenIndex] = (byte) ((len >> 24)&0xFF);
		res[lenIndex+1] = (byte) ((len >> 16)&0xFF);
		res[lenIndex+2] = (byte) ((len >> 8)&0xFF);
		res[lenIndex+3] = (byte) ((len)&0xFF);
		
		return res;
		} catch (Exception e) {
			Console.println("Could not encode packet", e);
		}
		return new byte[0];
	}
	
}
