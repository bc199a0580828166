/*
 * Serializable record for one location rule: ID, event, nickname, SSID, MAC, forwarding number,
 * last-updated string, and an int enabled flag. The string constants are keys that other classes
 * use; LocationActivity reads ID from the intent, and LocationDialog stores ID, NAME, SSID and
 * FORWARD_TO as fragment arguments.
 */
package com.lanrario.callmanager.location;

import java.io.Serializable;

public class LocationItem implements Serializable {
	private static final long serialVersionUID = 9046304466428582167L;
	private String mname;
	private String mssid;
	private String mmac;
	private String mevent;
	private String mforward_to;
	private String mupdated;
	public static final String EVENT = "event";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String SSID = "ssid";
	public static final String MAC = "mac";
	public static final String FORWARD_TO = "forwa";
	public static final String UPDATED = "updated";
	public static final String ENABLED = "ena";
	private int mid;
	/**
	 * Only 1 counts as enabled in getEnabledBoolean; any other stored value reads as false.
	 */
	private int menabled;
	
	public LocationItem(int id, String event, String name, String ssid, String mac, String forward_to, String dateString, int enabled) {
		mid = id;
		mevent = event;
		mname = name;
		mssid = ssid;
		mmac = mac;
		mforward_to = forward_to;
		mupdated = dateString;
		menabled = enabled;
	}
	
	@Override
	public boolean equals(Object o) {
		// Compares every field except the ID. Two string fields match when they are the same
		// reference, including both null, or are equal. If this side is null and the other is not,
		// the NullPointerException is caught and false is returned.
		if (o == null) {
			return false;
		}
		
		if (getClass() != o.getClass()) {
			return false;
		}
		
		final LocationItem item = (LocationItem)o;
		try {
			if ((mevent == item.mevent || mevent.equals(item.mevent)) &&
				(mname == item.mname || mname.equals(item.mname)) &&
				(mssid == item.mssid || mssid.equals(item.mssid)) &&
				(mmac == item.mmac || mmac.equals(item.mmac)) &&
				(mforward_to == item.mforward_to || mforward_to.equals(item.mforward_to)) &&
				(mupdated == item.mupdated || mupdated.equals(item.mupdated)) &&
				(menabled == item.menabled)) {
				return true;
			} else {
				return false;
			}
		} catch (NullPointerException e) {
			return false;
		}
	}

	public int getID() {
		return mid;
	}
	
	public String getEvent() {
		return mevent;
	}
	
	public String getName() {
		return mname;
	}
	
	public String getSSID() {
		return mssid;
	}
	
	public String getMAC() {
		return mmac;
	}
	
	public String getForwardTo() {
		return mforward_to;
	}
	
	public String getUpdated() {
		return mupdated;
	}
	
	public int getEnabled() {
		return menabled;
	}
	
	public boolean getEnabledBoolean() {
		return menabled == 1;
	}
	
	public void resetID() {
		// An ID of 0 is what LocationActivity treats as a new item to insert rather than update.
		mid = 0;
	}
	
	public void setEvent(String event) {
		mevent = event;
	}
	
	public void setName(String name) {
		mname = name;
	}
	
	public void setSSID(String ssid) {
		mssid = ssid;
	}
	
	public void setMAC(String mac) {
		mmac = mac;
	}
	
	public void setForwardTo(String forward_to) {
		mforward_to = forward_to;
	}
	
	public void setUpdated(String dateString) {
		mupdated = dateString;
	}
	
	public void setEnabled(int enabled) {
		menabled = enabled;
	}
	
	public void setEnabled(boolean b) {
		// Maps true to 1 and false to 0, the values getEnabledBoolean expects.
		menabled = b ? 1 : 0;
	}
	
}
