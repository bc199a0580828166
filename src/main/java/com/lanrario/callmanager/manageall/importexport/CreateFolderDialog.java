/*
 * Asks the user for a folder name and creates that folder directly inside the parent directory
 * passed to newInstance. The parent path travels in the fragment arguments, and onCreateDialog
 * builds the AlertDialog. The positive button's handler calls createDirectory, and only on success
 * reports the full path to the hosting activity through OnFolderCreatedListener before dismissing.
 * onAttach must find that listener on the activity. Typed text is written back into the arguments
 * so that a re-created dialog shows it again.
 */
package com.lanrario.callmanager.manageall.importexport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanrario.callmanager.R;

import java.io.File;

public class CreateFolderDialog extends DialogFragment{

    private OnFolderCreatedListener listener;
    private EditText nameInput;

    /**
     * Arguments key for the typed folder name, shared by onSaveInstanceState and onCreateDialog.
     */
    private static final String STATE_TEXT = null;

    /**
     * Stores the parent directory under "name" in the arguments, which survive re-creation where
     * plain fields do not.
     */
    public static CreateFolderDialog newInstance(String parent){
        CreateFolderDialog folderDialog = new CreateFolderDialog();

        Bundle bundle = new Bundle();
        bundle.putString("name", parent);

        folderDialog.setArguments(bundle);
        return folderDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time when the host cannot receive the callback, because the OK handler
        // calls listener without a null check.
        if(!(activity instanceof OnFolderCreatedListener)){
            throw new IllegalArgumentException(activity.getClass() + " must" +
                    " implement " + getClass()+ ".Listener");
        }
        else
            listener = (OnFolderCreatedListener) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping the text in the arguments rather than in outState lets onCreateDialog restore it
        // from the same bundle it reads the parent from.
        super.getArguments().putString(STATE_TEXT,
                nameInput.getEditableText().toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle savedState = super.getArguments();
        final String dirName = savedState.getString("name");

        final Activity act = getActivity();
        nameInput = new EditText(act);

        String text = savedState.getString(STATE_TEXT);
        if(text != null)
            nameInput.setText(text);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(act.getResources().getString(R.string.new_folder_name))
                .setView(nameInput)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            // Left empty so the builder still creates the OK button; the handler
                            // that does the work is attached after show.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null);

        // show() must run before getButton, which returns the button only once the dialog has been
        // created.
        final AlertDialog dialog = builder.show();

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // the dialog only closes once the folder has actually been created.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String folder = nameInput.getText().toString();
                // Example: dirName "/storage/emulated/0" and typed "calls" give
                // "/storage/emulated/0/calls". An empty name resolves to the parent itself, which
                // exists, so the toast is shown.
                if(createDirectory(dirName + "/" + folder)){
                    listener.onFolderCreated(dirName + "/" + folder);
                    dialog.dismiss();
                }
                else{
                    Toast.makeText(act, act.getResources().getString(R.string
                            .fail_to_create_folder), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        return dialog;
    }

    /**
     * Returns false when anything, file or folder, already has that path. Otherwise it returns the
     * result of mkdir, which creates only the last segment and fails if the parent is missing.
     */
    private boolean createDirectory(String name){
        File dir = new File(name);
        if(dir.exists())
            return false;
        else
            return dir.mkdir();
    }

    /** Callback to the hosting activity once a folder has been created. */
    public interface OnFolderCreatedListener{
        void onFolderCreated(String path);
    }
}
