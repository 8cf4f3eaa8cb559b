/*
 * Bound service through which the screens talk to a v2, v4 or GPS collar over Bluetooth LE. Each
 * connect starts one TordeVikV2Runnable session, the GATT and GPS-channel code of the all-day sync,
 * on its own HandlerThread and in the FLOW the caller asks for: NONE syncs as the all-day sync does
 * (battery, firmware version, time sync, cellular info, safe places, then minute data saved through
 * LocalDataV2 and sent with AmazonSQSAsyncTask), READ_FW_VERSION stops at the firmware version, and
 * GPS_OPERATION subscribes to the GPS channel and then waits for the caller's requests (cellular
 * info, Wi-Fi scan, safe-place block, Wi-Fi check). Every event reaches the caller on the main
 * thread, through TordeVikGenericListener and TordeVikBleListener.
 */
package tordevik.com.android.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.asynctask.AmazonSQSAsyncTask;
import tordevik.com.android.db.entities.SafePlaceEntity;
import tordevik.com.android.fragments.HomeMainFragment;
import tordevik.com.android.listeners.TordeVikBleListener;
import tordevik.com.android.listeners.TordeVikGenericListener;
import tordevik.com.android.models.Dog;
import tordevik.com.android.services.alldaysync.AllDaySyncService;
import tordevik.com.android.services.alldaysync.TordeVikV2Runnable;
import tordevik.com.android.utils.BluetoothAddress;

import java.util.List;

public class TordeVikV2BleService extends TordeVikBleService {

	private static final String TAG = TordeVikV2BleService.class.getSimpleName();
	private static final int CONNECTION_TIMEOUT_INTERVAL = 30000;

	/**
	 * When true, a session first turns the minute records streamed to LocalDataV2 into upload
	 * files (moveDataFiles), so that AmazonSQSAsyncTask finds them.
	 */
	public static boolean saveStream = true;

	/**
	 * What a session does once connected. The screens pass NONE, READ_FW_VERSION and
	 * GPS_OPERATION, and FORCE_DELETE_SAFE_PLACE before a lone deleteSafePlace; the session itself
	 * moves through READ_ALL_INFO, SAFE_PLACE_BLOCK_UPDATE and MINUTE_DATA.
	 */
	public enum FLOW {
		NONE,
		MINUTE_DATA,
		SAFE_PLACE_BLOCK_UPDATE,
		READ_ALL_INFO,
		GPS_OPERATION,
		FORCE_DELETE_SAFE_PLACE,
		READ_FW_VERSION
	}

	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set in onBind from the "dev_type" extra.
	 */
	private TordeVikDevice.DEV_TYPE devType = null;
	private TordeVikBleListener listener;
	private TordeVikGenericListener genericListener;
	private TordeVikV2Runnable session;
	private HandlerThread sessionThread;
	private FLOW flow = FLOW.NONE;
	private String macAddress;
	private String firmwareVersion;
	/**
	 * True from the first minute record of a fetch until its end, so FETCHING is reported once.
	 */
	private boolean fetching = false;

	public class LocalBinder extends Binder {
		public TordeVikV2BleService getService() {
			return TordeVikV2BleService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Bundle extras = intent.getExtras();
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
		close();
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		logi("onDestroy()");
		close();
		quitSessionThread();
		super.onDestroy();
	}

	@Override
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			logw("Unable to initialize BluetoothManager");
			return false;
		}
		mBluetoothAdapter = bluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	@Override
	public void setListener(TordeVikBleListener listener) {
		this.listener = listener;
	}

	public void setListener(TordeVikGenericListener listener) {
		this.genericListener = listener;
	}

	public void cancelGenericListener() {
		genericListener = null;
	}

	@Override
	public boolean connect(Dog dog) {
		connect(dog, FLOW.NONE);
		return session != null;
	}

	/**
	 * Drops any session in progress and starts a new one with the dog's collar. The session runs
	 * on a HandlerThread that stays alive until the next connect, stop or onDestroy, because the
	 * runnable drops its connection once the thread that ran it has ended.
	 */
	public void connect(Dog dog, FLOW flow) {
		close();
		quitSessionThread();
		if (mBluetoothAdapter == null) {
			logw("connect() Bluetooth not initialized");
			return;
		}
		logi("----------------- start a new connection flow:" + flow + " ------------------");
		this.flow = flow;
		serial_number = dog.get_serial_number();
		firmwareVersion = null;
		fetching = false;
		// getRemoteDevice accepts upper-case addresses only
		macAddress = BluetoothAddress.toMacAddress(dog.get_bluetooth_id()).toUpperCase();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddress);

		session = new TordeVikV2Runnable(this, new TordeVikDevice(device, devType), sessionReceiver);
		session.setListener(sessionListener);
		session.runFlow(flow);
		sessionThread = new HandlerThread("TordeVikV2BleService");
		sessionThread.start();
		new Handler(sessionThread.getLooper()).post(session);

		mHandler.removeCallbacks(mOperationTimeout);
		mHandler.postDelayed(mOperationTimeout, CONNECTION_TIMEOUT_INTERVAL);
		if (listener != null) listener.onStatusChanged(HomeMainFragment.SYNC_STATUS.SEARCHING, 0);
	}

	public void runFlow(FLOW flow) {
		this.flow = flow;
		if (session != null) {
			session.runFlow(flow);
		}
	}

	public boolean isDeviceConnected() {
		return isConnected;
	}

	/**
	 * Disconnects and closes the GATT connection; a closed connection reports no more events.
	 */
	public void close() {
		mHandler.removeCallbacks(mOperationTimeout);
		if (session != null) {
			logi("close()");
			session.disconnectBluetoothGatt();
			session = null;
		}
		isConnected = false;
	}

	public void stop() {
		logi("stop()");
		quitSessionThread();
		stopSelf();
	}

	private void quitSessionThread() {
		if (sessionThread != null) {
			sessionThread.quit();
			sessionThread = null;
		}
	}

	/* GPS channel requests; the answers come back as TordeVikGenericListener actions */

	/**
	 * Answers CELLULAR_INFO_READ with a Cellular holding the IMEI and the ICCID.
	 */
	public void getCellularInfo() {
		if (session != null) session.bluetoothGattCallback.getImei();
	}

	/**
	 * Answers WIFI_DETECTED with a WiFi for each access point found, then WIFIS_FETCHED.
	 */
	public void startWiFiScan() {
		if (session != null) session.bluetoothGattCallback.startWiFiScan();
	}

	/**
	 * Like startWiFiScan, but reads the access points of the device's last scan.
	 */
	public void getWiFiCount() {
		if (session != null) session.bluetoothGattCallback.getWiFiCount();
	}

	public void verifyWiFi(int safePlaceIdx) {
		if (session != null) session.bluetoothGattCallback.verifyWiFi(safePlaceIdx);
	}

	/**
	 * Answers WIFI_VERIFIED with the Long epoch seconds of the device's last join of the Wi-Fi of
	 * that safe place.
	 */
	public void getLastTmstmpConnectWiFi(int safePlaceIdx) {
		if (session != null) session.bluetoothGattCallback.getLastTmstmpConnectWiFi(safePlaceIdx);
	}

	public void deleteSafePlace(int safePlaceIdx) {
		if (session != null) session.bluetoothGattCallback.deleteSafePlace(safePlaceIdx);
	}

	/**
	 * Writes the places to slots 0..n-1 and clears the other slots; answers
	 * SAFE_PLACE_BLOCK_UPDATED.
	 */
	public void runSafePlaceBlockUpdate(List<SafePlaceEntity> safePlaces) {
		if (session != null) session.bluetoothGattCallback.runSafePlaceBlockUpdate(safePlaces);
	}

	/**
	 * The flow got no answer from the device in time: a device that connects but does not answer
	 * may need a firmware update, which the listener decides on.
	 */
	private final Runnable mOperationTimeout = new Runnable() {
		@Override
		public void run() {
			logi("Operation timed out flow:" + flow);
			if (listener != null) listener.onOperationTimeout(devType, macAddress, flow);
		}
	};

	/**
	 * Session events arrive on Bluetooth and transmit threads; they are handed to the callers on
	 * the main thread, reading the listeners only then, so a listener removed meanwhile hears
	 * nothing.
	 */
	private final TordeVikGenericListener sessionListener = (action, o) -> mHandler.post(() -> {
		switch (action) {
			case BT_CONNECTED:
				isConnected = true;
				if (listener != null) listener.onStatusChanged(HomeMainFragment.SYNC_STATUS.CONNECTED, 0);
				break;
			case FW_VERSION_READ:
				firmwareVersion = (String) o;
				mHandler.removeCallbacks(mOperationTimeout);
				break;
			case NOTIFICATION_SUBSCRIBED:
				mHandler.removeCallbacks(mOperationTimeout);
				break;
			case MINUTE_DATA_FETCHED:
				if (!fetching) {
					fetching = true;
					if (listener != null) listener.onStatusChanged(HomeMainFragment.SYNC_STATUS.FETCHING, 0);
				}
				break;
			default:
				break;
		}
		if (genericListener != null) genericListener.onAction(action, o);
	});

	/**
	 * Receives the session's log lines, the end of each minute-data fetch and the disconnection,
	 * as the all-day sync service does.
	 */
	private final Handler sessionReceiver = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			AllDaySyncService.EVENT event = (AllDaySyncService.EVENT) bundle.getSerializable("event");
			switch (event) {
				case LOG:
					logi(bundle.getString("tag") + " " + bundle.getString("log"));
					break;
				case FINISH_FETCH:
					TordeVikDevice.DEV_TYPE type = (TordeVikDevice.DEV_TYPE) bundle.getSerializable("type");
					fetching = false;
					startSQSFileUploadService(type);
					if (listener != null) {
						listener.onStatusChanged(HomeMainFragment.SYNC_STATUS.CONNECTED, 0);
						listener.onFinishFetching(firmwareVersion, type);
					}
					break;
				case ON_DISCONNECT:
					logi("onDisconnect()");
					mHandler.removeCallbacks(mOperationTimeout);
					isConnected = false;
					session = null;
					if (genericListener != null) genericListener.onAction(TordeVikGenericListener.ACTION.BT_DISCONNECTED, null);
					if (listener != null) listener.onDisconnected();
					break;
				default:
					break;
			}
		}
	};

	private void startSQSFileUploadService(TordeVikDevice.DEV_TYPE type) {
		logi("Starting AmazonSQS task");
		new AmazonSQSAsyncTask(getApplicationContext(), type).execute();
	}

	private void logi(String msg) {
		Log.i(TAG, msg);
		FileLog.getInstance(getApplicationContext()).appendLog(msg);
	}

	private void logw(String msg) {
		Log.w(TAG, msg);
		FileLog.getInstance(getApplicationContext()).appendLog(msg);
	}
}
