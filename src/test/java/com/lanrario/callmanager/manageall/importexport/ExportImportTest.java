/*
 * Drives the export and import screens end to end under Robolectric, checking what the user sees
 * at each step and what reaches the backup file or the database. The export test starts from the
 * manage screen's menu and walks the file chooser, folder creation and password step, then reads
 * the written file back through ReadSaveFile.In. The import tests open a file either from a view
 * intent or through the chooser, then go through the password, conflict and error dialogs. Shared
 * helpers register a SIM, resolve the storage root, click and then idle the main looper, and fetch
 * the newest shown dialog of a fragment type.
 */
package com.lanrario.callmanager.manageall.importexport;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manageall.ItemTitle;
import com.lanrario.callmanager.manageall.ManageAllActivity;
import com.lanrario.callmanager.manageall.importexport.export.ExportActivity3;
import com.lanrario.callmanager.manageall.importexport.export.ExportErrorDialog;
import com.lanrario.callmanager.manageall.importexport.export.ExportPasswordFragment;
import com.lanrario.callmanager.manageall.importexport.import2.ConflictDialogFragment;
import com.lanrario.callmanager.manageall.importexport.import2.ErrorDialogFragment;
import com.lanrario.callmanager.manageall.importexport.import2.ImportActivity3;
import com.lanrario.callmanager.manageall.importexport.import2.PasswordDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    /**
     * Serial the telephony shadow reports; the export test expects it as the first SIM read back
     * from the file.
     */
    private static final String SIM = "8985200000000000001";
    /**
     * MAC of the home Wi-Fi rule; the import test finds the merged rule again by event, SSID and
     * this MAC.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text layout for the file dialog's title
    public void exportFromManageMenuWritesChosenFileWithPassword() throws Exception {
        LocationDbHelper db = registerSim();
        db.insertItems(new LocationItem(0, "connect", "Home", "HomeWifi", MAC, "0123456", "2020-01-01", 1));
        File root = storageRoot();
        // An existing file with the default name in the root makes the first directory pick report
        // the overwrite warning.
        new File(root, "Sim_Entries.cfm").createNewFile();

        // setup() runs the activity through create, start and resume, so its options menu exists
        // for clickMenuItem.
        Activity manage = Robolectric.buildActivity(ManageAllActivity.class).setup().get();
        shadowOf(manage).clickMenuItem(R.id.menu_export);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ExportActivity3.class.getName(), started.getComponent().getClassName());
        ExportActivity3 export = Robolectric.buildActivity(ExportActivity3.class, started).setup().get();

        // Next with no output chosen yet must stay on the step and show choose_output.
        click(export.findViewById(R.id.next));
        assertEquals(export.getString(R.string.choose_output), text(export, R.id.error_text));
        // The default name in the storage root exists already: a warning.
        click(export.findViewById(R.id.selectDirectory));
        // OK accepts the directory the chooser opened in, the storage root, with the default file
        // name.
        click(dialog(export, FileSelectDialog.class).findViewById(R.id.ok));
        assertEquals(export.getString(R.string.overwrite), text(export, R.id.error_text));
        // A new folder, and the file saved inside it.
        click(export.findViewById(R.id.selectDirectory));
        Dialog files = dialog(export, FileSelectDialog.class);
        click(files.findViewById(R.id.new_folder));
        // The folder dialog is an AlertDialog whose custom view is the EditText itself, hence the
        // cast of the shadow's view.
        AlertDialog folder = (AlertDialog) dialog(export, CreateFolderDialog.class);
        ((EditText) shadowOf(folder).getView()).setText("backup");
        click(folder.getButton(AlertDialog.BUTTON_POSITIVE));
        // Back, New folder and Close all shown leave the title room for one line.
        assertEquals(1, ((TextView) files.findViewById(R.id.actionTitle)).getLineCount());
        click(files.findViewById(R.id.ok));
        // The chooser now sits inside the new folder, so OK yields the default name under backup.
        File out = new File(root, "backup/Sim_Entries.cfm");
        assertEquals(out.getPath(), text(export, R.id.filePath));
        // No file of that name exists in the new folder, so the overwrite warning is cleared.
        assertEquals("", text(export, R.id.error_text));

        // The first Next moves to the password step; the checkbox there turns password protection
        // on.
        click(export.findViewById(R.id.next));
        ((CheckBox) export.findViewById(R.id.checkbox)).setChecked(true);
        click(export.findViewById(R.id.next));
        assertEquals(export.getString(R.string.password_blank), text(export, R.id.error_text));
        // The hint stands above the passwords, so filling the screen from the top keeps it.
        View hint = export.findViewById(R.id.hint);
        // Index 0 in its parent means the hint is laid out before both password fields.
        assertEquals(0, ((ViewGroup) hint.getParent()).indexOfChild(hint));
        type(export, R.id.hint, "pet");
        type(export, R.id.password, "secret");
        type(export, R.id.password2, "secreT");
        click(export.findViewById(R.id.next));
        assertEquals(export.getString(R.string.password_notmatch), text(export, R.id.error_text));
        type(export, R.id.password2, "secret");
        type(export, R.id.hint, "pets");   // a hint typed after the passwords counts
        // The password step is found by scanning the attached fragments; the last match is kept.
        ExportPasswordFragment step = null;
        for (Fragment f : export.getSupportFragmentManager().getFragments())
            if (f instanceof ExportPasswordFragment) step = (ExportPasswordFragment) f;
        ((CheckBox) export.findViewById(R.id.checkbox)).setChecked(false);
        assertEquals("", step.getPassword());   // unchecked, the typed password is not used
        ((CheckBox) export.findViewById(R.id.checkbox)).setChecked(true);

        // A write error shows the error dialog and stays on the password step.
        assertTrue(out.getParentFile().delete());
        // The backup folder was removed above, so writing the file fails.
        click(export.findViewById(R.id.next));
        AlertDialog error = (AlertDialog) dialog(export, ExportErrorDialog.class);
        assertTrue(shadowOf(error).getMessage().toString().startsWith(export.getString(R.string.failexport)));
        // The password field is still present, which shows the screen did not advance.
        assertNotNull(export.findViewById(R.id.password));

        // With the folder restored, the same Next click writes the file.
        assertTrue(out.getParentFile().mkdir());
        click(export.findViewById(R.id.next));
        assertEquals(export.getString(R.string.savedto) + "\n" + out.getPath(), text(export, R.id.instruction));
        // In is an inner class, built through a ReadSaveFile instance; its constructor opens the
        // file and reads the header, so the hint is available before read is given the password.
        ReadSaveFile.In in = new ReadSaveFile(out.getPath()).new In();
        assertEquals("pets", in.getHint());
        in.read("secret");
        in.close();
        assertEquals(SIM, in.getSims().get(0).getSimNo());
        assertEquals("0123456", in.getLocations().get(0).get(2).getForwardTo());
    }

    @Test
    public void importOpenedFileAsksPasswordAndConflictThenMerges() throws Exception {
        LocationDbHelper db = registerSim();
        db.insertItems(new LocationItem(0, "connect", "Home", "HomeWifi", MAC, "0123456", "2020-01-01", 1));
        File file = new File(storageRoot(), "my in.cfm");   // a space is %20 in the URI
        // A second SIM that is not in the database, with its own codes; merging must add it.
        ItemTitle other = new ItemTitle("8985200000000000002", "2019-01-01", "2019-01-01", "*100#", "*21*", "#", "#21#");
        // Same event, SSID and MAC as the stored rule but another number, so importing it raises a
        // conflict.
        List<LocationItem> mine = singletonList(new LocationItem(0, "connect", "Home", "HomeWifi", MAC, "0999", "2020-01-01", 0));
        // The boot rule of the second SIM, which has no local counterpart and is simply added.
        List<LocationItem> others = singletonList(new LocationItem(0, "boot", null, null, null, "0888", null, 1));
        // save takes the password, the hint, the SIMs and a parallel list holding each SIM's rules
        // at the same index.
        new ReadSaveFile(file.getPath()).createOut().save("pw", "pet", asList(db.getMasterSim(SIM), other), asList(mine, others));

        // A view intent with a file URI, as when the file is opened from another app.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(app, ImportActivity3.class);
        ImportActivity3 act = Robolectric.buildActivity(ImportActivity3.class, view).setup().get();
        // The shown path is the plain file path, with the space decoded.
        assertEquals(file.getPath(), text(act, R.id.filePath));
        click(act.findViewById(R.id.next));
        AlertDialog pass = (AlertDialog) dialog(act, PasswordDialogFragment.class);
        // The wrong-password line is hidden until a password has been refused.
        assertEquals(View.GONE, pass.findViewById(R.id.wrongPassTextView).getVisibility());
        assertEquals("Hint: pet", ((TextView) pass.findViewById(R.id.passHintTextView)).getText().toString());
        click(pass.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(pass.isShowing());   // an empty password is not sent
        ((EditText) pass.findViewById(R.id.passEditText)).setText("bad");
        click(pass.getButton(AlertDialog.BUTTON_POSITIVE));
        // Re-fetched: the helper returns the newest dialog still added, which now shows the
        // wrong-password line.
        pass = (AlertDialog) dialog(act, PasswordDialogFragment.class);
        assertEquals(View.VISIBLE, pass.findViewById(R.id.wrongPassTextView).getVisibility());
        ((EditText) pass.findViewById(R.id.passEditText)).setText("pw");
        click(pass.getButton(AlertDialog.BUTTON_POSITIVE));

        click(dialog(act, ConflictDialogFragment.class).findViewById(R.id.cbutton2));   // keep mine
        assertEquals(act.getString(R.string.imported) + "\n" + file.getPath(), text(act, R.id.instruction));
        // Keeping mine leaves the stored forward number in place of the imported 0999.
        assertEquals("0123456", db.findItem("connect", "HomeWifi", MAC).getForwardTo());
        // The second SIM from the file is now stored next to the registered one.
        assertEquals(2, db.getMasterSims().size());
        assertEquals("0888", db.getItemsForSim(other.getSimNo()).get(0).getForwardTo());
    }

    @Test
    public void importPickedCorruptFileShowsError() throws Exception {
        // Only storage access is granted; no SIM is registered for this test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = storageRoot();
        // Bytes that are not a serialized object stream, so opening the file fails.
        try (FileOutputStream out = new FileOutputStream(new File(root, "bad.cfm"))) {
            out.write("not a backup".getBytes());
        }
        // A file without the .cfm ending, which the chooser must leave out of its list.
        new File(root, "notes.txt").createNewFile();

        // Built without an intent, so no file is preset and the screen starts on file selection.
        ImportActivity3 act = Robolectric.buildActivity(ImportActivity3.class).setup().get();
        click(act.findViewById(R.id.next));
        assertEquals(act.getString(R.string.pls_select_file), text(act, R.id.error_text));
        click(act.findViewById(R.id.selectDirectory));
        Dialog files = dialog(act, FileSelectDialog.class);
        ListView list = (ListView) files.findViewById(R.id.folder_list);
        // Position of bad.cfm in the chooser's list, found while checking that notes.txt is
        // absent.
        int bad = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(!"notes.txt".equals(list.getAdapter().getItem(i)));   // only .cfm files
            if ("bad.cfm".equals(list.getAdapter().getItem(i))) bad = i;
        }
        // Selecting the row and then pressing OK makes that file the chosen path.
        list.performItemClick(null, bad, bad);
        click(files.findViewById(R.id.ok));
        assertEquals(new File(root, "bad.cfm").getPath(), text(act, R.id.filePath));

        click(act.findViewById(R.id.next));
        AlertDialog error = (AlertDialog) dialog(act, ErrorDialogFragment.class);
        // The error text carries the exception's class name; ReadSaveFileTest shows the reader
        // throws StreamCorruptedException for such bytes.
        assertTrue(shadowOf(error).getMessage().toString().contains("StreamCorruptedException"));
        // The file path field is still present, so the screen stays on file selection after the
        // error.
        assertNotNull(act.findViewById(R.id.filePath));
    }

    /**
     * Grants phone and storage permissions, sets the SIM serial and creates the SIM's record via
     * initSim, whose arguments are the check-balance code, activation prefix, activation suffix
     * and deactivation code.
     */
    private LocationDbHelper registerSim() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(SIM);
        LocationDbHelper db = LocationDbHelper.getInstance(app);
        db.initSim("*109#", "**21*", "#", "##21#");
        return db;
    }

    /**
     * The expected paths are compared as text with what the screens show, so the root is resolved
     * to its canonical form and created if it is missing.
     */
    private static File storageRoot() throws Exception {
        File root = Environment.getExternalStorageDirectory().getCanonicalFile();
        root.mkdirs();
        return root;
    }

    /**
     * Idling the main looper runs work the click posted, such as showing dialogs and fragment
     * transactions, before the next assertion.
     */
    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The dialog of the newest fragment of the type that is still added. */
    private static Dialog dialog(FragmentActivity a, Class<? extends DialogFragment> type) {
        Dialog found = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) found = ((DialogFragment) f).getDialog();
        }
        // Fails with the fragment's class name when no such dialog is shown.
        assertNotNull(type.getSimpleName() + " not shown", found);
        return found;
    }
}
