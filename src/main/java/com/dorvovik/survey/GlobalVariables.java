/*
 * Keeps survey "global variables" in the respondent state JSON under "global_variables", with one
 * object per survey id, and resolves them for survey expressions. Hook calls drive all of it. The
 * setglobal and clearglobal condition actions record pending values in the survey instance as
 * variables keyed "GLOBAL:<surveyId>:<name>". Finishing a survey copies those values into the
 * respondent state and saves it, and downloading a survey seeds permissions and default values
 * from its XML. Reads check unsaved instance answers before stored state, and can reach other
 * surveys' variables through configured "external" prefixes under read/write permission checks.
 */
package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.Script;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.plugin.Re4ctorPlugin;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalVariables extends Re4ctorPlugin {

	ReactorController reactorController;
	SurveyHandler surveyHandler;
	
	public GlobalVariables(ReactorController c, SurveyHandler sh) {
		this.reactorController = c;
		this.surveyHandler = sh;
		loadGlobalVariables();
	}

	/**
	 * Delegates to the respondent state, so every call persists the whole respondent state, not
	 * only the global variables.
	 */
	public void saveGlobalVariables() {
		getRespondentState().saveRespondentState();
	}

	public RespondentState getRespondentState() {
		return surveyHandler.getRespondentState();
	}
	
	/**
	 * Creates the "global_variables" container and the per-survey object on demand and returns the
	 * live object, so callers that mutate it change the respondent state directly. Even a pure
	 * read for an unknown id leaves an empty entry behind, and nothing here saves it.
	 */
	JSONObject globalVarsForSurveyWithId(String surveyId) throws JSONException {

		JSONObject globalVariables = getRespondentState().getRespondentStateJSON().optJSONObject("global_variables");
		if(globalVariables == null) {
			globalVariables = new JSONObject();
			getRespondentState().getRespondentStateJSON().put("global_variables", globalVariables);
		}
		JSONObject globalVars = globalVariables.optJSONObject(surveyId);
		if(globalVars == null) {
			globalVars = new JSONObject();
			globalVariables.put(surveyId, globalVars);
		}
		
		return globalVars;
	}
	
	public void loadGlobalVariables() {
	}
	
	// Hook handler methods
	@Override
	public void handleHook(String hookName, Map<String, Object> arguments) {
	
		// When the action is recognised, "return_action" is set to "continue". Otherwise, or on an
		// exception, the arguments map is left unchanged and the exception is only printed.
		if(hookName.equals("compassRunConditionAction")) {
			try {
				
				String returnAction = compassRunConditionAction((String) arguments.get("action"), (SurveyInstance) arguments.get("survey_instance"),  (Boolean) arguments.get("is_postcondition"));
				if(returnAction != null)
					arguments.put("return_action", returnAction);
				
			} catch(Exception e) {
				e.printStackTrace();
			}	
		}
		
		if(hookName.equals("compassResolveFunction")) { // Supports the global function, returns value of global variable
			try {
				String function = (String) arguments.get("function");
				if(SurveyExpressionEvaluator.isFunction(function, "global")) {
					SurveyInstance surveyInstance = (SurveyInstance) arguments.get("survey_instance");
					String globalVarName = Script.getFirstParameter(function);
					String defaultValue = Script.getSecondParameter(function);
					// Fallback order is the stored or instance value, then the optional second
					// parameter, then the literal "UndefinedVariable: <name>" text. For example,
					// global("x","0") with x unset yields "0".
					String value = getGlobalVar(globalVarName, surveyInstance);
					if(value == null) {
						if(defaultValue == null)
							value = "UndefinedVariable: " + globalVarName;
						else
							value = defaultValue;
					}
					// The chosen text goes through Script.unquoteString before it is wrapped as an
					// operand, so a default given as a quoted literal is handled the same way as a
					// stored value.
					arguments.put("value", surveyInstance.expressionEvaluator.new OperandValue(Script.unquoteString(value)));
				}
				if(SurveyExpressionEvaluator.isFunction(function, "isglobalset")) { // Supports the isglobalset function, returns 1 if the global variable is set, else 0
					SurveyInstance surveyInstance = (SurveyInstance) arguments.get("survey_instance");
					String globalVarName = Script.getFirstParameter(function);
					// A cleared variable has no "value" key and reads back as null here, so
					// isglobalset reports 0 for it.
					String value = getGlobalVar(globalVarName, surveyInstance);
					arguments.put("value", surveyInstance.expressionEvaluator.new OperandValue(value == null ? "0" : "1"));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}	
		}	
		
		if(hookName.equals("compassSurveyFinished")) {
			try { 
				SurveyInstance surveyInstance = (SurveyInstance) arguments.get("survey_instance");
				// Moves the values set during this run from the instance's answer packets into the
				// respondent state.
				applyInstanceGlobalVars(surveyInstance);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(hookName.equals("compassSurveyDownloaded")) {
			CompassSurveyObject csObject = (CompassSurveyObject) arguments.get("compass_survey_object"); // compassSurveyDownloaded
			if(csObject == null)
				return;
			try {
				JSONObject globalVars = globalVarsForSurveyWithId(csObject.getSurveyId());
				BinaryXmlElement globalvariablesXml = csObject.getSurveyXml().getSubElement("globalvariables");
				if(globalvariablesXml != null) {
					boolean allow_read = globalvariablesXml.getBooleanAttribute("allow_external_read", true); // Default is allow read externally
					boolean allow_write = globalvariablesXml.getBooleanAttribute("allow_external_write", false); // default is NOT allow write externally
					
					// "__permissions" lives inside the survey's own variable object. The "__" name
					// guards in setGlobalVar and getGlobalVar keep survey scripts from reading or
					// overwriting it.
					JSONObject permissions = globalVars.optJSONObject("__permissions");
					if(permissions == null) {
						permissions = new JSONObject();
						globalVars.put("__permissions", permissions);
					}
					// Flags are stored as 1/0 integers because the permission checks read them
					// with optInt.
					permissions.put("allow_external_read", allow_read ? 1 : 0);
					permissions.put("allow_external_write", allow_write ? 1 : 0);
					
					BinaryXmlElement[] idvextrootnodes = globalvariablesXml.getSubElements("external"); // reference variable prefixes to an external survey
									
					for(BinaryXmlElement refignode : idvextrootnodes) {
					
						String survey = refignode.getAttribute("survey"); // external survey ID
						if(survey != null) {
							
							// Per-external flags inherit the survey-wide flags when the attribute
							// is absent. For example, allow_external_write false plus an external
							// for survey "42" with allow_write true stores
							// "42":{"allow_read":1,"allow_write":1}, which the permission checks
							// look up by requesting survey id.
							boolean allow_read_ext = refignode.getBooleanAttribute("allow_read", allow_read);
							boolean allow_write_ext = refignode.getBooleanAttribute("allow_write", allow_write);
							JSONObject permissions_for_survey = new JSONObject();
							permissions_for_survey.put("allow_read", allow_read_ext ? 1 : 0);
							permissions_for_survey.put("allow_write", allow_write_ext ? 1 : 0);
							permissions.put(survey, permissions_for_survey);
						}
					}				
				}
				// The instance may be null. getGlobalVar then returns null for every name, so
				// every XML default is written.
				SurveyInstance si = surveyHandler.getSurveyInstance("s" + csObject.getSurveyId());
				applyGlobalVarsFromSurvey(csObject, si);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Seeds each named item from the survey's global variable list into the respondent state. An
	 * existing instance or stored value wins over the XML value, and a reset variable is skipped.
	 * With org.json, a null item value makes put drop the "value" key, so the entry reads as reset
	 * afterwards. Each write saves separately, and the method returns this for chaining.
	 */
	public GlobalVariables applyGlobalVarsFromSurvey(CompassSurveyObject csObject, SurveyInstance si) throws JSONException {
		BinaryXmlElement[] items = BinaryXmlElement.EMPTY_BINARY_XML_ELEMENT_ARRAY;
		BinaryXmlElement globalVariableList = csObject.getGlobalVariableListXml();
		if(globalVariableList != null)
			 items = globalVariableList.getSubElements("item");
		for(BinaryXmlElement item : items) {
			String name = item.getAttribute("name");
			String value = item.getAttribute("value");
			String existingValue = getGlobalVar(name, si);
			if(existingValue != null)
				value = existingValue;
			if(name != null && !name.equals("") && !isGlobalVarReset(name, si)) {
	            JSONObject jsonObject = new JSONObject();
	            jsonObject.put("value", value);
				applyGlobalVarToRespondentState(csObject.getSurveyId(), name, jsonObject);
			}
		}
		return this;
	}
	
	/**
	 * Walks the question stack from the search start position down to index 0. The shared list
	 * makes the first packet met for each answer id win, meaning the highest stack index and,
	 * within a question, the last packet.
	 */
	private void applyInstanceGlobalVars(SurveyInstance surveyInstance) throws JSONException {
		Console.println("Applying global vars to " + surveyInstance.getSurveyObject().getSurveyId());
		ArrayList<String> appliedGlobalVars = new ArrayList<String>();
		int startPos = surveyInstance.getQuestionStackStartSearchPos();
		for(int i = startPos; i >= 0; --i) {
			SurveyInstance.QuestionInstance questionInstance = surveyInstance.questionStack.get(i);
			applyInstanceGlobalVars(questionInstance, appliedGlobalVars);
		}
		// Saves once more after the walk, even when no GLOBAL answer was found.
		saveGlobalVariables();
	}
	
	private void applyInstanceGlobalVars(SurveyInstance.QuestionInstance questionInstance, ArrayList<String> appliedGlobalVars) throws JSONException {
		for(int i = questionInstance.answerList.answerPackets.size() - 1; i >= 0 ; --i) {
			AnswerPacket answerPacket = questionInstance.answerList.answerPackets.get(i);
			if(answerPacket.answerId.startsWith("GLOBAL:")) {
				// The three parts are "GLOBAL", the target survey id and the variable name,
				// matching the key built in setGlobalVar.
				String[] nameParts = ReactorController.splitString(answerPacket.answerId, ":"); // GLOBAL -> survey id -> global var name

				if(!appliedGlobalVars.contains(answerPacket.answerId)) {
					appliedGlobalVars.add(answerPacket.answerId);
					// inputAnswer holds the JSON text written by setGlobalVar, e.g.
					// {"value":"5","timestamp":…}, and it replaces the stored entry as a whole.
					applyGlobalVarToRespondentState(nameParts[1], nameParts[2], new JSONObject(answerPacket.inputAnswer) );
				}
			}
		}
	}
	
	/**
	 * Replaces the whole entry object for the name and saves immediately, so any timestamp or
	 * other keys in the old entry are lost.
	 */
	public void applyGlobalVarToRespondentState(String surveyId, String name, JSONObject jsonObject) throws JSONException {
		JSONObject globalVars = globalVarsForSurveyWithId(surveyId);
		globalVars.put(name, jsonObject);
		saveGlobalVariables();
	}

	// Condition Action
	public String compassRunConditionAction(String action, SurveyInstance surveyInstance, boolean is_postcondition) {
		try {
			if (action.startsWith("setglobal(")) {
							setGlobalVar( // Name
								Script.getFirstParameter(action), 
								// Value
								Script.getSecondParameter(action), 
								// Survey Instance
								surveyInstance, 
								// is_postcondition
								is_postcondition);
					return "continue"; 				
			} else if (action.startsWith("clearglobal(")) {
					setGlobalVar( // Name
							Script.getFirstParameter(action),
							// Value
							null,
							// Survey Instance
							surveyInstance, 
							// is_postcondition
							is_postcondition);
				return "continue"; 				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Defaults to false when no "__permissions" object exists. Otherwise the survey-wide flag
	 * applies, and a per-requester allow_write of 0 or 1 overrides it. Example:
	 * allow_external_write 0 with "7":{"allow_write":1} lets survey 7 write, while other values
	 * such as a missing -1 keep the survey-wide result.
	 */
	boolean isSurveyAllowedToWriteGlobalVarsInSurvey(String requestingSurveyId, String globalsSourceSurveyId) throws JSONException {
	  JSONObject jo_global_vars = globalVarsForSurveyWithId(globalsSourceSurveyId);
	  JSONObject jo_global_perms = jo_global_vars.optJSONObject("__permissions"); // Per default not allow write externally
	  boolean res = false;
	  if(jo_global_perms != null) {
		  res = jo_global_perms.optInt("allow_external_write", 0) == 1;
		  JSONObject permissions_for_survey = jo_global_perms.optJSONObject(requestingSurveyId);
		  if(permissions_for_survey != null) {
			  int allow_write = permissions_for_survey.optInt("allow_write", -1);
			  if(allow_write == 0)
				  res = false;
			  if(allow_write == 1)
				  res = true;
		  }
	  }
	  return res;
	}

	/**
	 * Read access is true only while the source has no "__permissions" object. Once that object
	 * exists, a missing allow_external_read reads as 0 and denies access unless the per-requester
	 * entry sets allow_read to 1.
	 */
	boolean isSurveyAllowedToReadGlobalVarsInSurvey(String requestingSurveyId, String globalsSourceSurveyId) throws JSONException {
	  JSONObject jo_global_vars = globalVarsForSurveyWithId(globalsSourceSurveyId);
	  JSONObject jo_global_perms = jo_global_vars.optJSONObject("__permissions"); // Per default allow read externally
	  boolean res = true;
	  if(jo_global_perms != null) {
		  res = jo_global_perms.optInt("allow_external_read", 0) == 1;
		  JSONObject permissions_for_survey = jo_global_perms.optJSONObject(requestingSurveyId);
		  if(permissions_for_survey != null) {
			  int allow_read = permissions_for_survey.optInt("allow_read", -1);
			  if(allow_read == 0)
				  res = false;
			  if(allow_read == 1)
				  res = true;
		  }
	  }
	  return res;
	}
	
	public void setGlobalVar(String globalVarName, String value, SurveyInstance si, boolean is_postcondition) throws JSONException {
		setGlobalVar(globalVarName, value, si, is_postcondition, false);
	}

	/**
	 * Nothing is written to the respondent state here. The value is recorded as an instance
	 * variable and only persisted when the survey-finished hook copies it, so a null instance
	 * makes this a no-op.
	 */
	public void setGlobalVar(String globalVarName, String value, SurveyInstance si, boolean is_postcondition, boolean ignorePermission) throws JSONException {
	    
	   if(si == null)
		   return;
	  
	   if(value != null) {
		   // JSON values are stored as they are, everything else is resolved first
		   String cvarValue = null;
		   // JSON object text is kept verbatim. Quoted text containing '$' is compiled by the
		   // current section, and anything else goes through the expression resolver. If
		   // resolution returns null, the raw text is kept.
		   if(isJson(value)) {
			   cvarValue = value;
		   } else if(Script.isQuoted(value) && value.indexOf('$') != -1) {
			   cvarValue = reactorController.getCurrentSection().getCompiledText(value).toString();
		   } else {
			   cvarValue = si.expressionEvaluator.expressionResolver.resolveValue(value); // <-- Resolves E4 variables
		   }
		   if(cvarValue != null)
			   value = cvarValue;
	   }
	    
	    String surveyId = si.getSurveyObject().getSurveyId();
	  
	    if(globalVarName.startsWith("__")) { // Guard to ensure special keys like __permissions is not overwritten
	    	// invalid globalVarName found
	    	ErrorReporter.reportSurveyLogicProblem("Invalid variable name: " + globalVarName + " in survey with ID " + surveyId);
	    	return;
	    }
	    
	    BinaryXmlElement globalvariablesXml = si.getSurveyObject().getSurveyXml().getSubElement("globalvariables"); // reference variables from an external survey
	    if(globalvariablesXml != null) {
			BinaryXmlElement[] idvextrootnodes = globalvariablesXml.getSubElements("external"); // reference variable prefixes to an external survey
		    // Permission checks may create empty entries for the external survey through
		    // globalVarsForSurveyWithId.
		    if(idvextrootnodes != null) {
		    	for(int i = 0; i < idvextrootnodes.length; ++i) {
		    		BinaryXmlElement refignode = idvextrootnodes[i];
		    		String survey = refignode.getAttribute("survey"); // external survey ID
		    		if(survey != null) {
		    			
			    		String prefix = refignode.getAttribute("prefix"); // external prefix that is mapped to the externals survey global vars
					    if(prefix != null && prefix.length() != 0) { // does it have a prefix > 0 chars
						    // Prefixes are normalised to end with a dot, so "other" and "other."
						    // both match names like "other.score".
						    if(!prefix.endsWith("."))
						    	prefix = prefix + ".";

						    if(globalVarName.startsWith(prefix)) { // Does the name start with prefix. E.g "mysurvey.isgood" must start with prefix "mysurvey."
						    	
						    	// The first permitted matching external retargets the write. For
						    	// example, name "other.score" in survey 7 with external survey 9
						    	// becomes key "GLOBAL:9:score". A denied match is reported and the
						    	// loop goes on to later externals, and if none permits the write,
						    	// the full prefixed name is kept under the own survey id.
						    	if(ignorePermission || isSurveyAllowedToWriteGlobalVarsInSurvey(surveyId, survey)) {
								    globalVarName = globalVarName.substring(prefix.length());
								    surveyId = survey;

								    break;
						    	} else {
						    		ErrorReporter.reportSurveyLogicProblem("Not allowed to write global variable " + globalVarName + " in extenal survey with ID: " + survey + " from survey with ID " + surveyId);
						    		// NOT Allowed to write global this variable in external survey
						    	}
						    }
					    }
		    		}
		    	}
		    }
	    } else {
	    	Console.println("globalvariables Sub-Element not found in survey with ID: " + surveyId);
	    }
	    // With a null value the entry carries only the timestamp, which readers treat as unset or
	    // reset.
	    JSONObject jsonObject = new JSONObject();
	    if(value == null) {
	    	jsonObject.remove("value");
	    } else {
		    jsonObject.put("value", value);
	    }
	    jsonObject.put("timestamp", System.currentTimeMillis());
	    // This key format is parsed by applyInstanceGlobalVars and rebuilt by getGlobalVarValue,
	    // so all three must stay in step.
	    si.setVariable("GLOBAL:" + surveyId + ":" + globalVarName, jsonObject.toString(), is_postcondition);
	}
	
	/**
	 * Returns true only for text that parses as a JSON object. Arrays, numbers and plain strings
	 * count as non-JSON.
	 */
	private boolean isJson(String value) {
	    try {
	    	new JSONObject(value);
	    } catch (JSONException e) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * True when an entry exists but has no "value", as after clearglobal, and also when the stored
	 * value is literally "". A missing entry returns false.
	 */
	public boolean isGlobalVarReset(String name, SurveyInstance surveyInstance) throws JSONException {
		String value = getGlobalVar(name, surveyInstance, true);
		return value != null && value.equals("");
	}
	
	public String getGlobalVar(String name, SurveyInstance surveyInstance) throws JSONException {
		return getGlobalVar(name, surveyInstance, false);
	}

	/**
	 * A prefixed external match that yields a value is returned at once. Otherwise the own
	 * survey's variables are searched first, then those of every readable empty-prefix external,
	 * in XML order. resetAsEmpty turns value-less entries into "" instead of null.
	 */
	public String getGlobalVar(String name, SurveyInstance surveyInstance, boolean resetAsEmpty) throws JSONException {
		if(surveyInstance == null) { // Not in survey
			return null;
		}
		String surveyId = surveyInstance.getSurveyObject().getSurveyId();
		
		if(name.startsWith("__")) {
	    	ErrorReporter.reportSurveyLogicProblem("Invalid variable name: " + name + " in survey with ID " + surveyId);
	    	return null;
		}
		JSONObject globalVars = globalVarsForSurveyWithId(surveyId);
		// The array is the ordered search list used by the final loop.
		JSONArray globalVarsJsonArray = new JSONArray();
		globalVarsJsonArray.put(globalVars);

		BinaryXmlElement globalvariablesXml = surveyInstance.getSurveyObject().getSurveyXml().getSubElement("globalvariables");
		if(globalvariablesXml != null) {
	    	BinaryXmlElement[] idvextrootnodes = globalvariablesXml.getSubElements("external"); // reference variable prefixes to an external survey
	    	for(int i = 0; i < idvextrootnodes.length; ++i) {
	    		BinaryXmlElement refignode = idvextrootnodes[i];
	    		String survey = refignode.getAttribute("survey"); // external survey ID
	    		if(survey != null) {
		    		String prefix = refignode.getAttribute("prefix"); // external prefix that is mapped to the externals survey global vars
				    if(prefix != null) {
				    	if(prefix.length() == 0) {
						    if(isSurveyAllowedToReadGlobalVarsInSurvey(surveyId, survey)) {
						    	globalVarsJsonArray.put(globalVarsForSurveyWithId(survey));
						    }
				    	} else {
						    if(!prefix.endsWith("."))
						    	prefix = prefix + ".";

						    if(name.startsWith(prefix)) { // Does the name start with prefix. E.g "mysurvey.isgood" must start with prefix "mysurvey."
						    	
						    	if(isSurveyAllowedToReadGlobalVarsInSurvey(surveyId, survey)) {
								    globalVars = globalVarsForSurveyWithId(survey);
								    name = name.substring(prefix.length());

						    	   String value = getGlobalVarValue(survey, name, surveyInstance, globalVars, resetAsEmpty);
							    	if(value != null) {
							    		return value;
							    	}
							    	} else {
							    		ErrorReporter.reportSurveyLogicProblem("Not allowed to read global variable " + name + " in extenal survey with ID: " + survey + " from survey with ID " + surveyId);
							    		// NOT Allowed to read this variable in external survey
							    	}
						    }
				    	}
				    }
	    		}
	    	}
		}
		// The first non-null value in list order wins, so the own survey shadows empty-prefix
		// externals.
		for(int i = 0; i < globalVarsJsonArray.length(); ++i) {
			JSONObject resolvedGlobalVars = globalVarsJsonArray.getJSONObject(i);
	    	String value = getGlobalVarValue("" + surveyId, name, surveyInstance, resolvedGlobalVars, resetAsEmpty);
	    	if(value != null)
	    		return value;
		}
		return null;
	}
	
	/**
	 * An instance answer shadows the stored entry completely, even when the instance entry lacks
	 * "value". Only entries that exist are converted to "" under resetAsEmpty, so a missing name
	 * still returns null.
	 */
	private String getGlobalVarValue(String surveyId, String name, SurveyInstance surveyInstance, JSONObject resolvedGlobalVars, boolean resetAsEmpty) throws JSONException {
		JSONObject valueJson = null;
		// 1. Check the local state for this instance (as it might not be saved globally yet)
		String varIndexInInstance = "GLOBAL:" + surveyId + ":" + name;
		String valueInInstance = getInstanceGlobalVar(surveyInstance, varIndexInInstance);
		if(valueInInstance != null) {
			valueJson = new JSONObject(valueInInstance);
		}  else {
			// 2. Read from the global state
			valueJson = resolvedGlobalVars.optJSONObject(name);
		}
	    String value = null;
	    if(valueJson != null) {
	    	value = valueJson.optString("value", null);
	    	if(resetAsEmpty && value == null)
	    		value = "";
	    }
		return value;
	}
	
	/**
	 * Scans the question stack from the search start position down to 0 and returns the first
	 * matching packet's input. At the start position itself, a packet in the "cvar" section counts
	 * only while that question is running postconditions; packets in other sections count at any
	 * position.
	 */
	private String getInstanceGlobalVar(SurveyInstance surveyInstance, String varIndexInInstance) {
		int startPos = surveyInstance.getQuestionStackStartSearchPos();
		for(int i = startPos; i >= 0; --i) {
			SurveyInstance.QuestionInstance qi = surveyInstance.questionStack.get(i);
			AnswerPacket ap = qi.getAnswer(varIndexInInstance);
			if(ap != null) {
				if(i != startPos)
					return ap.inputAnswer;
				else {
					if(!ap.answerSection.equals("cvar") || qi.isDoingPostconditions)
						return ap.inputAnswer;
				}
			}
		}
		return null;
	}

}
