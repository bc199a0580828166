/*
 * Asks whether step counting should be enabled and records the answer in default shared
 * preferences. "scount" is the flag that StepsActivity and ForwDelayActivity read. Both buttons
 * set "sfirst" to true, and unlike the forwarding prompt, no host callback is made.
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
 * Prompts the user to enable step counting or not
 */
public class StepsPromptDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		return new AlertDialog.Builder(activity)
			   .setTitle(getResources().getString(R.string.steps_app_name))
			   .setMessage(getResources().getString(R.string.acc_q))
			   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PreferenceManager.getDefaultSharedPreferences(activity).edit()
										 .putBoolean("scount", true)
										 .putBoolean("sfirst", true)
										 .commit();
						dialog.dismiss();
					}
				})
			   .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Skip sets only "sfirst", so any earlier "scount" value is kept rather
						// than cleared.
						PreferenceManager.getDefaultSharedPreferences(activity).edit()
										 .putBoolean("sfirst", true)
										 .commit();
						dialog.dismiss();
					}
				})
			   .show();
	}

}
