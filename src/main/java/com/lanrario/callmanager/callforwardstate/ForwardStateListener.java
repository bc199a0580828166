/*
 * Keeps one process-wide PhoneStateListener registered for call-forwarding indicator changes, and
 * logs each change together with the number last passed to getInstance. The instance, number and
 * history count are static: every getInstance call overwrites the number and count, while the
 * context given on the first call is the one kept.
 */
package com.lanrario.callmanager.callforwardstate;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Logs changes of the call forwarding indicator
 */
class ForwardStateListener extends PhoneStateListener {
	private final TelephonyManager telephonyManager;
	private static String forwardedNumber;
	private static int historyCount;
	private static ForwardStateListener instance;
	private final Context context;
    public String tag = getClass().getSimpleName();

    /**
     * Registration with LISTEN_CALL_FORWARDING_INDICATOR happens right in the private constructor,
     * so creating the instance through getInstance is what starts the callbacks.
     */
    private ForwardStateListener(Context context) {
		this.telephonyManager = (TelephonyManager)
				context.getSystemService(Context.TELEPHONY_SERVICE);
		Log.d(tag, "New ForwardStateListener is created");
		this.context = context;
		telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR);
	}

	/**
	 * The instance is created lazily on the first call; later calls ignore the context and only
	 * replace the number, which may be null, and the history count.
	 */
	public static ForwardStateListener getInstance(Context context, String number, int histCount) {
		if (instance == null) {
			instance = new ForwardStateListener(context);
		}
		forwardedNumber = number;
		historyCount = histCount;
		return instance;
	}
	
	@Override
	public void onCallForwardingIndicatorChanged(boolean cfi) {
		Log.i(tag, "call forwarding indicator changed cfi = " + cfi + ", number = " + forwardedNumber);
	}
}
