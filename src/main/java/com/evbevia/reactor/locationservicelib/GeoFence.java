/*
 * Holds one geo-fence record: its centre, radius, trigger and timer settings, and the per-fence
 * state flags and timestamps that GeoFenceDB copies from its table columns. GeoFenceDB builds
 * instances with the five-argument constructor and then fills them through setters. The timer-type
 * and trigger-event setters reduce their input to a fixed set of values, and hasTimers checks
 * those values. getAsLocation turns the centre into an android Location, and getTimerTime scales
 * the stored timer value on the way out.
 */
package com.evbevia.reactor.locationservicelib;

import android.location.Location;

import java.util.Date;

public class GeoFence {
	private static final String TAG="GeoFence";
	private double latitude;
	private double longitude;
	/**
	 * GeoFenceDB compares this against the metre distance from Location.distanceBetween; a point
	 * counts as inside only when it is strictly closer than this value.
	 */
	private int radius;
	private String triggerLocation;
	private double triggerLatitude;
	private double triggerLongitude;
	private float triggerAccuracy;
	private long triggerTime;
	private boolean triggered;
	private String triggerMessage;
	private String surveyId;
	private String surveyName;
	/**
	 * Row id from the table; -1 marks the extra nearest-fence entry that
	 * GeoFenceDB.getNearbyGeoFences appends.
	 */
	private int geoFenceId;
	public static final String TRIGGER_EVENT_EXIT="exit";
	public static final String TRIGGER_EVENT_ENTRY="entry";
	private String triggerEvent;
	/**
	 * Holds "dwell", "regular" or "" once setTimerType has run, and null before that.
	 */
	private String timerType;
	private String alias;
	/**
	 * Kept exactly as passed to setTimerType's sibling setTimerTime; getTimerTime returns it
	 * multiplied by 1000.
	 */
	private long timerTime;
	/**
	 * Integer.MAX_VALUE when the table value is missing or not a number, and 0 on the
	 * nearest-fence placeholder.
	 */
	private int maxTriggers;
	private Date startPublish;
	private Date stopPublish;
	private String name;
	/**
	 * GeoFenceDB sets this true only when the diary_triggered column holds 1; like entered, it
	 * keeps a fence in getNearbyGeoFences results whatever the distance.
	 */
	private boolean diaryTriggered;
	private long timerStart;
	/**
	 * Set true only when the entered column holds 1.
	 */
	private boolean entered;
	private long entryTime;

	public GeoFence() {}
	public GeoFence(double lat, double lng, int radius, String surveyId, int maxTriggers) {
		this.latitude=lat;
		this.longitude=lng;
		this.radius=radius;
		this.surveyId=surveyId;
		this.maxTriggers=maxTriggers;
	}
	/**
	 * Any value other than the two known types becomes the empty string, which makes hasTimers
	 * false; a null type throws NullPointerException from equals.
	 */
	public void setTimerType(String type) {
		if (type.equals("dwell")) this.timerType="dwell";
		else if (type.equals("regular")) this.timerType="regular";
		else this.timerType="";
	}
	
	/**
	 * Unknown events become the empty string, and a null event throws NullPointerException.
	 */
	public void setTriggerEvent(String event) {
		if (event.equals(TRIGGER_EVENT_EXIT)) triggerEvent=TRIGGER_EVENT_EXIT;
		else if (event.equals(TRIGGER_EVENT_ENTRY)) triggerEvent=TRIGGER_EVENT_ENTRY;
		else triggerEvent="";
	}
	/**
	 * Only latitude and longitude are set on the returned Location; time, accuracy and the fence
	 * radius are not carried over.
	 */
	public Location getAsLocation() {
		Location loc=new Location("");
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		return loc;
	}
	public boolean hasTimers() {
		// All three must hold: a non-empty type, a non-empty event and a non-zero timer value.
		// Both strings must have been set first, because they start null and calling equals on
		// null throws.
		if (timerType.equals("") || triggerEvent.equals("") || timerTime==0) {
			return false;
		} else {
			return true;
		}
	}
	public String toString() {
		return "Geo-fence:\nSurvey id: '"+this.surveyId+"' \nGeo-fence id: '"+this.geoFenceId+"' \nGeo-fence name: '"+
				this.name+"' \nGeo-fence alias: '"+this.alias+"' \nGeo-fence description: '"+this.triggerMessage+
				"' \nLatitude: '"+this.latitude+"' \nLongitude: '"+this.longitude+"' \nRadius: '"+this.radius+"' \nTriggered: '"+
				this.triggered+"' \nTimer type: '"+this.timerType+"' \nTimer time: '"+this.timerTime+"' \nTrigger event: '"+
				this.triggerEvent+"' \nTimer start: '"+this.timerStart+"' \nEntry time: '"+this.entryTime+"' \nEntered: '"+
				this.entered+"' \nDiary triggered: '"+this.diaryTriggered+"'";
	}
	public String getAlias() {
		return alias;
	}
	public long getEntryTime() {
		return entryTime;
	}
	public int getGeoFenceId() {
		return geoFenceId;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public int getMaxTriggers() {
		return maxTriggers;
	}
	public String getName() {
		return name;
	}
	public int getRadius() {
		return radius;
	}
	public Date getStartPublish() {
		return startPublish;
	}
	public Date getStopPublish() {
		return stopPublish;
	}
	public String getSurveyId() {
		return surveyId;
	}
	public String getSurveyName() {
		return surveyName;
	}
	public long getTimerStart() {
		return timerStart;
	}
	/**
	 * Multiplies the stored value by 1000, so a stored 30 comes back as 30000. setTimerTime takes
	 * the unscaled value, so passing this result back would scale it a second time.
	 */
	public long getTimerTime() {
		return timerTime*1000;
	}
	public String getTimerType() {
		return timerType;
	}
	public float getTriggerAccuracy() {
		return triggerAccuracy;
	}
	public String getTriggerEvent() {
		return triggerEvent;
	}
	public double getTriggerLatitude() {
		return triggerLatitude;
	}
	public String getTriggerLocation() {
		return triggerLocation;
	}
	public double getTriggerLongitude() {
		return triggerLongitude;
	}
	public String getTriggerMessage() {
		return triggerMessage;
	}
	public long getTriggerTime() {
		return triggerTime;
	}
	public boolean hasTriggered() {
		return triggered;
	}
	public boolean isDiaryTriggered() {
		return diaryTriggered;
	}
	public boolean isEntered() {
		return entered;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public void setDiaryTriggered(boolean diaryTriggered) {
		this.diaryTriggered = diaryTriggered;
	}
	public void setEntered(boolean entered) {
		this.entered = entered;
	}
	public void setEntryTime(long entryTime) {
		this.entryTime = entryTime;
	}
	public void setGeoFenceId(int geoFenceId) {
		this.geoFenceId = geoFenceId;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setMaxTriggers(int maxTriggers) {
		this.maxTriggers = maxTriggers;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setRadius(int radius) {
		this.radius = radius;
	}
	public void setStartPublish(Date startPublish) {
		this.startPublish = startPublish;
	}
	public void setStopPublish(Date stopPublish) {
		this.stopPublish = stopPublish;
	}
	public void setSurveyId(String surveyId) {
		this.surveyId = surveyId;
	}
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}
	public void setTimerStart(long timerStart) {
		this.timerStart = timerStart;
	}
	public void setTimerTime(long timerTime) {
		this.timerTime = timerTime;
	}
	public void setTriggerAccuracy(float triggerAccuracy) {
		this.triggerAccuracy = triggerAccuracy;
	}

	public void setTriggerLatitude(double triggerLatitude) {
		this.triggerLatitude = triggerLatitude;
	}
	public void setTriggerLocation(String triggerLocation) {
		this.triggerLocation = triggerLocation;
	}
	public void setTriggerLongitude(double triggerLongitude) {
		this.triggerLongitude = triggerLongitude;
	}
	public void setTriggerMessage(String triggerMessage) {
		this.triggerMessage = triggerMessage;
	}
	public void setTriggerTime(long triggerTime) {
		this.triggerTime = triggerTime;
	}
	public void setTriggered(boolean triggered) {
		this.triggered = triggered;
	}
	
}
