/*
 * Holds one tracking window: a start and end time of day parsed from "HH:mm" text, a long interval
 * and a survey id. Periods sort by interval alone.
 */
package com.evbevia.reactor.locationservicelib;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TrackingPeriod implements Comparable<TrackingPeriod> {
	private static final String TAG = "TrackingPeriod";

	/**
	 * Only hours and minutes are parsed, so each Date is that time on the epoch date in the
	 * default time zone; "08:30" becomes 08:30 on 1 January 1970.
	 */
	private static final SimpleDateFormat TIME_FILTER_FORMAT = new SimpleDateFormat("HH:mm");

	private Date start;

	private Date end;

	private long interval;

	private String surveyId;


	public TrackingPeriod(String start, String end, long interval, String surveyId) {
		setStartFromString(start);
		setEndFromString(end);

		this.interval = interval;

		this.surveyId = surveyId;
	}


	/**
	 * Unparseable text is only logged and the previous start is kept, which is still null when
	 * called from the constructor; a null argument throws NullPointerException at trim.
	 */
	public void setStartFromString(String startString) {
		Date start = null;

		try {
			start = TIME_FILTER_FORMAT.parse(startString.trim());
		} catch (ParseException e) {
			Log.d(TAG, "Could not parse start time.");
		}

		if (start != null) {
			this.start = start;
		}
	}


	/**
	 * Follows the same rules as setStartFromString: unparseable text keeps the previous end.
	 */
	public void setEndFromString(String endString) {
		// Setup the end date
		Date end = null;

		try {
			end = TIME_FILTER_FORMAT.parse(endString.trim());
		} catch (ParseException e) {
			Log.d(TAG, "Could not parse end time.");
		}

		if (end != null) {
			this.end = end;
		}
	}

	/**
	 * Start and end are ignored, so periods with equal intervals compare as 0; intervals 30 and 60
	 * give -1.
	 */
	@Override
	public int compareTo(TrackingPeriod another) {
		// In ascending order
		if (this.getInterval() < another.getInterval()) {
			return -1;
		} else if (this.getInterval() > another.getInterval()) {
			return 1;
		} else {
			return 0;
		}
	}


	public Date getEnd() {
		return end;
	}

	public long getInterval() {
		return interval;
	}

	public Date getStart() {
		return start;
	}

	public String getSurveyId() {
		return surveyId;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public void setSurveyId(String surveyId) {
		this.surveyId = surveyId;
	}
}
