/*
 * Keeps the stored forwarding state tied to the current SIM. At boot, if the SIM serial differs
 * from the one saved under "sim", it resets "isforw" to -1, clears "forw" and saves the new
 * serial. On boot and at shutdown it calls markUpdated for the current serial.
 */
package com.lanrario.callmanager.phonestate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanrario.callmanager.location.database.LocationDbHelper;

public class SimStateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {

        LocationDbHelper dbHelper = LocationDbHelper.getInstance(context);
        if (dbHelper == null) return;

        String action = intent.getAction();

        if (action.equals(Intent.ACTION_BOOT_COMPLETED))
        {
            // Check sim changes upon device startup
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String sim = prefs.getString("sim", null);


            // A null saved serial counts as a change, so the first boot also resets the state.
            if (sim == null || !sim.equals(dbHelper.getSimSerial()))
            {
                // Reset the forwarding state for the new sim
                prefs.edit()
                        .putInt("isforw", -1)
                        .putString("forw", null)
                        .putString("sim", dbHelper.getSimSerial()).commit();
            }

            dbHelper.markUpdated(dbHelper.getSimSerial());



        } else if(action.equals(Intent.ACTION_SHUTDOWN))
        {
            // Save update status when shutting down
            String sim = dbHelper.getSimSerial();
            // At shutdown nothing is marked when no SIM serial is known.
            if (sim != null) dbHelper.markUpdated(sim);
        }
    }



}
