/*
 * Lets the user type or pick a phone number and asks CallForwardService to start manual forwarding
 * to it with zero delay. The cancel branch sends the same "start_forw" action with a null target
 * instead. onCreate wires the views and calls loadContacts. With READ_CONTACTS granted,
 * loadContacts fills the autocomplete list from getContactNumbers; otherwise it asks for the
 * permission, and onRequestPermissionsResult calls loadContacts again once it is granted. A
 * contact chosen in the picker is written into the same text field. afterTextChanged shows the
 * clear button only while that field holds non-blank text.
 */
package com.lanrario.callmanager.manual;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lanrario.callmanager.MainActivity3;
import com.lanrario.callmanager.R;
import com.lanrario.callmanager.callforwardserv.CallForwardService;
import com.lanrario.callmanager.util.AppUtils;

import java.util.ArrayList;

public class ManualForwardActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener {
    private AutoCompleteTextView phoneEditText;
    private Button okButton;
    private Button cancelButton;
    private ImageButton clearButton, loadContactsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyLanguage(this);

        setContentView(R.layout.activity_manual);
        setTitle(getResources().getString(R.string.manual_app_name));

        phoneEditText = (AutoCompleteTextView) findViewById(R.id.phone_edittext);
        phoneEditText.addTextChangedListener(this);
        // A threshold of 1 makes suggestions appear as soon as the first character is typed.
        phoneEditText.setThreshold(1);

        okButton = (Button)findViewById(R.id.phone_ok);
        okButton.setOnClickListener(this);

        loadContactsButton = (ImageButton)findViewById(R.id.load_contacts);
        loadContactsButton.setOnClickListener(this);

        cancelButton = (Button)findViewById(R.id.cancel);

        clearButton = (ImageButton)findViewById(R.id.phone_editclear);
        // The field is empty on a fresh start, so the clear button starts hidden until
        // afterTextChanged shows it.
        if (phoneEditText.getText().toString().equals("")) {
            clearButton.setVisibility(ImageButton.INVISIBLE);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The "ads" preference defaults to true, so ads load unless the preference has been stored
        // as false.
        if (prefs.getBoolean("ads",true)) MainActivity3.loadAds(this);

        loadContacts();
    }

    private void loadContacts() {
        // Posting defers the work until after onCreate returns. It still runs on the main thread,
        // so the contacts query below runs there too.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int permissionCheck = ContextCompat.checkSelfPermission(ManualForwardActivity.this, "android.permission.READ_CONTACTS");
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    ArrayList<String> allContacts = new ArrayList<>(getContactNumbers());
                    PhoneNumberAdapter adapter = new PhoneNumberAdapter(ManualForwardActivity.this, android.R.layout.simple_dropdown_item_1line, allContacts);
                    phoneEditText.setAdapter(adapter);
                } else {
                    // Request code 1. The answer comes back through onRequestPermissionsResult,
                    // which runs this method again on a grant.
                    ActivityCompat.requestPermissions(ManualForwardActivity.this, new String[]{"android.permission.READ_CONTACTS"}, 1);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the permission request is interrupted, so index 0 is read
        // only after this check.
        if (grantResults.length > 0) {
            Log.d("SetupActivity","Permission: "+permissions[0]+"was "+grantResults[0]);
            if (grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            }
        }
    }

    /**
     * Reads the number of every phone row, sorted ascending. It skips null numbers and exact
     * duplicates. Matching is by exact string, so "555 1234" and "5551234" are both kept.
     * contains() scans the whole list, so the time grows with the square of the row count.
     */
    protected ArrayList<String> getContactNumbers() {
        ArrayList<String> contacts = new ArrayList<String>();

        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER};
        String sortOrder = ContactsContract.CommonDataKinds.Phone.NUMBER + " ASC";
        Cursor people = getContentResolver().query(uri, projection, null, null, sortOrder);

        // On an empty cursor isAfterLast is already true after moveToFirst, so the loop is skipped
        // and an empty list is returned.
        people.moveToFirst();
        while (!people.isAfterLast()) {
            String number = people.getString(people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (number!=null) if (!contacts.contains(number)) contacts.add(number);
            people.moveToNext();
        }

        people.close();
        return contacts;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up/home behaves like Back. Every other item is also reported as handled.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        if (view==okButton) {
            // Only spaces are removed; other separators reach isGlobalPhoneNumber unchanged.
            // Example: "+1 555 0100" becomes "+15550100".
            String userNumber = phoneEditText.getText().toString().replaceAll(" ","");
            if (PhoneNumberUtils.isGlobalPhoneNumber(userNumber)) {
                Intent serv = new Intent(this, CallForwardService.class);
                serv.setAction("start_forw")
                        .putExtra(CallForwardService.extraTo, userNumber)
                        .putExtra(CallForwardService.extraDelay, 0)
                        .putExtra(CallForwardService.extraManual,true);
                startService(serv);
            } else {
                Toast.makeText(this,getResources().getString(R.string.enter_phone), Toast.LENGTH_SHORT).show();
            }
        } else if (view==clearButton) {
            phoneEditText.setText("");
        } else if (view==loadContactsButton) {
            // The picker result comes back in onActivityResult under request code 1.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(intent, 1);
        } else if (view==cancelButton) {
            // Same action and extras as the OK branch, except the target number is null.
            Intent serv = new Intent(this, CallForwardService.class);
            serv.setAction("start_forw")
                    .putExtra(CallForwardService.extraTo, (String)null)
                    .putExtra(CallForwardService.extraDelay, 0)
                    .putExtra(CallForwardService.extraManual,true);
            startService(serv);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the result code and request code 1 must match. A cancelled pick leaves the field
        // untouched.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Uri contactData = data.getData();
                Cursor c = getContentResolver().query(contactData, null, null, null, null);
                c.moveToFirst();
                // The picked URI points at one phone row, so NUMBER is read from the first row of
                // the cursor.
                int phoneColumn = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String phoneNum = c.getString(phoneColumn);
                phoneEditText.setText(phoneNum);
                c.close();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the field's own Editable is handled, although this watcher is an interface of the
        // activity.
        if (s==phoneEditText.getEditableText()) {
            // trim() means whitespace-only text also hides the clear button.
            if (phoneEditText.getText().toString().trim().equals("")) {
                clearButton.setVisibility(View.INVISIBLE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
