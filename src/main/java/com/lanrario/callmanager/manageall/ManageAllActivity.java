/*
 * Shows every master Sim stored in LocationDbHelper, marks the current one, and opens the import
 * or export screen from the menu. onCreate loads the list, flags the item whose serial matches the
 * stored serial, hands the same list to the adapter and shows the count. A delete-button click
 * from the adapter opens ManageAllDialog. Its Yes button calls onDeleteConfirmed, which deletes
 * the row from the database and then removes it from the adapter by index. Deleting the current
 * Sim also stops CallForwardService, turns off the "enforw" preference and moves on to
 * NewSimActivity.
 */
package com.lanrario.callmanager.manageall;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.callforwardserv.CallForwardService;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manageall.importexport.export.ExportActivity3;
import com.lanrario.callmanager.manageall.importexport.import2.ImportActivity3;
import com.lanrario.callmanager.newsim.NewSimActivity;
import com.lanrario.callmanager.setup.other.dialogs.DeleteFailedDialog;
import com.lanrario.callmanager.util.AppUtils;

import java.util.List;

public class ManageAllActivity extends AppCompatActivity implements ManageAllDialog.Listener,
        ManageAllAdapter.ItemClickListener {
    private ManageAllAdapter adapter;
    private LocationDbHelper dbHelper;
    private TextView registeredText; // total master Sims registered

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyLanguage(this);

        setContentView(R.layout.activity_manage);
        setTitle(getResources().getString(R.string.manage_app_name));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.manage_listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        registeredText = (TextView) findViewById(R.id.registered_text);

        dbHelper = LocationDbHelper.getInstanceLenient(this);
        // This list object is passed straight to the adapter, so the adapter's removeItem shrinks
        // this same list.
        List<ItemTitle> items = dbHelper.getMasterSims();

        adapter = new ManageAllAdapter(this, items, this,
                recyclerView, true);
        // The adapter keeps its selection in a static field, so this clears any selection left
        // behind by another adapter instance.
        adapter.setSelectedSimNo(null);          // no selected item

        // notify adapter which item is the current Sim
        String currentSim = dbHelper.getSimSerial();
        // Flags are set before setAdapter, so the first bind already shows the current-Sim row.
        // String.equals(null) returns false, so a null stored serial simply marks nothing.
        for (ItemTitle item : items) {
            if (item.getSimNo().equals(currentSim)) {
                item.setAsCurrentSim(true);
            }
        }

        recyclerView.setAdapter(adapter);

        // For example, three stored Sims display the total_registered text followed by ": 3".
        String result = getResources().getString(R.string.total_registered) + ": "
                + items.size();
        registeredText.setText(result);
    }

    /*
    Inflate menu and add items to action bar if it is present
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manual, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every item, handled or not, returns true below. Ids that match no case are consumed and
        // do nothing.
        switch (id) {
            case R.id.menu_import:
                startImport();
                break;
            case R.id.menu_export:
                startExport();
                break;
            // The action-bar home button behaves like the back button.
            case android.R.id.home:
                super.onBackPressed();
                break;
        }

        return true;
    }

    private void startExport() {
        Intent intent = new Intent(this, ExportActivity3.class);
        startActivity(intent);
    }

    private void startImport() {
        Intent intent = new Intent(this, ImportActivity3.class);
        startActivity(intent);
    }

    /*
    Show DeleteFailedDialog when deletion of the Sim failed
     */
    public void showFailDialog() {
        DeleteFailedDialog dialog = new DeleteFailedDialog();
        dialog.show(getSupportFragmentManager(), "fail");
    }

    /*
    Called by ManageAllDialog when deletion is confirmed
     */
    @Override
    public void onDeleteConfirmed(String caller, String simNo, int index) {
        // The index is the adapter position captured when the dialog was created. It comes back
        // through the dialog's arguments, so it must still match the adapter's list at this point.
        boolean deleted = dbHelper.deleteMasterSim(simNo);
        if (deleted) {
            // update list and subtitle
            adapter.removeItem(index);
            // The count is read after the removal, so four rows become three.
            int total = adapter.getCount();
            String result = getResources().getString(R.string.total_registered) + ": "
                    + total;
            registeredText.setText(result);

            // If deleted Sim is current Sim, stop CallForwardService and
            // send user to NewSimActivity to setup dbHelper lastKnown current SimSerial
            if (dbHelper.getSimSerial() != null && dbHelper.getSimSerial().equals(simNo)) {
                // This is reached only when the stored serial is non-null and equals the deleted
                // one. The service is stopped and the preference cleared before leaving the
                // screen.
                stopService(new Intent(this, CallForwardService.class));
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("enforw", false).apply();
                Intent intent = new Intent(this, NewSimActivity.class);
                startActivity(intent);
                // Finishing removes this list from the back stack, so back from NewSimActivity
                // does not return to a list built around the deleted current Sim.
                finish();
            }
        } else {    // Could not delete, show fail dialog
            showFailDialog();
        }
    }

    /*
    When delete button is clicked, a dialog is shown for confirmation
    */
    @Override
    public void onClick(RecyclerView recyclerView, View view, int position) {
        // Row clicks also arrive here with the row view, whose id is not deleteButton, so only the
        // button opens the dialog.
        if (view.getId() == R.id.deleteButton) {
            ManageAllDialog dialog = ManageAllDialog.newInstance(adapter.getItem(position), position);
            dialog.show(getSupportFragmentManager(), "manage");
        }
    }
}
