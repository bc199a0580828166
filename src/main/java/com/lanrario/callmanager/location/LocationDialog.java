/*
 * Builds a dialog that asks to confirm deleting a location. It shows the location's nickname, SSID
 * and forwarding target, and reports a Yes tap to the host activity. newInstance copies these
 * values into the fragment arguments, and onCreateDialog reads them back from there. onAttach
 * checks the host type before the dialog is built.
 */
package com.lanrario.callmanager.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.util.AppUtils;

/**
 * Asks to confirm deleting one location. The activity passed to onAttach(...) must implement
 * LocationDialogListener.
 */
public class LocationDialog extends DialogFragment {
	
	public interface LocationDialogListener {
		/**
		 * Receives the tag "LocationDialog", the item ID and the list position that was given to
		 * newInstance.
		 */
		void onDeleteConfirmed(String tag, int id, int myPosition);
	}
	
	/**
	 * Only the ID, name, SSID, forwarding number and the caller's list position are stored; the
	 * event, MAC and enabled state are not carried over.
	 */
	public static LocationDialog newInstance(LocationItem item, int position) {
		LocationDialog dialog = new LocationDialog();
		Bundle args = new Bundle();
		args.putInt(LocationItem.ID, item.getID());
		args.putString(LocationItem.NAME, item.getName());
		args.putString(LocationItem.SSID, item.getSSID());
		args.putString(LocationItem.FORWARD_TO, item.getForwardTo());
		args.putInt("POSITION", position);
		dialog.setArguments(args);
		
		return dialog;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    	// Checking here makes a wrong host fail as soon as the fragment attaches, not later at the
    	// cast in the Yes handler.
    	if (!(activity instanceof LocationDialogListener)) {
    		throw new ClassCastException("Must implement LocationDialog.Listener");
    	}
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Reuses the two-line list row layout with its delete button and separator hidden. The
		// padding is 16dp on the sides, 8dp on top and none at the bottom.
		View rowLayout = inflater.inflate(R.layout.managealladapter_2lines, null);
		//16 dp sides, half of it on top
		int padding = AppUtils.dpToPx(getActivity(), 16);
		rowLayout.setPadding(padding, padding / 2, padding, 0);
		rowLayout.findViewById(R.id.deleteButton).setVisibility(View.GONE);
		rowLayout.findViewById(R.id.separator).setVisibility(View.GONE);
		
		TextView firstLine = (TextView)rowLayout.findViewById(R.id.firstLine);
		firstLine.setText(getResources().getString(R.string.nickname) + " " + args.getString(LocationItem.NAME));
		TextView secondLine = (TextView)rowLayout.findViewById(R.id.secondLine);
		secondLine.setText(getResources().getString(R.string.ssid) + " " + args.getString(LocationItem.SSID));
		TextView thirdLine = (TextView)rowLayout.findViewById(R.id.thirdLine);
		String forward_to = args.getString(LocationItem.FORWARD_TO);
		// A null forwarding number shows the cancel-forwarding text. Otherwise the label is joined
		// directly to the number with no space, while the nickname and SSID lines add one.
		if (forward_to == null) {
			thirdLine.setText(getResources().getString(R.string.cancelforw));
		} else {
			thirdLine.setText(getResources().getString(R.string.forw_calls_to) + forward_to);
		}
		thirdLine.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
		
		return new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.confirm_delete))
				.setView(rowLayout)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						((LocationDialogListener)getActivity()).
							onDeleteConfirmed("LocationDialog", args.getInt(LocationItem.ID), args.getInt("POSITION"));
					}
					
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					// Left empty, because the dialog closes itself when No is tapped.
					@Override
					public void onClick(DialogInterface dialog, int which) { }
					
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}
}
