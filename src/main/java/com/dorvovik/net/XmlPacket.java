package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Packet whose payload is an XML document as UTF-8 text filling the whole packet body. Only the
 * root element's name and attributes are kept.
 */
public class XmlPacket extends ReactorPacket {

	private String elementName;
	private HashMap<String, String> attributes = new HashMap<String, String>();

	public XmlPacket(DataInputWrapper in, int packetLength) throws IOException {

		super(PACKET_TYPE_XML);

		String xmlString = new String(in.readByteArray(packetLength), "UTF-8");

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xmlString));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
				eventType = xpp.next();
			}
			if (eventType != XmlPullParser.START_TAG) {
				throw new IOException("XML packet has no root element");
			}
			elementName = xpp.getName();
			for (int i = 0; i < xpp.getAttributeCount(); i++) {
				attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
			}
		} catch (XmlPullParserException e) {
			throw new IOException("Could not parse XML packet: " + e.getMessage());
		}

	}

	public String getElementName() {
		return elementName;
	}

	public String getAttributeValue(String name) {
		return attributes.get(name);
	}
}
