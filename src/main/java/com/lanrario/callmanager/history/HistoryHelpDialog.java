/*
 * Shows a help dialog about the history list whose first text line combines the history-limit
 * sentence with a further help string. newInstance puts the limit into the fragment arguments, and
 * onCreateDialog reads it back, inflates the help layout and builds an AlertDialog whose single
 * positive button dismisses it. Fragment arguments survive recreation of the fragment, so the
 * limit is still available after, for example, a rotation.
 */
package com.lanrario.callmanager.history;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanrario.callmanager.R;

public class HistoryHelpDialog extends DialogFragment {
    /**
     * The limit is stored under the key MAXRECORDS, and onCreateDialog() reads it back under the same key, so
     * both must change together.
     */
    public static HistoryHelpDialog newInstance(int maxRecords) {
        HistoryHelpDialog frag = new HistoryHelpDialog();
        Bundle args = new Bundle();
        args.putInt("MAXRECORDS", maxRecords);
        frag.setArguments(args);
        return frag;
    }

    @NonNull

    @Override

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();

        // getInt returns 0 when the key is absent, so a fragment created without newInstance shows
        // a limit of 0.
        int maxRecords = getArguments().getInt("MAXRECORDS");

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_historyhelp, null, false);

        TextView helpText1 = (TextView) view.findViewById(R.id.helpTextView1);
        // The limit is formatted into history_limit_des, the same string HistoryAdapter's trailing
        // row uses, followed by a space and history_help1.
        helpText1.setText(getResources().getString(R.string.history_limit_des, maxRecords) + " " + getResources().getString(R.string.history_help1));

        return new AlertDialog.Builder(activity)

                .setTitle(getResources().getString(R.string.history_help_title))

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
