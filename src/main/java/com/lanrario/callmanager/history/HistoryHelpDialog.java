package com.lanrario.callmanager.history;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.f;
import android.support.v4.app.h;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanrario.callmanager.R;

/**
 * Help dialog for the history screen that shows the record limit followed by the general help
 * text.
 */
public class HistoryHelpDialog extends f {
    /**
     * The limit is stored under the key MAXRECORDS, and c() reads it back under the same key, so
     * both must change together.
     */
    public static HistoryHelpDialog newInstance(int maxRecords) {
        HistoryHelpDialog frag = new HistoryHelpDialog();
        Bundle args = new Bundle();
        args.putInt("MAXRECORDS", maxRecords);
        frag.g(args);
        return frag;
    }

    @NonNull

    @Override

    public Dialog c(Bundle savedInstanceState) {

        h activity = n();

        int maxRecords = j().getInt("MAXRECORDS");

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_historyhelp, null, false);

        TextView helpText1 = (TextView) view.findViewById(R.id.helpTextView1);
        // The limit is formatted into history_limit_des, so that string needs exactly one integer
        // placeholder.
        helpText1.setText(o().getString(R.string.history_limit_des, maxRecords) + " " + o().getString(R.string.history_help1));

        return new AlertDialog.Builder(activity)

                .setTitle(o().getString(R.string.history_help_title))

                .setView(view)

                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }

                })

                .show();

    }

}
