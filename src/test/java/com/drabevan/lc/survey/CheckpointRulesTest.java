package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.CompassSurveyObject;
import com.dorvovik.survey.SurveyInstance;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checkpoint format (SurveyInstance.checkpoint/resume): what a checkpoint saves (position, answers,
 * variables, loop state, randomized order) is what resume reads back, and a checkpoint of another
 * revision or respondent is refused and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckpointRulesTest {

	private static final String XML = "<item id='q0'/><folder id='r' order='randomized'><item id='a'/><item id='b'/>"
			+ "<item id='c'/><item id='d'/><item id='e'/></folder>"
			+ "<folder id='L' alias='two' order='sequential' loop='2'><item id='q1'/></folder><item id='q2'/>";

	private final RuleSurvey r = new RuleSurvey();
	private File checkpoint;

	/** A survey walked to the second iteration of its loop and checkpointed. */
	private SurveyInstance walkAndCheckpoint(CompassSurveyObject survey) throws Exception {
		File dir = Files.createTempDirectory("cp").toFile();
		SurveyInstance.setDataDirectory(dir);
		SurveyInstance.setRespondentId("r1");
		checkpoint = new File(dir, "cpoint-9-r1");
		SurveyInstance si = r.start(survey);
		si.startSurvey();
		si.setActiveQuestionMainAnswer(new AnswerPacket("a9", "q0", "hello"));
		for (int i = 0; i < 6; i++) si.gotoNext();
		assertEquals("[L#0].q1", si.getActiveQuestion().getMainAnswerId());
		si.setActiveQuestionMainAnswer(new AnswerPacket("a9", "x", "one"));
		si.setVariable("v", "7", false);
		assertEquals("[L#1].q1", si.gotoNext().getMainAnswerId());
		si.checkpoint();
		assertTrue(checkpoint.exists());
		return si;
	}

	private static List<String> order(CompassSurveyObject survey) {
		return Arrays.stream(survey.surveyItemsRoot.findQuestion("a").parentFolder.subItems).map(i -> i.itemId).toList();
	}

	@Test
	public void resumeRestoresPositionAnswersVariablesLoopAndOrder() throws Exception {
		CompassSurveyObject first = RuleSurvey.survey("9", XML);
		SurveyInstance si = walkAndCheckpoint(first);
		CompassSurveyObject fresh = RuleSurvey.survey("9", XML); // the survey as downloaded: original order
		SurveyInstance back = SurveyInstance.resume(fresh, r.section, null);
		assertEquals(order(first), order(fresh));
		assertEquals(si.surveyStartTime, back.surveyStartTime);
		assertEquals("[L#1].q1", back.startSurvey().getMainAnswerId());
		assertEquals("hello", back.getAnswer("q0").inputAnswer);
		assertEquals("one", back.getAnswer("[L#0].q1").inputAnswer);
		assertEquals("7", back.getVariable("v", null));
		assertEquals(List.of("9"), SurveyInstance.listCheckpoints());
		// the loop state came back: its last iteration ends the loop
		assertEquals("q2", back.gotoNext().getMainAnswerId());
		assertNull(back.gotoNext());
		assertFalse(checkpoint.exists()); // the end of the survey drops its checkpoint
	}

	@Test
	public void aCheckpointOfAnotherRevisionOrRespondentIsRefusedAndDeleted() throws Exception {
		walkAndCheckpoint(RuleSurvey.survey("9", XML));
		CompassSurveyObject newer = RuleSurvey.survey("9", XML);
		newer.xmlElement.setAttribute("revision", "2");
		assertNull(SurveyInstance.resume(newer, r.section, null));
		assertFalse(checkpoint.exists());

		walkAndCheckpoint(RuleSurvey.survey("9", XML));
		assertTrue(checkpoint.renameTo(new File(checkpoint.getParentFile(), "cpoint-9-r2")));
		SurveyInstance.setRespondentId("r2");
		assertNull(SurveyInstance.resume(RuleSurvey.survey("9", XML), r.section, null));
		assertFalse(new File(checkpoint.getParentFile(), "cpoint-9-r2").exists());
	}
}
