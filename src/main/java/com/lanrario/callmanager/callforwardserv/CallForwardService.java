/*
 * Runs call forwarding as a small state machine that places a tel: call built from the record
 * LocationDbHelper returns for the SIM serial, once a delay, an optional shake and mobile service
 * allow it. onStartCommand takes a start or cancel action, or with no action resumes the state
 * saved in SharedPreferences. startForwarding then leads to the shake wait, a one-second countdown
 * timer, and placeCall, which hands the call intent to ServiceStateListener to fire once the phone
 * is in service. Each step records its state in a static field that other classes read through the
 * static getters, and in the preferences under SERVICE_STATE. stopForwarding tears every step down
 * and returns to idle, where the ongoing notification is refreshed.
 */
package com.lanrario.callmanager.callforwardserv;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.lanrario.callmanager.MainActivity3;
import com.lanrario.callmanager.R;
import com.lanrario.callmanager.d.ShakeDetectorWithListener;
import com.lanrario.callmanager.d.ShakeListener;
import com.lanrario.callmanager.logging.FileLogger;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manageall.ItemTitle;
import com.lanrario.callmanager.manageall.importexport.ImportApplication;

import java.util.Timer;
import java.util.TimerTask;

public class CallForwardService extends Service {
	/**
	 * These keys name both the intent extras of a start_forw request and the preference entries
	 * that hold a copy of them, so a restart with no action can rebuild the same request.
	 */
	public static String extraAcc = "extra_acc";
	@SuppressWarnings("WeakerAccess")
	public static String extraTo = "extra_to";
	@SuppressWarnings("WeakerAccess")
	public static String extraDelay = "extra_delay";
	@SuppressWarnings("WeakerAccess")
	public static String extraManual = "extra_manual";
	/**
	 * Service states: the current one lives in serviceState and is mirrored in the preferences
	 * under SERVICE_STATE, so it survives the process being killed. The usual order is shake wait,
	 * countdown, wait for service, then idle, with the shake wait skipped when it is not
	 * requested.
	 */
	private static final int STATE_WAIT_ACCELEROMETER = 101;
	private static final int STATE_COUNTDOWN = 102;
	private static final int STATE_WAIT_SERVICE = 103;
	public static final int STATE_IDLE = 104;
	/**
	 * Static so activities can read them through the getters without binding; they reset to these
	 * values when the process restarts, unlike the preference copies.
	 */
	private static boolean running = false;
	private static int lastResult = 0;
    private static String forwardTo = null;
	private static int serviceState = STATE_IDLE;
	/**
	 * Only the timer stored here may notify or place the call: each countdown task compares its
	 * own timer with this field, so replacing or nulling it ends older tasks.
	 */
	private static Timer countdownTimer;
	// For manually canceling a non-idle state
	private static Canceller pendingCanceller;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private ShakeDetectorWithListener shakeDetector;
	private ServiceStateListener stateListener;
	private NotificationCompat.Builder notificationBuilder;
	// Notification Id
	private final int notificationId = 107108;
	private SharedPreferences prefs;
	private NotificationManager notificationManager;

	/**
	 * Read-once outcome: 1 after a manual call was started, 2 after an automatic one, and 0 when
	 * none happened since the last read, because the value is reset on each read.
	 */
	public static int takeResult() {
		int res = lastResult;
		lastResult = 0;
		return res;
	}

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Any earlier canceller runs before the new one is stored, so only one wait at a time can be
	 * cancelled this way.
	 */
	public static void setCanceller(Canceller canceller) {
		cancelPending();
		pendingCanceller = canceller;
	}
	
	/**
	 * Synchronized on the class, which is a different lock from the instance lock taken by
	 * stopForwarding. A shake canceller run here may go on to start the countdown.
	 */
	public static synchronized void cancelPending() {
		if (pendingCanceller != null) {
			pendingCanceller.cancel();
			pendingCanceller = null;
		}
	}

	/**
	 * Step counting was switched off: a pending shake wait ends as a manual cancel does, so the
	 * request goes on to its countdown.
	 */
	public static void onStepCountingDisabled() {
		if (serviceState == STATE_WAIT_ACCELEROMETER) {
			cancelPending();
		}
	}

	public static int getServiceState() {
		return serviceState;
	}

	public static String getForwardTo() {
		return forwardTo;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		Log.d("CallForwardService", "Service Created");
        FileLogger.getInstance().log("CallForwardService","Service Created");
        // Holds the persisted copy of the request, its state and its countdown times; every state
        // change below writes here with apply, which returns before the write reaches disk.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later the service goes foreground at once with a bare low-priority
        // notification, after the channels are created, since the builder names the normal
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels(true);
            Notification notification = new NotificationCompat.Builder(this, getResources().getString(R.string.normal_notifications))
                    .setPriority(Notification.PRIORITY_LOW).setCategory(Notification.CATEGORY_SERVICE).build();
            startForeground(notificationId, notification);
        }
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Created once per service instance; placeCall and stopForwarding both go through this
		// listener.
		if (stateListener == null) {
			stateListener = new ServiceStateListener(this, manager);
		}
		// accelerometer stays null when the sensor service or the sensor is absent, and
		// startForwarding then skips the shake wait and counts down instead.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensorManager != null) {
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// LocalBinder has no methods, so a bound client gets nothing beyond the connection itself
		// and reads state through the static getters.
		return binder;
	}

	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder { }

	@SuppressWarnings("ConstantConditions")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("CallForwardService", "onStartCommand");
        FileLogger.getInstance().log("CallForwardService","onStartCommand");
        final String action;
		// A null intent comes when the system restarts this sticky service; it is handled like an
		// intent with no action.
		if (intent == null) {
            Log.d("CallForwardService", "intent = null, action is set to null");
            FileLogger.getInstance().log("CallForwardService","intent = null, action is set to null");
            action = null;
		} else {
			action = intent.getAction();
		}
		if (action == null) {
			Log.w("CallForwardService","No action is set");
            FileLogger.getInstance().log("CallForwardService","No action is set");
            // Resume path: the request saved by the last start_forw is read back, and the saved
            // state decides where to pick up.
            final String phone = prefs.getString(extraTo, null);
			final int delay = prefs.getInt(extraDelay, 0);
			final boolean useShake = prefs.getBoolean(extraAcc, false);
			final boolean manual = prefs.getBoolean(extraManual, false);
			final boolean bootAction = prefs.getBoolean("extra_boot", false);
			switch (prefs.getInt("SERVICE_STATE", STATE_IDLE)) {
				// The shake wait restarts from the top, so the skip check in startForwarding runs
				// again before any new wait.
				case STATE_WAIT_ACCELEROMETER:
					startForwarding(phone, delay, manual, useShake, bootAction);
					break;
				case STATE_COUNTDOWN:
					final long start = prefs.getLong("start", -1);
					final long end = prefs.getLong("end", -1);
					// With saved times the countdown keeps its original end: a 30 second delay
					// with 12 seconds gone resumes with 18 seconds left, and an end already passed
					// places the call on the first tick. A value of -1 for either time starts a
					// fresh full countdown.
					if (start != -1 && end != -1) {
                        runCountdown(phone, delay, manual, start, end);
                        break;
					} else {
                        startCountdown(phone, delay, manual);
                    }
					break;
				// The call is built again and handed to the service listener.
				case STATE_WAIT_SERVICE:
                    placeCall(phone, manual);
					break;
				case STATE_IDLE:
				default:
					refreshIfIdle();
					break;
			}
			return START_STICKY;
		}

		// running is set only for intents that carry an action; onDestroy clears it.
		running = true;
		Log.d("CallForwardService", "Action: " + action);
        FileLogger.getInstance().log("CallForwardService","Action: " + action);
		switch (action) {
		case "show": // Show notification action
		case "unshow": // Hide notification action
			refreshIfIdle();
			break;

		case "start_forw": // Start forwarding
			// Tears down any earlier timer, shake wait or service wait first, so the earlier
			// request does not keep running beside the new one.
			stopForwarding();

            final String phone = forwardTo = intent.getStringExtra(extraTo);
			final int delay = intent.getIntExtra(extraDelay, 0);
			final boolean useShake = intent.getBooleanExtra(extraAcc, false);
			final boolean manual = intent.getBooleanExtra(extraManual, false);
			final boolean bootAction = intent.getBooleanExtra("extra_boot", false);
			// Saved so the no-action path above can resume this same request after a restart.
			prefs.edit()
					.putString(extraTo, phone)
					.putInt(extraDelay, delay)
					.putBoolean(extraAcc, useShake)
					.putBoolean(extraManual, manual)
					.putBoolean("extra_boot", bootAction)
					.apply();
			startForwarding(phone, delay, manual, useShake, bootAction);
			break;

		case "cancel_forw": // Cancel forwarding
			stopForwarding();
			break;
		}
		return START_STICKY;
	}

    @SuppressWarnings("WeakerAccess")
    @TargetApi(Build.VERSION_CODES.O)
    private void createChannels(boolean normal_notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
            	// Both channels are deleted and created again on each call; errors from deleting
            	// are ignored so that creation still happens.
            	notificationManager.deleteNotificationChannel(getResources().getString(R.string.normal_notifications));
            } catch (Exception e) {}
            try {
            	notificationManager.deleteNotificationChannel(getResources().getString(R.string.low_notifications));
            } catch (Exception e) {}
			// Pass 0 makes the normal channel at IMPORTANCE_LOW and pass 1 the low one at
			// IMPORTANCE_MIN. The resource string serves as both id and visible name, and neither
			// channel plays a sound or shows a badge.
			for (int i = 0; i < 2; i++) {
				boolean normal = (i==0);
				String descrip = getResources().getString(normal? R.string.normal_notifications : R.string.low_notifications );
				NotificationChannel channel = new NotificationChannel(descrip, descrip,
						normal? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_MIN);
				channel.setSound(null,null);
				channel.setShowBadge(false);
				notificationManager.createNotificationChannel(channel);
			}
		}
    }


    @Override
    	public void onDestroy() {
    		super.onDestroy();
    		Log.d("CallForwardService", "Service Destroyed");
            FileLogger.getInstance().log("CallForwardService","Service Destroyed");
            // stopForwarding runs before removeNotification, so its return to idle may first
            // redraw the notification that removeNotification then cancels or swaps.
            running = false;
            stopForwarding();
    		removeNotification();
    	}
	
	private void refreshIfIdle() {
		// During a countdown or wait the ongoing notification belongs to that step, so show and
		// unshow only redraw it when idle.
		if (serviceState == STATE_IDLE) {
			updateNotification();
		}
	}
	
	private void startForwarding(String phone, int delay,
			boolean manual, boolean useShake, boolean bootAction) {
		// isforw of -1 means no recorded forwarding state; forw is the recorded target that the
		// new one is compared with, and null on both sides counts as equal.
		int isforw = prefs.getInt("isforw",-1);
		String prev_forw_to = prefs.getString("forw",null);
		Log.d("CallForwardService", "Prepare to forw to : " + phone);
		Log.d("CallForwardService", "current forw_state: " + prev_forw_to );
        FileLogger.getInstance().log("CallForwardService","current forw_state: " + prev_forw_to
				+ ", Prepare to forw to : " + phone);
		// Nothing is dialled when a state is recorded and already matches, unless the request is
		// manual. For example, phone 12345 with forw 12345, or null with null, goes straight to
		// idle, while 12345 with 67890 goes on. bootAction then decides whether idle redraws the
		// notification before Android O.
		if (isforw != -1 &&
				((phone == null && prev_forw_to == null) ||
						(phone != null && prev_forw_to != null && phone.equals(prev_forw_to)))
				&& !manual) {
			Log.d("CallForwardService", "Call forwarding action is not required");
            FileLogger.getInstance().log("CallForwardService","Call forwarding action is not required");
            enterIdle(bootAction);
			return;
		}
		// A manual request never waits for a shake.
		if (!manual && useShake && accelerometer != null) {
			waitForShake(phone, delay, manual);
		} else {
			startCountdown(phone, delay, manual);
		}
	}

	private void waitForShake(final String phone, final int delay, final boolean manual) {
		Log.d("CallForwardService", "state = 1. STATE_WAIT_ACCELEROMETER");
		serviceState = STATE_WAIT_ACCELEROMETER;

        prefs.edit()
                .putInt("SERVICE_STATE", serviceState)
                .apply();

		showWaitingNotification(phone, serviceState);
		// Without CALL_PHONE the failure notification has already returned the service to idle.
		if (serviceState != STATE_WAIT_ACCELEROMETER) return;
		// The detector's threshold comes from step_sen, 11 by default. On a shake the listener is
		// unregistered and pendingCanceller cleared before the countdown starts, so a later
		// cancelPending cannot start a second countdown.
		shakeDetector = new ShakeDetectorWithListener(new ShakeListener() {
			@Override
			public void onShake() {
				Log.d("CallForwardService", "onStep");
				try {
                    sensorManager.unregisterListener(shakeDetector, accelerometer);
                } catch (IllegalArgumentException ignored) {}
				pendingCanceller = null;
				startCountdown(phone, delay, manual);
			}
		}, prefs.getFloat("step_sen", 11));
		// The canceller ends the wait as a shake would. stopForwarding clears pendingCanceller
		// without running it, so only cancelPending leads here, and the state check keeps it from
		// starting a countdown once the wait is over.
		setCanceller(new Canceller() {
			@Override
			public void cancel() {
				Log.d("CallForwardService", "Accelerometer manually switched off");
                FileLogger.getInstance().log("CallForwardService","Accelerometer manually switched off");
                try {
                    sensorManager.unregisterListener(shakeDetector, accelerometer);
                } catch (IllegalArgumentException ignored) {}
				pendingCanceller = null;
				if (serviceState == STATE_WAIT_ACCELEROMETER) {
                    startCountdown(phone, delay, manual);
                }
			}
		});
		// SENSOR_DELAY_UI sets how often readings arrive; they keep coming until onShake, the
		// canceller or stopForwarding unregisters the detector.
		sensorManager.registerListener(shakeDetector, accelerometer,
				SensorManager.SENSOR_DELAY_UI);
	}

	private void startCountdown(final String phone, final int delay, final boolean manual) {
		long start = System.currentTimeMillis();
		// delay is in seconds, so 30 gives end = start + 30000 ms. The times and phone are saved
		// so a restart resumes this countdown rather than starting a new one.
		long end = start + delay * 1000;
		prefs.edit()
			.putLong("start", start)
			.putLong("end", end)
			.putString("phone", phone)
			.apply();

		runCountdown(phone, delay, manual, start, end);
	}

	private void runCountdown(final String phone, final int delay, final boolean manual, final long
			start, final long end) {
		Log.d("CallForwardService", "state = 2.STATE_COUNTDOWN");
		// The state is recorded before the permission check, so a missing CALL_PHONE still passes
		// through the countdown state before the failure notification returns the service to idle.
		serviceState = STATE_COUNTDOWN;

        prefs.edit()
                .putInt("SERVICE_STATE", STATE_COUNTDOWN)
                .apply();

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
				PackageManager.PERMISSION_GRANTED) {
			showFailureNotification(1);
			return;
		}

		// A null phone stands for switching forwarding off, matching the deactivation code that
		// placeCall dials for it.
		final String infoText = phone == null?
				getResources().getString(R.string.cancel_forw) :
				getResources().getString(R.string.forw_calls_to) + phone;
		Intent intent = new Intent(this, CallForwardService.class);
		intent.setAction("cancel_forw");
		// Request codes 0 and 1 keep the cancel and start PendingIntents apart.
		// FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same code. The
		// start button sends the same target and manual flag with delay 0, which skips the rest
		// of the wait.
		final PendingIntent piCancel = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		intent = new Intent(this, CallForwardService.class);
		intent.setAction("start_forw").putExtra(extraTo, phone).putExtra(extraDelay,0).putExtra(extraManual, manual);
		final PendingIntent piStart = PendingIntent.getService(this, 1, intent, PendingIntent
				.FLAG_UPDATE_CURRENT);

        final RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.remoteview_count_down);
        remoteViews.setOnClickPendingIntent(R.id.button2, piStart);
        remoteViews.setOnClickPendingIntent(R.id.button1, piCancel);
        remoteViews.setTextViewText(R.id.textView1, infoText);

        final RemoteViews remoteViewsBig = new RemoteViews(getPackageName(),R.layout.remoteview_count_down_large);
        remoteViewsBig.setOnClickPendingIntent(R.id.button2, piStart);
        remoteViewsBig.setOnClickPendingIntent(R.id.button1, piCancel);
		remoteViewsBig.setTextViewText(R.id.textView1, infoText);

		notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(notificationId))
				.setSmallIcon(R.drawable.blink_icon)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setCustomContentView(remoteViews)
				.setCustomBigContentView(remoteViewsBig)
				.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
				.setChannelId(getResources().getString(R.string.normal_notifications));
		// Cancelling the old timer and replacing the field also ends any task that still holds the
		// old timer, through the identity check below.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownTimer = new Timer();
		TimerTask countDownTask = new TimerTask() {
			// A cancel or a newer countdown takes this timer's place, and the task then ends.
			private final Timer timer = countdownTimer;

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				if (now < end) {
					// Rounded up to whole seconds: 29999 ms left gives 29 + 1 = 30, and 500 ms
					// left gives 0 + 1 = 1.
					int timeRemaining = (int) ((end - now) / 1000) + 1;
					// Elapsed milliseconds over delay * 10 give a percentage: 12000 ms into a 30 s
					// delay is 1200 / 30 = 40. A delay of 0 never reaches this branch, because end
					// equals start.
					int percentP = (int) (((now - start) / 10) / delay);

					remoteViews.setProgressBar(R.id.progress, 100, percentP, false);
					remoteViewsBig.setProgressBar(R.id.progress, 100, percentP, false);

					remoteViews.setTextViewText(R.id.textView2, getResources().getString(R.string
							.in) + timeRemaining + getResources().getString(R.string.sec));
					remoteViewsBig.setTextViewText(R.id.textView2, getResources().getString(R.string.in) +
							timeRemaining + getResources().getString(R.string.sec));

					// The notification is built before the priority and vibration below are set,
					// so those builder changes apply from the next tick's build; the flags are set
					// on this one directly.
					Notification notification = notificationBuilder.build();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
					} else {
						notification.flags |= Notification.FLAG_HIGH_PRIORITY;
					}
					notification.flags |= Notification.FLAG_ONGOING_EVENT;
					// An empty vibration pattern is used for the first 3 seconds and none
					// afterward.
					if (now - start < 3000) { // 3 seconds
						notificationBuilder.setVibrate(new long[0]);
					} else {
						notificationBuilder.setVibrate(null);
					}
					// This is the lock stopForwarding takes, so a cancel cannot fall between the
					// identity check and the notify or the call.
					synchronized (CallForwardService.this) {
						if (timer == countdownTimer) notificationManager.notify(notificationId, notification);
					}
				} else synchronized (CallForwardService.this) {
					// End of countdown: a task whose timer was cancelled or replaced does nothing.
					// Otherwise its timer stops and placeCall runs on the Timer thread with the
					// lock held; showFailureNotification reaches stopForwarding on the same
					// thread, where the lock is reentrant.
					if (timer != countdownTimer) return;
					timer.cancel();
					Log.d("CallForwardService","Timer Remaining time <= 0s");
					notificationBuilder.setVibrate(null);
					placeCall(phone, manual);
				}
			}
		};
		Log.d("CallForwardService","Starting Timer for call forwarding");
		// The first tick runs at once and then one runs every second, so the notification appears
		// without waiting a second.
		countdownTimer.scheduleAtFixedRate(countDownTask, 0, 1000);
	}

	private void placeCall(String phone, boolean manual) {
		Log.d("CallForwardService","state = 3.STATE_WAIT_SERVICE");
        // Recorded first so that a restart in this state calls placeCall again.
        serviceState = STATE_WAIT_SERVICE;

        prefs.edit()
                .putInt("SERVICE_STATE", serviceState)
                .apply();

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
				PackageManager.PERMISSION_GRANTED) {
			LocationDbHelper dbHelper = LocationDbHelper.getInstance(this);
			// With no helper it returns with no notification, leaving the state at
			// STATE_WAIT_SERVICE.
			if (dbHelper == null) {
				return;
			}
			ItemTitle itemTitle;
			// A NullPointerException here is taken to mean the current SIM has no record: an event
			// is sent and failure type 2 ends the request.
			try {
				itemTitle = dbHelper.getMasterSim(dbHelper.getSimSerial());
			} catch (NullPointerException e) {
				ImportApplication.getInstance().sendEvent("CallForwardService", "callForward",
						"Current sim is not registered. Call Forward action cancelled.");
				Log.e("CallForwardService","Current sim is not registered. Call Forward action cancelled.");
				showFailureNotification(2);
				return;
			}
			String uri;
			// A null phone dials the deactivation code alone; otherwise phone sits between the two
			// activation parts. The parts go through Uri.encode, so characters such as # become
			// %23, while phone is appended as given.
			if (phone == null) {
				uri = Uri.encode(itemTitle.getCallDeact());
			} else {
				uri = Uri.encode(itemTitle.getCallAct1()) + phone +
						Uri.encode(itemTitle.getCallAct2());
			}
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + uri))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The listener dials now or waits for service; either way it records lastResult and
			// returns to idle after dialling.
			stateListener.placeCall(intent, phone, manual);
		} else {
			showFailureNotification(1);
		}
	}
	
	/**
	 * The serviceState parameter hides the static field, so the layout follows the caller's value:
	 * the listener passes STATE_WAIT_SERVICE and waitForShake passes STATE_WAIT_ACCELEROMETER.
	 * Without CALL_PHONE the failure notification is shown instead, which also returns the service
	 * to idle.
	 */
	private void showWaitingNotification(final String phone, final int serviceState) {
		Log.d("CallForwardService", "Waiting Notification - Prepare to forw to : " + phone);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
				PackageManager.PERMISSION_GRANTED) {
			showFailureNotification(1);
			return;
		}
		final String infoText = phone == null?
				getResources().getString(R.string.cancel_forw) :
				getResources().getString(R.string.forw_calls_to) + phone;
		Intent intent = new Intent(this, CallForwardService.class);
		intent.setAction("cancel_forw");
		// Request code 0 with FLAG_UPDATE_CURRENT makes this the same cancel PendingIntent that
		// runCountdown uses.
		final PendingIntent piCancel = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.remoteview_count_down);
        remoteViews.setOnClickPendingIntent(R.id.button1, piCancel);
        remoteViews.setTextViewText(R.id.textView1, infoText);

        final RemoteViews remoteViewsBig = new RemoteViews(getPackageName(),R.layout.remoteview_count_down_large);
        remoteViewsBig.setOnClickPendingIntent(R.id.button1, piCancel);
        remoteViewsBig.setTextViewText(R.id.textView1, infoText);

		notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(notificationId))
				.setSmallIcon(R.drawable.ic_launcher);
		notificationBuilder.setCustomContentView(remoteViews).setCustomBigContentView(remoteViewsBig).setStyle(new NotificationCompat.DecoratedCustomViewStyle())
				.setChannelId(getResources().getString(R.string.normal_notifications));

		int progress;
		boolean indeterminate = false;
		// While waiting for service the start button is hidden and the bar is indeterminate. While
		// waiting for a shake, the start button sends delay 0 with no manual extra, so that
		// request counts as automatic and may still be skipped by startForwarding.
		if (serviceState == STATE_WAIT_SERVICE) {
			remoteViews.setViewVisibility(R.id.button2, View.GONE);
			remoteViewsBig.setViewVisibility(R.id.button2, View.GONE);
			indeterminate = true;
			progress = 100;
			remoteViews.setTextViewText(R.id.textView2, getResources().getString(R.string
					.automatic_forward_pending));
			remoteViewsBig.setTextViewText(R.id.textView2, getResources().getString(R.string
					.automatic_forward_pending));
		}
		else if (serviceState == STATE_WAIT_ACCELEROMETER ) {
			progress = 0;
            remoteViews.setTextViewText(R.id.textView2, getResources().getString(R.string
					.automatic_forward_shake));
            remoteViewsBig.setTextViewText(R.id.textView2, getResources().getString(R.string
                        .automatic_forward_shake));
            remoteViews.setProgressBar(R.id.progress, 100, 0, false);
            remoteViewsBig.setProgressBar(R.id.progress, 100, 0, false);
            intent = new Intent(this, CallForwardService.class);
            intent.setAction("start_forw").putExtra(extraTo, phone).putExtra(extraDelay,0);
            final PendingIntent piStart = PendingIntent.getService(this, 1, intent, PendingIntent
                    .FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.button2, piStart);
			remoteViewsBig.setOnClickPendingIntent(R.id.button2, piStart);
        } else
			progress = 0;
        remoteViews.setProgressBar(R.id.progress, 100, progress, indeterminate);
        remoteViewsBig.setProgressBar(R.id.progress, 100, progress, indeterminate);

		// As in the countdown, priority and vibration are set after build, so they reach only a
		// later build from this builder.
		final Notification notification = notificationBuilder.build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
		} else {
            notification.flags |= Notification.FLAG_HIGH_PRIORITY;
        }
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationBuilder.setVibrate(new long[0]);

        notificationManager.notify(notificationId, notification);
    }
	
	/**
	 * Type 1 means CALL_PHONE is missing, and any other value gives the record-not-found text. Id
	 * 107109 keeps this apart from the ongoing notification 107108. stopForwarding at the end
	 * returns the service to idle. Request code 2 keeps its PendingIntent, with its extra, apart
	 * from the auto-forward notification's.
	 */
	private void showFailureNotification(int type) {
		Intent i = new Intent(this, MainActivity3.class);
		i.putExtra("start",2);
		PendingIntent pi = PendingIntent.getActivity(this, 2, i, 0);
		String text = type==1 ? getResources().getString(R.string
				.forw_failed_no_permission) : getResources().getString(R.string
				.forw_failed_record_not_found);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(pi)
				.setChannelId(getResources().getString(R.string.normal_notifications));
		builder.setDefaults(Notification.DEFAULT_SOUND);
		Notification notification = builder.build();
		notificationManager.notify(107109, notification);
		stopForwarding();
	}
	
	/**
	 * Every step ends here. From Android O on, the notification is refreshed on every entry;
	 * before that, only when refreshNotification is true.
	 */
	private void enterIdle(boolean refreshNotification) {
        Log.d("CallForwardService", "state = 4. STATE_IDLE");
        serviceState = STATE_IDLE;

        prefs.edit()
                .putInt("SERVICE_STATE", serviceState)
                .apply();

        if (refreshNotification || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			updateNotification();
		}
	}

	private void updateNotification() {
		// Shown only when enforw is true and show is not false; show counts as true when it was
		// never saved.
		if (prefs.getBoolean("enforw", false) &&
				prefs.getBoolean("show", true)) {
			// Show notification
			showAutoForwardNotification(true);
		} else {
			// Hide notification
			removeNotification();
		}
	}
	
	/**
	 * Each teardown step is guarded on its own, so a failure in one does not skip the rest.
	 * Synchronized with the countdown's last tick, so a cancel either comes after its call and stops
	 * the wait for service, or comes first and no call is placed.
	 */
	private synchronized void stopForwarding() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		try {
			stateListener.stopListening();
		} catch (Exception e) {}
		try {
			sensorManager.unregisterListener(shakeDetector, accelerometer);
		} catch (Exception e) {}
		pendingCanceller = null;
		// Before Android O the notification is redrawn only when an active step ends; a stop while
		// already idle leaves it as it is.
		if (serviceState == STATE_IDLE) {
			enterIdle(false);
		}
		else {
			enterIdle(true);
		}
	}

	private void showAutoForwardNotification(boolean normal_notification) {
		// The low-importance form exists only as a channel from Android O on, so before that the
		// call does nothing.
		if (!normal_notification && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		// Both channels are rebuilt before every post.
		createChannels(normal_notification);
		// Show notification
		Intent i = new Intent(this, MainActivity3.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
		String text = getResources().getString(R.string.automatic_forward_enabled);
		Notification n = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getResources().getString(R.string.autoforw))
				.setContentText(text)
				.setContentIntent(pi)
				.setChannelId(getResources().getString(normal_notification ? R.string.normal_notifications : R.string.low_notifications))
				.setAutoCancel(false)
				.setPriority(normal_notification?Notification.PRIORITY_LOW:Notification.PRIORITY_MIN)
				.build();
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(notificationId, n);
		// Posting and startForeground use the same id, so the ongoing notification is also the
		// foreground one.
		startForeground(notificationId,n);
	}

	private void removeNotification() {
		notificationManager.cancel(notificationId);
		// When forwarding is off, foreground ends and its notification goes. With it on, from
		// Android O the notification is swapped for the minimal-importance one, which keeps the
		// service foreground; before Android O only the cancel happens.
		if (!prefs.getBoolean("enforw", false)) {
			stopForeground(true);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
				prefs.getBoolean("enforw", false)) {
			showAutoForwardNotification(false);
		}
	}

	/**
	 * Run through cancelPending to end a pending wait early.
	 */
	interface Canceller {
		void cancel();
	}

	/**
	 * Holds at most one call intent until the network is in service; it listens for service state
	 * from placeCall until stopListening or the in-service callback turns listening off.
	 */
	private class ServiceStateListener extends PhoneStateListener {
		private Intent pendingIntent;
		private boolean pendingManual;
		private final Context context;
		private final TelephonyManager telephonyManager;

		public ServiceStateListener(Context context, TelephonyManager telephonyManager) {
			super();
			Log.d("CallForwardService", "New ServiceStateListener is created");
			this.context = context;
			this.telephonyManager = telephonyManager;
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			int state = serviceState.getState();
			switch (state) {
				case ServiceState.STATE_IN_SERVICE:
					// Listening stops on the first in-service report, so later reports do not fire
					// the call again; other states keep waiting.
					telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
					if (pendingIntent != null) {
						// Same outcome as the immediate branch of placeCall; the intent is cleared
						// only after enterIdle.
						lastResult = pendingManual ? 1 : 2;
						context.startActivity(pendingIntent);
						enterIdle(true);
						pendingIntent = null;
					}
					break;
			}
		}

		public void placeCall(Intent intent, String phone, boolean manual) {
			// The state is read from a newly constructed ServiceState object; when that is not in
			// service, the intent waits for the listener callback.
			ServiceState state = new ServiceState();
			if (state.getState() == ServiceState.STATE_IN_SERVICE) {
				lastResult = manual ? 1 : 2;
				context.startActivity(intent);
				enterIdle(true);
			} else {
				this.pendingIntent = intent;
				this.pendingManual = manual;
				// serviceState here is the outer static field, STATE_WAIT_SERVICE after placeCall,
				// so the waiting notification shows the pending-service layout.
				showWaitingNotification(phone,serviceState);
				telephonyManager.listen(this,
						PhoneStateListener.LISTEN_SERVICE_STATE);
			}
		}

		/**
		 * Drops any waiting call and turns listening off; stopForwarding calls this on every
		 * teardown.
		 */
		void stopListening() {
			pendingIntent = null;
			telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
		}
	}
}
