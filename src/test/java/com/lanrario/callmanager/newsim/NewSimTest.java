/*
 * Covers setting up a newly inserted SIM: entering its codes on the setup screen, copying the
 * profile of a SIM stored before, or importing records from a backup. Each path must create the
 * SIM's table and then restart the main screen in first-setup mode with the task cleared, which
 * assertSetupFirst checks. Invalid codes are refused with a toast and leave the database
 * untouched. insertSim sets the serial the telephony shadow reports; building an activity
 * afterwards makes it see that SIM.
 */
package com.lanrario.callmanager.newsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanrario.callmanager.MainActivity3;
import com.lanrario.callmanager.R;
import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manageall.ItemTitle;
import com.lanrario.callmanager.manageall.importexport.import2.ImportActivity3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewSimTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void insertSim(String serial) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(serial);
    }

    /**
     * The main screen must open in first-setup mode at page 0 with the old task cleared.
     */
    private static void assertSetupFirst(Intent next) {
        assertEquals(MainActivity3.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("setupfirst", false));
        assertEquals(0, next.getIntExtra("start", -1));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Clicks the reset button laid out right after the given field. */
    private static void reset(Activity activity, int field) {
        View view = activity.findViewById(field);
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.getChildAt(parent.indexOfChild(view) + 1).performClick();
    }

    /**
     * Fills, in order, the activation prefix, activation suffix, deactivation code and
     * check-balance code.
     */
    private static void type(Activity activity, String act, String suffix, String deact, String bal) {
        ((EditText) activity.findViewById(R.id.act_prefix)).setText(act);
        ((EditText) activity.findViewById(R.id.act_suffix)).setText(suffix);
        ((EditText) activity.findViewById(R.id.deact_prefix)).setText(deact);
        ((EditText) activity.findViewById(R.id.checkbal_prefix)).setText(bal);
    }

    @Test
    public void newSimSetupSavesCodesAndRulesThenReopensMain() {
        insertSim("8985200012345678901");
        Activity newSim = Robolectric.buildActivity(NewSimActivity.class).setup().get();
        // The setup_sim button starts NewSimSetupActivity; its intent is passed on to build that
        // screen.
        newSim.findViewById(R.id.setup_sim).performClick();
        Intent next = shadowOf(newSim).getNextStartedActivity();
        Activity setup = Robolectric.buildActivity(NewSimSetupActivity.class, next).setup().get();
        // Resetting these three fields puts back their defaults; the activation prefix is saved
        // unchanged.
        reset(setup, R.id.act_suffix);
        reset(setup, R.id.deact_prefix);
        reset(setup, R.id.checkbal_prefix);
        assertTrue(shadowOf(setup).clickMenuItem(R.id.menu_save));

        LocationDbHelper db = LocationDbHelper.getInstance(app);
        assertTrue(db.hasSimTable());
        ItemTitle sim = db.getMasterSim("8985200012345678901");
        assertEquals("*109#", sim.getCheckBal());
        assertEquals("**21*", sim.getCallAct1());
        assertEquals("#", sim.getCallAct2());
        assertEquals("##21#", sim.getCallDeact());
        List<String> events = new ArrayList<>();
        for (LocationItem item : db.getItems()) events.add(item.getEvent());
        // Saving also creates the two standard rules, disconnect first and then boot.
        assertEquals(Arrays.asList("disconnect", "boot"), events);
        assertSetupFirst(shadowOf(setup).getNextStartedActivity());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void codesMustBeDialPadCharactersAndOnlySuffixMayBeEmpty() {
        insertSim("8985200012345678901");
        Activity setup = Robolectric.buildActivity(NewSimSetupActivity.class).setup().get();
        String codes = "Codes may hold only digits, * and #";
        String balance = "The balance code may hold only digits, * and #";
        // Each row holds the activation prefix, suffix, deactivation code, balance code and the
        // toast expected; a row is refused for an empty or non-dial-pad activation prefix, a bad
        // suffix, an empty deactivation code, or an empty or spaced balance code.
        String[][] refused = {
                {"", "#", "##21#", "*109#", codes},
                {"+21*", "#", "##21#", "*109#", codes},
                {"**21*", "x", "##21#", "*109#", codes},
                {"**21*", "#", "", "*109#", codes},
                {"**21*", "#", "##21#", "", balance},
                {"**21*", "#", "##21#", "*1 9#", balance}};
        for (String[] c : refused) {
            ShadowToast.reset();
            type(setup, c[0], c[1], c[2], c[3]);
            shadowOf(setup).clickMenuItem(R.id.menu_save);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            assertFalse(setup.isFinishing());
        }
        // None of the refused saves created the SIM's table.
        assertFalse(LocationDbHelper.getInstance(app).hasSimTable());

        ShadowToast.reset();
        type(setup, "*21*", "", "#21#", "*109#");
        shadowOf(setup).clickMenuItem(R.id.menu_save);
        assertNull(ShadowToast.getTextOfLatestToast());
        // An empty suffix is the one blank field accepted, and it is stored as an empty string.
        assertEquals("", LocationDbHelper.getInstance(app).getMasterSim("8985200012345678901").getCallAct2());
    }

    @Test
    public void importSimRestoresStoredProfileWithRuleDates() {
        insertSim("1111");
        // The older SIM 1111 gets codes and a rule while it is inserted; the SIM is then switched
        // to 2222.
        LocationDbHelper.getInstance(app).initSim("*100#", "*21*", "#", "#21#");
        LocationDbHelper.getInstance(app).insertItems(
                new LocationItem(0, "connect", "Home", "\"HomeWifi\"", "00:11:22:33:44:55", "0123", "2020-01-01", 1));
        insertSim("2222");
        Activity setup = Robolectric.buildActivity(NewSimSetupActivity.class).setup().get();
        setup.findViewById(R.id.import_sim).performClick();
        Intent next = shadowOf(setup).getNextStartedActivity();
        Activity restore = Robolectric.buildActivity(ImportSimActivity.class, next).setup().get();
        // Idling lets the list of stored SIMs load before its rows are counted.
        ShadowLooper.idleMainLooper();
        android.support.v7.widget.RecyclerView sims = restore.findViewById(R.id.manage_listview);
        // One row: SIM 1111, the only stored SIM.
        assertEquals(1, sims.getChildCount());
        // Picking the row and saving copies that profile to SIM 2222.
        sims.getChildAt(0).performClick();
        assertTrue(shadowOf(restore).clickMenuItem(R.id.menu_save));

        LocationDbHelper db = LocationDbHelper.getInstance(app);
        assertTrue(db.hasSimTable());
        assertEquals("*100#", db.getMasterSim("2222").getCheckBal());
        LocationItem home = db.findItem("connect", "\"HomeWifi\"", "00:11:22:33:44:55");
        assertEquals("0123", home.getForwardTo());
        // The copied rule keeps its original date.
        assertEquals("2020-01-01", home.getUpdated());
        // The count matches the three rules 1111 held: its connect rule and the two initSim made.
        assertEquals(3, db.getItems().size());
        assertSetupFirst(shadowOf(restore).getNextStartedActivity());
    }

    @Test
    public void importSimHandsOverOnlyOnceImportMadeTheTable() {
        insertSim("2222");
        Activity restore = Robolectric.buildActivity(ImportSimActivity.class).setup().get();
        // importRecords opens ImportActivity3 for a result.
        restore.findViewById(R.id.importRecords).performClick();
        Intent request = shadowOf(restore).getNextStartedActivity();
        assertEquals(ImportActivity3.class.getName(), request.getComponent().getClassName());

        // An import that brought no records for this SIM: the screen stays.
        shadowOf(restore).receiveResult(request, Activity.RESULT_OK, new Intent());
        // An OK result alone is not enough: no records of 2222 exist yet, so nothing starts and
        // the screen stays.
        assertNull(shadowOf(restore).getNextStartedActivity());
        assertFalse(restore.isFinishing());

        // The import stored records of this SIM (as ImportActivity3 does through syncItems).
        LocationDbHelper.getInstance(app).syncItems(
                Collections.singletonList(new ItemTitle("2222", "2020-01-01", "2020-01-01", "*100#", "*21*", "#", "#21#")),
                Collections.singletonList(Collections.singletonList(
                        new LocationItem(0, "boot", null, null, null, "0123", "2020-01-01", 1))), false);
        // The same OK result now hands over, since the SIM's records exist; the decision comes
        // from the database, not the result.
        shadowOf(restore).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertSetupFirst(shadowOf(restore).getNextStartedActivity());
        assertTrue(restore.isFinishing());
    }
}
