/*
 * Shows one of several preference screens, chosen by the launching intent's action: history,
 * notification, about, or the main screen, which has a separate layout when no SIM serial is
 * known. While resumed it listens for preference changes. It turns them into CallForwardService
 * requests, history trimming, or a restart for a new language. The about screen keeps the rate
 * entry only for the two supported stores and opens the matching store page on click.
 */
package com.lanrario.callmanager.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.b.a.a.a.a;
import com.lanrario.callmanager.MainActivity3;
import com.lanrario.callmanager.R;
import com.lanrario.callmanager.callforwardserv.CallForwardService;
import com.lanrario.callmanager.history.db.HistoryDbHelper;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.util.AppUtils;

public class SettingsActivity extends a implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    private SharedPreferences preferences;
    /**
     * May be null, which loadPreferenceScreen treats like a missing SIM.
     */
    private LocationDbHelper locationRepository;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings3);

        // Load ads
        MainActivity3.loadAds(this);


        // ============= Set Language ====================

        AppUtils.applyLanguage(this);

        a().setDisplayHomeAsUpEnabled(true);


        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        locationRepository = LocationDbHelper.getInstance(this);


        // Check sender info
        String action = getIntent().getAction();
        if (action == null)
        {
            loadPreferenceScreen();

        } else
        {
            switch (action)
            {
                case "com.lanrario.callmanager.settings.SettingsActivity.HISTORY":
                    setTitle(R.string.pref_header_history);
                    addPreferencesFromResource(R.xml.preference_history);

                    // The limit is stored as a string and defaults to "40", which is parsed to the
                    // number 40 to fill the history_limit_des summary.
                    String prefHistory = preferences.getString("pref_history", String.valueOf(40));
                    Preference prefHis = findPreference("pref_history");
                    prefHis.setSummary(getResources().getString(R.string.history_limit_des, Integer.parseInt(prefHistory)));

                    break;

                case "com.lanrario.callmanager.settings.SettingsActivity.NOTIFICATION":
                    addPreferencesFromResource(R.xml.preference_notification);
                    // Set title
                    setTitle(getResources().getString(R.string.pref_header_notifications));
                    break;

                case "com.lanrario.callmanager.settings.SettingsActivity.ABOUT":
                    setTitle(getResources().getString(R.string.about));
                    addPreferencesFromResource(R.xml.preference_about);

                    findPreference("pref_version").setSummary("4.1.7  (53)");

                    Preference preference = findPreference("rate");
                    // Determine target marketplace
                    String targetStore = AppUtils.getTargetAppStore(this);

                    // Google and Samsung targets keep the entry and handle taps in
                    // onPreferenceClick; any other store removes it from the screen.
                    if (targetStore.equals(getResources().getString(R.string.target_store_google)))
                    {
                        preference.setOnPreferenceClickListener(this);
                    } else if (targetStore.equals(getResources().getString(R.string.target_store_samsung)))
                    {
                        preference.setOnPreferenceClickListener(this);
                    } else
                    {
                        // Remove rate for other stores
                        getPreferenceScreen().removePreference(preference);
                    }

                    break;

                // Unknown actions fall back to the main screen, just as a missing action does.
                default:
                    loadPreferenceScreen();

            }
        }



    }



    public void loadPreferenceScreen()
    {
        // A null helper or a null SIM serial selects the no-SIM layout, mirroring the checks
        // PhoneStateReceiver makes before acting.
        if (locationRepository == null || locationRepository.getSimSerial() == null)
        {
            addPreferencesFromResource(R.xml.preference_main_nosim);
        } else
        {
            addPreferencesFromResource(R.xml.preference_main);
        }

        // Set title
        setTitle(getResources().getString(R.string.settings_title));
    }





    @Override
    protected void onResume()
    {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }




    @Override
    protected void onPause()
    {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so changes made while paused
        // start no service requests.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }




    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {

        if (key == null)
            return;

        switch (key)
        {
            // A change to "show" reaches the service only while auto forwarding is on, and the new
            // value picks show or unshow.
            case "show":
                if (preferences.getBoolean("enforw", false))
                {
                    Intent intent = new Intent(this, CallForwardService.class);
                    if (preferences.getBoolean("show", true))
                    {
                        intent.setAction("show");
                    } else
                    {
                        intent.setAction("unshow");
                    }

                    startService(intent);
                }
                break;

            case "enforw":
                // Any change to "enforw" sends a show request, whatever the new value.
                startService(new Intent(this, CallForwardService.class).setAction("show"));
                break;

            case "pref_history":
                // A new limit updates the summary and calls trimHistory with the parsed number,
                // e.g. 10 after lowering the limit from 40 to 10.
                String prefHistory = preferences.getString(key, String.valueOf(40));
                Preference prefHis = findPreference(key);
                prefHis.setSummary(getResources().getString(R.string.history_limit_des, Integer.parseInt(prefHistory)));

                // Trim database
                HistoryDbHelper historyDbHelper = new HistoryDbHelper(this);
                historyDbHelper.trimHistory(Integer.parseInt(prefHistory));
                break;

            case "lang":
                // The activity starts a fresh copy of itself and finishes, so its screens are
                // rebuilt under the new language, and then the service is asked to show again.
                AppUtils.applyLanguage(this);

                // Restart activity
                startActivity(new Intent(this, getClass()));
                finish();

                Intent intent = new Intent(this, CallForwardService.class);
                intent.setAction("show");
                startService(intent);
                break;

            default:
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        String key = preference.getKey();
        if (key.equals("rate"))
        {
            // Determine target marketplace
            String targetStore = AppUtils.getTargetAppStore(this);

            // The store is checked again here because this listener is set only for these two
            // stores.
            if (targetStore.equals(getResources().getString(R.string.target_store_google)))
            {
                // Launch Google Play if it is app's current target market
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } else if (targetStore.equals(getResources().getString(R.string.target_store_samsung)))
            {
                // Launch Samsung Apps if it is app's current target market
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + getPackageName())));
            }
        }
        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs.
        return false;
    }


}
