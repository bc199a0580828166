/*
 * Exercises LocationActivity, the editor for one Wi-Fi location rule of the registered SIM,
 * through its views and menu. Each test registers a SIM first, which leaves two stored rules. It
 * then opens the activity with an ID extra: 0 for a new rule or a stored ID to edit one, with
 * optional "wifi" and "mac" extras that prefill the fields. Saving validates the SSID, MAC and
 * number, rejects duplicates, writes through LocationDbHelper and finishes with RESULT_OK and
 * "is_new" and "phone" extras. Cancel finishes with a toast and stores nothing.
 */
package com.lanrario.callmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.location.database.LocationDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A registered SIM, as NewSimSetupActivity leaves it: its table holds the disconnect and boot rules. */
    private LocationDbHelper registerSim() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8985200012345678901");
        LocationDbHelper db = LocationDbHelper.getInstance(app);
        // initSim creates the SIM's table with its two default rules, one of them the "disconnect"
        // rule; the item counts of 2 and the disconnect lookup below depend on them.
        db.initSim("*109#", "**21*", "#", "##21#");
        return db;
    }

    private LocationActivity open(Intent extras) {
        // setup() runs the activity through create, start and resume, so views and the options
        // menu exist before the test uses them.
        return Robolectric.buildActivity(LocationActivity.class, extras.setClass(app, LocationActivity.class)).setup().get();
    }

    private static EditText field(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.setText(text);
        return e;
    }

    private static void choose(Activity a, int position) {
        ((Spinner) a.findViewById(R.id.action_spinner)).setSelection(position);
        // Idling runs the spinner's selection callback, which shows or hides the phone row.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newRuleIsSavedWithColonsAddedToTheTypedMac() {
        LocationDbHelper db = registerSim();
        LocationActivity a = open(new Intent().putExtra(LocationItem.ID, 0));
        assertEquals("New location", a.getTitle().toString());
        field(a, R.id.nickname_edittext, "Home");
        field(a, R.id.ssid_edittext, "HomeWifi");
        EditText mac = a.findViewById(R.id.mac_edittext);
        // Appending one character at a time lets the field add a colon after each pair of hex
        // digits, giving "00:11:22:AA:bb:cc" with the letters' case kept as typed.
        for (char c : "001122AAbbcc".toCharArray()) mac.append(String.valueOf(c));
        assertEquals("00:11:22:AA:bb:cc", mac.getText().toString());
        // The phone row stays hidden until spinner position 0 is chosen; position 1 hides it
        // again, as the next test shows.
        assertEquals(View.GONE, a.findViewById(R.id.phone_rowlayout).getVisibility());
        choose(a, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.phone_rowlayout).getVisibility());
        field(a, R.id.phone_edittext, "+852 9876 5432");

        shadowOf(a).clickMenuItem(R.id.menu_save);

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("is_new", false));
        // Spaces are stripped from the typed number, "+852 9876 5432" becoming "+85298765432",
        // both in the result and in the stored rule.
        assertEquals("+85298765432", shadowOf(a).getResultIntent().getStringExtra("phone"));
        LocationItem saved = db.findItem("connect", "HomeWifi", "00:11:22:AA:bb:cc");
        assertEquals("Home", saved.getName());
        assertEquals("+85298765432", saved.getForwardTo());
        // The enable box was not touched, so the new rule is stored enabled.
        assertEquals(1, saved.getEnabled());
    }

    @Test
    public void existingRuleIsChangedToNoForwardingAndDisabled() {
        LocationDbHelper db = registerSim();
        // The rule is inserted with ID 0, and its stored ID is looked up afterwards for opening
        // the editor.
        db.insertItems(new LocationItem(0, "connect", "Office", "OfficeWifi", "aa:bb:cc:dd:ee:ff", "0987654321", "2020-01-01", 1));
        int id = db.findItem("connect", "OfficeWifi", "aa:bb:cc:dd:ee:ff").getID();
        LocationActivity a = open(new Intent().putExtra(LocationItem.ID, id));
        assertEquals("Office", a.getTitle().toString());
        assertEquals("OfficeWifi", ((EditText) a.findViewById(R.id.ssid_edittext)).getText().toString());
        assertEquals("0987654321", ((EditText) a.findViewById(R.id.phone_edittext)).getText().toString());
        // The detect row is shown only for a new rule, not when editing a stored one.
        assertEquals(View.GONE, a.findViewById(R.id.detect_row).getVisibility());

        choose(a, 1);
        assertEquals(View.GONE, a.findViewById(R.id.phone_rowlayout).getVisibility());
        ((CheckBox) a.findViewById(R.id.enable_checkBox)).setChecked(false);
        shadowOf(a).clickMenuItem(R.id.menu_save);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("is_new", true));
        LocationItem saved = db.getItemById(id);
        // Choosing position 1 saves the rule with no forwarding number.
        assertNull(saved.getForwardTo());
        assertEquals(0, saved.getEnabled());

        // The disconnect rule has no network fields.
        int disconnect = db.findItem("disconnect", null, null).getID();
        LocationActivity d = open(new Intent().putExtra(LocationItem.ID, disconnect));
        assertEquals("Wi-Fi disconnected", d.getTitle().toString());
        assertEquals(View.GONE, d.findViewById(R.id.network_layout).getVisibility());
    }

    @Test
    public void detectCopiesTheConnectedWifiOrSaysItIsNotConnected() {
        registerSim();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as disconnected, so detect can only show a toast.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        LocationActivity a = open(new Intent().putExtra(LocationItem.ID, 0));
        View detect = ((ViewGroup) a.findViewById(R.id.detect_row)).getChildAt(0);
        detect.performClick();
        assertEquals("Wi-Fi is not connected", ShadowToast.getTextOfLatestToast());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeWifi");
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        detect.performClick();
        // The SSID is copied as WifiInfo reports it, surrounding quotes included, and the BSSID
        // fills the MAC field.
        assertEquals("\"HomeWifi\"", ((EditText) a.findViewById(R.id.ssid_edittext)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((EditText) a.findViewById(R.id.mac_edittext)).getText().toString());
    }

    @Test
    public void pickedContactFillsTheNumber() {
        registerSim();
        LocationActivity a = open(new Intent().putExtra(LocationItem.ID, 0));
        choose(a, 0);
        a.findViewById(R.id.load_contacts).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The contact picker is asked for phone numbers, and its result comes back to this
        // activity.
        assertEquals(Phone.CONTENT_URI, pick.intent.getData());

        Uri picked = ContentUris.withAppendedId(Phone.CONTENT_URI, 7);
        // Fake cursor for the picked URI: only Phone.NUMBER resolves to a column (index 0), every
        // read returns the number, and close does nothing.
        shadowOf(a.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return Phone.NUMBER.equals(column) ? 0 : -1; }
            @Override public String getString(int column) { return "+85261234567"; }
            @Override public void close() { }
        });
        // Hands the pick back as if the user chose contact row 7, so the activity queries the
        // cursor above.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("+85261234567", ((EditText) a.findViewById(R.id.phone_edittext)).getText().toString());
    }

    @Test
    public void cancelSaysNotSavedAndStoresNothing() {
        LocationDbHelper db = registerSim();
        LocationActivity a = open(new Intent().putExtra(LocationItem.ID, 0).putExtra("wifi", "HomeWifi").putExtra("mac", "00:11:22:33:44:55"));
        assertEquals("HomeWifi", ((EditText) a.findViewById(R.id.ssid_edittext)).getText().toString());
        shadowOf(a).clickMenuItem(R.id.menu_cancel);
        assertEquals("Changes not saved", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // Still only the two rules initSim created.
        assertEquals(2, db.getItemCount());
    }

    @Test
    public void badMacOrNumberAndDuplicatesKeepTheEditorOpen() {
        LocationDbHelper db = registerSim();
        LocationActivity a = open(new Intent().putExtra(LocationItem.ID, 0));
        choose(a, 0);
        // Each row is SSID, MAC, number and expected toast. Blank-looking fields count as empty.
        // Dashes, a non-hex "g", a short last pair and a misplaced colon all fail the MAC check.
        // Letters in the number, or no number, fail because position 0 needs one.
        String[][] cases = {
                {"HomeWifi", "   ", "123", "SSID and MAC address cannot be empty"},
                {" ", "00:11:22:aa:bb:cc", "123", "SSID and MAC address cannot be empty"},
                {"HomeWifi", "00-11-22-aa-bb-cc", "123", "Invalid MAC address (e.g. 00:11:22:aa:bb:cc)"},
                {"HomeWifi", "00:11:22:aa:bb:cg", "123", "Invalid MAC address (e.g. 00:11:22:aa:bb:cc)"},
                {"HomeWifi", "00:11:22:aa:bb:c", "123", "Invalid MAC address (e.g. 00:11:22:aa:bb:cc)"},
                {"HomeWifi", "0:011:22:aa:bb:cc", "123", "Invalid MAC address (e.g. 00:11:22:aa:bb:cc)"},
                {"HomeWifi", "00:11:22:aa:bb:cc", "12a34", "Please enter a valid number to forward to"},
                {"HomeWifi", "00:11:22:aa:bb:cc", "", "Please enter a valid number to forward to"},
        };
        for (String[] c : cases) {
            field(a, R.id.ssid_edittext, c[0]);
            field(a, R.id.mac_edittext, c[1]);
            field(a, R.id.phone_edittext, c[2]);
            // Resetting the toasts means the message read belongs to this save and not an earlier
            // one.
            ShadowToast.reset();
            shadowOf(a).clickMenuItem(R.id.menu_save);
            // The MAC and number head the failure message so a failing row can be told apart.
            assertEquals(c[1] + " " + c[2], c[3], ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
        }
        assertEquals(2, db.getItemCount());

        // Duplicates: a new rule for a stored network (MAC in any case), or an edit onto another rule's network.
        db.insertItems(new LocationItem(0, "connect", "Office", "OfficeWifi", "aa:bb:cc:dd:ee:ff", null, null, 1),
                new LocationItem(0, "connect", "Gym", "GymWifi", "11:22:33:44:55:66", null, null, 1));
        // The MAC differs from the stored one only in case, yet the save is rejected, so the
        // duplicate check ignores case.
        LocationActivity again = open(new Intent().putExtra(LocationItem.ID, 0).putExtra("wifi", "OfficeWifi").putExtra("mac", "AA:BB:CC:DD:EE:FF"));
        ShadowToast.reset();
        shadowOf(again).clickMenuItem(R.id.menu_save);
        assertEquals("The same location already exists", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());

        int gym = db.findItem("connect", "GymWifi", "11:22:33:44:55:66").getID();
        LocationActivity edit = open(new Intent().putExtra(LocationItem.ID, gym));
        field(edit, R.id.ssid_edittext, "OfficeWifi");
        field(edit, R.id.mac_edittext, "aa:bb:cc:dd:ee:ff");
        ShadowToast.reset();
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertEquals("The same location already exists", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The rejected edit leaves the stored Gym rule unchanged.
        assertEquals("GymWifi", db.getItemById(gym).getSSID());

        // Saving a rule unchanged is not a duplicate of itself.
        int office = db.findItem("connect", "OfficeWifi", "aa:bb:cc:dd:ee:ff").getID();
        LocationActivity same = open(new Intent().putExtra(LocationItem.ID, office));
        shadowOf(same).clickMenuItem(R.id.menu_save);
        assertTrue(same.isFinishing());
        // Four rules: the two from initSim plus Office and Gym; the unchanged save added none.
        assertEquals(4, db.getItemCount());
    }
}
