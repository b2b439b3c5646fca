package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dorvovik.FormFileStore;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.net.AnswerPacket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The local form store (app_formdata/<ts>.form) and quiz store (app_surveydata/<quiz>/<ts>.survey) file handling. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

	private static AnswerPacket form(String id, String text) {
		return new AnswerPacket("2", id, new AnswerPacket[] { new AnswerPacket("2", "ti", text) });
	}

	@Before
	public void freshFolders() {
		FormFileStore.fileStoreFolder = null;
		SurveyFileStore.fileStoreFolder = null;
	}

	@Test
	public void formsAreKeptPerSaveTimeUntilDeleted() {
		FormFileStore.saveForm(form("visit", "Bergen"), 100);
		FormFileStore.saveForm("2", form("visit", "Oslo"), 200);
		FormFileStore.saveForm(form("visit", "Molde"), 100);
		assertEquals(2, FormFileStore.listFormFiles().length);
		assertEquals("Molde", FormFileStore.loadForm(FormFileStore.getFormFile(100)).getAnswerPacketWithObjectId("ti").inputAnswer);
		AnswerPacket withSection = FormFileStore.loadForm(FormFileStore.getFormFile(200));
		assertEquals("ClientStartTime", ((AnswerPacket) withSection.ansPackets[0]).answerId);
		assertEquals("200", ((AnswerPacket) withSection.ansPackets[0]).inputAnswer);
		assertEquals("Oslo", withSection.getAnswerPacketWithObjectId("ti").inputAnswer);
		FormFileStore.deleteForm(100);
		assertEquals(1, FormFileStore.listFormFiles().length);
		FormFileStore.clearFormStore();
		assertEquals(0, FormFileStore.listFormFiles().length);
	}

	@Test
	public void quizFilesAreFoundBySectionAndAnswerId() {
		SurveyFileStore.saveSurvey(form("sched1", "a"), 500, "survey1");
		SurveyFileStore.saveSurvey(form("sched2", "b"), 500, "survey2");
		assertEquals(2, SurveyFileStore.listSurveyObjectFolders().length);
		File f = SurveyFileStore.getSurveyFile("2", "sched2", 500, false);
		assertEquals(new File(SurveyFileStore.getSurveyStoreFolder("survey2"), "500.survey"), f);
		assertEquals("b", SurveyFileStore.loadSurvey(f).getAnswerPacketWithObjectId("ti").inputAnswer);
		assertNull(SurveyFileStore.getSurveyFile("sched2", "2", 500, false));
		assertNull(SurveyFileStore.getSurveyFile("2", "sched2", 501, false));
		SurveyFileStore.deleteSurvey("survey2", 500);
		assertFalse(f.exists());
		assertFalse(f.getParentFile().exists());
		assertEquals(1, SurveyFileStore.listSurveyFiles("survey1").length);
	}
}
