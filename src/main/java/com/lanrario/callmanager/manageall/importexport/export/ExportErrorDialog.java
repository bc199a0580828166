package com.lanrario.callmanager.manageall.importexport.export;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.f;
import android.support.v4.app.h;

import com.lanrario.callmanager.R;

/**
 * Dialog for displaying more info about errors encountered during export
 */

public class ExportErrorDialog extends f {

    public static ExportErrorDialog newInstance(String error) {
        ExportErrorDialog fragment = new ExportErrorDialog();
        Bundle args = new Bundle();
        // The key must match the one read in c().
        args.putString("ERRMSG", error);

        //Set argument of fragment to arguments Bundle
        fragment.g(args);

        return fragment;
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        Bundle b = j();
        String msg = b.getString("ERRMSG");
        h activity = n();

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(o().getString(R.string.failexport) + "\n" + msg)
                .setNegativeButton(o().getString(R.string.cancel), null)
                .show();
        return dialog;
    }
}
