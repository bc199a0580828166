/*
 * Drives CallStateReceiver against a live CallForwardService under Robolectric. Before each test,
 * setUp grants the phone permissions, fakes an in-service SIM and registers its codes. The order
 * matters: the SIM's codes must exist before the service is created, and any request an earlier
 * test left must be cleared. Each test then reports outgoing calls to the receiver and reads back
 * its effects: the "isforw" and "forw" default preferences, the history database, and the service
 * intent the receiver started. tearDown destroys the service.
 */
package com.lanrario.callmanager.callforwardstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.lanrario.callmanager.callforwardserv.CallForwardService;
import com.lanrario.callmanager.history.HistoryItem;
import com.lanrario.callmanager.history.db.HistoryDbHelper;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manageall.ItemTitle;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CallStateReceiverTest {
    /**
     * Serial the shadow telephony reports for the SIM; initSim registers its codes under it, and
     * the third test reads them back with getMasterSim(SIM).
     */
    private static final String SIM = "8985200012345678901";
    private Application app;
    private SharedPreferences prefs;
    private CallForwardService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimSerialNumber(SIM);
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(phone).setServiceState(inService);
        // The second argument is the activation prefix and the third its postfix, so an activation
        // for 5551234 is dialled as "**21*5551234#". The fourth argument, "##21#", is the
        // deactivation code the tests dial.
        LocationDbHelper.getInstance(app).initSim("*100#", "**21*", "#", "##21#");
        service = Robolectric.buildService(CallForwardService.class).create().get();
        // Ends any request an earlier test left, as the notification's cancel does.
        service.onStartCommand(new Intent("cancel_forw"), 0, 1);
        // The returned value is discarded; taking it here means a result left over from the cancel
        // or an earlier test is not seen by the test.
        CallForwardService.takeResult();
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    /**
     * Sends a "start_forw" request as the app would; delay 0 makes the service dial at once, 60
     * leaves the request scheduled, and a null target asks for deactivation.
     */
    private void request(String to, int delay) {
        service.onStartCommand(new Intent("start_forw").putExtra(CallForwardService.extraTo, to)
                .putExtra(CallForwardService.extraDelay, delay), 0, 1);
    }

    /** The phone reports an outgoing call; returns the request the receiver sent the service. */
    private Intent dial(String number) {
        new CallStateReceiver().onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        // Null when the receiver started no service, which is how a non-matching code shows it was
        // ignored.
        return shadowOf(app).getNextStartedService();
    }

    private List<HistoryItem> history() {
        return new HistoryDbHelper(app).getAllItems();
    }

    @Test
    public void dialledCodesRecordForwardingAndHistory() throws Exception {
        // An automatic request dials its code; the outgoing call is then reported.
        request("5551234", 0);
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each round until
        // the service state reaches 104; the extra idle afterwards runs anything the last step
        // posted.
        for (int i = 0; i < 500 && CallForwardService.getServiceState() != 104; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        // The number the service dialled is taken from the started activity's data URI and
        // reported back, so the receiver parses exactly what the service sent, "**21*5551234#"
        // with the setup's codes.
        dial(shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
        // Activation leaves isforw at 1 and stores the target; deactivation below sets it to 2 and
        // removes "forw".
        assertEquals(1, prefs.getInt("isforw", 0));
        assertEquals("5551234", prefs.getString("forw", null));
        assertEquals("5551234", history().get(0).getNumber());
        assertEquals(2, history().get(0).getMode());
        // The user dials the deactivation code; a history of one keeps only that row.
        prefs.edit().putString("pref_history", "1").commit();
        dial("##21#");
        assertEquals(2, prefs.getInt("isforw", 0));
        assertNull(prefs.getString("forw", null));
        // The one-row limit set above trims the older activation row, leaving only the
        // deactivation row with no number and mode 0.
        assertEquals(1, history().size());
        assertNull(history().get(0).getNumber());
        assertEquals(0, history().get(0).getMode());
    }

    @Test
    public void dialledCodeCancelsTheMatchingScheduledRequest() {
        request("5551234", 60);
        // A code for a different number than the scheduled 5551234 starts nothing, so the
        // scheduled request is still there for the next dial to cancel.
        assertNull(dial("**21*5559999#"));
        assertEquals("cancel_forw", dial("**21*5551234#").getAction());
        // A scheduled deactivation, with no target number, is likewise cancelled by dialling the
        // deactivation code.
        request(null, 60);
        assertEquals("cancel_forw", dial("##21#").getAction());
    }

    @Test
    public void numberIsTheTextBetweenPrefixAndPostfix() {
        LocationDbHelper db = LocationDbHelper.getInstance(app);
        ItemTitle codes = db.getMasterSim(SIM);
        // The prefix becomes "*21*" while the postfix stays "#", so "*21*+1 555-0100#" yields the
        // text between them.
        codes.setCallAct1("*21*");
        db.updateMasterSim(codes);
        dial("*21*+1 555-0100#");
        // The plus sign and spaces are kept as dialled.
        assertEquals("+1 555-0100", prefs.getString("forw", null));
        // Not a number between the codes, no postfix, or no code: nothing is recorded.
        for (String other : new String[] {"*21*#", "*21*abc#", "*21*5551234", "5551234"}) dial(other);
        assertEquals("+1 555-0100", prefs.getString("forw", null));
        // Only the first dial of this test added a history row.
        assertEquals(1, history().size());
        // An empty postfix, which the setup allows: the number runs to the end.
        codes.setCallAct2("");
        db.updateMasterSim(codes);
        // With an empty postfix, everything after "*21*" is taken: "5551234".
        dial("*21*5551234");
        assertEquals("5551234", prefs.getString("forw", null));
        // A postfix overlapping the prefix fails to extract and records nothing.
        codes.setCallAct2("*");
        db.updateMasterSim(codes);
        dial("*21*");
        assertEquals("5551234", prefs.getString("forw", null));
        // Two rows: one from the dial at the start of this test and one from the empty-postfix
        // dial.
        assertEquals(2, history().size());
    }
}
