/*
 * Lets the user view and edit three dial codes stored in the current SIM's record: an activation
 * prefix, an activation suffix and a deactivation prefix. onCreate loads that record through
 * LocationDbHelper and fills the fields, reporting any failure with an event and a dialog. The
 * reset methods, wired to views, put default text back without saving. The save menu item runs
 * each field through isValidCode, writes the codes into the same loaded record, persists it and
 * finishes with RESULT_OK.
 */
package com.lanrario.callmanager.setup.other.forwcode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.e.OpenFailAltDialog;
import com.lanrario.callmanager.e.OpenFailDialog;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manageall.ItemTitle;
import com.lanrario.callmanager.manageall.importexport.ImportApplication;
import com.lanrario.callmanager.util.AppUtils;

public class ForwCodeActivity extends AppCompatActivity {
    private EditText actPrefix;
    private EditText actSuffix;
    private EditText deactPrefix;
    /**
     * Obtained in onCreate and used again by saveCodes to persist the edited record.
     */
    private LocationDbHelper ldbHelper;
    /**
     * Record loaded in onCreate; saveCodes writes the edited codes into this same object before
     * passing it to updateMasterSim.
     */
    private ItemTitle simTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyLanguage(this);
        setContentView(R.layout.activity_forw_code);
        setTitle(getResources().getString(R.string.forw_code_app_name));

        actPrefix = (EditText) findViewById(R.id.act_prefix);

        ldbHelper = LocationDbHelper.getInstance(this);
        // Showing the dialog does not end onCreate: the try block below still runs, and any
        // exception it throws is reported and shown as a second dialog.
        if (ldbHelper == null || ldbHelper.getSimSerial() == null) {
            ImportApplication.getInstance().sendEvent("ForwCodeActivity", "OnCreate",
                    "ldbhelper == null || ldbhelper.getCurrentSim() == null");
            OpenFailDialog newFragment = new OpenFailDialog();
            newFragment.show(getSupportFragmentManager(), "OpenFail1");
        }

        try {
            simTitle = ldbHelper.getMasterSim(ldbHelper.getSimSerial());
            actPrefix.setText(simTitle.getCallAct1());

            // The suffix and deactivation fields are looked up inside the try, so if loading the
            // record throws first they stay unassigned.
            actSuffix = (EditText) findViewById(R.id.act_suffix);
            actSuffix.setText(simTitle.getCallAct2());

            deactPrefix = (EditText) findViewById(R.id.deact_prefix);
            deactPrefix.setText(simTitle.getCallDeact());
        } catch (Exception e) {
            ImportApplication.getInstance().sendEvent("ForwCodeActivity", "OnCreate",
                    "Exception at \"ldbhelper.getSimTitle(\""
                            + (ldbHelper == null ? null : ldbHelper.getSimSerial()) + "\"):" + e.toString());
            OpenFailAltDialog newFragment = new OpenFailAltDialog();
            newFragment.show(getSupportFragmentManager(), "OpenFail2");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_save:
                saveCodes();
                break;
            case R.id.menu_cancel:
                onBackPressed();
                break;
        }
        // True is returned for every item, including ids the switch does not handle.
        return true;
    }

    /**
     * Takes a View so a layout can call it; restores the default activation prefix and suffix in
     * the fields only, without saving.
     */
    public void resetActCode(View view) {
        actPrefix.setText("**21*");
        actSuffix.setText("#");
    }

    public void resetDeactCode(View view) {
        deactPrefix.setText("##21#");
    }

    /**
     * Checks run in field order and stop at the first invalid one, which shows a toast and leaves
     * the record unsaved; only the suffix may be empty.
     */
    public void saveCodes() {
        //check all text fields are valid
        String cAct1 = actPrefix.getText().toString();
        if (!isValidCode(cAct1, false)) return;

        String cAct2 = actSuffix.getText().toString();
        if (!isValidCode(cAct2, true)) return;

        String cDeact = deactPrefix.getText().toString();
        if (!isValidCode(cDeact, false)) return;

        // Reached only when all three codes pass; they go into the loaded record, which
        // updateMasterSim then persists.
        simTitle.setCallAct1(cAct1);
        simTitle.setCallAct2(cAct2);
        simTitle.setCallDeact(cDeact);
        ldbHelper.updateMasterSim(simTitle);

        // An empty intent with RESULT_OK tells the calling screen the codes were saved.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    // A code may only hold dial-pad characters; empty is allowed only when allowEmpty is set
    private boolean isValidCode(String code, boolean allowEmpty) {
        // For example, an empty prefix is rejected here, while an empty suffix skips the loop
        // below and returns true.
        if (!allowEmpty) {
            if (code.equals("")) {
                Toast.makeText(this, getResources().getString(R.string.must_phone), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // is12Key accepts only digits, '*' and '#', so "*5#" passes while "12a" is rejected at
        // 'a'.
        for (int i = 0; i < code.length(); i++) {
            if (!PhoneNumberUtils.is12Key(code.charAt(i))) {
                Toast.makeText(this, getResources().getString(R.string.must_phone), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }
}
