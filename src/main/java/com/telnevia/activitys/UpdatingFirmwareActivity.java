/*
 * Link, file info and finish expect replies of class 1 with the same id; page CRC expects class 0.
 */
package com.telnevia.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.telnevia.dialog.DialogDownload;
import com.telnevia.gimbal.R;
import com.telnevia.gimbalCmd.gimbalUpdate;
import com.telnevia.utils.CheckUpdate;

import java.util.Arrays;

/**
 * Firmware update: links to the gimbal and reads its firmware version, asks the update server for
 * a newer image, downloads it and writes it to the gimbal page by page over the same link.
 */
public class UpdatingFirmwareActivity extends Activity implements CheckUpdate.AppUpdateCallback {

	/**
	 * Command ids, also compared with update._id and r[1] in the replies.
	 */
	private static final byte CMD_LINK = 0x01;
	private static final byte CMD_FILE_INFO = 0x02;
	private static final byte CMD_PAGE_CRC = 0x03;
	private static final byte CMD_FINISH = 0x04;
	/**
	 * Each page is sent in blocks of this many bytes; with a BLOCK_SIZE of 256, for example, a
	 * page takes 16 blocks.
	 */
	private static final int FILE_BLOCK_LEN = 16;
	/** A frame not answered within this time is sent again. */
	private static final long REPLY_TIMEOUT = 1000;
	private static final String NETWORK_ERROR = "The update server cannot be reached.";
	private static final String WRONG_HASH = "The downloaded firmware is damaged (wrong hash); nothing was written.";

	private final gimbalUpdate update = new gimbalUpdate();
	private CheckUpdate checkUpdate;
	private DialogDownload dialogDownload;
	private TextView updatingInfoTextView;
	private String productName;
	/**
	 * Set by the receiver from the link reply's first two bytes, low byte first, before the
	 * waiting thread is woken.
	 */
	private int version;
	/**
	 * Volatile so the worker threads see onDestroy's false; send is not notified of it, so a
	 * thread may take up to REPLY_TIMEOUT to leave.
	 */
	private volatile boolean running = true;

	/** The last 55 AA reply (class, id, first three payload bytes) and B5 5B ack (block, payload). */
	private final Object replyLock = new Object();
	/**
	 * Both are written by the receiver and read by send, always under replyLock.
	 */
	private byte[] reply;
	private byte[] ack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updating_firmware);
		updatingInfoTextView = (TextView) findViewById(R.id.updatingInfoTextView);
		productName = getIntent().getStringExtra("product_name");
		checkUpdate = new CheckUpdate(this, this);
		// Only the data action is registered; link state is read from MainActivity.mState instead.
		LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver,
				new IntentFilter("com.telnevia.gimbal.ACTION_DATA_AVAILABLE"));

		// Link: the gimbal answers the link command with its firmware version.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// command retries until a matching reply comes, so null here means the screen has
				// closed.
				if (command(update.updateCommand(CMD_LINK, new byte[] { 0 }), 1, CMD_LINK) == null) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updatingInfoTextView.setText(getString(R.string.currentVersion, version) + "\n"
								+ getString(R.string.checkLastFirmware));
						// The product name with "_bin" and the current version are sent to the
						// server; the answer comes back through the CheckUpdate callbacks below.
						checkUpdate.checkUpdate(productName + "_bin", String.valueOf(version));
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		running = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
		super.onDestroy();
	}

	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each byte goes to both parsers, since a notification may hold either kind of frame.
			for (byte b : intent.getByteArrayExtra("com.telnevia.gimbal.EXTRA_DATA")) {
				if (update.parse(b)) {
					if (update._class == 1 && update._id == CMD_LINK) {
						// For example, bytes 0x2C and 0x01 give version 300.
						version = (update.bytes[0] & 0xff) | (update.bytes[1] & 0xff) << 8;
						update.isLinked = true;
					}
					synchronized (replyLock) {
						// The fields are copied at once because update reuses them for the next
						// frame it parses.
						reply = new byte[] { update._class, update._id, update.bytes[0], update.bytes[1], update.bytes[2] };
						replyLock.notifyAll();
					}
				}
				if (update.sendFileAckParse(b)) {
					synchronized (replyLock) {
						ack = new byte[] { update.bt_block_now, update.sendFileAckPayload };
						replyLock.notifyAll();
					}
				}
			}
		}
	};

	/**
	 * Writes frame and waits for the next 55 AA reply (or B5 5B ack); null if none came in time.
	 */
	private byte[] send(byte[] frame, boolean wantAck) {
		synchronized (replyLock) {
			// Both are cleared under the lock before the write, so an answer received before it is
			// not taken for this frame.
			reply = null;
			ack = null;
			// While unlinked, nothing is written but the wait still runs, so command keeps
			// retrying every REPLY_TIMEOUT until the link is back.
			if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
				MainActivity.mService.writeRXCharacteristic(frame);
			}
			// The deadline is fixed, so a wake-up for the other kind of frame only waits the time
			// left. For example, an ack at 300 ms while a reply is wanted leaves 700 ms.
			long end = System.currentTimeMillis() + REPLY_TIMEOUT;
			long left;
			while ((wantAck ? ack : reply) == null && running && (left = end - System.currentTimeMillis()) > 0) {
				try {
					replyLock.wait(left);
				} catch (InterruptedException e) {
					return null;
				}
			}
			return wantAck ? ack : reply;
		}
	}

	/** Writes frame until a reply of class cls and id id comes; null once the screen closes. */
	private byte[] command(byte[] frame, int cls, int id) {
		while (running) {
			byte[] r = send(frame, false);
			// A reply of another class or id leads to the same frame being sent again.
			if (r != null && r[0] == cls && r[1] == id) {
				return r;
			}
		}
		return null;
	}

	private void showProgress() {
		// Integer percent: page 3 of 12 gives 25, and after the last page PAGE_NOW equals
		// PAGE_NUM, giving 100.
		final int percent = update.PAGE_NOW * 100 / update.PAGE_NUM;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updatingInfoTextView.setText(getString(R.string.waitingForUpdate, percent));
			}
		});
	}

	/** Writes the image to the gimbal page by page, then shows the success dialog. */
	private void flash(final byte[] file) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				update.FILE_LEN = file.length;
				// Rounds up, so a partial last page counts: 1000 bytes with a BLOCK_SIZE of 256
				// gives (1000 + 255) / 256 = 4 pages.
				update.PAGE_NUM = (short) ((file.length + update.BLOCK_SIZE - 1) / update.BLOCK_SIZE);
				int fileCrc = (int) update.fy_crc.fyCrcTableFast(file, file.length);
				byte[] info = update.file_info;
				// File info is little endian: bytes 0 to 3 hold the length (1000 gives E8 03 00
				// 00), 4 and 5 the page count, and 6 and 7 the low 16 bits of the file CRC.
				for (int i = 0; i < 4; i++) {
					info[i] = (byte) (update.FILE_LEN >> (8 * i));
				}
				info[4] = (byte) update.PAGE_NUM;
				info[5] = (byte) (update.PAGE_NUM >> 8);
				info[6] = (byte) fileCrc;
				info[7] = (byte) (fileCrc >> 8);
				if (command(update.updateCommand(CMD_FILE_INFO, info), 1, CMD_FILE_INFO) == null) {
					return;
				}
				update.PAGE_NOW = 0;
				while (update.PAGE_NOW < update.PAGE_NUM) {
					showProgress();
					int offset = update.PAGE_NOW * update.BLOCK_SIZE;
					// The last page is padded with 0xFF; for 1000 bytes, page 3 starts at offset
					// 768 and copies 232 bytes.
					Arrays.fill(update.PAGE_BUF, (byte) 0xFF);
					System.arraycopy(file, offset, update.PAGE_BUF, 0, Math.min(update.BLOCK_SIZE, file.length - offset));
					for (int block = 0; block < update.BLOCK_SIZE / FILE_BLOCK_LEN;) {
						byte[] a = send(update.updateFileSendToBt((byte) block, Arrays.copyOfRange(update.PAGE_BUF,
								block * FILE_BLOCK_LEN, (block + 1) * FILE_BLOCK_LEN)), true);
						if (!running) {
							return;
						}
						// Any other answer, or none, sends the block again.
						if (a != null && a[0] == block && a[1] == 0) {
							// There is no retry limit; a block is sent until acked with status 0
							// or the screen closes.
							block++;
						}
					}
					// The CRC covers the whole padded page, the same bytes the blocks carried.
					int pageCrc = (int) update.fy_crc.fyCrcTableFast(update.PAGE_BUF, update.BLOCK_SIZE);
					byte[] r;
					do {
						// The reply's bytes 2 and 3 give the page number, low byte first; the
						// command is resent until it names the current page.
						r = command(update.updatePacketByte(CMD_PAGE_CRC, update.PAGE_NOW,
								new byte[] { (byte) pageCrc, (byte) (pageCrc >> 8) }), 0, CMD_PAGE_CRC);
						if (r == null) {
							return;
						}
					} while (((r[2] & 0xff) | (r[3] & 0xff) << 8) != update.PAGE_NOW);
					// 0: the page is written; 1: its CRC is wrong, the page is sent again.
					if (r[4] == 0) {
						// On any other status the outer loop sends the same page again from its
						// first block.
						update.PAGE_NOW++;
					}
				}
				// Shows 100 before finishing.
				showProgress();
				if (command(update.updateCommand(CMD_FINISH, new byte[] { 0 }), 1, CMD_FINISH) == null) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showSuccess();
					}
				});
			}
		}).start();
	}

	private void showSuccess() {
		// Not cancelable, so the only way out is the back button, which also closes this screen.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
		dialog.setContentView(R.layout.dialog_update_success);
		dialog.setCancelable(false);
		((TextView) dialog.findViewById(R.id.warningTextView)).setText(R.string.update_success_msg);
		dialog.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	@Override
	public void onCheckUpdateNetworkError() {
		// A network error and a JSON parse error show the same message.
		updatingInfoTextView.setText(NETWORK_ERROR);
	}

	@Override
	public void onDontNeedToUpdate() {
		updatingInfoTextView.setText(getString(R.string.currentVersion, version) + "\n"
				+ getString(R.string.firmwareIsLast));
	}

	@Override
	public void onNeedToUpdate(String name, String newVersion, String updateContent, final String link) {
		// The server may answer after the screen began to close; no dialog is shown then.
		if (isFinishing()) {
			return;
		}
		updatingInfoTextView.setText(getString(R.string.currentVersion, version) + "\n"
				+ getString(R.string.lastVersion, newVersion) + "\n" + getString(R.string.update_content, updateContent));
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
		dialog.setContentView(R.layout.dialog_confirm_update);
		// Declining only closes the dialog; the screen stays with the version text.
		dialog.setCancelable(false);
		dialog.findViewById(R.id.updateYesBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogDownload = new DialogDownload(UpdatingFirmwareActivity.this);
				dialogDownload.addDailogClicklistener(new DialogDownload.OnDownloadClickListener() {
					@Override
					public void doClose() {
						dialogDownload.dismiss();
						finish();
					}
				});
				dialogDownload.setCancelable(false);
				dialogDownload.show();
				// Progress, the image and failures come back through the download callbacks below.
				checkUpdate.downloadFile(link);
			}
		});
		dialog.findViewById(R.id.updateNoBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onJsonParseError() {
		updatingInfoTextView.setText(NETWORK_ERROR);
	}

	@Override
	public void onStartDownloadingFile(int size) {
	}

	@Override
	public void onDownloadingFile(int curSize, int totalSize) {
		Message msg = dialogDownload.getHandler().obtainMessage(1);
		// For example, 51200 of 204800 bytes sends 25 as "pg" in message 1.
		msg.getData().putInt("pg", curSize * 100 / totalSize);
		msg.sendToTarget();
	}

	@Override
	public void onDownloadingNetworkError() {
		dialogDownload.dismiss();
		updatingInfoTextView.setText(NETWORK_ERROR);
	}

	@Override
	public void onDownloadFinished() {
		// CheckUpdate resets, dropping the data, right after this returns.
		byte[] bin = checkUpdate.getBinData();
		// The data is taken before anything else, since it is gone once this callback returns.
		dialogDownload.dismiss();
		// flash starts its own thread, so this callback returns at once.
		flash(bin);
	}

	@Override
	public void onWrongHashError() {
		dialogDownload.dismiss();
		updatingInfoTextView.setText(WRONG_HASH);
	}
}
