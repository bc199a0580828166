/*
 * Clears the private static "instance" field of AnalyticsTrackers by reflection, then lets
 * ImportApplication.onCreate run as usual, so every test's application starts its trackers from
 * nothing.
 */
package com.lanrario.callmanager;

import com.lanrario.callmanager.analytics.AnalyticsTrackers;
import com.lanrario.callmanager.manageall.importexport.ImportApplication;

import java.lang.reflect.Field;

/**
 * The app's own Application for tests. Robolectric creates one per test in the same class
 * loader, while a phone creates one per process, so the trackers made by the last one are let
 * go before ImportApplication.onCreate initializes them again.
 */
public class TestApplication extends ImportApplication {

    @Override
    public void onCreate() {
        try {
            Field instance = AnalyticsTrackers.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // A static field takes null as its target, and the clear has to come before
            // super.onCreate.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If the field is missing or inaccessible, the test run stops here instead of keeping
            // the old trackers.
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
