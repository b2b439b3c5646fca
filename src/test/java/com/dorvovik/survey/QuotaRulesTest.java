package com.dorvovik.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.BinaryPacket;
import com.drabevan.lc.survey.RuleSurvey;
import com.drabevan.lclib.LumiCompassLibPlugin;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Quota rules: a compassquota packet is kept per survey and in the app's files, read back at the next
 * start, and isoverquota(key) is 1 only when a selected choice of the key's question has limit 0.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotaRulesTest {

	private static final String KIND = "\"kind\":{\"questions\":[\"q0\"],\"limits\":[{\"choices\":[\"2\"],\"limit\":\"%s\"},"
			+ "{\"choices\":[\"1\"],\"limit\":\"5\"}]}";

	/** The packet as the server sends it: the survey's quotas with survey_id added. */
	private static void receive(LumiCompassLibPlugin plugin, String limitOfChoice2) {
		Map<String, Object> args = new HashMap<>();
		args.put("packet", new BinaryPacket("compassquota",
				("{\"survey_id\":\"9\",\"quotas\":{" + String.format(KIND, limitOfChoice2) + "}}").getBytes()));
		plugin.handleHook("binaryPacketArrived", args);
	}

	private static SurveyInstance survey(RuleSurvey r, LumiCompassLibPlugin plugin) throws Exception {
		CompassSurveyObject survey = RuleSurvey.survey("9", "<item id='q0' alias='kind'/><item id='q1'/>");
		survey.setQuota(plugin.getSurveyHandler().surveyQuotas.get("9"));
		SurveyInstance si = r.start(survey);
		si.startSurvey();
		return si;
	}

	@Test
	public void theLatestReceivedQuotaIsStoredAndReadBackAtTheNextStart() throws Exception {
		RuleSurvey r = new RuleSurvey();
		LumiCompassLibPlugin running = new LumiCompassLibPlugin();
		receive(running, "4");
		receive(running, "0"); // a later quota for the survey replaces the earlier one
		SurveyInstance si = survey(r, running);
		si.setActiveQuestionMainAnswer(new AnswerPacket(10, "a9", "q0", 2));
		assertEquals("1", si.isOverQuota("kind"));

		LumiCompassLibPlugin restarted = new LumiCompassLibPlugin();
		assertTrue(restarted.getSurveyHandler().surveyQuotas.isEmpty());
		restarted.loadSurveyQuotas();
		si = survey(r, restarted);
		si.setActiveQuestionMainAnswer(new AnswerPacket(10, "a9", "q0", 2));
		assertTrue(si.evaluateCondition("isoverquota(kind) == 1"));
		receive(restarted, "4");
		restarted = new LumiCompassLibPlugin();
		restarted.loadSurveyQuotas();
		si = survey(r, restarted);
		si.setActiveQuestionMainAnswer(new AnswerPacket(10, "a9", "q0", 2));
		assertFalse(si.evaluateCondition("isoverquota(kind) == 1"));
	}

	@Test
	public void overQuotaOnlyWhenASelectedChoiceHasLimitZero() throws Exception {
		LumiCompassLibPlugin plugin = new LumiCompassLibPlugin();
		receive(plugin, "0");
		SurveyInstance si = survey(new RuleSurvey(), plugin);
		si.setActiveQuestionMainAnswer(new AnswerPacket(10, "a9", "q0", 1)); // limit 5
		assertEquals("0", si.isOverQuota("kind"));
		si.setActiveQuestionMainAnswer(new AnswerPacket(10, "a9", "q0", 3)); // no limit
		assertEquals("0", si.isOverQuota("kind"));
		si.setActiveQuestionMainAnswer(new AnswerPacket("a9", "q0", new int[] { 1, 2, 3 }, new boolean[] { true, true, false }));
		assertEquals("1", si.isOverQuota("kind")); // any selected choice
		si.setActiveQuestionMainAnswer(new AnswerPacket("a9", "q0", new int[] { 1, 2, 3 }, new boolean[] { true, false, true }));
		assertEquals("0", si.isOverQuota("kind"));
		si.setActiveQuestionMainAnswer(new AnswerPacket("a9", "q0", "3,2")); // a list answer
		assertEquals("1", si.isOverQuota("kind"));
		assertEquals("0", si.isOverQuota("size")); // no such quota
		si.surveyObject.setQuota(null); // no quota for this survey
		assertEquals("0", si.isOverQuota("kind"));
	}
}
