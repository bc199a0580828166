/*
 * Lets the user edit three whole-number delays and open the step-counting screen. The delays are
 * stored in default shared preferences as "actdelay", "deactdelay" and "bootdelay". onCreate fills
 * the fields from the stored values, and onResume refreshes the step checkbox from "scount". save
 * checks all three values before writing any of them, then finishes with RESULT_OK. The cancel
 * action goes back without writing anything.
 */
package com.lanrario.callmanager.setup.other.delay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.util.AppUtils;

/**
 * Sets the timing variables of services
 */
public class ForwDelayActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyLanguage(this);
        setContentView(R.layout.activity_forw_delay);
        setTitle(getResources().getString(R.string.forw_delay_app_name));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        actDelayInput = (EditText) findViewById(R.id.act_sec);
        // When a key has never been saved, the fields show the defaults 8, 45 and 60.
        actDelayInput.setText(String.valueOf(prefs.getInt("actdelay", 8)));
        deactDelayInput = (EditText) findViewById(R.id.deact_sec);
        deactDelayInput.setText(String.valueOf(prefs.getInt("deactdelay", 45)));
        bootDelayInput = (EditText) findViewById(R.id.boot_sec);
        bootDelayInput.setText(String.valueOf(prefs.getInt("bootdelay", 60)));

        stepsCheckBox = (CheckBox) findViewById(R.id.steps_checkbox);
        stepsRow = (RelativeLayout) findViewById(R.id.steps_row);
        // Tapping the whole row opens StepsActivity, not just the checkbox. The listener is set
        // even without an accelerometer, so that screen can always be reached.
        stepsRow.setOnClickListener(this);

        // Disable steps if the device does not have an accelerometer
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Only the checkbox's enabled state and its label colour change here; its checked state is
        // set in onResume.
        if (sensorManager == null || sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            stepsCheckBox.setEnabled(false);
            TextView text = (TextView) findViewById(R.id.steps_text);
            text.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is read on every resume, so a change to "scount" made in StepsActivity shows as
        // soon as the user comes back.
        stepsCheckBox.setChecked(prefs.getBoolean("scount", false));
    }

    private SharedPreferences prefs;

    private EditText actDelayInput;
    private EditText deactDelayInput;
    private EditText bootDelayInput;

    private RelativeLayout stepsRow;
    private CheckBox stepsCheckBox;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm, menu);// Puts the save and cancel options on the Action Bar
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle clicks on save and cancel options
        switch (item.getItemId()) {
            case R.id.menu_save:
                save();
                break;
            case R.id.menu_cancel:
                onBackPressed();
                break;
        }
        return true;
    }

    public void save() {
        // Validate inputs
        int act, deact, boot;
        // Nothing is written unless all three fields parse: "" or "abc" fail in parseInt, "-3"
        // fails the sign check, and "0" is accepted.
        try {
            act = Integer.parseInt(actDelayInput.getText().toString());
            deact = Integer.parseInt(deactDelayInput.getText().toString());
            boot = Integer.parseInt(bootDelayInput.getText().toString());
            if (act < 0 || deact < 0 || boot < 0) { // Reject negative input
                throw (new IllegalArgumentException("At least 1 field is smaller than 0"));
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, getResources().getString(R.string.error_nve_int), Toast.LENGTH_SHORT).show();
            return;
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, getResources().getString(R.string.error_nve_int), Toast.LENGTH_SHORT).show();
            return;
        }

        // Save preferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("actdelay", act);
        editor.putInt("deactdelay", deact);
        editor.putInt("bootdelay", boot);
        // commit writes synchronously, so the values are stored before finish hands control back
        // to the caller.
        editor.commit();

        // Exit
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == stepsRow) {
            startActivity(new Intent(this, StepsActivity.class));
        }
    }

}
