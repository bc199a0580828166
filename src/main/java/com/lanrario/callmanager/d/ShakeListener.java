/*
 * Callback run from ShakeDetector.onSensorChanged while the detector's lock is held.
 */
package com.lanrario.callmanager.d;

public interface ShakeListener {
	void onShake();
}
