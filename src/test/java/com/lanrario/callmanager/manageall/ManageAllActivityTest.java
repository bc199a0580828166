/*
 * Exercises ManageAllActivity, the list of SIMs registered on the phone, with two SIMs registered
 * in turn so that the second is current. Tests reach rows through the RecyclerView's view holders
 * and tap a row's delete button. They then answer the confirmation dialog, which the activity
 * shows in a DialogFragment tagged "manage", or "fail" after a failed delete. Deleting another SIM
 * drops its master row and table. Resetting the current one stops CallForwardService, clears the
 * "enforw" preference and opens NewSimActivity.
 */
package com.lanrario.callmanager.manageall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.callforwardserv.CallForwardService;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manageall.importexport.export.ExportActivity3;
import com.lanrario.callmanager.manageall.importexport.import2.ImportActivity3;
import com.lanrario.callmanager.newsim.NewSimActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ManageAllActivityTest {

    private static final String OLD = "8985200011111111111";
    private static final String CURRENT = "8985200022222222222";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Two SIMs registered on this phone in turn; the second is in it now. */
    private ManageAllActivity open() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // CURRENT is registered last, so it is the SIM the phone reports when the activity opens.
        for (String serial : new String[] {OLD, CURRENT}) {
            shadowOf(tm).setSimSerialNumber(serial);
            LocationDbHelper.getInstance(app).initSim("*109#", "**21*", "#", "##21#");
        }
        ManageAllActivity a = Robolectric.buildActivity(ManageAllActivity.class).setup().get();
        // Idling lets the list load and bind its rows before tests read them.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static ManageAllAdapter.ViewHolder row(ManageAllActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.manage_listview);
        return (ManageAllAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static AlertDialog tapDelete(ManageAllActivity a, int position, String tag) {
        // A negative position taps nothing and only fetches a dialog the activity has already
        // shown.
        if (position >= 0) row(a, position).deleteButton.performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void yes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String registered(ManageAllActivity a) {
        return ((TextView) a.findViewById(R.id.registered_text)).getText().toString();
    }

    @Test
    public void listMarksCurrentSimAndDeletesAnother() {
        ManageAllActivity a = open();
        // Rows follow registration order: OLD first with its updated date, CURRENT second marked
        // as the current SIM.
        assertEquals("SIMs registered: 2", registered(a));
        assertEquals("SIM serial: " + OLD, row(a, 0).firstLine.getText().toString());
        assertTrue(row(a, 0).thirdLine.getText().toString().startsWith("Updated: "));
        assertEquals("Current SIM", row(a, 1).thirdLine.getText().toString());
        // The current SIM's row, rebound to another SIM, loses its bold italic and renew icon.
        ManageAllAdapter.ViewHolder current = row(a, 1);
        ((RecyclerView) a.findViewById(R.id.manage_listview)).getAdapter().onBindViewHolder(current, 0);
        assertEquals(Typeface.NORMAL, current.thirdLine.getTypeface().getStyle());
        // After rebinding, the button shows the plain delete icon.
        assertEquals(R.drawable.btn_delete, shadowOf(current.deleteButton.getDrawable()).getCreatedFromResId());

        AlertDialog confirm = tapDelete(a, 0, "manage");
        assertEquals("Delete?", shadowOf(confirm).getTitle().toString());
        yes(confirm);

        assertEquals("SIMs registered: 1", registered(a));
        List<ItemTitle> left = LocationDbHelper.getInstance(app).getMasterSims();
        assertEquals(1, left.size());
        assertEquals(CURRENT, left.get(0).getSimNo());
        // The deleted SIM's rule table is dropped too, and the activity stays open on the shorter
        // list.
        assertFalse(LocationDbHelper.getInstance(app).tableExists("sim" + OLD));
        assertFalse(a.isFinishing());
    }

    @Test
    public void resettingCurrentSimStopsServiceAndOpensNewSim() {
        ManageAllActivity a = open();
        // Set beforehand so the reset is seen to clear it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enforw", true).commit();
        AlertDialog confirm = tapDelete(a, 1, "manage");
        assertEquals("Reset the current SIM?", shadowOf(confirm).getTitle().toString());
        yes(confirm);

        assertEquals(CallForwardService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enforw", true));
        assertEquals(NewSimActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The reset leaves no rule table for the current SIM, which is why NewSimActivity is
        // opened.
        assertFalse(LocationDbHelper.getInstance(app).hasSimTable());
    }

    @Test
    public void failedDeleteSaysSoAndKeepsTheList() {
        ManageAllActivity a = open();
        AlertDialog confirm = tapDelete(a, 0, "manage");
        // The SIM is gone before the delete is confirmed (another screen removed it).
        LocationDbHelper.getInstance(app).deleteMasterSim(OLD);
        yes(confirm);

        // The failed delete shows a second dialog tagged "fail" instead of a confirmation.
        AlertDialog failed = tapDelete(a, -1, "fail");
        assertEquals("Delete failed", shadowOf(failed).getTitle().toString());
        // The label still counts two SIMs, so the failed delete left the list as it was.
        assertEquals("SIMs registered: 2", registered(a));
    }

    @Test
    public void menuOpensExportAndImport() {
        ManageAllActivity a = open();
        // The export and import menu items each start their own activity.
        shadowOf(a).clickMenuItem(R.id.menu_export);
        assertEquals(ExportActivity3.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.menu_import);
        assertEquals(ImportActivity3.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
