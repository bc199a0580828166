/*
 * Shows an import error message in an alert whose only button closes it. The message travels
 * through the fragment arguments under the key errmsg, so newInstance must be used to create the
 * fragment, and the text survives the fragment being recreated.
 */
package com.lanrario.callmanager.manageall.importexport.import2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.lanrario.callmanager.R;

/**
 * Dialog Fragment to pop up alerts.
 */
public class ErrorDialogFragment extends DialogFragment {

    public static ErrorDialogFragment newInstance(String errString){
        final ErrorDialogFragment errDialogFragment = new ErrorDialogFragment();

        final Bundle args = new Bundle();
        // Read back by onCreateDialog with the same key. A fragment created without newInstance
        // would have null arguments.
        args.putString("errmsg", errString);
        errDialogFragment.setArguments(args);

        return errDialogFragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle args = getArguments();

        final FragmentActivity activity = getActivity();

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);

        return builder.setTitle(getResources().getString(R.string.import_err))
                .setMessage(args.getString("errmsg"))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
