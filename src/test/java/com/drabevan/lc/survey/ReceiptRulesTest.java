package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.survey.SurveyUploadHandler;
import com.dorvovik.ui.UserInterface;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Receipt rules of the segmented answer upload (SurveyUploadHandler): a receipt confirms its segment only
 * for the current upload id and the confirmed offset; a fully confirmed answer is deleted and the end target runs;
 * a reconnect resends from the confirmed offset; InvalidPart rewinds to the server's progress; another
 * response ends at the fail target.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptRulesTest {

	private final List<long[]> sent = new ArrayList<>(); // {offset, length}
	private final List<String> targets = new ArrayList<>();
	private String uploadId;
	private SurveyUploadHandler handler;
	private File file;

	@Before
	public void setUp() throws Exception {
		SurveyUploadHandler.SEGMENT_MIN_SIZE = 100;
		SurveyUploadHandler.SEGMENT_MAX_SIZE = 100;
		ReactorController controller = new ReactorController() {
			final ReactorSection section = new ReactorSection(this, "t") {
				@Override
				public void invokeTarget(String target, UserInterface source) {
					targets.add(target);
				}
			};

			@Override
			public ReactorSection getCurrentSection() {
				return section;
			}

			@Override
			public void sendPacket(ReactorPacket p) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(((BinaryPacket) p).getBinaryData()));
					uploadId = in.readUTF();
					assertEquals("1700.1001", in.readUTF());
					assertEquals(1002, in.readLong()); // file length + 2 (6-byte header for 4)
					sent.add(new long[] { in.readLong(), in.readLong() });
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		};
		SurveyFileStore.fileStoreFolder = Files.createTempDirectory("store").toFile();
		file = new File(SurveyFileStore.getSurveyStoreFolder("s1001"), "1700.survey");
		Files.write(file.toPath(), new byte[1000]);
		handler = new SurveyUploadHandler();
		handler.reactorController = controller;
		handler.uploadSavedSurveys(null, controller.getCurrentSection(), "done", "failed", null, null);
	}

	private void receipt(String id, long offset, long size, String response, long progress) {
		String json = "{upload_id:'" + id + "',answer_id:'1700.1001',offset:" + offset + ",segment_size:" + size
				+ ",response:'" + response + "',progress:" + progress + "}";
		handler.binaryPacketArrived(new BinaryPacket("compassAnswerPartReceipt", json.getBytes()));
	}

	private float progress() {
		return handler.uploadProgress("1001") * 1002;
	}

	@Test
	public void receiptsConfirmOnlyTheirUploadContiguouslyAndTheLastDeletesTheFile() {
		assertEquals(List.of(0L, 100L, 200L, 300L, 400L), sent.stream().map(s -> s[0]).toList());
		receipt("other", 0, 100, "OK", 0);
		receipt(uploadId, 100, 100, "OK", 0); // a gap: nothing confirmed before offset 100
		assertEquals(0, progress(), 0.01);
		assertEquals(5, sent.size());
		receipt(uploadId, 0, 100, "OK", 0);
		assertEquals(100, progress(), 0.01);
		assertEquals(500, sent.get(5)[0]); // a confirmed segment lets the next one go
		receipt(uploadId, 0, 100, "OK", 0); // repeated: no change
		assertEquals(100, progress(), 0.01);
		for (long o = 100; o < 1002; o += 100) receipt(uploadId, o, Math.min(100, 1002 - o), "OK", 0);
		assertEquals(1002, sent.stream().mapToLong(s -> s[0] + s[1]).max().getAsLong());
		assertFalse(file.exists());
		assertEquals(List.of("done"), targets);
	}

	@Test
	public void reconnectResendsFromTheConfirmedOffsetAndReceiptsRewindOrFail() {
		receipt(uploadId, 0, 100, "OK", 0);
		receipt(uploadId, 100, 100, "OK", 0);
		sent.clear();
		handler.handleHook("connectStart", null);
		handler.handleHook("connectSuccess", null);
		assertEquals(200, sent.get(0)[0]);
		int n = sent.size();
		receipt(uploadId, 200, 100, "InvalidPart", 150);
		assertEquals(150, progress(), 0.01);
		assertEquals(150, sent.get(n)[0]);
		assertTrue(targets.isEmpty());
		receipt(uploadId, 150, 100, "Rejected", 0);
		assertEquals(List.of("failed"), targets);
		assertTrue(file.exists());
	}
}
