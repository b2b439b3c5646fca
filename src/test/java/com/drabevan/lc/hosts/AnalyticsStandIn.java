package com.drabevan.lc.hosts;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Firebase Analytics (no Google services here): keeps the events and the collection switch. */
@Implements(FirebaseAnalytics.class)
public class AnalyticsStandIn {

	static final List<String> events = new ArrayList<>();
	static Boolean collecting;

	@Implementation
	protected void logEvent(String name, Bundle params) {
		events.add(name + " " + params.getString("screen_name", "") + params.getString("content_object", ""));
	}

	@Implementation
	protected void setAnalyticsCollectionEnabled(boolean enabled) {
		collecting = enabled;
	}
}
