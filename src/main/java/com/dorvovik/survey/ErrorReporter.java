package com.dorvovik.survey;

import com.dorvovik.ClientLogHelper;
import com.dorvovik.Console;

/**
 * Reports mistakes in a survey's logic (for example an invalid global variable name) to the
 * console and the client log.
 */
public class ErrorReporter {

	private static final String TAG = "SurveyLogic";

	public static void reportSurveyLogicProblem(String message) {
		Console.println("Survey logic problem: " + message);
		ClientLogHelper.error(TAG, message);
	}
}
