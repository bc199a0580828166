/*
 * Robolectric tests for the setup screens: forwarding delays, forwarding codes, balance code and
 * the link to the steps screen. Each test fills the EditText fields, triggers the save menu item
 * and then checks one of two results. Rejected input shows a toast and leaves the screen open.
 * Accepted input finishes the screen with RESULT_OK and writes the values to default
 * SharedPreferences or to the current SIM's entry in LocationDbHelper. The helper sim sets or
 * clears the phone's SIM before a screen is built, because the code screens load their values from
 * that entry on creation.
 */
package com.lanrario.callmanager.setup.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manageall.ItemTitle;
import com.lanrario.callmanager.setup.other.checkbalcode.CheckBalCodeActivity;
import com.lanrario.callmanager.setup.other.delay.ForwDelayActivity;
import com.lanrario.callmanager.setup.other.delay.StepsActivity;
import com.lanrario.callmanager.setup.other.forwcode.ForwCodeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {

    /**
     * Both sim() and the read-backs getMasterSim and getCheckBal use this serial, so saved codes
     * are looked up under the same SIM they were written for.
     */
    private static final String SIM = "8985200012345678901";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sets the phone's SIM; a non-null serial is registered the way NewSimSetupActivity does it. */
    private LocationDbHelper sim(String serial) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(serial);
        LocationDbHelper db = LocationDbHelper.getInstance(app);
        if (serial != null) db.initSim("*109#", "**21*", "#", "##21#");
        return db;
    }

    private static String text(Activity a, int id) {
        // The id must belong to an EditText; any other view makes the cast throw.
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The Reset buttons of a screen, top to bottom. */
    private static List<Button> resetButtons(View v, List<Button> out) {
        // The walk is depth-first and pre-order, so buttons come out in view-tree order.
        // contentEquals compares the label exactly without copying it to a String, and only
        // buttons labelled exactly "Reset" are kept.
        if (v instanceof Button && "Reset".contentEquals(((Button) v).getText())) out.add((Button) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) resetButtons(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static List<Button> resetButtons(Activity a) {
        // The search starts at the decor view, so Reset buttons anywhere in the window are found.
        return resetButtons(a.getWindow().getDecorView(), new ArrayList<Button>());
    }

    @Test
    public void delaysAreSavedAndStepsRowOpensStepScreen() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The flag is written before the screen is built, so the steps checkbox starts out
        // checked.
        prefs.edit().putBoolean("scount", true).commit();
        ForwDelayActivity a = Robolectric.buildActivity(ForwDelayActivity.class).setup().get();
        // With no delays stored, the fields show the screen's defaults: 8, 45 and 60 seconds.
        assertEquals("8", text(a, R.id.act_sec));
        assertEquals("45", text(a, R.id.deact_sec));
        assertEquals("60", text(a, R.id.boot_sec));
        assertTrue(((CheckBox) a.findViewById(R.id.steps_checkbox)).isChecked());

        a.findViewById(R.id.steps_row).performClick();
        assertEquals(StepsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Zero is accepted, so "0 or more" includes the lower bound.
        type(a, R.id.act_sec, "10");
        type(a, R.id.deact_sec, "0");
        type(a, R.id.boot_sec, "120");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A default of -1 cannot come from a saved value here, so each check proves that the key
        // was written.
        assertEquals(10, prefs.getInt("actdelay", -1));
        assertEquals(0, prefs.getInt("deactdelay", -1));
        assertEquals(120, prefs.getInt("bootdelay", -1));
    }

    @Test
    public void delaysMustBeWholeNumbersFromZero() {
        ForwDelayActivity a = Robolectric.buildActivity(ForwDelayActivity.class).setup().get();
        // Each case breaks exactly one field: a negative number, an empty field, a fraction,
        // 9999999999 (above Integer.MAX_VALUE, 2147483647), and a number with a space inside.
        String[][] cases = {{"-1", "45", "60"}, {"8", "", "60"}, {"8", "45", "1.5"}, {"8", "45", "9999999999"}, {"8", "4 5", "60"}};
        for (String[] c : cases) {
            type(a, R.id.act_sec, c[0]);
            type(a, R.id.deact_sec, c[1]);
            type(a, R.id.boot_sec, c[2]);
            // Old toasts are cleared, so the latest toast must come from this save attempt.
            ShadowToast.reset();
            shadowOf(a).clickMenuItem(R.id.menu_save);
            assertEquals("Delays must be whole numbers of 0 or more", ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
        }
        // None of the rejected saves wrote even the first delay.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("actdelay"));
    }

    @Test
    public void forwardingCodesAreResetAndSavedForTheCurrentSim() {
        LocationDbHelper db = sim(SIM);
        // The fields are filled from the SIM registered by sim(SIM).
        ForwCodeActivity a = Robolectric.buildActivity(ForwCodeActivity.class).setup().get();
        assertEquals("**21*", text(a, R.id.act_prefix));
        assertEquals("#", text(a, R.id.act_suffix));
        assertEquals("##21#", text(a, R.id.deact_prefix));

        type(a, R.id.act_prefix, "1");
        type(a, R.id.act_suffix, "2");
        type(a, R.id.deact_prefix, "3");
        // Each of the three Reset buttons restores its own field to the value stored for the SIM,
        // not to whatever was typed.
        for (Button reset : resetButtons(a)) reset.performClick();
        assertEquals("**21*", text(a, R.id.act_prefix));
        assertEquals("#", text(a, R.id.act_suffix));
        assertEquals("##21#", text(a, R.id.deact_prefix));

        type(a, R.id.act_prefix, "*21*");
        // An empty activation suffix is accepted and stored as an empty string.
        type(a, R.id.act_suffix, "");
        type(a, R.id.deact_prefix, "#21#");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ItemTitle saved = db.getMasterSim(SIM);
        assertEquals("*21*", saved.getCallAct1());
        assertEquals("", saved.getCallAct2());
        assertEquals("#21#", saved.getCallDeact());
    }

    @Test
    public void balanceCodeIsResetAndSavedForTheCurrentSim() {
        LocationDbHelper db = sim(SIM);
        CheckBalCodeActivity a = Robolectric.buildActivity(CheckBalCodeActivity.class).setup().get();
        assertEquals("Balance check code", a.getTitle().toString());
        assertEquals("*109#", text(a, R.id.checkbal_prefix));
        type(a, R.id.checkbal_prefix, "1");
        // The balance screen has a single Reset button, so index 0 is that button.
        resetButtons(a).get(0).performClick();
        assertEquals("*109#", text(a, R.id.checkbal_prefix));

        type(a, R.id.checkbal_prefix, "*100#");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("*100#", db.getCheckBal(SIM));
    }

    @Test
    public void withoutSimBothScreensShowTheirFailureDialog() {
        sim(null);
        // The raw Class array brings in an unchecked conversion. Each screen is built fresh with
        // the SIM missing.
        for (Class<? extends FragmentActivity> screen : new Class[] {ForwCodeActivity.class, CheckBalCodeActivity.class}) {
            FragmentActivity a = Robolectric.buildActivity(screen).setup().get();
            // The failure dialog is shown through a fragment transaction, so the looper must run
            // before the fragment can be found by its tag.
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("OpenFail1")).getDialog();
            assertEquals("No SIM card was found, or permission to read the phone state is off.", shadowOf(dialog).getMessage().toString());
            // The dialog's positive button finishes the activity that showed it.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void codesMayHoldOnlyDialPadCharacters() {
        LocationDbHelper db = sim(SIM);
        // Each case breaks exactly one field: an empty prefix, a plus sign, a letter, an empty
        // deactivation code, a space, and a minus sign. Only the suffix may be empty.
        ForwCodeActivity a = Robolectric.buildActivity(ForwCodeActivity.class).setup().get();
        // prefix, suffix (may be empty), deactivation
        String[][] cases = {{"", "#", "##21#"}, {"+21*", "#", "##21#"}, {"**21*", "#a", "##21#"},
                {"**21*", "#", ""}, {"**21*", "#", "##21 #"}, {"**21*", "-", "##21#"}};
        for (String[] c : cases) {
            type(a, R.id.act_prefix, c[0]);
            type(a, R.id.act_suffix, c[1]);
            type(a, R.id.deact_prefix, c[2]);
            ShadowToast.reset();
            shadowOf(a).clickMenuItem(R.id.menu_save);
            assertEquals("Codes may hold only digits, * and #", ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
        }
        CheckBalCodeActivity b = Robolectric.buildActivity(CheckBalCodeActivity.class).setup().get();
        // A code made only of spaces, a letter o in place of a zero, a plus sign, and an inner
        // space are all rejected.
        for (String code : new String[] {"   ", "*1o9#", "+109", "*10 9#"}) {
            type(b, R.id.checkbal_prefix, code);
            ShadowToast.reset();
            shadowOf(b).clickMenuItem(R.id.menu_save);
            assertEquals("The balance code may hold only digits, * and #", ShadowToast.getTextOfLatestToast());
            assertFalse(b.isFinishing());
        }
        // None of the rejected saves on either screen changed the codes that initSim stored.
        ItemTitle stored = db.getMasterSim(SIM);
        assertEquals("**21*", stored.getCallAct1());
        assertEquals("#", stored.getCallAct2());
        assertEquals("##21#", stored.getCallDeact());
        assertEquals("*109#", stored.getCheckBal());
    }
}
