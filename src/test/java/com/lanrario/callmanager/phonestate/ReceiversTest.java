/*
 * Feeds broadcasts to PhoneStateReceiver and SimStateReceiver and checks the requests they send to
 * CallForwardService and the state they leave in preferences and the database. setUp stores a SIM
 * with a home Wi-Fi rule, a boot rule and a disconnect rule, and turns on automatic forwarding
 * with boot, activation and deactivation delays of 30, 5 and 20. wifi() fakes joining or leaving a
 * network and returns the request that followed, so each test reads the receiver's choice from one
 * call. SimStateReceiver is checked for clearing forwarding state when another SIM is found and
 * for marking the SIM updated.
 */
package com.lanrario.callmanager.phonestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.lanrario.callmanager.DateUtils;
import com.lanrario.callmanager.callforwardserv.CallForwardService;
import com.lanrario.callmanager.callforwardserv.WifiMonitoringService;
import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manageall.ItemTitle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final String SIM = "8985200012345678901";
    private Application app;
    private SharedPreferences prefs;
    private LocationDbHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setSim(SIM);
        db = LocationDbHelper.getInstance(app);
        db.initSim("*100#", "**21*", "#", "##21#");
        // The rules as the locations page keeps them: home forwards, leaving it switches off.
        db.insertItems(new LocationItem(0, "connect", "Home", "\"HomeWifi\"", "00:11:22:33:44:55", "5550100", null, 1));
        // initSim made a boot and a disconnect rule; boot now forwards to 5550000 and disconnect
        // has no target.
        for (LocationItem item : db.getItems()) {
            if (item.getEvent().equals("boot")) setRule(item, "5550000", 1);
            if (item.getEvent().equals("disconnect")) setRule(item, null, 1);
        }
        prefs.edit().putBoolean("enforw", true).putInt("bootdelay", 30).putInt("actdelay", 5)
                .putInt("deactdelay", 20).putBoolean("scount", true).commit();
    }

    private void setSim(String serial) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(serial);
    }

    private void setRule(LocationItem item, String to, int enabled) {
        // Rebuilt from the same ID, so updateItem replaces the stored rule; the date is set to
        // null.
        db.updateItem(new LocationItem(item.getID(), item.getEvent(), item.getName(), item.getSSID(), item.getMAC(), to, null, enabled));
    }

    /** Joins (ssid not null) or leaves Wi-Fi and returns the request sent to the service. */
    private Intent wifi(String ssid) {
        // Without an SSID the network info is DISCONNECTED, otherwise CONNECTED, and the
        // connection info is left as it was.
        NetworkInfo.State state = ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED;
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            // Every network uses the home MAC, so CafeWifi differs from home only by its SSID.
            shadowOf(info).setBSSID("00:11:22:33:44:55");
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        new PhoneStateReceiver().onReceive(app, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        // Null when the broadcast started no service.
        return shadowOf(app).getNextStartedService();
    }

    private static void assertRequest(Intent request, String to, int delay) {
        assertEquals("start_forw", request.getAction());
        assertEquals(to, request.getStringExtra(CallForwardService.extraTo));
        assertEquals(delay, request.getIntExtra(CallForwardService.extraDelay, -1));
    }

    @Test
    public void bootForwardsByTheBootRuleAndSchedulesWifiMonitoring() {
        new PhoneStateReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent request = shadowOf(app).getNextStartedService();
        // The boot rule's number with the bootdelay of 30.
        assertRequest(request, "5550000", 30);
        assertEquals(true, request.getBooleanExtra("extra_boot", false));

        // Boot also schedules job 0, run by WifiMonitoringService.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
        assertEquals(WifiMonitoringService.class.getName(), job.getService().getClassName());
        // While the job runs, Wi-Fi changes reach PhoneStateReceiver.
        Intent change = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        int before = shadowOf(app).getReceiversForIntent(change).size();
        WifiMonitoringService monitor = Robolectric.buildService(WifiMonitoringService.class).create().get();
        monitor.onStartJob(null);
        // onStartJob registers one receiver for Wi-Fi changes, and onStopJob removes it again.
        assertEquals(before + 1, shadowOf(app).getReceiversForIntent(change).size());
        monitor.onStopJob(null);
        assertEquals(before, shadowOf(app).getReceiversForIntent(change).size());
        // Booting on the home network only shows the automatic-forwarding notification.
        wifi("HomeWifi");
        // Boot reads the current connection from ConnectivityManager, so the home Wi-Fi is set
        // there as connected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new PhoneStateReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("show", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void joiningAndLeavingWifiPicksTheRule() {
        // Joining home uses the home rule's number with the actdelay of 5.
        assertRequest(wifi("HomeWifi"), "5550100", 5);
        // Mobile data going down while home Wi-Fi stays changes nothing.
        new PhoneStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED)));
        assertNull(shadowOf(app).getNextStartedService());
        Intent leave = wifi(null);
        // Leaving uses the disconnect rule, which has no target, with the deactdelay of 20.
        assertRequest(leave, null, 20);
        assertEquals(true, leave.getBooleanExtra(CallForwardService.extraAcc, false));
        // Joining an unknown network after home counts as leaving home; leaving that one does nothing.
        wifi("HomeWifi");
        // CafeWifi shares the home MAC but not the SSID, and counts as leaving home.
        assertRequest(wifi("CafeWifi"), null, 20);
        // Leaving a network without a rule starts nothing.
        assertNull(wifi(null));
        // A rule switched off cancels a pending request.
        setRule(db.findItem("connect", "\"HomeWifi\"", "00:11:22:33:44:55"), "5550100", 0);
        // Joining home while its rule is switched off sends cancel_forw instead of a start.
        assertEquals("cancel_forw", wifi("HomeWifi").getAction());
        // Nothing while automatic forwarding is off.
        prefs.edit().putBoolean("enforw", false).commit();
        // With enforw off, neither Wi-Fi changes nor boot start the service.
        assertNull(wifi("CafeWifi"));
        new PhoneStateReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void simStateReceiverClearsStateForAnotherSimAndMarksUpdated() {
        ItemTitle sim = db.getMasterSim(SIM);
        sim.setUpdated("2000-01-01");
        // An old updated date, so the check below can see it replaced by today's.
        db.updateMasterSim(sim);
        // A different stored SIM and an active forwarding state, which the receiver must discard.
        prefs.edit().putString("sim", "8985200000000000000").putInt("isforw", 1).putString("forw", "5550100").commit();
        new SimStateReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // isforw becomes -1, forw is removed and the current serial is stored.
        assertEquals(-1, prefs.getInt("isforw", 0));
        assertNull(prefs.getString("forw", null));
        assertEquals(SIM, prefs.getString("sim", null));
        assertEquals(DateUtils.currentDateString(), db.getMasterSim(SIM).getUpdated());
        // The same SIM at the next boot keeps the state; shutdown marks it updated too.
        prefs.edit().putInt("isforw", 1).putString("forw", "5550100").commit();
        new SimStateReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The stored SIM now matches, so forw survives the boot.
        assertEquals("5550100", prefs.getString("forw", null));
        // Puts the old date back so the shutdown's update can be seen.
        db.updateMasterSim(sim);
        new SimStateReceiver().onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(DateUtils.currentDateString(), db.getMasterSim(SIM).getUpdated());
    }
}
