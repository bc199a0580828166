/*
 * Asks whether automatic forwarding should be on and stores the answer as the boolean "enforw" in
 * default shared preferences. It then passes the same value to the hosting activity through
 * ForwardChoiceListener. onAttach binds that listener, so hosting the dialog in an activity that
 * does not implement it fails as soon as it attaches.
 */
package com.lanrario.callmanager.setup.other.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.lanrario.callmanager.R;

/**
 * Prompts the user to enable automatic forwarding or not
 */
public class AutoForwardPromptDialog extends DialogFragment {
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Failing here, before any button can be pressed, ensures listener is set whenever a click
		// handler runs.
		if (!(activity instanceof ForwardChoiceListener)) {
			throw new ClassCastException(activity.getClass().getName() + " must implement " + ForwardChoiceListener.class.getName());
		} else {
			listener = (ForwardChoiceListener) activity;
		}
	}
	
	private ForwardChoiceListener listener;
	public static interface ForwardChoiceListener {
		public void onForwardChanged(boolean enabled);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		return new AlertDialog.Builder(activity)
			   .setTitle(getResources().getString(R.string.enable_autoforw))
			   .setMessage(getResources().getString(R.string.change_enable))
			   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The preference is committed before the listener is called, so the host
						// can already read the new "enforw" in onForwardChanged.
						PreferenceManager.getDefaultSharedPreferences(activity).edit()
										 .putBoolean("enforw", true)
										 .commit();
						listener.onForwardChanged(true);
						dialog.dismiss();
					}
				})
			   .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Skip stores false rather than leaving the key alone, so a skipped prompt
						// also turns forwarding off.
						PreferenceManager.getDefaultSharedPreferences(activity).edit()
										 .putBoolean("enforw", false)
										 .commit();
						listener.onForwardChanged(false);
						dialog.dismiss();
					}
				})
			   .show();
	}


}
