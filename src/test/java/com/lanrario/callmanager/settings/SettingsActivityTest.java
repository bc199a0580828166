/*
 * Robolectric tests for SettingsActivity and its sub-screens, plus HelpActivity. Each sub-screen
 * is chosen by an intent action suffix. The tests check titles, preference summaries and stored
 * preference values, and they check the intents the screens send to CallForwardService or to other
 * activities, as recorded by the application's shadow. The helpers open, titles and tap build the
 * screen with phone-state permission, read the top-level preference titles, and click a row by
 * key. Each helper idles the main looper so posted work has run before any assertion.
 */
package com.lanrario.callmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrario.callmanager.callforwardserv.CallForwardService;
import com.lanrario.callmanager.history.HistoryItem;
import com.lanrario.callmanager.history.db.HistoryDbHelper;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.whatsnew.HelpActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * One application object supplies permissions, system services and default SharedPreferences,
     * and its shadow records every started service and activity that the tests pop in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The permission is granted before setup() so that the activity's creation already runs with
     * it. A null screen sends no action and gives the main screen. Otherwise the action is the
     * class name plus "." plus the screen, so "HISTORY" becomes
     * "com.lanrario.callmanager.settings.SettingsActivity.HISTORY".
     */
    private SettingsActivity open(String screen) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent intent = new Intent(app, SettingsActivity.class);
        if (screen != null) intent.setAction("com.lanrario.callmanager.settings.SettingsActivity." + screen);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Work that creation posted to the main looper runs here, so summaries and lists are
        // complete when the caller reads them.
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Only the top level of the screen is read, in display order; String.valueOf turns a missing
     * title into the text "null" instead of throwing.
     */
    private static List<String> titles(SettingsActivity a) {
        List<String> out = new ArrayList<>();
        PreferenceScreen screen = a.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) out.add(String.valueOf(screen.getPreference(i).getTitle()));
        return out;
    }

    /** Taps the row of the preference with this key, as a person would. */
    private static void tap(SettingsActivity a, String key) {
        PreferenceScreen screen = a.getPreferenceScreen();
        // The loop searches the rows one by one for the preference index. A key that is not on the
        // top level keeps the loop going until getPreference is asked for an index past the last
        // preference.
        int row = 0;
        while (!key.equals(screen.getPreference(row).getKey())) row++;
        // The preference index is passed as the list position, so the click goes through the same
        // item-click path that a touch on that row would take.
        a.getListView().performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mainScreenWithAndWithoutSimShowsUpArrow() {
        SettingsActivity noSim = open(null);
        assertEquals("Settings", noSim.getTitle().toString());
        // The AND keeps only the up-arrow bit of the action bar's display options, so other
        // options set on the bar do not affect the check.
        assertTrue((noSim.a().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertFalse(titles(noSim).contains("Forwarding codes"));
        assertTrue(titles(noSim).contains("Manage SIMs"));

        // The serial is set and the SIM is registered in LocationDbHelper before the second open.
        // Only the screen built afterwards shows the SIM-specific rows.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8985200012345678901");
        LocationDbHelper.getInstance(app).initSim("*109#", "**21*", "#", "##21#");
        List<String> withSim = titles(open(null));
        assertTrue(withSim.contains("Forwarding codes"));
        assertTrue(withSim.contains("Balance check code"));
        assertTrue(withSim.contains("Forwarding delays"));
    }

    @Test
    public void historyLimitShowsInSummaryAndTrimsTheHistory() {
        HistoryDbHelper history = new HistoryDbHelper(app);
        HistoryItem[] rows = new HistoryItem[30];
        // Thirty rows have numbers "1230" to "12329" and times 0 to 29000 ms. A limit of 100 keeps
        // all of them.
        for (int i = 0; i < rows.length; i++) rows[i] = new HistoryItem(0, "123" + i, 1000L * i, 0);
        history.insertAndLimit(100, rows);
        SettingsActivity a = open("HISTORY");
        assertEquals("History", a.getTitle().toString());
        // No limit is stored yet, so the summary shows the screen's default of 40.
        assertEquals("Only the latest 40 records are kept.", a.findPreference("pref_history").getSummary().toString());

        ((ListPreference) a.findPreference("pref_history")).setValue("20");

        assertEquals("Only the latest 20 records are kept.", a.findPreference("pref_history").getSummary().toString());
        List<HistoryItem> left = history.getAllItems();
        assertEquals(20, left.size());
        // Setting the limit to 20 trims 30 rows to 20. The first row returned is "12329", the row
        // with the latest time, so the trim kept the newest rows and getAllItems lists the newest
        // first.
        assertEquals("12329", left.get(0).getNumber());
    }

    @Test
    public void autoForwardingSwitchTellsTheServiceBothWays() {
        SettingsActivity a = open(null);
        // The switch starts off, so the first tap turns it on and the second turns it off.
        for (boolean on : new boolean[] {true, false}) {
            tap(a, "enforw");
            // The default is the opposite of the expected value, so the check fails if the key was
            // never written.
            assertEquals(on, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enforw", !on));
            // The service gets a "show" request in both directions, not only when the switch is
            // turned on.
            assertEquals("show", shadowOf(app).getNextStartedService().getAction());
        }
    }

    @Test
    public void notificationSwitchTellsTheServiceWhileAutoForwardingIsOn() {
        SettingsActivity a = open("NOTIFICATION");
        tap(a, "show");
        // While auto forwarding is off, toggling the notification switch sends no request to the
        // service.
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enforw", true).commit();
        shadowOf(app).getNextStartedService(); // the "enforw" change's own request
        tap(a, "show");
        Intent show = shadowOf(app).getNextStartedService();
        assertEquals("show", show.getAction());
        assertEquals(CallForwardService.class.getName(), show.getComponent().getClassName());
        tap(a, "show");
        assertEquals("unshow", shadowOf(app).getNextStartedService().getAction());
        // The default of true makes this check prove that the second tap wrote false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show", true));
    }

    @Test
    public void languageIsAppliedAndTheScreenRestarts() {
        // Choosing "zh-TW" applies the Traditional Chinese locale, finishes this screen, starts a
        // fresh SettingsActivity and sends the service a "show" request.
        SettingsActivity a = open(null);
        ((ListPreference) a.findPreference("lang")).setValue("zh-TW");

        assertEquals(Locale.TRADITIONAL_CHINESE, a.getResources().getConfiguration().locale);
        assertTrue(a.isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("show", shadowOf(app).getNextStartedService().getAction());
        // The restarted screen is built from the recorded intent, so its title is read under the
        // new locale.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals("設定", again.getTitle().toString());
    }

    @Test
    public void aboutShowsVersionAndRateOpensTheGoogleStore() {
        SettingsActivity a = open("ABOUT");
        assertEquals("About", a.getTitle().toString());
        assertEquals("4.1.7  (53)", a.findPreference("pref_version").getSummary().toString());
        // Tapping "rate" opens an ACTION_VIEW intent whose market: URI carries the app's package
        // id.
        tap(a, "rate");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lanrario.callmanager", store.getDataString());
    }

    @Test
    public void helpOpensWithItsText() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The test expects the content view's first child to be a scrolling group, and that
        // group's first child to hold the help text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        TextView text = (TextView) scroll.getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Call Forwarding Manager forwards your calls"));
    }
}
