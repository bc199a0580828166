/*
 * Turns accelerometer events into shake callbacks. The three axes are folded into one scaled
 * average, direction reversals of that average are found, and a reversal counts as a shake when
 * its peak-to-peak swing exceeds the threshold and is in proportion to the previous swing. Early
 * listeners fire on each counted shake that comes more than CLEARSPAN ms after the last one.
 * Regular listeners fire only when such a shake comes within COALESCE_SPAN ms of the previous one,
 * so a lone first shake reaches early listeners only. All detection state is updated while holding
 * the detector's lock.
 */
package com.lanrario.callmanager.d;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;

public class ShakeDetector implements SensorEventListener {

	/* Sensitivity - initialized as 10.0 shake magnitude */
	private float threshold = 10.0F;
	private long lastShakeMillis;

	private static final long CLEARSPAN = 349;
	private static final long COALESCE_SPAN = 8000;
	/**
	 * Stays 0 until the first counted shake, so that shake is always more than COALESCE_SPAN after
	 * it.
	 */
	private long shakeSequenceStart;

	private final float baseline;

	/* Last averaged sensor value */
	private float[] lastValues = new float[6];
	/* Weighting factor for the averaging of 3-axial sensor values */
	private final float[] axisWeights = new float[2];
	/* The sign of the last change of the averaged value */
	private float[] lastSign = new float[6];
	/* The magnitude of the peak of each wave */
	private float[][] peakValues =
			{new float[6], new float[6]};
	/* The peak-to-peak change at the previous swing */
	private float[] lastAbsDelta = new float[6];
	/* The index of the previous swing direction: 0 = up, 1 = down */
	private int lastDirectionIndex = -1;

	private ArrayList<ShakeListener> listeners = new ArrayList<>();
	private ArrayList<ShakeListener> earlyListeners = new ArrayList<>();

	public ShakeDetector() {
		// The baseline is 240, and the second weight works out to about -4.0.
		baseline = 480 * 0.5F;
		axisWeights[0] = -(0.05098581F * baseline);
		// With the weight at about -4, resting values (0, 0, 9.81) average to 240 - 4*9.81/3 ≈
		// 226.9. The default threshold of 10 then equals a change of about 7.5 m/s² in the sum of
		// the axes.
		axisWeights[1] = -(0.016666668F * baseline);
	}

	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}
	public void addListener(ShakeListener listener) {
		listeners.add(listener);
	}
	public void addEarlyListener(ShakeListener listener) {
		earlyListeners.add(listener);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor sensor = event.sensor;
		synchronized (this) {
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

				{
					float average = 0;
					for (int i = 0; i < 3; i++) {
						average += baseline + (event.values[i] * axisWeights[1]);
					}
					average /= 3;
					// The sign is 1 if the average rose since the last event, -1 if it fell and 0
					// if it stayed the same.
					float sign = average > lastValues[0] ? 1 : (average < lastValues[0] ? -1 : 0);
					// A sign opposite to the previous one marks a turning point; the last stored
					// average is that turning point's value.
					if (sign == -lastSign[0]) {
						int directionIndex = sign > 0 ? 0 : 1;
						peakValues[directionIndex][0] = lastValues[0];
						// The swing is measured against the most recent turning point of the other
						// kind.
						float delta = Math.abs(peakValues[directionIndex][0] - peakValues[1 - directionIndex][0]);
						if (delta > threshold) {
							// A swing is in proportion when it lies strictly between two thirds
							// and three times the previous swing; after a swing of 15, for
							// example, the new one must fall between 10 and 45.
							boolean notTooSmall = delta > (2 * lastAbsDelta[0] / 3);
							boolean notTooLarge = lastAbsDelta[0] > (delta / 3);
							// A swing counts only if the last counted one was of the same kind, or
							// if none is recorded (-1).
							boolean isShaking = lastDirectionIndex != (1 - directionIndex);
							if (notTooSmall && notTooLarge && isShaking) {
								long now = System.currentTimeMillis();
								// Shakes closer than 349 ms to the last counted one fire nothing
								// and leave the timing state as it was.
								if (now - lastShakeMillis > CLEARSPAN) {
									for (ShakeListener l : earlyListeners) {
										l.onShake();
									}
									// The sequence start is cleared before the regular listeners
									// run and then set to now, so each later shake within 8000 ms
									// of the previous one fires them again.
									if ((now - shakeSequenceStart) < COALESCE_SPAN) {
										shakeSequenceStart = 0;
										for (ShakeListener l : listeners) {
											l.onShake();
										}
									}
									lastDirectionIndex = directionIndex;
									lastShakeMillis = now;
									shakeSequenceStart = lastShakeMillis;
								}
							} else {
								// An out-of-proportion swing clears the direction, so the next
								// swing passes the direction test.
								lastDirectionIndex = -1;
							}
						}
						// The swing is recorded at every turning point, even below the threshold,
						// and serves as the reference for the next proportion test.
						lastAbsDelta[0] = delta;
					}
					lastSign[0] = sign;
					lastValues[0] = average;
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
