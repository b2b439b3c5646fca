/*
 * Adds and removes comma grouping separators in numeric strings, formatting with US number
 * symbols.
 */
package com.dorvovik.util;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StringUtils {
    private static final char NUMBER_FORMAT_GROUPING_SEPARATOR = ',';
    private static final String TAG = "StringUtils";

    public static String addGroupingSeparator(String integerString) {
        //a string of "13910" should return "13,910"
        //create a format with comma separator for positive integers
        DecimalFormat applyGroupingSeparatorsFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        // The symbols come back as a copy, so the changed separator only takes effect once set
        // back on the format.
        DecimalFormatSymbols symbols = applyGroupingSeparatorsFormat.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(NUMBER_FORMAT_GROUPING_SEPARATOR);
        applyGroupingSeparatorsFormat.setDecimalFormatSymbols(symbols);
        String decimalSeparator = String.valueOf(symbols.getDecimalSeparator());
        String fractionalPart = "";
        // Existing commas are stripped first so already grouped input is regrouped rather than
        // failing to parse; the fraction, kept with its '.', is appended unchanged after
        // formatting, e.g. "13910.25" becomes "13,910" plus ".25".
        String integerPart = integerString.replace(String.valueOf(NUMBER_FORMAT_GROUPING_SEPARATOR), "");
        if (integerPart.contains(decimalSeparator)) {
            fractionalPart = integerPart.substring(integerPart.indexOf(decimalSeparator));
            integerPart = integerPart.substring(0, integerPart.indexOf(decimalSeparator));
        }
        Double formatAsDouble;
        try {
            formatAsDouble = Double.parseDouble(integerPart);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Could not parse integer.");
            return "";
        }
        String formattedString = applyGroupingSeparatorsFormat.format(formatAsDouble);
        if (fractionalPart.length() > 0) {
            //append fractional part, decimal separator.
            formattedString += fractionalPart;
        }
        return formattedString;
    }

    /**
     * Removes every comma, e.g. "13,910.25" becomes "13910.25".
     */
    public static String removeGroupingSeparator(String stringWithGroupingSeparators) {
        return stringWithGroupingSeparators.replace(String.valueOf(NUMBER_FORMAT_GROUPING_SEPARATOR), "");
    }
}
