/*
 * Scans for Bluetooth LE devices and lists each one with its latest signal strength. A tap on a
 * device, or on the remembered gimbal's name, stops the scan and asks the shared UartService to
 * connect. The service's connected, disconnected and data broadcasts come back through a local
 * receiver. A connection started here sets mState, saves the device as the last used one and opens
 * the remote control panel. Received bytes are fed one by one to the parser's shared instance.
 * When the panel returns RESULT_OK, the list is emptied and scanning starts again.
 */
package com.telnevia.activitys;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.gimbal.R;
import com.telnevia.gimbal.UartService;
import com.telnevia.gimbalCmd.GimbalPreferenceKeys;
import com.telnevia.gimbalCmd.ParseGimbalCmdUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds gimbals over Bluetooth LE, connects to the one tapped (or the one used last) and opens
 * its remote control panel. It owns the link: mState follows the service's broadcasts, and every
 * byte received goes to ParseGimbalCmdUtil's shared instance.
 */
public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";

	/**
	 * Tell apart the two startActivityForResult calls when onActivityResult is called.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_REMOTE_PANEL = 2;

	/**
	 * Values of mState; it is public and static so other screens, such as the firmware updater,
	 * can check the link before writing.
	 */
	public static final int UART_PROFILE_CONNECTED = 20;
	public static final int UART_PROFILE_DISCONNECTED = 21;

	/**
	 * Only UARTStatusChangeReceiver changes it, from the service's connected and disconnected
	 * broadcasts.
	 */
	public static int mState = UART_PROFILE_DISCONNECTED;
	/**
	 * A new UartService is made on each onCreate; UpdatingFirmwareActivity reaches it through this
	 * static field to write its frames.
	 */
	public static UartService mService = null;

	private BluetoothAdapter mBtAdapter;
	/**
	 * Keeps discovery order; ListView positions index straight into it.
	 */
	private final List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
	/**
	 * Maps a device address to the RSSI of its latest sighting, which replaces the earlier one.
	 */
	private final Map<String, Integer> devRssiValues = new HashMap<String, Integer>();
	private DeviceAdapter deviceAdapter;
	private TextView recentlyUsedYuntaiName;
	private SharedPreferences sharedPreferences;

	/**
	 * Name and address of the gimbal being connected; the panel opens once it is connected.
	 */
	private String connectingName = null;
	/**
	 * Non-null means a connect started here is still waiting for its connected broadcast;
	 * openRemoteControlPanel clears it so the panel opens once per connect.
	 */
	private String connectingAddr = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mService = new UartService(this);
		// Registered before any connect can start, so the connected broadcast is not missed; it is
		// unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		deviceAdapter = new DeviceAdapter();
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(deviceAdapter);
		newDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position can index deviceList directly because the adapter shows that list in
				// order.
				BluetoothDevice device = deviceList.get(position);
				connect(device.getName(), device.getAddress());
			}
		});

		recentlyUsedYuntaiName = (TextView) findViewById(R.id.recentlyUsedYuntaiName);
		recentlyUsedYuntaiName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The address is read first; with no saved address, nothing has been connected
				// before and the tap does nothing.
				String addr = sharedPreferences.getString(GimbalPreferenceKeys.getLastlyUsedGimbalAddrKey(), null);
				if (addr != null) {
					connect(sharedPreferences.getString(GimbalPreferenceKeys.getLastlyUsedGimbalNameKey(), null), addr);
				}
			}
		});
		showRecentlyUsed();

		// Scanning waits for the user to turn Bluetooth on; onActivityResult starts it only on
		// RESULT_OK, so a refusal leaves the list empty.
		if (!mBtAdapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		} else {
			scanLeDevice(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The scan, the receiver and the link were all started by this screen, so all three are
		// released here.
		scanLeDevice(false);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
		mService.disconnect();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_ENABLE_BT:
				if (resultCode == Activity.RESULT_OK) {
					scanLeDevice(true);
				}
				break;
			case REQUEST_REMOTE_PANEL:
				// The panel returns RESULT_OK on back or "other gimbal": list the gimbals anew.
				if (resultCode == Activity.RESULT_OK) {
					// Devices that stopped advertising disappear; the new scan refills the list
					// with those still in range.
					deviceList.clear();
					devRssiValues.clear();
					deviceAdapter.notifyDataSetChanged();
					scanLeDevice(true);
				}
				break;
			default:
				break;
		}
	}

	private void scanLeDevice(boolean enable) {
		if (enable) {
			// Both calls pass the same callback object, which stopLeScan needs to find the scan to
			// stop.
			mBtAdapter.startLeScan(mLeScanCallback);
		} else {
			mBtAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			// Scan results arrive off the main thread; posting keeps changes to the list and the
			// adapter on the UI thread, where the ListView reads them.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addDevice(device, rssi);
				}
			});
		}
	};

	private void addDevice(BluetoothDevice device, int rssi) {
		// BluetoothDevice equality compares addresses, so a device seen again only updates its
		// RSSI and is not listed twice.
		devRssiValues.put(device.getAddress(), rssi);
		if (!deviceList.contains(device)) {
			deviceList.add(device);
		}
		deviceAdapter.notifyDataSetChanged();
	}

	private void connect(String name, String address) {
		// The scan is stopped before connecting.
		scanLeDevice(false);
		connectingName = name;
		connectingAddr = address;
		Log.i(TAG, "connect to " + name + " " + address);
		// The result is not awaited here; the ACTION_GATT_CONNECTED broadcast continues the flow.
		mService.connect(address);
	}

	private void showRecentlyUsed() {
		recentlyUsedYuntaiName.setText(sharedPreferences.getString(GimbalPreferenceKeys.getLastlyUsedGimbalNameKey(), ""));
	}

	/**
	 * Saves the gimbal just connected as the one used last and opens its panel.
	 */
	private void openRemoteControlPanel() {
		// The name is stored under two keys, the gimbal name and the device name; apply writes in
		// the background.
		sharedPreferences.edit()
				.putString(GimbalPreferenceKeys.getLastlyUsedGimbalNameKey(), connectingName)
				.putString(GimbalPreferenceKeys.getLastlyUsedGimbalAddrKey(), connectingAddr)
				.putString(GimbalPreferenceKeys.getLastlyUsedGimbalDeviceNameKey(), connectingName)
				.apply();
		// Refreshes the label so it shows this gimbal when the user comes back from the panel.
		showRecentlyUsed();

		Intent intent = new Intent(this, RemoteControlPanelActivity.class);
		intent.putExtra("product_name", connectingName);
		intent.putExtra("device_name", connectingName);
		intent.putExtra("device_addr", connectingAddr);
		// Cleared before the panel starts, so later connected broadcasts do not open a second
		// panel.
		connectingAddr = null;
		startActivityForResult(intent, REQUEST_REMOTE_PANEL);
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (UartService.ACTION_GATT_CONNECTED.equals(action)) {
				mState = UART_PROFILE_CONNECTED;
				// A reconnect made by the panel finds no gimbal waiting here.
				if (connectingAddr != null) {
					openRemoteControlPanel();
				}
			} else if (UartService.ACTION_GATT_DISCONNECTED.equals(action)) {
				mState = UART_PROFILE_DISCONNECTED;
			} else if (UartService.ACTION_DATA_AVAILABLE.equals(action)) {
				// Bytes go to the parser one at a time, in arrival order, across successive
				// broadcasts.
				byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);
				ParseGimbalCmdUtil parser = ParseGimbalCmdUtil.getInstance();
				for (byte b : txValue) {
					parser.runParse(b);
				}
			}
		}
	};

	private class DeviceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return deviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.device_element, parent, false);
			// addDevice stores the RSSI before it adds the device, so every listed address has a
			// value, shown as, for example, "rssi = -60".
			BluetoothDevice device = deviceList.get(position);
			((TextView) view.findViewById(R.id.name)).setText(device.getName());
			((TextView) view.findViewById(R.id.address)).setText(device.getAddress());
			((TextView) view.findViewById(R.id.rssi)).setText("rssi = " + devRssiValues.get(device.getAddress()));
			return view;
		}
	}
}
