/*
 * Displays the chosen export path and lets the user pick one through the host. The Browse button
 * calls the host's requestDirectory. The host later pushes the selected path back through setPath,
 * which updates both the field and the arguments Bundle. A watcher on the path text warns when the
 * file at that path already exists. validatePath tells the host whether a path has been chosen.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanrario.callmanager.R;

import java.io.File;

/**
 *
 * A fragment to select the path of the Export File
 */

public class ExportPathFragment extends Fragment implements View.OnClickListener {

    /**
     * Mirrors the FULLPATH argument, and the overwrite check and validatePath read this field.
     */
    private String path;
    private DirectoryRequestListener listener;

    private TextView pathView;
    private TextView errorView;

    public static ExportPathFragment newInstance(String fullPath) {
        ExportPathFragment fragment = new ExportPathFragment();
        Bundle args = new Bundle();
        args.putString("FULLPATH", fullPath);

        //Set argument of fragment to arguments Bundle
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("Step1Fragment", "onAttach");

        // The host activity must handle directory requests
        if (!(activity instanceof DirectoryRequestListener))
            throw new ClassCastException(activity.getClass().getName() + " must implement " + DirectoryRequestListener.class.getName());

        // This cast cannot fail, because the check above rejects any other host first.
        listener = (DirectoryRequestListener) activity;
        Log.d("Step1Fragment", "Activity " + activity.getClass());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_export1, container, false);

        Bundle args = getArguments();
        path = args.getString("FULLPATH");

        Button browse = (Button) view.findViewById(R.id.selectDirectory);
        pathView = (TextView) view.findViewById(R.id.filePath);

        errorView = (TextView) view.findViewById(R.id.error_text);

        browse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host answers by opening the file dialog, whose choice comes back through
                // setPath.
                listener.requestDirectory();
            }
        });

        pathView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Tests the path field, not the edited text, so it depends on path being updated
                // before the text changes.
                File file = new File(path);
                if (file.exists())
                    errorView.setText(getResources().getString(R.string.overwrite));
                else
                    errorView.setText("");
            }

        });

        // Display path if not a null/empty string
        if (path != null && !path.equals("")) {
            // The watcher is already attached, so an existing file is flagged as soon as the view
            // is shown.
            pathView.setText(path);
        }


        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.status_textview) {
            DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
            if (!drawer.isDrawerOpen(Gravity.START))
                drawer.openDrawer(Gravity.START);
        }
    }

    /**
     * Only checks that a path was chosen. An existing file is allowed, and the overwrite warning
     * covers that case.
     */
    public boolean validatePath() {
        if (path != null && !path.equals(""))
            return true;
        else {
            errorView.setText(getResources().getString(R.string.choose_output));
            return false;
        }

    }


    /**
     * Callback for setting new path to field of Fragment
     * displaying the new path to TextView
     */
    public void setPath(String pathname) {
        Bundle b = getArguments();
        // Stored in the arguments so that a rebuilt view shows the same path.
        b.putString("FULLPATH", pathname);

        // Set before setText so that the watcher fired by setText checks the new path.
        path = pathname;
        pathView.setText(path);
    }


    /**
     * A callback function, when the "Browse" button is clicked, to open the FileSelectDialog
     */
    public interface DirectoryRequestListener {
        public void requestDirectory();
    }

}
