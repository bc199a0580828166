/*
 * Type-4 status item that starts with empty, growable label and value lists.
 */
package com.lanrario.callmanager.status;

import java.util.ArrayList;

public class DeviceInfoItem extends StatusItem {

	protected DeviceInfoItem() {
		super(new ArrayList<String>(), new ArrayList<String>(),
				4);
	}

}
