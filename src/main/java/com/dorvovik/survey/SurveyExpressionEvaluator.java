package com.dorvovik.survey;

import android.location.LocationManager;
import android.text.Html;
import android.text.Spanned;

import androidx.core.location.LocationManagerCompat;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.Re4ctorLocationManager;
import com.dorvovik.Script;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.Form;
import com.dorvovik.content.GridChoiceItem;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.net.AnswerPacket;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Evaluates/resolves expressions within the context of a survey, 
 * against corresponding questions when prefixed with #-character.
 *
 */
public class SurveyExpressionEvaluator implements ExpressionResolver.ExpressionEvaluator {
		
	SurveyInstance surveyInstance;
	
	ExpressionResolver expressionResolver;

	public SurveyExpressionEvaluator(SurveyInstance surveyInstance) {
		expressionResolver = new ExpressionResolver(this);
		this.surveyInstance = surveyInstance;
		
	}
	
	
	//
	//			E X P R E S S I O N   R E S O L U T I O N     ( C O M P A S S )
	//

	@Override
	public boolean evaluateExpression(String operand1, String operator, String operand2, Map<String, Object> inData) {

		try {
			OperandValue op1Value = resolveFunctionOperand(operand1, inData);
			OperandValue op2Value = resolveFunctionOperand(operand2, inData);
			
			// Special case: if the second operand is null, only the boolean value of the
			// first operand is resolved (optionally negated by a "!" operator)
						
			if (op2Value==null) {		
				// A null second operand means a unary test: op1 is read as a boolean, and "!"
				// negates it.
				boolean value = Script.parseBoolean(op1Value.valueStr);
				if ("!".equals(operator)) {
					value = !value;
				}
				return value;
			}
			
			// Special case for multi-selection marker item comparisons
			Set<String> set1 = op1Value.toSet();
			Set<String> set2 = op2Value.toSet();
			if (set1!=null && set2!=null) {
				
				// A set built from a real answer packet holds answer ids. The literal side may
				// hold aliases or labels, so it is rewritten to ids against that answer before the
				// sets are compared.
				if (op1Value.answerPacket!=null && op2Value.answerPacket==null) {
					resolveAlternativeIds(set2, op1Value.answerPacket.answerId);
				}
				if (op1Value.answerPacket==null && op2Value.answerPacket!=null) {
					resolveAlternativeIds(set1, op2Value.answerPacket.answerId);
				}

				// Set comparisons support only these six operators. Any other operator falls
				// through to the checks below.
				if (operator.equals("==")) {
					return set1.equals(set2);
				}
				else
				if (operator.equals("!=")) {
					return !set1.equals(set2);
				}
				else
				if (operator.equals("<")) {
					// Strict subset: every element of set1 is in set2, and the two sets differ.
					// For example, {1} < {1,2} is true and {1,2} < {1,2} is false.
					return set2.containsAll(set1) && !set1.equals(set2);
				}
				else
				if (operator.equals("<=")) {
					return set2.containsAll(set1);
				}
				else
				if (operator.equals(">")) {
					// Strict superset, the mirror image of "<".
					return set1.containsAll(set2) && !set2.equals(set1);
				}
				else
				if (operator.equals(">=")) {
					return set1.containsAll(set2);
				}
			}
			

			// Special case facilitating evaluation between a multi-selection marker item, and a answerId of a choice item 
			// (the latter presumably prefixed with $answerid(), below)

			if (op1Value.answerPacket!=null && op2Value.answerPacket==null) {

				if (isFunction(operand1, "answerid") || isFunction(operand1, "answeralias")) {

					op2Value.valueStr = surveyInstance.resolveChoiceReference(op1Value.answerPacket.answerId, op2Value.valueStr,false);
					// Reset to the sentinel before reparsing, so a stale numeric value from the
					// unresolved reference cannot survive when the resolved choice reference is
					// not a number.
					op2Value.valueNumeric = Double.MIN_VALUE;
					try {
						op2Value.valueNumeric = Double.parseDouble(op2Value.valueStr);
					}
					catch (Exception e) {
						// not a number
					}

					try {
						op1Value.valueNumeric = Double.parseDouble(op1Value.valueStr);
					}
					catch (Exception e) {
						// not a number
					}
				}
				else {
					op2Value.valueStr = surveyInstance.resolveChoiceReference(op1Value.answerPacket.answerId, op2Value.valueStr);
				}
				
				
				// Multi-select packet: each comma-separated id in op2 must be selected. For
				// example, "2,5" with ids 2 and 5 both selected gives a check of true. A
				// non-integer token throws, and that is logged and yields false.
				if (op1Value.answerPacket.getType() == 45) {

					// check if it is something like $answerlabel(#q1)=="one,two"
					if (isFunction(operand1, "answeralias") && Script.isQuoted(op2Value.valueStr)==true) {
						// ignore this case
					}
					else {									
						AnswerPacket ans = op1Value.answerPacket;

						String tokens[];
						if (op2Value.valueStr.contains(",")) {
							tokens = op2Value.valueStr.split(",");
						}
						else {
							tokens = new String[]{op2Value.valueStr};
						}
						boolean check = true;
						for (String id:tokens) {
							if (ans.isSelected(Integer.parseInt(id))==false) {
								check = false;
							}
						}
						if (operator.equals("==")) {
							return check;
						}
						else
						if (operator.equals("!=")) {
							return !check;
						}						
					}
				}
				else
				if (op1Value.answerPacket.getType() == 9) {

					// Input-type answers store the selection as a comma-separated id list. "=="
					// means op2's single value appears in that list.
					if (op1Value.answerObj instanceof MultiChoiceInput || op1Value.answerObj instanceof GridQuestion) {	
						String[] selectedIds = op1Value.answerPacket.inputAnswer.split(",");
						if (operator.equals("==")) {
							return IncludeProcessor.arraySearch(selectedIds, op2Value.valueStr);
						}
						else
						if (operator.equals("!=")) {
							return !IncludeProcessor.arraySearch(selectedIds, op2Value.valueStr);
						}
					}
				}
			}


			// Special case for multi-selection marker item comparisons
			// using $answerid(), or $answeralias()
			// (with op2 being the $answerid/$answeralias and op1 being the answerId of the multiselection item)
			if (op1Value.answerPacket==null && op2Value.answerPacket!=null) {

				if (isFunction(operand2, "answerid") || isFunction(operand2, "answeralias")) {
					op1Value.valueStr = surveyInstance.resolveChoiceReference(op2Value.answerPacket.answerId, op1Value.valueStr,false);
					// Same reset as for op2 above: a non-numeric resolved reference must make the
					// operand non-numeric.
					op1Value.valueNumeric = Double.MIN_VALUE;
					try {
						op1Value.valueNumeric = Double.parseDouble(op1Value.valueStr);
					}
					catch (Exception e) {
						// not a number
					}

					try {
						op2Value.valueNumeric = Double.parseDouble(op2Value.valueStr);
					}
					catch (Exception e) {
						// not a number
					}
				}
				else {
					op1Value.valueStr = surveyInstance.resolveChoiceReference(op2Value.answerPacket.answerId, op1Value.valueStr);
				}


				if (op2Value.answerPacket.getType() == 45) {

					// check if it is something like $answerlabel(#q1)=="one,two"
					if (isFunction(operand2, "answeralias") && Script.isQuoted(op1Value.valueStr)==true) {
						// ignore this case
					}
					else {
						AnswerPacket ans = op2Value.answerPacket;

						String tokens[];
						if (op1Value.valueStr.contains(",")) {
							tokens = op1Value.valueStr.split(",");
						}
						else {
							tokens = new String[]{op1Value.valueStr};
						}

						boolean check = true;
						// Every id on the literal side must be selected in op2's packet for the
						// check to hold.
						for (String id:tokens) {
							if (ans.isSelected(Integer.parseInt(id))==false) {
								check = false;
							}
						}
						if (operator.equals("==")) {
							return check;
						}
						else
						if (operator.equals("!=")) {
							return !check;
						}						
					}
				}
				else
				if (op2Value.answerPacket.getType() == 9) {
					if (op2Value.answerObj instanceof MultiChoiceInput || op2Value.answerObj instanceof GridQuestion) {	
						String[] selectedIds = op2Value.answerPacket.inputAnswer.split(",");
						if (operator.equals("==")) {
							return IncludeProcessor.arraySearch(selectedIds, op1Value.valueStr);
						}
						else
						if (operator.equals("!=")) {
							return !IncludeProcessor.arraySearch(selectedIds, op1Value.valueStr);
						}
					}
				}
			}


			// Default processing - numeric comparison if both operands are numbers
			if (op1Value.isNumerical() && op2Value.isNumerical()) {
				double n1 = op1Value.valueNumeric;
				double n2 = op2Value.valueNumeric;

				if (operator.equals("=="))
					return n1==n2;
				else
				if (operator.equals("!="))
					return n1!=n2;
				else
				if (operator.equals(">"))
					return n1>n2;
				else
				if (operator.equals(">="))
					return n1>=n2;
				else
				if (operator.equals("<"))
					return n1<n2;
				else
				if (operator.equals("<="))
					return n1<=n2;
			}
			// otherwise the non-number(s) is converted to strings for comparison 
			// (ie also if for instance one operand is compared against a number value,
			// which is legal behavior)
			else {
				String s1 = op1Value.valueStr;
				String s2 = op2Value.valueStr;

				// Quote the unquoted operand if the other one is quoted
				if (Script.isQuoted(s1) && !Script.isQuoted(s2)) {
					s2 = Script.quoteString(s2);
				}
				else
				if (!Script.isQuoted(s1) && Script.isQuoted(s2)) {
					s1 = Script.quoteString(s1);
				}
				
				// Both strings are passed through HTML parsing and flattened to plain text, so
				// markup and entities do not affect equality or length. The quoting added just
				// above also takes part in the comparison.
				Spanned ss1 = Html.fromHtml(s1, 0);
				Spanned ss2 = Html.fromHtml(s2, 0);
				
				s1 = ss1.toString();
				s2 = ss2.toString();

				int l1 = s1.length();
				int l2 = s2.length();

				if (operator.equals("=="))
					return (s1.equalsIgnoreCase(s2));
				else
				if (operator.equals("!="))
					return (!s1.equalsIgnoreCase(s2));
				else
				if (operator.equals(">")) {
					// Ordering operators on non-numeric strings compare lengths only, not content.
					// For example, "abc" > "zz" is true because 3 > 2.
					if (l1>l2) {
						return (true);
					}
					else {
						return (false);
					}
				}
				else
				if (operator.equals(">=")) {
					if (l1>=l2) {
						return (true);
					}
					else {
						return (false);
					}
				}
				else
				if (operator.equals("<")) {
					if (l1<l2) {
						return (true);
					}
					else {
						return (false);
					}
				}
				else
				if (operator.equals("<=")) {
					if (l1<=l2) {
						return (true);
					}
					else {
						return (false);
					}
				}
			}

		}
		catch(Exception e) {
			Console.println("Could not evaluate", e);
		}
		// This is also reached when a branch matches but the operator is not one it supports.
		Console.println("Error: Could not evaluate expression "+operand1+" " +operator +" " + operand2);
		return false;

	}
	
	private void resolveAlternativeIds(Set<String> s, String answerId) {
		// replace any alias or labels in the result set with ids
		String[] values = s.toArray(new String[s.size()]);
		// Iterates over a snapshot array because the set is modified inside the loop. Two values
		// resolving to the same id collapse into one entry.
		for (int n=0; n<values.length; n++) {
			String str = values[n];
			s.remove(str);
			s.add(surveyInstance.resolveChoiceReference(answerId, str));
		}
	}



	/**
	 * Resolves a function expression to a string value, or returns the input unchanged.
	 */
	public String resolveFunctionString(String str, boolean forDisplay) {
		OperandValue value = resolveFunction(str, forDisplay, null);
		if (value!=null) {
			return value.valueStr;
		}
		return str;
	}
	
	public OperandValue resolveFunctionOperand(String str, Map<String, Object> inData) {
		if (str==null) {
			return null;
		}
		OperandValue value = resolveFunction(str, false, inData);
		if (value!=null) {
			return value;
		}
		
		// pass non-resolved value string as an OperandValue (this is valid behavior
		// as a expression can still be evaluated,
		// even if it is literal immediate values
		
		return new OperandValue(str);
	}
	
	public String resolveFunctionOrReactorVariable(String str) {
		OperandValue value = resolveFunction(str, false, null);

		// Check if a recognized element
		if (value!= null) {
			// If the element was just a simple variable, then we should check if there is a definition for the
			// variable in the survey premises
			if (str.equals(value.valueStr) && str.startsWith("$")) {
				String rs = surveyInstance.reactorSection.getVariableReplacement(str);
				if (rs != null) {
					return rs;
				}
			}
			
			return value.valueStr;
		}
		// default to returning the str unmodified (assume 
		// it was a normal text string)
		return str;
	}
	
	// override this in deriving classes to resolve answers, etc.	
	public OperandValue resolveFunction(String str, boolean forDisplay, Map<String, Object> inData) {

		Console.println("resolveFunction("+str+","+forDisplay+")");
		
		if (str==null || str.length()==0)
			return null;

		// Guess its a numeric value if first letter is a number
		// (since no characters may start with number)
		if (Character.isDigit(str.charAt(0))) {
			return new OperandValue(str);
		}
		
		// Test for string values
		if (Script.isQuoted(str)) {
			return new OperandValue(str);
		}

		HashMap<String, Object> h = new HashMap<String, Object>();
		h.put("function", str);
		h.put("survey_instance", surveyInstance);
		if (inData!=null)
			h.put("in_data", inData);
		h.put("format_for_user_display", forDisplay);
		// A hook may supply the value by putting an OperandValue under "value". That overrides
		// every built-in function below.
		surveyInstance.reactorSection.getReactorController().getHookManager().throwHook("compassResolveFunction", h);
		Object hookValue = h.get("value");
		if (hookValue!=null && hookValue instanceof OperandValue) {
			return ((OperandValue)hookValue);
		}

		// "answer" in display mode is rendered as piped label text, the same as answerlabel.
		if (isFunction(str, "answerlabel") ||
			(isFunction(str, "answer") && forDisplay)
		) {
			// Note - answerlabel can be both default multi-compass function and potential pipe pushing function
			
			OperandValue rval = getQuestionAnswerOperandValue(Script.getFirstParameter(str));	
			if (rval==null) {
				Console.println("Could not resolve piped text for "+Script.getFirstParameter(str) + " , OperandValue = null");
				return new OperandValue(str);
			}
			rval.valueStr = getPipedAnswerText(rval, Script.getFirstParameter(str));
			return rval;
		}
		else
		if (isFunction(str, "answer")) {
			return getQuestionAnswerOperandValue(Script.getFirstParameter(str));
		}
		else
		if (isFunction(str, "answerid")) {
			OperandValue rval = getQuestionAnswerOperandValue(Script.getFirstParameter(str));
			if (rval==null) {
				return new OperandValue("");
			}

			// Last check of in-place loop question input-id recall - if exists then quick-out
			String loopAnswerId = getLoopAnswer(rval, Script.getFirstParameter(str));
			if (loopAnswerId!=null) {
				rval.valueStr = loopAnswerId;
				rval.answerPacket = null;
				return rval;
			}
			else
			if (rval.answerPacket.getType()==45) {
				rval.valueStr = rval.answerPacket.asString();
				return rval;
			}
			else
			if (rval.answerPacket.getType()==10) {
				rval.valueStr = rval.answerPacket.asString();
				return rval;
			}
			else
			if (rval.answerPacket.getType()==9 && (
					rval.answerObj instanceof MultiChoiceInput || rval.answerObj instanceof ChoiceInput)) {
				rval.valueStr = rval.answerPacket.inputAnswer;
				return rval;
			}
			else
			if (rval.answerObj instanceof GridQuestion) {
				rval.valueStr = rval.answerPacket.inputAnswer;
				return rval;
			}
		}
		else
		if (isFunction(str, "answeralias")) {
			OperandValue rval = getQuestionAnswerOperandValue(Script.getFirstParameter(str));
			if (rval==null) {
				return new OperandValue("");
			}

			if (rval.answerObj instanceof ChoiceInput) {
				ChoiceInput choiceInput = (ChoiceInput)rval.answerObj;
				if (rval.answerPacket.getType()==9) {
					rval.valueStr = surveyInstance.getChoiceItemAlias(choiceInput.choiceItems, rval.answerPacket.inputAnswer);
				}
				else {
					rval.valueStr = surveyInstance.getChoiceItemAlias(choiceInput.choiceItems, rval.answerPacket.answerNumber);
				}
			}
			else
			if (rval.answerObj instanceof Form) {
				ChoiceInput choiceInput = surveyInstance.getChoiceInputForContentObject(rval.answerObj);
				if (choiceInput!=null) {
					if (rval.answerPacket.getType()==9) {
						rval.valueStr = surveyInstance.getChoiceItemAlias(choiceInput.choiceItems, rval.answerPacket.inputAnswer);
					}
					else {
						rval.valueStr = surveyInstance.getChoiceItemAlias(choiceInput.choiceItems, rval.answerPacket.answerNumber);
					}
				}	
			}
			else
			if (rval.answerObj instanceof MultiChoiceInput) {
				MultiChoiceInput multiChoiceInput = (MultiChoiceInput)rval.answerObj;

				if (rval.answerPacket.getType()==45) {
					StringBuffer sb = new StringBuffer();
					for (int n=0; n<rval.answerPacket.answerIds.length; n++) {
						if (rval.answerPacket.answerSelects[n]) {
							if (sb.length()>0)
								sb.append(",");
							sb.append(surveyInstance.getChoiceItemAlias(multiChoiceInput.choiceItems, rval.answerPacket.answerIds[n]));
						}
					}
					rval.valueStr = sb.toString();
				}
				else
				if (rval.answerPacket.getType()==9) {
					StringBuffer sb = new StringBuffer();
					String[] values = rval.answerPacket.inputAnswer.split(",");
					for (int n=0; n<values.length; n++) {
						if (sb.length()>0)
							sb.append(",");
						sb.append(surveyInstance.getChoiceItemAlias(multiChoiceInput.choiceItems, values[n]));
					}
					rval.valueStr = sb.toString();
				}
			}
			else
			if (rval.answerObj instanceof GridQuestion) {
				GridQuestion gridQuestion = (GridQuestion)rval.answerObj;

				// Grid aliases require a row in the reference, as in q1.row1. Without one, this
				// fixed text is returned as the value.
				if (Script.getFirstParameter(str).indexOf(".")==-1) {
					rval.valueStr = "no row id defined";
				}
				else {
					StringBuffer sb = new StringBuffer();
					String[] values = rval.answerPacket.inputAnswer.split(",");
					for (String value:values) {
						if (sb.length()>0)
							sb.append(",");

						GridChoiceItem choiceItem = gridQuestion.getColumnItem(value);
						if (choiceItem==null) {
							sb.append("?");
						}
						else {
							if (choiceItem.getAlias()!=null) {
								sb.append(choiceItem.getAlias());
							}
							else {
								sb.append(choiceItem.getId());
							}
						}
					}
					rval.valueStr = sb.toString();
				}
			}
						
			if (rval.valueStr==null) {
				return new OperandValue("");
			}

			return rval;
		}
		else
		if (isFunction(str, "anscount")) {
			String count = surveyInstance.getAnswerCount(Script.getFirstParameter(str));
			return new OperandValue(count);
		}
		else
		if (isFunction(str, "hasans") || isFunction(str, "hasanswer")) {

			String params = Script.getFirstParameter(str);
			
			// getAnswerCount returns a string. A non-integer result makes parseInt throw out of
			// resolveFunction.
			int count = Integer.parseInt(surveyInstance.getAnswerCount(params));
			String retValue = "0";
			if (count > 0) {
				retValue = "1";
			}
			return new OperandValue(retValue);
		}
		else
		if (isFunction(str, "hasdisplayed")) {
			String id = surveyInstance.resolveItemReference(Script.getFirstParameter(str));
			AnswerPacket packet = surveyInstance.getAnswer(id);
			String retValue = "0";
			if (packet!=null)
				retValue = "1";
			return new OperandValue(retValue);
		}
		else
		if (isFunction(str, "isset")) {
			String id = Script.getFirstParameter(str);
			AnswerPacket packet = surveyInstance.getAnswer(id);
			String retValue = "0";
			if (packet!=null)
				retValue = "1";
			return new OperandValue(retValue);
		}
		else
		if (isFunction(str, "loopcount")) {
			int count = surveyInstance.getLoopCount(Script.getFirstParameter(str),Script.getIntParameter(str, 1, 0));
			return new OperandValue(String.valueOf(count));
		}
		else
		if (isFunction(str, "random")) {
			
			int min = Script.getIntParameter(str, 0, 1);
			int max = Script.getIntParameter(str, 1, 10);
			
			// NOTE Math.random() returns range [0,1)
			int rand = min+(int)(Math.abs(Math.random()*(max-min+1)));
			
			return new OperandValue(String.valueOf(rand));
		}
		else
		if (isFunction(str, "trunc")) {
			try {
				double dval = Double.parseDouble(resolveFunctionOrReactorVariable(Script.getFirstParameter(str)).toString());
				// The cast truncates toward zero. For example, -2.7 becomes -2.
				int ival = (int)dval;
			    return new OperandValue(String.valueOf(ival));
			}
			catch (Exception e) {
				return new OperandValue("TRUNCATE ERROR");
			}
		}
		else
		if (isFunction(str, "round")) {
			try {
				String strValue = resolveFunctionOrReactorVariable(Script.getFirstParameter(str));
				double val = Double.parseDouble(strValue.toString());
				String result = surveyInstance.reactorSection.roundValue(val, Script.getIntParameter(str, 1, 0));
			    return new OperandValue(result);
			}
			catch (Exception e) {
				return new OperandValue("ROUND ERROR");
			}
		}
		else
		if (isFunction(str, "var")) {
			String value = surveyInstance.getVariable(Script.getFirstParameter(str),null);
			if (value==null) {
				value = "UndefinedVariable: "+Script.getFirstParameter(str);
			}
			value = Script.unquoteString(value);
			return new OperandValue(value);			
		}
		else 
		if (isFunction(str, "isoverquota")) {
			String overQuota = surveyInstance.isOverQuota(Script.getFirstParameter(str));
			OperandValue oV = new OperandValue(overQuota);
		    return oV;
		}
		else 
		if (isFunction(str, "entriestoday")) {
			String entriesToday = String.valueOf(surveyInstance.getSurveyHandler().getRespondentState().getEntriesToday(surveyInstance.surveyObject.getSurveyId()));
			OperandValue oV = new OperandValue(entriesToday);
		    return oV;
		}
		else 
		if (isFunction(str, "respondentstatevar")) {
			String fp = Script.getFirstParameter(str);
			String value = surveyInstance.getSurveyHandler().getRespondentState().getVariable(fp);
			OperandValue oV = new OperandValue(value);
		    return oV;
		}
		else 
		if (isFunction(str, "eval")) {
			String fp = Script.getFirstParameter(str);
			String result = this.surveyInstance.expressionEvaluator.expressionResolver.resolveValue(fp);
			OperandValue oV = new OperandValue(result);
		    return oV;
		}
		else 
		if (isFunction(str, "encode")) {
			String fp = Script.getFirstParameter(str);
			
			String evalString = this.surveyInstance.expressionEvaluator.expressionResolver.resolveValue(fp);
			
			String encodedString = null;
			
			try {
				encodedString = URLEncoder.encode(evalString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			if (encodedString == null) {
				OperandValue oV = new OperandValue(evalString);
			    return oV;
			} else {
				OperandValue oV = new OperandValue(encodedString);
			    return oV;
			}
		}
		else 
		if (isFunction(str, "barcodeanswertype")) {
			return getBarcodeQuestionAnswerTypeOperandValue(Script.getFirstParameter(str));
		}
		else
		if (isFunction(str, "validatebarcode")) {
			String fp = Script.getFirstParameter(str);
			String evalString = this.surveyInstance.expressionEvaluator.expressionResolver.resolveValue(fp);
			String retValue = "0";
			
			if (isValidBarcode(evalString)) {
				retValue = "1";
			}
			
			return new OperandValue(retValue);
		}
		else
		if (isFunction(str, "multitypeanswer")) {
			return getQuestionAnswerOperandValue(Script.getFirstParameter(str));
		}
		else
		if (isFunction(str, "actionbutton")) {
			String id = surveyInstance.resolveItemReference(Script.getFirstParameter(str));
			
			String varId = "actionanswer" + id;
			
			// "-1" is returned when no action-button answer has been stored for the item.
			String value = surveyInstance.getVariable(varId, "-1");
			return new OperandValue(value);
		}
		else
		if (isFunction(str, "getmenustate")) {
			String id = surveyInstance.resolveItemReference(Script.getFirstParameter(str));
			String answerIdentifier = Script.getSecondParameter(str);
			String orderIndex = Script.getThirdParameter(str);
		
			boolean isAnchor = false;
			
			// Only a third parameter of exactly "1" marks the anchor lookup.
			if (orderIndex != null && orderIndex.equals("1")) {
				isAnchor = true;
			}
			
			String nextMenuState = surveyInstance.getMenuStateFromAnswer(id, answerIdentifier, isAnchor);
			
			if (nextMenuState == null) {
				// "1" is the default menu state when none is derived from the answer.
				nextMenuState = "1";
			}
			
			return new OperandValue(nextMenuState);
		}
		else
		if (isFunction(str, "hasviewedimage")) {
			String id = surveyInstance.resolveItemReference(Script.getFirstParameter(str));

			String varId = "var-has-viewed-image-" + id;
			
			String value = surveyInstance.getVariable(varId, "0");
			return new OperandValue(value);
		}
		else
		if (isFunction(str, "islocationenabled")) {
			String retValue = "0";
			
			if (isLocationEnabled()) {
				retValue = "1";
			}
			
			return new OperandValue(retValue);
		}		
		else
		if (isFunction(str, "ischaracteratindex")) {
			String retValue = "0";
			
			if (isCharAtIndex(str)) {
				retValue = "1";
			}
			
			return new OperandValue(retValue);
		}
		else
		if (isFunction(str, "getsurveyid")) {
			if (surveyInstance != null && surveyInstance.surveyRunning) {
				String value = surveyInstance.getSurveyObject().getSurveyId();
				
				OperandValue op = new OperandValue(value);
				
				return op;
			}
		}
		else
		if (isFunction(str, "numberformat")) {
			String fp = Script.getFirstParameter(str);
			String value = this.surveyInstance.expressionEvaluator.expressionResolver.resolveValue(fp);
			OperandValue v = resolveFunction(Script.getSecondParameter(str), forDisplay, inData);
			String formatString = v.valueStr;
			
			// Remove unecessary quotes, if any
			if (formatString.startsWith("'") && formatString.endsWith("'")) {
				formatString = formatString.substring(1,formatString.length()-1);				
			}
			
			DecimalFormat df = new DecimalFormat(formatString);
			
			String formatedValue = df.format(Double.parseDouble(value));
			
			OperandValue oV = new OperandValue(formatedValue);
		    return oV;
		}

		// Not a recognized function (or one that could not be resolved) - try variables
		String variableValue = surveyInstance.getVariable(str,null);

		if (variableValue!=null) {
			return new OperandValue(variableValue);
		}

		// Variable replacement is skipped for display text, so a word that happens to match a
		// variable name is not rewritten in shown text.
		if (!forDisplay) {
			// ID strings are often replaced using a previously defined
			// variable, so then the variable reference should be replaced
			// for any non-display context
			String rval = surveyInstance.reactorSection.getVariableReplacement(str);
			if (rval!=null) {
				return new OperandValue(rval);
			}
		}
		
		// default to returning the str unmodified (assume 
		// it was a normal text string)
		return new OperandValue(str);
		
	}
	
	private boolean isCharAtIndex(String str) {
		boolean retValue = false;
		
		String firstParam = resolveFunctionOrReactorVariable(Script.getFirstParameter(str));
		String secondParam = Script.getSecondParameter(str);
		String thirdParam = Script.getThirdParameter(str);
		
		if (firstParam != null && secondParam != null && thirdParam != null) {
			// Only the first character of the second parameter is compared. An empty second
			// parameter throws.
			char characterToCheck = secondParam.charAt(0);
			
			int index = Integer.parseInt(thirdParam);
			
			// An index outside the string yields false instead of throwing.
			if (index < firstParam.length() && index >= 0) {
				if (firstParam.charAt(index) == characterToCheck) {
					retValue = true;
				}
			}
		}
				
		return retValue;
	}
	
	private boolean isLocationEnabled() {
		LocationManager locationManager = (LocationManager) Re4ctorApplication.currentApp
				.getApplicationContext().getSystemService("location");

		boolean isLocationEnabled = LocationManagerCompat.isLocationEnabled(locationManager);
		boolean locationReactorAllowed = Re4ctorLocationManager.hasLocationPermissions();

		// We only want to return true in cases where both are enabled, true
		return isLocationEnabled && locationReactorAllowed;
	}
	
	public OperandValue getBarcodeQuestionAnswerTypeOperandValue(String itemIdStr) {
		// An empty reference means the active question, written in "#id" form so it resolves like
		// an explicit reference.
		if (itemIdStr==null || itemIdStr.length()==0) {
			itemIdStr = "#" + surveyInstance.getActiveQuestion().itemId;
		}
		
		// If user is using $answer(q1.row1), remove .row1 to find if question exists
		int dot = itemIdStr.indexOf(".");
		String rowId = null;
		if (dot!=-1) {
			rowId = itemIdStr.substring(dot+1);
			itemIdStr = itemIdStr.substring(0, dot);
		}

		// First resolve the item reference to an actual item id (and step passed
		// any # or pipe notation)
		String itemId = surveyInstance.resolveItemReference(itemIdStr);
		
		// Then, resolve the item id to an answer id (there may be a different answer id than item id
		// if there are looping conditions associated with the item)
		SurveyInstance.QuestionInstance questionInstance = surveyInstance.getLastQuestionInstance(itemId);
		String answerId = null;
		
		if (questionInstance!=null) {
			answerId = questionInstance.mainAnswerId;
		}
		else {
			answerId = itemId;
		}

		// Retrieve the content object of the question - once found we can begin to figure out
		// what the return value should be
		ContentObject answerObj = surveyInstance.reactorSection.getObject(surveyInstance.getInvokeTarget(itemId));
		
		// Find the answer packet of the question
		AnswerPacket answerPacket = surveyInstance.getAnswer(answerId);
		
		// A feedback answer holding a barcode keeps its type inside a nested packet with object id
		// "input_type".
		if (answerPacket != null && answerPacket.getType()==37 && answerObj.getObjectType() == 39) {
			// Stipulates referencing a barcode answer, which is sub within the overall feedback answer struct
			String barcodeAnswerId = "input_type";
			answerPacket = answerPacket.getAnswerPacketWithObjectId(barcodeAnswerId);
			
			if (answerPacket == null) {
				// this shouldn't really happen
				return new OperandValue("");
			}
		}
		
		if (answerPacket == null) {
			return new OperandValue("");
		}
		
		// Finally - return the packet resolve feedback
		return new OperandValue(answerPacket, answerObj);
	}
	
	
	// Method operating with question renderers to return raw answer packets
	// (which can be rendered by renders or used as is in expressions)
	public OperandValue getQuestionAnswerOperandValue(String itemIdStr) {
		if (itemIdStr==null || itemIdStr.length()==0) {
			itemIdStr = "#" + surveyInstance.getActiveQuestion().itemId;
		}
		
		// If user is using $answer(q1.row1), remove .row1 to find if question exists
		int dot = itemIdStr.indexOf(".");
		String rowId = null;
		if (dot!=-1) {
			rowId = itemIdStr.substring(dot+1);
			itemIdStr = itemIdStr.substring(0, dot);
		}

		// First resolve the item reference to an actual item id (and step passed
		// any # or pipe notation)
		String itemId = surveyInstance.resolveItemReference(itemIdStr);
		
		// Then, resolve the item id to an answer id (there may be a different answer id than item id
		// if there are looping conditions associated with the item)
		SurveyInstance.QuestionInstance questionInstance = surveyInstance.getLastQuestionInstance(itemId);
		String answerId = null;
		
		if (questionInstance!=null) {
			answerId = questionInstance.mainAnswerId;
		}
		else {
			answerId = itemId;
		}

		// Retrieve the content object of the question - once found we can begin to figure out
		// what the return value should be
		ContentObject answerObj = surveyInstance.reactorSection.getObject(surveyInstance.getInvokeTarget(itemId));
		
		// Find the answer packet of the question
		AnswerPacket answerPacket = surveyInstance.getAnswer(answerId);
		
		// Grid answers hold one packet per row, keyed "answerId.rowRef". rowId is null when the
		// reference has no dot.
		if (answerPacket != null && answerObj instanceof GridQuestion && GridQuestion.isGridAnswerPacket(answerPacket)) {			
			// answerId is the original answer id of the item, add the row id to get the correct row packet		
			answerPacket = answerPacket.getAnswerPacketWithObjectId(answerId + "." + ((GridQuestion)answerObj).resolveRowReference(rowId));
		}
		else
		if (answerPacket != null && answerObj instanceof Form) {
			AnswerPacket typePacket = answerPacket.getAnswerPacketWithObjectId("type");
			if (typePacket != null) {
				String type = typePacket.asString();
				if (type.equals("multiple_text") || type.equals("multiple_numeric")) {
					// the feedback answer contains multiple input types, select the packet for the row id		
					answerPacket = answerPacket.getAnswerPacketWithObjectId(itemId + "." + rowId);
				} else if (type.equals("multitype")) {
					if (rowId != null) {
						// the feedback answer contains multiple input types, select the packet for the row id		
						answerPacket = answerPacket.getAnswerPacketWithObjectId(itemId + "." + rowId);
					}
					else {
						// A multitype reference without a row selects the nested "action" packet.
						answerPacket = answerPacket.getAnswerPacketWithObjectId("action");
					}
				} else if (type.equals("feedback")) {
					// the feedback answer contains multiple input types, select the packet for the input/row id		
					answerPacket = answerPacket.getAnswerPacketWithObjectId(itemId + "." + rowId);
				}
			}
		}
		// Hide the fact that a feedback type has a barcode embedded inside - this to avoid having
		// multiple barcode types match $answer() matching
		if (answerPacket!=null && answerPacket.getType() == 37) {
			if (answerObj.getObjectType() == 39) {
				// Stipulates referencing a barcode answer, which is sub within the overall feedback answer struct
				answerPacket = answerPacket.getAnswerPacketWithObjectId(itemId);			
			}
		}
	
		if (answerPacket==null) {
			Console.println("Answer packet not found for "+itemIdStr);
			// Null here makes the answer* functions fall back to their own defaults.
			return null;
		}
		DateInput dInput = surveyInstance.getDateInputForItemId(itemId);
		OperandValue operandValue = new OperandValue(answerPacket, answerObj);
		// Obtain the value string of the answer packet, and format
		// accordingly to how the date question presents them,
		// i.e. yyyy-MM-dd HH:mm
		if (answerPacket.getType()==38) {
			if (dInput!=null) {
				String valueStr = "";
				if (dInput.getMode()==3) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
					valueStr = sdf.format(answerPacket.dateAnswer);
				}
				if (dInput.getMode()==1) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					valueStr = sdf.format(answerPacket.dateAnswer);
				}
				if (dInput.getMode()==2) {
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
					valueStr = sdf.format(answerPacket.dateAnswer);
				}				
				operandValue.valueStr = valueStr;
			}
		}
		
		return operandValue;
	}
	
	public String getLoopAnswer(OperandValue operandValue, String itemIdStr) {
		
		// Loop recall applies only to multi-choice questions. Everything else returns null.
		if (operandValue.answerObj instanceof MultiChoiceInput == false) {
			return null;
		}
		
		MultiChoiceInput multiChoiceInput = (MultiChoiceInput)operandValue.answerObj;
		
		if (itemIdStr != null) {
			// check if the current question is contained in a looping state
			String itemId = surveyInstance.resolveItemReference(itemIdStr);

			String pipeText = surveyInstance.getActiveLoopState().getLoopAnswer(itemId, multiChoiceInput);
			if (pipeText!=null) {
				return pipeText;
			}
		}
		
		return null;
	}
			
			
	public String getPipedAnswerText(OperandValue operandValue, String itemIdStr) {
		
		if (operandValue.answerObj instanceof ChoiceInput) {
			ChoiceInput choiceInput = (ChoiceInput)operandValue.answerObj;
			String label = null;
			
			if (operandValue.answerPacket.getType()==9) {
				label = choiceInput.getItemLabel(operandValue.valueStr);
			}
			else {
				// label is always null at this point. answerNumber is tried first, then
				// inputAnswer.
				if (label==null) {
					try {
						label = choiceInput.getItemLabel(operandValue.answerPacket.answerNumber);
					}
					catch (Exception e) {}// ignore any compiled number format errors?
				}
				if (label == null && operandValue.answerPacket.inputAnswer!=null) {
					label = choiceInput.getItemLabel(operandValue.answerPacket.inputAnswer);
				}
			}
			if (label!=null)
				operandValue.valueStr = label;
		}
		else
		if (operandValue.answerObj instanceof Form) {
			ChoiceInput choiceInput = surveyInstance.getChoiceInputForContentObject(operandValue.answerObj);
			
			if (choiceInput!=null) {
				String label = null;
				if (operandValue.answerPacket.getType()==9) {
					label = choiceInput.getItemLabel(operandValue.valueStr);
				}
				else {
					if (label==null) {
						try {
							label = choiceInput.getItemLabel(operandValue.answerPacket.answerNumber);
						}
						catch (Exception e) {}// ignore any compiled number format errors?
					}
					if (label == null && operandValue.answerPacket.inputAnswer!=null) {
						label = choiceInput.getItemLabel(operandValue.answerPacket.inputAnswer);
					}
				}
				if (label!=null)
					operandValue.valueStr = label;
			}				
		}
		else
		if (operandValue.answerObj instanceof MultiChoiceInput) {
			MultiChoiceInput multiChoiceInput = (MultiChoiceInput)operandValue.answerObj;
			
			if (itemIdStr != null) {
				// check if the current question is contained in a looping state
				String itemId = surveyInstance.resolveItemReference(itemIdStr);

				String pipeText = surveyInstance.getActiveLoopState().getPipeText(itemId, multiChoiceInput);
				if (pipeText!=null) {
					return pipeText;
				}
			}
			
			StringBuffer sb = new StringBuffer();
			if (operandValue.answerPacket.getType()==45) {
				for (int n=0; n<operandValue.answerPacket.answerIds.length; n++) {
					if (operandValue.answerPacket.answerSelects[n]) {
						if (sb.length()>0)
							sb.append(", ");
						sb.append(multiChoiceInput.getLabelForItemWithId(operandValue.answerPacket.answerIds[n]));
					}
				}
			}
			else
			if (operandValue.answerPacket.getType()==45 && operandValue.answerPacket.inputAnswer!=null) {
				String[] selects = operandValue.answerPacket.inputAnswer.split(",");
				for (String s:selects) {
					if (sb.length()>0)
						sb.append(", ");
					sb.append(multiChoiceInput.getLabelForItemWithId(s));
				}
			}
			else
			if (operandValue.answerPacket.getType()==9 && operandValue.valueStr!=null) {
				String[] selects = operandValue.valueStr.split(",");
				for (String s:selects) {
					if (sb.length()>0)
						sb.append(", ");
					sb.append(multiChoiceInput.getLabelForItemWithId(s));
				}
			}
			operandValue.valueStr = sb.toString();
		}
		else
		if (operandValue.answerObj instanceof GridQuestion) {
			GridQuestion gridQuestion = (GridQuestion)operandValue.answerObj;
			
			// Requires a row reference, as in q1.row1. A null itemIdStr throws here.
			if (itemIdStr.indexOf(".")==-1) {
				operandValue.valueStr = "no row id defined";
			}
			else {
				StringBuffer sb = new StringBuffer();
				String[] values = operandValue.answerPacket.inputAnswer.split(",");
				for (String value:values) {
					if (sb.length()>0)
						sb.append(", ");

					GridChoiceItem choiceItem = gridQuestion.getColumnItem(value);
					if (choiceItem==null) {
						sb.append("?");
					}
					else {
						if (choiceItem.getLabel()!=null) {
							sb.append(choiceItem.getLabel());
						}
						else
						if (choiceItem.getAlias()!=null) {
							sb.append(choiceItem.getAlias());
						}
						else {
							sb.append(choiceItem.getId());
						}
					}
				}
				operandValue.valueStr = sb.toString();
			}
			
		}
		return operandValue.valueStr;
	}
	
	
	
	//
	//			P R I V A T E   M E T H O D S
	//

	static public boolean isFunction(String str, String query) {

		// Matches both "$name(" and "name(". This is a prefix test, so "answer" does not match
		// "answerid(" because the "(" must follow immediately.
		if (str.startsWith("$"+query+"(")) {
			return true;
		}
		if (str.startsWith(query+"(")) {
			return true;
		}

		return false;
	}

	@Override
	public String resolveVariable(String variable) {
		return resolveFunctionOrReactorVariable(variable);
	}
	

    // Barcode number validation, utilizes the
	// Modulo 10 weighted method with alternate-position
	// weights
	public boolean isValidBarcode(String barcodeStr)
	{
		if (barcodeStr == null || barcodeStr.length() == 0) {
			return false;
		}

		int indexDigit[] = new int[18];

		int sumOfOddIndex = 0;

		int sumOfEvenIndex = 0;

		// Digits are read right to left into 18 slots, with missing or non-digit positions counted
		// as 0, so shorter codes are left-padded.
		int i = barcodeStr.length() - 1;

		for(int index = 17; index >= 0; index--)
		{
			indexDigit[index] = digitAtIndex(i, barcodeStr);
			i--;
		}

		// Even slots are weighted 3 and odd slots 1. Slot 17, the last character, is the check
		// digit. For example, 4006381333931 gives a sum of 89, so the expected check digit is
		// 10-9=1, which matches.
		sumOfOddIndex = indexDigit[0] + indexDigit[2] + indexDigit[4]+ indexDigit[6] + 

				indexDigit[8] + indexDigit[10] + indexDigit[12] + indexDigit[14] + indexDigit[16];

		sumOfOddIndex *= 3;

		sumOfEvenIndex = indexDigit[1] + indexDigit[3] + indexDigit[5] + indexDigit[7] +

				indexDigit[9] + indexDigit[11] + indexDigit[13] + indexDigit[15];

		int sum = sumOfOddIndex + sumOfEvenIndex;
		
		sum = sum % 10;
		
		// This is the expected check digit, compared against the last digit of the barcode
		int finalDigit = sum;

		// A remainder of 0 keeps the check digit at 0 instead of 10.
		if (finalDigit != 0)
		{
			finalDigit = (10 - sum);
		}

		return finalDigit == indexDigit[17];
	}			

	public int digitAtIndex(int index, String str)
	{
		// Negative indices, out-of-range indices and non-digit characters count as 0.
		if(index < 0 || str.length() < (index + 1) || (str.charAt(index) < '0' || str.charAt(index) > '9'))
		{
			return 0;
		}
		else
		{
			return str.charAt(index) - '0';
		}
	}
	
	// Structure to hold either an AnswerPacket with associated ContentObject,
	// example contexts:
	// 1. An answer that can be used in AnswerPacket comparisons
	// 2. A renderer of the answer can be made based on the user answer and
	//    the content object structure message
	// 3. A string value to return in a context 
	public class OperandValue {
		String valueStr;
		AnswerPacket answerPacket = null;
		ContentObject answerObj = null;
		/**
		 * Double.MIN_VALUE is the "not a number" sentinel: it stays when parsing fails, and
		 * isNumerical() compares against it. It is the smallest positive double, not the most
		 * negative one, so a literal operand parsing to exactly that value would be treated as
		 * non-numeric.
		 */
		double valueNumeric = Double.MIN_VALUE;

		public OperandValue(String value) {
			valueStr = value;
			try {
				valueNumeric = Double.parseDouble(value);
			}
			catch (Exception e) {
				// not a number
			}
		}
		OperandValue(AnswerPacket p, ContentObject o) {
			answerPacket = p;
			answerObj = o;
			valueStr = p.asString();
			try {
				valueNumeric = Double.parseDouble(valueStr);
			}
			catch (Exception e) {
				// not a number
			}
		}
		
		boolean isNumerical() {
			// Numeric only when a parse succeeded. The constructors and the answerid/answeralias
			// branches of evaluateExpression reset or keep this sentinel on failure.
			if (valueNumeric!=Double.MIN_VALUE)
				return true;
			return false;
		}
		


		public String getValueStr() {
			return valueStr;
		}
		
	    /**
	     * Returns null when the value is not set-like, which sends evaluateExpression to its
	     * scalar checks. A "[]" value gives an empty set.
	     */
	    public Set<String> toSet() {
	        // special case, check for a answerPacket holding a multi-select value
	        if (answerPacket != null && answerPacket.getType() == 45) {
	            Set<String> original = new HashSet<>();
	            int[] values = answerPacket.getSelectedAnswers();
	            for (int n = 0; n < values.length; n++) {
	                original.add("" + values[n]);
	            }
	            return original;
	        }

	        // special case, check for a answerPacket pointing to a multi-choice question (holding a multi-select value)
	        if(answerObj!=null && (answerObj instanceof MultiChoiceInput || answerObj instanceof ChoiceInput || answerObj instanceof GridQuestion)) {
	            if (answerPacket != null && answerPacket.getType() == 9) {
	                if (answerPacket.inputAnswer != null) {
                        Set<String> original = new HashSet<>();
	                    String[] values = answerPacket.inputAnswer.split(Pattern.quote(","));
	                    for (int n = 0; n < values.length; n++) {
	                        original.add(values[n]);
	                    }
	                    return original;
	                }
	            }
	        }

	        if (valueStr == null) {
	            return null;
	        }
	        // The bracket list form is "[a,b,c]". Empty elements, as in "[a,,b]", are dropped.
	        if (valueStr.startsWith("[") && valueStr.endsWith("]")) {
	            Set<String> original = new HashSet<>();
	            String str = valueStr.substring(1, valueStr.length() - 1);
	            if (str.length() == 0) {
	                return original;
	            }
	            String[] values = str.split(Pattern.quote(","));
	            for (int n = 0; n < values.length; n++) {
	                if (values[n].length() != 0) {
	                    original.add(values[n]);
	                }
	            }
	            return original;
	        }
	        return null;
	    }
	}
}
