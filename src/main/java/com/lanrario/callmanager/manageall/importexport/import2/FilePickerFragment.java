/*
 * Lets the user choose the file to import and holds the chosen path for the hosting activity. The
 * path is kept in three places: the fragment arguments under FULLPATH, fullPath and the path text
 * view. setPath updates all three. Choosing a file needs the external storage permission. Without
 * it the button requests the permission, and the activity calls reopenFilePicker once it is
 * granted. isFileSelected is the gate the activity checks before moving on.
 */
package com.lanrario.callmanager.manageall.importexport.import2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.manageall.importexport.FileSelectDialog;

import java.io.File;

/**
 * Fragment to select the file to import.
 */
public class FilePickerFragment extends Fragment implements View.OnClickListener {

    private TextView errorView;
    private TextView pathView;
    /**
     * Null or empty until a path arrives through newInstance or setPath, and isFileSelected treats
     * both as no selection.
     */
    private String fullPath;

    public static FilePickerFragment newInstance(String path) {

        final FilePickerFragment filePickerFragment = new FilePickerFragment();

        final Bundle args = new Bundle();

        args.putString("FULLPATH", path);

        filePickerFragment.setArguments(args);

        return filePickerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_import1, container, false);
        final Bundle args = getArguments();

        Button selectDirectory = (Button) view.findViewById(R.id.selectDirectory);
        pathView = (TextView) view.findViewById(R.id.filePath);

        fullPath = args.getString("FULLPATH");

        pathView.setText(fullPath);
        errorView = (TextView) view.findViewById(R.id.error_text);

        selectDirectory.setOnClickListener(new View.OnClickListener() {

             public void onClick(View view) {
                 if (ContextCompat.checkSelfPermission(getActivity(),
                     Manifest.permission.WRITE_EXTERNAL_STORAGE)
                     != PackageManager.PERMISSION_GRANTED) {

                     // Uses request code 2. The host's onRequestPermissionsResult does not check
                     // the code and reopens the picker on any grant.
                     ActivityCompat.requestPermissions(getActivity(),
                         new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                         2);

                 } else {
                     //Permission granted
                     openFilePicker(pathView);
                 }
             }
        });

        return view;
    }

    public void onClick(View view){
        if(view.getId() == R.id.status_textview){
            final DrawerLayout drawer = (DrawerLayout)
                    getActivity().findViewById(R.id.drawer_layout);
            if(!drawer.isDrawerOpen(Gravity.START)){
                drawer.openDrawer(Gravity.START);
            }
        }
    }

    public boolean isFileSelected(){
        //returns false and shows an error if no file is selected.

        if(fullPath == null || fullPath.equals("")){
            // The error text stays visible until setPath hides it.
            final String errorStr = getResources().getString(R.string.pls_select_file);
            errorView.setText(errorStr);
            errorView.setVisibility(View.VISIBLE);

            return false;
        }else{

            return true;
        }

    }

    public void setPath(String path){

        // Writing into the arguments keeps the choice when onCreateView runs again after the view
        // is rebuilt.
        getArguments().putString("FULLPATH", path);

        fullPath = path;
        pathView.setText(path);
        errorView.setVisibility(View.INVISIBLE);
    }

    private void openFilePicker(TextView pathView){
        String parentPath = "";
        String filename = "";
        // Reads the shown text rather than the field, so the dialog opens at whatever path the
        // user currently sees.
        String fullPath = pathView.getText().toString();
        if(fullPath == null || fullPath.equals("")){
            //parentPath, filename empty.
        }else{
            // Example: /sdcard/a/b.dat gives parent /sdcard/a and filename b.dat, found by cutting
            // the parent length plus one for the separator.
            parentPath = new File(fullPath).getParent();
            // A path without a separator has no parent, so an empty string is used in its place.
            if(parentPath == null){
                parentPath = "";
            }

            filename = fullPath.substring(parentPath.length()+1);
        }


        // The selection comes back through the activity's onFileSelected, which calls setPath
        // here.
        FileSelectDialog.newInstance(0, filename, parentPath)
                .show(getActivity().getSupportFragmentManager(), "import");
    }

    public void reopenFilePicker(){

        openFilePicker(pathView);
    }

}
