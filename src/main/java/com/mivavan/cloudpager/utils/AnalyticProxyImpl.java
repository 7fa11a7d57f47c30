/*
 * Implements AnalyticProxy by building one tracker per TrackerName on first use and reusing it for
 * exception and screen reports. setApplication must run first: it stores the Application that
 * every other method reads. It also registers a preference listener that passes the
 * pref_key_usage_analytics boolean to the library whenever that preference changes. getTracker is
 * synchronized, so concurrent first calls put a single tracker per name into the map.
 */
package com.mivavan.cloudpager.utils;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mivavan.analytics.AnalyticProxy;
import com.mivavan.cloudpager.R;
import com.google.android.gms.b.c;
import com.google.android.gms.b.d;
import com.google.android.gms.b.g;

import java.util.HashMap;

public class AnalyticProxyImpl implements AnalyticProxy {

	Application mApp;
	HashMap<TrackerName, g> mTrackers = new HashMap<TrackerName, g>();
	// Preferences hold their listeners weakly, so this one is kept here.
	SharedPreferences.OnSharedPreferenceChangeListener mListener;

	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,

	}

	/**
	 * Builds a tracker on the first request for a name and caches it, so later calls return the
	 * same object. APP_TRACKER is configured from the ga_trackingId string; every other name uses
	 * the global_tracker XML.
	 */
	synchronized g getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			c analytics = c.a(mApp);
			g tracker = null;
			if (trackerId == TrackerName.APP_TRACKER) {
				tracker = analytics.a(mApp.getString(R.string.ga_trackingId));
			} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				tracker = analytics.a(R.xml.global_tracker);
			} else {
				tracker = analytics.a(R.xml.global_tracker);
			}
			mTrackers.put(trackerId, tracker);

		}
		return mTrackers.get(trackerId);
	}

	void init() {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(mApp);
		c analytics = c.a(mApp);
		// A preference that has never been set reads as false.
		boolean enable = sharedPref.getBoolean(
				mApp.getString(R.string.pref_key_usage_analytics), false);
		analytics.b(enable);

		sharedPref
				.registerOnSharedPreferenceChangeListener(mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

					@Override
					public void onSharedPreferenceChanged(
							SharedPreferences sharedPreferences, String key) {
						// clear() reports a null key (Android 11 and later)
						if (mApp.getString(R.string.pref_key_usage_analytics).equals(key)) {
							c analytics = c.a(mApp);
							boolean enable = sharedPreferences.getBoolean(key, false);
							analytics.b(enable);
						}

					}
				});
	}

	@Override
	public void sendException(String description, boolean fatal) {
		g tracker;
		tracker = getTracker(TrackerName.APP_TRACKER);
		tracker.a(new d.b().a(description).a(fatal).a());
	}

	@Override
	public void sendScreen(Object screen) {
		g tracker;
		tracker = getTracker(TrackerName.APP_TRACKER);
		// The screen is named by its runtime class name, so two instances of one class report the
		// same name.
		tracker.a(screen.getClass().getName());
		tracker.a(new d.a_2().a());
	}

	@Override
	public void setApplication(Application app) {
		mApp = app;
		init();
	}
}
