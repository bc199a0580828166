/*
 * Dialog fragment that shows the open-failure title with the openfail2 message and a single OK
 * button that dismisses the dialog and finishes the hosting activity.
 */
package com.lanrario.callmanager.e;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanrario.callmanager.R;

public class OpenFailAltDialog extends android.support.v4.app.DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedstate) {
        // The builder and the OK handler both use getActivity(), so the fragment must be attached
        // to an activity both when it is created and when the button is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.openfailtitle));
        builder.setMessage(getResources().getString(R.string.openfail2));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // finish() is called on what getActivity() returns, right after dismissing. No other button
                // is offered.
                getActivity().finish();
            }
        });
        return builder.show();
    }
}
