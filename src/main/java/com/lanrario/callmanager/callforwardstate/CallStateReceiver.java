/*
 * Watches outgoing-call broadcasts for the SIM's call-forward codes, which it reads from the
 * master SIM record in the location database. It looks for either the exact deactivation code or
 * an activation code made of a prefix, a target number and a postfix. On a match it stores the
 * forward state in default shared preferences ("isforw" 1 for on and 2 for off, "forw" holding the
 * target or null). It may then send CallForwardService a "cancel_forw" intent, writes a history
 * entry limited to the user's history size, and hands the current number to ForwardStateListener.
 * Any other dialled number leaves all state untouched.
 */
package com.lanrario.callmanager.callforwardstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.lanrario.callmanager.DateUtils;
import com.lanrario.callmanager.history.HistoryItem;
import com.lanrario.callmanager.history.db.HistoryDbHelper;
import com.lanrario.callmanager.callforwardserv.CallForwardService;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manageall.ItemTitle;
import com.lanrario.callmanager.util.AppUtils;

/**
 * Handles outgoing calls
 */
public class CallStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Log.d("CallStateReceiver", "CallBroadcastReceiver::onReceive got Intent: " + intent.toString());
        // Only ACTION_NEW_OUTGOING_CALL is handled, and the dialled string comes from
        // EXTRA_PHONE_NUMBER.
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            String number;
            String dialledNumber;
            dialledNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            LocationDbHelper dbHelper = LocationDbHelper.getInstance(context);
            // Without the database helper there are no codes to compare against, so the call
            // passes through without any change.
            if (dbHelper == null) return;
            // Codes are looked up only when a SIM serial is known and the SIM table exists; the
            // master record for that serial supplies the activation prefix and postfix and the
            // deactivation code.
            if ((dbHelper.getSimSerial() != null) && dbHelper.hasSimTable()) {
                ItemTitle localSim = dbHelper.getMasterSim(dbHelper.getSimSerial());
                Log.d("CallStateReceiver", "CallBroadcastReceiver intent has EXTRA_PHONE_NUMBER: " + dialledNumber);
                String prefix = localSim.getCallAct1();
                String postfix = localSim.getCallAct2();
                String deact = localSim.getCallDeact();
                // Deactivation is tested first and needs an exact match, so a string equal to the
                // deactivation code is never parsed as an activation, even if it also fits the
                // prefix and postfix.
                if ((deact != null) && dialledNumber.equals(deact)) {
                    Log.d("CallStateReceiver", "Call forward deactivated");
                    // commit() writes synchronously, so the new state is stored before the service
                    // and history steps below run.
                    prefs.edit().putInt("isforw", 2).putString("forw", null).commit();
                    if (!(CallForwardService.getServiceState() == CallForwardService.STATE_IDLE
                            || CallForwardService.getForwardTo() != null)) {
                        // Current forwarded number is same as the scheduled forward number,
                        // so we should cancel the scheduled action
                        Log.i("CallStateReceiver", "The current forwarded number is the same as the" +
                                " scheduled forward number. The scheduled forward action is cancelled");
                        Intent i = new Intent(context, CallForwardService.class);
                        i.setAction("cancel_forw");
                        AppUtils.startServiceCompat(context, i);
                    }
                    // The history size is kept as a string preference with a default of "40"; a
                    // non-numeric value falls back to 40 entries.
                    String historySize = prefs.getString("pref_history", String.valueOf(40));
                    int histCount;
                    try {
                        histCount = Integer.parseInt(historySize);
                    }
                    catch (NumberFormatException e) {
                        histCount = 40;
                    }
                    // A deactivation entry has a null number; its result is whatever
                    // CallForwardService.takeResult() returns at this moment.
                    HistoryItem hitem = new HistoryItem(0, null, DateUtils.currentTimeMillis(),
                            CallForwardService.takeResult());
                    HistoryDbHelper dbHistory;
                    dbHistory = new HistoryDbHelper(context);
                    dbHistory.insertAndLimit(histCount, hitem);
                    // Passing null tells the shared listener that no forward is active; the first
                    // call to getInstance also creates and registers the listener.
                    ForwardStateListener.getInstance(context,
                            null, histCount);
                }
                else if ((prefix != null) && (postfix != null)
                        && dialledNumber.startsWith(prefix)
                        && dialledNumber.endsWith(postfix)) {
                    // Call forward activation code dialled
                    try {
                        // If the prefix and postfix overlap, the end can come before the start and
                        // substring throws. For example, prefix "*21", postfix "1#" and dialled
                        // "*21#" give substring(3, 2), which is caught below.
                        number = dialledNumber.substring(prefix.length(),
                                dialledNumber.lastIndexOf(postfix));
                        // The extracted part must be non-empty and match Patterns.PHONE; otherwise
                        // nothing is stored or recorded.
                        if (isPhoneNumber(number)) {
                            Log.d("CallStateReceiver", "Call forward activated");
                            prefs.edit().putInt("isforw", 1).putString("forw", number).commit();
                            if (!(CallForwardService.getServiceState() == CallForwardService.STATE_IDLE)) {
                                String scheduledNumber = CallForwardService.getForwardTo();
                                if ((scheduledNumber != null) && scheduledNumber.equals(number)) {
                                    // Current forwarded number is same as the scheduled forward number,
                                    // so we should cancel the scheduled action
                                    Log.i("CallStateReceiver", "The current forwarded number is the same as the" +
                                            " scheduled forward number. The scheduled forward action is cancelled");
                                    Intent i = new Intent(context, CallForwardService.class);
                                    i.setAction("cancel_forw");
                                    AppUtils.startServiceCompat(context, i);
                                }
                            }
                            String historySize = prefs.getString("pref_history", String.valueOf(40));
                            int histCount;
                            try {
                                histCount = Integer.parseInt(historySize);
                            }
                            catch (NumberFormatException e) {
                                histCount = 40;
                            }
                            HistoryItem hitem = new HistoryItem(0, number, DateUtils.currentTimeMillis(),
                                    CallForwardService.takeResult());
                            HistoryDbHelper dbHistory = new HistoryDbHelper(context);
                            dbHistory.insertAndLimit(histCount, hitem);
                            // The listener's static number is overwritten with the newly forwarded
                            // target.
                            ForwardStateListener.getInstance(context, number, histCount);
                        }
                    }
                    catch (StringIndexOutOfBoundsException e) {
                        // A malformed code is only logged; preferences, service and history stay
                        // unchanged.
                        Log.e("CallStateReceiver", "Error while extract number (" +
                                dialledNumber + "): " + e.toString());
                    }
                }
            }
        }
    }
    /**
     * Null or empty input returns false before the regex runs; otherwise the whole sequence must
     * match Patterns.PHONE, not just a part of it.
     */
    public static boolean isPhoneNumber(CharSequence number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        else return Patterns.PHONE.matcher(number).matches(); // android.util.Patterns
    }
}
