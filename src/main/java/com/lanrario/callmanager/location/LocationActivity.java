/*
 * Edits one location rule and saves it to the location database, then returns the result to the
 * calling activity. A rule is an event (connect, disconnect or boot) with an optional forwarding
 * number and an enabled flag. onCreate reads the item ID from the intent, loads or builds the
 * item, and shows the nickname, SSID and MAC fields only for connect events. The spinner shows or
 * hides the phone row, and the contacts picker fills it. saveChanges validates the fields, rejects
 * duplicates, writes to the database and finishes with RESULT_OK.
 */
package com.lanrario.callmanager.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrario.callmanager.DateUtils;
import com.lanrario.callmanager.R;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.phonestate.PhoneStateReceiver;
import com.lanrario.callmanager.util.AppUtils;

public class LocationActivity extends AppCompatActivity implements OnItemSelectedListener {
	
	private LocationDbHelper database;
	private int itemId;
	private LocationItem item;
	private Spinner actionSpinner;
	private RelativeLayout phoneRow;
	private EditText phoneEditText;
	private ImageButton loadContactsButton;
	private EditText nicknameEditText;
	private EditText ssidEditText;
	private EditText macEditText;
	private CheckBox enabledCheckBox;
	
	private boolean changed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyLanguage(this);
		setContentView(R.layout.activity_location);
		
		Intent i = getIntent();
		
		// -1 is the sentinel for a missing extra; 0 is a valid ID and means a new item is being
		// created.
		itemId = i.getIntExtra(LocationItem.ID, -1);
		if (itemId == -1) {
			throw new IllegalArgumentException("LocationActivity is not started properly." + 
											   "Did you forget to pass the item ID?");
		}
		
		Log.d("LocationActivity", "Item id = " + itemId);
		
		// A null helper is treated as a missing READ_PHONE_STATE permission. The activity cancels
		// with a "reason" extra and returns before any view is touched.
		database = LocationDbHelper.getInstance(this);
		if (database == null) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("reason", "READ_PHONE_STATE permission is off");
			setResult(RESULT_CANCELED, returnIntent);
			this.finish();
			return;
		} else if (database.getSimSerial() == null) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("reason", "No sim is detected");
			setResult(RESULT_CANCELED, returnIntent);
			this.finish();
		}

		if (itemId == 0) {
			if (i.hasExtra("wifi") && i.hasExtra("mac")) {
				// New items are always connect events, enabled (1), with no forwarding number, so
				// the spinner starts on position 1.
				item = new LocationItem(0, "connect", null, i.getStringExtra("wifi"), i.getStringExtra("mac"), null, null, 1);
			} else {
				item = new LocationItem(0, "connect", null, null, null, null, null, 1);
			}
		} else {
			item = database.getItemById(itemId);
		}
		
		TextView text = (TextView)findViewById(R.id.actions);
		
		// Only the connect branch binds the nickname, SSID and MAC views; saveChanges reads those
		// views only for connect events, so the other events never touch them.
		String event = item.getEvent();
		if (event.equals("disconnect")) {
        	setTitle(getResources().getString(R.string.disconnect));
        	text.setText(getResources().getString(R.string.disconnect_wifi));
		} else if (event.equals("boot")) {
			setTitle(getResources().getString(R.string.boot));
			text.setText(getResources().getString(R.string.boot_long));
		} else if (event.equals("connect")) {
			if (itemId == 0) {
				setTitle(getResources().getString(R.string.new_location));
			} else {
				setTitle(item.getName());
			}
			text.setText(getResources().getString(R.string.connect_wifi));
			RelativeLayout networkLayout = (RelativeLayout)findViewById(R.id.network_layout);
			networkLayout.setVisibility(View.VISIBLE);
			
			nicknameEditText = (EditText)findViewById(R.id.nickname_edittext);
			nicknameEditText.setText(item.getName());
			
			ssidEditText = (EditText)findViewById(R.id.ssid_edittext);
			ssidEditText.setText(item.getSSID());
			
			macEditText = (EditText)findViewById(R.id.mac_edittext);
			macEditText.setText(item.getMAC());
			// Appends a colon when the text grows to length 2, 5, 8, 11 or 14. Typing "a" then "b"
			// gives "ab:". The append fires this watcher again, but the new length leaves a
			// remainder of 0 when divided by 3, so no second colon is added. Deleting never adds
			// one, because lastLength must be shorter than the current text.
			macEditText.addTextChangedListener(new TextWatcher() {
				
				int lastLength = 0;
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					lastLength = macEditText.getText().toString().length();
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable s) {
					String currentText = macEditText.getText().toString();
					if (currentText.length() < 17 && (currentText.length() % 3 == 2) && lastLength < currentText.length()) {
						macEditText.append(":");
					}
				}
			});
			
			// The auto-detect row is shown only when creating a new item.
			if (itemId == 0) {
				RelativeLayout row = (RelativeLayout)findViewById(R.id.detect_row);
				row.setVisibility(View.VISIBLE);
			}
		}
		
		
		actionSpinner = (Spinner)findViewById(R.id.action_spinner);
		
		phoneRow = (RelativeLayout)findViewById(R.id.phone_rowlayout);
		phoneEditText = (EditText)findViewById(R.id.phone_edittext);
		loadContactsButton = (ImageButton)findViewById(R.id.load_contacts);
		
        String forward_to = item.getForwardTo();
        // Position 0 forwards to a number and position 1 cancels forwarding; onItemSelected and
        // saveChanges read the same positions.
        if (forward_to == null) {
        	actionSpinner.setSelection(1);
        	phoneRow.setVisibility(View.GONE);
        } else {
        	actionSpinner.setSelection(0);
        	phoneRow.setVisibility(View.VISIBLE);
        	phoneEditText.setText(forward_to);
        }
		actionSpinner.setOnItemSelectedListener(this);
		
		enabledCheckBox = (CheckBox)findViewById(R.id.enable_checkBox);
		enabledCheckBox.setChecked(item.getEnabledBoolean());
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		if (database != null) {
			database.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_confirm, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_cancel:
				onBackPressed();
				break;
			
			case R.id.menu_save:
				saveChanges();
				break;
		}
		
		return true;
	}
	
	/**
	 * Copies the SSID and BSSID of the current Wi-Fi connection into the fields. WifiInfo returns
	 * the SSID wrapped in double quotes when it decodes as UTF-8, so the quotes can end up in the
	 * text field.
	 */
	public void auto_detect(View v) {
		if (PhoneStateReceiver.isWifiConnected(this)) {
			WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			String ssid = info.getSSID(); 
			String mac = info.getBSSID();
			ssidEditText.setText(ssid);
			macEditText.setText(mac);
		} else {
			Toast.makeText(this, getResources().getString(R.string.detect_error), Toast.LENGTH_SHORT).show();
		}
	}

	public void loadContacts(View v) {
		if (v == loadContactsButton) {
			// Request code 0 is the one onActivityResult matches to read the chosen number.
			startActivityForResult(new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI), 0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Takes the NUMBER column from the first row of the picked phone entry and puts it in the
		// phone field.
		if (resultCode == Activity.RESULT_OK && requestCode == 0) {
			Uri uriContact = data.getData();
			Cursor cursor = getContentResolver().query(uriContact, null, null, null, null);
			cursor.moveToFirst();
			
			int numberColumn = cursor.getColumnIndex(Phone.NUMBER);
			String number = cursor.getString(numberColumn);
			cursor.close();
			phoneEditText.setText(number);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The cancel menu item also goes through here, so backing out either way shows the "not
		// saved" toast. saveChanges calls finish() directly and so skips it.
		Toast.makeText(this, getResources().getString(R.string.changes_not_saved), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int selected,
			long id) {
		switch (selected) {
			case 0:
				phoneRow.setVisibility(View.VISIBLE);
				// Switching back to forwarding restores the stored number when there is one;
				// otherwise whatever is already typed stays.
				String forward_to = item.getForwardTo();
				if (forward_to != null) {
					phoneEditText.setText(forward_to);
				}
				break;
				
			case 1:
				phoneRow.setVisibility(View.GONE);
				break;
		}
	}

	public void saveChanges() {
		Log.d("LocationActivity", "onConfirm");
		
		if (item.getEvent().equals("connect")) {
			String nickname = nicknameEditText.getText().toString();
			String ssid = ssidEditText.getText().toString();
			String mac = macEditText.getText().toString();
			
			// An empty or whitespace-only SSID or MAC stops the save with a toast.
			if (ssid.trim().equals("") || mac.trim().equals("")) {
				Toast.makeText(this, getResources().getString(R.string.cannot_empty), Toast.LENGTH_SHORT).show();
				return;
			}
			
			//check mac valid
			char[] chars = mac.toCharArray();
			boolean valid = true;

			// A valid MAC is exactly 17 characters: six hex pairs in either letter case, with
			// colons at indices 2, 5, 8, 11 and 14, such as "0A:1b:2C:3d:4E:5f".
			if (chars.length != 17) {
				valid = false;
			} else {
				for (int i = 0; i < chars.length; i++) {
					if (i%3 == 2) {
						if (chars[i] != ':') {
							valid = false;
						}
					} else {
						if (chars[i] < 'a' || chars[i] > 'f') {
							if (chars[i] < 'A' || chars[i] > 'F') {
								if (chars[i] < '0' || chars[i] > '9') {
									valid = false;
								}
							}
						}
					}
				}
			}
			
			if (!valid) {
			    //show invalid
			    Toast.makeText(this, getResources().getString(R.string.mac_invalid), Toast.LENGTH_SHORT).show();
			    return;
			} else {
			
				item.setName(nickname);
				item.setSSID(ssid);
				item.setMAC(mac);
			}
		}
		
		if (actionSpinner.getSelectedItemPosition() == 1) {
			item.setForwardTo(null);
		} else {
			String phone = phoneEditText.getText().toString();
			// Spaces are removed before the format check, so "+12 345 678" is checked and stored
			// as "+12345678".
			phone = phone.replaceAll(" ", "");
			if (!PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
				Toast.makeText(this, getResources().getString(R.string.forw_to_empty), Toast.LENGTH_SHORT).show();
				return;
			}
			item.setForwardTo(phone);
		}
		// The item is changed in memory before the duplicate checks below, so a rejected save
		// still leaves the edited values on it.
		item.setUpdated(DateUtils.currentDateString());
		item.setEnabled(enabledCheckBox.isChecked());
		
		//Send back result
		Intent data = new Intent();
		// is_new stays false unless a new item is inserted.
		data.putExtra("is_new", false);
		// For a new item, a row found with the same event, SSID and MAC blocks the insert. An
		// existing item is checked with isDuplicate, which is also passed itemId.
		if (item.getID() == 0) {
			//a new item - don't insert duplicates
			if (database.findItem(item.getEvent(), item.getSSID(), item.getMAC()) != null) {
				//exists a same item - cannot be inserted
				Toast.makeText(this, getResources().getString(R.string.same_exists), Toast.LENGTH_SHORT).show();
				return;
			}
			
			database.insertItems(new LocationItem[] { item });
			data.putExtra("is_new", true);
			// The phone extra is sent only for new items and is null when the rule does not
			// forward.
			data.putExtra("phone", item.getForwardTo());
		} else {
			//existing item
			//Check if changes are duplicated
			if (database.isDuplicate(itemId, item.getEvent(), item.getSSID(), item.getMAC())) {
				Toast.makeText(this, getResources().getString(R.string.same_exists), Toast.LENGTH_SHORT).show();
				return;
			}

			database.updateItem(item);
		}
		setResult(RESULT_OK, data);
		finish();
	}
	
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) { }
}
