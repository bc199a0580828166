/*
 * Application subclass that keeps a static reference to itself, sets up analytics at start-up and
 * holds two lists in memory for the life of the process. onCreate must run before getInstance
 * returns anything other than null. It initializes AnalyticsTrackers and requests the APP tracker,
 * which getTracker, sendScreenView and sendEvent then use. The item titles and location lists are
 * plain fields, set and read through accessors with no copying.
 */
package com.lanrario.callmanager.manageall.importexport;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanrario.callmanager.analytics.AnalyticsTrackers;
import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.manageall.ItemTitle;

import java.util.List;

public class ImportApplication extends Application{

    public static final String TAG = "ImportApplication";

    private static ImportApplication instance;
    private List<ItemTitle> itemTitles;
    private List<List<LocationItem>> locations;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before analytics setup so getInstance already works during it.
        instance = this;
        AnalyticsTrackers.initialize(this);
        AnalyticsTrackers.getInstance().getTracker(
                AnalyticsTrackers.AnalyticsTarget.APP);
    }

    public static synchronized ImportApplication getInstance() {
        return instance;
    }

    public synchronized Tracker getTracker() {
        return AnalyticsTrackers.getInstance().getTracker( AnalyticsTrackers.AnalyticsTarget.APP);
    }

    public void sendScreenView(String screenName) {
        Tracker t = getTracker();
        // Set screen name.
        t.setScreenName(screenName);
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // Screen views are dispatched at once; sendEvent does not force this dispatch.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    public void sendEvent(String category, String action, String label) {
        Tracker t = getTracker();
        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    public List<List<LocationItem>> getLocations() {
        return locations;
    }

    public void setLocations(List<List<LocationItem>> locations) {
        this.locations = locations;
    }

    public List<ItemTitle> getItemTitles() {
        return itemTitles;
    }

    public void setItemTitles(List<ItemTitle> itemTitles) {
        this.itemTitles = itemTitles;
    }
}
