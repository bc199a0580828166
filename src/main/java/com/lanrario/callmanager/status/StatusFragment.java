/*
 * Builds a status list with rows for the Wi-Fi connection, call forwarding, SIM details and a
 * balance check, using the host activity's location database and the telephony service. onResume
 * registers a network-state receiver and refreshes the list, and onPause unregisters it.
 * updateStatus rewrites the connection and forwarding rows from the current Wi-Fi state and the
 * isforw/forw shared preferences. A tap on the balance row dials the stored code. Long presses
 * open the location, manual-forward or balance-code screens.
 */
package com.lanrario.callmanager.status;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.location.LocationActivity;
import com.lanrario.callmanager.location.database.LocationDbHelper;
import com.lanrario.callmanager.manageall.importexport.ImportApplication;
import com.lanrario.callmanager.manual.ManualForwardActivity;
import com.lanrario.callmanager.phonestate.PhoneStateReceiver;
import com.lanrario.callmanager.setup.other.checkbalcode.CheckBalCodeActivity;

import java.util.ArrayList;

public class StatusFragment extends Fragment
		implements View.OnClickListener, StatusAdapter.StatusItemListener{

	/**
	 * Each broadcast calls updateStatus twice: once right away and once 2000 ms later, through a
	 * Handler bound to the thread running onReceive.
	 */
	class WifiStateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			// check again after a short delay as well
            Handler handler = new Handler();
            // The delayed call may run after the receiver is unregistered; updateStatus checks
            // adapter and getActivity() itself before touching anything.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    updateStatus();


                }

            }, 2000);

			updateStatus();

		}

	}

	/**
	 * Set in onAttach, which throws if the activity does not implement StatusHost, so later calls
	 * to host can rely on it.
	 */
	private StatusHost host;
	private StatusAdapter adapter;
	private ArrayList<StatusItem> items;
	/**
	 * These three rows are kept as fields so updateStatus can change them in place and the click
	 * handlers can recognise a row by identity.
	 */
	private ConnectionStatusItem connectionItem;
	private ForwardStatusItem forwardItem;
	private WalletStatusItem balanceItem;
	private WifiStateReceiver wifiReceiver;
	private boolean receiving;
	private LocationDbHelper dbHelper;

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		Log.d("StatusFragment", "onAttach");

		if (activity instanceof StatusHost) {

			host = (StatusHost) activity;
			Log.d("StatusFragment", "Activity " + activity.getClass());

		} else {
			throw new ClassCastException(activity.getClass()
					.getName()
					+ " must implement "
					+ StatusHost.class.getName());
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_mainstatus,
				container, false);

		dbHelper = host.getLocationDatabase();

		// Without a database no adapter is built, and onResume(), onPause() and updateStatus then do nothing,
		// because each checks adapter first.
		if (dbHelper != null) {

			RecyclerView recyclerView = (RecyclerView) rootView
					.findViewById(R.id.status_listview);

			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

			// The adapter shares this list, so row order is fixed by the add calls below:
			// connection at 0, forwarding at 1, device info at 2 and balance at 3.
			items = new ArrayList<StatusItem>();

			adapter = new StatusAdapter(getActivity(), items, this, recyclerView);

			TelephonyManager tm = (TelephonyManager) getActivity()
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Starts blank and offline, and its null summary means a long press does nothing until
			// updateStatus fills it.
			connectionItem = new ConnectionStatusItem(null, null, null, false);
			items.add(connectionItem);

			// The title stays null until updateStatus sets the forwarding message.
			forwardItem = new ForwardStatusItem(null, getResources().getString(
					R.string.manual_forward_des2), false);
			items.add(forwardItem);

			// Each SIM value is added only when it is non-null and non-empty, and its label is
			// added with it, so labels and values keep the same length and index i of one matches
			// index i of the other.
			DeviceInfoItem deviceInfoItem = new DeviceInfoItem();
			String simSerial = tm.getSimSerialNumber();
			if (simSerial != null && !simSerial.equals("")) {
				deviceInfoItem.getLabels().add(
						getResources().getString(R.string.sim_serial));
				deviceInfoItem.getValues().add(simSerial);
			}
			String simSub = tm.getLine1Number();
			if (simSub != null && !simSub.equals("")) {
				deviceInfoItem.getLabels().add(getResources().getString(R.string.number));
				deviceInfoItem.getValues().add(simSub);
			}
			String simName = tm.getNetworkOperatorName();
			if (simName != null && !simName.equals("")) {
				deviceInfoItem.getLabels().add(getResources().getString(R.string.operator));
				deviceInfoItem.getValues().add(simName);
			}
			items.add(deviceInfoItem);

			// The subtitle joins the description text with the balance code stored for the current
			// SIM serial.
			balanceItem = new WalletStatusItem(getResources().getString(
					R.string.check_balance), getResources().getString(
					R.string.check_balance_des)
					+ dbHelper.getCheckBal(dbHelper.getSimSerial()));
			items.add(balanceItem);

			// The adapter is attached only after all four rows are in the list.
			recyclerView.setAdapter(adapter);

		}

		return rootView;

	}

	@Override
	public void onResume() {

		super.onResume();
		Log.d("StatusFragment", "onResume");

		// The receiver is registered only when the list exists. The receiving flag lets onPause()
		// unregister it once, and only if it was registered.
		if (adapter != null) {

			// set wifi listener
			wifiReceiver = new WifiStateReceiver();
			IntentFilter intentFilter = new IntentFilter(
					WifiManager.NETWORK_STATE_CHANGED_ACTION);
			getActivity().registerReceiver(wifiReceiver, intentFilter);
			receiving = true;

			updateStatus();

		}

		ImportApplication.getInstance().sendScreenView("StatusFragment");

	}

	@Override
	public void onPause() {

		super.onPause();

		if (receiving && adapter != null) {

			getActivity().unregisterReceiver(wifiReceiver);
			receiving = false;

		}

	}

	@Override
	public void onClick(View v) {
	}

	public void updateStatus() {

		// The delayed receiver call can arrive after the view is gone or the fragment is detached,
		// so both are checked here.
		if (adapter == null || getActivity() == null)
			return;

		boolean isWifi = PhoneStateReceiver.isWifiConnected(getActivity());

		// There are three connection states. When connected, wifiInfo[0] and wifiInfo[1] become
		// the title and subtitle. When Wi-Fi is on but not connected, or when it is off, the row
		// shows only a message and is offline.
		if (isWifi) {

			String[] wifiInfo = PhoneStateReceiver.getCurrentWifiInfo(getActivity());

			// A null summary marks a known network, and onItemLongClick reads that to decide
			// whether to open the location screen.
			if (PhoneStateReceiver.isConnectedToKnownNetwork(getActivity(), dbHelper))
				connectionItem.update(wifiInfo[0], wifiInfo[1], null, true);
			else
				connectionItem.update(wifiInfo[0], wifiInfo[1],
						getResources().getString(R.string.not_registered), true);

		} else if (PhoneStateReceiver.isWifiEnabled(getActivity()))
			connectionItem.update(getResources().getString(R.string.not_connected), null,
					null, false);
		else
			connectionItem.update(getResources().getString(R.string.wifi_disabled), null, null,
					false);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// isforw defaults to -1. A value of 1 with a stored number means forwarded, and 2 means
		// not forwarded. Anything else falls to unknown, including 1 with no number.
		int forwardStatus = prefs.getInt("isforw", -1);
		String forwardNum = prefs.getString("forw", null);

		String message;
		boolean forwarded = false;

		if (forwardStatus == 1 && forwardNum != null) {

			message = getResources().getString(R.string.call_forward_true) + ": "
					+ Html.fromHtml("<b><i>" + forwardNum + "</b></i>");
			forwarded = true;

		} else if (forwardStatus == 2) {

			message = getResources().getString(R.string.call_forward_false);

		} else {

			message = getResources().getString(R.string.call_forward_unknown);

		}

		forwardItem.setTitle(message);
		forwardItem.setForwarded(forwarded);

		// refresh the connection and forward items
		adapter.refreshItems(0, 2);

	}

	@Override
	public void onClick(RecyclerView parent, View v, int position) {

		// The position indexes items directly, since the adapter shows the same list.
		StatusItem item = items.get(position);

		// A tap acts only on the balance row, and only when CALL_PHONE is granted; every other tap
		// is ignored.
		if (item == balanceItem
				&& getActivity().checkCallingOrSelfPermission(
						Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

			// The code is read again from the database here instead of taken from the row's
			// subtitle.
			String code = dbHelper.getCheckBal(dbHelper.getSimSerial());
			// Uri.encode percent-escapes characters such as '#', so the full code is kept inside
			// the tel: URI.
			Uri number = Uri.parse("tel:" + Uri.encode(code));
			Intent dialIntent = new Intent(Intent.ACTION_CALL, number);
			// Each launch in this class has its own request code: 1 for the dial, 2 for location,
			// 3 for manual forward and 4 for the balance code.
			startActivityForResult(dialIntent, 1);

		}

	}

	@Override
	public boolean onItemLongClick(RecyclerView parent, View v,
			int position) {

		StatusItem item = items.get(position);

		if (item == connectionItem) {

			// The summary is non-null only when the phone is on Wi-Fi that
			// isConnectedToKnownNetwork rejected. In every other case the long press is not
			// consumed.
			if (connectionItem.getSummary() == null)
				return false;

			Intent intent = new Intent(getActivity(), LocationActivity.class);
			// Passes id 0, with the current title and subtitle as the wifi and mac extras.
			intent.putExtra("id", 0);
			intent.putExtra("wifi", connectionItem.getTitle());
			intent.putExtra("mac", connectionItem.getSubtitle());
			startActivityForResult(intent, 2);
			return true;

		} else if (item == forwardItem) {

			Intent intent = new Intent(getActivity(), ManualForwardActivity.class);
			startActivityForResult(intent, 3);
			return true;

		} else if (item == balanceItem) {

			Intent intent = new Intent(getActivity(), CheckBalCodeActivity.class);
			startActivityForResult(intent, 4);
			return true;

		} else
			return false;

	}

}
