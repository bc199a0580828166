/*
 * Broadcast receiver that passes each broadcast it receives to a single callback, ignoring the
 * intent and its extras; a null callback makes it do nothing.
 */
package com.lanrario.callmanager.e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {
    private final Callback callback;
    public CallbackReceiver(Callback callback) {
        this.callback = callback;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback != null) {
            callback.onEvent();
        }
    }
    public interface Callback {
        void onEvent();
    }
}
