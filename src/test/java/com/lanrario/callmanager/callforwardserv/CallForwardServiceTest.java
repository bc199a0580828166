/*
 * Robolectric tests for CallForwardService. Each test calls onStartCommand directly with action
 * intents such as "start_forw", "cancel_forw", "show", "unshow" or null. They observe the service
 * through its static state and takeResult, the notifications posted under ids 107108 and 107109,
 * and the ACTION_CALL activities it starts. Some work finishes only after posts or on other
 * threads, so await idles the main looper and sleeps between checks. The service state,
 * preferences and SIM table outlive single calls, so setUp cancels leftover work and tearDown
 * destroys the service.
 */
package com.lanrario.callmanager.callforwardserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.location.database.LocationDbHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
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
public class CallForwardServiceTest {
    private Application app;
    private CallForwardService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8985200012345678901");
        // Only create() is run, and every start goes through send, so the service always sees
        // start id 1 and flags 0.
        service = Robolectric.buildService(CallForwardService.class).create().get();
        // Static state may be left by an earlier test: end it as the notification's cancel does.
        send(new Intent("cancel_forw"));
        CallForwardService.takeResult();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        CallForwardService.takeResult();
    }

    private void registerSim() {
        LocationDbHelper.getInstance(app).initSim("*100#", "**21*", "#", "##21#");
    }

    /**
     * The ServiceState has only its state set. Passing it to the shadow telephony manager reports
     * it to whatever listener the service has registered.
     */
    private void setNetwork(int state) {
        ServiceState s = new ServiceState();
        s.setState(state);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(s);
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * A delay of 30 matches the 30000 ms gap between the saved "start" and "end" in
     * restartResumesTheSavedStep, and delay 0 skips the countdown.
     */
    private static Intent request(String to, int delay, boolean manual) {
        return new Intent("start_forw").putExtra(CallForwardService.extraTo, to)
                .putExtra(CallForwardService.extraDelay, delay).putExtra(CallForwardService.extraManual, manual);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s plus the idling, and each round runs posted
        // main-thread work before the condition is checked again.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the service to go idle and returns the code it dialled, or null. */
    private String dialled() throws InterruptedException {
        // After state 104 the looper is idled once more, so a call activity posted late is in the
        // queue before it is read.
        await(() -> CallForwardService.getServiceState() == 104);
        ShadowLooper.idleMainLooper();
        Intent call = shadowOf(app).getNextStartedActivity();
        if (call == null) return null;
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Returns the URI after its scheme: with the SIM from registerSim, the number 5551234
        // gives "**21*5551234#", the second and third initSim strings around the number.
        return call.getData().getSchemeSpecificPart();
    }

    /** The network comes into service; its reports repeat until the waiting call is placed. */
    private String dialledOnceInService() throws InterruptedException {
        await(() -> {
            // The in-service report is sent again on every poll, so one reaches the service after
            // it has started listening.
            setNetwork(ServiceState.STATE_IN_SERVICE);
            return CallForwardService.getServiceState() == 104;
        });
        return dialled();
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /** The text of a view in the ongoing notification's layout, or null while it has none. */
    private String shown(int viewId) {
        Notification n = posted(107108);
        if (n == null || n.contentView == null) return null;
        // The RemoteViews are inflated into a new tree under a FrameLayout parent, and the view
        // found there is cast to TextView.
        return ((TextView) n.contentView.apply(app, new FrameLayout(app)).findViewById(viewId)).getText().toString();
    }

    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void countdownNotificationStartButtonThenDialsWhenInService() throws Exception {
        registerSim();
        // With the network out of service, the call has to wait after the countdown.
        setNetwork(ServiceState.STATE_OUT_OF_SERVICE);
        send(request("5551234", 30, false));
        // The custom layout is posted once the countdown has begun.
        await(() -> shown(R.id.textView1) != null);
        View countdown = posted(107108).contentView.apply(app, new FrameLayout(app));
        assertEquals("Forward calls to 5551234", ((TextView) countdown.findViewById(R.id.textView1)).getText().toString());
        // Firing the cancel button's PendingIntent only records a started service, and the intent
        // is never delivered, so the countdown keeps running.
        countdown.findViewById(R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cancel_forw", shadowOf(app).getNextStartedService().getAction());
        // The start button skips the rest of the countdown.
        countdown.findViewById(R.id.button2).performClick();
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("start_forw", start.getAction());
        assertEquals(0, start.getIntExtra(CallForwardService.extraDelay, -1));
        // Delivered by hand, since recorded service starts do not reach the service.
        send(start);
        // Out of service: the call waits, with the network text shown.
        await(() -> app.getString(R.string.automatic_forward_pending).equals(shown(R.id.textView2)));
        // Nothing is dialled while the network is out of service.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("**21*5551234#", dialledOnceInService());
        // The result here is 2, after waiting for service, while an in-service request dialled at
        // once gives 1 in sameForwardingAlreadyOnIsSkippedUnlessManual.
        assertEquals(2, CallForwardService.takeResult());
        // Listening stopped with the call, so later reports dial nothing more.
        setNetwork(ServiceState.STATE_IN_SERVICE);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sameForwardingAlreadyOnIsSkippedUnlessManual() throws Exception {
        registerSim();
        setNetwork(ServiceState.STATE_IN_SERVICE);
        // The saved state says forwarding is on to 5551234.
        prefs().putInt("isforw", 1).putString("forw", "5551234").commit();
        // A non-manual request that matches the saved state dials nothing, while the manual one
        // that follows dials.
        send(request("5551234", 0, false));
        assertNull(dialled());
        send(request("5551234", 0, true));
        assertEquals("**21*5551234#", dialled());
        assertEquals(1, CallForwardService.takeResult());
        // The countdown's start button keeps the request manual.
        send(request("5551234", 30, true));
        await(() -> shown(R.id.textView1) != null);
        posted(107108).contentView.apply(app, new FrameLayout(app)).findViewById(R.id.button2).performClick();
        ShadowLooper.idleMainLooper();
        // The recorded start intent is delivered as it stands, and it still dials, so the manual
        // flag survived the start button.
        send(shadowOf(app).getNextStartedService());
        assertEquals("**21*5551234#", dialled());
        assertEquals(1, CallForwardService.takeResult());
        // Off with no number counts as the same as a request to switch off.
        prefs().putInt("isforw", 2).putString("forw", null).commit();
        send(request(null, 0, false));
        assertNull(dialled());
        // A number different from the saved state is dialled even though the request is not
        // manual.
        send(request("5550000", 0, false));
        assertEquals("**21*5550000#", dialled());
    }

    @Test
    public void failureNotifications() throws Exception {
        Notification n;
        // With "enforw" set, "show" posts the automatic-forwarding notification, which the failure
        // must sit beside.
        prefs().putBoolean("enforw", true).commit();
        send(new Intent("show"));
        // An unregistered SIM: the analytics event is sent and the record-not-found text shown.
        setNetwork(ServiceState.STATE_IN_SERVICE);
        // No registerSim has run, so the SIM has no record.
        send(request("5551234", 0, true));
        await(() -> posted(107109) != null);
        n = posted(107109);
        assertEquals(app.getString(R.string.forw_failed_record_not_found), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Beside "Automatic forwarding is on", a tap still opens the history page.
        assertEquals(2, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("start", 0));
        assertNull(dialled());
        // Without CALL_PHONE nothing counts down.
        registerSim();
        // CALL_PHONE is denied after the SIM is registered, so only the permission can fail.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        send(request("5551234", 30, true));
        // Read at once without await: the failure notification and state 104 are already in place
        // when onStartCommand returns, even with a delay of 30.
        n = posted(107109);
        assertEquals(app.getString(R.string.forw_failed_no_permission), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(104, CallForwardService.getServiceState());
    }

    @Test
    public void showAndUnshowKeepTheAutomaticForwardingNotification() {
        prefs().putBoolean("enforw", true).commit();
        send(new Intent("show"));
        // While shown, the notification uses the normal channel.
        assertEquals(app.getString(R.string.normal_notifications), posted(107108).getChannelId());
        assertEquals(app.getString(R.string.automatic_forward_enabled), posted(107108).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Hidden by the user: on O and later a silent one stays, as the service is in the foreground.
        prefs().putBoolean("show", false).commit();
        send(new Intent("unshow"));
        assertEquals(app.getString(R.string.low_notifications), posted(107108).getChannelId());
        prefs().putBoolean("enforw", false).commit();
        // With forwarding off as well, "unshow" removes notification 107108 altogether.
        send(new Intent("unshow"));
        assertNull(posted(107108));
    }

    @Test
    public void restartResumesTheSavedStep() throws Exception {
        registerSim();
        setNetwork(ServiceState.STATE_IN_SERVICE);
        // The saved times are placed against the real clock, 40000 and 10000 ms in the past, so
        // "end" has already passed.
        long now = System.currentTimeMillis();
        // A countdown whose end passed while the process was gone dials at once.
        prefs().putInt("SERVICE_STATE", 102)
                .putString(CallForwardService.extraTo, "5551234").putInt(CallForwardService.extraDelay, 30)
                .putLong("start", now - 40000).putLong("end", now - 10000).commit();
        // A null intent makes the service resume from the saved SERVICE_STATE.
        send(null);
        assertEquals("**21*5551234#", dialled());
        // A saved shake wait checks again whether that forwarding is already on.
        prefs().putInt("SERVICE_STATE", 101)
                .putBoolean(CallForwardService.extraAcc, true).putInt("isforw", 1).putString("forw", "5551234").commit();
        // The earlier commit's extraTo of 5551234 remains stored, so the saved request matches
        // "forw" and nothing is dialled.
        send(null);
        assertNull(dialled());
    }

    @Test
    public void shakesEndTheShakeWait() throws Exception {
        registerSim();
        setNetwork(ServiceState.STATE_IN_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(acc);
        service.onDestroy();
        // The service is rebuilt after the accelerometer is added, so this instance is created
        // with the sensor present.
        service = Robolectric.buildService(CallForwardService.class).create().get();
        // Without CALL_PHONE the request fails at once, and no shake brings it back.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        send(request("5551234", 0, false).putExtra(CallForwardService.extraAcc, true));
        assertEquals(104, CallForwardService.getServiceState());
        // No sensor listener is left after the failed request.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        send(request("5551234", 0, false).putExtra(CallForwardService.extraAcc, true));
        // With the permission granted, the same request stops at state 101 and shows the shake
        // text.
        assertEquals(101, CallForwardService.getServiceState());
        assertEquals(app.getString(R.string.automatic_forward_shake), shown(R.id.textView2));
        // Two shakes within 8 s; each is two swings of the same size. The clock is the emulator's,
        // so the phone has been up for an hour first.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // There are eight readings 200 ms apart, with z alternating 0, 30, 0, 30, so every step
        // changes by 30 and all of them fall within 1.6 s of the emulated clock.
        for (int swing = 0; swing < 8; swing++) {
            float z = swing % 2 == 0 ? 0 : 30;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(acc).setValues(new float[] {0, 0, z}).build());
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        }
        // The shakes end the wait and the forwarding code is dialled.
        assertEquals("**21*5551234#", dialled());
    }
}
