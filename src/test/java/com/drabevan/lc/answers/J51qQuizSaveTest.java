package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

/** J51q: a saved quiz survives a restart, is uploaded by __quizuploadsaved and deleted on the server's __answerreceipt. */
@RunWith(RobolectricTestRunner.class)
public class J51qQuizSaveTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void savedQuizIsKeptUntilItsReceipt() throws Exception {
		app = Jobs.start("quizsave", "Take quiz");
		app.tap("Take quiz");
		Jobs.waitShown(app, "Your favourite colour?");
		Jobs.type(app, 0, "green");
		app.tap("Next");
		Jobs.waitShown(app, "Upload saved");
		File folder = new File(RuntimeEnvironment.getApplication().getDir("surveydata", 0), "survey1");
		assertEquals(1, folder.list().length);

		Jobs.restart(app, "Upload saved");
		assertEquals(1, folder.list().length);
		app.tap("Upload saved");
		Map<String, Object> quiz = Jobs.answer(app, "FORM_ANSWER", "sched1");
		assertEquals("green", Jobs.child(quiz, "q1_text").get("text"));
		Jobs.waitShown(app, "All receipts arrived");
		assertTrue(!folder.exists() || folder.list().length == 0);
	}
}
