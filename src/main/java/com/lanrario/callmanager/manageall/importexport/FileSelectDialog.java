/*
 * Shows a navigable directory list rooted at external storage and reports the user's choice to the
 * hosting activity through OnFileSelectListener. The mode in fileType decides what is listed and
 * returned: 0 opens an existing file with the ReadSaveFile extension, 1 saves under a typed name
 * with that extension added, and 2 picks the current folder. Arguments carry the mode, default
 * name, root and starting path. onCreateDialog copies them into fields, onPause writes the name
 * and path back, and showDirectory builds the dialog. After that, onItemClick, goUp and navigateTo
 * only change currentPath and call refreshList, which refills the adapter's list in place.
 */
package com.lanrario.callmanager.manageall.importexport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrario.callmanager.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileSelectDialog extends
        DialogFragment implements AdapterView.OnItemClickListener{

    private ArrayAdapter<String> adapter                  = null;
    private OnFileSelectListener listener 	          = null;
    /**
     * The same list the adapter was built over, so refreshList changes its contents instead of
     * replacing it.
     */
    private List<String> 		items                  = null;
    /**
     * Set in onAttach and used for inflating views, reading resources and showing toasts.
     */
    private Activity activity;
    private TextView titleView, emptyView, pathView;
    private ListView listView;
    private ImageButton backButton;
    private EditText fileNameInput;

    // file select types: 0 opens a file, 1 saves a file, 2 chooses a folder
    private int fileType = 1;
    /**
     * Canonical external storage path. The back button is hidden here, so goUp never cuts the path
     * above it.
     */
    private String rootDirectory = "";
    private String fileName = "default.txt";
    /**
     * Absolute path of the directory being shown; an empty value means start at rootDirectory.
     */
    private String currentPath = "";

    /**
     * Arguments key for the current path, used by newInstance, onCreateDialog and onPause.
     */
    private static final String STATE_PATH = null;

    public static FileSelectDialog newInstance(int fileSelectType,
                                               String defaultFileName, String path){
        FileSelectDialog dialog = new FileSelectDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("TYPE", fileSelectType);
        bundle.putString("DNAME", defaultFileName);
        // getRootDirectory also rejects any type other than 0, 1 or 2 here, before the fragment is
        // ever shown.
        bundle.putString("SDCARD_DIR", getRootDirectory(fileSelectType,
                defaultFileName));
        bundle.putString(STATE_PATH, path);

        dialog.setArguments(bundle);
        return dialog;
    }

    public interface OnFileSelectListener {
        void onFileSelected(String fileLocation, String fileName);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without this listener the OK button does nothing. Unlike CreateFolderDialog, no
        // exception is thrown here.
        if (activity instanceof OnFileSelectListener) {
            listener = (OnFileSelectListener) activity;
        }

        this.activity = activity;
    }

    /**
     * Throws IllegalArgumentException for an unknown type. Otherwise it returns the canonical
     * external storage path, or the absolute path if canonicalization throws.
     */
    private static String getRootDirectory(int fileSelectType,
                                           String filename){
        if (fileSelectType != 0
                && fileSelectType != 1
                && fileSelectType != 2) {
            throw new IllegalArgumentException("Invalid file_select_type," +
                    " must be one of: FileOpen,FileSave,FolderChoose");
        }

        String root = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        try {
            return new File(root).getCanonicalPath();
        } catch (IOException e) {
            return root;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle savedState = super.getArguments();

        fileType = savedState.getInt("TYPE");
        fileName = savedState.getString("DNAME");
        rootDirectory = savedState.getString("SDCARD_DIR");
        currentPath = savedState.getString(STATE_PATH);

        return createDialog();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writing back into the arguments lets a re-created fragment reopen at the same folder
        // with the same name.
        Bundle bundle = super.getArguments();
        bundle.putString("DNAME", fileName);
        bundle.putString(STATE_PATH, currentPath);
    }

    public Dialog createDialog() {
        String path = currentPath;

        // An empty path means no folder has been visited yet.
        if(path.equals(""))
            return showDirectory(rootDirectory);
        else
            return showDirectory(path);
    }

    public Dialog showDirectory(String path){
        File file = new File(path);
        // A missing or non-directory path falls back to the root, so a saved folder that was
        // deleted reopens at the root.
        if(!file.exists() || !file.isDirectory())
            path = rootDirectory;

        // resolve the path to its canonical form
        try {
            // The canonical form matters because updateBackButton compares currentPath with the
            // canonical root by string equality.
            path = new File(path).getCanonicalPath();
        } catch (IOException e) {
            // keep the path as it is
        }

        currentPath = path;
        // items is created here and handed to createBuilder, which wraps it in the adapter.
        items = listEntries(path);
        AlertDialog.Builder builder = createBuilder(path, items, this);

        final AlertDialog dialog = builder.show();
        dialog.show();
        return dialog;
    }

    private List<String> listEntries(String path) {
        List<String> entries = new ArrayList<String>();
        try {
            // list the entries
            File dir = new File(path);

            // exists?
            if (dir.exists() && dir.isDirectory()) {
                // list the files
                File[] files = dir.listFiles();
                // make strings of them
                for (File f : files) {
                    // Directories are always listed so the user can navigate; in mode 2 nothing
                    // else is listed.
                    if (f.isDirectory()) {
                        // add a / to the end to indicate a directory
                        entries.add(f.getName() + "/");
                    } else {
                        if(fileType == 1 ||
                                fileType == 0){
                            String name = f.getName();
                            // Open mode hides files without the ReadSaveFile extension, while save
                            // mode shows every file.
                            if(fileType == 0)
                                if(!name.endsWith(ReadSaveFile.ext))
                                    continue;

                            entries.add(f.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // an unreadable directory keeps the entries listed so far
        }
        // String.compareTo is case-sensitive, so "Zeta/" sorts before "alpha/" because uppercase
        // letters have lower char codes.
        Collections.sort(entries, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareStrings((String) lhs, (String) rhs);
            }

            public int compareStrings(String str1, String str2) {
                return str1.compareTo(str2);
            }
        });
        return entries;
    }

    private void updateBackButton() {
        // Hidden at the root so goUp cannot trim the path above it.
        if (currentPath.equals(rootDirectory)) {
            backButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    private AlertDialog.Builder createBuilder(String path, List<String> values,
                                              AdapterView.OnItemClickListener itemClickListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        ViewGroup customView = (ViewGroup) ((LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_saveto,null);

        builder.setView(customView);
        titleView = (TextView)customView.findViewById(R.id.actionTitle);

        // Set specific actions for open or save

        if (fileType == 0) {
            titleView.setText(activity.getResources().getString(R.string.open));
        }

        if(fileType == 1) {
            titleView.setText(activity.getResources().getString(R.string.save_as));
        }

        if(fileType == 2) {
            titleView.setText(activity.getResources().getString(R.string
                    .folder_select));
        }

        // The new-folder button is offered only when saving or choosing a folder. It opens
        // CreateFolderDialog on currentPath, whose callback goes to the activity, not to this
        // dialog.
        if(fileType == 2 ||
                fileType == 1) {
            ImageButton newFolderButton = (ImageButton) customView
                    .findViewById(R.id.new_folder);
            newFolderButton.setVisibility(View.VISIBLE);
            newFolderButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    CreateFolderDialog.newInstance(currentPath).show(getActivity().getSupportFragmentManager(),
                            "export");
                }
            });
        }

        backButton = (ImageButton)customView.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goUp();
            }
        });
        updateBackButton();

        pathView = (TextView)customView.findViewById(R.id.path);
        pathView.setText(path);

        if(fileType == 0 ||
                fileType == 1){
            // Show the filetext box and allow for a custom filename
            fileNameInput = (EditText) customView.findViewById(R.id.new_file);

            // In save mode the extension is stripped from the editable name and shown beside it,
            // so "calls.cfm" appears as "calls" next to ".cfm".
            if(fileType == 1 &&
                    fileName.endsWith(ReadSaveFile.ext))
                fileName = fileName
                        .substring(0, fileName.length() - ReadSaveFile.ext
                        .length());

            fileNameInput.setText(fileName);

            TextView extView = (TextView)customView
                    .findViewById(R.id.ext);
            if(fileType == 1)
                extView.setText(ReadSaveFile.ext);
            else{
                // Open mode has no fixed extension to show. The name box is filled only by
                // clicking a file in the list.
                extView.setVisibility(View.GONE);
                // hint shown while no file has been chosen
                fileNameInput.setHint(activity.getResources()
                        .getString(R.string.choose_above));

                // we will be selecting files, we should not be able to type file names
                fileNameInput.setFocusable(false);
                fileNameInput.setFocusableInTouchMode(false);
            }
        }

        adapter = createAdapter(values);
        listView = (ListView) customView.findViewById(R.id.folder_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        // Its visibility is changed only by refreshList.
        emptyView = (TextView) customView.findViewById(android.R.id.empty);

        Button okButton = (Button)customView.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    if (fileType == 0 ||
                            fileType == 1) {
                        // A blank or whitespace-only name is refused with a toast and the dialog
                        // stays open.
                        if (fileNameInput.getText().toString().trim().equals
                                ("")) {
                            Toast.makeText(
                                    activity,
                                    activity.getResources().getString(R.string.nullfilename),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Save mode adds the extension back, so typed "calls" is reported as
                            // "calls.cfm". Open mode reports the name exactly as chosen.
                            fileName = fileNameInput.getText().toString() +
                                    (fileType == 1 ? ReadSaveFile.ext : "");
                            listener.onFileSelected(currentPath, fileName);
                            FileSelectDialog.super.dismiss();
                        }
                    }
                    else{
                        // Folder mode reports only the directory, with a null name.
                        listener.onFileSelected(currentPath, null);
                        FileSelectDialog.super.dismiss();
                    }
                }
            }
        });

        ImageButton closeButton = (ImageButton) customView
                .findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileSelectDialog.super.dismiss();
            }
        });

        return builder;
    }

    private void refreshList() {
        // Refilling the adapter's own list and then calling notifyDataSetChanged redraws the list
        // without building a new adapter.
        items.clear();
        List<String> files = listEntries(currentPath);
        items.addAll(files);
        if (files.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        pathView.setText(currentPath);
        adapter.notifyDataSetChanged();
        updateBackButton();
    }

    private ArrayAdapter<String> createAdapter(List<String> items) {
        return new ArrayAdapter<String>(activity,
                R.layout.custom_select_dialog_item,
                android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                // Wrap-content height, no ellipsizing and 16sp text let long names wrap onto
                // several lines instead of being cut off.
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView) {
                    TextView tv = (TextView) v;
                    tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    tv.setEllipsize(null);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }
                return v;
            }
        };
    }

    /**
     * Shows the given path without checking that it exists or canonicalizing it; a missing
     * directory just lists as empty.
     */
    public void navigateTo(String path) {
        currentPath = path;
        refreshList();
    }

    private void goUp() {
        // Drops the last path segment, so "/storage/emulated/0/Exports" becomes
        // "/storage/emulated/0".
        currentPath = currentPath.substring(0,
                currentPath.lastIndexOf("/"));
        // a typed name is kept
        if (fileNameInput != null)
            fileName = fileNameInput.getText().toString();
        if(fileType == 1 &&
                fileName.endsWith(ReadSaveFile.ext))
            fileName = fileName
                    .substring(0, fileName.length() - ReadSaveFile.ext
                    .length());
        // there is no file name box when choosing a folder
        if (fileNameInput != null)
            fileNameInput.setText(fileName);
        refreshList();

        Animation animation = AnimationUtils.loadAnimation(activity,
                R.anim.enter_from_left_full);
        listView.setAnimation(animation);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int which, long
            id) {
        // Navigate into the sub-directory or pick the file
        String oldPath = currentPath;
        // Reads the typed name first so that clicking a folder does not lose it.
        if (fileNameInput != null)
            fileName = fileNameInput.getText().toString();
        String entry = "" + parent.getAdapter().getItem(which);
        // otherwise it's double slashed
        if (entry.charAt(entry.length() - 1) == '/') {
            entry = entry.substring(0, entry.length() - 1);
        }

        // The path is extended first and tested afterwards. If the result is a file, currentPath
        // is restored and the entry becomes the file name instead.
        currentPath += "/" + entry;

        if (((new File(currentPath)).isFile())) {
            currentPath = oldPath;
            fileName = entry;
        } else {
            Animation animation = AnimationUtils.loadAnimation(
                    activity,
                    R.anim.enter_from_right_full);
            parent.setAnimation(animation);
        }

        // Example in save mode: clicking "calls.cfm" leaves "calls" in the name box.
        if(fileType == 1 &&
                fileName.endsWith(ReadSaveFile.ext))
            fileName = fileName
                    .substring(0, fileName.length() - ReadSaveFile.ext
                    .length());

        // there is no file name box when choosing a folder
        if (fileNameInput != null)
            fileNameInput.setText(fileName);
        refreshList();
    }
}
