/*
 * Robolectric tests for the three pages of MainActivity3, chosen by the "start" extra: 0 for
 * status, 1 for locations, 2 for history. The helpers register a SIM with its permissions, fake
 * the Wi-Fi state through the WifiManager and ConnectivityManager shadows, and read the visible
 * texts of RecyclerView rows. The tests check row texts, the intents fired by clicks and long
 * presses, rule flags stored in LocationDbHelper, and redraws after a Wi-Fi broadcast. Preferences
 * and database rows are written before start(), because each page reads them when it is built.
 */
package com.lanrario.callmanager.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrario.callmanager.MainActivity3;
import com.lanrario.callmanager.R;
import com.lanrario.callmanager.history.HistoryItem;
import com.lanrario.callmanager.history.db.HistoryDbHelper;
import com.lanrario.callmanager.location.LocationActivity;
import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manual.ManualForwardActivity;
import com.lanrario.callmanager.setup.other.checkbalcode.CheckBalCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * The SIM is registered only when no SIM table exists, so calling this again, for example
     * through a second start(), keeps the stored codes and rules.
     */
    private LocationDbHelper register() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.PROCESS_OUTGOING_CALLS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8985200012345678901");
        LocationDbHelper db = LocationDbHelper.getInstance(app);
        if (!db.hasSimTable()) db.initSim("*109#", "**21*", "#", "##21#");
        return db;
    }

    /**
     * Every start registers again, then builds the activity on the requested page and runs posted
     * work so the list is filled.
     */
    private MainActivity3 start(int page) {
        register();
        MainActivity3 activity = Robolectric.buildActivity(MainActivity3.class,
                new Intent(app, MainActivity3.class).putExtra("start", page)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** enabled: Wi-Fi on; ssid null: not connected. */
    private void wifi(boolean enabled, String ssid) {
        // The shadow records the enabled flag; the connection info and network state are set
        // separately below.
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(enabled);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A null ssid leaves the WifiInfo's default SSID in place; the BSSID is always set.
        if (ssid != null) shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(wm).setConnectionInfo(info);
        // The Wi-Fi network counts as connected exactly when an SSID is given.
        NetworkInfo.State state = ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    private static RecyclerView list(MainActivity3 activity) {
        return activity.findViewById(R.id.status_listview);
    }

    /** The visible texts of one row. */
    private static List<String> texts(View view, List<String> out) {
        // A view that is not VISIBLE is skipped along with all its children, so GONE and INVISIBLE
        // texts never show up. Buttons are TextViews, so their labels are included.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static List<String> row(MainActivity3 activity, int position) {
        // getChildAt counts only the rows laid out at this moment, so position matches the adapter
        // position only while the list is scrolled to the top.
        return texts(list(activity).getChildAt(position), new ArrayList<String>());
    }

    /** Tells the page that the Wi-Fi changed, as Android does, and lets it redraw. */
    private void wifiChanged() {
        // The broadcast reaches whatever receiver the page registered, and idling the looper lets
        // the page redraw before the rows are read.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void statusPageShowsStateDialsBalanceAndOpensEditors() {
        wifi(true, "CafeWifi");
        prefs.edit().putInt("isforw", 1).putString("forw", "0123").commit();
        MainActivity3 activity = start(0);
        // Row 0 shows the SSID with quotes, the BSSID and a hint, because "CafeWifi" matches no
        // stored rule.
        assertEquals(Arrays.asList("\"CafeWifi\"", "00:11:22:33:44:55", "Unknown network. Long-press to add it."), row(activity, 0));
        assertEquals(Arrays.asList("Calls are forwarded to: 0123"), row(activity, 1).subList(0, 1));
        assertTrue(row(activity, 2).contains("SIM serial: 8985200012345678901"));
        // The second text of row 3 offers to dial the balance code that register() stored.
        assertEquals("Tap to dial *109#", row(activity, 3).get(1));

        list(activity).getChildAt(3).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The code is dialed with ACTION_CALL; the scheme-specific part of the tel data holds it
        // unchanged.
        assertEquals("*109#", call.getData().getSchemeSpecificPart());

        list(activity).getChildAt(0).performLongClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), add.getComponent().getClassName());
        // A long press on the unknown network passes its quoted SSID and BSSID to
        // LocationActivity.
        assertEquals("\"CafeWifi\"", add.getStringExtra("wifi"));
        assertEquals("00:11:22:33:44:55", add.getStringExtra("mac"));
        list(activity).getChildAt(1).performLongClick();
        assertEquals(ManualForwardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        list(activity).getChildAt(3).performLongClick();
        assertEquals(CheckBalCodeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusPageFollowsWifiAndForwardingStates() {
        // A rule with the same quoted SSID and BSSID as the faked connection makes the network a
        // known one.
        register().insertItems(
                new LocationItem(0, "connect", "Home", "\"HomeWifi\"", "00:11:22:33:44:55", "0123", "2020-01-01", 1));
        wifi(true, "HomeWifi");
        prefs.edit().putInt("isforw", 2).commit();
        MainActivity3 activity = start(0);
        // A registered network shows no "unknown" line, and a long press adds nothing.
        assertEquals(Arrays.asList("\"HomeWifi\"", "00:11:22:33:44:55"), row(activity, 0));
        // performLongClick returns false, so no listener took the long press on a known network.
        assertFalse(list(activity).getChildAt(0).performLongClick());
        // With "isforw" at 2 the page shows forwarding as off. With 1 and no "forw" number, as
        // below, it shows the state as unknown.
        assertEquals("Call forwarding is off", row(activity, 1).get(0));

        wifi(true, null);
        prefs.edit().putInt("isforw", 1).remove("forw").commit();
        wifiChanged();
        assertEquals(Arrays.asList("Wi-Fi is not connected"), row(activity, 0));
        assertEquals("Call forwarding state unknown", row(activity, 1).get(0));

        wifi(false, null);
        wifiChanged();
        assertEquals(Arrays.asList("Wi-Fi is off"), row(activity, 0));
    }

    @Test
    public void locationsPageTogglesOpensRulesAndTurnsAutoForwardingOn() {
        LocationDbHelper db = register();
        db.insertItems(new LocationItem(0, "connect", "Home", "\"HomeWifi\"", "00:11:22:33:44:55", null, "2020-01-01", 1));
        MainActivity3 activity = start(1);
        // The first text of each row is skipped. Row 0 is a disconnect rule that register() did
        // not add, and it shows an empty network field.
        assertEquals(Arrays.asList("Wi-Fi disconnected", "", "Cancel forwarding"), row(activity, 0).subList(1, 4));
        assertEquals(Arrays.asList("Home", "\"HomeWifi\"", "Cancel forwarding"), row(activity, 2).subList(1, 4));

        // Toggling the Home rule turns its stored flag from 1 to 0. Toggling the disconnect rule
        // stores 1, so that rule started out disabled.
        list(activity).getChildAt(2).findViewById(R.id.toggleButton).performClick();
        assertEquals(0, db.findItem("connect", "\"HomeWifi\"", "00:11:22:33:44:55").getEnabled());
        list(activity).getChildAt(0).findViewById(R.id.toggleButton).performClick();
        assertEquals(1, db.findItem("disconnect", null, null).getEnabled());

        list(activity).getChildAt(2).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), edit.getComponent().getClassName());
        // Tapping a rule opens LocationActivity with that rule's database id in the "id" extra.
        assertEquals(db.findItem("connect", "\"HomeWifi\"", "00:11:22:33:44:55").getID(), edit.getIntExtra("id", -1));

        View hint = activity.findViewById(R.id.status_textview);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // The hint is shown while auto forwarding is off. Tapping it opens the dialog, and
        // confirming stores "enforw" as true and hides the hint both now and on a freshly built
        // page.
        hint.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EnableAutoForwDialog");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("enforw", false));
        assertEquals(View.GONE, hint.getVisibility());
        assertEquals(View.GONE, start(1).findViewById(R.id.status_textview).getVisibility());
    }

    @Test
    public void scrollingTheLocationsListWritesNoRule() {
        LocationDbHelper db = register();
        // A separator and ten rules, the first five enabled, make the list long enough that its
        // rows are recycled while scrolling.
        db.insertItems(new LocationItem(0, "separator", "Networks", null, null, null, null, 0));
        for (int i = 0; i < 10; i++) {
            db.insertItems(new LocationItem(0, "connect", "Rule" + i, "\"Wifi" + i + "\"", "00:11:22:33:44:5" + i,
                    "0123", "2020-01-01", i < 5 ? 1 : 0));
        }
        List<String> before = flags(db);
        RecyclerView list = list(start(1));
        // Scrolling far down and back rebinds the recycled rows. The stored flags must not change,
        // so binding a row's toggle must never write a rule.
        list.scrollBy(0, 10000);
        list.scrollBy(0, -10000);
        assertEquals(before, flags(db));
    }

    private static List<String> flags(LocationDbHelper db) {
        List<String> out = new ArrayList<>();
        // Each entry joins event, name and enabled flag, so a flag change on any rule changes the
        // list.
        for (LocationItem item : db.getItems()) out.add(item.getEvent() + item.getName() + item.getEnabled());
        return out;
    }

    @Test
    public void historyPageListsNewestFirstWithBadgesDatesAndLimit() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 5);
        Calendar lastYear = (Calendar) today.clone();
        lastYear.add(Calendar.YEAR, -1);
        Calendar march = Calendar.getInstance();
        march.set(2020, Calendar.MARCH, 5, 14, 7);
        // Three rows with types 0, 1 and 2 and a limit of 40 are all kept. The stored limit of
        // "25" then only changes the footer.
        new HistoryDbHelper(app).insertAndLimit(40,
                new HistoryItem(0, "0111", march.getTimeInMillis(), 0),
                new HistoryItem(0, "0222", lastYear.getTimeInMillis(), 1),
                new HistoryItem(0, null, today.getTimeInMillis(), 2));
        prefs.edit().putString("pref_history", "25").commit();
        MainActivity3 activity = start(2);
        // Calendar.MONTH counts from 0, so 1 is added. An entry dated the same day last year shows
        // as month/day plus the time, while today's entry shows "Today".
        String lastYearDay = (lastYear.get(Calendar.MONTH) + 1) + "/" + lastYear.get(Calendar.DAY_OF_MONTH) + "\n9:05";
        // Rows come newest first. Type 2 shows badge "A" with "Forwarding cancelled" in place of
        // its null number, type 1 shows "M" and type 0 shows "O". The last row is the footer with
        // the limit.
        assertEquals(Arrays.asList("A", "Forwarding cancelled", "Today\n9:05"), row(activity, 0));
        assertEquals(Arrays.asList("M", "0222", lastYearDay), row(activity, 1));
        assertEquals(Arrays.asList("O", "0111", "3/5\n14:07"), row(activity, 2));
        assertEquals(Arrays.asList("Only the latest 25 records are kept."), row(activity, 3));
    }
}
