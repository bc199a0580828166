/*
 * Shows a fixed message saying some data could not be deleted. The single OK button has no
 * listener, so pressing it only dismisses the dialog.
 */
package com.lanrario.callmanager.setup.other.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanrario.callmanager.R;

/**
 * Notifies the user that data could not be deleted
 */
public class DeleteFailedDialog extends DialogFragment {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			   .setTitle(getResources().getString(R.string.fail_to_delete))
			   .setMessage(getResources().getString(R.string.fail_to_delete_des))
			   .setPositiveButton(android.R.string.ok, null)
			   .show();
	}

}
