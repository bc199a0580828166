/*
 * Lists the SIM entries held by LocationDbHelper and marks the one whose number equals the current
 * SIM serial. The user can restore a chosen entry with the save menu item, or open ImportActivity3
 * to import records. A tap on a row stores the serial and position in the adapter and rebuilds the
 * menu, and onPrepareOptionsMenu then offers save. A restore, an import that leaves a SIM table,
 * or a missing database in loadSimInfo each start MainActivity3 in a new cleared task with
 * "setupfirst" set, then finish. A missing database after an import instead starts MainActivity3
 * without extras or flags.
 */
package com.lanrario.callmanager.newsim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.lanrario.callmanager.MainActivity3;
import com.lanrario.callmanager.R;
import com.lanrario.callmanager.manageall.ItemTitle;
import com.lanrario.callmanager.manageall.ManageAllAdapter;
import com.lanrario.callmanager.manageall.importexport.import2.ImportActivity3;
import com.lanrario.callmanager.util.AppUtils;
import com.lanrario.callmanager.location.database.LocationDbHelper;

import java.util.List;

public class ImportSimActivity extends AppCompatActivity implements View.OnClickListener, ManageAllAdapter.ItemClickListener {
    private RecyclerView simList;
    /**
     * Holds the selection state. It stays null when loadSimInfo finds no database.
     */
    private ManageAllAdapter simAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyLanguage(this);

        setContentView(R.layout.activity_importsim);
        setTitle("");

        simList = (RecyclerView)findViewById(R.id.manage_listview);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        simList.setLayoutManager(llm);

        Button importRecordsButton = (Button)findViewById(R.id.importRecords);
        importRecordsButton.setOnClickListener(this);

        loadSimInfo();
    }

    private void loadSimInfo() {
        LocationDbHelper db = LocationDbHelper.getInstance(this);
        // Without a database there is nothing to list, so the screen reports cancelled and sends
        // the user to MainActivity3 in a fresh task.
        if (db==null) {
            setResult(RESULT_CANCELED, new Intent());
            Intent intent = new Intent(this, MainActivity3.class);
            intent.putExtra("setupfirst",true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("start",0);
            startActivity(intent);
            finish();
        } else {
            List<ItemTitle> sims = db.getMasterSims();
            // The adapter wraps the same ItemTitle objects, so the current-SIM marks set below
            // show once it is attached.
            simAdapter = new ManageAllAdapter(this, sims, this, simList, false);

            String currentSim = db.getSimSerial();
            for (ItemTitle titem : sims) {
                // If getSimSerial returns null, equals never matches, and no entry is marked.
                if (titem.getSimNo().equals(currentSim)) titem.setAsCurrentSim(true);
            }

            simList.setAdapter(simAdapter);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Until a SIM is chosen the menu is left as it is. After that it is replaced by the
        // confirm menu with its cancel item removed.
        if (simAdapter.getSelectedSimNo()!=null) {
            MenuInflater inflater = getMenuInflater();
            menu.clear();
            inflater.inflate(R.menu.menu_confirm, menu);
            menu.removeItem(R.id.menu_cancel);
        }

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            onBackPressed();
        } else if (i == R.id.menu_save) {
            saveSelectedSim();
        }
        return true;
    }

    private void saveSelectedSim() {
        // With nothing selected, this does nothing and the screen stays open.
        String restoredSerial = simAdapter.getSelectedSimNo();
        if (restoredSerial!=null) {
            LocationDbHelper db = LocationDbHelper.getInstance(this);
            Intent intent = new Intent();
            if (db==null) {
                setResult(RESULT_CANCELED, intent);
            } else {
                // Restores first and then clears the selection, so that onPrepareOptionsMenu would
                // no longer offer save.
                db.restoreSim(restoredSerial);
                simAdapter.setSelectedSimNo(null);
                setResult(RESULT_OK,intent);
            }

            // This navigation runs whether or not the database was found.
            Intent nextintent = new Intent(this, MainActivity3.class);
            nextintent.putExtra("start",0);
            nextintent.putExtra("setupfirst",true);
            nextintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(nextintent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.importRecords) {
            // Only the result code is checked when this activity returns; request code 1 is not
            // compared.
            startActivityForResult(new Intent(this, ImportActivity3.class), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled import leaves the screen unchanged.
        if (resultCode==RESULT_OK) {
            LocationDbHelper db = LocationDbHelper.getInstance(this);
            if (db==null) {
                setResult(RESULT_CANCELED, new Intent());
                Intent intent = new Intent(this, MainActivity3.class);
                startActivity(intent);
                finish();
                return;
            } else {
                // Only when the import produced a SIM table does this screen hand over to
                // MainActivity3. Otherwise the list is reloaded below.
                boolean hastb = db.hasSimTable();
                // The helper is closed here. loadSimInfo below fetches it again through
                // getInstance.
                db.close();
                Log.d("ImportSimActivity",String.valueOf(hastb));
                if (hastb) {
                    setResult(RESULT_OK, new Intent());
                    Intent nextintent = new Intent(this, MainActivity3.class);
                    nextintent.putExtra("start", 0);
                    nextintent.putExtra("setupfirst", true);
                    nextintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(nextintent);
                    finish();
                    return;
                }
            }

            // Builds a fresh adapter from the database so entries added by the import are listed.
            loadSimInfo();
        }
    }

    @Override
    public void onClick(RecyclerView parent, View view, int position) {
        Log.d("ImportSimActivity", "Position: " + position + ", " + simAdapter.getItem(position).getSimNo());
        // The serial is taken from the adapter item at the tapped position and kept along with
        // that position.
        simAdapter.setSelectedSimNo(simAdapter.getItem(position).getSimNo());
        simAdapter.setSelectedPosition(position);
        // Rebuilding the menu runs onPrepareOptionsMenu again, which now shows save.
        super.supportInvalidateOptionsMenu();
    }

}
