/*
 * Checks LocationDbHelper, the per-SIM store of call-forward codes and location rules, together
 * with the history store, on a Robolectric database. Tests set the SIM serial with setSerial
 * before each getInstance call. sim() also runs initSim, which adds a master row and a table named
 * "sim" plus the serial, holding two default rules. home() and work() build "connect" rules that
 * share one MAC but differ in SSID, so merges and duplicate checks can be told apart.
 */
package com.lanrario.callmanager.location.database;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import com.lanrario.callmanager.DateUtils;
import com.lanrario.callmanager.history.HistoryItem;
import com.lanrario.callmanager.history.db.HistoryDbHelper;
import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.manageall.ItemTitle;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationDbHelperTest {
    /**
     * A and B are used as SIM serials, and MAC is the network address shared by the test rules.
     */
    private static final String A = "1111", B = "2222", MAC = "aa:bb:cc:dd:ee:ff";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void findsRulesAndTellsDuplicatesAndConflicts() {
        LocationDbHelper db = sim(A);
        db.insertItems(home(1));
        // A second initSim adds nothing, so three rules remain: the two defaults plus Home.
        db.initSim("*109#", "**21*", "#", "##21#");   // again: no second master row or rules
        assertEquals(1, db.getMasterSims().size());
        assertEquals(3, db.getItems().size());
        LocationItem found = db.findItem("connect", "homewifi", MAC.toUpperCase());   // LIKE ignores case
        assertEquals("Home", found.getName());
        assertNotNull(db.findItem("disconnect", null, null));   // null matches IS NULL
        // A stored MAC does not match a null argument.
        assertNull(db.findItem("connect", "HomeWifi", null));
        // ID 0 stands for a new rule, so it clashes with the stored Home; passing Home's own ID
        // excludes that row; a second disconnect rule clashes with the default one.
        assertTrue(db.isDuplicate(0, "connect", "HomeWifi", MAC));
        assertFalse(db.isDuplicate(found.getID(), "connect", "HomeWifi", MAC));
        assertTrue(db.isDuplicate(0, "disconnect", null, null));

        List<ItemTitle> titles = db.getMasterSims();
        // Identical lists report no change; a differing enabled flag or an unstored rule does;
        // rules for a SIM that is not registered are not compared.
        assertFalse(db.hasChangedItems(titles, singletonList(db.getItems())));
        assertTrue(db.hasChangedItems(titles, singletonList(singletonList(home(0)))));
        assertTrue(db.hasChangedItems(titles, singletonList(singletonList(work()))));
        ItemTitle unknown = new ItemTitle(B, "2019-01-01", "2019-01-01", "*109#", "**21*", "#", "##21#");
        assertFalse(db.hasChangedItems(singletonList(unknown), singletonList(singletonList(work()))));
    }

    @Test
    public void syncItemsMergesRulesAndMarksTheSimUpdated() {
        LocationDbHelper db = sim(A);
        db.insertItems(home(1));
        ItemTitle title = db.getMasterSim(A);
        // An old date makes the refresh to today visible after the sync.
        title.setUpdated("2000-01-01");
        db.updateMasterSim(title);

        // Without overwrite, the stored Home keeps enabled 1, the new Work rule is added and the
        // SIM's updated date becomes today.
        db.syncItems(singletonList(title), singletonList(asList(home(0), work())), false);
        assertEquals(DateUtils.currentDateString(), db.getMasterSim(A).getUpdated());
        assertEquals(1, db.findItem("connect", "HomeWifi", MAC).getEnabled());   // kept
        assertNotNull(db.findItem("connect", "Work", MAC));                     // added
        // The file's rule carries ID 4, which locally belongs to the Work rule.
        LocationItem fileHome = new LocationItem(4, "connect", "Home", "HomeWifi", MAC, "0123", "2020-01-01", 0);
        db.syncItems(singletonList(title), singletonList(asList(fileHome, work())), true);
        assertEquals(0, db.findItem("connect", "HomeWifi", MAC).getEnabled());  // overwritten
        // Still four rules (two defaults, Home, Work), so the overwriting sync added no row.
        assertEquals(4, db.getItems().size());

        ItemTitle other = new ItemTitle(B, "2019-01-01", "2019-01-02", "*100#", "*21*", "#", "#21#");
        // Syncing an unregistered SIM creates its master row with the given codes and a table
        // holding its rules.
        db.syncItems(singletonList(other), singletonList(singletonList(work())), false);
        assertEquals("*100#", db.getCheckBal(B));
        assertEquals("Work", db.getItemsForSim(B).get(0).getSSID());
    }

    @Test
    public void restoreSimCopiesCodesAndRulesWithTheirDates() {
        LocationDbHelper old = sim(A);
        old.insertItems(home(1));
        old.setCheckBal(A, "*555#");
        setSerial(B);
        LocationDbHelper db = LocationDbHelper.getInstance(app);
        // With B current, restoring from A copies A's check-balance code and all three rules into
        // B, keeping each rule's updated date.
        db.restoreSim(A);
        assertEquals("*555#", db.getCheckBal(B));
        assertEquals(3, db.getItems().size());
        assertEquals("2020-01-01", db.findItem("connect", "HomeWifi", MAC).getUpdated());
    }

    @Test
    public void deleteItemMatchingDeletesFromTheTableItSearched() {
        // Both SIM tables get a rule with ID 7, so a delete aimed at the wrong table would be
        // noticed.
        sim(A).insertItems(new LocationItem(7, "shut", null, null, null, null, null, 1));
        LocationDbHelper db = sim(B);
        db.insertItems(new LocationItem(7, "connect", "Home", "HomeWifi", MAC, "0123", "2020-01-01", 1));
        db.deleteItemMatching("sim" + A, "shut", null, null);
        for (LocationItem item : db.getItemsForSim(A)) assertNotEquals("shut", item.getEvent());
        // Two left in A's table: its defaults, with the "shut" rule removed; B's row with ID 7
        // survives.
        assertEquals(2, db.getItemsForSim(A).size());
        assertNotNull(db.getItemById(7));
        db.insertItems(work());
        db.deleteItemMatching("sim" + B, "connect", "Work", MAC);
        assertNotNull(db.getItemById(7));
        assertNull(db.findItem("connect", "Work", MAC));
    }

    @Test
    public void upgradeFromVersionOneAddsTheCodeColumns() {
        File file = app.getDatabasePath("LocationDB");
        file.getParentFile().mkdirs();
        // Hand-builds a version-1 database whose MasterSims table lacks the code columns; opening
        // it through the helper must upgrade it and give the existing row the default codes.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE MasterSims ( simno TEXT, OPENED TEXT, UPDATED TEXT )");
        old.execSQL("INSERT INTO MasterSims VALUES ('1111', '2019-01-01', '2019-01-01')");
        old.setVersion(1);
        old.close();
        setSerial(A);
        LocationDbHelper db = LocationDbHelper.getInstance(app);
        assertEquals("*109#", db.getCheckBal(A));
        assertEquals("##21#", db.getMasterSim(A).getCallDeact());
    }

    @Test
    public void historyKeepsTheNewestRowsWithinTheLimit() {
        HistoryDbHelper history = new HistoryDbHelper(app);
        // Five rows go in under a limit of 3, numbered "001" to "005"; only the newest three
        // survive, newest first, so "005" is first and "003" last.
        for (int i = 1; i <= 5; i++) history.insertAndLimit(3, new HistoryItem(0, "00" + i, i, 0));
        List<HistoryItem> items = history.getAllItems();
        assertEquals(3, items.size());
        assertEquals("005", items.get(0).getNumber());
        assertEquals("003", items.get(2).getNumber());
        // Trimming to one keeps only the newest row, "005".
        history.trimHistory(1);
        assertEquals("005", history.getAllItems().get(0).getNumber());
        assertEquals(1, history.getAllItems().size());
    }

    private LocationDbHelper sim(String serial) {
        setSerial(serial);
        LocationDbHelper db = LocationDbHelper.getInstance(app);
        db.initSim("*109#", "**21*", "#", "##21#");
        return db;
    }

    private void setSerial(String serial) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(serial);
    }

    private static LocationItem home(int enabled) {
        return new LocationItem(0, "connect", "Home", "HomeWifi", MAC, "0123", "2020-01-01", enabled);
    }

    private static LocationItem work() {
        return new LocationItem(0, "connect", "Office", "Work", MAC, "0456", "2020-01-01", 1);
    }
}
