/*
 * Wraps a binary XML tree as a displayable content object. The stream constructor reads, in this
 * order, the id, the commands, the title, the style, a full binary XML document with its own
 * header, and then the properties. If reading the XML fails, the error is printed and xmlElement
 * stays null, which is why each root query checks it first.
 */
package com.dorvovik.bxml;

import com.dorvovik.content.DisplayableObject;
import com.dorvovik.io.DataInputWrapper;

import java.io.IOException;

public class BinaryXmlObject extends DisplayableObject{

  public BinaryXmlElement xmlElement;
    
  public BinaryXmlObject(String id){
    super(id);
    xmlElement = new BinaryXmlElement();
  }
  
  public BinaryXmlObject(DataInputWrapper dataInput){
    super(dataInput.readUTF());

    super.readCommands(dataInput);

    super.setTitle(dataInput.readUTF());
        
    setStyle(dataInput.readUTF());
    
    BinaryXmlReader reader = new BinaryXmlReader();
    try{
      xmlElement = reader.readXml(dataInput);
    }
    catch(IOException e){
      e.printStackTrace();
    }
    // Runs even when readXml failed, so the properties are read from wherever the stream stopped.
    readPropertiesSafe(dataInput);
  }
  


  public boolean isRootElement(String name){
    if(xmlElement == null) return false;
    String ename = xmlElement.getName();
    if(ename == null ) return false;
    return (name.equals(ename));
  }
  public boolean hasRootAttribute(String attr){
    if(xmlElement == null) return false;
    return (xmlElement.getAttribute(attr)!=null);
  }
  public boolean isRootAttribute(String attr,String val){
    if(xmlElement == null) return false;

    String attrVal = xmlElement.getAttribute(attr);
    if(attrVal == null) return false;
    return (attrVal.equals(val));
  }

  public int getObjectType() {
    return 42;
  }

  
}
