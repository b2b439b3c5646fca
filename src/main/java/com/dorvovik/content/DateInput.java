/*
 * A date and time input element is built from a binary stream. It formats a Date through a pattern
 * string, parses such text back, and steps single fields of the shown text as a cursor moves over
 * it. getNextFormatPart splits a pattern string from left to right into literal parts and pattern
 * parts (entries of DATE_PATTERNS). Formatting, parsing, validation and field stepping all walk
 * that same sequence. findNextPatternPos writes its result into the static nextPatternRange array,
 * so all instances share that array and each caller must read it before the next search. Calendars
 * come from getCalendarInstance, whose zone depends on an application config flag.
 */
package com.dorvovik.content;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateInput extends DisplayableObject {
    /**
     * Values for inputMode read from the stream. The constructor gives DATE and TIME a shorter
     * format, and dateToString uses the same values to choose which half of its text to return.
     */
    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int DATE_TIME = 3;

    public static final String TARGET_MACRO_REVERT = "__revert";
    public static final String TARGET_MACRO_ANSWER = "__answer";
    /**
     * Step size for minutes: addToPatternValue multiplies minute changes by it, and getInitialDate
     * rounds "__now" down to a multiple of it.
     */
    public int minuteIncrement = 1;

    /**
     * Kept when inputMode is neither DATE nor TIME, since the constructor only replaces it for
     * those two modes.
     */
    public String dateFormatString = "dd.MM.yyyy HH:mm";
    /**
     * Derived from dateFormatString by setDateFormatString; assigning dateFormatString directly
     * leaves this value stale for getNextDatePatternCharPos.
     */
    public int dateFormatStringLastPatternEndPos = 0;

    /**
     * The index of each entry is used throughout the class, and the order also breaks ties in
     * findNextPatternPos, where the earlier entry wins at equal positions.
     */
    private static final String[] DATE_PATTERNS = new String[] {
            "HH", 			//0 Time Hours
            "mm", 			//1 Time Minutes
            "dd", 			//2 Day
            "MM", 			//3 Month
            "yyyy", 		//4 Year
            "hh", 			//5 Time Hours as 12-hour format
            "aa", 			//6 Time am/pm
            "MONTHNAME"			//7 Name of the Month
    };

    /**
     * Indexed by the zero-based Calendar.MONTH value, so index 0 is the first month.
     */
    public static final String[] MONTH_NAMES = {
        "January", "February", "March", "April", "May", "June", "July", 
        "August", "September", "October", "November", "December"
    };
    
    //Pattern start position, pattern length
    public static int [] nextPatternRange = new int[2];    
    
    /**
     * Dotted text form from dateToString, or "__now", or empty; getInitialDate falls back to
     * initialDate when this text fails to parse.
     */
    public String initialDateString;
    public long initialDate;
    
    private int inputMode;

    /**
     * Reads one calendar field for a pattern and zero-pads numbers to the pattern length, so day 5
     * under "dd" gives "05". The "aa" and "MONTHNAME" branches return text directly and skip the
     * padding.
     */
    private static String getTimeValue(Calendar cal, String pattern){
        int result = 0;

        if(pattern.equals(DATE_PATTERNS[0])) {
            result = cal.get(Calendar.HOUR_OF_DAY);
        }
        if(pattern.equals(DATE_PATTERNS[1])) {
            result = cal.get(Calendar.MINUTE);
        }
        if(pattern.equals(DATE_PATTERNS[2])) {
            result = cal.get(Calendar.DAY_OF_MONTH);
        }
        if(pattern.equals(DATE_PATTERNS[3])) {
            //months are 0-based
            result = cal.get(Calendar.MONTH) + 1;
        }
        if(pattern.equals(DATE_PATTERNS[4])) {
            result = cal.get(Calendar.YEAR);
        }
        if(pattern.equals(DATE_PATTERNS[5])) {
            // Converts the 24-hour value to a 12-hour clock: hour 0 becomes 12, hour 15 becomes 3
            // and is then padded to "03", and hour 12 stays 12.
            result = cal.get(Calendar.HOUR_OF_DAY);
            if(result == 0){
                result = 12;
            }else if(result > 12){
                result -= 12;
            }
        }
        if(pattern.equals(DATE_PATTERNS[6])) {
            if(cal.get(Calendar.HOUR_OF_DAY) < 12){
                return "AM";
            } else {
                return "PM";
            }
        }
        if(pattern.equals(DATE_PATTERNS[7])) {
            return getMonthName(cal.get(Calendar.MONTH));
        }
        String retVal = String.valueOf(result);
        while(retVal.length() < pattern.length()) {
            retVal = "0" + retVal;
        }
        return retVal;
    }
    
    /**
     * Turns one text field into a number before the int overload applies it. "PM" becomes 1 and
     * any other text 0; a month name becomes its index plus one; text that does not parse becomes
     * 0.
     */
    private static void setTimeValue(Calendar cal, String pattern, String val){
        int value = 0;
        
        if(pattern.equals(DATE_PATTERNS[6])) {
            //AM/PM
            value = (val.equals("PM"))?1:0; 
        } else if(pattern.equals(DATE_PATTERNS[7])) {
        	//Month name
        	value = 1 + parseMonth(val, DATE_PATTERNS[7]);
        } else {
            try {
                value = Integer.parseInt(val);
            } catch (Exception e) {
                value = 0;
            } 
        }
        setTimeValue(cal, pattern, value);
    }

    /**
     * Applies one numeric field. Months arrive one-based and are stored zero-based.
     */
    private static void setTimeValue(Calendar cal, String pattern, int value){

        if(pattern.equals(DATE_PATTERNS[0])) {
            cal.set(Calendar.HOUR_OF_DAY, value);
        }
        if(pattern.equals(DATE_PATTERNS[1])) {
            cal.set(Calendar.MINUTE, value);
        }
        if(pattern.equals(DATE_PATTERNS[2])) {
            cal.set(Calendar.DAY_OF_MONTH, value);
        }
        if(pattern.equals(DATE_PATTERNS[3])) {
            // months are 0-based
            cal.set(Calendar.MONTH, value - 1);
        }
        if(pattern.equals(DATE_PATTERNS[4])) {
            cal.set(Calendar.YEAR, value);
        }
        if(pattern.equals(DATE_PATTERNS[5])) {
            // Stores the raw 12-hour value in the 24-hour field; a later "aa" part corrects it.
            // The correction reads the hour already set, so it only applies when "hh" comes before
            // "aa" in the format.
            cal.set(Calendar.HOUR_OF_DAY, value);
        }
        if(pattern.equals(DATE_PATTERNS[6])) {
            //shift the already set 12-hour value according to AM/PM
            final int currentHour = cal.get(Calendar.HOUR_OF_DAY);
            // AM with 12 gives hour 0, and PM adds 12 except to 12. For example, PM with 1 gives
            // 13, and PM with 12 stays 12.
            if (value == 0 && currentHour == 12){
                cal.set(Calendar.HOUR_OF_DAY, 0);
            }
            if (value == 1 && currentHour != 12) {
                cal.set(Calendar.HOUR_OF_DAY, currentHour + 12);
            }
        }
        if(pattern.equals(DATE_PATTERNS[7])) {
        	//months are 0-based
        	cal.set(Calendar.MONTH, value - 1);
        }
    }
    
    /**
     * Walks the format and replaces each out-of-range numeric field in place with its wrapped
     * value. val must line up with the format positions and be long enough to cover every pattern
     * part, or substring throws.
     */
    public String validateDateString(String val, String formatString) {
        int [] range = new int[3];
        StringBuffer nextPattern = new StringBuffer();
        
        while(getNextFormatPart(range, nextPattern, formatString)) {
            if(range[0] == 1) {
                String currentValue = val.substring(range[1], range[2]);
                String validValue = validateDatePatternValue(nextPattern.toString(), currentValue);
                if(!currentValue.equals(validValue)) {
                    val = val.substring(0, range[1]) + validValue + val.substring(range[2]);
                }
            }
        }
        return val;
    }

    public String validateDatePatternValue(String pattern, String value) {
        if(pattern.equals(DATE_PATTERNS[0])) {
            //hours
            return validateIntValue(pattern, value, 0, 23);
        } else if(pattern.equals(DATE_PATTERNS[1])) {
            //minutes
            return validateIntValue(pattern, value, 0, 59);
        } else if(pattern.equals(DATE_PATTERNS[2])) {
            //days
            return validateIntValue(pattern, value, 1, 31);
        } else if(pattern.equals(DATE_PATTERNS[3])) {
            //months
            return validateIntValue(pattern, value, 1, 12);
        } else if(pattern.equals(DATE_PATTERNS[4])) {
            // Years are kept to 1970..2100, so 1969 wraps to 2100 and 2101 wraps to 1970.
            return validateIntValue(pattern, value, 1970, 2100);
        } else if(pattern.equals(DATE_PATTERNS[5])) {
            //12-hour format
            return validateIntValue(pattern, value, 1, 12);
        }
        // "aa" and "MONTHNAME" values pass through unchanged.
        return value;
    }
    
    /**
     * Wraps an out-of-range number by the span size, for example minutes 60 wrap to 0 and month 0
     * wraps to 12. Text that is not a number comes back unchanged.
     */
    private String validateIntValue(String pattern, String value, int min, int max) {
        try {
            int tempInt = Integer.parseInt(value);
            if(tempInt < min || tempInt > max) {
                while (tempInt < min) {
                    tempInt += (max - min) + 1;
                }
                while (tempInt > max) {
                    tempInt -= (max - min) + 1;
                }
                return patternValueToString(tempInt, pattern);
            }
        } catch (Exception e) {
        }
        return value;
    }
    
    /**
     * Pads short values with leading zeros and cuts long ones to their leading digits, so 7 under
     * "mm" gives "07" and 123 gives "12".
     */
    private String patternValueToString(int value, String pattern) {
        String retVal = Integer.toString(value);
        if(retVal.length() > pattern.length()) {
            retVal = retVal.substring(0, pattern.length());
        } else {
            while(retVal.length() < pattern.length()) {
                retVal = "0" + retVal;
            }
        }
        return retVal;
    } 
    
    /**
     * Moves a cursor by direction, skipping literal characters. Take "dd.MM.yyyy HH:mm" from
     * position 1 forward: the target 2 is the dot, the loop stops at "MM", and 3 is returned.
     * Going back from 3, the target 2 is again not in a pattern, so the end of "dd" minus one, 1,
     * is returned.
     */
    public int getNextDatePatternCharPos(int current, int direction) {
        int nextCharPos = current + direction;
        // Forward moves never pass the end of the last pattern, and backward moves stop at 0.
        if(direction > 0 && nextCharPos >= dateFormatStringLastPatternEndPos) {
            return dateFormatStringLastPatternEndPos;
        }
        if(nextCharPos < 0) {
            return 0;
        }
        int patternEndPos = 0;
        int previousPatternEnd;
        int patternPartBegin;
        
        do {
            previousPatternEnd = patternEndPos;
            if(!findNextPatternPos(dateFormatString, patternEndPos)) {
                // No pattern is left, so the cursor stays at the end of the last pattern seen.
                return previousPatternEnd;
            }
            patternPartBegin = nextPatternRange[0];
            patternEndPos = nextPatternRange[1] + patternPartBegin;
            if(nextCharPos >= patternPartBegin && nextCharPos < patternEndPos) {
                return nextCharPos;
            }
        } while(patternPartBegin < current);
        
        // The loop stopped at the first pattern starting at or after current: forward moves jump
        // to its start, backward moves to the last character of the pattern before it.
        if(direction > 0) {
            return patternPartBegin;
        }
        return previousPatternEnd - 1;
    }    
            
    /**
     * Adds addValue to the field under charPos and returns the whole revalidated text. A position
     * outside the text or on a literal character returns the input unchanged.
     */
    public String addToPatternValue(String currentFieldValue, String formatString, int charPos,
                                    int addValue) {

        if(charPos < 0 || charPos >= currentFieldValue.length()) {          
            return currentFieldValue;
        }
        int [] ranges = new int[3];
        StringBuffer nextPattern = new StringBuffer();
        while(getNextFormatPart(ranges, nextPattern, formatString)) {
            if(ranges[0] == 1) {
                if(charPos >= ranges[1] && charPos < ranges[2]) {
                    if(nextPattern.toString().equals(DATE_PATTERNS[1])) {
                        // With minuteIncrement 15, one step of -1 changes minutes by -15.
                        addValue *= minuteIncrement;
                    }
                    return addToValue(currentFieldValue, formatString, nextPattern.toString(), ranges[1], ranges[2], addValue);
                }
            }
        }
        return currentFieldValue;
    }
    
    /**
     * Computes the new text for one field, splices it into currentString, and revalidates the
     * result.
     */
    private String addToValue(String currentString, String formatString, String pattern, int startPos, int endPos, int addValue) {
        String currentValueStr = currentString.substring(startPos, endPos);
        String valueStr = "";
        
        if(pattern.equals(DATE_PATTERNS[6])) {
            // The AM/PM field toggles on any step, whatever the size or sign of addValue.
            valueStr = "PM";
            if(currentValueStr.equals("PM")) {
                valueStr = "AM";
            }
        } else if(pattern.equals(DATE_PATTERNS[7])) {
        	// The month index is read from the position of "MONTHNAME" in formatString, moved by
        	// addValue, and wrapped into 0..11.
        	int value = parseMonth(currentString, formatString);
        	value += addValue;
        	while (value >= 12) value -= 12;
        	while (value < 0) value += 12;
            valueStr = getMonthName(value);
        } else {
            int value = 0;
            try {
                value = Integer.parseInt(currentValueStr);
                value += addValue;
            } catch (Exception e) {
            } 
            // The sum is wrapped into range, so minutes 55 plus 10 gives 65, which wraps to 5 and
            // is padded to "05". A field that fails to parse counts as 0 before adding.
            valueStr = validateDatePatternValue(pattern, Integer.toString(value));
            if(valueStr.length() > pattern.length()) {                    
                return currentString;                    
            } else {
                while(valueStr.length() < pattern.length()) {
                    valueStr = "0" + valueStr;
                }
            }
        }
        // The whole string is checked again so that every other field also stays in range after
        // the splice.
        return validateDateString(
        		currentString.substring(0, startPos) + valueStr	+ currentString.substring(endPos),
				formatString);
    }
    
    /**
     * Fields are read in the order the stream carries them, so this sequence must match the writer
     * exactly.
     */
    public DateInput(DataInputWrapper dis) {
        super(dis);
        objectTitle = dis.readUTF();

        initialDateString = dis.readUTF();
        super.readCommands(dis);
        // go out of synch here, and read the initial datetime as long
        initialDate = dis.readLong();
        inputMode = dis.readByte();
        setStyle(dis.readUTF());
        defaultCommand = dis.readUTF();

        super.readPropertiesSafe(dis);

        // Overrides the default format for single-part modes; any other mode keeps the date and
        // time format.
        if (inputMode == DATE) {
            setDateFormatString("dd.MM.yyyy");
        }
        if (inputMode == TIME) {
            setDateFormatString("HH:mm");
        }
    }
    
    /**
     * An empty string gives the current time. "__now" gives the current time, rounded down when
     * minuteIncrement is above 1. Any other string is parsed, with initialDate as the fallback.
     */
    public Date getInitialDate() {
        Date idate;
        if (initialDateString.length() > 0) {
            if (initialDateString.equals("__now")) {
                if (minuteIncrement > 1) {
                    // Integer division floors the epoch millis to whole steps: with
                    // minuteIncrement 15 the step is 900000 ms, so a time 7 minutes past a step
                    // boundary drops back to that boundary.
                    idate = new Date(new Date().getTime() / (60000 * minuteIncrement)
                                     * 60000L * minuteIncrement);
                } else {
                    idate = new Date();
                }
            } else {
                idate = stringToDate(initialDateString);
                if (idate == null) {
                    idate = new Date(initialDate);
                }
            }
        } else {
            idate = new Date();
        }
        return idate;
    }

    /**
     * Keeps only the hour and minute, read in GMT, as millis from the epoch: 13:45 gives
     * (13*60+45)*60000 = 49500000.
     */
    public Date extractTimeValues(Date full) {
    	Calendar cal = getGMTCalendarInstance();
        cal.setTime(full);
        long millis = (cal.get(Calendar.HOUR_OF_DAY) * 60
        				+ cal.get(Calendar.MINUTE)) * 60 * 1000L;
        return new Date(millis);
    }
    
    public void setInitialDate(Date idate) {
    	setInitialDate(idate, false);
    }

    /**
     * Stores both the dotted text and the epoch millis so getInitialDate can use either.
     */
    public void setInitialDate(Date idate, boolean dontApplyTimeZoneBugFix) {
    	if (dontApplyTimeZoneBugFix) {
    		// Shifts the passed Date object itself by the raw default zone offset, so the caller's
    		// instance also changes.
    		idate.setTime(idate.getTime() + TimeZone.getDefault().getRawOffset());
    	}
    	initialDateString = DateInput.dateToString(idate);
    	initialDate = idate.getTime();
    }

    @Override
    public int getObjectType() {
        return 20;
    }

    public AnswerPacket getAnswer(String command, Date date) {
        return new AnswerPacket(command, getObjectId(), date);
    }
        
    /**
     * Always GMT, independent of the config flag used by getCalendarInstance.
     */
    public static Calendar getGMTCalendarInstance() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    }
    
    /**
     * Chooses the zone for all formatting and parsing in this class: GMT when the config flag is
     * set, otherwise the default zone.
     */
    public static Calendar getCalendarInstance() {
		if (Re4ctorApplication.
	    		currentApp.getRe4ctorConfig().disableDateInputTimeZoneBugfix) {
			return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		}
		else {
			return Calendar.getInstance(TimeZone.getDefault());
		}        
    }
        
    public static String dateToString(Date dt) {
    	return dateToString(dt, DATE_TIME);
    }
    
    /**
     * Builds "d.M.yyyy HH:mm:ss" with day and month unpadded and time parts zero-padded; hour 9,
     * minute 7, second 3 give "09:07:03".
     */
    public static String dateToString(Date dt, int mode) {
        Calendar cal = getCalendarInstance();

        cal.setTime(dt);

        String date = cal.get(Calendar.DAY_OF_MONTH) + "."
                       + (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR);

        String time = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));

        if (time.length() == 1) {
            time = "0" + time;
        }

        int mins = cal.get(Calendar.MINUTE);

        if (mins < 10) {
            time = time + ":0" + mins;
        } else {
            time = time + ":" + mins;
        }

        int secs = cal.get(Calendar.SECOND);
        
        if (secs < 10) {
            time = time + ":0" + secs;
        } else {
            time = time + ":" + secs;
        }
        
        if (mode == DATE) {
        	return date;
        }
        if (mode == TIME) {
        	return time;
        }
        
        return date + " " + time;
    }

    /**
     * Reads the dateToString layout by scanning for the separators '.', '.', ' ', ':', ':' in
     * turn, with the remainder taken as seconds. Any parse or index failure is logged and null is
     * returned.
     */
    public static Date stringToDate(String str) {
        try {
            Calendar cal = getCalendarInstance();
            int idate = 1;
            int lastmatch;
            int i;

            // date part
            for (i = 0; i < str.length(); i++) {
                if (str.charAt(i) == '.') {
                    idate = Integer.parseInt(str.substring(0, i));
                    break;
                }
            }

            // month part
            lastmatch = i + 1;
            for (i = lastmatch; i < str.length(); i++) {
                if (str.charAt(i) == '.') {
                    cal.set(Calendar.MONTH, Integer.parseInt(str.substring(lastmatch, i)) - 1);
                    break;
                }
            }

            cal.set(Calendar.DAY_OF_MONTH, idate);

            // year part
            lastmatch = i + 1;
            for (i = lastmatch; i < str.length(); i++) {
                if (str.charAt(i) == ' ') {
                    cal.set(Calendar.YEAR, Integer.parseInt(str.substring(lastmatch, i)));
                    break;
                }
            }

            // hour part
            lastmatch = i + 1;
            for (i = lastmatch; i < str.length(); i++) {
                if (str.charAt(i) == ':') {
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str.substring(lastmatch, i)));
                    break;
                }
            }

            // minute part
            lastmatch = i + 1;
            for (i = lastmatch; i < str.length(); i++) {
                if (str.charAt(i) == ':') {
                    cal.set(Calendar.MINUTE, Integer.parseInt(str.substring(lastmatch, i)));
                    break;
                }
            }

            // second part
            cal.set(Calendar.SECOND, Integer.parseInt(str.substring(i + 1, str.length())));
            // Milliseconds are never set, so they keep the value the calendar was created with.
            return cal.getTime();
        } catch (Exception ex) {
            Console.println("Could not parse date " + str, ex);
            return null;
        }
    }
    
    /**
     * Use this instead of assigning the field so the cached last pattern end stays in sync.
     */
    public void setDateFormatString(String formatString) {
        dateFormatString = formatString;
        dateFormatStringLastPatternEndPos = getDateFormatLastPatternEnd(formatString);
    }
    
    /**
     * Returns the end index of the last pattern part, ignoring trailing literal text: "dd.MM.yyyy
     * HH:mm" gives 16.
     */
    public int getDateFormatLastPatternEnd(String formatString) {
        int [] range = new int[3];
        StringBuffer pattern = new StringBuffer();        
        int lastPatternEnd = 0;
        while(getNextFormatPart(range, pattern, formatString)) {
            if(range[0] == 1) {
                lastPatternEnd = range[2];
            }
        }                
        return lastPatternEnd;
    }
    
    public String getFormattedString(Date date) {
        return getFormattedString(date, dateFormatString);
    }
    
    /**
     * A null date returns the format string itself. Otherwise literal parts are copied and pattern
     * parts replaced by calendar values.
     */
    public static String getFormattedString(Date date, String formatString) {
        if(date == null) {
            return formatString;
        }
        Calendar calendar = getCalendarInstance();
        calendar.setTime(date);
        StringBuffer retVal = new StringBuffer();

        //pattern flag at [0], beginIndex at [1], endIndex at [2]
        int [] formatPart = new int[3];
        StringBuffer nextPattern = new StringBuffer();
        
        // "dd.MM.yyyy" yields the parts "dd", ".", "MM", ".", "yyyy", with flags 1, 0, 1, 0, 1.
        while(getNextFormatPart(formatPart, nextPattern, formatString)) {
            if(formatPart[0] == 0) {
                retVal.append(nextPattern);                
            } else {
                retVal.append(getTimeValue(calendar, nextPattern.toString()));
            }
        }
        return retVal.toString();
    }
    
    /**
     * Iterator over format parts: range[0] is 1 for a pattern and 0 for literal text, and
     * range[1]..range[2] is the part's span. An empty nextPattern means start from 0, so callers
     * begin with an empty buffer. Parts are never empty, so the buffer stays non-empty between
     * calls.
     */
    public static boolean getNextFormatPart(int [] range, StringBuffer nextPattern, 
                                             String formatString) {
        int patternPartBegin;
        if(nextPattern.length() == 0) {
            //initial call
            patternPartBegin = 0;
        } else {
            patternPartBegin = range[2];            
        }
        // Clearing the buffer before returning false leaves it empty, so reusing it starts a fresh
        // scan.
        nextPattern.setLength(0);
        if(patternPartBegin >= formatString.length()) {
            return false;
        }
        findNextPatternPos(formatString, patternPartBegin);
        range[1] = patternPartBegin;
        
        // A part is a pattern only when the nearest pattern starts exactly here; otherwise literal
        // text runs up to that pattern or to the end of the string.
        if(nextPatternRange[0] == patternPartBegin) {
            // a pattern starts at the current position, the part ends with the pattern
            range[0] = 1;
            range[2] = patternPartBegin + nextPatternRange[1];
        } else {
            range[0] = 0;
            
            // pattern not found currently
            if(nextPatternRange[1] > 0) {
                //pattern found, but not at current part, non-pattern range is till the pattern
                range[2] = nextPatternRange[0];
            } else {
                //there is no more patterns, the non-pattern part goes till end of string
                range[2] = formatString.length();            
            }        
        }
    
        nextPattern.append(formatString.substring(patternPartBegin, range[2]));

        return true;
    }
    
    /**
     * Finds the earliest pattern occurrence at or after startPos and stores its start and length
     * in nextPatternRange. A length of 0 means none was found.
     */
    public static boolean findNextPatternPos(String formatString, int startPos) {
        nextPatternRange[0] = 999999;
        nextPatternRange[1] = 0;
        for (int i = 0; i < DATE_PATTERNS.length; i++) {
            int index = formatString.indexOf(DATE_PATTERNS[i], startPos);
            // The strict comparison keeps the earlier DATE_PATTERNS entry when two patterns start
            // at the same index.
            if(index != -1 && index < nextPatternRange[0]) {
                nextPatternRange[0] = index;
                nextPatternRange[1] = DATE_PATTERNS[i].length();
            }        
        }
        return (nextPatternRange[1] > 0);
    }
    
    /**
     * Scans pattern occurrences from the start of the string and reports whether pos falls inside
     * one.
     */
    public static boolean findPatternAtPos(String formatString, int pos) {
        int searchStartPos = 0;
        int patternStart;
        while(findNextPatternPos(formatString, searchStartPos)) {
            patternStart = nextPatternRange[0];
            searchStartPos = patternStart + nextPatternRange[1];
            if(pos >= patternStart && pos < searchStartPos) {
                return true;
            }                    
        }
        return false;
    }

    /**
     * Parses text laid out exactly like formatString; only pattern parts are read, by position.
     * Any exception, such as text too short for a span, yields null.
     */
    public static Date formattedStringToDate(String formattedDate, String formatString) {
        try {
            Calendar calendar = getCalendarInstance();
            // Starting from epoch 0 means fields absent from the format keep their epoch values in
            // the calendar's zone.
            Date date = new Date(0);
            calendar.setTime(date);
            int [] formatPart = new int[3];
            StringBuffer nextPattern = new StringBuffer();
            
            while(getNextFormatPart(formatPart, nextPattern, formatString)) {
                if(formatPart[0] == 1) {
                    setTimeValue(calendar, nextPattern.toString(), formattedDate.substring(formatPart[1], formatPart[2]));
                }
            }
            return calendar.getTime();
        } catch (Exception e) {            
        }
        return null;
    }
    
    /**
     * Cuts the nine-character month span at the format's "MONTHNAME" position, trims the padding,
     * and returns the zero-based month. A missing pattern or an unknown name gives 0.
     */
    public static int parseMonth(String currentValue, String formatString) {
    	int monthPos = formatString.indexOf(DATE_PATTERNS[7]);
    	if (monthPos == -1) return 0;
    	String result = currentValue.substring(monthPos, 
    			monthPos + DATE_PATTERNS[7].length()).trim();
    	for (int a = 0; a < MONTH_NAMES.length; a++) {
    		if (result.equals(MONTH_NAMES[a])) return a;
    	}
    	return 0;
    }
    
    /**
     * Pads to the nine-character pattern length, first at the end and then alternately at the
     * start, so "May" becomes "   May   ". An index out of range gives nine spaces.
     */
    public static String getMonthName(int month) {
    	String name = month >= 0 && month < MONTH_NAMES.length ? MONTH_NAMES[month] : ""; 
    	//pad alternately at the end and the start up to the pattern length
    	for (int a = 0; name.length() < DATE_PATTERNS[7].length(); a++) {
    		name = a % 2 == 1 ? " " + name : name + " ";
    	}
    	return name;
    }

	public int getMode() {
		return inputMode;
	}    
}
