/*
 * Host-activity contract that gives the status fragments their location and history database
 * helpers.
 */
package com.lanrario.callmanager.status;

import com.lanrario.callmanager.history.db.HistoryDbHelper;
import com.lanrario.callmanager.location.database.LocationDbHelper;

public interface StatusHost {
    public LocationDbHelper getLocationDatabase();

    public HistoryDbHelper getHistoryDatabase();
}
