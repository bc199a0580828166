/*
 * Runs a two-step import wizard: step 0 picks a save file, step 1 reports the result, and any
 * other step finishes the activity. The next button reads the file and stores its locations and
 * item titles in the ImportApplication. It then syncs them into LocationDbHelper. The flow detours
 * through a password dialog when the file is locked and through a conflict dialog when stored
 * items changed. Those dialogs call back into onPasswordEntered and onConflictChoice, which resume
 * the same sequence. step, filePath and password are saved across recreation, so the wizard
 * reopens where it was.
 */
package com.lanrario.callmanager.manageall.importexport.import2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.levelbar.LevelBarDrawable;
import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manageall.ItemTitle;
import com.lanrario.callmanager.manageall.importexport.FileSelectDialog;
import com.lanrario.callmanager.manageall.importexport.ImportApplication;
import com.lanrario.callmanager.manageall.importexport.ReadSaveFile;
import com.lanrario.callmanager.util.AppUtils;

import java.io.IOException;
import java.util.List;

/**
 * Activity Class for Import Settings.
 */
public class ImportActivity3 extends android.support.v7.app.AppCompatActivity implements
        View.OnClickListener,
        FileSelectDialog.OnFileSelectListener,
        PasswordDialogFragment.PasswordDialogListener,
        ConflictDialogFragment.ConflictDialogListener {

    private static final String TAG = null;

    private ImportApplication app;
    /**
     * Index of the shown page: 0 is the file picker and 1 is the result. showStep finishes the
     * activity for any other value, such as -1 after cancel.
     */
    private int step;
    private FilePickerFragment filePickerFragment;
    private ImportResultFragment resultFragment;
    /**
     * Taken from the launching intent's data when the activity is opened with a file, otherwise
     * null until onFileSelected sets it.
     */
    private String filePath; //full path
    /**
     * Empty means no password has been tried yet, and readSaveFile passes this to
     * PasswordException. onFileSelected clears it when the file changes.
     */
    private String password = "";
    /**
     * Filled by readSaveFile from the file when the password check fails, then passed to the
     * password dialog.
     */
    private String hint;

    private Button nextButton, cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Intent intent = getIntent();

            // A launch with no data makes getData return null. The exception is swallowed so the
            // picker starts empty.
            try {
                filePath = intent.getData().getPath();
            } catch (NullPointerException e) {
                //started without a file
            }

        } else {
            // Restores what onSaveInstanceState wrote, so these keys must match the ones used
            // there.
            filePath = savedInstanceState.getString("dir");
            step = savedInstanceState.getInt("ctab");
            password = savedInstanceState.getString("pass");
        }

        AppUtils.applyLanguage(this);
        setTitle(getResources().getString(R.string.import_app_name));
        setContentView(R.layout.setupfragment);
        
        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        app = (ImportApplication) getApplication();
        // Runs after the buttons are found because showStep changes their text and visibility on
        // step 1.
        showStep(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("ctab", step);
        outState.putString("dir", filePath);
        outState.putString("pass", password);
    }

    private void showStep(boolean isFirstStep) {

        // Each call replaces the content fragment, so the picker or result page is rebuilt from
        // filePath.
        if (step == 0) {
            filePickerFragment = FilePickerFragment.newInstance(filePath);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.replace(R.id.fragment, filePickerFragment);
            ft.commit();

        } else if (step == 1) {
            // The result page shows this file path beneath its imported message.
            resultFragment = ImportResultFragment.newInstance(filePath);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.fragment, resultFragment);
            ft.commit();

            nextButton.setText(getResources().getString(R.string.finish));
            cancelButton.setVisibility(View.GONE);
            // Reaching the result page reports success to the caller, whether the user then
            // presses finish or leaves.
            setResult(RESULT_OK, new Intent());

        } else {
            // Reached when step is negative after cancel or back, or 2 after next on the result
            // page.
            finish();
        }

        // Two segments: progress step+1 fills one on the picker and both on the result page.
        LevelBarDrawable bar = new LevelBarDrawable(
                getResources().getColor(R.color.floating_action_button_color),
                getResources().getColor(R.color.light_gray),
                2);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setProgressDrawable(bar);
        progressBar.setMax(2);
        progressBar.setProgress(step + 1);
    }

    @Override
    public void onBackPressed() {
        // Back only acts on the picker page, where step becomes -1 and the activity finishes. On
        // the result page it is ignored.
        if (step < 1) {
            step--;
            showStep(false);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.next:
                // On the picker page, Next moves on only after the file is read and synced. Each
                // failure returns before step changes.
                if (step == 0) {
                    if (filePickerFragment.isFileSelected()) {
                        try{
                            readSaveFile();
                            final LocationDbHelper dbh = LocationDbHelper.
                                    getInstanceLenient(this);
                            // When stored items differ, syncing waits for onConflictChoice, which
                            // also advances the step.
                            if(dbh.hasChangedItems(app.getItemTitles(), app.getLocations())){
                                ConflictDialogFragment dialogFragment = new ConflictDialogFragment();
                                dialogFragment.show(getSupportFragmentManager(), "");
                                return; //do not proceed
                            }else{
                                // Called with false, the same value the conflict dialog's keep
                                // button would give.
                                dbh.syncItems(app.getItemTitles(), app.getLocations(),
                                        false);
                            }
                        }catch(IOException e){
                            e.printStackTrace();
                            ErrorDialogFragment.newInstance(e.toString())
                                    .show(getSupportFragmentManager(), "ImportActivity");
                            return; //do not proceed to next step
                        }catch(ClassNotFoundException e){
                            e.printStackTrace();
                            ErrorDialogFragment.newInstance(e.toString())
                                    .show(getSupportFragmentManager(), "ImportActivity");
                            return; //do not proceed to next step
                        }catch (PasswordException e) {
                            e.printStackTrace();
                            // The file is locked or the password is wrong, so the user is asked
                            // for one and shown the file's hint. onPasswordEntered resumes the
                            // import.
                            PasswordDialogFragment.newInstance(password, hint)
                                    .show(getSupportFragmentManager(), "ImportActivity");
                            return; //do not proceed to next step
                        }
                        step++;
                    } else {
                        return; // do not proceed till  file selected.
                    }
                }else{
                    // On the result page, Next gives step 2, which finishes the activity.
                    step++;
                }

        break;
            case R.id.cancel:
                // Cancel is visible only on the picker page, so this gives -1 and showStep
                // finishes the activity.
                step--;
                break;
            default:
        }
        showStep(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any grant reopens the picker so the user need not press the button again, without
        // advancing the wizard.
        if(grantResults.length >0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED && filePickerFragment != null){

            filePickerFragment.reopenFilePicker();
            //do not proceed automatically
        }
    }

    public void readSaveFile()
            throws PasswordException, IOException, ClassNotFoundException{

        ReadSaveFile.In in = null;
        // The reader is closed on every path, including a wrong password, before the exception
        // propagates.
        try{
            in = (new ReadSaveFile(filePath)).new In();
            if(!in.isPasswordCorrect(password)){
                hint = in.getHint();
                // Carries whether no password had been tried yet, telling a first prompt apart
                // from a failed retry.
                throw new PasswordException(password.equals(""));
            }
            in.read(password);

        }finally{
            if(in !=null){
                try {
                    in.close();
                }catch(IOException e){
                    e.printStackTrace(); //Fail to close is not a big deal.
                }
            }
        }

        Log.d("ImportActivity", "successfully read file");
        // Reached only after a successful read. The results go into ImportApplication, where the
        // sync calls pick them up.
        final List<List<LocationItem>> locations = in.getLocations();
        final List<ItemTitle> sims= in.getSims();
        app.setLocations(locations);
        app.setItemTitles(sims);
    }

    @Override
    public void onConflictChoice(boolean isOverwrite){
        final LocationDbHelper dbh = LocationDbHelper.getInstanceLenient(this);
        // The overwrite-or-keep choice decides how syncItems treats stored items that differ. The
        // wizard then moves to the result page.
        dbh.syncItems(app.getItemTitles(), app.getLocations(), isOverwrite);
        step++;
        showStep(false);
    }

    @Override
    public void onFileSelected(String path, String filename){
        final String newFullPath = path + "/" + filename;
        // Choosing a different file clears the password so the old one is not tried against the
        // new file. Reselecting the same file keeps it.
        if(filePath == null || filePath.equals(newFullPath)){
            //first time or unchanged
        }else{
            password = ""; //If changed, reset password.
        }
        filePath = newFullPath;
        filePickerFragment.setPath(filePath);
    }



    @Override
    public void onPasswordEntered(String pass){
        // Stored before reading, so on failure the dialog receives this attempt and shows the
        // wrong-password notice.
        password = pass;
        try{
            readSaveFile();
        }catch(IOException e){
            e.printStackTrace();
            ErrorDialogFragment.newInstance(e.toString()).show(getSupportFragmentManager(), "ImportActivity");
            return; //stay on password screen
        }catch(ClassNotFoundException e){
            e.printStackTrace();
            ErrorDialogFragment.newInstance(e.toString()).show(getSupportFragmentManager(), "ImportActivity");
            return; //stay on password screen
        }catch(PasswordException e){
            e.printStackTrace();
            PasswordDialogFragment.newInstance(password, hint).show(getSupportFragmentManager(), "ImportActivity");
            return; //stay on password screen
        }

        final LocationDbHelper dbh = LocationDbHelper.
                getInstanceLenient(this);
        // Same conflict check as the Next button, so both paths end in onConflictChoice or a
        // direct sync.
        if(dbh.hasChangedItems(app.getItemTitles(), app.getLocations())){
            ConflictDialogFragment dialogFragment = new ConflictDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "");

            return; //step will be incremented when onConflictChoice called back
        }

        dbh.syncItems(app.getItemTitles(), app.getLocations(), false);
        step++;
        showStep(false);
    }

}
