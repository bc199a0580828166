/*
 * Keeps call-forwarding rules in SQLite, with one table per SIM named "sim" plus its serial. A
 * MasterSims table holds one row per SIM with its opened and updated dates and its balance and
 * activation codes. The constructor reads the current SIM serial into tableName, and initSim
 * creates that SIM's table and master row. Most item methods then act on tableName, while
 * restoreSim, syncItems, hasChangedItems and the ForSim methods take another SIM's number. Each
 * method opens the database and closes it before returning, so code that calls another method in
 * the middle has to fetch the handle again.
 */
package com.lanrario.callmanager.location.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanrario.callmanager.DateUtils;
import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.manageall.ItemTitle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// database helper class
public class LocationDbHelper extends SQLiteOpenHelper {

    /**
     * The current SIM's table, "sim" plus the serial. It is set by the constructor and again by
     * initSim.
     */
    private String tableName;
    private Context context;
    private String simSerial;

    /**
     * Returns null instead of throwing when reading the SIM serial fails, so callers must check
     * for null.
     */
    public static LocationDbHelper getInstance(Context context) {
        LocationDbHelper instance = null;
        try {
            instance = new LocationDbHelper(context, true);
        } catch (Exception e) {
        }
        return instance;
    }
    /**
     * Returns a helper even when the serial lookup fails. In that case tableName and simSerial
     * stay unset and only the MasterSims and ForSim methods are meaningful.
     */
    public static LocationDbHelper getInstanceLenient(Context context) {
        return  new LocationDbHelper(context, false);
    }
    private LocationDbHelper(Context context, boolean strict) {
        super(context, "LocationDB", null, 3);
        this.context = context;
        try {
            TelephonyManager tMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A failure here is rethrown only by the strict constructor. The lenient one swallows
            // it.
            simSerial = tMan.getSimSerialNumber();
            tableName = "sim" + simSerial;
        } catch (Exception e) {
            if (strict) {
                throw e;
            }
        }
    }

    public String getSimSerial() {
        return simSerial;
    }

    /**
     * Wraps a table name in double quotes and doubles any quote inside it, so that a name such as
     * ab"c becomes "ab""c" and is read as one identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Throws NullPointerException when no SIM serial is available. Otherwise it points tableName
     * at the current SIM before creating anything.
     */
    public void initSim(String checkBal, String act1, String act2, String deact) {
        TelephonyManager tMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simSerial = tMan.getSimSerialNumber();
        if (simSerial == null) {
            throw new NullPointerException("No sim card is detected");
        }
        tableName = "sim" + simSerial;
        // A SIM whose table already exists keeps its master row and rules, so a second run adds none.
        if (hasSimTable()) return;
        String table = "CREATE TABLE IF NOT EXISTS " + tableName + " ( " +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "EVENT TEXT, " +
                "NAME TEXT, " +
                "SSID TEXT, " +
                "MAC TEXT, " +
                "FORWARDTO TEXT, " +
                "UPDATED TEXT, " +
                "ENABLED INTEGER )";
        getWritableDatabase().execSQL(table);
        Log.d("LocationDBHelper", "A new table is created");
        String today = DateUtils.currentDateString();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Saved preferences take priority over the arguments: each argument is used only when its
        // preference key is absent.
        insertMasterSim(new ItemTitle(simSerial, today, today,
                pref.getString("chbal", checkBal),
                pref.getString("first", act1),
                pref.getString("last", act2),
                pref.getString("deact", deact)
        ));
        // Every new SIM starts with a disconnect rule and a boot rule, both disabled. ID 0 lets
        // the database assign their IDs.
        insertItems(new LocationItem(0, "disconnect", null, null, null, null, null, 0), new LocationItem(0, "boot", null, null, null, null, null, 0));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only MasterSims is created with the database. Per-SIM tables are created later by
        // initSim, restoreSim or syncItems.
        String table = "CREATE TABLE MasterSims ( simno TEXT, OPENED TEXT, UPDATED TEXT, CHKBAL TEXT, CHKBALSHOW INT, ACT1 TEXT, ACT2 TEXT, DEACT TEXT )";
        db.execSQL(table);
    }

    /**
     * Copies an earlier SIM's settings to the current SIM. The master row of simNo is duplicated
     * under simSerial with today's dates, a new table is created for the current SIM, and all
     * rules from simNo's table are copied into it.
     */
    public void restoreSim(String simNo) {
        SQLiteDatabase db = getWritableDatabase();
        Log.d("LocationDBHelper", "simNo is " + simNo);
        String selectQuery = "SELECT * FROM MasterSims WHERE simno = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(simNo)});
        if (c.moveToFirst()) {
            db.insert("MasterSims",
                    null,
                    toMasterSimValues(new ItemTitle(simSerial, DateUtils.currentDateString(), DateUtils.currentDateString(),
                            c.getString(c.getColumnIndex("CHKBAL")),
                            c.getString(c.getColumnIndex("ACT1")),
                            c.getString(c.getColumnIndex("ACT2")),
                            c.getString(c.getColumnIndex("DEACT"))
                    )));
            String crTable = "CREATE TABLE " + tableName + " ( " +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "EVENT TEXT, " +
                    "NAME TEXT, " +
                    "SSID TEXT, " +
                    "MAC TEXT, " +
                    "FORWARDTO TEXT, " +
                    "UPDATED TEXT, " +
                    "ENABLED INTEGER )";
            db.execSQL(crTable);
            // ID is left out of the column list, so copied rules get new IDs in the new table.
            String query = "INSERT INTO " + tableName + "(EVENT,NAME,SSID,MAC,FORWARDTO,UPDATED,ENABLED) SELECT EVENT,NAME,SSID,MAC,FORWARDTO,UPDATED,ENABLED FROM " + quoteIdentifier("sim" + simNo);
            db.execSQL(query);
        } else {
            // Closes the cursor and database before throwing, because the close calls after this
            // branch are skipped.
            c.close();
            db.close();
            throw new NullPointerException(simNo +  " is not found");
        }
        c.close();
        db.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Only a database at version 1 is changed. It gains the four code columns, with defaults
        // taken from preferences, or from built-in values when a preference is missing.
        if (oldVersion == 1) {
            if (newVersion >= 2) {
                db.execSQL("ALTER TABLE MasterSims ADD COLUMN CHKBAL TEXT DEFAULT '" + pref.getString("chbal", "*109#" ) + "'");
                db.execSQL("ALTER TABLE MasterSims ADD COLUMN ACT1 TEXT DEFAULT '" + pref.getString("first", "**21*") + "'");
                db.execSQL("ALTER TABLE MasterSims ADD COLUMN ACT2 TEXT DEFAULT '" + pref.getString("last", "#") + "'");
                db.execSQL("ALTER TABLE MasterSims ADD COLUMN DEACT TEXT DEFAULT '" + pref.getString("deact", "##21#") + "'");
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean hasSimTable() {
        return tableExists(tableName);
    }

    /**
     * Checks sqlite_master for a table with exactly this name, and closes the database before
     * returning.
     */
    public boolean tableExists(String tableName) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{String.valueOf(tableName)});
        boolean exists =  c.moveToFirst();
        c.close();
        db.close();
        return exists;
    }

    /**
     * Inserts all the items through one open handle into the current SIM's table, and closes the
     * handle once at the end.
     */
    public void insertItems(LocationItem... items) {
        SQLiteDatabase db = getWritableDatabase();
        for ( LocationItem item : items) {
            Log.d("LocationDBHelper", "Adding item, id: " + item.getID());

            ContentValues values = toItemValues(item);

            // Inserting Row
            db.insert(tableName, null, values);
        }

        db.close(); // Closing database connection
    }

    /**
     * Returns true only when a row with the same event, SSID and MAC exists under a different ID.
     * An item matched only by its own saved row is therefore not a duplicate, and only the first
     * match is compared.
     */
    public boolean isDuplicate(int id, String event, String ssid, String mac) {
        // A null ssid or mac becomes IS NULL and passes no argument, as in findItemIn.
        String selectQuery = "SELECT * FROM " + quoteIdentifier(String.valueOf(tableName)) + " WHERE EVENT=? AND " +
                ((ssid == null) ? "SSID IS NULL" : "SSID=?") + " AND " + ((mac == null) ? "MAC IS NULL" : "MAC=?");
        List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(event), ssid, mac));
        // This keeps the argument count equal to the number of ? marks. For example, a null ssid
        // with mac "x" leaves the arguments [event, "x"].
        args.removeAll(Collections.singleton(null));
        LocationItem item = queryItem(selectQuery, args.toArray(new String[args.size()]));
        if (item != null) {
            return item.getID() != id;
        }
        return false;
    }

    public List<LocationItem> getItems() {
        return queryItems(tableName, true);
    }

    public List<LocationItem> getItemsForSim(String simNo) {
        return queryItems("sim" + simNo, true);
    }

    /**
     * Reads every row of the named table, in the order SQLite returns it, into LocationItems. It
     * returns an empty list for an empty table.
     */
    private List<LocationItem> queryItems(String tableName, boolean ordered) {

        // Select All Query
        String selectQuery = "SELECT * FROM " + quoteIdentifier(String.valueOf(tableName));
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        List<LocationItem> items = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                // adding to list
                items.add(new LocationItem(
                        (c.getInt(c.getColumnIndex("ID"))),
                        c.getString(c.getColumnIndex("EVENT")),
                        c.getString(c.getColumnIndex("NAME")),
                        c.getString(c.getColumnIndex("SSID")),
                        c.getString(c.getColumnIndex("MAC")),
                        c.getString(c.getColumnIndex("FORWARDTO")),
                        c.getString(c.getColumnIndex("UPDATED")),
                        c.getInt(c.getColumnIndex("ENABLED")))
                );
            } while (c.moveToNext());

            Log.d("LocationDBHelper", "Finished getting all location items");

        } else {
            Log.d("LocationDBHelper", "This database is empty");
        }
        c.close();
        db.close();
        return items;
    }

    private LocationItem queryItem(String selectQuery) {
        return queryItem(selectQuery, null);
    }

    /**
     * Builds a LocationItem from the first row only, or returns null when there are no rows.
     * Either way the cursor and database are closed.
     */
    private LocationItem queryItem(String selectQuery, String[] selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();
        LocationItem item;
        Cursor c = db.rawQuery(selectQuery, selectionArgs);
        if (c.moveToFirst()) {
            item = new LocationItem(
                    (c.getInt(c.getColumnIndex("ID"))),
                    c.getString(c.getColumnIndex("EVENT")),
                    c.getString(c.getColumnIndex("NAME")),
                    c.getString(c.getColumnIndex("SSID")),
                    c.getString(c.getColumnIndex("MAC")),
                    c.getString(c.getColumnIndex("FORWARDTO")),
                    c.getString(c.getColumnIndex("UPDATED")),
                    c.getInt(c.getColumnIndex("ENABLED"))
            );
        } else {
            c.close();
            db.close();
            return null;
        }
        c.close();
        db.close();
        return item;
    }

    /**
     * Returns null when no row has this ID.
     */
    public LocationItem getItemById(int id) {
        String selectQuery = "SELECT * FROM " + tableName + " WHERE ID=" + String.valueOf(id);
        return queryItem(selectQuery);
    }

    public LocationItem findItem(String event, String ssid, String mac) {

        return findItemIn(event, ssid, mac, tableName);
    }

    /**
     * LIKE makes % and _ in the SSID or MAC match any characters, and SQLite LIKE ignores ASCII
     * case. This is looser than the exact match in isDuplicate.
     */
    private LocationItem findItemIn(String event, String ssid, String mac, String table) {

        List<String> args = new ArrayList<>();
        args.add(String.valueOf(event));
        if (ssid != null) args.add(ssid);
        if (mac != null) args.add(mac);
        String selectQuery = "SELECT * FROM " + quoteIdentifier(String.valueOf(table)) + " WHERE EVENT=? AND " +
                ((ssid == null) ? "SSID IS NULL" : "SSID LIKE ?") +  " AND " +
                ((mac == null) ? "MAC IS NULL" : "MAC LIKE ?");
        return queryItem(selectQuery, args.toArray(new String[args.size()]));
    }

    /**
     * Returns the number of rows changed, which is 0 when the ID is not in the current SIM's
     * table.
     */
    public int updateItem(LocationItem item) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = toItemValues(item);

        // updating row
        int out = db.update(tableName, values, "ID=?",
                new String[]{String.valueOf(item.getID())});
        db.close();
        return out;
    }

    public int updateMasterSim(ItemTitle item) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = toMasterSimValues(item);

        // updating row
        int out = db.update("MasterSims", values, "simno=?",
                new String[]{ String.valueOf(item.getSimNo())});
        db.close();
        return out;

    }

    /**
     * Returns true only when exactly one row was deleted.
     */
    public boolean deleteItem(int id) {
        SQLiteDatabase db = getWritableDatabase();
        int out = db.delete(tableName, "ID = ?",
                new String[]{String.valueOf(id)});
        db.close();
        return out == 1;
    }

    /**
     * For "connect", the row must match event, SSID and MAC. Other events match on event alone.
     * Only the first matching row is deleted, even if several match.
     */
    public void deleteItemMatching(String tableName, String event, String ssid, String mac) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c;
        if ("connect".equals(event)) {
            c = db.query(quoteIdentifier(String.valueOf(tableName)), null, "EVENT = ? AND SSID = ? AND MAC = ?", new String[] {event, ssid, mac}, null, null, null, null);
        } else {
            c = db.query(quoteIdentifier(String.valueOf(tableName)), null, "EVENT = ?", new String[] {String.valueOf(event)}, null, null, null, null);
        }
        if (c.moveToFirst()) {
            String id = c.getString(c.getColumnIndex("ID"));
            db.delete(quoteIdentifier(tableName), "ID = ?",
                    new String[]{id});
        }
        c.close();
        db.close();
    }

    /**
     * Counts by fetching every row of the current SIM's table.
     */
    public int getItemCount() {
        // Select All Query
        String countQuery = "SELECT * FROM " + tableName;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(countQuery, null);
        int out = c.getCount();
        c.close();
        db.close();
        return out;
    }

    /**
     * An ID of 0 is left out so AUTOINCREMENT assigns one on insert. Any other ID is written as
     * given.
     */
    private ContentValues toItemValues(LocationItem item) {
        ContentValues values = new ContentValues();
        if (item.getID() != 0) {
            values.put("ID", item.getID());
        }
        values.put("EVENT", item.getEvent());
        values.put("NAME", item.getName());
        values.put("SSID", item.getSSID());
        values.put("MAC", item.getMAC());
        values.put("FORWARDTO", item.getForwardTo());
        values.put("UPDATED", item.getUpdated());
        values.put("ENABLED", item.getEnabled());
        return values;
    }

    private void insertMasterSim(ItemTitle item) {
        Log.d("LocationDBHelper", "Adding item, Sim serial: " + item.getSimNo());
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = toMasterSimValues(item);
        // Inserting Row
        db.insert("MasterSims", null, values);

        db.close(); // Closing database connection
    }

    /**
     * Merges fetched data into the database. titles.get(i) is paired with fetchedItems.get(i), so
     * both lists need the same order and length. A SIM with an existing table has its UPDATED date
     * set. Each fetched rule missing from that table is added, and a rule that matches an existing
     * one replaces it only when overwrite is true. A SIM without a table gets its master row, a
     * new table and all its rules.
     */
    public void syncItems(List<ItemTitle> items, List<List<LocationItem>> fetchedItems, boolean overwrite) {
        SQLiteDatabase db = getWritableDatabase(); // Opening database connection

        int count = items.size();
        for (int i = 0; i < count; i++) {
            ItemTitle item = items.get(i);
            String simTableName = "sim" + item.getSimNo();
            String quotedTableName = quoteIdentifier(simTableName);
            Cursor c = db.rawQuery("SELECT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{simTableName});
            if (c.moveToFirst()) {  // table exists in database
                db.execSQL("UPDATE MasterSims SET UPDATED = ? WHERE simno = ?",
                        new Object[]{DateUtils.currentDateString(), item.getSimNo()});
                List<LocationItem> locationItems = fetchedItems.get(i);
                int size = locationItems.size();
                for (int j = 0 ; j < size; j ++) {
                    LocationItem locationItem = locationItems.get(j);
                    LocationItem dup = findItemIn(locationItem.getEvent(), locationItem.getSSID(), locationItem.getMAC(), simTableName);
                    // findItemIn closes the database through queryItem, so the handle is fetched
                    // again before this update or insert.
                    db = getWritableDatabase();
                    if (overwrite && dup != null) {
                        locationItem.resetID();
                        ContentValues values = toItemValues(locationItem);
                        // The matched row keeps its ID; only its other columns are replaced by the
                        // fetched values.
                        db.update(quotedTableName, values, "ID = " + String.valueOf(dup.getID()), null);
                    } else if (dup == null) {
                        locationItem.resetID();
                        Log.d("LocationDBHelper", "Adding item, id: " + locationItem.getID());
                        // Inserting Row
                        db.insert(quotedTableName, null, toItemValues(locationItem));
                    }
                }
            } else {  // table does not exist
                // The master row is copied from the fetched title with its own dates, not today's.
                db.insert("MasterSims", null, toMasterSimValues(item));
                String createTable = "CREATE TABLE " + quotedTableName + " ( " +
                        "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "EVENT TEXT, " +
                        "NAME TEXT, " +
                        "SSID TEXT, " +
                        "MAC TEXT, " +
                        "FORWARDTO TEXT, " +
                        "UPDATED TEXT, " +
                        "ENABLED INTEGER )";
                db.execSQL(createTable);
                for (LocationItem locationItem: fetchedItems.get(i)) {
                    locationItem.resetID();
                    Log.d("LocationDBHelper", "Adding item, id: " + locationItem.getID());
                    // Inserting Row
                    db.insert(quotedTableName, null, toItemValues(locationItem));
                }
            }
            c.close();
        }
        db.close(); // Closing database connection
    }

    /**
     * A null SIM number changes nothing.
     */
    public void markUpdated(String simNo) {
        if (simNo == null) return;
        SQLiteDatabase db = getWritableDatabase(); // Opening database connection
        db.execSQL("UPDATE MasterSims SET UPDATED = ? WHERE simno = ?",
                new Object[]{DateUtils.currentDateString(), simNo});
        db.close();
    }

    /**
     * Throws NullPointerException when simNo has no master row. The finally block still closes the
     * cursor and database.
     */
    public ItemTitle getMasterSim(String simNo) {
        String selectQuery = "SELECT * FROM MasterSims WHERE simno = ?";
        SQLiteDatabase db = getReadableDatabase();
        ItemTitle item;
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(simNo)});
        try {
            if (c.moveToFirst()) {
                item = new ItemTitle(
                        c.getString(c.getColumnIndex("simno")),
                        c.getString(c.getColumnIndex("OPENED")),
                        c.getString(c.getColumnIndex("UPDATED")),
                        c.getString(c.getColumnIndex("CHKBAL")),
                        c.getString(c.getColumnIndex("ACT1")),
                        c.getString(c.getColumnIndex("ACT2")),
                        c.getString(c.getColumnIndex("DEACT"))
                );
            } else {
                throw new NullPointerException("No record found. This should not be happened normally. Query = " + selectQuery);
            }
        } finally {
            c.close();
            db.close();
        }
        return item;
    }

    /**
     * Returns the first column of the matching master row, and throws NullPointerException when
     * there is none.
     */
    public String getCheckBal(String simNo) {
        String selectQuery = "SELECT CHKBAL FROM MasterSims WHERE simno = ?";
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(simNo)});
        if (c.moveToFirst()) {
            String out = c.getString(0);
            c.close();
            db.close();
            return out;
        } else {
            c.close();
            db.close();
            throw new NullPointerException("No record found. This should not be happened normally");
        }
    }
    public void setCheckBal(String simNo, String checkBal) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE MasterSims SET CHKBAL = ? WHERE simno = ?",
                new Object[]{checkBal, simNo});
        db.close();
    }

    public List<ItemTitle> getMasterSims() {

        // Select All Query
        String selectQuery = "SELECT * FROM MasterSims";
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        List<ItemTitle> items = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                // adding to list
                items.add(new ItemTitle(
                        c.getString(c.getColumnIndex("simno")),
                        c.getString(c.getColumnIndex("OPENED")),
                        c.getString(c.getColumnIndex("UPDATED")),
                        c.getString(c.getColumnIndex("CHKBAL")),
                        c.getString(c.getColumnIndex("ACT1")),
                        c.getString(c.getColumnIndex("ACT2")),
                        c.getString(c.getColumnIndex("DEACT"))
                ));
            } while (c.moveToNext());

            Log.d("LocationDBHelper", "Finished getting all location items");

        } else {
            Log.d("LocationDBHelper", "This database is empty");
        }
        c.close();
        db.close();
        return items;
    }

    /**
     * The SIM's rule table is dropped only when exactly one master row was deleted.
     */
    public boolean deleteMasterSim(String simNo) {
        SQLiteDatabase db = getWritableDatabase();
        int out = db.delete("MasterSims", "simno = ?", new String[] {simNo});
        if (out == 1) {
            db.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier("sim" + simNo));
        }
        db.close();
        return out == 1;
    }

    private ContentValues toMasterSimValues(ItemTitle item) {
        ContentValues values = new ContentValues();
        values.put("simno", item.getSimNo());
        values.put("OPENED", item.getOpened());
        values.put("UPDATED", item.getUpdated());
        values.put("CHKBAL", item.getCheckBal());
        values.put("ACT1", item.getCallAct1());
        values.put("ACT2", item.getCallAct2());
        values.put("DEACT", item.getCallDeact());
        return values;
    }

    /**
     * Returns true as soon as any fetched rule has no match in its SIM's table, or its match is
     * not equal to it. SIMs with no table are skipped, so an empty or all-new set of SIMs gives
     * false.
     */
    public boolean hasChangedItems(List<ItemTitle> titles, List<List<LocationItem>> fetchedItems) {
        int count = titles.size();
        for (int i = 0; i < count; i++) {
            String simTableName = "sim" + titles.get(i).getSimNo();
            if (!tableExists(simTableName)) continue;
            List<LocationItem> itemList = fetchedItems.get(i);
            for (LocationItem item : itemList) {
                LocationItem dup = findItemIn(item.getEvent(), item.getSSID(), item.getMAC(), simTableName);
                if (dup != null && dup.equals(item)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }
}
