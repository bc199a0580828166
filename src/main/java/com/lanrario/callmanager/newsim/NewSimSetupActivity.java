/*
 * Collects four dial codes for the current SIM: the activation prefix and suffix, the deactivation
 * prefix and the balance-check code. saveSettings validates them in order, stores them with
 * LocationDbHelper.initSim, then starts MainActivity3 in a new cleared task. The import button
 * opens ImportSimActivity instead, and that screen handles the navigation to MainActivity3 when it
 * completes. The reset methods put default values back into the fields.
 */
package com.lanrario.callmanager.newsim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanrario.callmanager.MainActivity3;
import com.lanrario.callmanager.R;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.util.AppUtils;

public class NewSimSetupActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText actPrefix, actSuffix, deactPrefix, checkBalPrefix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyLanguage(this);
        setContentView(R.layout.activity_newsimsetup);

        Button importSettings = (Button)findViewById(R.id.import_sim);
        importSettings.setOnClickListener(this);
        actPrefix = (EditText)findViewById(R.id.act_prefix);
        actSuffix = (EditText)findViewById(R.id.act_suffix);
        deactPrefix = (EditText)findViewById(R.id.deact_prefix);
        checkBalPrefix = (EditText)findViewById(R.id.checkbal_prefix);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_confirm, menu);
        menu.removeItem(R.id.menu_cancel);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            onBackPressed();
        }else if (i == R.id.menu_save) {
            saveSettings();
        }
        return true;
    }

    /**
     * Fields are checked in screen order. The first invalid one shows a toast and stops, so later
     * fields are not checked. Only the activation suffix may be empty.
     */
    public void saveSettings() {
        String act_num = actPrefix.getText().toString();
        if (!validateCode(act_num, false)) return;
        String act_end_num = actSuffix.getText().toString();
        if (!validateCode(act_end_num, true)) return;
        String deact_num = deactPrefix.getText().toString();
        if (!validateCode(deact_num, false)) return;
        String checkbal_num = checkBalPrefix.getText().toString();
        if (!validateBalanceCode(checkbal_num)) return;

        LocationDbHelper db = LocationDbHelper.getInstance(this);
        // With no database or no SIM serial, the screen closes without saving anything and without
        // navigating.
        if (db==null || db.getSimSerial()==null) {
            finish();
            return;
        }

        // The balance code comes first, then the activation prefix, the suffix and the
        // deactivation prefix.
        db.initSim(checkbal_num,act_num,act_end_num,deact_num);

        setResult(RESULT_OK,new Intent());
        Intent intent = new Intent(this, MainActivity3.class);
        intent.putExtra("start",0);
        intent.putExtra("setupfirst",true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Empty input passes only when emptyok is true. Otherwise every character must be a 12-key
     * symbol (0-9, * or #). Example: "*21*" passes, while "*21*+" fails at '+'.
     */
    private boolean validateCode(String code, boolean emptyok) {
        if (!emptyok && code.equals("")) {
            Toast.makeText(this, getResources().getString(R.string.must_phone), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            for (int i=0;i<code.length();i++) {
                if (!PhoneNumberUtils.is12Key(code.charAt(i))) {
                    Toast.makeText(this, getResources().getString(R.string.must_phone), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Same check as validateCode with an empty value always rejected, but it shows the
     * balance-specific message.
     */
    private boolean validateBalanceCode(String code) {
        if (code.equals("")) {
            Toast.makeText(this, getResources().getString(R.string.checkbal_must_phone), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            for (int i=0;i<code.length();i++) {
                if (!PhoneNumberUtils.is12Key(code.charAt(i))) {
                    Toast.makeText(this, getResources().getString(R.string.checkbal_must_phone), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * A public method taking one View is the shape Android accepts for a layout android:onClick
     * handler.
     */
    public void resetActCode(View view) {
        actPrefix.setText("**21*");
        actSuffix.setText("#");
    }

    public void resetDeactCode(View view) {
        deactPrefix.setText("##21#");
    }

    public void resetCheckBalCode(View view) {
        checkBalPrefix.setText("*109#");
    }

    @Override
    public void onClick(View view) {
        // Request code 1. ImportSimActivity itself starts MainActivity3 in a cleared task when it
        // finishes successfully.
        if (view.getId()==R.id.import_sim) startActivityForResult(new Intent(this,ImportSimActivity.class),1);
    }
}
