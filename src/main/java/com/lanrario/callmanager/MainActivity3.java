/*
 * Hosts the app's three main pages in one container and chooses which screen to open at launch.
 * onCreate runs gates in order: missing permissions trigger a request and an early return, a SIM
 * whose location table is absent is sent to NewSimActivity, and only then is a page committed. The
 * fragments reach the location and history databases through the StatusHost getters. The delete
 * and forwarding dialogs call back into this activity, which updates the database, the visible
 * page, the forwarding service and the follow-up steps prompt.
 */
package com.lanrario.callmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.lanrario.callmanager.callforwardserv.CallForwardService;
import com.lanrario.callmanager.history.HistoryHelpDialog;
import com.lanrario.callmanager.history.db.HistoryDbHelper;
import com.lanrario.callmanager.location.LocationDialog;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.newsim.NewSimActivity;
import com.lanrario.callmanager.settings.SettingsActivity;
import com.lanrario.callmanager.setup.other.dialogs.AutoForwardPromptDialog;
import com.lanrario.callmanager.setup.other.dialogs.StepsPromptDialog;
import com.lanrario.callmanager.status.HistoryFragment;
import com.lanrario.callmanager.status.LocationFragment;
import com.lanrario.callmanager.status.StatusFragment;
import com.lanrario.callmanager.status.StatusHost;
import com.lanrario.callmanager.util.AppUtils;
import com.lanrario.callmanager.whatsnew.HelpActivity;

/**
 * The start: shows the status (0), locations (1) or history (2) page, the first one picked by
 * the "start" extra.
 */
public class MainActivity3 extends AppCompatActivity implements StatusHost,
        LocationDialog.LocationDialogListener, AutoForwardPromptDialog.ForwardChoiceListener {

    /**
     * All three permissions are requested together in one request with code 0, and
     * onRequestPermissionsResult does not look at the code.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so it takes effect before the layout is
        // inflated.
        AppUtils.applyLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // The first missing permission requests the whole array and returns with the
                // container empty, so no page or database is touched until recreate() runs
                // onCreate again with the permissions granted.
                ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
                return;
            }
        }
        // This is null when the SIM has no serial, and the table check is then skipped, so a page
        // is shown anyway.
        LocationDbHelper db = getLocationDatabase();
        // A SIM without a table is set up first.
        if (db != null && !db.hasSimTable()) {
            startActivity(new Intent(this, NewSimActivity.class));
            finish();
            return;
        }
        // After recreation the fragment manager restores the page it had, so only the first
        // creation picks a page and shows the auto-forward prompt, and the prompt is not raised a
        // second time.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            // Values other than 1 and 2, including a missing extra, show the status page: for
            // example start=5 gives StatusFragment.
            showPage(getIntent().getIntExtra("start", 0));
            if (getIntent().getBooleanExtra("setupfirst", false)) {
                new AutoForwardPromptDialog().show(getSupportFragmentManager(), "EnableAutoForwDialog");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If any permission is refused the activity is not recreated and stays on an empty
        // container.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        // The earlier onCreate returned before committing a page, so the recreated activity finds
        // the container empty and goes through the SIM check and page choice.
        recreate();
    }

    private void showPage(int page) {
        // Pages replace one another and no transaction is added to the back stack, so Back leaves
        // the activity instead of returning to the previous page.
        Fragment fragment = page == 1 ? new LocationFragment() : page == 2 ? new HistoryFragment() : new StatusFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_status:
                showPage(0);
                return true;
            case R.id.menu_locations:
                showPage(1);
                return true;
            case R.id.menu_history:
                showPage(2);
                return true;
            case R.id.menu_history_help:
                // The history limit is stored as a string preference, defaults to "40" and is
                // parsed here: a stored "25" makes the help text say the latest 25 records are
                // kept.
                String limit = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_history", String.valueOf(40));
                HistoryHelpDialog.newInstance(Integer.parseInt(limit)).show(getSupportFragmentManager(), "HistoryHelpDialog");
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.menu_help:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public LocationDbHelper getLocationDatabase() {
        LocationDbHelper db = LocationDbHelper.getInstance(this);
        // A null result means there is no SIM serial, and callers must accept that as well as an
        // instance.
        return db == null || db.getSimSerial() == null ? null : db;
    }

    @Override
    public HistoryDbHelper getHistoryDatabase() {
        // Each call builds a new helper, and the caller owns it.
        return new HistoryDbHelper(this);
    }

    @Override
    public void onDeleteConfirmed(String tag, int id, int myPosition) {
        // The row is removed from the database first, and the list item at myPosition is dropped
        // only when that delete reports success. The container is cast to LocationFragment, the
        // page the delete dialog is raised from.
        if (getLocationDatabase().deleteItem(id)) {
            ((LocationFragment) getSupportFragmentManager().findFragmentById(R.id.container)).deleteItem(myPosition);
        }
    }

    @Override
    public void onForwardChanged(boolean enabled) {
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.container);
        // Only the locations page has the hint, so the other pages ignore the change.
        if (page instanceof LocationFragment) {
            ((LocationFragment) page).setHintHidden(enabled);
        }
        // The service is told to show again whether forwarding was turned on or off, so its
        // notification follows the new setting.
        startService(new Intent(this, CallForwardService.class).setAction("show"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The steps prompt appears only when forwarding was enabled and "sfirst" is still false.
        if (enabled && !prefs.getBoolean("sfirst", false)) {
            new StepsPromptDialog().show(getSupportFragmentManager(), "StepsPromptDialog");
        }
    }

    // Stand-in: no ad network is bundled, so no banner is loaded.
    public static void loadAds(Activity activity) {
        // Only logs: callers get no view and no callback.
        Log.d("MainActivity3", "No ad network is bundled; no ad is loaded");
    }
}
