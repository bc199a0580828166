/*
 * Stand-in for Google Analytics (play-services-analytics, which no registry serves): trackers
 * log the hits built from the values given; nothing is sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    static final String TAG = "Analytics";
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * configResId is ignored in this stub, whereas Google Analytics builds the tracker from that
     * XML configuration.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void dispatchLocalHits() {
        Log.d(TAG, "dispatchLocalHits: nothing is sent");
    }
}
