package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.survey.SurveyInstance.QuestionInstance;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of a Compass survey's walk (SurveyInstance, LoopState, CompassSurveyItem): loops piped from a
 * choice answer, counted, while and nested loops; item conditions, pre-, post- and auto-conditions and their actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ConditionLoopRulesTest {

	private static String id(QuestionInstance q) {
		return q == null ? null : q.getMainAnswerId();
	}

	@Test
	public void loopsRunOverPipedChoicesCountsAndWhileConditions() throws Exception {
		RuleSurvey r = new RuleSurvey();
		r.addChoice("pickc");
		SurveyInstance si = r.start(RuleSurvey.survey("9", "<item id='q0' alias='pick' target='pickc'/>"
				+ "<folder order='sequential' id='f1' alias='each' pipe_from='pick' pipe_exclude='3'><item id='q1'/></folder>"
				+ "<folder order='sequential' id='f2' alias='three' loop='3'><item id='q2'>"
				+ "<precondition if='loopcount(three) == 1' then='skip'/></item></folder>"
				+ "<folder order='sequential' id='f3' alias='more' loop_while='var(again) == 1'><item id='q3'/></folder>"
				+ "<item id='q4'/><folder order='sequential' id='A' loop='2'><folder order='sequential' id='B' loop='2'>"
				+ "<item id='q5'/></folder></folder>"));
		assertEquals("q0", id(si.startSurvey()));
		si.setActiveQuestionMainAnswer(new AnswerPacket("a9", "q0", new int[] { 1, 2, 3, 4 }, new boolean[] { true, false, true, true }));
		// one iteration per selected choice, keyed by its id, less the excluded ones
		assertEquals("[f1#1].q1", id(si.gotoNext()));
		assertEquals("[f1#4].q1", id(si.gotoNext()));
		// a counted loop: iteration 1 is skipped by its precondition
		assertEquals("[f2#0].q2", id(si.gotoNext()));
		assertEquals("[f2#2].q2", id(si.gotoNext()));
		// going back steps over the skipped question
		assertEquals("[f2#0].q2", id(si.gotoPrevious()));
		assertEquals("[f2#2].q2", id(si.gotoNext()));
		// a while loop repeats while its condition holds
		si.setVariable("again", "1", false);
		assertEquals("[f3#0].q3", id(si.gotoNext()));
		assertEquals("[f3#1].q3", id(si.gotoNext()));
		si.setVariable("again", "0", false);
		assertEquals("q4", id(si.gotoNext()));
		// nested loops: the inner one restarts in each outer iteration, keys outermost first
		for (String k : List.of("[A#0].[B#0]", "[A#0].[B#1]", "[A#1].[B#0]", "[A#1].[B#1]"))
			assertEquals(k + ".q5", id(si.gotoNext()));
		assertNull(si.gotoNext());
		assertTrue(si.surveyFinished);
	}

	@Test
	public void emptyLoopsAreSkippedAndConditionsDecideWhatIsShown() throws Exception {
		RuleSurvey r = new RuleSurvey();
		r.addChoice("pickc");
		SurveyInstance si = r.start(RuleSurvey.survey("9", "<item id='q0' alias='pick' target='pickc'>"
				+ "<autocondition then='skip'/></item><folder order='sequential' id='f1' pipe_from='pick'><item id='q1'/></folder>"
				+ "<folder order='sequential' id='f3' loop_while='var(again) == 1'><item id='q3'/></folder>"
				+ "<item id='q4' condition='hasans,pick,D'/>"
				+ "<item id='q5'><precondition if='anscount(pick) == 1' then='skip'/>"
				+ "<precondition if='anscount(pick) == 5' else='setvar(n,1);continue;setvar(m,2)'/>"
				+ "<postcondition if='var(c) == 1' then='setvar(seen,1);skip'/>"
				+ "<autocondition then='goto(#q0)'/><autocondition then='goto(#q6)' delay='9'/></item>"
				+ "<item id='q6'><precondition if='anscount(pick) == 0' then='skip'/></item>"));
		si.startSurvey();
		si.setActiveQuestionMainAnswer(new AnswerPacket("a9", "q0", new int[] { 1, 2 }, new boolean[] { false, false }));
		// nothing piped, while condition false from the start, item condition hides q4;
		// a false precondition without else is ignored; else actions run in order
		assertEquals("q5", id(si.gotoNext()));
		assertEquals(List.of("__setvar(n,1,0)", "__setvar(m,2,0)"), r.invoked);
		assertEquals(List.of("q0", "q5"), si.questionStack.stream().map(QuestionInstance::getMainAnswerId).toList());
		// a cvar of the current question is seen by its postconditions only
		si.setVariable("c", "1", true);
		assertEquals("UndefinedVariable: c", si.getExpressionEvaluator().resolveFunctionString("var(c)", false));
		assertEquals("gotonext", si.evaluatePostConditions());
		assertEquals("__setvar(seen,1,1)", r.invoked.get(2));
		si.setActiveQuestionMainAnswer(new AnswerPacket("a9", "q5", "x"));
		assertEquals("show", si.evaluatePostConditions()); // a new answer clears the cvars
		// autoconditions: the first one only, goto actions only, going back makes it gotoprevious
		si.evaluateAutoCondition(si.getActiveQuestion().getSurveyItem(), "next");
		SurveyInstance.AutoConditionBean auto = si.removeAutoConditionBean();
		assertEquals("goto(#q0)", auto.getThenAttribute());
		assertEquals(50, auto.getDelayAttribute());
		si.evaluateAutoCondition(si.getActiveQuestion().getSurveyItem(), "previous");
		assertEquals("gotoprevious", si.removeAutoConditionBean().getThenAttribute());
		si.evaluateAutoCondition(si.getFirstQuestion().getSurveyItem(), "next");
		assertNull(si.removeAutoConditionBean());
		// the precondition's skip passes q6 and ends the survey
		assertNull(si.gotoNext());
		assertTrue(si.surveyFinished);
	}
}
