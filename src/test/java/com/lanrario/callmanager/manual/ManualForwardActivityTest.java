/*
 * Exercises manual call forwarding: a typed number pressed on the manual screen becomes a request
 * to CallForwardService, which the test feeds to the service by hand to see the code it dials.
 * setUp grants permissions, sets a SIM serial and an in-service state, and stores the SIM's codes
 * before the activity is built. Further tests check the refusal of a non-number, the clear button,
 * and that the suggestion adapter's filter keeps its results when a later keystroke is filtered
 * first.
 */
package com.lanrario.callmanager.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.Filter;
import android.widget.TextView;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.callforwardserv.CallForwardService;
import com.lanrario.callmanager.location.database.LocationDbHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManualForwardActivityTest {
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimSerialNumber("8985200012345678901");
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(phone).setServiceState(inService);
        // Activation prefix **21*, suffix # and deactivation ##21# are the codes the dialled
        // numbers are built from.
        LocationDbHelper.getInstance(app).initSim("*100#", "**21*", "#", "##21#");
        activity = Robolectric.buildActivity(ManualForwardActivity.class).setup().get();
    }

    /** Types the number (null: none) and presses the button; returns the request sent to the service. */
    private Intent press(String number, int button) {
        if (number != null) ((TextView) activity.findViewById(R.id.phone_edittext)).setText(number);
        activity.findViewById(button).performClick();
        // Null when the press started no service.
        return shadowOf(app).getNextStartedService();
    }

    /** The service takes the request as Android would start it; returns the code dialled. */
    private String dialled(CallForwardService service, Intent request) throws InterruptedException {
        // Called directly because Robolectric does not deliver the start request to the service by
        // itself.
        service.onStartCommand(request, 0, 1);
        // Polls for at most 500 rounds of 10 ms, idling the main looper each time, until the
        // service reports state 104.
        for (int i = 0; i < 500 && CallForwardService.getServiceState() != 104; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        // The dial intent's data holds the code; its scheme-specific part is the dialled string.
        return shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart();
    }

    @Test
    public void typedNumberDialsTheActivationCodeAndCancelTheDeactivation() throws Exception {
        Intent request = press("+1 555 0100", R.id.phone_ok);
        assertTrue(request.getBooleanExtra(CallForwardService.extraManual, false));
        CallForwardService service = Robolectric.buildService(CallForwardService.class, request).create().get();
        try {
            // Spaces are dropped and the number is wrapped in the activation prefix and suffix:
            // **21* + +15550100 + #.
            assertEquals("**21*+15550100#", dialled(service, request));
            // Cancel sends a request with no typed number, and the service dials the deactivation
            // code.
            assertEquals("##21#", dialled(service, press(null, R.id.cancel)));
        } finally {
            // Runs even when an assertion fails, so the service is destroyed and its result taken
            // after every run.
            service.onDestroy();
            CallForwardService.takeResult();
        }
    }

    @Test
    public void badNumberOnlySaysSoAndClearEmptiesTheField() {
        // A number with letters starts no service and only shows the enter_phone toast.
        assertNull(press("call me", R.id.phone_ok));
        assertEquals(app.getString(R.string.enter_phone), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.phone_editclear).performClick();
        assertEquals("", ((TextView) activity.findViewById(R.id.phone_edittext)).getText().toString());
    }

    @Test
    public void suggestionsOutliveTheNextKeystrokesFiltering() throws Exception {
        PhoneNumberAdapter adapter = new PhoneNumberAdapter(app, android.R.layout.simple_dropdown_item_1line,
                new ArrayList<>(Arrays.asList("555 0100", "5550199", "777")));
        Filter filter = adapter.getFilter();
        // performFiltering and publishResults are protected, so reflection is used to drive the
        // two halves of filtering separately.
        Method perform = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        Method publish = Filter.class.getDeclaredMethod("publishResults", CharSequence.class, perform.getReturnType());
        perform.setAccessible(true);
        publish.setAccessible(true);
        // The next keystroke is filtered on its thread before "555"'s results reach the list.
        Object typed = perform.invoke(filter, "555");
        perform.invoke(filter, "5559");
        publish.invoke(filter, "555", typed);
        // Both entries beginning with 555 remain, so the later filtering of 5559 did not alter the
        // results published for 555.
        assertEquals(2, adapter.getCount());
    }
}
