/*
 * Runs one sync session with a TordeVik v1 collar over BLE as a state machine. TordeVikComm reports
 * each device reply to mFbCommListener, which checks mState and sends the next request: time sync,
 * firmware version, battery level, unsent-hour bitmap, then hourly records until the last one.
 * Each request goes through a callWith helper that runs it at once and arms a Handler timeout; the
 * next reply cancels or replaces that timeout. A firmware binary fetched from the server, once its
 * CRC matches, sets firmwareRequired, so a later disconnect asks the client to update. In the next
 * session the binary is sent in MTU-sized chunks, then the file is closed and burned.
 */
package tordevik.com.android.services;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.model.HourlyData;
import com.tordevik.android.lib.ble.protocol.AcpPacketType;
import com.tordevik.android.lib.ble.protocol.ByteBuf;
import com.tordevik.android.lib.ble.protocol.ByteBufReader;
import com.tordevik.android.lib.ble.protocol.CrcCalc;
import com.tordevik.android.lib.ble.protocol.TordeVikComm;
import com.tordevik.android.lib.ble.util.FileLog;
import com.tordevik.android.lib.ble.util.Strings;

import tordevik.com.android.asynctask.AmazonSQSAsyncTask;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fragments.HomeMainFragment;
import tordevik.com.android.listeners.TordeVikBleListener;
import tordevik.com.android.localdata.LocalData;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.BluetoothAddress;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Extends TordeVikBleService, whose isConnected and serial_number fields are set here during
 * connect and GATT callbacks.
 */
public class TordeVikV1BleService extends TordeVikBleService {

    private static final String TAG = TordeVikV1BleService.class.getSimpleName();
	/* Number of set bits for each nibble value */
	private static final int[] NIBBLE_LOOKUP = {
			0, 1, 1, 2, 1, 2, 2, 3,
			1, 2, 2, 3, 2, 3, 3, 4,
	};
	/**
	 * Static, so it is shared by every instance; when true, most device callbacks return early or
	 * skip their logging.
	 */
	public static boolean ignore = false;

	private TordeVikComm mFbComm;
	private String lastActiveDevice;
	private String mActiveDeviceAddress;
	/**
	 * ptr is the offset of the next firmware byte to send; prePktLen is the length of the last
	 * chunk sent, so mFirmwareTimeout can rewind ptr by exactly one chunk.
	 */
	private int ptr, prePktLen;
	/**
	 * Counts firmware chunks not yet handed to mFbComm; onFilePartUploaded sends the next chunk
	 * while it is above zero and closes the file once it reaches zero.
	 */
	private int packetsLeft;
	/**
	 * Guards the callbacks against out-of-order events; onGattDisconnected resets it to START, and
	 * so do a failed connect and a successful burn.
	 */
	private BleState mState = BleState.START;
	/**
	 * Every timeout runnable is posted here and removed by the identity of its field, so each
	 * timer has at most one pending copy.
	 */
	private final Handler mHandler = new Handler();
	private boolean isInBackground;
	private TordeVikBleListener listener;
	private boolean firmwareRequired = false;
	private byte[] firmwareBinary;
	private String targetFWVersion;
	/**
	 * unsentHours comes from the bitmap's set bits and sentHours counts the records received,
	 * giving the progress percentage.
	 */
	private int unsentHours, sentHours;
	private String serverFWVersion = "";
	/**
	 * Decoded from a preference when the firmware download finishes, then passed to
	 * burnFirmwareFile so the device can check the written image.
	 */
	private int crcExpected;
	private boolean isTimeSynFail = false, isFetching = false;
	/**
	 * A retry budget for the whole upload, reset only in onFileOpenedSuccess; each firmware-packet
	 * timeout uses one retry, and a successful packet does not restore it.
	 */
	private int pktRetryLeft = 15;
	/**
	 * Counts time-sync resends; with MAX_TIME_SYNC_TRY at 1, the first timeout resends once and
	 * the second timeout disconnects.
	 */
	private int currentTimeSyncTry = 0;
	private static final int CONNECTION_TIMEOUT_INTERVAL = 30000;
	private static final int MAX_TIME_SYNC_TRY = 1;
	/**
	 * Last battery level seen; it starts at 0, so a first reading of 0 is not sent to the server.
	 */
	private int batteryStatus;
	/**
	 * Set in onBind from the "dev_type" extra; it stays null until a client binds.
	 */
	private TordeVikDevice.DEV_TYPE devType = null;
	private final IBinder mBinder = new LocalBinder();

	/**
	 * States in the order a session moves through them; callbacks compare against them to drop
	 * events that arrive in the wrong phase.
	 */
	private enum BleState {
		START,
		FOUND,
		CONNECTED,
		SERVICES_FOUND,
		TIMESYNC_REQ,
		TIMESYNC_SUCCESS,
		FIRMWARE_UPDATE,
		FIRMWARE_UPDATING,
		FETCHING,
		DISCONNECT
	}

	/**
	 * Lets a client in the same process get this service instance straight from the IBinder
	 * returned by onBind.
	 */
	public class LocalBinder extends Binder {
		public TordeVikV1BleService getService() {
			return TordeVikV1BleService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Bundle extras = intent.getExtras();
		// An intent with no extras gives DEV_TYPE_UNKNOWN; extras without the "dev_type" key make
		// getSerializable return null.
		if (extras == null) {
			devType = TordeVikDevice.DEV_TYPE.DEV_TYPE_UNKNOWN;
		} else {
			devType = (TordeVikDevice.DEV_TYPE) extras.getSerializable("dev_type");
		}
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		logi("onUnbind");
		// Closes the BLE link when the client unbinds, so no session outlives its client.
		disconnect();
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		logi("onCreate()");
		// The same listener is registered again as the BLE service listener in connectTo before
		// each connection.
		mFbComm = new TordeVikComm(this, "TordeVik").setListener(mFbCommListener);
	}

	@Override
	public boolean initialize() {
		// Needs no setup, so it always reports success.
		return true;
	}

	@Override
	public void setListener(TordeVikBleListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean connect(Dog dog) {
		connectTo(BluetoothAddress.toMacAddress(dog.get_bluetooth_id()));
		serial_number = dog.get_serial_number();
		targetFWVersion = dog.get_target_fw_version();
		serverFWVersion = dog.get_firmware_version();
		return false;
	}

	public void startFirmwareUpload() {
		// Drops any pending response timeout; the open-file request then gets its own 10 s
		// deadline, and onFileOpenedSuccess continues the upload.
		cancelTimeout();
		logi("openFirmwareFile");
		callWithTimeout(new Runnable() {
			@Override
			public void run() {
				mFbComm.openFirmwareFile();
			}
		}, 10000L);
	}


	public void setFirmwareRequired(boolean firmwareRequired) {
		this.firmwareRequired = firmwareRequired;
	}

	/**
	 * Ceiling division of the binary length by the MTU; for example, 131072 bytes with an MTU of
	 * 20 gives (131072 + 19) / 20 = 6554 chunks. Returns -1 when no binary has been downloaded.
	 */
	private int getTotalPackets() {
		if (firmwareBinary == null) {
			return -1;
		}
		return (firmwareBinary.length + mFbComm.getmMaxMtu() - 1) / mFbComm.getmMaxMtu();
	}

	/**
	 * Skips the first two bytes of the bitmap and adds the set bits of each byte, high nibble then
	 * low. For example, 0xA5 gives 2 + 2 = 4 hours; the & 0xF mask undoes the sign extension of
	 * negative bytes.
	 */
	private int getUnsentHours(byte[] buffer) {
		int count = 0;
		for (int i = 2; i < buffer.length; i++) {
			byte bunch = buffer[i];
			for (int j = 4; j >= 0; j += -4)
				count += NIBBLE_LOOKUP[(bunch >> j) & 0xF];
		}
		return count;
	}

	private void connectTo(String deviceAddress) {
		logi("----------------- start a new connection ------------------");
		// FOUND must be set before connecting, because onGattConnected accepts the event only in
		// that state.
		mState = BleState.FOUND;
		mFbComm.setBleServiceListener(mFbCommListener);
		if (mFbComm.connectTo(deviceAddress)) {
			logi("Connecting  to " + deviceAddress);
			startCommunicationTimeout();
			mActiveDeviceAddress = deviceAddress;
		} else {
			// On failure the state and the address are reset, so the timeouts and callbacks treat
			// the service as idle.
			mState = BleState.START;
			logw("Unable to connect to " + deviceAddress);
			FileLog.getInstance(getApplicationContext()).appendLog("Unable to connect to " + deviceAddress);
			mActiveDeviceAddress = null;
		}
	}

	private void startCommunicationTimeout() {
		// Removing the timer first means restarting it always gives a fresh 30 s, not a second
		// pending copy.
		mHandler.removeCallbacks(mCommunicationTimeout);
		mHandler.postDelayed(mCommunicationTimeout, CONNECTION_TIMEOUT_INTERVAL);
	}

	private void cancelCommunicationTimeout() {
		mHandler.removeCallbacks(mCommunicationTimeout);
	}

	private void disconnect() {
		logi("*** disconnect() ***");
		mFbComm.disconnect();
		// Clearing the address makes writeBufferData and the delayed current-hour request skip
		// their work.
		mActiveDeviceAddress = null;
	}

	/* Callbacks from the BLE communication layer, handled according to the current state */
	private final TordeVikComm.Listener mFbCommListener = new TordeVikComm.Listener() {
		// Holds the bytes of the current record or bitmap, used only in writeBufferData's log
		// line; the stored data is the HourlyData object itself.
		private final ByteBuf mFileBuffer = new ByteBuf();

		@Override
		public String getMsg() {
			return "TordeVik";
		}

		@Override
		public void onGattConnected() {
			// Accepts only the connection started by connectTo; a repeated or late event is logged
			// and ignored.
			if (mState != BleState.FOUND) {
				Log.e(TAG, "Wrong state identified in onGattConnected() -->" + mState.name());
				FileLog.getInstance(getApplicationContext()).appendLog("Wrong state identified in onGattConnected() -->" + mState.name());
				return;
			}
			// Restarts the 30 s timer, so service discovery must finish within it or
			// mCommunicationTimeout disconnects.
			startCommunicationTimeout();
			mState = BleState.CONNECTED;
			if (listener != null) listener.onStatusChanged(HomeMainFragment.SYNC_STATUS.SEARCHING, 0);
			isConnected = true;
			logi("onGattConnected() to " + mActiveDeviceAddress);
		}

		@Override
		public void onServicesDiscovered() {
			Log.e(TAG, "onServicesDiscovered()");
			// Service discovery ends the connection phase: the communication timer is cancelled
			// and the time-sync retry count is reset. callWithTimeSyncTimeout runs the runnable at
			// once, so the state is TIMESYNC_REQ before any reply can come back.
			if (mState == BleState.CONNECTED) {
				mState = BleState.SERVICES_FOUND;
				cancelCommunicationTimeout();
				currentTimeSyncTry = 0;
				mFileBuffer.clear();
				isTimeSynFail = false;
				logi("send timeSync");
				callWithTimeSyncTimeout(new Runnable() {
					@Override
					public void run() {
						mState = BleState.TIMESYNC_REQ;
						mFbComm.sendTimeSync();
					}
				}, 3 * 1000L);
				if (listener != null) listener.onStatusChanged(HomeMainFragment.SYNC_STATUS.CONNECTED, 0);
			} else {
				Log.e(TAG, "Wrong state identified in onServicesDiscovered() -->" + mState.name());
				FileLog.getInstance(getApplicationContext()).appendLog("Wrong state identified in onServicesDiscovered() -->" + mState.name());
			}
		}

		@Override
		public void onGattDisconnected() {
			// Any disconnect returns to START, whatever phase the session was in.
			mState = BleState.START;
			logi("onGattDisconnected()");
			isConnected = false;
			FileLog.getInstance(getApplicationContext()).appendLog("----------------- Disconnected -------------- ");
			mActiveDeviceAddress = null;
			// A CRC-verified binary makes this disconnect hand over to listener.doFirmwareUpdate.
			// The flag is then cleared, so the next session uploads only if
			// setFirmwareRequired(true) is called before its firmware-version reply.
			if (firmwareRequired && listener != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						logi("doFirmwareUpdate()");
						if (listener != null)
							listener.doFirmwareUpdate();
					}
				});
				firmwareRequired = false;
			} else {
				if (listener != null)
					listener.onDisconnected();
			}
		}

		@Override
		public void onException(Throwable ex) {
			if (!ignore) {
				logi("onException()");
				Log.e(TAG, ex.getMessage(), ex);
			}
		}

		// Stores one hourly record for the active device. It skips the record when no device is
		// active, or when the service is in the background and this is the device from the last
		// time sync. If appendDeviceDataSQS throws, saveDeviceDataSQS is tried instead.
		void writeBufferData(HourlyData data) {
			if (mActiveDeviceAddress != null) {
				if (isInBackground && mActiveDeviceAddress.equals(lastActiveDevice)) {
					FileLog.getInstance(getApplicationContext()).appendLog("connection was not on the home page so not saving the file" + mActiveDeviceAddress);
					return;
				}
				final String activeAddress = mActiveDeviceAddress;
				try {
					logi("Save data for " + mActiveDeviceAddress + ": " + Strings.toHexString(mFileBuffer.toArray()));
					LocalData.get().appendDeviceDataSQS(activeAddress, data);
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
					FileLog.getInstance(getApplicationContext()).appendStackTrace(ex);
					try {
						LocalData.get().saveDeviceDataSQS(activeAddress, data);
					} catch (Exception e) {
						e.printStackTrace();
						FileLog.getInstance(getApplicationContext()).appendStackTrace(e);
					}
				}
			} else {
				logw("No active device");
			}
		}

		@Override
		public void onPacketReceiveFailed(AcpPacketType packetType) {
			if (!ignore) {
				logi("onPacketReceiveFailed(): type=" + packetType);
			}
		}

		@Override
		public void onRecordInvalid(ByteBufReader response) {
			if (ignore) {
				return;
			}
			// The device uses an invalid record to mark the end of unsent hours, so the sync
			// switches to asking for the current hour, index 0.
			logi("onRecordInvalid(): (No more unsent hours) " + Strings.toHexString(response.readRemainingBytes()));
			isFetching = false;
			cancelTimeout();
			callWithTimeout(new Runnable() {
				@Override
				public void run() {
					logi("Request current hour");
					mFbComm.requestHourlyStats((short) 0);
				}
			}, 10 * 1000L);
		}

		@Override
		public void onTimeSyncResult(boolean success) {
			// Runs only while a time-sync request is pending; the success flag is only logged, so
			// a failed sync still moves on to the firmware-version request.
			if (mState == BleState.TIMESYNC_REQ) {
				isInBackground = false;
				lastActiveDevice = mActiveDeviceAddress;
				mState = BleState.TIMESYNC_SUCCESS;
				logi("onTimeSyncResult(): success=" + success);
				isFetching = false;
				// Stops the time-sync retry timer before the response timer takes over for the
				// version request.
				cancelTimesyncTimeout();
				logi("requestFirmwareVersion");
				callWithTimeout(new Runnable() {
					@Override
					public void run() {
						mFbComm.requestFirmwareVersion();
					}
				}, 5 * 1000L);
			}
		}

		void doRequestUnsentBitmap() {
			// Replaces any pending response timer, because callWithTimeout arms a fresh one for
			// the bitmap request.
			cancelTimeout();
			logi("requestUnsentRecordBitmap");
			callWithTimeout(new Runnable() {
				@Override
				public void run() {
					FileLog.getInstance(getApplicationContext()).appendLog("Request for Unsent Record Bitmap");
					mFbComm.requestUnsentRecordBitmap();
				}
			}, 10 * 1000L);
		}

		@Override
		public void onBatteryLevelResult(byte batteryLevel) {
			if (ignore) {
				return;
			}
			logi("onBatteryLevelResult(): level=" + batteryLevel);
			// Sends only a changed, non-negative level to the server, with task code 41; the level
			// is stored either way, and the bitmap request always follows.
			if (batteryLevel != batteryStatus) {
				if (batteryLevel >= 0) {
					String slug = "" + AppSharedPreferences.getCurrentDogSlug(getApplicationContext());
					mFileBuffer.clear();
					mFileBuffer.append(batteryLevel);
					Api.get(getApplicationContext()).updateBatteryLevel(Constants.access_token, slug, batteryLevel, mBatteryListener, 41);
				}
			}
			batteryStatus = batteryLevel;
			doRequestUnsentBitmap();
		}

		@Override
		public void onFirmwareVersionResult(String version) {
			if (mState != BleState.TIMESYNC_SUCCESS) {
				return;
			}
			// Uses the dog's target version, falling back to the firmware version saved in
			// preferences.
			String latestFw = targetFWVersion;
			if (latestFw == null) {
				latestFw = AppSharedPreferences.getFirmware(getApplicationContext());
			}
			// Reports the collar's version to the server when it differs from what the server has;
			// the reply, code 65, is ignored in mBatteryListener.
			if (!version.equals(serverFWVersion)) {
				String slug = ""+ AppSharedPreferences.getCurrentDogSlug(getApplicationContext());
				Api.get(getApplicationContext()).updateFWVersion(Constants.access_token, slug, version, mBatteryListener, 65);
			}
			AppSharedPreferences.getSelectedFWBinPath(getApplicationContext(), latestFw);
			logi("onFirmwareVersionResult(): version=" + version + " latest on server - " + latestFw);
			// On a mismatch there are three paths. If firmwareRequired is set, the upload starts
			// now. Version "0.6.0" downloads the binary with code 62 and sends no further
			// requests; the response timeout ends the session if the download fails. Any other
			// version downloads with code 38 and continues the sync with the battery level.
			if (!latestFw.equals(version)) {
				logi("need a firmware update");
				mState = BleState.FIRMWARE_UPDATE;
				cancelTimeout();
				if (firmwareRequired) {
					startFirmwareUpload();
				} else {
					if (version.equals("0.6.0")) {
						FileLog.getInstance(getApplicationContext()).appendLog(" Downloading " + latestFw + " fw bin");
						Api.get(getApplicationContext()).getFirmwareBin(getApplicationContext(), latestFw, mBatteryListener, 62);
						mHandler.postDelayed(mResponseTimeout, 10 * 1000L);
					} else {
						FileLog.getInstance(getApplicationContext()).appendLog(" Downloading " + latestFw + " fw bin");
						Api.get(getApplicationContext()).getFirmwareBin(getApplicationContext(), latestFw, mBatteryListener, 38);
						callWithTimeout(new Runnable() {
							@Override
							public void run() {
								FileLog.getInstance(getApplicationContext()).appendLog("Request for Battery Level");
								mFbComm.requestBatteryLevel();
							}
						}, 10 * 1000L);
					}
				}
			} else {
				// The versions match, so no update is pending and the sync continues with the
				// battery level.
				firmwareRequired = false;
				logi("has Latest firmware");
				callWithTimeout(new Runnable() {
					@Override
					public void run() {
						logi("Request for Battery Level");
						mFbComm.requestBatteryLevel();
					}
				}, 10 * 1000L);
			}
		}

		@Override
		public void onQuarterHourInvalid(short inQuarterHour) {
			if (ignore) {
				return;
			}
			logi("onQuarterHourInvalid(): quarter=" + inQuarterHour);
		}

		@Override
		public void onHourIndexInvalid(short rxHourIndex) {
			if (ignore) {
				return;
			}
			logi("onHourIndexInvalid(): hourIndex=" + rxHourIndex);
		}

		@Override
		public void onUtcTimeInvalid(int utcTime) {
			if (ignore) {
				return;
			}
			logi("onUtcTimeInvalid(): utcTime=" + utcTime);
		}

		@Override
		public void onHourlySummaryCountResult(short count) {
			if (ignore) {
				return;
			}
			logi("onHourlySummaryCountResult(): count=" + count);
		}

		@Override
		public void onHourlyStatsResult(HourlyData hd, final boolean isLastCall) {
			if (ignore) {
				return;
			}
			Calendar cal = Calendar.getInstance();
			// The device timestamp is in seconds; it is multiplied by 1000 for Calendar's
			// milliseconds.
			cal.setTimeInMillis(hd.getTimestamp() * 1000L);
			String hour = cal.getTime().toString();
			logi("OnHourlyStatResult for Hour " + hour);
			logi(Arrays.toString(hd.getActivity()));
			// The buffer is rebuilt for each record, so it holds only the current record's
			// timestamp and activity bytes.
			mFileBuffer.clear();
			isFetching = true;
			sentHours += 1;
			mFileBuffer.append(hd.timestampBytes);
			mFileBuffer.append(hd.getActivity());
			writeBufferData(hd);
			// The last record ends the fetch: the timer stops and queued data starts uploading. If
			// a firmware update is pending, the link is dropped so onGattDisconnected can start
			// it; otherwise the current hour is polled once after 20 s, with no response timeout.
			if (isLastCall) {
				isFetching = false;
				cancelTimeout();
				startSQSFileUploadService();
				if (listener != null) listener.onStatusChanged(HomeMainFragment.SYNC_STATUS.CONNECTED, 0);
				if (firmwareRequired && listener != null) {
					disconnect();
				} else {
					if (!firmwareRequired)
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mActiveDeviceAddress != null) {
									FileLog.getInstance(getApplicationContext()).appendLog("Request current hour");
									if (listener != null) listener.onStatusChanged(HomeMainFragment.SYNC_STATUS.FETCHING, 0);
									mFbComm.requestHourlyStats((short) 0);
								}
							}
						}, 20 * 1000L);
				}
			} else {
				logi("requestHourlySummariesNotYetSent");
				callWithTimeout(new Runnable() {
					@Override
					public void run() {
						mFbComm.requestHourlySummariesNotYetSent();
					}
				}, 10 * 1000L);
				// Percentage of the unsent hours fetched so far; for example, 3 of 12 gives 25.
				int syncPercent = (int) (100f * (sentHours * 1.0 / unsentHours));
				if (listener != null) listener.onStatusChanged(HomeMainFragment.SYNC_STATUS.FETCHING, syncPercent);
			}
		}

		@Override
		public void onUnsentBitmapResultComplete() {
			if (ignore) {
				return;
			}
			cancelTimeout();
			logi("onUnsentBitmapResultComplete()");
			callWithTimeout(new Runnable() {
				@Override
				public void run() {
					FileLog.getInstance(getApplicationContext()).appendLog("Request for Hourly summaries not yet sent ");
					mFbComm.requestHourlySummariesNotYetSent();
				}
			}, 10 * 1000L);
		}

		@Override
		public void onUnsentBitmapResult(byte[] buffer) {
			if (ignore) {
				return;
			}
			logi("onUnsentBitmapResult(): buffer=" + Strings.toHexString(buffer));
			unsentHours = getUnsentHours(buffer);
			logi("Unsent hours -->" + unsentHours);
			// The progress count restarts with each bitmap, so the percentage is relative to this
			// bitmap.
			sentHours = 0;
			cancelTimeout();
			// Appended without clearing, so the buffer keeps whatever was added earlier in the
			// session.
			mFileBuffer.append(buffer);
			onUnsentBitmapResultComplete();
		}

		@Override
		public void onSyncDoneResponse() {
			logi("onSyncDoneResponse()");
		}

		@Override
		public void onRebootResponse() {
			logi("onRebootResponse()");
		}

		@Override
		public void onResetResponse() {
			logi("onResetResponse()");
		}

		@Override
		public void onStartAccelLogResponse() {
			logi("onStartAccelLogResponse()");
		}

		@Override
		public void onStopAccelLogResponse() {
			logi("onStopAccelLogResponse()");
		}

		@Override
		public void onFileOpenedSuccess() {
			if (ignore) {
				return;
			}
			logi("onFileOpenedSuccess()");
			if (firmwareBinary != null) {
				ptr = 0;
				// Same ceiling division as getTotalPackets. The first chunk is sent here, and
				// callWithFirmwareTimeout runs it at once, so ptr is still 0 when it is copied and
				// is advanced only afterwards. For example, 6554 chunks leave 6553.
				packetsLeft = (firmwareBinary.length + mFbComm.getmMaxMtu() - 1) / mFbComm.getmMaxMtu();
				final int pktLen = Math.min(mFbComm.getmMaxMtu(), firmwareBinary.length - ptr);
				// Only the per-packet firmware timer governs the upload from here on.
				mHandler.removeCallbacks(mResponseTimeout);
				callWithFirmwareTimeout(new Runnable() {
					@Override
					public void run() {
						byte[] bytes = Arrays.copyOfRange(firmwareBinary, ptr, ptr + pktLen);
						logi("Uploading the first packet of len " + bytes.length);
						String str = "";
						for (byte b : bytes) {
							// Only the low nibble of each byte goes into the hex log line.
							b &= 0x0f;
							str += " " + Integer.toHexString(b);
						}
						logi("hex code " + str);
						mFbComm.uploadFirmwareFile(bytes);
					}
				}, 5 * 1000L);
				ptr += pktLen;
				prePktLen = pktLen;
				packetsLeft--;
				pktRetryLeft = 15;
			} else {
				logw("No file to upload");
				FileLog.getInstance(getApplicationContext()).appendLog("No bin file to upload");
				disconnect();
			}
		}

		@Override
		public void onFilePartUploaded() {
			if (ignore) {
				return;
			}
			// Each acknowledged chunk sends the next one; final_ptr keeps the offset the runnable
			// copies from. Progress is computed before the decrement: with 6554 total and 6553
			// left, it is 100 / 6554, which rounds down to 0.
			if (packetsLeft > 0) {
				final int final_ptr = ptr;
				final int pktLen = Math.min(mFbComm.getmMaxMtu(), firmwareBinary.length - ptr);

				callWithFirmwareTimeout(new Runnable() {
					@Override
					public void run() {
						if (final_ptr + pktLen == firmwareBinary.length) {
							logi("Sending the last packet");
						}
						byte[] bytes = Arrays.copyOfRange(firmwareBinary, final_ptr, final_ptr + pktLen);
						logi("segment packet len " + bytes.length);
						mFbComm.uploadFirmwareFile(bytes);
						logi("Still " + packetsLeft + " blocks of filedata is pending to send");
					}
				}, 5 * 1000L);

				final int progress = (int) (((getTotalPackets() - packetsLeft) * 100d) / getTotalPackets());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.sendFWUploadProgress(progress);
						}
					}
				});
				ptr += pktLen;
				prePktLen = pktLen;
				packetsLeft--;
			} else {
				// All chunks are sent, so the packet timer is cancelled and a 10 s response
				// timeout covers the close command.
				mHandler.removeCallbacks(mFirmwareTimeout);
				callWithTimeout(new Runnable() {
					@Override
					public void run() {
						FileLog.getInstance(getApplicationContext()).appendLog("Send file close cmd");
						mFbComm.closeFirmwareFile();
					}
				}, 10 * 1000L);
			}
		}

		@Override
		public void onFileClosed() {
			if (ignore) {
				return;
			}
			FileLog.getInstance(getApplicationContext()).appendLog("onFileClosed()");
			callWithTimeout(new Runnable() {
				@Override
				public void run() {
					// Burns the closed file, passing the CRC accepted when the binary was
					// downloaded.
					mFbComm.burnFirmwareFile("Amico2_Prod.bin", crcExpected);
				}
			}, 10 * 1000L);
		}

		@Override
		public void onSuccesfullyBurn() {
			if (ignore) {
				return;
			}
			FileLog.getInstance(getApplicationContext()).appendLog("onSuccessfullyBurn()");
			cancelTimeout();
			// A successful burn ends the session; progress 200, outside the 0–100 range, tells the
			// client the update is complete.
			mState = BleState.START;
			firmwareRequired = false;
			disconnect();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.sendFWUploadProgress(200);
					}
				}
			});
		}

		@Override
		public void onWriteSSIDSuccess() {
			if (ignore) {
				return;
			}
		}

		@Override
		public void onWriteWIFIPasswordSuccess() {
			if (ignore) {
				return;
			}
		}

		@Override
		public void onWIFIConnectionSuccess() {
			if (ignore) {
				return;
			}
		}

		@Override
		public void onWIFIConnectionFailed() {
			if (ignore) {
				return;
			}
		}

		@Override
		public void onBurnFailed(int code) {
		}
	};

	/* Necessary runnable for timeout (30 secs) while connecting to the devices */
	private final Runnable mCommunicationTimeout = new Runnable() {
		@Override
		public void run() {
			// Before a link exists (START or FOUND) only the state is reset; in any later phase
			// the link is closed.
			logi("Communication timeout current State -->" + mState);
			switch (mState) {
				case START:
				case FOUND:
					mState = BleState.START;
					break;
				case CONNECTED:
				case SERVICES_FOUND:
					disconnect();
					break;
				default:
					disconnect();
			}
		}
	};

	/* Necessary runnable for timeout while performing operations */
	private final Runnable mResponseTimeout = new Runnable() {

		@Override
		public void run() {
			// Any step that gets no reply within its deadline drops the pending firmware flag,
			// starts uploading queued data and disconnects; both isFetching branches do the same.
			logi("*** Operation timed out");
			firmwareRequired = false;
			startSQSFileUploadService();
			if (isFetching) {
				disconnect();
			} else {
				disconnect();
			}
		}
	};

	/* Necessary runnable for timeout while uploading firmware bin to the device */
	private final Runnable mFirmwareTimeout = new Runnable() {

		@Override
		public void run() {
			// Rewinds by one chunk and resends it through onFilePartUploaded, then decrements the
			// packet id in mFbComm. Once the 15 retries for the whole upload are used up, the
			// client is told the update failed and the link is closed.
			logi("Firmware packet failed");
			if (pktRetryLeft > 0) {
				packetsLeft += 1;
				ptr -= prePktLen;
				pktRetryLeft -= 1;
				mFbCommListener.onFilePartUploaded();
				mFbComm.decrementPacketId();
			} else {
				logw("Firmware update failed more than 15 times");
				if (listener != null) {
					listener.onFirmwareUpdateFailed();
				}
				disconnect();
			}
		}
	};

	private final Runnable mTimeSyncTimeout = new Runnable() {

		@Override
		public void run() {
			// The first timeout resends the time sync after 100 ms under a new 3 s timer; a later
			// timeout disconnects through mFbComm, and onGattDisconnected then resets the state.
			logi("Timesync Time out");
			if (currentTimeSyncTry < MAX_TIME_SYNC_TRY) {
				currentTimeSyncTry += 1;
				isTimeSynFail = false;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						logi("send timeSync");
						callWithTimeSyncTimeout(new Runnable() {
							@Override
							public void run() {
								mFbComm.sendTimeSync();
							}
						}, 3 * 1000L);
					}
				}, 100);
			} else {
				isTimeSynFail = true;
				mFbComm.disconnect();
				mActiveDeviceAddress = null;
			}
		}
	};

	void cancelTimeout() {
		// Stops the pending response timeout, if one is armed.
		mHandler.removeCallbacks(mResponseTimeout);
	}

	void cancelTimesyncTimeout() {
		mHandler.removeCallbacks(mTimeSyncTimeout);
	}

	void callWithTimeout(Runnable r, long timeout) {
		// Runs r synchronously on the caller's thread, then arms the single response timer, so
		// each new step replaces the previous step's deadline.
		mHandler.removeCallbacks(mResponseTimeout);
		r.run();
		mHandler.postDelayed(mResponseTimeout, timeout);
	}

	void callWithFirmwareTimeout(Runnable r, long timeout) {
		// Also removes the response timer, so only the firmware timer can fire during an upload.
		mHandler.removeCallbacks(mFirmwareTimeout);
		mHandler.removeCallbacks(mResponseTimeout);
		r.run();
		mHandler.postDelayed(mFirmwareTimeout, timeout);
	}

	void callWithTimeSyncTimeout(Runnable r, long timeout) {
		mHandler.removeCallbacks(mTimeSyncTimeout);
		r.run();
		mHandler.postDelayed(mTimeSyncTimeout, timeout);
	}

	public void startSQSFileUploadService() {
		logi("Starting AmazonSQS task");
		// Always tagged DEV_TYPE_TORDEVIK_1, whatever devType was bound.
		new AmazonSQSAsyncTask(getApplicationContext(), TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_1).execute();
	}

	private final AsyncTaskCompleteListener mBatteryListener = new AsyncTaskCompleteListener() {
		@Override
		public void onTaskCompleted(int taskcode, List responses) {
			// Code 65 (firmware version report) needs no action; 62 and 38 are firmware downloads,
			// which differ only in what happens after the CRC matches. Other codes, such as 41,
			// fall through.
			switch (taskcode) {
				case 65:
					break;
				case 62:
				case 38:
					ServiceResponse getBinResponse = (ServiceResponse) responses.get(0);
					firmwareBinary = (byte[]) getBinResponse.get_extras();
					// Only a binary of exactly 128 KiB (131072 bytes) is checked; any other length
					// is logged and discarded.
					if (firmwareBinary.length == (128 * 1024)) {
						logi("downloaded firmware bin of length" + firmwareBinary.length);
						try {
							int crc = CrcCalc.calc(firmwareBinary);
							// The per-version CRC preference falls back to the generic one.
							// Integer.decode accepts a "0x" prefix; for example, "0x1A2B" gives
							// 6699. A malformed value throws and is caught below.
							String crcHex = AppSharedPreferences.getSelectedFWCRC(getApplicationContext(), targetFWVersion);
							if (crcHex == null || crcHex.equals(""))
								crcHex = AppSharedPreferences.getFirmwareCrc(getApplicationContext());
							crcExpected = Integer.decode(crcHex);
							if (crc != crcExpected) {
								logw("Crc din't matched" + Integer.toHexString(crc));
							} else {
								logw("Crc  matched " + crc);
								// Code 62 disconnects at once, so onGattDisconnected triggers
								// doFirmwareUpdate. Code 38 only sets the flag, so the sync
								// finishes first and disconnects after the last record.
								if (taskcode == 62) {
									firmwareRequired = true;
									cancelTimeout();
									disconnect();
								} else {
									firmwareRequired = true;
								}
							}
						} catch (Exception e) {
							logw("exception " + e.getMessage());
							e.printStackTrace();
						}
					} else {
						logw("Firmware file length is different then expected");
					}
					break;
			}
		}

		@Override
		public void onTaskError(int returnCode, ServiceResponse responses) {
			logw("Not able to download the latest firmware from the server " + returnCode);
		}
	};

	/**
	 * Each message goes both to logcat and to the app's file log.
	 */
	private void logi(String msg) {
		Log.i(TAG, msg);
		FileLog.getInstance(getApplicationContext()).appendLog(msg);
	}

	private void logw(String msg) {
		Log.w(TAG, msg);
		FileLog.getInstance(getApplicationContext()).appendLog(msg);
	}
}
