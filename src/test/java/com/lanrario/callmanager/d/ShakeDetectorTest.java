/*
 * Feeds ShakeDetector accelerometer readings on one axis at set intervals of the emulated clock
 * and counts calls to its early and regular listeners. Early listeners hear every shake. Regular
 * listeners hear a shake only when it follows another shake within 8 s, so the regular count
 * trails the early one within a sequence.
 */
package com.lanrario.callmanager.d;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
// Instrumented, the detector reads the emulated clock the test advances.
@Config(instrumentedPackages = "com.lanrario.callmanager.d")
public class ShakeDetectorTest {
    private final ShakeDetector detector = new ShakeDetector();
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private int early;
    private int regular;

    @Before
    public void setUp() {
        detector.addEarlyListener(() -> early++);
        detector.addListener(() -> regular++);
        // Moves the emulated clock an hour forward before any reading, so the first readings do
        // not fall within 8 s or 349 ms of time zero.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
    }

    /** Each reading comes ms after the last; z is the acceleration on one axis. */
    private void swings(long ms, float... zs) {
        for (float z : zs) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
            detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {0, 0, z}).build());
        }
    }

    private void assertShakes(int expectedEarly, int expectedRegular) {
        assertEquals(expectedEarly, early);
        assertEquals(expectedRegular, regular);
    }

    @Test
    public void similarSwingsMakeShakesAndTwoWithin8sReachTheListeners() {
        // The first swing from rest is no shake; the next ones of one size alternate.
        swings(200, 0, 30, 0, 30);
        assertShakes(1, 0);
        // Only every other swing counts: a shake is not taken in the opposite direction.
        swings(200, 0, 30);
        // The second shake, 400 ms after the first, is within 8 s of it, so the regular listener
        // fires once.
        assertShakes(2, 1);
        // Within 349 ms of the last shake, a swing is not counted again.
        swings(100, 0, 30);
        assertShakes(2, 1);
        // After more than 8 s a shake starts a new sequence, so only early listeners hear it.
        swings(9000, 0);
        swings(200, 30);
        assertShakes(3, 1);
    }

    @Test
    public void swingsBelowTheThresholdOrSuddenlyLargerAreIgnored() {
        detector.setThreshold(11);
        // With the threshold at 11, swings of 7.5 from 0 are too small to be shakes.
        swings(200, 0, 7.5f, 0, 7.5f, 0, 7.5f);
        assertShakes(0, 0);
        // A jolt three times the size of the swings before it is no shake; the next one like it is.
        swings(200, 30, 0);
        assertShakes(0, 0);
        // Once a 30-sized swing has been seen, the next swing of that size counts as an ordinary
        // shake.
        swings(200, 30);
        assertShakes(1, 0);
    }
}
