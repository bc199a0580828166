/*
 * Serializable value holder for one history record: database row id, number, time in epoch
 * milliseconds and a mode code. It has no setters, so its fields stay fixed after construction;
 * HistoryDbHelper treats an id of 0 as not yet assigned.
 */
package com.lanrario.callmanager.history;

import java.io.Serializable;

public class HistoryItem implements Serializable {
    private int itemId;
    private String number;
    private long time;
    private int mode;

    public HistoryItem(int itemId, String number, long time, int mode) {
        this.itemId = itemId;
        this.number = number;
        this.time = time;
        this.mode = mode;
    }

    public int getItemId() {
        return itemId;
    }

    public String getNumber() {
        return number;
    }

    public long getTime() {
        return time;
    }

    public int getMode() {
        return mode;
    }
}
