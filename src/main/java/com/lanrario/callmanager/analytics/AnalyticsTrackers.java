/*
 * Keeps one process-wide registry that creates analytics trackers on demand and caches one per
 * target. initialize must be called exactly once, before any getInstance call: a second
 * initialize, or a getInstance before it, throws IllegalStateException. Only the application
 * context is kept, so the registry outlives whatever activity or service passed its context in.
 */
package com.lanrario.callmanager.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lanrario.callmanager.R;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTrackers {
	
	private final Context context;
	private final Map<AnalyticsTarget, Tracker> trackers;
	
	private static AnalyticsTrackers instance;
	
	public static synchronized void initialize(Context context) {
		if (instance != null) {
			throw new IllegalStateException("Extra call to initialize analytics trackers");
		}
		
		instance = new AnalyticsTrackers(context);
	}
	
	public static synchronized AnalyticsTrackers getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Call initialize() before getInstance()");
		}
		
		return instance;
	}
	
	private AnalyticsTrackers(Context context) {
		trackers = new HashMap<AnalyticsTarget, Tracker>();
		this.context = context.getApplicationContext();
	}
	
	/**
	 * Tracker for app - for sending analytics data by analyzing the app.
	 */
	public enum AnalyticsTarget {
		APP
	}
	
	/**
	 * Builds the tracker from the app_tracker XML config the first time a target is requested and
	 * returns the cached one after that. The method is synchronized, so two threads asking at once
	 * cannot each build a tracker. The default branch can only fire for an enum constant that has
	 * no case here.
	 */
	public synchronized Tracker getTracker(AnalyticsTarget target) {
		if (!trackers.containsKey(target)) {
			Tracker tracker;
			switch (target) {
				case APP:
					tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
					trackers.put(target, tracker);
					break;
				
				default:
					throw new IllegalArgumentException("Unhandled analytics target " + target);
			}
		}
		return trackers.get(target);
	}
}
