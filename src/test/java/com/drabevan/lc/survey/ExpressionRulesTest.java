package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovik.survey.ExpressionResolver;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of survey expressions (ExpressionResolver): and/or chaining, brackets, arithmetic and string joining. */
@RunWith(RobolectricTestRunner.class)
public class ExpressionRulesTest {

	/** Compares resolved integers; variables a=1, b=2, c=3. */
	private final ExpressionResolver resolver = new ExpressionResolver(new ExpressionResolver.ExpressionEvaluator() {
		private final Map<String, String> vars = Map.of("a", "1", "b", "2", "c", "3");

		public boolean evaluateExpression(String left, String op, String right, Map<String, Object> p) {
			int l = Integer.parseInt(vars.getOrDefault(left, left)), r = Integer.parseInt(vars.getOrDefault(right, right));
			return op.equals("==") ? l == r : op.equals("!=") ? l != r : op.equals("<") ? l < r : op.equals(">") ? l > r
					: op.equals("<=") ? l <= r : l >= r;
		}

		public String resolveVariable(String name) {
			return vars.getOrDefault(name, "'" + name + "'");
		}
	});

	private boolean eval(String expr) {
		return resolver.evaluateExpression(expr, new HashMap<>());
	}

	@Test
	public void andOrChainToTheRightWithoutPrecedence() {
		assertTrue(eval("a==1 || b==0 && c==0"));
		assertFalse(eval("a==0 && b==2 || c==3"));
		assertTrue(eval("(a==0 && b==2) || c==3"));
		assertTrue(eval("a<b&&b<=2&&c>=3"));
		assertFalse(eval(""));
	}

	@Test
	public void arithmeticLeftToRightWithoutPrecedenceAndIntegerResults() {
		assertEquals("6", resolver.resolveArithmeticExpressions("1+2+3"));
		assertEquals("3", resolver.resolveArithmeticExpressions("7/2"));
		assertEquals("3.5", resolver.resolveArithmeticExpressions("7.0/2"));
		assertEquals("14", resolver.resolveArithmeticExpressions("2*3+4"));
		assertEquals("5", resolver.resolveArithmeticExpressions("c+b"));
		assertEquals("3", resolver.resolveArithmeticExpressions("-2+5"));
		assertEquals("'ab'", resolver.resolveArithmeticExpressions("'a'+'b'"));
	}
}
