/*
 * Configures step counting. A switch in a custom action bar stores the "scount" flag, and a seek
 * bar sets the ShakeDetector threshold, stored as "step_sen". While counting is on, the
 * accelerometer feeds the detector, and each onShake raises a counter shown on screen so the user
 * can test the sensitivity. The bar is inverted: thresholds from 7.0 to 17.0 map to progress 100
 * down to 0, so higher progress means a lower threshold. The sensor listener is registered in
 * onCreate or when the switch turns on, and unregistered when it turns off or in onDestroy.
 */
package com.lanrario.callmanager.setup.other.delay;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.callforwardserv.CallForwardService;
import com.lanrario.callmanager.d.ShakeDetector;
import com.lanrario.callmanager.d.ShakeListener;
import com.lanrario.callmanager.util.AppUtils;

/**
 * Preferences for configuring step counting
 * Sets seek bar sensitivity and whether step counting is enabled
 */
public class StepsActivity extends AppCompatActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ShakeListener {

	private TextView sensitivityLabel, lowSensitivityLabel, highSensitivityLabel,
					 sensitivityValue, stepsDetectedText;
	private SeekBar sensitivityBar;
	private RelativeLayout accLayout;
	private CompoundButton stepsSwitch;
	private SharedPreferences prefs;
	
	/**
	 * Counts steps seen since counting was last enabled on this screen; it goes back to 0 whenever
	 * counting is turned off.
	 */
	private int stepCount = 0;
	private SensorManager sensorManager;
	private ShakeDetector stepDetector;
	private Sensor stepSensor;

	// Called when activity is created
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyLanguage(this); // Select language...
		setContentView(R.layout.activity_steps_content);

		// Set up custom ActionBar
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    // The switch and its row live in this custom title view, so they are looked up on it
	    // rather than on the content layout.
	    View mActionBarView = inflater.inflate(R.layout.activity_steps_title, null);
	    ActionBar mActionBar = getSupportActionBar();
	    mActionBar.setDisplayShowCustomEnabled(true);
	    mActionBar.setCustomView(mActionBarView);
	    mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.light_blue)));
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		
		accLayout = (RelativeLayout) mActionBarView.findViewById(R.id.use_acc_layout2);
		stepsSwitch = (CompoundButton) mActionBarView.findViewById(R.id.compoundbutton);
		accLayout.setOnClickListener(this);
		lowSensitivityLabel = (TextView) findViewById(R.id.low_sensitivity);
		highSensitivityLabel = (TextView) findViewById(R.id.high_sensitivity);
		sensitivityLabel = (TextView) findViewById(R.id.sensitivity);
		sensitivityBar = (SeekBar) findViewById(R.id.acc_seekbar);
		stepsDetectedText = (TextView) findViewById(R.id.stepsdetected_tv);
		sensitivityValue = (TextView) findViewById(R.id.acc_seekbar_value);
		
		// Example: the default 11.0 becomes 110, stays inside 70..170, and gives progress 100 -
		// 110 + 70 = 60. A stored 5.0 would clamp to 70 and give progress 100.
		float sen = prefs.getFloat("step_sen", 11.0F) * 10; // Scale by a factor of 10 to preserve 1 dp
		// Clamp input to its range
		if (sen < 70.0F) {
			sen = 70.0F;
		} else if (sen > 170.0F) {
			sen = 170.0F;
		}
		sensitivityBar.setMax(100);
		sensitivityBar.setOnSeekBarChangeListener(this);
		sensitivityBar.setProgress(100 - (int) sen + 70); // Flip inverse
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		stepDetector = new ShakeDetector();
		stepDetector.addEarlyListener(this);
		// The clamped value is used here, so the detector starts within 7.0..17.0 even if the
		// stored value lay outside that range.
		stepDetector.setThreshold(sen/10); // Scale down to original range
		
		// Disable switch if the device does not have an accelerometer
		if (sensorManager == null || (stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) == null) {
			stepsSwitch.setEnabled(false);
			setCountingEnabled(false);
		} else {
			stepsSwitch.setOnCheckedChangeListener(this);
		}
		setCountingEnabled(prefs.getBoolean("scount", false));
		// Registration depends on the stored flag, not on the switch state.
		if (sensorManager != null && stepSensor != null && prefs.getBoolean("scount", false)){
			sensorManager.registerListener(stepDetector, stepSensor, SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Uses the same condition as the registration in onCreate, read again from preferences;
		// onCheckedChanged keeps that flag in step with the listener.
		if (sensorManager != null && stepSensor != null && prefs.getBoolean("scount", false)) {
			sensorManager.unregisterListener(stepDetector, stepSensor);
		}
	}

	/**
	 * Greys out or restores the sensitivity labels and bar. Turning counting off also hides and
	 * resets the step feedback and notifies CallForwardService through its static hook.
	 */
	private void setCountingEnabled(boolean enable) {
		stepsSwitch.setChecked(enable);
		if (enable) {
			sensitivityLabel.setTextColor(getResources().getColor(android.R.color.primary_text_light_nodisable));
			sensitivityValue.setTextColor(getResources().getColor(android.R.color.primary_text_light_nodisable));	
			highSensitivityLabel.setTextColor(getResources().getColor(android.R.color.primary_text_light_nodisable));
			lowSensitivityLabel.setTextColor(getResources().getColor(android.R.color.primary_text_light_nodisable));
			stepsDetectedText.setVisibility(View.VISIBLE);
		} else {
			sensitivityLabel.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
			sensitivityValue.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
			highSensitivityLabel.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
			lowSensitivityLabel.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
			stepsDetectedText.setVisibility(View.INVISIBLE);
			stepsDetectedText.setText(getResources().getString(R.string.shake_instruction));
			stepCount = 0;
			CallForwardService.onStepCountingDisabled();
		}
		sensitivityBar.setEnabled(enable);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// progress * 100 / 100 equals progress, so the label shows the bar position 0..100 as a
		// percentage.
		sensitivityValue.setText(String.valueOf(progress * 100 / 100)+ "%");
	}

	/**
	 * The threshold is saved only when the user lets go, not on every progress change. Example:
	 * progress 60 gives 100 - 60 + 70 = 110, then 11.0; progress 0 gives 17.0 and progress 100
	 * gives 7.0.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Scale value to between 7.0 and 17.0
		float sen = seekBar.getProgress();
		sen = 100 - sen + 70;
		sen /= 10f; // Scale down by a factor of 10
		prefs.edit().putFloat("step_sen", sen).commit();
		stepDetector.setThreshold(sen);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			super.onBackPressed();
		}
		return true;
	}

	@Override
	public void onShake() {
		stepCount++;
		String s;
		// The first step uses the singular string; later counts are put in front of the plural
		// one.
		if (stepCount == 1) {
			s = getResources().getString(R.string.step_detected);
		} else {
			s = stepCount + " " + getResources().getString(R.string.steps_detected);
		}
		stepsDetectedText.setText(s);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		setCountingEnabled(isChecked);
		// The flag is written before the listener changes, and onDestroy reads this value to
		// decide whether to unregister.
		prefs.edit().putBoolean("scount", isChecked).commit();
		if (isChecked) {
			sensorManager.registerListener(stepDetector, stepSensor, SensorManager.SENSOR_DELAY_UI);
		} else {
			sensorManager.unregisterListener(stepDetector, stepSensor);
		}
	}

	@Override
	public void onClick(View view) {
	}
	
}
