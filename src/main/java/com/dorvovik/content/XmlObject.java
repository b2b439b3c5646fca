/*
 * Reads an object (type 38) whose content is an XML string, then parses that string with an XML
 * pull parser. Attributes of the root element set the title, type and style, and "cmd" children of
 * the root become commands. A parse failure is logged and the raw XML stays available.
 */
package com.dorvovik.content;

import com.dorvovik.Console;
import com.dorvovik.io.DataInputWrapper;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlObject extends DisplayableObject{
	public String xmlString;
	public String xmlType;
	
	public XmlObject(DataInputWrapper in) {
		// The identifier is read directly here and passed to the superclass, instead of handing
		// the stream over as the other object types do.
		super( in.readUTF());
		xmlString = in.readUTF();
		
		// Failures are only logged, so the object keeps its XML string and any fields set before
		// the error.
		try{
			parseXML();
		}catch( Exception e){
			Console.println("Could not parse XML Object", e);
		}
		
	}
	
	public void parseXML( ) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput( new StringReader( xmlString));
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if(eventType == XmlPullParser.START_TAG) {
				// Depth 1 is the root element; depth 2 is its direct children, and deeper elements
				// are ignored.
				if( xpp.getDepth() == 1 ){
					setTitle( xpp.getAttributeValue(null, "title"));
					xmlType = xpp.getAttributeValue(null, "type");
					String style = xpp.getAttributeValue(null, "style");
					// A missing style attribute is replaced by the empty string before it is
					// applied.
					if(style == null){
						style = "";
					}
					super.setStyle(style);
				}else if(xpp.getDepth() == 2){
					if( xpp.getName().equals("cmd")){
						super.addCommand(xpp.getAttributeValue(null, "id"), xpp.getAttributeValue(null, "target"));
					}
				}
			}
			eventType = xpp.next();
		}
		Console.println("Parsed XML Object " + getObjectId() + " with type " + xmlType);
	}
	
	@Override
	public int getObjectType() {
		return 38;
	}
	
	public String getXmlString(){
		return xmlString;
	}
	public String getXmlType(){
		return xmlType;
	}
}
