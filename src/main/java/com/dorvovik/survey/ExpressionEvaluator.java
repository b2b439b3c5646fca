/*
 * Decides whether a survey item applies by checking its condition text against the answers held in
 * a SurveyInstance. validateItemCondition splits the condition on "|" into rules and checks them
 * in order; the first rule that fires returns true for an A action and false for a D action, and
 * if none fires the result is false. Plain rules are read as ans or hasans commands through the
 * Script parameter helpers. Bracketed rules joined by AND and OR are split by
 * splitAndOrExpression, reduced by evaluateAndOrVector and resolved term by term through
 * evaluateAndOrExpression. ans terms compare a stored AnswerPacket in validateExpression. All
 * methods are static and keep no state.
 */
package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.Script;
import com.dorvovik.net.AnswerPacket;

import java.util.Vector;

public class ExpressionEvaluator {
	
	/**
	 * Splits a compound rule into terms, AND and OR tokens and an optional trailing A or D. Each
	 * top-level bracket group becomes one element, with its outer brackets dropped and every space
	 * removed. For example, "[ans(q1,==,2)] AND [hasans(q2)], A" yields ans(q1,==,2), AND,
	 * hasans(q2), A. Blank input or unbalanced brackets give an empty Vector.
	 */
	private static Vector splitAndOrExpression(String expr) {
		
		expr = expr.trim();

		if (expr.length() == 0) return new Vector();

		StringBuffer in = new StringBuffer();		
		Vector out = new Vector();
		
		int bracketCounter = 0;
		
		for (int i = 0; i < expr.length(); i++) {
			
			char c = expr.charAt(i);
			
			String lastPart = in.toString().trim();
			// Pending text is measured with its edge commas stripped, so the comma before a
			// trailing action letter never becomes an element of its own.
			lastPart = removeExcessSeparator(lastPart);
						
			// Only brackets nested inside a group are kept as text, so that group can be split
			// again when its term is evaluated.
			if (c == '[') {
				if (lastPart.length() != 0 && bracketCounter == 0) {
					out.addElement(lastPart);
					in = new StringBuffer();
				} else {
					if (bracketCounter != 0) {
						in.append(c);
					}
				}
				bracketCounter++;
			} else if (c == ']') {
				bracketCounter--;
				if (lastPart.length() != 0 && bracketCounter == 0) {
					out.addElement(lastPart);
					in = new StringBuffer();
				} else {
					if (bracketCounter != 0) in.append(c);
				}
			} else if ((c == 'A' || c == 'D') && i == expr.length() - 1) {

				// A or D is read as an action only when it is the very last character. Anywhere
				// else it is ordinary text.
				if (bracketCounter != 0) {
					Console.println("Invalid expression: " + expr);
					return new Vector();					
				}
				
				if (lastPart.length() != 0) {
					out.addElement(lastPart);
					in = new StringBuffer();
					out.addElement(String.valueOf(c));
				} else {
					out.addElement(String.valueOf(c));
					in = new StringBuffer();
				}
				
			} else if (expr.substring(i).startsWith("OR")) {
				if (bracketCounter == 0) {
					if (lastPart.length() != 0) {
						out.addElement(lastPart);
						in = new StringBuffer();
						out.addElement("OR");
					} else {
						out.addElement("OR");
						in = new StringBuffer();						
					}
				} else {
					// Inside brackets the keyword stays part of the group's text.
					in.append("OR");
				}
				// Together with the loop increment, this steps past both letters of OR.
				i++;
			} else if (expr.substring(i).startsWith("AND")) {
				if (bracketCounter == 0) {
					if (lastPart.length() != 0) {
						out.addElement(lastPart);
						in = new StringBuffer();
						out.addElement("AND");
					} else {
						out.addElement("AND");
						in = new StringBuffer();						
					}
				} else {
					in.append("AND");
				}
				// Together with the loop increment, this steps past all three letters of AND.
				i += 2;				
			} else if (c != ' ') {				
				in.append(c);
			}
		}

		String lastPart = in.toString().trim();

		if (lastPart.length() != 0 && bracketCounter == 0) {
			lastPart = removeExcessSeparator(lastPart);
			out.addElement(lastPart);
		}
		
		// An unclosed group discards every token, so callers see an empty Vector.
		if (bracketCounter != 0) {
			Console.println("Invalid expression: " + expr);
			return new Vector();					
		}
		
		return out;
	}
	
	private static String removeExcessSeparator(String expr) {

		expr = expr.trim();
		
		while (expr.startsWith(",")) {
			expr = expr.substring(1);
		}
		
		while (expr.endsWith(",")) {
			expr = expr.substring(0, expr.length() - 1);
		}
		
		return expr;
	}
	
	/**
	 * Collapses a token Vector in place and returns whether the first element ends as "true". AND
	 * pairs are reduced before OR pairs, so [X, OR, Y, AND, Z] becomes [X, OR, r] and then [r2].
	 * The Vector must hold at least one element. A trailing action stays at the end, untouched.
	 */
	private static boolean evaluateAndOrVector(Vector in, SurveyInstance surveyInstance) {

		int pos;
				
		// Handles a single term followed by an action, which the loops below would leave
		// unevaluated.
		if (in.indexOf("AND") == -1 && in.indexOf("OR") == -1 && in.size() == 2) {
			if (evaluateAndOrExpression((String) in.elementAt(0), surveyInstance)) {				
				in.setElementAt("true", 0);
			} else {				
				in.setElementAt("false", 0);
			}
		}
		
		
		while ((pos = in.indexOf("AND")) != -1) {
			if ("AND".equals((String) in.elementAt(pos))) {				
				if (evaluateAndOrExpression((String) in.elementAt(pos - 1), surveyInstance) && evaluateAndOrExpression((String) in.elementAt(pos + 1), surveyInstance)) {					
					in.setElementAt("true", pos);
				} else {					
					in.setElementAt("false", pos);
				}
				// The right neighbour is removed first so that index pos-1 still points at the
				// left operand.
				in.removeElementAt(pos + 1);
				in.removeElementAt(pos - 1);
			}
		}
		
		while ((pos = in.indexOf("OR")) != -1) {
			if ("OR".equals((String) in.elementAt(pos))) {				
				if (evaluateAndOrExpression((String) in.elementAt(pos - 1), surveyInstance) || evaluateAndOrExpression((String) in.elementAt(pos + 1), surveyInstance)) {					
					in.setElementAt("true", pos);
				} else {					
					in.setElementAt("false", pos);
				}
				in.removeElementAt(pos + 1);
				in.removeElementAt(pos - 1);
			}
		}
		
		if ("true".equals(in.elementAt(0))) {
			return true;
		}

		return false;
	}
	
	/**
	 * Evaluates one term or a bracketed compound. The compound path splits it and recurses through
	 * evaluateAndOrVector. Unknown commands and invalid references give false.
	 */
	public static boolean evaluateAndOrExpression(String expr, SurveyInstance surveyInstance) {
		
		if ((expr.indexOf("[") == -1) && (expr.indexOf("]") == -1) && (expr.indexOf("AND") == -1) && (expr.indexOf("OR") == -1)) {
			
			// These literals are the results that evaluateAndOrVector writes back into its Vector.
			if (expr.equals("true")) {								
				return true;
			} else if (expr.equals("false")) {				
				return false;
			}
			
			while (expr.indexOf(" ") != -1) {
				expr = expr.substring(0, expr.indexOf(" ")) + expr.substring(expr.indexOf(" ") + 1);
			}
			
			// After the spaces are removed, the term is wrapped in parentheses before the Script
			// helpers read it. Parameter 1 is the item reference, 2 the operator and 3 the choice
			// value, which is resolved against that item.
			expr = "(" + expr + ")";
			
			String command = Script.getFirstParameter(expr);
			
			if (command.equals("ans")) {
				String ans_id = surveyInstance.resolveItemReference(Script.getSecondParameter(expr));
				String op = Script.getParameter(expr, 2);
				String right_op = surveyInstance.resolveChoiceReference(ans_id, Script.getParameter(expr, 3));
				
				Console.println("ans_id " + ans_id + " operator: " + op + " right_op: " + right_op);
								
				// A bad reference is only logged, and the term counts as false.
				if (ans_id == null || op == null || right_op == null) {
					Console.println("Invalid expression: " + expr);
				} else {				
					AnswerPacket answer = surveyInstance.getAnswer(ans_id);				
					if (answer != null && validateExpression(op, right_op, answer)) {
						return true;
					}			
				}
			}
			// hasans is true whenever any answer is stored for the resolved item, whatever its
			// value.
			if (command.equals("hasans")) {
				String ans_id = surveyInstance.resolveItemReference(Script.getSecondParameter(expr));
				
				if (ans_id == null) {
					Console.println("Invalid expression: " + expr);
				} else {				
					AnswerPacket answer = surveyInstance.getAnswer(ans_id);				
					if (answer != null) {
						return true;
					}			
				}
			}
			
			return false;
		}

		Vector andOrVector;
		andOrVector = splitAndOrExpression(expr);
		
		return evaluateAndOrVector(andOrVector, surveyInstance);
	}
	
	/**
	 * Null or empty conditions always allow the item. Rules that do not fire fall through to the
	 * next rule.
	 */
	public static boolean validateItemCondition(SurveyInstance surveyInstance, CompassSurveyItem s) {
		
		String statement = s.getCondition();
		
		if (statement == null || statement.length() == 0) {
			return true;
		}
		
		String[] surveyItemLines = ReactorController.splitString(statement, "|");
				
		for (int i = 0; i < surveyItemLines.length; i++) {
			
			String line = surveyItemLines[i];				
			
			if (line.indexOf("[") == -1 && line.indexOf("]") == -1 && line.indexOf("AND") == -1 && line.indexOf("OR") == -1) {
				
				line = "(" + line + ")";
				
				String command = Script.getFirstParameter(line);
				
				if (command != null) {
					// A bare A or D decides immediately, so rules listed after it are never
					// checked.
					if (command.equals("A")) {								
						return true;
					} else if (command.equals("D")) {				
						return false;
					}
					if (command.equals("ans")) {
						String ans_id = surveyInstance.resolveItemReference(Script.getSecondParameter(line));
						String op = Script.getParameter(line, 2);
						String right_op = surveyInstance.resolveChoiceReference(ans_id, Script.getParameter(line, 3));
						// The fifth parameter is the action: A returns true, and any other value
						// returns false, but only when the comparison holds.
						String actionOnTrue = Script.getParameter(line, 4);
						
						Console.println("ans_id " + ans_id + " operator: " + op + " right_op: " + right_op + " "  + actionOnTrue);
										
						if (ans_id == null || op == null || right_op == null || actionOnTrue == null) {
							Console.println("Invalid expression: " + line);
						} else {				
							AnswerPacket answer = surveyInstance.getAnswer(ans_id);				
							if (answer != null && validateExpression(op, right_op, answer)) {
								if (actionOnTrue.equals("A")) {
									return true;
								} else {
									return false;
								}
							}			
						}
					}
					if (command.equals("hasans")) {
						String ans_id = surveyInstance.resolveItemReference(Script.getSecondParameter(line));
						String actionOnTrue = Script.getParameter(line, 2);
						
						if (ans_id == null || actionOnTrue == null) {
							Console.println("Invalid expression: " + line);
						} else {				
							AnswerPacket answer = surveyInstance.getAnswer(ans_id);				
							if (answer != null) {
								if (actionOnTrue.equals("A")) {
									return true;
								} else {
									return false;
								}
							}			
						}
					}
				}
			} else {				
				
				// The token before the action is checked through lastElement. A compound rule
				// without a trailing A or D therefore never decides and falls through.
				Vector andOrVector = splitAndOrExpression(line);
				boolean evaluationResult = evaluateAndOrVector(andOrVector, surveyInstance);				
				
				if (evaluationResult && "A".equals((String) andOrVector.lastElement())) {
					return true;
				} else if (evaluationResult && "D".equals((String) andOrVector.lastElement())) {
					return false;
				}
			}
		}		
		
		return false;
	}
	
	/**
	 * Checks if an answer matches a logical expression
	 * 
	 * @param op the operator to be analyzed
	 * @param right_op the value to be compared
	 * @param answer the answer to check
	 * @return true if the expression was true
	 */
	public static boolean validateExpression(String op, String right_op, AnswerPacket answer) {
		
		// Any operator containing '=' other than exactly "!=" sets equal. ">=" sets both equal and
		// greater, so with answerNumber 5 and choice 3 it returns true through the greater branch.
		boolean equal = op.equals("!=");
		
		equal = (op.indexOf('=') != -1 && !equal);
		
		boolean greater = op.startsWith(">");
		boolean less = op.startsWith("<");
		
		int ans_type = answer.getType();
		
		try {
			// Type 10 compares answerNumber numerically against right_op.
			if (ans_type == 10) {
				
				int answerid = answer.answerNumber;
				int choice = Integer.parseInt(right_op.trim());
				
				if (equal && answerid == choice) {
					return true;
				} else if (op.equals("!=")) {
					if (answerid != choice) {
						return true;
					} else {
						return false;
					}
				} else if (greater) {
					if (answerid > choice) {
						return true;
					} else {
						return false;
					}
				} else if (less) {
					if (answerid < choice) {

						return true;
					} else {
						return false;
					}
				}
				return false;
			} else if (ans_type == 45) {
				// Type 45 tests whether the given choice number is selected. Operators other than
				// equality fall through to the checks below, which log them as unsupported.
				boolean selected = answer.isSelected(Integer.parseInt(right_op));
				
				if (equal) {
					return selected;
				} else if (op.equals("!=")) {
					return !selected;
				}
			}
			
			boolean useAnswerId = false;
			int answerid = 0;
		
			if (ans_type == 11) {
				useAnswerId = true;
			}
		
			answerid = answer.answerNumber;
		
			// A type 9 answer switches to numeric comparison only when both its inputAnswer and
			// right_op parse as integers. For example, "12" > "5" is true numerically.
			if (ans_type == 9) {
				try {
					answerid = Integer.parseInt(answer.inputAnswer);
					Integer.parseInt(right_op);
					useAnswerId = true;
				} catch (Exception e) {
				}
				
			}
		
			// Otherwise text is compared ignoring case for equality, while contains and !contains
			// match case-sensitively.
			if (ans_type == 9 && !useAnswerId) {				
				if (equal) {
					return answer.inputAnswer.equalsIgnoreCase(right_op);								
				} else if (op.equals("!=")) {
					return !answer.inputAnswer.equalsIgnoreCase(right_op);
				} else if (op.startsWith("contains")) {
					if (answer.inputAnswer.indexOf(right_op) != -1) {
						return true;
					} else return false;
				} else if (op.startsWith("!contains")) {
					if (answer.inputAnswer.indexOf(right_op) != -1) {
						return false;
					} else return true;
				}
			}
		
			if (useAnswerId) {
				int choice = Integer.parseInt(right_op);
				if (equal && answerid == choice) {
					return true;
				} else if (op.equals("!=")) {
					if (answerid != choice) {
						return true;
					} else {
						return false;
					}
				} else if (greater) {
					if (answerid > choice) {
						return true;
					} else {
						return false;
					}
				} else if (less) {
					if (answerid < choice) {
						return true;
					} else {
						return false;
					}
				}
			}
			Console.println("Condition or not implemented for answer type " + ans_type);
		} catch (Exception e) {
			// Parse failures, such as a non-numeric choice, are logged and give false.
			Console.println("validateExpression() failed, " + "operator:"+op + " right_op:"+right_op + " answer type:"+ans_type);
		}
		return false;
	}
}
