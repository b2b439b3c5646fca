package com.drabevan.lc.answers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

/** Answer packet encoding (protocol.md section 6) for each answer type, and the client's own read-back of it. */
@RunWith(RobolectricTestRunner.class)
public class AnswerPacketRulesTest {

	interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	private static byte[] bytes(Body body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		body.write(new DataOutputStream(b));
		return b.toByteArray();
	}

	private static byte[] payload(AnswerPacket p) throws IOException {
		return bytes(p::writePacketData);
	}

	private static AnswerPacket readBack(int type, byte[] payload) throws IOException {
		return new AnswerPacket(type, new DataInputWrapper(new DataInputStream(new ByteArrayInputStream(payload))));
	}

	@Test
	public void eachTypeIsWrittenAsTheProtocolSays() throws Exception {
		assertArrayEquals(bytes(o -> { o.writeUTF("s"); o.writeUTF("t"); o.writeUTF("hi"); }),
				payload(new AnswerPacket("s", "t", "hi")));
		assertArrayEquals(bytes(o -> { o.writeUTF("s"); o.writeUTF("c"); o.writeShort(7); }),
				payload(new AnswerPacket(ReactorPacket.PACKET_TYPE_CHOICE_ANSWER, "s", "c", 7)));
		assertArrayEquals(bytes(o -> { o.writeUTF("s"); o.writeUTF("n"); o.writeInt(-70000); }),
				payload(new AnswerPacket(11, "s", "n", -70000)));
		assertArrayEquals(bytes(o -> { o.writeUTF("s"); o.writeUTF("m"); o.writeShort(2); o.writeShort(1); o.writeBoolean(true);
			o.writeShort(4); o.writeBoolean(false); }),
				payload(new AnswerPacket("s", "m", new int[] { 1, 4 }, new boolean[] { true, false })));
		assertArrayEquals(bytes(o -> { o.writeUTF("s"); o.writeUTF("d"); o.writeLong(86400000L); o.writeUTF("");
			o.writeUTF(TimeZone.getDefault().getID()); }),
				payload(new AnswerPacket("s", "d", new Date(86400000L))));
		AnswerPacket child = new AnswerPacket("s", "t", "hi");
		assertArrayEquals(bytes(o -> { o.writeUTF("s"); o.writeUTF("f"); o.writeShort(1); o.write(child.getPacketAsArray()); }),
				payload(new AnswerPacket("s", "f", new AnswerPacket[] { child })));
		// the child keeps its own header: type 9 and its payload length
		assertArrayEquals(bytes(o -> { o.writeShort(9); o.writeInt(payload(child).length); o.write(payload(child)); }),
				child.getPacketAsArray());
	}

	@Test
	public void theClientReadsBackWhatItWrites() throws Exception {
		AnswerPacket form = readBack(37, payload(new AnswerPacket("s", "f", new AnswerPacket[] {
				new AnswerPacket("s", "t", "hi"), new AnswerPacket(10, "s", "c", 3), new AnswerPacket(11, "s", "n", 42),
				new AnswerPacket("s", "m", new int[] { 2 }, new boolean[] { true }), new AnswerPacket("s", "d", new Date(5000L)),
				new AnswerPacket("s", "g", new AnswerPacket[] { new AnswerPacket("s", "u", "deep") }) })));
		assertEquals("f", form.answerId);
		assertEquals("hi", form.getAnswerPacketWithObjectId("t").inputAnswer);
		assertEquals(3, form.getAnswerPacketWithObjectId("c").answerNumber);
		assertEquals(42, form.getAnswerPacketWithObjectId("n").answerNumber);
		assertEquals(true, form.getAnswerPacketWithObjectId("m").isSelected(2));
		assertEquals(5000L, form.getAnswerPacketWithObjectId("d").dateAnswer.getTime());
		assertEquals("deep", ((AnswerPacket) form.getAnswerPacketWithObjectId("g").ansPackets[0]).inputAnswer);
	}
}
