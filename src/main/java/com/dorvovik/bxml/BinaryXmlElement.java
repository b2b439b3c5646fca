/*
 * Holds one element of a tree-shaped XML document in a compact form: element and attribute names
 * are stored as short indexes into a string table, while attribute values and text content are
 * stored as plain strings. A tree is built from a binary stream, from a JSONObject, or by hand
 * through the no-argument and name constructors plus addAttribute. writeElement writes the binary
 * form and toJSON and toString export the other forms. Every element of one tree normally holds
 * the same string table list, because the binary form writes only the root's table and all stored
 * indexes point into it.
 */
package com.dorvovik.bxml;

import com.dorvovik.ReactorController;
import com.dorvovik.io.DataInputWrapper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinaryXmlElement implements Cloneable{
  
  /** format for parsing/writing attributes of the type date */
  
  private static ThreadSafeDateFormat sdfDateTime = new  ThreadSafeDateFormat("dd.MM.yyyy HH:mm");
  /**
   * Shared by every element and every thread, so these formatters rely on the locking inside
   * ThreadSafeDateFormat.
   */
  private static ThreadSafeDateFormat sdfDate = new ThreadSafeDateFormat("dd.MM.yyyy");
  private static ThreadSafeDateFormat sdfTime =new  ThreadSafeDateFormat("HH:mm");

  static {
    // Sets each formatter to the JVM default zone as it stands when the class loads.
    sdfDateTime.setTimeZone(TimeZone.getDefault());
    sdfDate.setTimeZone(TimeZone.getDefault());
    sdfTime.setTimeZone(TimeZone.getDefault());
  }
  

  public static final BinaryXmlElement[] EMPTY_BINARY_XML_ELEMENT_ARRAY = new BinaryXmlElement[0];

  /**
   * A zero length returns the one shared empty array rather than a new one; for example, a leaf
   * read from a stream gets that array as its subElements.
   */
  public static BinaryXmlElement[] createBinaryXmlElementArray(int length){
    if(length == 0){
      return EMPTY_BINARY_XML_ELEMENT_ARRAY;
    }
    else{
      return new BinaryXmlElement[length];
    }
  }
  
  /** index of the string used for the name for this bxml */ 
  private short nameStringIndex;
  
  /** indexes for strings used for attribute names */
  private short[] attributeName;
  
  /** values for the attributes */
  private String[] attributeValue;
  
  /** subelements of this bxml element */
  private BinaryXmlElement[] subElements;
  
  /**
   * Usually the same list object for the whole tree, so adding a name through any element makes it
   * visible to all of them.
   */
  private List<String> stringTable;

  /**
   * Null means the element has no text; writeToStream emits the content marker only when this is
   * non-null.
   */
  private String elementContent;

  /**
   * The order is header, element tree, string table, matching what BinaryXmlReader.readXml expects
   * to read.
   */
  public static void writeElement(BinaryXmlElement rootElement,DataOutputStream dataOutput)throws IOException{
    //write identifier
    dataOutput.writeInt(BinaryXmlReader.BINARY_XML_IDENTIFIER);
    //write version
    dataOutput.writeShort(BinaryXmlReader.VERSION_CODE_ONE);
    //write bxml
    rootElement.writeToStream(dataOutput);
    //write string table
    rootElement.writeStringTableToStream(dataOutput);
  }
  
  /**
   * Reads depth first in the same order writeToStream writes. The table passed in is still empty
   * here, because the reader fills it only after the whole tree is read, so getName works only
   * once readXml returns.
   */
  public BinaryXmlElement(List<String> stringTable,DataInputWrapper dataInput)throws IOException{
    this.stringTable = stringTable;
    
    nameStringIndex = dataInput.readShort();

    //create and read attributes
    int numAttributes = dataInput.readByte();
    attributeName = ReactorController.createShortArray(numAttributes);
    attributeValue = ReactorController.createStringArray(attributeName.length);
    
    for(int i = 0 ; i < attributeName.length;i++){
      attributeName[i] = dataInput.readShort();
      attributeValue[i] = dataInput.readUTF();
    }
    
    
    //read subelements
    int numSubElements = dataInput.readShort();
    // A count of -1 is the marker for text content; the real child count follows the text. For
    // example, a leaf with text "hi" reads -1, "hi", then 0.
    if(numSubElements == -1){
      //read the text content
      elementContent = dataInput.readUTF();
      numSubElements = dataInput.readShort();
    }

    // The children receive the same table list, so they are filled in later together with the
    // root.
    subElements = createBinaryXmlElementArray(numSubElements);
    for(int i = 0 ; i < subElements.length;i++){
      subElements[i] = new BinaryXmlElement(this.stringTable,dataInput);
    }
    
  }
  
  /**
   * A JSONException inside parseXmlJSON is printed there, which can leave this element only partly
   * filled.
   */
  public BinaryXmlElement(JSONObject obj){
    stringTable = new ArrayList<String>();
    try {
      parseXmlJSON(obj);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Leaves the name and the arrays unset; parseXmlJSON must fill them before any other method uses
   * this element.
   */
  public BinaryXmlElement(List<String> stringTable) {
		this.stringTable = stringTable;
	}
	
  public BinaryXmlElement(){
    stringTable = new ArrayList<String>();
    attributeName = ReactorController.EMPTY_SHORT_ARRAY;
    attributeValue = ReactorController.EMPTY_STRING_ARRAY;
    subElements = EMPTY_BINARY_XML_ELEMENT_ARRAY;
  }
  
  /**
   * In a fresh table the name becomes index 0.
   */
  public BinaryXmlElement(String name){
    this();
    nameStringIndex = stringTableValue(name);
  }
  
  /**
   * The copy gets its own string table, and every child copy is pointed at that table too.
   * Children therefore keep sharing one table with the parent copy.
   */
  public Object clone(){
    BinaryXmlElement newInstance = null;
    
    try {
      newInstance = (BinaryXmlElement) super.clone();
      
      // The table is copied in the same order, so every copied index still points to the same
      // string.
      newInstance.stringTable = new ArrayList<String>();
      newInstance.stringTable.addAll(stringTable);
      
      newInstance.subElements = new BinaryXmlElement[subElements.length];
      for(int i = 0 ; i < subElements.length;i++){
        newInstance.subElements[i] = (BinaryXmlElement) subElements[i].clone();
        // Each recursive clone first creates its own table; this call then replaces that table
        // throughout the child's subtree with the parent copy's table.
        newInstance.subElements[i].shareStringTable(newInstance.stringTable);
      }
      newInstance.attributeName = new short[attributeName.length];
      System.arraycopy(attributeName,0,newInstance.attributeName,0,attributeName.length);
      
      newInstance.attributeValue = new String[attributeValue.length];
      System.arraycopy(attributeValue,0,newInstance.attributeValue,0,attributeValue.length);
    } 
    catch (CloneNotSupportedException e) {}

    return newInstance;
  }

  private void shareStringTable(List<String> table){
    stringTable = table;
    for(int i = 0 ; i < subElements.length;i++){
      subElements[i].shareStringTable(table);
    }
  }
  
  public String getName(){
    return stringTable.get(nameStringIndex);
  }
  
  public int getAttributeCount(){
    return attributeName.length;
  }
  
  public String getAttributeName(int idx){
    return stringTable.get(attributeName[idx]);
  }
  
  public String getAttributeValue(int idx){
    return attributeValue[idx];
  }
  
  public String getAttribute(String name){
    return getAttribute(name,null);
  }
    
  /**
   * Linear search by resolved name; the first match wins, and a missing name returns defValue.
   */
  public String getAttribute(String name,String defValue){
    for(int i = 0 ; i < attributeName.length;i++){
      if(stringTable.get(attributeName[i]).equals(name)){
        return attributeValue[i];
      }
    }
    return defValue;
  }
    
  /**
   * Changes every attribute with a matching name and does nothing when the name is absent; use
   * addAttribute to create one.
   */
  public void setAttribute(String name,String value){
    for(int i = 0 ; i < attributeName.length;i++){
      if(stringTable.get(attributeName[i]).equals(name)){
        attributeValue[i] = value;
      }
    }
  }

  /**
   * Replaces the value in place when the name is already present. Otherwise it builds arrays that
   * are one longer, copies the old entries, and appends the new pair; for example, 2 attributes
   * become arrays of 3 with the new entry at index 2.
   */
  public void addAttribute(String name, String value)
  {
    // if attribute already exists then set the value
    for(int i = 0 ; i < attributeName.length;i++){
      if(stringTable.get(attributeName[i]).equals(name)){     	  	 
        attributeValue[i] = value;
        return;
      }
    }      

    // create arrays with 1 more elements
    short[] attribute = new short[attributeName.length + 1];
    String[] atraibuteValue = new String[attributeName.length + 1];
    // copy element from the other arrays

    int k = 0;
    for (int i = 0 ; i < attributeName.length;i++)
    {
      attribute[k] = attributeName[i];
      atraibuteValue[k] = attributeValue[i];
      k++;
    }
    // add new attribute
    attribute[k] = stringTableValue(name);
    atraibuteValue[k] = value;

    // set the array
    attributeName = attribute;
    attributeValue = atraibuteValue;
  }
      
  /**
   * A missing attribute reaches parseInt as null and throws, so it returns defValue, as does text
   * such as "12a".
   */
  public int getIntAttribute(String name,int defValue){
    try{
      return Integer.parseInt(getAttribute(name,null));
    }
    catch(Exception e){
      return defValue;
    }
  }

  public long getLongAttribute(String name,int defValue){
    try{
      return Long.parseLong(getAttribute(name,null));
    }
    catch(Exception e){
      return defValue;
    }
  }
  
  public boolean getBooleanAttribute(String name){
    return getBooleanAttribute(name,false);
  }
  
  /**
   * Only "1", "0" and case-insensitive true/false/yes/no are recognised; for example, "YES" gives
   * true, while "maybe" or an absent attribute gives defValue.
   */
  public boolean getBooleanAttribute(String name,boolean defValue){
    String value = getAttribute(name);
    if(value == null){
      return defValue;
    }
    
    if("1".equals(value)){
      return true;
    }
    if("true".equalsIgnoreCase(value)){
      return true;
    }
    if("yes".equalsIgnoreCase(value)){
      return true;
    }
    if("0".equals(value)){
      return false;
    }
    if("false".equalsIgnoreCase(value)){
      return false;
    }
    if("no".equalsIgnoreCase(value)){
      return false;
    }

    return defValue;
  }
  
  /**
   * Parses with the shared "dd.MM.yyyy" formatter; an empty string, an absent attribute or text
   * that does not parse gives null, and a parse failure is also printed.
   */
  public Date getDateAttribute(String name){
    String value = getAttribute(name);
    if(value == null || value.equals("")){
      return null;
    }
    Date d;
    try {
      d = sdfDate.parse(value);
    } catch (ParseException e) {
      e.printStackTrace();
      return null;
    }
    if(d != null)
      return d;
    else
      return null;
  }

  /**
   * Uses the shared "HH:mm" formatter, so the result is that time of day on the formatter's base
   * day in the default zone.
   */
  public Date getTimeAttribute(String name){
    String value = getAttribute(name);
    if(value == null || value.equals("")){
      return null;
    }
    Date d;
    try {
      d = sdfTime.parse(value);
    } catch (ParseException e) {
      e.printStackTrace();
      return null;
    }
    if(d != null)
      return d;
    else
      return null;
  }

  public int getSubElementCount(){
    return subElements.length;
  }
  
  public BinaryXmlElement getSubElement(int idx){
    return subElements[idx];
  }
  
  /**
   * Makes two passes, first counting and then filling, so the result has exactly the matching
   * length and is never null; with no match it is the shared empty array.
   */
  public BinaryXmlElement[] getSubElements(String name){
    int num = 0;
    
    for(int i = 0 ; i < subElements.length;i++){
      if(subElements[i].getName().equals(name)){
        num++;
      }
    }

    BinaryXmlElement[] subElements = createBinaryXmlElementArray(num);
    
    num = 0;
    for(int i = 0 ; i < this.subElements.length;i++){
      if(this.subElements[i].getName().equals(name)){
        subElements[num] = this.subElements[i];
        num++;
      }
    }

    return subElements;
  }
  
  
  public BinaryXmlElement getSubElement(String name){
    for(int i = 0 ; i < subElements.length;i++){
      if(subElements[i].getName().equals(name)){
        return subElements[i];
      }
    }
  
    return null;
  }
  
  /**
   * Looks at direct children named "property" (case-sensitive) and compares their name attribute
   * without regard to case; it returns the value attribute of the first match.
   */
  public String getPropertyValue(String name){
    BinaryXmlElement props[] = getSubElements("property");
    if(props ==  null){
      return null;
    }
    for(BinaryXmlElement p:props){
      String nameAttrib = p.getAttribute("name");
      if((nameAttrib != null) && nameAttrib.equalsIgnoreCase(name)){
        return p.getAttribute("value");
      }
    }
    return null;
  }
  
  public int getPropertyInt(String name,int defaultValue){
    BinaryXmlElement props[] = getSubElements("property");
    if(props ==  null){
      return defaultValue;
    }
    for(BinaryXmlElement p:props){
      String nameAttrib = p.getAttribute("name");
      if((nameAttrib != null) && nameAttrib.equalsIgnoreCase(name)){
        try{
          return Integer.parseInt(p.getAttribute("value"));
        }
        catch(NumberFormatException e){
          return defaultValue;
        }
      }
    }
    return defaultValue;
  }
  
  
  
  public String toString(){
    StringBuffer sb = new StringBuffer();
    toString(sb,0);
    return sb.toString();
  }
  
  /**
   * Writes one tab per nesting level.
   */
  private void toString(StringBuffer sb,int indentation){
    addIndent(sb,indentation);
    sb.append('<');
    sb.append(getName());
    for(int i = 0 ; i < getAttributeCount();i++){
      sb.append(' ');
      sb.append(getAttributeName(i));
      sb.append("=\"");
      sb.append(getAttributeValue(i));
      sb.append('"');
    }
    
    // An element with no children and no text becomes a self-closing tag, for example <a x="1"/>.
    if(getSubElementCount() == 0 && getContent()==null){
      sb.append("/>\n");
      
      return;
    }
    sb.append(">");

    // Text follows '>' directly; children each start on a new line and the closing tag is indented
    // to this element's level.
    if(getContent()!=null) sb.append(getContent());

    if(getSubElementCount() > 0){
      sb.append('\n');
      for(int i = 0 ; i < getSubElementCount();i++){
        getSubElement(i).toString(sb,indentation + 1);
      }
      addIndent(sb,indentation);
    }
    
    sb.append("</");
    sb.append(getName());
    sb.append(">\n");
  }
  
  private void addIndent(StringBuffer sb,int indentation){
    for(int i = 0 ; i < indentation;i++){
      sb.append('\t');
    }
  }
  
  /**
   * Produces {"name", "attributes", "subelements", optional "content"}, the shape parseXmlJSON
   * reads back. If two attributes share a name, the later put wins. On a JSONException it prints
   * the error and returns null.
   */
  public JSONObject toJSON(){
    try{
      JSONObject obj = new JSONObject();
      obj.put("name", getName());
      JSONObject attrs = new JSONObject();
      for(int i = 0;i < getAttributeCount();i++){
        attrs.put(getAttributeName(i), getAttributeValue(i));
      }
      obj.put("attributes", attrs);
      
      JSONArray subelements = new JSONArray();
      for(int i = 0;i < getSubElementCount();i++){
        subelements.put(i, getSubElement(i).toJSON());
      }
      obj.put("subelements", subelements);
      
      if (getContent()!= null)
    	obj.put("content",getContent());
      return obj;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Requires "name" and "attributes"; when either is missing, getString or getJSONObject throws,
   * and the catch only prints it. A missing "subelements" key gives an empty child array.
   */
  public void parseXmlJSON(JSONObject root)throws IOException{
    
    try {
		nameStringIndex = stringTableValue(root.getString("name"));

		JSONObject attrs = root.getJSONObject("attributes");
		int numAttrs = attrs.length();
		attributeName = ReactorController.createShortArray(numAttrs);
		attributeValue = ReactorController.createStringArray(attributeName.length);
		int pos = 0;
		Iterator keys = attrs.keys();
		while (keys.hasNext()){
			String key = (String) keys.next();
			attributeName[pos] = stringTableValue(key);
			// Non-string values are stored as their text form.
			attributeValue[pos] = attrs.get(key).toString();
			pos ++;
		}
		if (root.has("content")) {
			// content is written as text by toJSON, but may also arrive as an object
			Object csub = root.get("content");
			// A null or empty content value leaves elementContent null, so the element is treated
			// as having no text.
			if (csub != null && !csub.toString().equals("")){
				elementContent = csub.toString();
			}
		}
		if (root.has("subelements")) {
			JSONArray subelements = root.getJSONArray("subelements");

			
			subElements = createBinaryXmlElementArray(subelements.length());
			for (int i = 0; i < subelements.length(); i ++) {
				// Children are built on this element's table, so the whole parsed tree shares one
				// list and each name gets an index the first time it is seen.
				BinaryXmlElement element = new BinaryXmlElement(stringTable);
				JSONObject sub = (JSONObject) subelements.get(i);
				element.parseXmlJSON(sub);
				subElements[i] = element;
			}
		} else {
			subElements = EMPTY_BINARY_XML_ELEMENT_ARRAY;
		}
	} catch (JSONException e) {
		e.printStackTrace();
	}
  }

  /**
   * Returns the existing index when the string is already present; otherwise it appends the string
   * and returns the new last index. This keeps each name stored once.
   */
  private short stringTableValue(String str){
    int index = stringTable.indexOf(str);
    if(index != -1){
      return (short)index;
    }
    else{
      stringTable.add(str);
      return (short)(stringTable.size() - 1);
    }
  }
  
  /**
   * The attribute count is written as a single byte and the child count as a short, and the stream
   * constructor reads them back with the same widths.
   */
  private void writeToStream(DataOutputStream dataOutput)throws IOException{
    dataOutput.writeShort(nameStringIndex);
    dataOutput.writeByte(attributeName.length);
    for(int i = 0 ; i < attributeName.length;i++){
      dataOutput.writeShort(attributeName[i]);
      dataOutput.writeUTF(attributeValue[i]);
    }

    //write the text content of the element as an element with short number of sub-elements = -1
	if (elementContent != null){
		dataOutput.writeShort(-1);
		dataOutput.writeUTF(elementContent);
	}

    //write the sub-elements
    dataOutput.writeShort(subElements.length);
    for(int i = 0 ; i < subElements.length;i++){
      subElements[i].writeToStream(dataOutput);
    }
   
  }
  
  /**
   * Only the root calls this, so the table written must be the one that every descendant's indexes
   * refer to.
   */
  private void writeStringTableToStream(DataOutputStream dataOutput)throws IOException{
    //write the string table
    dataOutput.writeShort(stringTable.size());
    for(int i = 0 ; i < stringTable.size();i++){
      dataOutput.writeUTF(stringTable.get(i));
    }
    
  }

public String getContent() {
	return elementContent;
}


/**
 * These getters return the static formatters themselves, so changing one, for example its zone,
 * affects every element.
 */
public ThreadSafeDateFormat getSdfDate() {
	return sdfDate;
}


public ThreadSafeDateFormat getSdfDateTime() {
	return sdfDateTime;
}


public ThreadSafeDateFormat getSdfTime() {
	return sdfTime;
}

/**
 * Returns the internal array itself; setSubElements stores the given array as-is, and its elements
 * should use this tree's string table.
 */
public BinaryXmlElement[] getSubElements(){
  return subElements;
}
public void setSubElements(BinaryXmlElement[] subElements){
  this.subElements = subElements;
}
}
