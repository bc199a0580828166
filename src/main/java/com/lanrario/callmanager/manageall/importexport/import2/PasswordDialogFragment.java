/*
 * Asks for the save file's password and hands it to the hosting activity, which must implement
 * PasswordDialogListener. The previous attempt and the file's hint arrive in the arguments. A
 * non-empty previous attempt shows the wrong-password notice, and a non-empty hint is shown after
 * its label. The OK button and the keyboard's done action both go through submitPassword. It
 * ignores empty input and closes the dialog only after reporting a password.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrario.callmanager.R;

public class PasswordDialogFragment extends DialogFragment {

    private PasswordDialogListener listener;

    /**
     * Key for the previous attempt. ImportActivity3 passes its current password, which is empty
     * before the first try.
     */
    private static String ARG_PASS = "pass";

    public static PasswordDialogFragment newInstance(String pass, String hint){

        final PasswordDialogFragment passDialogFragment = new PasswordDialogFragment();

        final Bundle args = new Bundle();
        args.putString(ARG_PASS, pass);
        args.putString("hint", hint);

        passDialogFragment.setArguments(args);

        return passDialogFragment;
    }

    public interface PasswordDialogListener{
        public void onPasswordEntered(String pass);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        // Fails at attach time so submitPassword can assume a listener exists.
        if(activity instanceof PasswordDialogListener){
            listener = (PasswordDialogListener)activity;
        }else{
            throw new ClassCastException(
                    activity.getClass() + " must implements PasswordDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle args = getArguments();

        // get the layout inflater
        final FragmentActivity activity = getActivity();
        final LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.fragment_importpassword, null);

        final EditText passwordField = (EditText) dialogView.findViewById(R.id.passEditText);

        final String passString = args.getString(ARG_PASS);
        // Only an exact empty string hides the notice, while null or any earlier attempt shows it.
        if(passString == null || !passString.equals("")){
            dialogView.findViewById(R.id.wrongPassTextView).setVisibility(View.VISIBLE);
        }else{
            dialogView.findViewById(R.id.wrongPassTextView).setVisibility(View.GONE);
        }
        final String hintString = args.getString("hint");
        if(hintString != null && !hintString.equals("")){
            final TextView hintTextView = (TextView)dialogView.findViewById(R.id.passHintTextView);
            // The hint label is followed directly by the file's hint, with no separator added
            // here.
            final String hint = getResources().getString(R.string.hint);
            hintTextView.setText(hint + args.getString("hint"));
        }


        final AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);

        final AlertDialog alertDialog = builder.setTitle(getResources().getString(R.string.enter_pass_import))
                .setView(dialogView)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing - override later
                    }
                }).show();

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                // Returning true consumes the done action, and other actions keep the keyboard's
                // default behavior.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    submitPassword(passwordField, alertDialog);
                    return true;
                }

                return false;
            }
        });

        //to prevent auto-close
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The button exists only once the dialog is shown, so this runs after show. Replacing its
        // listener keeps the dialog open until submitPassword dismisses it.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPassword(passwordField, alertDialog);
            }
        });

        return alertDialog;
    }

    private void submitPassword(EditText passwordField, AlertDialog alertDialog){
        // Empty input is ignored and the dialog stays open. The callback runs before dismiss, and
        // the activity may open a new password dialog if the read fails again.
        if(!passwordField.getText().toString().equals("")) {
            listener.onPasswordEntered(passwordField.getText().toString());
            alertDialog.dismiss();
        }
    }
}
