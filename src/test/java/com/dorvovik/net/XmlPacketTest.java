package com.dorvovik.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/** An XML packet (0x0c) as the client's packet reader takes it off the wire. */
@RunWith(RobolectricTestRunner.class)
public class XmlPacketTest {

	private static ReactorPacket read(String body) throws Exception {
		byte[] xml = body.getBytes("UTF-8");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeShort(ReactorPacket.PACKET_TYPE_XML);
		out.writeInt(xml.length);
		out.write(xml);
		return ReactorPacket.readParsePacket(new ByteArrayInputStream(bos.toByteArray()));
	}

	@Test
	public void rootElementAndAttributesAreRead() throws Exception {
		ReactorPacket packet = read("<?xml version=\"1.0\"?><uimsg object=\"main\" kind=\"x\"><p/></uimsg>");
		assertTrue(packet instanceof XmlPacket);
		assertEquals("uimsg", ((XmlPacket) packet).getElementName());
		assertEquals("main", ((XmlPacket) packet).getAttributeValue("object"));
		assertNull(((XmlPacket) packet).getAttributeValue("missing"));
	}

	@Test
	public void bodyWithoutRootIsNotDispatched() throws Exception {
		assertNull(read("just text"));
	}
}
