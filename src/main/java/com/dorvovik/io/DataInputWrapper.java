/*
 * Delegates each typed read to a wrapped DataInputStream and rethrows any IOException as an
 * unchecked RuntimeException, so callers need no checked-exception handling. The RuntimeException
 * message joins the IOException's string form and its message; the IOException is not attached as
 * the cause.
 */
package com.dorvovik.io;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Wraps an DataInputStream and translates all IOExceptions into
 * RuntimeExceptions.
 */
public class DataInputWrapper {

  /**
   * Public, so callers can reach the stream directly, but reads made that way still throw checked
   * IOExceptions.
   */
  public DataInputStream dataIn; 
  
  public DataInputWrapper(DataInputStream dataIn) {
    super();
    this.dataIn = dataIn;
  }

  public String readUTF() {
    try {
      // Interning makes equal strings read repeatedly share one canonical instance.
      return dataIn.readUTF().intern();
    } catch (IOException e) {
      throw new RuntimeException(e + " " + e.getMessage());
    }
  }
  
  public short readShort() {
    try {
      return dataIn.readShort();
    } catch (IOException e) {
      throw new RuntimeException(e + " " + e.getMessage());
    }
  }
  
  public int readInt() {
    try {
      return dataIn.readInt();
    } catch (IOException e) {
      throw new RuntimeException(e + " " + e.getMessage());
    }
  }
  
  public byte readByte() {
    try {
      return dataIn.readByte();
    } catch (IOException e) {
      throw new RuntimeException(e + " " + e.getMessage());
    }
  }
  
  public boolean readBoolean() {
    try {
      return dataIn.readBoolean();
    } catch (IOException e) {
      throw new RuntimeException(e + " " + e.getMessage());
    }
  }

  public long readLong() {
    try {
      return dataIn.readLong();
    } catch (IOException e) {
      throw new RuntimeException(e + " " + e.getMessage());
    }
  }
  
  public int available() {
    try {
      return dataIn.available();
    } catch (IOException e) {
      throw new RuntimeException(e + " " + e.getMessage());
    }
  }

  public void skipBytes(int count) {
    try {
      dataIn.skipBytes(count);
    } catch (IOException e) {
      throw new RuntimeException(e + " " + e.getMessage());
    }
  }

  /**
   * The array has exactly length entries, and a negative length throws NegativeArraySizeException
   * before any read.
   */
  public byte[] readByteArray(int length) {
    byte[] result = new byte[length];
    readToByteArray(result, 0, length);
    return result;
  }

  /**
   * readFully waits for all destLength bytes; if the stream ends first, the resulting EOFException
   * is rethrown as a RuntimeException.
   */
  public void readToByteArray(byte[] dest, int destOffset, int destLength) {
    try {
      dataIn.readFully(dest, destOffset, destLength);
    } catch (IOException e) {
      throw new RuntimeException(e + " " + e.getMessage());
    }
  }
}
