package com.drabevan.lc.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovik.ReactorSection;
import com.dorvovik.Script;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules J31/J32 rest on: macro argument parsing (Script) and __if conditions (ReactorSection.validateCondition). */
@RunWith(RobolectricTestRunner.class)
public class ScriptRulesTest {

	@Test
	public void argumentsSplitOnlyAtTopLevelCommasOutsideQuotes() {
		String m = "__f(a, g(b, c), 'x,y', 'it\\'s,')";
		assertEquals("a", Script.getParameter(m, 0));
		assertEquals(" g(b, c)", Script.getParameter(m, 1));
		assertEquals(" 'x,y'", Script.getParameter(m, 2));
		assertEquals(" 'it\\'s,'", Script.getParameter(m, 3));
		assertNull(Script.getParameter(m, 4));
		assertEquals(7, Script.getIntParameter("__x(1,zz)", 1, 7));
		assertEquals(1, Script.getIntParameter("__x(1,zz)", 0, 7));
	}

	@Test
	public void targetListsSplitOutsideQuotesAndParentheses() {
		assertArrayEquals(new String[] { "__a(x y)", "b", "'c d'" },
				Script.splitWithQuotesAndParentheses("__a(x y)  b 'c d'", ' '));
		assertArrayEquals(new String[] { "a", "b" }, Script.splitWithQuotesAndParentheses("a   b", ' '));
		assertEquals("a\nb'c", Script.unquoteString(" 'a\\nb\\'c' "));
	}

	@Test
	public void macroNamesMatchWholeNamesOnly() {
		assertTrue(Script.isMacro("__back", "back"));
		assertTrue(Script.isMacro("__back(x)", "back"));
		assertFalse(Script.isMacro("__backto(x)", "back"));
		assertFalse(Script.isMacro("back", "back"));
	}

	@Test
	public void conditionsCompareAndCombine() {
		ReactorSection s = new ReactorSection(null, "t");
		assertTrue(s.validateCondition("a==a"));
		assertFalse(s.validateCondition("a!=a"));
		assertTrue(s.validateCondition("a==b||c==c"));
		assertFalse(s.validateCondition("a==a&&b==c"));
		assertTrue(s.validateCondition("a==a&&b!=c"));
		assertFalse(s.validateCondition("a==b||c==d&&e==e"));
		assertTrue(s.validateCondition("__null==__null"));
		assertFalse(s.validateCondition("x==__null"));
		assertTrue(s.validateCondition("__prop(java.specification.version)==" + System.getProperty("java.specification.version")));
		assertFalse(s.validateCondition("nonsense"));
	}
}
