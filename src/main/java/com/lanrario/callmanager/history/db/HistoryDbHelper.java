/*
 * Stores forwarding history in the ForwardHistory table of a SQLite database and keeps that table
 * capped at a given number of newest rows. insertAndLimit writes the given items and then deletes
 * every row outside the top IDs, and trimHistory runs only that deletion. getAllItems reads every
 * row back, newest first, as HistoryItem objects. "Newest" is judged by the autoincrement ID, not
 * by the TIME column.
 */
package com.lanrario.callmanager.history.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanrario.callmanager.history.HistoryItem;

import java.util.ArrayList;
import java.util.List;

public class HistoryDbHelper extends SQLiteOpenHelper {
    public HistoryDbHelper(Context context) {
        super(context,"HistoryDB" , null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ForwardHistory ( ID INTEGER PRIMARY KEY AUTOINCREMENT, NUMBER TEXT, TIME INT, FROMMODE INT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Synchronized so that concurrent calls on the same helper cannot interleave their inserts and
     * deletions. The database is closed at the end of each call.
     */
    public synchronized void insertAndLimit(int limit, HistoryItem ...items) {
        SQLiteDatabase db = getWritableDatabase();
        int itemLength = items.length;
        HistoryItem historyItem;
        for (int i = 0; i < itemLength; i++) {
            historyItem = items[i];
            int id = historyItem.getItemId();
            Log.d("HistoryDBHelper", "Adding item, id: " + id);
            db.insert("ForwardHistory", null, toContentValues(historyItem));
        }
        // The subquery keeps the limit highest IDs: with IDs 1 to 45 and a limit of 40, IDs 1 to 5
        // are deleted. A limit of 0 deletes every row, and a negative limit means no bound in
        // SQLite, so nothing is deleted.
        db.execSQL("DELETE FROM ForwardHistory WHERE ID NOT IN (SELECT ID FROM ForwardHistory ORDER BY ID DESC LIMIT " + limit + ")");
        db.close();
    }

    public void trimHistory(int limit) {
        // The empty array makes the insert loop do nothing, leaving only the trim.
        this.insertAndLimit(limit, new HistoryItem[0]);
    }

    public List<HistoryItem> getAllItems() {
        // Ordering by ID descending puts the newest row first, which is the order HistoryAdapter
        // displays.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM ForwardHistory order by ID desc", null);
        List<HistoryItem> items = new ArrayList<>();
        // moveToFirst is false for an empty table, so the result is then an empty list rather than
        // null.
        if (cursor.moveToFirst()) {
            do {
                HistoryItem item = new HistoryItem(cursor.getInt(cursor.getColumnIndex("ID")), cursor.getString(cursor.getColumnIndex("NUMBER")), cursor.getLong(cursor.getColumnIndex("TIME")), cursor.getInt(cursor.getColumnIndex("FROMMODE")));
                items.add(item);
            } while (cursor.moveToNext());
            Log.d("HistoryDBHelper", "Finished getting all location items");
        } else {
            Log.d("HistoryDBHelper", "This database is empty");
        }
        cursor.close();
        return items;
    }

    private ContentValues toContentValues(HistoryItem item) {
        ContentValues cv = new ContentValues();
        // An id of 0 is left out so SQLite assigns the next AUTOINCREMENT value; a non-zero id is
        // inserted as given. If that id already exists, db.insert returns -1 for that item instead
        // of throwing.
        if (item.getItemId() != 0) {
            cv.put("ID", item.getItemId());
        }
        cv.put("NUMBER", item.getNumber());
        cv.put("FROMMODE", item.getMode());
        cv.put("TIME", item.getTime());
        return cv;
    }
}
