/*
 * Shows a "saved to" message followed by the string passed to newInstance. The host passes the
 * export path.
 */
package com.lanrario.callmanager.manageall.importexport.export;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrario.callmanager.R;

/**
 * A fragment to display the result upon completion of the Export
 */

public class ExportResultFragment extends Fragment implements View.OnClickListener {

    public static ExportResultFragment newInstance(String result) {
        ExportResultFragment fragment = new ExportResultFragment();
        Bundle args = new Bundle();
        // Stored in the arguments, so the message can be rebuilt whenever the view is recreated.
        args.putString("EXPORTRESULT", result);

        //Set argument of fragment to arguments Bundle
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        View view = inflater.inflate(R.layout.fragment_export3, container, false);

        TextView instruction = (TextView) view.findViewById(R.id.instruction);
        // The label and the path go on separate lines. For example, the label is followed by a
        // newline and then "/sdcard/Export/a.cfm".
        instruction.setText(getResources().getString(R.string.savedto) + "\n" + args.getString("EXPORTRESULT"));

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Opens the drawer only when it is closed.
        if (id == R.id.status_textview) {
            DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
            if (!drawer.isDrawerOpen(Gravity.START))
                drawer.openDrawer(Gravity.START);
        }
    }


}
