/*
 * Answers the compareOSVersions function for survey expressions when the compassResolveFunction
 * hook fires. Both parameters are compiled through the survey's section and cut to their leading
 * digits and dots. They are then padded or trimmed to three components and compared numerically.
 * The result is put into eventData as an OperandValue of -1, 0 or 1, and any version that cannot
 * be normalized leaves eventData without a value.
 */
package com.dorvovik.survey;

import com.dorvovik.Script;
import com.dorvovik.plugin.Re4ctorPlugin;

import java.util.Map;

public class AndroidOSDataPlugin extends Re4ctorPlugin {
	@Override
	public void handleHook(String hookName, Map<String,Object> eventData) {
		
		if (hookName.equals("compassResolveFunction")) {
			String function=(String)eventData.get("function");
			SurveyInstance si=(SurveyInstance)eventData.get("survey_instance");
			if (SurveyExpressionEvaluator.isFunction(function, "compareOSVersions")) {
				String ver1=Script.getFirstParameter(function);
				String ver2=Script.getSecondParameter(function);
				
				ver1=si.reactorSection.getCompiledText(ver1).toString();
				ver2=si.reactorSection.getCompiledText(ver2).toString();
				ver1=ensureNumbersAndDots(ver1);
				if (ver1==null) return;
				ver2=ensureNumbersAndDots(ver2);
				if (ver2==null) return;
				
				ver1=ensureThreeNumbers(ver1);
				if (ver1==null) return;
				ver2=ensureThreeNumbers(ver2);
				if (ver2==null) return;
				
				String[] parts1=ver1.split("\\.");
				String[] parts2=ver2.split("\\.");
				// A component too large for an int makes parseInt throw, and the value is then
				// left unset.
				try {
					int iver1=0;
					int iver2=0;
					// The loop stops at the first component that differs, so iver1 and iver2 hold
					// that component. For example, 4.4.0 against 4.10.1 compares 4 with 4, then 4
					// with 10, giving -1.
					for (int i=0;i<3 && iver1==iver2;i++) {
						iver1=Integer.parseInt(parts1[i]);
						iver2=Integer.parseInt(parts2[i]);
					}
					if (iver1<iver2) {
						eventData.put("value", si.expressionEvaluator.new OperandValue("-1"));
					}
					if (iver1>iver2) {
						eventData.put("value", si.expressionEvaluator.new OperandValue("1"));
					}
					if (iver1==iver2) {
						eventData.put("value", si.expressionEvaluator.new OperandValue("0"));
					}
				}
				catch (Exception e) {
				}
				
			}
		}
	}
	/**
	 * Keeps the leading run of digits and dots and drops everything after the first other
	 * character. "5.1.1-beta" gives "5.1.1", while "v5" and "5." give null because the run is
	 * empty or ends with a dot.
	 */
	private String ensureNumbersAndDots(String ver1){
		if (ver1==null || ver1.length()==0) return null;
		String ver="";
		for (int i=0;i<ver1.length();i++) {
			String s=ver1.substring(i,i+1);
			if (s.matches("[0-9]") || ver1.charAt(i)=='.') {
				ver+=ver1.charAt(i);
			}
			else {
				break;
			}
		}
		if (ver.length()==0) return null;
		if (ver.charAt(0)=='.') return null;
		if (ver.charAt(ver.length()-1)=='.') return null;
		return ver;
	}
	private String ensureThreeNumbers(String ver){
		if (ver==null || ver.length()==0) return null;
		int ix=ver.indexOf(".");
		if (ix<0) {
			return ver+".0.0";
		}
		String[] parts=ver.split("\\.");
		if (parts.length==2) {
			return ver+".0";
		}
		String ver1="";
		for (int i=0;i<parts.length && i!=3;i++) {
			if (parts[i].equals("")) return null;
			if (i>0) {
				ver1+=".";
			}
			ver1+=parts[i];
		}
		return ver1;
	}
}
