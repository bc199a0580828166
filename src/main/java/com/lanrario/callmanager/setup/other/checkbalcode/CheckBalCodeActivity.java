package com.lanrario.callmanager.setup.other.checkbalcode;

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
import com.lanrario.callmanager.e.OpenFailDialog;
import com.lanrario.callmanager.e.OpenFailAltDialog;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manageall.importexport.ImportApplication;
import com.lanrario.callmanager.util.AppUtils;

/**
 * Edits the balance check code stored for the current SIM
 */
public class CheckBalCodeActivity extends AppCompatActivity {
	
	// Database abstraction
	private LocationDbHelper simDatabase;
    // Called when activity is created
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyLanguage(this); // Select language...
		setContentView(R.layout.activity_check_balance);
		setTitle(getResources().getString(R.string.checkbal_code_app_name));
		
		simDatabase = LocationDbHelper.getInstance(this); // Initialize dbhelper
		
		// If dbhelper is not initialized properly, send an error report and notify the user
		if (simDatabase == null || simDatabase.getSimSerial() == null) {
			ImportApplication.getInstance().sendEvent("CheckBalCodeActivity", "OnCreate", "dbhelper == null || dbhelper.getCurrentSim() == null"); // Send error event
			new OpenFailDialog().show(getSupportFragmentManager(), "OpenFail1");
		}
		
		// Retrieve existing check balance prefix or code from DB
		try {
			// Reads the code stored for the current SIM serial. Any exception is reported as an
			// event and shown as a failure dialog instead of ending the activity.
			String code = simDatabase.getCheckBal(simDatabase.getSimSerial());
		    prefixField = (EditText) findViewById(R.id.checkbal_prefix);
		    prefixField.setText(code);
		} catch (Exception e) {
			ImportApplication.getInstance().sendEvent("CheckBalCodeActivity", "OnCreate", "Exception at \"dbhelper.getSimTitle(\"" + simDatabase.getSimSerial() + "\"):" + e.toString()); // Send error event
			new OpenFailAltDialog().show(getSupportFragmentManager(), "OpenFail2");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Puts the save icon on the Action Bar
		getMenuInflater().inflate(R.menu.menu_confirm, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle clicks on save and cancel options
		switch (item.getItemId()) {
			case R.id.menu_save:
				saveBalCode();
				break;
			case R.id.menu_cancel:
				onBackPressed(); break;
		}
		return true;
	}
	
	private EditText prefixField;
	/**
	 * Takes a View so it can be bound as a layout onClick handler. It only fills in *109# and
	 * saves nothing until the user chooses save.
	 */
	public void resetCheckBalCode(View button) {
		prefixField.setText("*109#");
	}
	
	// Saves changes
	public void saveBalCode() {
		String code = prefixField.getText().toString();
		// Input made only of whitespace counts as empty.
		if (code.trim().equals("")) { // If field is empty
			showPhoneError();
			return; // Do not exit activity
		}
		// Every character must be 0-9, * or #. Letters and "+" are rejected.
		for (int i=0; i<code.length(); i++) {
			if (!PhoneNumberUtils.is12Key(code.charAt(i))) { // If char at i is not a digit, #, or *
				showPhoneError();
				return; // Do not exit activity
			}
		}
					
		// Update, then exit
		simDatabase.setCheckBal(simDatabase.getSimSerial(), prefixField.getText().toString());
		// RESULT_OK tells the caller that a new code was written to the database.
		setResult(RESULT_OK, new Intent());
		finish(); // EXIT
	}
	
	private void showPhoneError() {
		Toast.makeText(this, getResources().getString(R.string.checkbal_must_phone),
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Layout onClick handler that returns RESULT_CANCELED without touching the database.
	 */
	public void onCancel(View button) {
		// Don't save anything and notify the parent activity
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
}
