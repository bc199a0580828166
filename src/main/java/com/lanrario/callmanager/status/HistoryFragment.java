/*
 * Lists forwarding history from the database helper that its host activity supplies. onAttach
 * requires the activity to implement StatusHost. Each onResume asks the host for the
 * HistoryDbHelper, reads all rows and sets a fresh HistoryAdapter on the RecyclerView, so the list
 * is reloaded whenever the fragment resumes. A screen view is reported on every resume.
 */
package com.lanrario.callmanager.status;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.history.HistoryAdapter;
import com.lanrario.callmanager.history.HistoryItem;
import com.lanrario.callmanager.history.db.HistoryDbHelper;
import com.lanrario.callmanager.manageall.importexport.ImportApplication;

import java.util.List;

public class HistoryFragment extends Fragment implements HistoryAdapter.HistoryItemListener {
    private HistoryAdapter adapter;
    private HistoryDbHelper dbHelper;
    private StatusHost host;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("HistoryFragment", "onAttach");

        // This makes sure that the host activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // The cast fails at attach time, and the rethrown exception names the required
            // interface instead of surfacing later as a failure in onResume.
            host = (StatusHost) activity;
            Log.d("HistoryFragment", "Activity " + activity.getClass());
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName() + " must implement " + StatusHost.class.getName());
        }
    }


    @NonNull

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_historystatus, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        dbHelper = host.getHistoryDatabase();
        // A null helper leaves the list without an adapter, but the screen view is still reported.
        if (dbHelper != null) {
            View view = getView();
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.status_listview);
            // A new layout manager and adapter are created on each resume and replace the previous
            // ones, so rows written while the fragment was paused appear.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            List<HistoryItem> list = dbHelper.getAllItems();
            adapter = new HistoryAdapter(getActivity(), list, this, recyclerView);
            Log.d("HistoryFragment", "History_list count: " + list.size());
            Log.d("HistoryFragment", "Finished querying");

            recyclerView.setAdapter(adapter);
        }

        ImportApplication.getInstance().sendScreenView("HistoryFragment");
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public void onClick(RecyclerView recyclerView, View view, int position) {

    }
}
