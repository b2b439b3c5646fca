/*
 * Evaluates two kinds of expression text. Boolean conditions use comparison operators and are
 * combined with && and ||. Arithmetic expressions have their results returned as strings.
 * evaluateExpression breaks a condition into left operand, operator and right operand. At the
 * first && or || it splits the text and recurses on both halves, and it hands each single
 * comparison to the injected evaluator. resolveArithmeticExpression splits at the first top-level
 * arithmetic operator. It resolves the left side as one operand and the right side recursively, so
 * operators group from the right with no precedence. Variable names are resolved through the same
 * injected evaluator, which is the only state besides a debug flag.
 */
package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.Script;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

public class ExpressionResolver {
	
	/**
	 * This field's type is the nested ExpressionEvaluator interface below. Inside this class, that
	 * interface shadows the survey class of the same name.
	 */
	private ExpressionEvaluator expressionEvaluator;
	
	public final static String OPERATOR_EQUALS = "==";
	public final static String OPERATOR_NOT_EQUAL = "!=";
	public final static String OPERATOR_LESS_THAN = "<";
	public final static String OPERATOR_GREATER_THAN = ">";
	public final static String OPERATOR_LESS_THAN_OR_EQUALS = "<=";
	public final static String OPERATOR_GREATER_THAN_OR_EQUALS = ">=";
	public final static String OPERATOR_NOT = "!";
	public final static String OPERATOR_COMBINE_AND = "&&";
	public final static String OPERATOR_COMBINE_OR = "||";
	
	/**
	 * The tokenizer in evaluateExpression ends a token wherever the text passes between one of
	 * these characters and any other character.
	 */
	public final static String operatorChars = "=!<>&|";
	
	/**
	 * When this flag is false, logDetails prints nothing; it starts false.
	 */
	private boolean extensiveDebugOutput = false;
	
	public ExpressionResolver(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}
	
	public void logDetails(String logString) {
		if(extensiveDebugOutput){
			System.out.println(logString);
		}
	}
	
	/**
	 * Returns false for an empty string. A blank string that is not empty reaches
	 * unwrapSurroundingParentheses, which needs at least one non-space character.
	 */
	public boolean evaluateExpression(String expression, Map<String, Object> parameters) {
		/*
		 * <Expression> ::= <UnaryExpression> | <Expression> <AndOrOperator> <Expression>
		 * <UnaryExpression> ::= <Term> <Operator> <Term>
		 * <Term> ::= <QuotedString> | <VARIABLE>
		 * <VARIABLE> ::= [a-zA-Z0-9\-\_\.]+ 
		 * <Operator> ::= "==" | "!=" | "<" | ">" | "<=" | ">=" | “!” | “ “
		 * <AndOrOperator> ::= "&&" | "||"
		 */
		logDetails("evaluateExpression " + expression + " called");
		if(expression.isEmpty()) {
			return false;
		}
		expression = unwrapSurroundingParentheses(expression);
		
		StringBuffer wordBuf = new StringBuffer();
		String leftOperand = null;
		String rightOperand = null;
		String operand = null;
		
		int i = 0;
        
		while (i < expression.length()) {
        
			int j = i + 1;
        
			char c = expression.charAt(i);
        
			char next_c = ' ';
        
			boolean operator = false;
			
			if (j == expression.length()) {
				operator = true;
			} else {
				next_c = expression.charAt(j);
			}
			
			// A parenthesised group at the start of a token becomes a single token, taken without
			// its outer parentheses. j then points just past the matching ')'.
			if (c == '(' && wordBuf.length() == 0) {				
				int counter = 1;
				
				while (j < expression.length()) {
					c = expression.charAt(j++);
					if (c == '(') counter++;
					if (c == ')') {
						counter--;
						if (counter == 0) break;
						wordBuf.append(c);
					} else {
						wordBuf.append(c);
					}
				}
				
				if (j == expression.length()) next_c = ' ';
				operator = true;
				
			} else if (c == '\'') {
				// A quoted string, quotes included, forms one token, so operator characters inside
				// it do not split it.
				wordBuf.append(c);
				while (j < expression.length()) {
					c = expression.charAt(j++);
					wordBuf.append(c);
					if (c == '\'') break;					
				}
				
				operator = true;
			} else if (c == ' ') {
				
				// Leading spaces are skipped. Inner spaces stay in the token and are trimmed when
				// the token closes.
				if (wordBuf.length() == 0) {
					i = j;
					continue;
				} else {
					wordBuf.append(c);
				}
			} else {
				wordBuf.append(c);
			}
        
			if (!operator) {
				// The token closes at a switch between operator and non-operator characters.
				// "a==b" therefore splits into "a", "==" and "b".
				if (operatorChars.indexOf(next_c) != -1 && operatorChars.indexOf(c) == -1) {
					operator = true;
				}
				if (operatorChars.indexOf(c) != -1 && operatorChars.indexOf(next_c) == -1) {
					operator = true;
				}
			}
            
			if (operator) {				        	
				String expressionPart = wordBuf.toString().trim();
				wordBuf.setLength(0);

				if (leftOperand == null) {
					// A leading "!" is taken as the operator, and the next token becomes the left
					// operand, giving ("x", "!", null) for "!x".
					if (!expressionPart.equals("!")) {
						logDetails("Setting left operand: " + expressionPart);
						leftOperand = expressionPart;
					} else {
						operand = expressionPart;
					}
				}
				else {
					String leftop;
					String rightop;					
                
					if (operand != null) {
						if (rightOperand == null) {
							rightOperand = expressionPart;
						}
						else if (isAndOrOperator(expressionPart)) {
							// The comparison already read is rebuilt without spaces. Everything
							// after the && or || becomes the right side, so "a==1 && b==2 || c==3"
							// evaluates as a==1 && (b==2 || c==3).
							leftop = leftOperand + operand + rightOperand;
                            
							rightop = (j != expression.length()) ? expression.substring(j) : "";
                        
							logDetails("leftop = " + leftop);							logDetails("rightop = " + rightop);
                            
							boolean result1;
							boolean result2;
							// Both sides are always evaluated before they are combined, so the
							// right side is evaluated even when the left already decides the
							// result.
							result1 = evaluateExpression(leftop, parameters);
							result2 = evaluateExpression(rightop, parameters);
                        
							logDetails("RESULT leftop = " + leftop + "  result=" + result1);							logDetails("RESULT rightop = " + rightop + "  result=" + result2);

                            
							if (expressionPart.equals(OPERATOR_COMBINE_AND)) {
								return result1 && result2;
							}
							else if (expressionPart.equals(OPERATOR_COMBINE_OR)) {
								return result1 || result2;
							}
							else {
                                logDetails("Error in condition: Expected && or || operator.");
                                return false;
							}
						}
						else {                            
							logDetails("Error in condition: Expected && or || operator.");
						}                    
					}
					else {
						logDetails("Setting operator: " + expressionPart);
						// This branch handles a group followed directly by && or ||, as in "(x==1)
						// && y==2", where the group is the whole left operand.
						if (isAndOrOperator(expressionPart)) {
							leftop = leftOperand;
							rightop = (j != expression.length()) ? expression.substring(j) : "";
                        
							logDetails("leftOp = " + leftop);							logDetails("rightOp = " + rightop);
                            
							boolean result1;
							boolean result2;
							result1 = evaluateExpression(leftop, parameters);
							result2 = evaluateExpression(rightop, parameters);
                        
							if (expressionPart.equals(OPERATOR_COMBINE_AND)) {
								return result1 && result2;
							}
							else if (expressionPart.equals(OPERATOR_COMBINE_OR)) {
								return result1 || result2;
							}
							else {
								logDetails("Error in condition: Expected && or || operator.");
                                return false;
							}
						}
						else {
							operand = expressionPart;
						}
					}
				}				
			}			
			i = j;
		}
		logDetails("Parsed expression leftOp={" + leftOperand +"} operator={" + operand+"} rightOp={" + rightOperand+"}");
		if (isAndOrOperator(operand)) {
			boolean result1;
			boolean result2;
			result1 = evaluateExpression(leftOperand, parameters);
			result2 = evaluateExpression(rightOperand, parameters);
			
			if (operand.equals(OPERATOR_COMBINE_AND)) {
				return result1 && result2;
			}
			else if (operand.equals(OPERATOR_COMBINE_OR)) {
				return result1 || result2;
			}
		}
        
        
		// Parts never seen stay null. A lone word therefore reaches the evaluator as (word, null,
		// null).
		return expressionEvaluator.evaluateExpression(leftOperand, operand, rightOperand, parameters);
	}
	
	
	/**
	 * Strips one outer pair of parentheses only when the '(' at the start closes at the last
	 * character. "((a))" becomes "(a)", while "(a)&&(b)" is returned trimmed but otherwise
	 * unchanged. Parentheses inside quotes are counted too.
	 */
	public static String unwrapSurroundingParentheses(String op){
		op = op.trim();
		if(op.charAt(0) == '(' && op.charAt(op.length() - 1) == ')'){
			int parCount = 1;
			for(int i = 1; i < op.length(); i++){
				if(op.charAt(i) == '('){
					parCount++;
				}
				if(op.charAt(i) == ')'){
					parCount--;
				}
				if(parCount == 0){
					if(i == op.length()-1) {
						op = op.substring(1, op.length() - 1);
					}
					break;
				}
			}
		}
		
		return op;
	}
	
	public boolean isAndOrOperator(String operator){
		return operator != null && (operator.startsWith("&") || operator.startsWith("|"));
	}


	/**
	 * Runs a single resolution pass. resolveArithmeticExpressions repeats passes until the text
	 * stops changing.
	 */
	public String resolveValue(String value){
        if (value != null && value.length() != 0) {
			value = resolveArithmeticExpression(value);
        	Console.println("Resolved value to: " + value);
        }
        return value;
	}
	
	public String resolveArithmeticExpressions(String value) {
		String string;
		if (value != null && value.length() != 0) {
			do {
				string = resolveArithmeticExpression(value);
				Console.println("Resolved arithmetic expression to: " + string );				
				if (string.equals(value)) {
					break;
				}				
				value = string;
			} while (true);
		}
		return value;
	}

	public String resolveArithmeticExpression(String value) {
		String result = value;
		if (value != null && value.length() != 0) {
			int op = findArithmeticOperation(value);
            if (op != -1) {
				result = doArithmeticOperation(value, op);
			} else {
                // Text that starts with a digit and has no operator, such as "42", is returned
                // without lookup.
                if (Character.isDigit(value.charAt(0))) {
					result = value;
				} else {
					// A null result from resolveVariable becomes the text "null" through
					// String.valueOf(Object).
					Object resolvedValue = resolveArithmeticOperand(value);
					result = String.valueOf(resolvedValue);
				}
			}
			
		}
		
		return result;
	}	
	
	/**
	 * Returns the index of the first arithmetic operator outside quotes and parentheses, or -1 if
	 * there is none. Index 0 is never a split point, so a leading minus stays a sign, and "3*-2"
	 * splits only at '*'.
	 */
	private int findArithmeticOperation(String expr) {
		boolean inString = false;
        int counter = 0;
		for (int i = 0; i < expr.length(); i++) {            
			char c = expr.charAt(i);            
            // Inside quotes, a backslash skips the next character, so an escaped quote does not
            // end the string.
            if (inString && c == '\\' && i < expr.length() - 2) {
                i++;
                continue;
            } else if (isOperator(c) && i != 0) {
                if (counter == 0 && !inString) {                    
					return i;
				}
			} 
            if (c == '\'') {
                if (inString) {
                    inString = false;
                } else {
                    inString = true;
                }
            } else if (c == '(') {                
                if (!inString) {
                    counter++;
                }
            } else if (c == ')') {
                if (!inString) {
                    counter--;                    
                }
            }
		}
		return -1;
	}
	
	public boolean isOperator(char c) {
        char[] NUMBER_OPERATORS = new char[]{'*', '/', '+', '-', '%'};
        for (int i = 0; i < NUMBER_OPERATORS.length; i++) {
            if (c == NUMBER_OPERATORS[i]) {
                return true;
            }
        }        
        return false;
    }
	
	/**
	 * The left part is taken as one operand and the right part is resolved recursively. "10-2-3"
	 * therefore computes 10-(2-3) = 11, and "2*3+4" gives 14.
	 */
	public String doArithmeticOperation(String expr, int pos) {
		String result;
		if (pos == -1) return expr;
		
		boolean isDouble = false;
		
		String op_1 = resolveArithmeticOperand(expr.substring(0, pos));
		String op_2 = resolveArithmeticExpression(expr.substring(pos + 1, expr.length()));
		
		char operator = expr.charAt(pos);
        double d1 = 0;
        double d2 = 0;
        
        // Arithmetic is done only when both operands start with a digit, or a minus and a digit.
        // Anything else is treated as string concatenation.
        if (startsWithNumber(op_1) && startsWithNumber(op_2)) {

    
            // If either operand contains '.', the result keeps its fraction. Otherwise the double
            // result is truncated, so "7/2" gives "3" while "7.0/2" gives "3.5".
            if (isDouble(op_1) || isDouble(op_2)) {
                isDouble = true;            
            }
        
            d1 = toDouble(op_1);
            d2 = toDouble(op_2);
            double res = 0;

            if (operator == '*') {
                res = d1 * d2;
            }
            if (operator == '/') {
                res = d1 / d2;
            }
            if (operator == '+') {
                res = d1 + d2;
            }
            if (operator == '-') {
                res = d1 - d2;
            }
            if (operator == '%') {
                res = d1 % d2;
            }

            // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is, and
            // the pattern drops trailing zeros, so 2.50 prints as "2.5".
            DecimalFormat decimalFormat = new DecimalFormat("#.#########################################################", DecimalFormatSymbols.getInstance(Locale.ROOT));
            if (isDouble || Double.isInfinite(res) || Double.isNaN(res)) {
                result = decimalFormat.format(res);
            } else {
                // The integer result is truncated toward zero. Infinity and NaN, which BigDecimal
                // rejects, are formatted as they are instead.
                result = new BigDecimal(res).toBigInteger().toString();
            }
        } else {
            // String concat            
            Console.println("String concat " + op_1+" + " + op_2);
            // Only + works on non-numeric operands. It joins the unquoted texts and quotes the
            // result again.
            if (operator == '+') {
                result = Script.unquoteString(op_1) + Script.unquoteString(op_2);
                result = Script.quoteString(result);
            } else {
                Console.println("Unknown arithmetic operation " + operator);
                // Any other operator on non-numeric operands is logged and yields "0".
                result = "0";
            }            
        }
        
		return result;
	}
	
	/**
	 * Empty operands count as "0". Quoted and numeric text is returned as it is, and anything else
	 * is looked up as a variable.
	 */
	public String resolveArithmeticOperand(String op) {
		
		if (op.length() == 0) return "0";
		
		if (Script.isQuoted(op)) return op;
		
		if (startsWithNumber(op)) return op;
		
		return expressionEvaluator.resolveVariable(op);		
	}
	
	private static boolean startsWithNumber(String s) {
		return !s.isEmpty() && (Character.isDigit(s.charAt(0))
				|| (s.length() > 1 && s.charAt(0) == '-' && Character.isDigit(s.charAt(1))));
	}
	
	public boolean isDouble(String value) {
		return (value.length() > 0 && value.charAt(0) != '\'' && value.indexOf('.') != -1);
	}
	
	public double toDouble(String value) {
		double result = 0;
		
		try { 			
			result = (Double.parseDouble(value));
		} catch (Exception exception) {
			Console.println("Arithmetic error, could not parse as numerical value: "+value);
		}		
		
		return result;
	}


    /**
     * The caller supplies this interface. It evaluates one left operator right comparison and maps
     * variable names to their text values.
     */
    public interface ExpressionEvaluator {
        public boolean evaluateExpression(String left, String operator, String right, Map<String, Object> parameters);
        
        public String resolveVariable(String variableName);
    }	
	
}
