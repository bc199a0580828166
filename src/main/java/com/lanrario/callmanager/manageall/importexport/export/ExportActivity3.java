/*
 * Runs a three-step export wizard: choosing the output file, choosing an optional password and
 * hint, then showing where the file was written. currentTab selects the step. The Next and Cancel
 * buttons and the back key change currentTab and then call showStep, which swaps in the fragment
 * for that step and updates the progress bar. Pressing Next on the password step reads every
 * master SIM and its items from LocationDbHelper and writes them through ReadSaveFile. The wizard
 * state and references to the file dialog and the password fragment are stored in the
 * instance-state Bundle, so a recreated activity resumes on the same step.
 */
package com.lanrario.callmanager.manageall.importexport.export;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.levelbar.LevelBarDrawable;
import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manageall.ItemTitle;
import com.lanrario.callmanager.manageall.importexport.CreateFolderDialog;
import com.lanrario.callmanager.manageall.importexport.FileSelectDialog;
import com.lanrario.callmanager.manageall.importexport.ReadSaveFile;
import com.lanrario.callmanager.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wizard activity for exporting the entries to a file
 */
public class ExportActivity3 extends AppCompatActivity implements View.OnClickListener, CreateFolderDialog.OnFolderCreatedListener, FileSelectDialog.OnFileSelectListener, ExportPathFragment.DirectoryRequestListener {

    /**
     * Step index: 0 is the path, 1 is the password and 2 is the result. Any other value, reached
     * as -1 by going back from step 0 or as 3 by pressing Finish, makes showStep end the activity.
     */
    private int currentTab;
    private String password;
    private String hint;
    private String fullPath;

    private ExportPathFragment pathFragment;
    private ExportPasswordFragment passwordFragment;
    private ExportResultFragment resultFragment;
    private Button nextButton;
    private Button cancelButton;
    /**
     * Holds the path returned by a successful export, or "" after a failed one. It is saved across
     * recreation along with errorCode.
     */
    private String result;
    private String errorCode;
    /**
     * Kept so that onFolderCreated can steer the open dialog and onSaveInstanceState can store it.
     */
    private FileSelectDialog fileNameDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyLanguage(this);

        // Set app title
        setTitle(getResources().getString(R.string.export_app_name));

        setContentView(R.layout.setupfragment);

        //if no savedInstanceState, ie. not recreating fragments, then initialize values
        if (savedInstanceState == null) {
            currentTab = 0;
            password = "";
            hint = "";
            fullPath = null;
            directory = null;
            result = null;
            errorCode = null;
        } else {
            // These keys must match the ones written in onSaveInstanceState.
            currentTab = savedInstanceState.getInt("ctab");
            password = savedInstanceState.getString("passes");
            hint = savedInstanceState.getString("hints");
            fullPath = savedInstanceState.getString("fullpath");
            directory = savedInstanceState.getString("dir");
            result = savedInstanceState.getString("result");
            errorCode = savedInstanceState.getString("errorcode");
            // Restores the dialog reference so that a folder created after a rotation still
            // reaches the visible dialog.
            fileNameDialog = (FileSelectDialog) getSupportFragmentManager().getFragment(savedInstanceState, "sfdialog");
            // The restored password fragment is reused by the showStep(true) call below, so typed
            // input survives recreation.
            passwordFragment = (ExportPasswordFragment) getSupportFragmentManager().getFragment(savedInstanceState, "s2fragment");
        }


        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        // Passing true lets step 1 keep a restored password fragment instead of building an empty
        // one.
        showStep(true);
    }


    /**
     * Show the different wizard steps depending on value of currentTab
     * i.e. Selecting file path or password
     */
    private void showStep(boolean isCreatingNew) {

        if (currentTab == 0) {
            // Step 1: Choose path
            pathFragment = ExportPathFragment.newInstance(fullPath);

            // Initialize the transaction
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.replace(R.id.fragment, pathFragment);
            // Commit the transaction
            ft.commit();
        } else if (currentTab == 1) {
            // Step 2: Choose password
            if (passwordFragment == null || !isCreatingNew) {
                // During navigation, where isCreatingNew is false, a fresh fragment is always
                // built, so returning to this step clears the earlier password.
                passwordFragment = ExportPasswordFragment.newInstance(fullPath);
            }

            // Initialize the transaction
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.fragment, passwordFragment);
            // Commit the transaction
            ft.commit();

        } else if (currentTab == 2) {
            // Step 3: Show result
            resultFragment = ExportResultFragment.newInstance(fullPath);

            // Initialize the transaction
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.fragment, resultFragment);
            // Commit the transaction
            ft.commit();

            // Pressing the button now raises currentTab to 3, and the else branch below then
            // finishes the activity.
            nextButton.setText(getResources().getString(R.string.finish));
            cancelButton.setVisibility(View.GONE);
        } else {
            finish();
        }

        // Three segments, one per step, with progress currentTab + 1. For example, step 1 fills 2
        // of the 3 segments.
        LevelBarDrawable drawable = new LevelBarDrawable(getResources().getColor(R.color.floating_action_button_color), getResources().getColor(R.color.light_gray), 3);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setProgressDrawable(drawable);
        progressBar.setMax(3);
        progressBar.setProgress(currentTab + 1);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fragments are stored only while attached to this activity, because putFragment needs
        // a fragment held by this activity's FragmentManager.
        outState.putInt("ctab", currentTab);
        outState.putString("passes", password);
        outState.putString("hints", hint);
        outState.putString("dir", directory);
        outState.putString("fullpath", fullPath);
        outState.putString("result", result);
        outState.putString("errorcode", errorCode);

        // Store reference to fragments, so when recreating they can be recreated
        // Save file chooser dialog state
        if (fileNameDialog != null && fileNameDialog.getActivity() == this)
            getSupportFragmentManager().putFragment(outState, "sfdialog", fileNameDialog);

        // Save the password fragment
        if (passwordFragment != null && passwordFragment.getActivity() == this)
            getSupportFragmentManager().putFragment(outState, "s2fragment", passwordFragment);
    }


    /**
     * Show the FileNameDialog
     */
    private void showFileNameDialog() {
        String dir = "";
        String default_filename = "Sim_Entries.cfm";
        // When no path has been chosen yet, the dialog opens with an empty directory and the
        // default name.
        if (fullPath != null && !fullPath.equals("")) {
            File f = new File(fullPath);
            dir = f.getParent();
            // A path without a parent directory gives null
            if (dir == null) dir = "";
            // Skips the separator after the parent. For example, "/sdcard/Export/a.cfm" gives dir
            // "/sdcard/Export" and the filename "a.cfm".
            default_filename = fullPath.substring(dir.length() + 1);
        }

        fileNameDialog = FileSelectDialog.newInstance(1, default_filename, dir);
        fileNameDialog.show(getSupportFragmentManager(), "export");
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Next first validates the current step and returns early, leaving currentTab unchanged,
        // if the step is incomplete.
        if (id == R.id.next) {
            if (currentTab == 0) {
                if (!pathFragment.validatePath()) return;
            } else if (currentTab == 1) {
                if (!passwordFragment.validateInput()) return;
                //Do the export when the next button is pressed on step 2
                password = passwordFragment.getPassword();
                hint = passwordFragment.getHint();

                // Stay on this page if the export fails
                try {
                    // The export runs only here, on leaving step 1. On an IOException the error
                    // dialog appears and the wizard stays on the password step.
                    result = exportFile(password, hint, fullPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorCode = e.toString();
                    result = "";
                    ExportErrorDialog dialog = ExportErrorDialog.newInstance(errorCode);
                    dialog.show(getSupportFragmentManager(), "ExportActivity3");
                    return;
                }
            }
            currentTab++;
        } else if (id == R.id.cancel) {
            // Cancel on step 0 gives -1, which makes showStep finish the activity.
            currentTab--;
        }

        // Passing false rebuilds the password fragment when step 1 is entered.
        showStep(false);

    }


    @Override
    public void onBackPressed() {
        // Back is ignored on the result step. On step 0 it drops to -1 and ends the wizard.
        if (currentTab < 2) {
            currentTab--;
            showStep(false);
        }
    }


    /**
     * The directory of the last selected file, kept only so that it survives recreation.
     */
    protected String directory;

    /**
     * Callback function of the FileSelectDialog
     *
     * @param dir      The selected or default saved file directory on internal or external memory
     * @param filename The selected or default saved filename
     */
    @Override
    public void onFileSelected(String dir, String filename) {
        // Joins the parts with "/". For example, "/sdcard/Export" and "a.cfm" give
        // "/sdcard/Export/a.cfm".
        fullPath = dir + "/" + filename;
        directory = dir;

        // Update the path in the Fragment
        pathFragment.setPath(fullPath);
    }


    @Override
    public void requestDirectory() {
        // Request write permission if it has not been granted, else show the dialog
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The dialog opens only after the permission result arrives in
            // onRequestPermissionsResult.
            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
            return;
        }
        showFileNameDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked. Only the first result matters because only one
        // permission is requested, and a denial leaves the wizard unchanged.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showFileNameDialog();
        }
    }


    /**
     * Function exports the files
     */
    private String exportFile(String password, String hint, String path) throws IOException {
        Log.d("ExportActivity3", "Begin Export");

        // Any IOException from this method propagates to onClick, which shows it in
        // ExportErrorDialog.
        LocationDbHelper database = LocationDbHelper.getInstanceLenient(this);

        List<ItemTitle> titles = database.getMasterSims();
        List<List<LocationItem>> masterList = new ArrayList<List<LocationItem>>();

        for (ItemTitle t : titles) {
            // Items are added in the same order as titles, so masterList.get(i) holds the items of
            // titles.get(i).
            masterList.add(database.getItemsForSim(t.getSimNo()));
        }

        ReadSaveFile file = new ReadSaveFile(path);
        ReadSaveFile.Out fileOut = file.createOut();
        Log.d("ExportActivity3", "Hint= " + hint);
        fileOut.save(password, hint, titles, masterList);

        // Returns the path reported by the writer rather than the path it was given.
        return fileOut.getPath();
    }


    /**
     * When a new folder is created, navigate to inside the new folder
     *
     * @param path the created folder
     */

    @Override
    public void onFolderCreated(String path) {
        // Depends on fileNameDialog having been set by showFileNameDialog or restored in onCreate.
        fileNameDialog.navigateTo(path);
    }


}
