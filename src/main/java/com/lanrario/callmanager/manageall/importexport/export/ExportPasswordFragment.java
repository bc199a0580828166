/*
 * Collects an optional export password and a hint. When the encrypt checkbox is ticked, a password
 * area is shown. One text watcher on both password fields keeps the password field holding the
 * typed password only when both fields are non-empty and equal, and "" otherwise. That value is
 * copied into the arguments Bundle, which onCreateView reads back. The host activity calls
 * validateInput, then getPassword and getHint, when Next is pressed.
 */
package com.lanrario.callmanager.manageall.importexport.export;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrario.callmanager.R;

/**
 * A fragment to set up the password for the export file
 */

public class ExportPasswordFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds either the confirmed password or "", as maintained by the text watcher.
     */
    private String password, filePath;
    private TextView errorText;
    private CheckBox encryptCheckBox;
    private EditText passwordEdit, confirmEdit, hintEdit;

    private PasswordListener listener;

    public static ExportPasswordFragment newInstance(String fullPath) {
        ExportPasswordFragment fragment = new ExportPasswordFragment();
        Bundle args = new Bundle();
        args.putString("FULLPATH", fullPath);
        // A starting value of "" keeps validateInput's password.equals("") from meeting null
        // before anything is typed.
        args.putString("PASSWORD", "");

        //Set argument of fragment to arguments Bundle
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("Step2Fragment", "onAttach");

        // The listener is set only when the host implements PasswordListener. Otherwise only the
        // host class is logged.
        if (activity instanceof PasswordListener)
            listener = (PasswordListener) activity;
        else
            Log.d("Step2Fragment", "Activity " + activity.getClass());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Reads back the value the watcher last stored, so a rebuilt view starts with the same
        // confirmed password.
        password = args.getString("PASSWORD");
        filePath = args.getString("FULLPATH");

        View view = inflater.inflate(R.layout.fragment_export2, container, false);

        final RelativeLayout passwordLayout = (RelativeLayout) view.findViewById(R.id.password_layout);
        encryptCheckBox = (CheckBox) view.findViewById(R.id.checkbox);

        // Ticking the box shows the password area and unticking it hides it, and getPassword and
        // validateInput follow the same checkbox.
        encryptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordLayout.setVisibility(View.VISIBLE);
                } else {
                    passwordLayout.setVisibility(View.GONE);
                }
            }
        });


        errorText = (TextView) view.findViewById(R.id.error_text);

        passwordEdit = (EditText) view.findViewById(R.id.password);
        confirmEdit = (EditText) view.findViewById(R.id.password2);
        hintEdit = (EditText) view.findViewById(R.id.hint);

        // Both fields share one watcher, so editing either field re-evaluates the pair. For
        // example, "abc" and "ab" give the mismatch message and "", while "abc" and "abc" store
        // "abc".
        TextWatcher passwordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String passwordText = passwordEdit.getText().toString();
                String confirmText = confirmEdit.getText().toString();

                // The blank check runs first, so two empty fields report a blank password rather
                // than a mismatch.
                if (passwordText.equals("")) {
                    errorText.setText(getString(R.string.password_blank));
                    password = "";
                } else if (passwordText.equals(confirmText)) {
                    password = passwordText;
                    errorText.setText("");
                } else {
                    errorText.setText(getString(R.string.password_notmatch));
                    password = "";
                }
                // Copies the result into the arguments so that it outlives this view.
                args.putString("PASSWORD", password);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        passwordEdit.addTextChangedListener(passwordWatcher);
        confirmEdit.addTextChangedListener(passwordWatcher);

        TextView tv = (TextView) view.findViewById(R.id.save_to);
        // Appends the chosen target path to the save_to label.
        tv.setText(getResources().getString(R.string.save_to) + filePath);

        return view;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Opens the navigation drawer only when it is not already open.
        if (id == R.id.status_textview) {
            DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
            if (!drawer.isDrawerOpen(Gravity.START))
                drawer.openDrawer(Gravity.START);
        }
    }


    public String getPassword() {
        // No password is used while encryption is unchecked.
        return encryptCheckBox.isChecked() ? password : "";
    }

    public String getHint() {
        return hintEdit.getText().toString();
    }

    /**
     * Returns true whenever encryption is unticked. Otherwise the live texts are compared first,
     * and then the password is checked as blank. For example, "x" and "x" pass, while "" and ""
     * fail as blank.
     */
    public boolean validateInput() {
        if (encryptCheckBox.isChecked()) {
            String passwordText = passwordEdit.getText().toString();
            String confirmText = confirmEdit.getText().toString();

            if (!passwordText.equals(confirmText)) {
                errorText.setText(getString(R.string.password_notmatch));
                return false;
            }

            if (password.equals("")) {
                errorText.setText(getString(R.string.password_blank));
                return false;
            }
        }
        return true;
    }


    public interface PasswordListener {
    }
}
