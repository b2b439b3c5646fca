/*
 * Reads a binary XML document: it checks the identifier and rejects versions newer than one, then
 * reads the element tree, then the string table. The table goes into the list that the elements
 * already hold, so the names resolve only after the table has been read.
 */
package com.dorvovik.bxml;

import com.dorvovik.io.DataInputWrapper;

import java.io.IOException;
import java.util.ArrayList;

public class BinaryXmlReader {
  
  public static final int BINARY_XML_IDENTIFIER = 1380079724;
  public static final int VERSION_CODE_ONE = 1;
  
  ArrayList<String> stringTable = new ArrayList<String>();
  
  public BinaryXmlElement readXml(DataInputWrapper dataInput) throws IOException {
    
    int identifier = dataInput.readInt();
    short versionCode = dataInput.readShort();

    // The version is read before this check, so both header fields are always consumed before
    // either one is tested.
    if(identifier != BINARY_XML_IDENTIFIER){
      throw new RuntimeException("Invalid binary xml identifier");
    }  

    else if(versionCode > VERSION_CODE_ONE){
      throw new RuntimeException("Cannot parse binary xml written with version " + versionCode + ", only " + VERSION_CODE_ONE + " supported");
    }
    
    
    BinaryXmlElement root = new BinaryXmlElement(stringTable,dataInput);

    //read the string table
    short stringTableSize = dataInput.readShort();
    for(int i = 0 ; i < stringTableSize;i++){
      stringTable.add(dataInput.readUTF());
    }

    return root;
  }
  
}
