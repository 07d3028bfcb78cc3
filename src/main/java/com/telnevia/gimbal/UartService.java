/*
 * Holds at most one BluetoothGatt; connect closes the previous one before opening another. When
 * connected, it broadcasts ACTION_GATT_CONNECTED and starts service discovery. When discovery
 * succeeds, notifications on TX are turned on locally and on the device through the CCCD. Each TX
 * notification becomes an ACTION_DATA_AVAILABLE broadcast with the bytes in EXTRA_DATA.
 * writeRXCharacteristic sends frames through RX of the same service. Broadcasts go through
 * LocalBroadcastManager, so only this app's receivers get them.
 */
package com.telnevia.gimbal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * The link to the gimbal: a GATT client of its UART service. Frames are written to the RX
 * characteristic; the link state and every notification on TX are broadcast through
 * LocalBroadcastManager.
 */
public class UartService {
	private static final String TAG = "UartService";

	public static final String ACTION_GATT_CONNECTED = "com.telnevia.gimbal.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.telnevia.gimbal.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_DATA_AVAILABLE = "com.telnevia.gimbal.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.telnevia.gimbal.EXTRA_DATA";

	/**
	 * Only this service and its RX (written) and TX (notifying) characteristics are looked up.
	 */
	public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * The standard Client Characteristic Configuration descriptor, written to make the device send
	 * notifications.
	 */
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Context mContext;
	private BluetoothGatt mBluetoothGatt;

	public UartService(Context context) {
		// The application context keeps the service from holding on to the activity that made it.
		mContext = context.getApplicationContext();
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				// The connected broadcast goes out before discovery; until discovery finds the
				// service, writeRXCharacteristic only logs and drops frames.
				broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				enableTXNotification(gatt);
			}
		}

		// A platform version calls one of these two overloads; both broadcast the same bytes.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastData(characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			broadcastData(value);
		}
	};

	private void broadcastData(byte[] value) {
		Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		intent.putExtra(EXTRA_DATA, value);
		broadcastUpdate(intent);
	}

	private void broadcastUpdate(Intent intent) {
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Opens a new GATT connection to the device at address; the result arrives as a broadcast.
	 */
	public boolean connect(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || address == null) {
			return false;
		}
		if (mBluetoothGatt != null) {
			// Closing frees the old client, so only one GATT client is kept.
			mBluetoothGatt.close();
		}
		// autoConnect false asks for a direct connection attempt.
		mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	private void enableTXNotification(BluetoothGatt gatt) {
		BluetoothGattService service = gatt.getService(RX_SERVICE_UUID);
		if (service == null) {
			Log.e(TAG, "Rx service not found");
			return;
		}
		BluetoothGattCharacteristic txChar = service.getCharacteristic(TX_CHAR_UUID);
		// setCharacteristicNotification only acts locally; the descriptor write below tells the
		// device to send.
		if (txChar == null || !gatt.setCharacteristicNotification(txChar, true)) {
			Log.e(TAG, "Tx notification not enabled");
			return;
		}
		BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(descriptor);
	}

	/**
	 * Callers write from several threads; one write at a time keeps each value with its write.
	 */
	public synchronized void writeRXCharacteristic(byte[] value) {
		// A local copy keeps one client for the whole write, even if connect replaces the field
		// meanwhile.
		BluetoothGatt gatt = mBluetoothGatt;
		BluetoothGattService service = gatt == null ? null : gatt.getService(RX_SERVICE_UUID);
		if (service == null) {
			Log.e(TAG, "Rx service not found");
			return;
		}
		BluetoothGattCharacteristic rxChar = service.getCharacteristic(RX_CHAR_UUID);
		rxChar.setValue(value);
		// False means the write was not started; it is only logged, not retried.
		if (!gatt.writeCharacteristic(rxChar)) {
			Log.e(TAG, "write to RX failed");
		}
	}
}
