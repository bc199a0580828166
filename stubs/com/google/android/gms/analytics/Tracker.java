/*
 * Stand-in for Google Analytics' Tracker: each hit is logged with the screen name set; nothing
 * is sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs the hit, whereas the real Tracker queues it for sending.
     */
    public void send(Map<String, String> hit) {
        Log.i(GoogleAnalytics.TAG, "screen=" + screenName + " " + hit);
    }
}
