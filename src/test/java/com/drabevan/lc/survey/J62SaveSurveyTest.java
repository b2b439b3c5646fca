package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorvovik.SurveyFileStore;
import com.dorvovik.net.AnswerPacket;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J62 save a survey entry: __savesurvey writes app_surveydata/&lt;object id&gt;/&lt;start&gt;.survey (int type, form answer). */
@RunWith(RobolectricTestRunner.class)
public class J62SaveSurveyTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void finishedSurveyIsStoredAsATypedFormAnswer() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("ida", "Bread habits");
		app.tap("Bread habits");
		app.show("First question of 1008");
		app.tap("Next");
		app.show("Third question of 1008");
		app.type("rye");
		app.tap("Next");
		File dir = new File(RuntimeEnvironment.getApplication().getDir("surveydata", 0), "s1008");
		SurveyApp.waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 1, 10000);
		File saved = dir.listFiles()[0];
		try (DataInputStream in = new DataInputStream(new FileInputStream(saved))) {
			assertEquals(0x25, in.readInt());
		}
		AnswerPacket ap = SurveyFileStore.loadSurvey(saved);
		assertEquals("1008", ap.answerId);
		assertNotNull(ap.getAnswerPacketWithObjectId("q3"));
		assertEquals("rye", ap.getAnswerPacketWithObjectId("q3").getAnswerPacketWithObjectId("s1008.q3.t").inputAnswer);
	}
}
