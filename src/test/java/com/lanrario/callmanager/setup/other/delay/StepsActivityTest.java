/*
 * A Robolectric test of StepsActivity's shake counting and of how it works with
 * CallForwardService. The test registers a shadow accelerometer, turns counting on with the
 * switch, sends accelerometer readings while the emulated clock advances, and watches the counter
 * text change after the sensitivity bar is moved. It then starts a forwarding request that waits
 * for a shake and turns counting off. This lets the service go on to dial the activation code. The
 * service's static state is consumed in a finally block so it does not leak into other tests.
 */
package com.lanrario.callmanager.setup.other.delay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.callforwardserv.CallForwardService;
import com.lanrario.callmanager.location.database.LocationDbHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
// ShakeDetector reads the time: instrumented, it reads the emulated clock the test advances.
@Config(instrumentedPackages = "com.lanrario.callmanager.d")
public class StepsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The sensor object is built by ShadowSensor and must be added to the SensorManager before the
     * activity registers its listener.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    /** Two swings of the phone (acceleration on one axis), 200 ms apart. */
    private void shake(float z) {
        // Each swing is a reading of 0 followed by a reading of z on the third axis. The clock
        // moves 200 ms before each reading, so a code that reads the time sees the two events 200
        // ms apart.
        for (float value : new float[] {0, z}) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, value}).build());
        }
    }

    @Test
    public void switchSensitivityShakeCountAndSwitchingOffEndsTheShakeWait() throws Exception {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // The emulated clock starts an hour ahead before the activity exists, so time differences
        // measured from the first readings are not taken from zero.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        StepsActivity activity = Robolectric.buildActivity(StepsActivity.class).setup().get();
        TextView count = activity.findViewById(R.id.stepsdetected_tv);
        // The switch turns counting on; this is stored as "scount" and shows the counter.
        activity.findViewById(R.id.compoundbutton).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("scount", false));
        assertEquals(View.VISIBLE, count.getVisibility());
        // Swings of 10 stay under the default threshold of 11 until the bar is set most sensitive.
        shake(7.5f);
        shake(7.5f);
        shake(7.5f);
        // After three swings the counter still shows the instruction, so no step was counted at
        // the default sensitivity.
        assertEquals(app.getString(R.string.shake_instruction), count.getText().toString());
        SeekBar bar = activity.findViewById(R.id.acc_seekbar);
        bar.setProgress(100);
        // setProgress does not run the touch callbacks, so onStopTrackingTouch is called directly.
        // Progress 100 stores a sensitivity of 7.0.
        activity.onStopTrackingTouch(bar);
        assertEquals(7.0f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("step_sen", 0), 0);
        shake(7.5f);
        // The counter shows the single-step text after one swing and "2" plus the plural text
        // after two.
        assertEquals(app.getString(R.string.step_detected), count.getText().toString());
        shake(7.5f);
        assertEquals("2 " + app.getString(R.string.steps_detected), count.getText().toString());

        // A request waiting for a shake goes on to its countdown once counting is switched off.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimSerialNumber("8985200012345678901");
        // The SIM, the in-service state and the registered codes let the service go ahead with
        // forwarding.
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(phone).setServiceState(inService);
        LocationDbHelper.getInstance(app).initSim("*100#", "**21*", "#", "##21#");
        CallForwardService service = Robolectric.buildService(CallForwardService.class).create().get();
        try {
            // A "start_forw" request for "5551234" with extraAcc set leaves the service in state
            // 101, as the next assertion shows.
            service.onStartCommand(new Intent("start_forw").putExtra(CallForwardService.extraTo, "5551234")
                    .putExtra(CallForwardService.extraAcc, true), 0, 1);
            assertEquals(101, CallForwardService.getServiceState());
            // Turning counting off hides the counter and, per the comment above, releases the
            // waiting request.
            activity.findViewById(R.id.compoundbutton).performClick();
            assertEquals(View.INVISIBLE, count.getVisibility());
            // The loop runs the looper and sleeps 10 ms at a time, for at most 500 rounds (about 5
            // seconds), and stops early once the state is 104.
            for (int i = 0; i < 500 && CallForwardService.getServiceState() != 104; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            ShadowLooper.idleMainLooper();
            // The dialed code is prefix, number and suffix joined: "**21*" + "5551234" + "#".
            assertEquals("**21*5551234#", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
        } finally {
            service.onDestroy();
            // takeResult is called in the finally block, so the run's result is consumed even when
            // an assertion above has failed.
            CallForwardService.takeResult();
        }
    }
}
