/*
 * Asks the user how to resolve imported records that clash with stored ones, and reports the
 * answer to the hosting activity. The host must implement ConflictDialogListener, which is checked
 * when the fragment attaches. The two layout buttons call back with true or false and then close
 * the dialog. The cancel button only closes it, with no callback.
 */
package com.lanrario.callmanager.manageall.importexport.import2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.lanrario.callmanager.R;

/**
 *DialogFragment for conflicting records.
 */
public class ConflictDialogFragment extends DialogFragment implements View.OnClickListener{

    /**
     * Set in onAttach to the hosting activity, and onClick relies on it being non-null.
     */
    private ConflictDialogListener listener;

    public interface ConflictDialogListener{
        public void onConflictChoice(boolean isOverwrite);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        // Failing here at attach time means onClick never has to handle a missing listener.
        if(activity instanceof ConflictDialogListener){
            listener = (ConflictDialogListener)activity;
        }else{
            throw new ClassCastException(
                    activity.getClass() + " must implements RecordExistsDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // get the layout inflater
        final FragmentActivity activity = getActivity();
        final LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because AlertDialog.Builder.setView supplies the container.
        final View dialogView = inflater.inflate(R.layout.fragment_importconflict, null);

        // cbutton1 means overwrite: onClick maps it to onConflictChoice(true), and cbutton2 maps
        // to false.
        Button overwriteButton = (Button)dialogView.findViewById(R.id.cbutton1);
        overwriteButton.setOnClickListener(this);

        Button keepButton = (Button)dialogView.findViewById(R.id.cbutton2);
        keepButton.setOnClickListener(this);


        final AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);

        return builder.setTitle(getResources().getString(R.string.conflict))
                        .setView(dialogView)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onClick(View v){

        // Both buttons share this handler, and any other view id reaches dismiss without a
        // callback.
        switch(v.getId()){
            case(R.id.cbutton1):
                listener.onConflictChoice(true);
                break;
            case(R.id.cbutton2):
                listener.onConflictChoice(false);
                break;
            default:
        }

        // Runs after the callback, so the host handles the choice before the dialog goes away.
        dismiss();
    }



}
