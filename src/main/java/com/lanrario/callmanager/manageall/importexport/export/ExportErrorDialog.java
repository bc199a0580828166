package com.lanrario.callmanager.manageall.importexport.export;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.lanrario.callmanager.R;

/**
 * Dialog for displaying more info about errors encountered during export
 */

public class ExportErrorDialog extends DialogFragment {

    public static ExportErrorDialog newInstance(String error) {
        ExportErrorDialog fragment = new ExportErrorDialog();
        Bundle args = new Bundle();
        // The key must match the one read in onCreateDialog().
        args.putString("ERRMSG", error);

        //Set argument of fragment to arguments Bundle
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        String msg = b.getString("ERRMSG");
        FragmentActivity activity = getActivity();

        return new AlertDialog.Builder(activity)
                .setMessage(getResources().getString(R.string.failexport) + "\n" + msg)
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .show();
    }
}
