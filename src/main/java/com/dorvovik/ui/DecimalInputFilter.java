/*
 * Rejects input once the field's current text stops looking like a decimal number with a limited
 * count of fraction digits.
 */
package com.dorvovik.ui;

import android.text.InputFilter;
import android.text.Spanned;

import com.dorvovik.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
	
	Pattern decimalDigits;
	
	public DecimalInputFilter(int digits) {
		// Matches an optional minus, digits, and an optional point followed by up to digits - 1
		// digits; the empty alternative and a lone point also match. With digits 3, "-12.34"
		// matches but "1.234" does not.
		decimalDigits = Pattern.compile("[-]?[0-9]*+((\\.[0-9]{0," + (digits - 1) + "})?)||(\\.)?");
	}
	
	/**
	 * The check runs on dest, the text before this edit, so the inserted characters are not
	 * matched. Returning "" drops the insertion, and null keeps it unchanged.
	 */
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Remove any grouping separator before matching
		String destString = StringUtils.removeGroupingSeparator(dest.toString());
		Matcher matcher = decimalDigits.matcher(destString);
		if(!matcher.matches()) {
			return "";
		}
		
		return null;
	}
}
