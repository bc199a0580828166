package com.lanrario.callmanager.manageall.importexport;

import android.app.Application;

import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.e;
import com.google.android.gms.analytics.h;
import com.lanrario.callmanager.analytics.trackers.AnalyticsTrackers;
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
        instance = this;
        AnalyticsTrackers.initialize2(this);
        AnalyticsTrackers.getInstance2().getTracker(
                AnalyticsTrackers.AnalyticsTarget.APP);
    }

    public static synchronized ImportApplication getInstance() {
        return instance;
    }

    public synchronized h getTracker() {
        return AnalyticsTrackers.getInstance2().getTracker( AnalyticsTrackers.AnalyticsTarget.APP);
    }

    public void sendScreenView(String screenName) {
        h t = getTracker();
        // Set screen name.
        t.a(screenName);
        // Send a screen view.
        t.a(new e.d().a());
        d.a(this).f();
    }

    public void sendEvent(String category, String action, String label) {
        h t = getTracker();
        // Build and send an Event.
        t.a(new e.a().a(category).b(action).c(label).a());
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
