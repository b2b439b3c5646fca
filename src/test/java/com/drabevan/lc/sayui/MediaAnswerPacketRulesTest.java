package com.drabevan.lc.sayui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.MediaAnswerPacket;
import com.dorvovik.net.ReactorPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

/** Rules of the media answer packets: wire layout from the answer file, and the local form a saved survey keeps. */
@RunWith(RobolectricTestRunner.class)
public class MediaAnswerPacketRulesTest {

	private static final byte[] CLIP = new byte[5000];
	static {
		for (int i = 0; i < CLIP.length; i++) CLIP[i] = (byte) (i * 31);
	}

	/** One packet as it goes on the wire: u16 type, i32 length, UTF section, UTF id, i32 n, n bytes, UTF content type. */
	private static void assertMediaPacket(byte[] wire, int type, String id, byte[] data, String contentType) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire));
		assertEquals(type, in.readUnsignedShort());
		assertEquals(wire.length - 6, in.readInt());
		assertEquals("ans", in.readUTF());
		assertEquals(id, in.readUTF());
		byte[] sent = new byte[in.readInt()];
		in.readFully(sent);
		assertArrayEquals(data, sent);
		assertEquals(contentType, in.readUTF());
		assertEquals(0, in.available());
	}

	@Test
	public void imageVideoAndAudioCarryTheirFilesBytesAndType() throws Exception {
		File f = File.createTempFile("answer", ".3gp");
		Files.write(f.toPath(), CLIP);
		assertMediaPacket(new MediaAnswerPacket(31, "ans", "photo", f.getPath(), "image/jpeg").getPacketAsArray(), 31, "photo", CLIP, "image/jpeg");
		assertMediaPacket(new MediaAnswerPacket(35, "ans", "clip", f.getPath(), "video/3gpp").getPacketAsArray(), 35, "clip", CLIP, "video/3gpp");
		assertMediaPacket(new MediaAnswerPacket(36, "ans", "voice", f.getPath(), "audio/3gpp").getPacketAsArray(), 36, "voice", CLIP, "audio/3gpp");
	}

	@Test
	public void missingFileIsSentEmptyWithItsType() throws Exception {
		assertMediaPacket(new MediaAnswerPacket(36, "ans", "voice", "/no/such/file.3gp", "audio/3gpp").getPacketAsArray(), 36, "voice", new byte[0], "audio/3gpp");
	}

	@Test
	public void savedFormKeepsThePathAndSendsTheFileLater() throws Exception {
		File f = File.createTempFile("answer", ".jpg");
		Files.write(f.toPath(), CLIP);
		AnswerPacket form = new AnswerPacket("ans", "1001", new ReactorPacket[] { new AnswerPacket("ans", "type", "image_input"),
				new MediaAnswerPacket(31, "ans", "photo.1", f.getPath(), "image/jpeg") });
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		form.writeLocalFormat(new DataOutputStream(saved));
		assertTrue("the saved form holds the path, not the bytes", saved.size() < 1000);

		AnswerPacket restored = AnswerPacket.readLocalFormat(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
		AnswerPacket photo = restored.getAnswerPacketWithObjectId("photo.1");
		assertTrue(photo instanceof MediaAnswerPacket);
		assertEquals(f.getPath(), ((MediaAnswerPacket) photo).getFilePath());
		assertMediaPacket(photo.getPacketAsArray(), 31, "photo.1", CLIP, "image/jpeg");
	}
}
