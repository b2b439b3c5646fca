package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.plugin.Re4ctorPlugin;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads date answers given as text (set-answer macros and hooks) in any of the date layouts the
 * client uses: ISO-like "yyyy-MM-dd[ HH:mm[:ss]]" (expression values, answer JSON), the DateInput
 * text layout "d.M.yyyy HH:mm:ss", and the BXML/DateInput formats "dd.MM.yyyy[ HH:mm]" and
 * "HH:mm".
 */
public class DateTimeHandler extends Re4ctorPlugin {

	public static final String DEFAULT_PATTERN = "dd.MM.yyyy HH:mm";

	/** Longest layouts first, so a shorter one never matches just the front of a value. */
	private static final String[] PATTERNS = {
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd HH:mm",
		"yyyy-MM-dd",
		"d.M.yyyy HH:mm:ss",
		"dd.MM.yyyy HH:mm",
		"dd.MM.yyyy",
		"HH:mm"
	};

	ReactorController reactorController;
	SurveyHandler surveyHandler;

	public DateTimeHandler(ReactorController c, SurveyHandler sh) {
		this.reactorController = c;
		this.surveyHandler = sh;
	}

	/**
	 * True when the pattern parses the whole value.
	 */
	private boolean matchesPattern(String answerValue, String pattern) {
		ParsePosition pos = new ParsePosition(0);
		Date date = new SimpleDateFormat(pattern, Locale.getDefault()).parse(answerValue, pos);
		return date != null && pos.getIndex() == answerValue.length();
	}

	/**
	 * Returns the pattern that reads the whole value: the preferred one if it does, else the first
	 * of the known layouts that does. When none fits, the preferred pattern, or DEFAULT_PATTERN
	 * without one, is returned.
	 */
	public String useWhichPattern(String answerValue, String preferred) {
		if (preferred != null && matchesPattern(answerValue, preferred))
			return preferred;
		for (String pattern : PATTERNS) {
			if (matchesPattern(answerValue, pattern))
				return pattern;
		}
		Console.println("No date pattern matches " + answerValue);
		return preferred != null ? preferred : DEFAULT_PATTERN;
	}

	/**
	 * The date a textual answer stands for, read with the pattern useWhichPattern picks; null when
	 * that pattern cannot read it.
	 */
	public Date getTimeStamp(String answerValue) {
		String pattern = useWhichPattern(answerValue, null);
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
		return dateFormat.parse(answerValue, new ParsePosition(0));
	}
}
