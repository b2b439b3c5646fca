package com.dorvovik;

import java.util.ArrayList;

/**
 * Helpers for parsing script lines such as name(a, 'b,c', f(x)) and for quoting strings.
 */
public class Script {
	/**
	 * Extracts the desired parameter from a method of type method(parm1, parm2, ... parmN)
	 * @param line line to extract from
	 * @param parameterNo the value of the parameter to be returned
	 * @return the desired parameter, or null if not found
	 */
	public static String getParameter(String line, int parameterNo) {
		if(line == null) return null;
		char cc = '\0';
		boolean inQuotes = false;
		int parameterCount = 0;
		int beginningIndex = -1;
		int brackets = 0;
		
		// Tracks bracket depth so that only commas at depth 1 separate parameters; for "f(a, g(b,
		// c), d)" parameter 1 is " g(b, c)" with spaces untouched.
		for(int i = 0; i< line.length(); i++) {
			cc = line.charAt(i);
			
			// check for escaped characters if in quotes
			if(inQuotes && cc == '\\') {
				// Skips the escaped character so that an escaped quote does not end the quoted
				// section.
				i++;
				continue;
			}
			
			switch(cc) {
			case '\'':
				inQuotes= !inQuotes;
				break;
			case '(':
			case '[':
				if(inQuotes) break;
				brackets++;
				if(brackets == 1) 
					beginningIndex = i+1;
				break;	
			case ')':
			case ']':
				// Bracket characters inside quotes do not change the depth.
				if(inQuotes) break;
				if(brackets == 1 && parameterNo == parameterCount) {
					return line.substring(beginningIndex, i);
				} else brackets--;
				break;
			case ',':
				if(inQuotes || brackets != 1) continue;
				if(parameterNo == parameterCount) {					
					return line.substring(beginningIndex, i);
				}
				parameterCount++;
				beginningIndex = i+1;
				break;
			}
		}
		
		return null;
	}
	
	public static String getFirstParameter(String line) {
		return getParameter(line, 0);
	}
	
	public static String getSecondParameter(String line) {
		return getParameter(line, 1);
	}
	
	public static String getThirdParameter(String line) {
		return getParameter(line, 2);
	}
	
	public static int getIntParameter(String line, int parameterNo, int defaultValue) {
		String parameter = getParameter(line, parameterNo);
		
		if(parameter == null) return defaultValue;
		
		try {
			// A missing or non-numeric parameter gives the default value.
			return Integer.parseInt(parameter.trim());
		} catch(Exception e) {
			return defaultValue;
		}
	}
	
	public static boolean parseBoolean(String value) {
		if(value == null) return false;
		if(value.toLowerCase().equals("true")) return true;
		if(value.equals("1")) return true;
			
		return false;
	}
	
	/**
	 * Matches "__name" or "__name(...)" but not "__nameX", so one macro name cannot be a prefix of
	 * another.
	 */
	public static boolean isMacro(String line, String methodName) {
		if(!line.startsWith("__")) return false;
		if(!line.startsWith(methodName, 2)) return false;
		if(line.length() == methodName.length() + 2) return true;
		
		if(line.charAt(methodName.length() + 2) == '(') return true;
		
		return false;
	}
	
	/**
	 * Returns the index of a matching end parenthesis starting from startIndex, or -1 if fail
	 * @return matching end parenthesis index, or -1 if no such could be found
	 */
	public static int getMatchingEndParenthesisIndex(String line, int startIndex) {
		if(line == null) return -1;
		
		// if we have parentheses, we want to first check deeper inside them first
		int deep = 0;
		
		// startIndex should point at the opening bracket; counting starts there, so the first
		// closing bracket that brings the depth back to 0 is returned.
		for(int i = startIndex; i < line.length(); i++) {
			if(line.charAt(i) == '(' || line.charAt(i) == '[')	{
				deep++;
			} 
			else
			if(line.charAt(i) == ')' || line.charAt(i) == ']') {
				if(deep == 1) {
					return i;	
				} else deep--;				
			}
		}
		
		return -1;
	}
	
	public static String[] splitWithQuotesAndParentheses(String line, char splitCharacter) {
		
		boolean	standardSplit = true;
		if(line.indexOf(splitCharacter)==-1) {
			//no splittin needed
			return new String[]{line};
		} else if(splitCharacter != ' ' || line.indexOf('\'')!=-1 || line.indexOf('(')!=-1 || line.indexOf('[')!=-1) {
			standardSplit = false;
		}	
		if(standardSplit) {
			return line.split("\\s+");
		}

		ArrayList output = new ArrayList();
		StringBuffer blockBuffer = new StringBuffer();
		boolean inQuotes = false;
		char cc = '\0';
		int parentheseCount = 0;

		for(int i = 0; i < line.length(); i++) {
			cc = line.charAt(i);

			// An escape keeps both the backslash and the next character, and a quote after it does
			// not toggle inQuotes; a backslash in the last two characters is not treated as an
			// escape.
			if(inQuotes && cc == '\\' && i < line.length() - 2) {
				blockBuffer.append(cc);
				cc = line.charAt(++i);
			} else {
				if(cc == '\'') {
					inQuotes = !inQuotes;
				} else if(!inQuotes && (cc == '(' || cc == '[')) {
					parentheseCount++;
				} else if(!inQuotes && (cc == ')' || cc == ']')) {
					parentheseCount--;
				}
			}
			
			if(	cc == splitCharacter && !inQuotes && parentheseCount == 0)
			{
				// Runs of separators give no empty elements.
				if(blockBuffer.length() > 0) {
					output.add(blockBuffer.toString());
				}
				blockBuffer.setLength(0);
			} else blockBuffer.append(cc);
		}

		if(blockBuffer.length() > 0) {
			output.add(blockBuffer.toString());
		}
		
		if(inQuotes) {
			Console.println("Warning: Missing ending quote in " + line);	
		}

		if(parentheseCount != 0) {
			Console.println("Warning: Parentheses do no match in " + line);
		}
		
		return (String[]) output.toArray(new String[output.size()]);
	}

	public static boolean isQuoted(String line) {
		return line!=null && line.startsWith("'") && line.endsWith("'");
	}
	
	public static String quoteString(String line) {
		// Escapes backslashes, then turns each real newline into the two-character sequence \n, then
		// escapes single quotes.
		return "'" + line.replaceAll("\\\\", "\\\\\\\\").replaceAll("\n", "\\\\n").replaceAll("'", "\\\\'") + "'";
	}
	
	public static String unquoteString(String line) {
		line = line.trim();
		if(line.startsWith("'") && line.endsWith("'")) {
			line = line.substring(1, line.length() - 1);
		} else return line;
		
		// replace escape codes for all the characters used in scripting
		int index = -1;
		while(true) {
			index = line.indexOf('\\', index + 1);
			// Escapes in the last two characters are left as they are; for example 'a\\' stays
			// unchanged.
			if(index == -1 || index >= line.length() - 2) break;
			
			if(line.charAt(index + 1) == 'n') {
				// Only \n has a meaning; any other escape just drops the backslash.
				line = line.substring(0, index) + "\n" + line.substring(index + 2);
			} else line = line.substring(0, index) + line.substring(index + 1);
		}
		
		return line;
	}
}
