/*
 * Runs a background Bluetooth LE sync. Each start command scans for nearby devices with the
 * expected name for a short period and then checks the server for the latest firmware. It then
 * connects one at a time to approved devices and pulls their battery level and unsent hourly
 * activity records into local storage. After the scan stops, chained server requests (version,
 * CRC, and the binary if the cached copy doesn't match) must finish before any connection starts.
 * Each connection is driven by TordeVikComm replies in mFBListener, which advance mState one step
 * per reply and ignore replies that arrive in any other state. When the device walk passes the
 * last device, the stored data is handed to FileSendService.
 */
package tordevik.com.android.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.tordevik.android.lib.ble.model.HourlyData;
import com.tordevik.android.lib.ble.protocol.AcpPacketType;
import com.tordevik.android.lib.ble.protocol.ByteBuf;
import com.tordevik.android.lib.ble.protocol.ByteBufReader;
import com.tordevik.android.lib.ble.protocol.CrcCalc;
import com.tordevik.android.lib.ble.protocol.TordeVikComm;
import com.tordevik.android.lib.ble.util.Logger;
import com.tordevik.android.lib.ble.util.Strings;
import com.tordevik.android.lib.svc.FileSendService;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.localdata.LocalData;
import tordevik.com.android.utils.CacheFileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("deprecation")
public class BleScannerService extends Service implements AsyncTaskCompleteListener {

	private BluetoothAdapter			mBluetoothAdapter;
	/**
	 * Created in onCreate, so work posted to it runs on the service's main thread; it carries both
	 * the scan stop and the firmware packet timeout.
	 */
	private Handler						mHandler;

	/**
	 * MAC addresses the service may connect to; replaced on every start command from
	 * CacheFileUtils, and found devices outside it are skipped by connectEachDevice.
	 */
	private HashSet<String>				approvedDeviceList	= new HashSet<String>();

	/**
	 * Callback for the API 21+ scanner; stays null on older systems, where mLeScanCallback is used
	 * instead.
	 */
	private ScanCallback				leScanCallback		= null;

	private BluetoothAdapter.LeScanCallback	mLeScanCallback		= new BluetoothAdapter.LeScanCallback() {

										@Override
										public void onLeScan(final BluetoothDevice device,
												final int rssi,
												final byte[] scanRecord)
										{
											// Keyed by MAC address, so repeated advertisements
											// from one device keep a single entry; the lock keeps
											// printDeviceList from iterating while an entry is
											// added.
											if ( "Tordevik".equalsIgnoreCase( device.getName() ) ) {
												synchronized (deviceList) {
													deviceList.put( device.getAddress(), device );
												}
											}
										}
									};

	/**
	 * Resend budget for firmware packets that time out, spent by mFirmwareTimeout; it is reset to
	 * 15 only when the first packet is sent, so it covers the whole upload rather than each
	 * packet.
	 */
	private int							pktRetryLeft		= 15;

	/**
	 * Devices found during the latest scan, cleared when a new scan starts; connectEachDevice
	 * addresses them by position in values().toArray().
	 */
	private HashMap<String, BluetoothDevice>	deviceList			= new HashMap<String, BluetoothDevice>();

	/**
	 * isScanning is true from scan start until the delayed stop runs; isConnecting is true from
	 * scan start until the device walk ends or a server step fails; isFWUpdateReq is set only
	 * after the firmware file is closed and decides, at the last hourly record, between burning
	 * and disconnecting.
	 */
	private boolean						isScanning			= false;
	private boolean						isConnecting		= false;
	private boolean						isFWUpdateReq		= false;

	/**
	 * Scan start time in seconds, not milliseconds, to match the arithmetic in isConnected.
	 */
	private long						lastScanTime		= 0;
	/**
	 * Position in deviceList's values of the device being handled now.
	 */
	private int							currentDevice		= 0;
	private TordeVikComm				FBComm;
	/**
	 * Step of the per-device session; every listener callback checks it before acting, and
	 * onGattDisconnected returns it to START.
	 */
	private BleScannerState				mState				= BleScannerState.START;
	private BluetoothDevice				currentBleDevice;
	/**
	 * Milliseconds the scan runs before the delayed stop fires.
	 */
	private static final long			SCAN_PERIOD			= 2500;

	private static String				TAG					= BleScannerService.class.getSimpleName();

	private static final boolean		is_bg_fw_update		= false;

	/**
	 * Latest version and CRC string reported by the server, filled by request codes 37 and 39 in
	 * onTaskCompleted.
	 */
	private String						firmware_version;
	private String						firmware_crc;

	/**
	 * Image to upload, taken from the preference cache or the download; when it is null,
	 * onFileOpenedSuccess disconnects instead of uploading.
	 */
	private byte[]						firmwareBinary;

	/**
	 * Upload cursor: packetsLeft counts packets not yet sent, ptr is the byte offset of the next
	 * one, and prePktLen is the length of the last one sent, which mFirmwareTimeout uses to step
	 * back one packet.
	 */
	private int							packetsLeft;
	private int							ptr;
	private int							prePktLen;

	/**
	 * CRC passed to the burn step, parsed with Integer.decode, which also accepts a 0x-prefixed
	 * hex string.
	 */
	private int							crcExpected;

	private static ArrayList<String> getApprovedList()
	{
		ArrayList<String> list = new ArrayList<String>();

		list.add( "84:EB:18:7C:D9:D5" );
		list.add( "20:C3:8F:DD:7C:CA" );

		list.add( "F4:B8:5E:53:90:88" );

		return list;
	}

	@Override
	@TargetApi(21)
	public void onCreate()
	{
		super.onCreate();

		// Main-thread handler used by scanLeDevice and callWithFirmwareTimeout.
		mHandler = new Handler();
		// Get a reference to the BluetoothAdapter through BluetoothManager.

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService( Context.BLUETOOTH_SERVICE );
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported
		// on the device.
		if ( mBluetoothAdapter == null ) {
			// Without an adapter FBComm is never created; onStartCommand returns early on a null
			// adapter, so no scan or connection is attempted.
			this.stopSelf();
		}
		else {
			// The newer callback is built only on API 21+, matching the branch scanLeDevice takes
			// when starting and stopping the scan.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				leScanCallback = new ScanCallback() {
					@Override
						public void onScanResult(int callbackType, ScanResult result) {
						super.onScanResult(callbackType, result);
						// Results go into the same map as the legacy callback, so everything after
						// the scan is identical on both API paths.
						if (result.getDevice().getName().equalsIgnoreCase("TordeVik"))
							synchronized (deviceList) {
								deviceList.put(result.getDevice().getAddress(), result.getDevice());
							}
					}
				};
			}
			// One TordeVikComm serves every device in turn; all of its replies arrive through
			// mFBListener.
			FBComm = new TordeVikComm(this, mFBListener, "TordeVik");
		}
	}

	/**
	 * Starts one timed scan; a call with enable false does nothing. The stop is posted before
	 * scanning begins, and its Runnable also starts the server firmware check, so connecting
	 * begins only after the scan has ended.
	 */
	@TargetApi(21)
	private void scanLeDevice(final boolean enable){
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed( new Runnable() {
				@Override
				public void run()
				{
					printDeviceList();

					Logger.getInstance().appendLog( "************************* Stop Scan **************************\n" );

					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mBluetoothAdapter.getBluetoothLeScanner().stopScan( leScanCallback );
					} else {
						mBluetoothAdapter.stopLeScan( mLeScanCallback );
					}

					isScanning = false;
					// Request code 37 starts the chain in onTaskCompleted: version, then CRC, then
					// possibly the binary, and only then startConnectingDevice.
					Api.get(BleScannerService.this).getFirmwareVersion(BleScannerService.this, 37);
				}

			}, SCAN_PERIOD );// 2500

			int currentApiVersion = (Build.VERSION.SDK_INT);

			Logger.getInstance().appendLog( "--------------------- Start Scan ----------------------------\n" );

			// isConnecting is raised here, not at connect time, so isConnected blocks new scans
			// for the whole scan, server check and device walk; clearing deviceList keeps devices
			// from an earlier scan out of this cycle.
			isScanning = true;
			isConnecting = true;
			mState = BleScannerState.START;
			deviceList.clear();

			if (currentApiVersion >= 21) {
				ArrayList<ScanFilter> filterList = new ArrayList<ScanFilter>();
				// The name filter limits what the scanner reports; the callback checks the name
				// again before storing.
				ScanFilter dev1 = new ScanFilter.Builder().setDeviceName( "TordeVik" ).build();
				filterList.add( dev1 );

				android.bluetooth.le.ScanSettings scanSettings = new ScanSettings.Builder().setScanMode( android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY ).build();
				mBluetoothAdapter.getBluetoothLeScanner().startScan( filterList, scanSettings, leScanCallback );
			}
			else {
				mBluetoothAdapter.startLeScan( mLeScanCallback );
			}

		}
	}

	/**
	 * Entry point after the server firmware checks succeed; restarts the walk at position 0, and
	 * with no devices found it ends the cycle by clearing isConnecting.
	 */
	private void startConnectingDevice()
	{
		if (deviceList.size() > 0) {
			currentDevice = 0;
			connectEachDevice( currentDevice );
		}
		else
			isConnecting = false;

	}

	/**
	 * Connects to the first approved device at or after current, recursing past unapproved ones so
	 * currentDevice ends on the device actually connected. Example: three devices found, only
	 * position 2 approved, call with 0: positions 0 and 1 are skipped and 2 is connected with
	 * currentDevice 2. Past the end it clears isConnecting. The next call comes from
	 * onGattDisconnected.
	 */
	private void connectEachDevice(int current)
	{
		if ( current < deviceList.size() ) {
			BluetoothDevice device = null;
			// The map keeps no insertion order, so positions are only consistent while deviceList
			// is left unchanged between calls.
			Object obj[] = deviceList.values().toArray();
			device = (BluetoothDevice) obj[current];

			if ( approvedDeviceList.contains( device.getAddress() ) ) {
				Logger.getInstance().appendLog( "Connecting to  Device -- :" + device.getAddress() );
				Log.w( "BleScannerService : ", "Connecting to  Device -- :" + device.getAddress() );
				currentBleDevice = device;
				FBComm.connectTo( device );
			}
			else {
				currentDevice++;
				connectEachDevice( currentDevice );
			}
		}
		else {
			isConnecting = false;
		}
	}

	/**
	 * Logs each found address when the scan stops.
	 */
	private void printDeviceList()
	{
		synchronized (deviceList) {
		Iterator<BluetoothDevice> it = deviceList.values().iterator();
		while (it.hasNext()) {
			BluetoothDevice pairs = it.next();

			String deviceAddress = pairs.getAddress();
			Logger.getInstance().appendLog( "Found Device -- :" + deviceAddress );
			Log.w( "BleScannerService : ", "Found Device -- :" + deviceAddress );

		}
		}

	}

	/**
	 * START_STICKY is returned on every path, asking the system to recreate the service if it is
	 * killed. A scan begins only when none is running, isConnected is false and background sync is
	 * enabled.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{

		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Logger.getInstance().appendLog( "Bluetooth not enabled" );
			Log.e( "BleScannerService : ", "Bluetooth not enabled" );
			return START_STICKY;
		}

		// Reloaded on every command, before a later device walk reads it.
		approvedDeviceList = CacheFileUtils.getUserDogsBleList();

		if ( isScanning == false && isConnected() == false && AppSharedPreferences.isBackgroundSyncOn( this ) == true) {

			lastScanTime = (System.currentTimeMillis() / 1000);
			if ( AppSharedPreferences.isBackgroundSyncOn( this ) ) {
				scanLeDevice(true);
			}
		}
		return START_STICKY;
	}

	/**
	 * True while a cycle is in progress, but only for 20 minutes (1200 s) after the scan started,
	 * so a cycle that never cleared isConnecting stops blocking new scans. Example: lastScanTime
	 * 1000 and now 2300 give 1300 > 1200, so the result is false.
	 */
	private boolean isConnected()
	{
		boolean status = isConnecting && ((System.currentTimeMillis() / 1000) - lastScanTime) <= (60 * 20);
		return status;
	}

	/**
	 * Older start hook; it only fetches the adapter again from BluetoothManager.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService( Context.BLUETOOTH_SERVICE );
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	/**
	 * Started service only; binding returns null.
	 */
	@Override
	public IBinder onBind(final Intent intent)
	{
		return null;
	}

	/**
	 * Session steps in the order the data path reaches them; FIRMWARE_UPDATING, FIRMWARE_UPDATED
	 * and FILE_CLOSED belong to the firmware upload, which rejoins the data path at FILE_CLOSED
	 * through the battery request.
	 */
	private enum BleScannerState {
		START,
		CONNECTED,
		SERVICES_DISCOVERED,
		TIME_SYNCED,
		FIRMWARE_VERSION,
		FILE_OPENED,
		FIRMWARE_UPDATING,
		FIRMWARE_UPDATED,
		FILE_CLOSED,
		BATTERY_UPDATED,
		FETCHING,
		FETCHED,
	}

	/**
	 * Each handler acts only in the state its request was sent from, moves mState on and sends the
	 * next request, so every reply triggers exactly the next step of the session.
	 */
	private TordeVikComm.Listener	mFBListener			= new TordeVikComm.Listener() {

		// Scratch buffer shared by the battery and hourly handlers; cleared before each record so
		// saveFile receives only that record.
		private final ByteBuf	mFileBuffer	= new ByteBuf();

		// Clears isFWUpdateReq for each new connection so a burn decided for the previous device
		// is not carried over; only a connection from START moves to CONNECTED.
		@Override
		public void onGattConnected()
		{
		    Logger.getInstance().appendLog( "onGattConnected() " + mState );
		    Log.w( "BleScannerService : ", "onGattConnected() " + mState );

		    isFWUpdateReq = false;

		    if ( mState == BleScannerState.START) {
		    	mState = BleScannerState.CONNECTED;
		    }
		}

		// Advances to the next device whether the session finished or broke off, and resets mState
		// so the next connection starts clean. connectEachDevice may skip to the end, which is why
		// the size check runs after it; once currentDevice is past the last device the cycle ends
		// and stored files go to FileSendService.
		@Override
		public void onGattDisconnected()
		{
		    Logger.getInstance().appendLog( "onGattDisconnected() " + mState );
		    Log.w( "BleScannerService : ", "onGattDisconnected() " + mState );

		    currentDevice++;
			mState = BleScannerState.START;

		    connectEachDevice(currentDevice);

		    if (currentDevice >= deviceList.size()) {

		    	isConnecting = false;
		    	startFileSendService();
		    }
		}

		@Override
		public void onServicesDiscovered()
		{
			Logger.getInstance().appendLog( "onServicesDiscovered() " + mState );
			Log.w( "BleScannerService : ", "onServicesDiscovered() " + mState );

			// Time sync is the first request of each session.
			if ( mState == BleScannerState.CONNECTED ) {
				mState = BleScannerState.SERVICES_DISCOVERED;
				Logger.getInstance().appendLog( "send timeSync " );
				FBComm.sendTimeSync();

			}
		}

		// Failures are only logged here; the session waits for another reply or a disconnect.
		@Override
		public void onException(final Throwable t)
		{
			Logger.getInstance().appendLog( "onException()" );
			Log.w( "BleScannerService : ", "onException()" );
		}

		@Override
		public void onPacketReceiveFailed(final AcpPacketType pkt)
		{

			Logger.getInstance().appendLog( "onPacketReceiveFailed() " );
			Log.w( "BleScannerService : ", "onPacketReceiveFailed()" );
		}

		// The device has no unsent hours. From BATTERY_UPDATED or FETCHING the service asks for
		// quarter 0 of the current hour, and the reply is handled by onHourlyStatsResult in
		// FETCHING.
		@Override
		public void onRecordInvalid(ByteBufReader dat) {
			Logger.getInstance().appendLog( "onRecordInvalid()(No more unsent hours) " + mState );
			Log.w( "BleScannerService : ", "onRecordInvalid()(No more unsent hours)" + mState );

			if ( mState == BleScannerState.BATTERY_UPDATED ) {
				
				mState = BleScannerState.FETCHING;
				short quarter = 0;
				Logger.getInstance().appendLog( "Request current hour" );
				FBComm.requestHourlyStats( quarter);
			}
			else if (mState == BleScannerState.FETCHING) {
				mState = BleScannerState.FETCHING;
				short quarter = 0;
				Logger.getInstance().appendLog( "Request current hour" );
				FBComm.requestHourlyStats( quarter);
			}
		}

		@Override
		public void onQuarterHourInvalid(short quarter) {
		}

		@Override
		public void onHourIndexInvalid(short hour) {
		}

		// Proceeds whether isSet is true or false.
		@Override
		public void onTimeSyncResult(boolean isSet)
		{
		    Logger.getInstance().appendLog( "onTimeSyncResult() " + isSet + " " + mState );
			Logger.getInstance().appendLog( "Timesync success" );

			if ( mState == BleScannerState.SERVICES_DISCOVERED ) {

				FBApplication.isInBackground = true;
				// Marking the app as in background with this device as last active makes saveFile
				// store data for the rest of this session.
				FBApplication.lastActiveDevice = currentBleDevice.getAddress();
				mState = BleScannerState.TIME_SYNCED;
				Logger.getInstance().appendLog( "Request Firmware Version" );
				FBComm.requestFirmwareVersion();
			}
		}

		@Override
		public void onUtcTimeInvalid(int utcSeconds) {
		}

		// Reached on the plain data path from FIRMWARE_VERSION, or after a firmware upload from
		// FILE_CLOSED. The battery byte is written with saveDeviceData, while hourly records later
		// use appendDeviceData.
		@Override
		public void onBatteryLevelResult(byte battery)
		{
			Logger.getInstance().appendLog( "onBatteryLevelResult() " + (int) battery + " " + mState );
			Log.w( "BleScannerService : ", "onBatteryLevelResult() " + (int) battery + " " + mState );

			if ( mState == BleScannerState.FILE_CLOSED || BleScannerState.FIRMWARE_VERSION == mState ) {

				mFileBuffer.clear();
				mFileBuffer.append( battery );

				saveFile( currentBleDevice, mFileBuffer, false );

				mState = BleScannerState.BATTERY_UPDATED;

				Logger.getInstance().appendLog( "Request for Unsent Record Bitmap" );

				FBComm.requestUnsentRecordBitmap();
			}

		}

		// The device's version is only logged beside the server's; the session goes straight to
		// the battery request with isFWUpdateReq false.
		@Override
		public void onFirmwareVersionResult(String fwVer) {

			Logger.getInstance().appendLog( "onFirmwareVersionResult() " + fwVer + mState );
			Log.w( "BleScannerService : ", "onFirmwareVersionResult() " + fwVer + mState );

			if ( mState == BleScannerState.TIME_SYNCED) {

				mState = BleScannerState.FIRMWARE_VERSION;
				Logger.getInstance().appendLog( "Firmware Version result " + fwVer + " latest on server - " + firmware_version);
				Log.w( "BleScannerService : ", "Has an older firmware " + firmware_version + " continue bg sync by ignoring it");

				isFWUpdateReq = false;
				Logger.getInstance().appendLog( "Request for Battery Level" );
				FBComm.requestBatteryLevel(); // ignore FW update
			}
		}

		@Override
		public void onHourlySummaryCountResult(short count) {
		}

		// Each record is stored as its timestamp bytes followed by its activity bytes. While
		// isLastCall is false the next unsent summary is requested and the state stays FETCHING;
		// on the last record the session either burns the uploaded firmware with crcExpected, when
		// onFileClosed set isFWUpdateReq, or disconnects.
		@Override
		public void onHourlyStatsResult(final HourlyData stats, final boolean isLastCall)
		{
			// The Calendar only renders the timestamp for the log.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis( stats.getTimestamp() );
			String time = cal.getTime().toString();

			Log.w( "BleScannerService : ", "onHourlyStatsResult() " + isLastCall + " " + mState );
			Logger.getInstance().appendLog( "OnHourlyStatResult for Hour " + time);
			Logger.getInstance().appendLog( Arrays.toString( stats.getActivity() ) );

			if ( mState == BleScannerState.BATTERY_UPDATED || mState == BleScannerState.FETCHING ) {

				mFileBuffer.clear();
				mFileBuffer.append( stats.timestampBytes );
				mFileBuffer.append( stats.getActivity() );

				saveFile( currentBleDevice, mFileBuffer, true );

				if ( isLastCall == true ) {
					if ( isFWUpdateReq == true ) {
						Logger.getInstance().appendLog( " request for burnFirmwareFile " + crcExpected );
						Log.w( "BleScannerService : ", " request for burnFirmwareFile " + crcExpected );

						mState = BleScannerState.FETCHED;
						FBComm.burnFirmwareFile( "Amico2_Prod.bin", crcExpected );
					}
					else {
						Logger.getInstance().appendLog( " Request for disconnect " );
						Log.w( "BleScannerService : ", " request for disconnect " );

						mState = BleScannerState.FETCHED;
						FBComm.disconnect();
					}
				} else {

					mState = BleScannerState.FETCHING;
					Logger.getInstance().appendLog( "Request for Hourly summaries not yet sent " );
					FBComm.requestHourlySummariesNotYetSent();
				}
			}
		}

		// The bitmap is only logged; its arrival in BATTERY_UPDATED is what starts fetching unsent
		// hourly summaries.
		@Override
		public void onUnsentBitmapResult(final byte[] bitmap)
		{
			Log.v( TAG, "onUnsentBitmapResult(): buffer=" + Strings.toHexString( bitmap ) );
			Logger.getInstance().appendLog( "Result for Unsent Bitmap " + Strings.toHexString( bitmap ) );

			if ( mState == BleScannerState.BATTERY_UPDATED ) {
				mState = BleScannerState.BATTERY_UPDATED;
				FBComm.requestHourlySummariesNotYetSent();
			}

		}

		@Override
		public void onUnsentBitmapResultComplete() {
		}

		@Override
		public void onSyncDoneResponse() {
		}

		@Override
		public void onRebootResponse() {
		}

		@Override
		public void onResetResponse() {
		}

		@Override
		public void onStartAccelLogResponse() {
		}

		@Override
		public void onStopAccelLogResponse() {
		}

		// Starts the upload only from FIRMWARE_VERSION and only when a binary is loaded; with no
		// binary it disconnects.
		@Override
		public void onFileOpenedSuccess() {
			Logger.getInstance().appendLog( "onFileOpenedSuccess() " + mState );
			Log.w( "BleScannerService : ", "onFileOpenedSuccess() " + mState );
			if (firmwareBinary != null) {
				if ( mState == BleScannerState.FIRMWARE_VERSION) {
					ptr = 0;

					// Ceiling division gives the packet count at MTU size. Example: 131072 bytes
					// with an MTU of 20 gives (131072 + 19) / 20 = 6554 packets, the last holding
					// 12 bytes.
					packetsLeft = (firmwareBinary.length + FBComm.getmMaxMtu() -1)/FBComm.getmMaxMtu();

					// * Upload the first packet
					final int pktLen = Math.min(FBComm.getmMaxMtu(), firmwareBinary.length - ptr);
					// callWithFirmwareTimeout runs the Runnable at once, so it reads ptr before
					// the increment below; the cursor must be advanced after this call, not
					// before.
					callWithFirmwareTimeout(new Runnable() {
						@Override
						public void run() {
							byte[] segmtPkt = Arrays.copyOfRange(
									firmwareBinary, ptr, ptr + pktLen
									);
							Log.v(TAG, "Uploading the first packet of len " + segmtPkt.length );

							String hex_code = "";
							for ( int i = 0; i < segmtPkt.length; i++ ) {
								hex_code = hex_code + " " + Integer.toHexString((int)segmtPkt[i] & 0xFF);
							}

							Log.v(TAG, "hex code " + hex_code );

							// Entering FIRMWARE_UPDATING is what lets onFilePartUploaded continue
							// the upload.
							mState = BleScannerState.FIRMWARE_UPDATING;
							FBComm.uploadFirmwareFile(segmtPkt);
						}
					}, 5000);

					// * Increment the pointer
					ptr += pktLen;
					prePktLen = pktLen;
					packetsLeft--;

					// * Reset the retry count
					pktRetryLeft = 15;

				}
			}
			else {
				Log.w(TAG, "No file to upload");
				FBComm.disconnect();
			}
		}

		// Called by FBComm after each acknowledged packet and by mFirmwareTimeout to resend. It
		// sends pktLen bytes from ptr and counts packetsLeft down. Example with MTU 20 and 131072
		// bytes: at ptr 131060 pktLen is min(20, 12) = 12, the final packet.
		@Override
		public void onFilePartUploaded() {
			Logger.getInstance().appendLog( "onFilePartUploaded() " + mState );
			Log.w( "BleScannerService : ", "onFilePartUploaded() " + mState );

			// * Upload the next file packet, if available
			if (mState == BleScannerState.FIRMWARE_UPDATING) {
				if ( packetsLeft > 0 ) {
					final int pktLen = Math.min(FBComm.getmMaxMtu(), firmwareBinary.length - ptr);
					callWithFirmwareTimeout(new Runnable() {
						@Override
						public void run() {
							byte[] segmtPkt;
							// Reaching the end of the binary marks the last packet; this affects
							// only the log.
							if ( ptr + pktLen == firmwareBinary.length ) {
								Logger.getInstance().appendLog("Sending the last packet");
								Log.w( "BleScannerService : ", "Sending the last packet" );

							}
							segmtPkt = Arrays.copyOfRange(
									firmwareBinary, ptr, ptr + pktLen
									);
							Logger.getInstance().appendLog("segment packet len " + segmtPkt.length );
							Log.w( "BleScannerService : ", "segment packet len " + segmtPkt.length );
							FBComm.uploadFirmwareFile(segmtPkt);

							Logger.getInstance().appendLog("Still " + packetsLeft + " blocks of filedata is pending to send");
							Log.w( "BleScannerService : ", "Still " + packetsLeft + " blocks of filedata is pending to send" );

						}
					}, 5000);

					// * Increment the pointer
					ptr += pktLen;
					prePktLen = pktLen;
					packetsLeft--;

				}
				else {
					Logger.getInstance().appendLog( "Request to close File");
					Log.w( "BleScannerService : ", "Request to close File ");

					// With nothing left to send, the pending timeout is cancelled so it cannot
					// rewind the cursor after the upload has finished.
					mHandler.removeCallbacks(mFirmwareTimeout);
					mState = BleScannerState.FIRMWARE_UPDATED;
					FBComm.closeFirmwareFile();
				}

			}

		}

		// After the upload the session rejoins the data path: isFWUpdateReq makes the last hourly
		// record trigger the burn, and the battery request leads back into onBatteryLevelResult
		// from FILE_CLOSED.
		@Override
		public void onFileClosed() {

			Logger.getInstance().appendLog( "onFileClosed() " + mState );
			Log.w( "BleScannerService : ", "onFileClosed() " + mState );

      	  	if (mState == BleScannerState.FIRMWARE_UPDATED) {
      	  		mState = BleScannerState.FILE_CLOSED;
      	  		isFWUpdateReq = true;
      	  		FBComm.requestBatteryLevel();
      	  	}
      	  	
		}

		// Success and failure both disconnect, which moves the walk to the next device.
		@Override
		public void onSuccesfullyBurn() {
			Logger.getInstance().appendLog( "onSuccessfullyBurn()" );
			Log.w( "BleScannerService : ", "onSuccessfullyBurn()" );
			FBComm.disconnect();
		}

		@Override
		public void onBurnFailed(int reason) {
			Logger.getInstance().appendLog( "onBurnFailed()" );
			Log.w( "BleScannerService : ", "onBurnFailed()" );
			FBComm.disconnect();
		}

		@Override
		public void onWriteSSIDSuccess() {
		}

		@Override
		public void onWriteWIFIPasswordSuccess() {
		}

		@Override
		public void onWIFIConnectionSuccess() {
		}

		@Override
		public void onWIFIConnectionFailed() {
		}

		@Override
		public String getMsg() {
			return null;
		}

	};

	private void saveFile(BluetoothDevice device, ByteBuf mFileBuffer, boolean append)
	{
		// Data is only stored when the sync runs in the background or for a device other than the last active one.
		if ( FBApplication.isInBackground == false && currentBleDevice.getAddress().equals( FBApplication.lastActiveDevice ) ) {
			Logger.getInstance().appendLog( "connection was not on the background so not saving the file" + device.getAddress() );
			return;
		}

		String mac = device.getAddress();

		try {
			if ( append ) {
				LocalData.get().appendDeviceData( mac, mFileBuffer.toArray() );
			} else {
				LocalData.get().saveDeviceData( mac, mFileBuffer.toArray() );
			}

			Logger.getInstance().appendLog( "saveFile() for " + device.getAddress() );
			Log.w( "BleScannerService : ", "saveFile() for " + device.getAddress() );

		} catch (Exception e) {
			Logger.getInstance().appendLog( "Error in saving file *** " + device.getAddress() );
			Logger.getInstance().appendStackTrace( e );
			// When appending fails, the record is written again with saveDeviceData; a second
			// failure is only logged, so the session continues either way.
			try {
				if (append) {
					LocalData.get().saveDeviceData(mac, mFileBuffer.toArray());
				}
			} catch ( Exception e1 ) {
				e1.printStackTrace();
				Logger.getInstance().appendStackTrace( e1 );
			}
			Log.w( "BleScannerService : ", "Error in saving file *** " + device.getAddress() );

			e.printStackTrace();
		}
	}

	/**
	 * Starts FileSendService only when it isn't already running, passing the host, the socket port
	 * from resources and the numeric user ID; an ID that fails to parse is sent as 0.
	 */
	private void startFileSendService()
	{
		if (!FileSendService.isRunning()) {
			String host = Constants.getFileHost(this);
			String user_id = AppSharedPreferences.getUserID(BleScannerService.this);
			int user_id_int = 0;
			try {
				user_id_int = Integer.parseInt(user_id);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			startService(new Intent(this, FileSendService.class)
					.putExtra("host", host)
					.putExtra("port", getResources().getInteger(R.integer.socket_server_port))
					.putExtra("user_id", user_id_int));
		}
	}

	/**
	 * Caches version, CRC string, binary and caching time in preferences; case 39 in
	 * onTaskCompleted reads them back to skip the download next time.
	 */
	private void updateLatestFirmwareFile(byte[] firmwareBinary, String firmware_version, String firmware_crc)
	{
		long time = System.currentTimeMillis();
		AppSharedPreferences.setFirmware( this, firmware_version );
		AppSharedPreferences.setFirmwareCrc( this, firmware_crc );
		AppSharedPreferences.setFirmwareFile( this, firmwareBinary );
		AppSharedPreferences.setFirmwareCacheTime( this, time );
	}

	/**
	 * Fires when no onFilePartUploaded arrives in time after a packet. It steps back one packet
	 * and resends through onFilePartUploaded, then calls decrementPacketId on FBComm. Example:
	 * after sending bytes 40 to 59, ptr 60 and prePktLen 20 become ptr 40, so the same 20 bytes go
	 * out again. With the budget spent it disconnects.
	 */
	private final Runnable mFirmwareTimeout = new Runnable() {
		@Override
		public void run() {
			Log.v(TAG, "Firmware packet failed");

			if (pktRetryLeft > 0) {
				packetsLeft++;
				ptr -= prePktLen;

				pktRetryLeft--;
				mFBListener.onFilePartUploaded();
				FBComm.decrementPacketId();
			} else {
				Log.w(TAG, "Firmware update failed more than 15 times");
				FBComm.disconnect();
			}
		}
	};

	/**
	 * Cancels any pending timeout, runs r on the calling thread, then arms a fresh one, so at most
	 * one timeout is pending and it counts from the latest send.
	 */
	void callWithFirmwareTimeout(Runnable r, long timeout) {
		mHandler.removeCallbacks(mFirmwareTimeout);

		r.run();
		mHandler.postDelayed(mFirmwareTimeout, timeout);
	}

	/**
	 * Handles the chained server replies by request code: 37 version, 39 CRC, 38 binary. Only the
	 * first element of result is read, as a ServiceResponse whose extras carry the payload.
	 */
	@Override
	public void onTaskCompleted(int request_code, List result)
	{
		ServiceResponse s = (ServiceResponse) result.get( 0 );
		switch (request_code) {
		case 37:
			firmware_version = (String) s.get_extras();
			Logger.getInstance().appendLog( "Firmware Version on server : " + firmware_version );
			Log.w( "BleScannerService : ", "Firmware Version on server : " + firmware_version );

			Api.get( this ).getFirmwareCrc(this, 39);
			break;
		case 39:
			firmware_crc = (String) s.get_extras();
			Logger.getInstance().appendLog( "Firmware CRC on server : " + firmware_crc );
			Log.w( "BleScannerService : ", "Firmware CRC on server : " + firmware_crc );

			// The cache is used only when its stored version equals the server's and a binary is
			// stored; crcExpected then comes from the cached CRC, not from this reply.
			if (firmware_version.equals( AppSharedPreferences.getFirmware( this )) && AppSharedPreferences.getFirmwareFile( this ) != null) {
				firmwareBinary = AppSharedPreferences.getFirmwareFile( this );
				crcExpected = Integer.decode( AppSharedPreferences.getFirmwareCrc( this ) );
				Logger.getInstance().appendLog( "Firmware upto date : " + firmware_version );
				Log.w( "BleScannerService : ", "Firmware upto date : " + firmware_version );
				startConnectingDevice();
			}
			else {
				Logger.getInstance().appendLog( "Need to download latest bin : " + firmware_crc );
				Log.w( "BleScannerService : ", "Need to download latest bin : " + firmware_crc );
				Api.get( this ).getFirmwareBin( this, this, firmware_version, 38 );
			}
			break;
		case 38:
			firmwareBinary = (byte[]) s.get_extras();
			Logger.getInstance().appendLog( "Downloaded latest firmware bin : " + firmware_version );
			Log.w( "BleScannerService : ", "Downloaded latest firmware bin : " + firmware_version );

			// The download must be exactly 131072 bytes and its CrcCalc value must equal the
			// server CRC before it is cached and used; a mismatch or exception clears
			// isConnecting, so no device is contacted in this cycle.
			if (firmwareBinary.length == 131072) {
				Log.v( TAG, "downloaded firmware bin of length"+ firmwareBinary.length );
				try {
					int crcCalculated = CrcCalc.calc( firmwareBinary );
					crcExpected = Integer.decode(firmware_crc);
					if (crcCalculated == crcExpected){
						Log.w( TAG, "Crc  matched " + crcCalculated);
						Logger.getInstance().appendLog( "updating the firmware local cache " + firmware_version );
						Log.w( "BleScannerService : ", "updating the firmware local cache " + firmware_version );
						updateLatestFirmwareFile(firmwareBinary, firmware_version, firmware_crc);
						startConnectingDevice();
					} else {
						Log.w( TAG, "Crc din't matched" + Integer.toHexString(crcCalculated));
						isConnecting = false;
					}
				} catch (Exception e) {
					Log.w( TAG, "exception " + e.getMessage() );
					isConnecting = false;
					e.printStackTrace();
				}
			} else {
				Log.w( TAG, "Firmware file length is different then expected" );
				Logger.getInstance().appendLog( "Firmware file length is different then expected" );
				isConnecting = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Any failed server request ends the cycle before connecting, so isConnected stops blocking
	 * the next scan.
	 */
	@Override
	public void onTaskError(int request_code, ServiceResponse error) {
		Log.w( TAG, "Error in communication server for (request_code)--> " + request_code );
		Logger.getInstance().appendLog( "Error in communication server for (request_code)--> " + request_code );

		isConnecting = false;
	}
}
