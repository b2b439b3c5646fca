package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovik.content.SurveyObject;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Legacy quiz navigation: item conditions (ans, hasans, A/D rules), history for previous, answer comparisons and the end target. */
@RunWith(RobolectricTestRunner.class)
public class QuizRulesTest {

	/** A SurveyObject (35) with items "id|condition", as the server sends it. */
	private static SurveyObject quiz(String... items) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeUTF("s1");
		o.writeUTF("2");
		o.writeUTF("sched");
		o.writeInt(0);
		o.writeUTF("__end");
		for (int i = 0; i < 3; i++) o.writeUTF("");
		o.writeShort(items.length);
		for (String it : items) {
			String[] p = (it + "|").split("\\|", 2);
			o.writeUTF(p[0]);
			o.writeUTF(p[1].endsWith("|") ? p[1].substring(0, p[1].length() - 1) : p[1]);
		}
		o.writeShort(0);
		return new SurveyObject(new DataInputWrapper(new DataInputStream(new ByteArrayInputStream(b.toByteArray()))));
	}

	private static SurveyObject travel(int q1) throws Exception {
		SurveyObject s = quiz("q1", "q2|ans,q1,=,1,A", "q3|ans,q1,=,1,D|A", "q4|hasans,q2,A", "q5");
		assertEquals("q1", s.getFirstObjectId(new com.dorvovik.ReactorSection(null, "2")));
		s.questionAnswered("q1", "q1", new AnswerPacket(10, "2", "x", q1));
		return s;
	}

	@Test
	public void conditionsPickTheItemsOfEachBranch() throws Exception {
		SurveyObject yes = travel(1);
		assertEquals("q2", yes.getNextObjectId());
		yes.questionAnswered("q2", "q2", new AnswerPacket("2", "x", "Oslo"));
		assertEquals("q4", yes.getNextObjectId());
		assertEquals("q5", yes.getNextObjectId());
		assertEquals("__end", yes.getNextObjectId());

		SurveyObject no = travel(2);
		assertEquals("q3", no.getNextObjectId());
		assertEquals("q5", no.getNextObjectId());
		assertEquals("q3", no.getPreviousObjectId());
		assertEquals("q1", no.getPreviousObjectId());
	}

	@Test
	public void previousSkipsItemsWhoseConditionNoLongerHolds() throws Exception {
		SurveyObject s = travel(1);
		assertEquals("q2", s.getNextObjectId());
		assertEquals("q5", s.getNextObjectId());
		// q1's answer changes to 2: going back skips the visited q2, going on now takes q3
		s.questionAnswered("q1", "q1", new AnswerPacket(10, "2", "x", 2));
		assertEquals("q1", s.getPreviousObjectId());
		assertEquals("q3", s.getNextObjectId());
	}

	@Test
	public void answerComparisons() throws Exception {
		SurveyObject s = quiz("q1");
		AnswerPacket choice = new AnswerPacket(10, "2", "c", 3);
		assertTrue(s.validateExpression("=", "3", choice));
		assertTrue(s.validateExpression(">", "2", choice));
		assertFalse(s.validateExpression("<", "3", choice));
		assertTrue(s.validateExpression("!=", "4", choice));
		AnswerPacket multi = new AnswerPacket("2", "m", new int[] { 1, 2 }, new boolean[] { false, true });
		assertTrue(s.validateExpression("=", "2", multi));
		assertTrue(s.validateExpression("!=", "1", multi));
		AnswerPacket text = new AnswerPacket("2", "t", "Oslo");
		assertTrue(s.validateExpression("=", "oslo", text));
		assertTrue(s.validateExpression("contains", "sl", text));
		assertTrue(s.validateExpression(">", "9", new AnswerPacket("2", "t", "10")));
		assertFalse("a form answer cannot be compared", s.validateExpression("=", "1",
				new AnswerPacket("2", "f", new AnswerPacket[] { choice })));
	}
}
