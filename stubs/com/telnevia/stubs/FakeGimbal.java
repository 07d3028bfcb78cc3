package com.telnevia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the gimbal, a device: a Bluetooth LE peripheral on Robolectric's Bluetooth shadows.
 * It shows up in scans under its product name, accepts the GATT connection, offers the UART
 * service (RX written by the app, TX notified to it), sees every frame the app writes, keeps the
 * gimbal's state and answers A5 5A frames as the gimbal does. Its CRC is its own (CRC-16/XMODEM).
 */
public class FakeGimbal {
	public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final int STATE_LOCK = 0, STATE_YAW_TRACK = 1, STATE_YAW_PITCH_TRACK = 3,
			STATE_DORMANT = 6, STATE_CALIBRATING = 10;

	public static final short DEFAULT_STRENGTH = 60 * 120, DEFAULT_DEAD_AREA = 5 * 100,
			DEFAULT_FOLLOW_SPEED = 50, DEFAULT_ROTATE_SPEED = 30, DEFAULT_FULL_VIEW_SPEED = 10;

	public final String name;
	public final String address;

	// what the gimbal keeps
	public volatile int state = STATE_LOCK;
	public final short[] strength = {DEFAULT_STRENGTH, DEFAULT_STRENGTH, DEFAULT_STRENGTH};
	public volatile short deadArea = DEFAULT_DEAD_AREA;
	public volatile short followSpeed = DEFAULT_FOLLOW_SPEED;
	public volatile short rotateSpeed = DEFAULT_ROTATE_SPEED;
	public volatile short fullViewSpeed = DEFAULT_FULL_VIEW_SPEED;
	/** Battery voltage x10. */
	public volatile short voltage = 40;
	/** Axis (1 yaw, 2 pitch) of the full-view shooting running, 0 for none. */
	public volatile int fullViewShooting = 0;
	public volatile boolean inverted = false;
	public volatile int saves = 0;
	/** How long a roll calibration runs before the gimbal leaves state 10. */
	public volatile long calibrationMillis = 1000;

	/** Every A5 5A frame received with a good CRC, whole. */
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());

	/** Out of range: a connection attempt finds nothing. */
	public volatile boolean inRange = true;
	public volatile int connectionAttempts = 0;

	/** The part that takes a firmware update; it sees every byte written too. */
	public final FakeGimbalBootloader bootloader = new FakeGimbalBootloader(this);

	private final BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic tx;
	private int stateBeforeCalibration;

	private int step;
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private int length;

	public FakeGimbal(String name, String address) {
		this.name = name;
		this.address = address;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onConnect);
	}

	/** Shows up in every scan running now. */
	public void advertise(int rssi) {
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			cb.onLeScan(device, rssi, new byte[0]);
		}
	}

	private void onConnect(BluetoothGatt g) {
		connectionAttempts++;
		if (!inRange) {
			return;
		}
		gatt = g;
		BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		tx = new BluetoothGattCharacteristic(TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		tx.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(rx);
		service.addCharacteristic(tx);
		shadowOf(g).addDiscoverableService(service);
		shadowOf(g).allowCharacteristicNotification(tx);
		app = shadowOf(g).getGattCallback();
		shadowOf(g).setGattCallback(new Link());
		shadowOf(g).notifyConnection(address);
	}

	/** The link drops and the gimbal goes out of range. */
	public void dropLink() {
		inRange = false;
		shadowOf(gatt).notifyDisconnection(address);
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	/** Sees the app's GATT events first, then hands them on. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			app.onDescriptorWrite(g, descriptor, status);
			// notifications are on: the gimbal reports where it stands
			reportState();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			byte[] data = ch.getValue();
			app.onCharacteristicWrite(g, ch, status);
			received(data);
		}
	}

	/** Sends bytes to the app as a TX notification. */
	public void notifyApp(byte[] data) {
		app.onCharacteristicChanged(gatt, tx, data);
	}

	public void reportState() {
		notifyApp(frame(3, 0x10, (byte) state));
	}

	/** Zoom and shutter keys as class 0 id 0x44 reports them (see ParseGimbalCmdUtil). */
	public void pressKeys(int bits) {
		notifyApp(frame(0, 0x44, (byte) bits));
	}

	private synchronized void received(byte[] data) {
		for (byte b : data) {
			parse(b & 0xff);
			bootloader.received(b);
		}
	}

	/** A5 5A, class, id, length, payload, CRC low, CRC high. */
	private void parse(int b) {
		if (step == 0 && b != 0xA5 || step == 1 && b != 0x5A) {
			step = b == 0xA5 ? 1 : 0;
			frame.reset();
			if (step == 1) {
				frame.write(b);
			}
			return;
		}
		frame.write(b);
		step++;
		if (step == 5) {
			length = b;
		}
		if (step == 7 + length) {
			byte[] f = frame.toByteArray();
			step = 0;
			frame.reset();
			int crc = crc(f, 2, f.length - 4);
			if ((f[f.length - 2] & 0xff) == (crc & 0xff) && (f[f.length - 1] & 0xff) == crc >> 8) {
				frames.add(f);
				handle(f[2], f[3] & 0xff, java.util.Arrays.copyOfRange(f, 5, 5 + length));
			}
		}
	}

	private void handle(int cls, int id, byte[] p) {
		switch (id) {
			case 0x40:
				control(p);
				break;
			case 0x50:
				if (cls >= 0 && cls <= 2) {
					notifyApp(frame(3, 0x50, le(strength[cls], deadArea, followSpeed, rotateSpeed, voltage)));
				}
				break;
			case 0x08:
				if (p.length == 4) {
					set(cls, p[0] & 0xff, (short) ((p[2] & 0xff) | (p[3] & 0xff) << 8));
				}
				break;
			case 0x05:
				saves++;
				break;
			case 0x06:
				if (p.length == 1 && (p[0] & 0xff) == 0x73) {
					notifyApp(frame(3, 0x06, le(fullViewSpeed)));
				}
				break;
			case 0x43:
				if (p.length == 2 && (p[0] & 0xff) == 0xB5 && p[1] == 0x62 && cls >= 0 && cls <= 2) {
					restoreDefaults(cls);
				}
				break;
			default:
				break;
		}
	}

	private void control(byte[] p) {
		if (p.length == 1 && p[0] == 0) {
			saves++;
			return;
		}
		if (p.length != 2) {
			return;
		}
		switch (p[0]) {
			case 0x04:
				changeState(p[1]);
				break;
			case 0x05:
				if (p[1] == 0) {
					changeState(STATE_DORMANT);
				} else if (p[1] == 1) {
					// the app repeats a mode frame for about 200 ms: invert goes upside down, reset back
					inverted = true;
				} else if (p[1] == 2) {
					inverted = false;
				}
				break;
			case 0x03:
				if (p[1] == 1 && state != STATE_CALIBRATING) {
					stateBeforeCalibration = state;
					changeState(STATE_CALIBRATING);
					new Thread(() -> {
						try {
							Thread.sleep(calibrationMillis);
						} catch (InterruptedException e) {
							return;
						}
						endCalibration();
					}).start();
				} else if (p[1] == 0) {
					endCalibration();
				}
				break;
			case 0x01:
			case 0x02:
				fullViewShooting = p[1] == 1 ? p[0] : 0;
				break;
			default:
				break;
		}
	}

	private synchronized void endCalibration() {
		if (state == STATE_CALIBRATING) {
			changeState(stateBeforeCalibration);
		}
	}

	private void changeState(int newState) {
		state = newState;
		reportState();
	}

	private void set(int cls, int param, short value) {
		switch (param) {
			case 0x1B:
				if (cls >= 0 && cls <= 2) {
					strength[cls] = value;
				}
				break;
			case 0x71:
				deadArea = value;
				break;
			case 0x72:
				followSpeed = value;
				break;
			case 0x73:
				fullViewSpeed = value;
				break;
			default:
				break;
		}
	}

	private void restoreDefaults(int cls) {
		strength[cls] = DEFAULT_STRENGTH;
		if (cls == 0) {
			deadArea = DEFAULT_DEAD_AREA;
			followSpeed = DEFAULT_FOLLOW_SPEED;
			rotateSpeed = DEFAULT_ROTATE_SPEED;
			fullViewSpeed = DEFAULT_FULL_VIEW_SPEED;
			inverted = false;
			changeState(STATE_LOCK);
		}
	}

	/** The frames received with this id, oldest first. */
	public List<byte[]> frames(int id) {
		List<byte[]> out = new ArrayList<byte[]>();
		synchronized (frames) {
			for (byte[] f : frames) {
				if ((f[3] & 0xff) == id) {
					out.add(f);
				}
			}
		}
		return out;
	}

	static byte[] le(short... values) {
		byte[] out = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			out[2 * i] = (byte) values[i];
			out[2 * i + 1] = (byte) (values[i] >> 8);
		}
		return out;
	}

	/** An A5 5A frame as the gimbal sends it. */
	public static byte[] frame(int cls, int id, byte... payload) {
		byte[] f = new byte[payload.length + 7];
		f[0] = (byte) 0xA5;
		f[1] = 0x5A;
		f[2] = (byte) cls;
		f[3] = (byte) id;
		f[4] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 5, payload.length);
		int crc = crc(f, 2, payload.length + 3);
		f[f.length - 2] = (byte) crc;
		f[f.length - 1] = (byte) (crc >> 8);
		return f;
	}

	/** CRC-16/XMODEM: polynomial 0x1021, start 0, no final xor. */
	public static int crc(byte[] data, int offset, int len) {
		int crc = 0;
		for (int i = offset; i < offset + len; i++) {
			crc ^= (data[i] & 0xff) << 8;
			for (int j = 0; j < 8; j++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xffff;
		}
		return crc;
	}
}
