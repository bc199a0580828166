/*
 * Status screen for location entries. It shows a hint line while the "enforw" preference is false,
 * lists location items from the host's LocationDbHelper, and routes row clicks to an edit dialog
 * or to LocationActivity. onAttach requires a StatusHost, and onCreateView sets the hint's
 * visibility from the preference. Each onResume first runs a one-time data upgrade, then builds a
 * new LocationAdapter only if the helper reports a SIM serial. Checking a row's toggle writes the
 * enabled state straight back to the database.
 */
package com.lanrario.callmanager.status;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.location.LocationActivity;
import com.lanrario.callmanager.location.LocationAdapter;
import com.lanrario.callmanager.location.LocationDialog;
import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manageall.ItemTitle;
import com.lanrario.callmanager.manageall.importexport.ImportApplication;
import com.lanrario.callmanager.setup.other.dialogs.AutoForwardPromptDialog;

import java.util.List;

public class LocationFragment extends Fragment implements View.OnClickListener, LocationAdapter.ItemListener {
    private LocationAdapter adapter;
    private LocationDbHelper dbHelper;
    private StatusHost host;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("LocationFragment", "onAttach");

        // This makes sure that the host activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // Failing here names the missing interface at attach time, before onResume tries to
            // use host.
            host = (StatusHost) activity;
            Log.d("LocationFragment", "Activity " + activity.getClass());
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName() + " must implement " + StatusHost.class.getName());
        }
    }


    @NonNull

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mainstatus, container, false);
        TextView hintView = (TextView) view.findViewById(R.id.status_textview);
        hintView.setText("   " + getResources().getString(R.string.auto_forw_disabled));
        hintView.setOnClickListener(this);
        // The visibility is set only when the view is created; a later change to the preference
        // takes effect through setHintHidden or a recreated view.
        boolean enforw = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("enforw", false);
        if (enforw) {
            hintView.setVisibility(View.GONE);
        } else {
            hintView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        dbHelper = host.getLocationDatabase();
        if (dbHelper != null) {
            // Runs before the items are read, so entries deleted by the upgrade do not appear in
            // the list.
            upgradeLegacyEntries(dbHelper);
            View view = getView();
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.status_listview);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Without a SIM serial no adapter is set, so adapter can still be null; onClick guards
            // against that.
            if (dbHelper.getSimSerial() != null) {
                List<LocationItem> list = dbHelper.getItems();
                adapter = new LocationAdapter(getActivity(), list, this, recyclerView);
                Log.d("LocationFragment", "Location_list count: " + list.size());
                Log.d("LocationFragment", "Finished querying");
                recyclerView.setAdapter(adapter);
            } else {
                Log.d("LocationFragment", "Sim not found");
            }
        }

        ImportApplication.getInstance().sendScreenView("LocationFragment");
    }

    private void upgradeLegacyEntries(LocationDbHelper dbHelper) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // "ver" defaults to 1 when it is unset, so a fresh install also passes through this
        // upgrade once.
        int ver = preferences.getInt("ver", 1);
        if (dbHelper.hasSimTable() && ver == 1) {
            List<ItemTitle> sims = dbHelper.getMasterSims();
            int simsCount = sims.size();
            for (int i = 0; i < simsCount; i++) {
                // Each master SIM's key is "sim" plus its number, so SIM 2 gives "sim2"; entries
                // under that key matching "shut" are deleted.
                dbHelper.deleteItemMatching("sim" + sims.get(i).getSimNo(), "shut", null, null);
            }
        }
        if (ver == 1) {
            // ver is raised to 2 even when there was no SIM table, so the deletion is never
            // attempted on later resumes. commit writes synchronously.
            preferences.edit().putInt("ver", 2).commit();
        }
        Log.d("LocationFragment", "Database entries count: " + dbHelper.getItemCount());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.status_textview) {
            new AutoForwardPromptDialog().show(getActivity().getSupportFragmentManager(), "EnableAutoForwDialog");
        }
    }

    @Override
    public void onClick(RecyclerView recyclerView, View view, int position) {
        // Ignores clicks when no adapter exists yet, and ignores positions at or beyond
        // adapter.getRowCount().
        if (adapter == null || position >= adapter.getRowCount()) {
            return;
        }
        // A click on the view with id deleteButton opens the edit dialog rather than deleting
        // directly. Any other view starts LocationActivity with the item's ID under "id" and
        // request code 3.
        if (view.getId() == R.id.deleteButton) {
            showEditDialog(adapter.getItem(position), position);
        } else {
            Intent intent = new Intent(getActivity(), LocationActivity.class);
            intent.putExtra("id", adapter.getItem(position).getID());
            startActivityForResult(intent, 3);
        }
    }

    public void setHintHidden(boolean hidden) {
        View view = getView();
        // getView returns null before onCreateView or after the view is destroyed, so this must
        // only be called while the view exists.
        TextView textView = (TextView) view.findViewById(R.id.status_textview);
        if (hidden) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }

    public void showEditDialog(LocationItem item, int position) {
        LocationDialog locationDialog = LocationDialog.newInstance(item, position);
        locationDialog.show(getFragmentManager(), "loca");
    }

    public void deleteItem(int position) {
        // Requires an adapter; if it is called before onResume has set one, this throws
        // NullPointerException.
        adapter.removeItem(position);
    }

    @Override
    public void onItemChecked(RecyclerView recyclerView, CompoundButton view, int position, boolean isChecked) {
        // Only the toggleButton view changes state. The adapter's own item object is modified and
        // then persisted with updateItem, so the list and the database stay in step.
        if (view.getId() == R.id.toggleButton) {
            LocationItem item = adapter.getItem(position);
            item.setEnabled(isChecked);

            dbHelper.updateItem(item);
        }
    }
}
