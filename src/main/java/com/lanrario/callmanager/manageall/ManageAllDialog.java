/*
 * Asks for confirmation before deleting an entry from the manage list. For the current Sim it
 * shows reset wording only. For any other Sim it shows the serial, opened and updated values in
 * the row layout. newInstance copies the item's fields and list position into the fragment
 * arguments. onAttach rejects hosts that do not implement Listener. Yes calls the host's
 * onDeleteConfirmed with the serial and position in both cases. No only closes the dialog.
 */
package com.lanrario.callmanager.manageall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.util.AppUtils;

/*
 * Dialog confirms delete or resets Sim
 */
public class ManageAllDialog extends DialogFragment {

    public interface Listener {
        void onDeleteConfirmed(String caller, String simNo, int index);
    }

    /**
     * Values are copied into the arguments Bundle rather than held as fields, because the
     * framework restores arguments when it recreates the fragment.
     */
    public static ManageAllDialog newInstance(ItemTitle item, int pos) {
        ManageAllDialog fragment = new ManageAllDialog();
        Bundle args = new Bundle();
        args.putString(ItemTitle.sim, item.getSimNo());
        args.putString(ItemTitle.open, item.getOpened());
        args.putString(ItemTitle.update, item.getUpdated());
        args.putBoolean(ItemTitle.iscurrent, item.isCurrentSim());
        args.putString(ItemTitle.bal, item.getCheckBal());
        args.putInt("pos", pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checking here fails as soon as the dialog is attached, instead of failing later at the
        // cast in the Yes handler.
        if (!(activity instanceof Listener)) {
            throw new ClassCastException("Must implement ManageAllDialog.Listener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        String title;
        String message;
        RelativeLayout layout;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // For the current Sim, no custom view is set, so only the title and message appear.
        if (args.getBoolean(ItemTitle.iscurrent)) {
            title = getResources().getString(R.string.confirm_reset);
            message = getResources().getString(R.string.confirm_reset_des);
        } else {
            // Inflate simple relative layout
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.
                    LAYOUT_INFLATER_SERVICE);
            // The adapter's row layout is reused without a parent, so its layout parameters come
            // from the dialog when it is set as the view.
            layout = (RelativeLayout) inflater.inflate
                    (R.layout.managealladapter_2lines, null);
            int padding = AppUtils.dpToPx(getActivity(), 16);
            // With 16 dp of padding, the top gets half of that and the bottom gets none.
            layout.setPadding(padding, padding / 2, padding, 0);
            layout.findViewById(R.id.deleteButton).setVisibility(View.GONE);    // hide button
            layout.findViewById(R.id.separator).setVisibility(View.GONE);

            // inject Sim details into view UI
            TextView line0 = (TextView) layout.findViewById(R.id.firstLine);
            line0.setText(getResources().getString(R.string.sim_serial) + ": "
                    + args.getString(ItemTitle.sim));
            TextView line1 = (TextView) layout.findViewById(R.id.secondLine);
            line1.setText(getResources().getString(R.string.opened) + ": "
                    + args.getString(ItemTitle.open));
            TextView line2 = (TextView) layout.findViewById(R.id.thirdLine);
            title = getResources().getString(R.string.confirm_delete);
            message = getResources().getString(R.string.confirm_delete_des);
            builder.setView(layout);
            line2.setText(getResources().getString(R.string.updated) + ": "
                    + args.getString(ItemTitle.update));
        }

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // The position sent here is the one stored at creation. If the list changed
                    // while the dialog was open, it may no longer point at the same row.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Listener) getActivity()).onDeleteConfirmed("ManageAllDialog",
                                args.getString(ItemTitle.sim), args.getInt("pos"));
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // nothing here
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);
        // Builder.show() both creates and displays the AlertDialog, and this method returns that
        // same instance to the fragment.
        return builder.show();
    }
}
