/*
 * Shows the import result page: the imported message string, a new line, then the text passed to
 * newInstance. The activity supplies the file path as that text. The text is kept in the fragment
 * arguments under EXPORTRESULT, so the page can be rebuilt after recreation.
 */
package com.lanrario.callmanager.manageall.importexport.import2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrario.callmanager.R;

public class ImportResultFragment extends Fragment implements View.OnClickListener{


    public static ImportResultFragment newInstance(String resultString) {

        final ImportResultFragment importResultFragment = new ImportResultFragment();
        final Bundle args = new Bundle();
        args.putString("EXPORTRESULT", resultString);
        importResultFragment.setArguments(args);

        return importResultFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final Bundle args = getArguments();
        final View view = inflater.inflate(R.layout.fragment_import2, container, false);

        final TextView resultTextView  = (TextView) view.findViewById(R.id.instruction);
        // Example: with the path /sdcard/a.dat the view shows the imported string, a line break,
        // then /sdcard/a.dat.
        final String messageString = getResources().getString(R.string.imported) + "\n"
                + args.getString("EXPORTRESULT");

        resultTextView.setText(messageString);

        return view;
    }

    public void onClick(View view){
        // Only a view with the status_textview id opens the navigation drawer, and the drawer is
        // left alone when already open.
        if(view.getId() == R.id.status_textview){
            final DrawerLayout drawer =
                    (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);
            if(!drawer.isDrawerOpen(Gravity.START)){
                drawer.openDrawer(Gravity.START);
            }
        }
    }
}
