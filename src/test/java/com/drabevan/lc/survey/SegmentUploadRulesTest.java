package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorvovik.survey.SurveyUploadHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Segment rules of the answer upload: with small segments an answer goes out in contiguous parts that rebuild it. */
@RunWith(RobolectricTestRunner.class)
public class SegmentUploadRulesTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void answerIsSplitIntoContiguousSegmentsThatRebuildIt() throws Exception {
		SurveyUploadHandler.SEGMENT_MIN_SIZE = 100;
		SurveyUploadHandler.SEGMENT_MAX_SIZE = 100;
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("alice", "Coffee habits");
		app.tap("Coffee habits");
		app.show("How many cups of coffee a day?");
		app.type("12");
		app.tap("Next");
		app.show("Espresso");
		app.tap("Espresso");
		app.tap("Next");
		app.show("Thank you, your answers are sent");
		Map<String, Object> answer = app.server.awaitPacket("COMPASS_ANSWER", 25000);
		assertNotNull(answer);
		assertEquals("12", SurveyApp.find(answer, "s1001.q1.n").get("text"));
		List<long[]> parts = app.server.received().stream().filter(r -> "compassAnswerPart".equals(r.get("binaryType")))
				.map(SegmentUploadRulesTest::part).collect(Collectors.toList());
		assertTrue(parts.size() > 3);
		long next = 0;
		for (long[] p : parts) { // {total, offset, length}
			assertEquals(next, p[1]);
			assertTrue(p[2] <= 100);
			next = p[1] + p[2];
		}
		assertEquals(parts.get(0)[0], next);
	}

	private static long[] part(Map<String, Object> r) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode((String) r.get("base64"))));
			in.readUTF();
			in.readUTF();
			return new long[] { in.readLong(), in.readLong(), in.readLong() };
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
