/*
 * Keeps a PhoneStateReceiver registered for Wi-Fi network state changes while the scheduled job
 * runs. The receiver is made once in onCreate, registered in onStartJob and unregistered in
 * onStopJob.
 */
package com.lanrario.callmanager.callforwardserv;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lanrario.callmanager.phonestate.PhoneStateReceiver;

@SuppressLint("NewApi")
public class WifiMonitoringService extends JobService {

	private PhoneStateReceiver phoneStateReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("WifiMonitoringService", "WifiMonitoring Service Created");
		phoneStateReceiver = new PhoneStateReceiver();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("WifiMonitoringService", "WifiMonitoring Service onStartCommand");
		return START_STICKY;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onStartJob(JobParameters params) {
		Log.d("WifiMonitoringService", "WifiMonitoring Service onStartJob");
		IntentFilter networkStateFilter = new IntentFilter();
		networkStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(phoneStateReceiver, networkStateFilter);
		// Returning true tells the scheduler the work goes on after this method, so the receiver
		// stays registered until onStopJob.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		Log.d("WifiMonitoringService", "WifiMonitoring Service onStopJob");
		unregisterReceiver(phoneStateReceiver);
		// Returning true asks the scheduler to reschedule the job.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.d("WifiMonitoringService", "WifiMonitoring Service onTaskRemoved");
		super.onTaskRemoved(rootIntent);
	}
}
