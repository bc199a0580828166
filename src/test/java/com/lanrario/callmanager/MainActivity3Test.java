/*
 * Robolectric tests start MainActivity3 as Android would and check where each start lands. The
 * helpers grant permissions, give the SIM a serial and can register its table, build the activity
 * through setup(), and then idle the main looper so committed pages and shown dialogs exist before
 * assertions. The application, the LocationDbHelper singleton and the default preferences persist
 * across the starts within one test, so each later start sees the state set up by the earlier
 * ones. The four tests cover routing by permissions and SIM table, the setup-first dialog chain,
 * the options menu, and deleting a location rule through its dialog.
 */
package com.lanrario.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.lanrario.callmanager.callforwardserv.CallForwardService;
import com.lanrario.callmanager.location.LocationDialog;
import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.newsim.NewSimActivity;
import com.lanrario.callmanager.settings.SettingsActivity;
import com.lanrario.callmanager.status.HistoryFragment;
import com.lanrario.callmanager.status.LocationFragment;
import com.lanrario.callmanager.status.StatusFragment;
import com.lanrario.callmanager.whatsnew.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivity3Test {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants exactly the three permissions MainActivity3 checks, and sets a serial so
     * getLocationDatabase is not null. With registered set, initSim creates the SIM table, so
     * onCreate shows a page instead of NewSimActivity.
     */
    private void phone(boolean registered) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.PROCESS_OUTGOING_CALLS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8985200012345678901");
        if (registered) LocationDbHelper.getInstance(app).initSim("*109#", "**21*", "#", "##21#");
    }

    private MainActivity3 start(Intent extras) {
        MainActivity3 activity = Robolectric.buildActivity(MainActivity3.class,
                extras.setClass(app, MainActivity3.class)).setup().get();
        // showPage and dialog shows only post their transactions, so the looper must run before a
        // page or dialog can be found.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Fragment page(MainActivity3 activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static AlertDialog dialog(MainActivity3 activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has the tag, and assumes the dialog fragment built an
        // AlertDialog.
        return f == null ? null : (AlertDialog) ((DialogFragment) f).getDialog();
    }

    @Test
    public void launcherAsksPermissionsThenRoutesBySimTable() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8985200012345678901");
        // No permission has been granted yet, so onCreate only requests them and returns.
        MainActivity3 activity = start(new Intent(Intent.ACTION_MAIN));
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.READ_PHONE_STATE));
        assertTrue(asked.contains(Manifest.permission.CALL_PHONE));
        assertNull(page(activity));
        // The only screen started is the system's permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // NewSimActivity was not started, which shows the permission check comes before the SIM
        // check.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Permissions and a serial are now present but there is no SIM table, so the start goes to
        // NewSimActivity and the activity finishes.
        phone(false);
        activity = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(NewSimActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The same singleton now has the table, so the following starts show pages, and the Intent
        // with no "start" extra gets page 0.
        LocationDbHelper.getInstance(app).initSim("*109#", "**21*", "#", "##21#");
        assertTrue(page(start(new Intent(Intent.ACTION_MAIN))) instanceof StatusFragment);
        assertTrue(page(start(new Intent().putExtra("start", 1))) instanceof LocationFragment);
        activity = start(new Intent().putExtra("start", 2));
        assertTrue(page(activity) instanceof HistoryFragment);
        // Without the "setupfirst" extra no auto-forward prompt is raised.
        assertNull(dialog(activity, "EnableAutoForwDialog"));
        // The queue was emptied when NewSimActivity was taken, so the page starts launched no
        // other activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void setupFirstAsksAutoForwardingThenSteps() {
        phone(true);
        MainActivity3 activity = start(new Intent().putExtra("setupfirst", true));
        // The positive answer sets "enforw", and onForwardChanged then starts the service with
        // "show" and raises the steps prompt because "sfirst" is still unset.
        dialog(activity, "EnableAutoForwDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("enforw", false));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CallForwardService.class.getName(), service.getComponent().getClassName());
        assertEquals("show", service.getAction());
        assertTrue(dialog(activity, "StepsPromptDialog").isShowing());

        // "Skip" turns forwarding off and asks no steps.
        activity = start(new Intent().putExtra("setupfirst", true));
        dialog(activity, "EnableAutoForwDialog").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("enforw", true));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("StepsPromptDialog"));
        // Once the step prompt was answered it is not asked again.
        prefs.edit().putBoolean("sfirst", true).commit();
        activity = start(new Intent().putExtra("setupfirst", true));
        dialog(activity, "EnableAutoForwDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("StepsPromptDialog"));
    }

    @Test
    public void menuReachesEachPageAndScreen() {
        phone(true);
        // Stored as a string, as the activity parses it, so the help dialog must report 25 instead
        // of the default 40.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_history", "25").commit();
        MainActivity3 activity = start(new Intent());
        // The pages are visited in this order because the start is already on the status page, so
        // status comes last and every click has to change the page class.
        int[] items = {R.id.menu_locations, R.id.menu_history, R.id.menu_status};
        Class<?>[] pages = {LocationFragment.class, HistoryFragment.class, StatusFragment.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            ShadowLooper.idleMainLooper();
            assertEquals(pages[i], page(activity).getClass());
        }
        shadowOf(activity).clickMenuItem(R.id.menu_history_help);
        ShadowLooper.idleMainLooper();
        AlertDialog help = dialog(activity, "HistoryHelpDialog");
        assertTrue(((TextView) help.findViewById(R.id.helpTextView1)).getText().toString()
                .startsWith("Only the latest 25 records are kept. A: automatic"));
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // Settings and help open as activities, which are taken in turn from the application's
        // started-activity queue.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ruleDeletedThroughDialogLeavesListAndDatabase() {
        phone(true);
        LocationDbHelper db = LocationDbHelper.getInstance(app);
        // The database then holds three rules, Home plus the existing disconnect and boot rows.
        db.insertItems(new LocationItem(0, "connect", "Home", "\"HomeWifi\"", "00:11:22:33:44:55", "0123", "2020-01-01", 1));
        MainActivity3 activity = start(new Intent().putExtra("start", 1));
        RecyclerView list = activity.findViewById(R.id.status_listview);
        assertEquals(4, list.getAdapter().getItemCount()); // disconnect, boot, Home, footer
        // Child 2 is the Home row, after the disconnect and boot rows.
        list.getChildAt(2).findViewById(R.id.deleteButton).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog ask = dialog(activity, "loca");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("loca") instanceof LocationDialog);
        // Confirming goes through onDeleteConfirmed, which deletes the database row before
        // removing the list item.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.getAdapter().getItemCount());
        // Once the footer is taken out, the two list rows left match the two items left in the
        // database.
        assertEquals(2, db.getItems().size());
        assertNull(db.findItem("connect", "\"HomeWifi\"", "00:11:22:33:44:55"));
    }
}
