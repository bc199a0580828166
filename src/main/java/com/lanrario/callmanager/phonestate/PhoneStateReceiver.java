/*
 * Reacts to boot and wifi broadcasts by starting CallForwardService with an action chosen from
 * stored location items: "boot", "connect" (matched by SSID and BSSID) and "disconnect". onReceive
 * first checks for a SIM serial, a SIM table and the "enforw" preference, then picks start_forw,
 * cancel_forw or show, with a delay taken from preferences. The last connected SSID and BSSID are
 * kept in default shared preferences under "wifi" and "mac". This lets handleWifiDisconnect tell,
 * after a disconnect or a connect to an unknown network, whether a known network was just left. On
 * Android N and later, boot also schedules a job for WifiMonitoringService.
 */
package com.lanrario.callmanager.phonestate;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanrario.callmanager.callforwardserv.CallForwardService;
import com.lanrario.callmanager.callforwardserv.WifiMonitoringService;
import com.lanrario.callmanager.logging.FileLogger;
import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.util.AppUtils;

public class PhoneStateReceiver extends BroadcastReceiver
{

    @Override public void onReceive(final Context context, Intent intent)
    {
        final String action = intent.getAction();

        // Broadcasts without an action are ignored, since every later branch compares the action
        // string.
        if (action == null) return;

        // Scheduling runs before any of the checks below, so the monitoring job is set up at boot
        // even when forwarding is disabled or no SIM is known.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED))
        {
            // Schedule job to monitor wifi changes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                scheduleWifiMonitoring(context);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        LocationDbHelper dbHelper = LocationDbHelper.getInstance(context);

        // Without a SIM serial or a table for it there are no location items to match, so nothing
        // is done.
        if (dbHelper == null || dbHelper.getSimSerial() == null || !dbHelper.hasSimTable()) return;


        // Check auto forward preference

        if (!prefs.getBoolean("enforw", false))
        {
            Log.d("PhoneStateReceiver", "Auto forwarding is disabled. No action will be performed.");
            return;
        }


        Log.d("PhoneStateReceiver", "Action: " + action);
        FileLogger.getInstance().log("PhoneStateReceiver", "Action: " + action);

        // At boot the "boot" item decides. Forwarding starts only if the item exists, is enabled
        // and the device is not already on a known wifi network; otherwise the service is only
        // asked to show.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED))
        {
            LocationItem item = dbHelper.findItem("boot", null, null);

            Intent serviceIntent = new Intent(context, CallForwardService.class);

            if (item != null && item.getEnabledBoolean() && !isConnectedToKnownNetwork(context, dbHelper))
            {
                serviceIntent.setAction("start_forw");
                serviceIntent.putExtra(CallForwardService.extraTo, item.getForwardTo());

                // The bootdelay preference defaults to 60 and is passed as the service delay, and
                // extra_boot marks the request as coming from startup.
                int delay = prefs.getInt("bootdelay", 60);
                serviceIntent.putExtra(CallForwardService.extraDelay, delay);
                serviceIntent.putExtra("extra_boot", true);

            }
            else
            {
                serviceIntent.setAction("show");
            }

            AppUtils.startServiceCompat(context, serviceIntent);



        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        {
            // Wifi changes

            // Check sticky intent
            if (isInitialStickyBroadcast()) return;


            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // Get current network state
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A connectivity broadcast also reports mobile data. Only the wifi network's own state
            // counts.
            if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) return;
            NetworkInfo.State state = info.getState();
            Log.d("PhoneStateReceiver", "State: " + state);
            FileLogger.getInstance().log("PhoneStateReceiver", "State: " + state);

            // Only CONNECTED and DISCONNECTED act; intermediate states such as CONNECTING fall
            // through and store nothing.
            if (state == NetworkInfo.State.CONNECTED)
            {
                // SSID and BSSID are read from the current connection rather than from the
                // broadcast, and are matched together against the "connect" items.
                String wifi = wifiManager.getConnectionInfo().getSSID();
                String mac = wifiManager.getConnectionInfo().getBSSID();

                LocationItem item = dbHelper.findItem("connect", wifi, mac);
                Log.d("PhoneStateReceiver", "Line 102: LocationItem is: " + ((item==null) ? "null" : "not null"));

                // If item is null, connecting to an unknown wifi
                if (item == null)
                {
                    // A connect to an unknown network is handled like leaving the previous one:
                    // the disconnect rule fires only if the stored previous network was known.
                    handleWifiDisconnect(dbHelper, prefs, context);

                } else
                {
                    Intent serviceIntent = new Intent(context, CallForwardService.class);

                    // A matching enabled item starts forwarding to its number after actdelay
                    // (default 8); a matching disabled item cancels forwarding instead.
                    if (item.getEnabledBoolean())
                    {
                        serviceIntent.setAction("start_forw");
                        serviceIntent.putExtra(CallForwardService.extraTo, item.getForwardTo());
                        int delay = prefs.getInt("actdelay", 8);
                        serviceIntent.putExtra(CallForwardService.extraDelay, delay);
                    } else
                    {
                        serviceIntent.setAction("cancel_forw");
                    }


                    AppUtils.startServiceCompat(context, serviceIntent);
                }

                // The pair is saved only after acting, so handleWifiDisconnect above still reads
                // the previous network, not this one.
                prefs.edit().putString("wifi", wifi).putString("mac", mac).apply();

            } else if (state == NetworkInfo.State.DISCONNECTED)
            {   // Disconnected
                Log.d("PhoneStateReceiver", "DISCONNECTED");

                handleWifiDisconnect(dbHelper, prefs, context);

                // Clearing after handling means the next event finds no previous network stored.
                prefs.edit().putString("wifi", null).putString("mac", null).apply();
            }
        }
    }







    /**
     * Starts forwarding for the "disconnect" item only when the stored previous SSID and BSSID
     * match a "connect" item, so leaving an unknown network does nothing. Callers must update
     * "wifi" and "mac" only after calling it. The delay comes from deactdelay (default 45), the
     * request is marked as not manual, and the "scount" preference is passed as extraAcc.
     */
    private void handleWifiDisconnect(LocationDbHelper dbHelper, SharedPreferences prefs, Context context)
    {
        Log.d("PhoneStateReceiver", "Was connected to: " + prefs.getString("wifi", null) + ", " + prefs.getString("mac", null));
        // Check if was connected to a known wifi network
        if (dbHelper.findItem("connect", prefs.getString("wifi", null), prefs.getString("mac", null)) != null)
        {
            // Check if a disconnect item exists
            LocationItem item = dbHelper.findItem("disconnect", null, null);
            if (item != null && item.getEnabledBoolean())
            {
                Intent intent = new Intent(context, CallForwardService.class);
                intent.setAction("start_forw");
                intent.putExtra(CallForwardService.extraTo, item.getForwardTo());
                // Add delay
                int delay = prefs.getInt("deactdelay", 45);
                intent.putExtra(CallForwardService.extraDelay, delay);

                // Pass false to extraManual
                intent.putExtra(CallForwardService.extraManual, false);
                boolean useShake = prefs.getBoolean("scount", false);
                intent.putExtra(CallForwardService.extraAcc, useShake);

                Log.d("PhoneStateReceiver", "Starting CallForwardService");

                AppUtils.startServiceCompat(context, intent);
            }
        }
    }


    public static boolean isWifiConnected(Context context)
    {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return wifiNetwork.isConnectedOrConnecting();
    }



    public static boolean isWifiEnabled(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // check if WIFI is enabled
        return wifiManager.isWifiEnabled();
    }



    /**
     * Returns false when wifi is neither connected nor connecting. Otherwise it returns whether
     * isDuplicate finds the current SSID and BSSID as a "connect" entry.
     */
    public static boolean isConnectedToKnownNetwork(Context context, LocationDbHelper dbHelper)
    {
        if(isWifiConnected(context))
        {
            String[] wifiInfo = getCurrentWifiInfo(context);

            return dbHelper.isDuplicate(0, "connect", wifiInfo[0], wifiInfo[1]);
        }
        return false;
    }


    // Return string array {SSID, MAC}
    public static String[] getCurrentWifiInfo(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The values come from two separate getConnectionInfo calls, and index 0 is the SSID and
        // index 1 the BSSID, the order isConnectedToKnownNetwork relies on.
        return new String[]{ wifiManager.getConnectionInfo().getSSID(), wifiManager.getConnectionInfo().getBSSID() };
    }



    // Schedule job for WifiMonitoringService
    private void scheduleWifiMonitoring(Context context)
    {
        // Job id 0 is fixed, so scheduling again at each boot replaces the earlier job with that
        // id instead of adding one. The job runs between 0.5 and 2 seconds later, is persisted
        // across reboots, and retries with a linear 500 ms backoff.
        final JobInfo jobinfo = new JobInfo.Builder(0, new ComponentName(context, WifiMonitoringService.class))
                .setRequiresCharging(false)
                .setMinimumLatency(500)
                .setOverrideDeadline(2000) // Maximum delay
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(500, JobInfo.BACKOFF_POLICY_LINEAR)
                .build();

        // schedule the job for execution
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobinfo);
    }
}
