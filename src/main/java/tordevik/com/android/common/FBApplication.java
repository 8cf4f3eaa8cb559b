/*
 * Runs the app-wide Bluetooth LE session with one peripheral. It schedules scans for the known
 * device and connects, then mFbCommListener drives a fixed chain of requests: time sync, firmware
 * version, an optional firmware download and chunked upload, battery level, the unsent record
 * bitmap and the hourly summaries. The chain ends when the peripheral reports its last hour and
 * the link is dropped. mState, mActiveDevice and the firmware counters are shared by the scan
 * callbacks, the protocol listener and the timeout runnables posted on mHandler. Each request goes
 * out through a callWith... helper that arms a timeout; the next callback cancels it or arms the
 * next one, and a timeout that fires tears the link down. After every disconnect a new scan is
 * scheduled, and other components can borrow the scanner, which suspends this cycle until they
 * release it.
 */
package tordevik.com.android.common;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import android.util.Log;

import com.tordevik.android.lib.ble.bluetooth.BluetoothLeScan;
import com.tordevik.android.lib.ble.bluetooth.DefaultBluetoothLeScanListener;
import com.tordevik.android.lib.ble.le50.ScanRecord;
import com.tordevik.android.lib.ble.le50.ScanResult;
import com.tordevik.android.lib.ble.model.HourlyData;
import com.tordevik.android.lib.ble.protocol.AcpPacketType;
import com.tordevik.android.lib.ble.protocol.ByteBuf;
import com.tordevik.android.lib.ble.protocol.ByteBufReader;
import com.tordevik.android.lib.ble.protocol.CrcCalc;
import com.tordevik.android.lib.ble.protocol.TordeVikComm;
import com.tordevik.android.lib.ble.util.FileLog;
import com.tordevik.android.lib.ble.util.Strings;
import com.tordevik.android.lib.svc.FileSendService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;

import tordevik.com.android.R;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.Comet;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.localdata.LocalData;
import tordevik.com.android.localdata.LocalDataV2;
import tordevik.com.android.managers.NetworkManager;
import tordevik.com.android.utils.BluetoothAddress;

import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also supplies the WorkManager configuration and lazily created analytics trackers; sInstance
 * makes the single instance reachable statically.
 */
public class FBApplication extends Application implements Configuration.Provider {
    static final String TAG = FBApplication.class.getSimpleName();

    /**
     * When true, scanner ownership and scan scheduling are logged verbosely.
     */
    static final boolean V = true;

    public static final String EVT_BT_DISABLED = "bt.disabled";

    /**
     * All in milliseconds. STARTUP_SCAN_DELAY is used after the UI resumes or Bluetooth is
     * enabled, and SCAN_PERIOD is handed to the scanner as its scan length. The two intervals are
     * rescan delays for a visible or a hidden UI.
     */
    private static final long STARTUP_SCAN_DELAY = 1000;
    private static final long SCAN_PERIOD = 5000;
    private static final long SCAN_INTERVAL_WHEN_ACTIVE = 30 * 1000;
    private static final long SCAN_INTERVAL_WHEN_HIDDEN = 10 * 60 * 1000;
    /**
     * scheduleScanIn counts requests made with the hidden interval and stops scheduling once the
     * count reaches this value; onUIPause resets the count.
     */
    private static final int MAX_BACKGROUND_SCANS = 3;

    /**
     * Number of extra time-sync attempts allowed after the first one times out; with 1, a second
     * timeout ends the connection.
     */
    private static final int MAX_TIME_SYNC_TRY = 1;

    /**
     * Assigned in the constructor, so get() returns the instance even before onCreate runs.
     */
    private static FBApplication sInstance;

    private TordeVikComm mFbComm;
    private BluetoothLeScan mBleScan;

    /**
     * Cleared once time sync succeeds; while it is true, writeBufferData skips saving data from
     * the device equal to lastActiveDevice.
     */
    public static boolean isInBackground = false;

    /**
     * Address of the device whose time sync last succeeded; empty until then.
     */
    public static String lastActiveDevice = "";

    /**
     * If true, callbacks from the peripheral are ignored.
     */
    private boolean ignore;

    /**
     * True while hourly records are streaming. On a visible UI it makes the post-disconnect rescan
     * use 1 s instead of the active interval, and it makes a response timeout broadcast an extra
     * "done".
     */
    private boolean isFetching;

    /**
     * Set by forceSync when a session is in progress, so onGattDisconnected rescans after 100 ms
     * without the "done" broadcast; cleared there.
     */
    private boolean reSync;

    /**
     * Set true only when every time-sync attempt has timed out; reset whenever a new attempt
     * starts.
     */
    private boolean isTimeSynFail = false;
    /**
     * FirmWare upgrade
     */
    private boolean firmwareRequired;
    /**
     * Firmware image fetched from the server; only an image of exactly 128 KiB whose CRC matches
     * sets firmwareRequired.
     */
    private byte[] firmwareBinary;
    /**
     * Chunked upload cursor. ptr is the offset of the next chunk to send, and prePktLen is the
     * length of the chunk just sent, used to rewind on retry. packetsLeft counts chunks not yet
     * sent, and pktRetryLeft counts retries left for the whole upload, reset only when the file is
     * opened.
     */
    private int ptr;
    private int prePktLen;
    private int packetsLeft;
    private int pktRetryLeft = 15;
    /**
     * CRC read from preferences when a download is checked, later passed along with the burn
     * command.
     */
    private int crcExpected;
    /**
     * Time-sync retries already used in this connection; reset when services are discovered.
     */
    private int currentTimeSyncTry = 0;

    /**
     * We use a weak reference so that we don't hold on to an Activity reference.  Instead, any
     * acquirer of the scanner is responsible for releasing the scanner no longer needed.
     */
    private WeakReference<Object> mScannerOwner = null;
    /**
     * Cleared when the scanner reports no BLE or Bluetooth support, and nothing here sets it back;
     * while false, scheduleScanIn and mDoScan never start a scan.
     */
    private boolean mBleSupported = true;
    /**
     * Holds Bluetooth ids rather than MAC addresses, converted with BluetoothAddress when
     * compared. onBluetoothEnabled and forceSync replace the list with a single entry, and only
     * the first entry is scanned for.
     */
    private final ArrayList<String> mKnownDevices = new ArrayList<String>();

    /**
     * Set by onUIResume and onUIPause; chooses between the fast and slow rescan delays.
     */
    private boolean mAppVisible = false;
    private int mBackgroundScanCount = 0;
    /**
     * Limits the EVT_BT_DISABLED broadcast to once, until Bluetooth is reported enabled or a sync
     * is forced.
     */
    private boolean mPromptedAboutBluetoothAdapter = false;
    /**
     * Device of the current session, set once a connection attempt starts and cleared on
     * disconnect or failure; while non-null, scheduleScanIn schedules nothing.
     */
    private BluetoothDevice mActiveDevice = null;
    /**
     * Last battery level seen; it starts at 0, so a first reading of 0 is not uploaded.
     */
    private int batteryStatus;
    public boolean needRefresh = false;
    public boolean wasInExceptionStatus;
    public NetworkManager networkManager;

    /**
     * Set true by the activity transition timer 2 s after it starts, unless
     * stopActivityTransitionTimer runs first.
     */
    public boolean wasInBackground;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Stage of the current connection; several protocol callbacks check it and return early when
     * it does not match, which drops stale or out-of-order callbacks.
     */
    private BleState mState = BleState.START;

    /**
     * Android creates one Application object per process, and publishing it here lets static
     * helpers reach it.
     */
    public FBApplication() {
        sInstance = this;
    }

    public static FBApplication get() {
        return sInstance;
    }

    /**
     * False both before the instance exists and while the UI is paused.
     */
    public static boolean isAppVisible() {
        return sInstance != null && sInstance.mAppVisible;
    }

    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Stages advance in order: START, then FOUND in connectTo, CONNECTED, SERVICES_FOUND,
     * TIMESYNC_REQ and TIMESYNC_SUCCESS, then FIRMWARE_UPDATE when the versions differ; a
     * disconnect returns it to START.
     */
    private enum BleState {
        START,
        /* Found a device yet to be connecting */
        FOUND,
        /* Connected to the device */
        CONNECTED,
        /* Services found */
        SERVICES_FOUND,
        TIMESYNC_REQ,
        TIMESYNC_SUCCESS,
        FIRMWARE_UPDATE,
        FIRMWARE_UPDATING,
        FETCHING,
        DISCONNECT
    }

    /**
     * Sent as a global broadcast; progress runs from 0 to 100.
     */
    private void sendUploadBroadCast(int progress) {
        Intent fwUpdateIntent = new Intent("ACTION_PROGRESS_FIRMWARE");
        fwUpdateIntent.putExtra("progress", progress);
        getApplicationContext().sendBroadcast(fwUpdateIntent);
    }

    private void sendSyncBroadcast(String msg) {
        // Broadcasts msg as sync status text, unless the active device is not the first known
        // device, in which case it disconnects instead. disconnect clears mActiveDevice before
        // calling back here with "done", so that nested call does broadcast. With no known device,
        // myMac stays empty and any active device is disconnected.
        String myMac = "";
        if (mKnownDevices.size() > 0) {
            myMac = BluetoothAddress.toMacAddress(mKnownDevices.get(0));
        }
        if (mActiveDevice != null) {
            if (!mActiveDevice.getAddress().equalsIgnoreCase(myMac)) {
                disconnect();
                return;
            }
        }
        Log.v(TAG, "sending broadcast " + msg);
        Intent syncTextBroadcast = new Intent("ACTION_UPDATE_SYNC_TEXT");
        syncTextBroadcast.putExtra("msg", msg);
        getApplicationContext().sendBroadcast(syncTextBroadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        // The fragments hand state on through CommonFragmentContainer from the leaving fragment's
        // onDestroyView to the next one's onCreateView: the order of the support library's manager.
        androidx.fragment.app.FragmentManager.enableNewStateManager(false);
        createNotificationChannels();
        // Initialize the fb communication protocol and the scanner
        mFbComm = new TordeVikComm(this, "TordeVik");
        mFbComm.setListener(mFbCommListener);
        LocalData.get().init(this);
        LocalDataV2.get().init(this);
        Constants.access_token = AppSharedPreferences.getAccessToken(this);
        networkManager = NetworkManager.getInstance(this);
        mBleScan = new BluetoothLeScan(this, mScanListener);
        mBleScan.setScanPeriod(SCAN_PERIOD);
        mBleScan.initialize();
        // The application itself is the default owner; scheduleScanIn and mDoScan act only while
        // this holds.
        mScannerOwner = new WeakReference<Object>(this);
        // The previous default handler is kept so mExceptionHandler can pass each crash on after
        // writing its log.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mExceptionHandler);
        Intercom.initialize(this, Constants.INTERCOM_API_KEY, Constants.INTERCOM_APP_ID);

        // Starts the upload service at launch; onGattDisconnected calls this again after every
        // connection.
        startFileUploadService();
    }

    /**
     * WorkManager starts on demand with this configuration (AllDaySyncUtils).
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /**
     * The channels FirebaseMessageReceiverService and AllDaySyncService post to.
     */
    private void createNotificationChannels() {
        // Notification channels exist only from API 26; creating a channel whose id already exists
        // does not duplicate it, so this can run at every launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("tordevik.com.android.GENERAL_NOTIFICATION_ID",
                    "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel("tordevik.com.android.ALL_DAY_SYNC_NOTIFICATION_ID",
                    "All-day Sync", NotificationManager.IMPORTANCE_LOW));
        }
    }

    public void startFileUploadService() {
        // Skipped while FileSendService reports that it is running.
        if (!FileSendService.isRunning()) {
            String host = Constants.getFileHost(this);
            String user_id = AppSharedPreferences.getUserID(this);
            // A user id that is null or not a number leaves 0 in the extra; the parse error is
            // only printed.
            int user_id_int = 0;
            try {
                user_id_int = Integer.parseInt(user_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            startService(new Intent(this, FileSendService.class).putExtra("host", host).putExtra("port", getResources().getInteger(R.integer.socket_server_port)).putExtra("user_id", user_id_int));
        }
    }

    /**
     * Returns a BLE scanner to play with, if not in use already. An acquired scanner *must* be
     * released with {@link #releaseBleScanner(Object)} or it can't be used by others.  Callers
     * <em>will</em> have to handle the case when scanning isn't possible.
     */
    public BluetoothLeScan acquireBleScanner(Object acquirer) {
        // Acquiring succeeds when the application owns the scanner or the previous owner has been
        // garbage-collected. The new owner gets the scanner with scanning stopped, the peripheral
        // disconnected and no scan pending.
        if (mScannerOwner.get() == this || mScannerOwner.get() == null) {
            if (V) Log.v(TAG, "Scanner being acquired by " + acquirer);
            mScannerOwner = new WeakReference<Object>(acquirer);
            mBleScan.stop();
            mFbComm.disconnect();
            mHandler.removeCallbacks(mDoScan);
            return mBleScan;
        } else if (mScannerOwner.get() == acquirer) {
            if (V) Log.v(TAG, "Existing acquirer is asking for the scanner again.");
            return mBleScan;
        } else {
            if (V) Log.v(TAG, "Scanner is currently in use by " + acquirer + ". Come back later");
            return null;
        }
    }

    /**
     * Ownership returns to the application whatever acquirer is passed; the argument is only
     * logged.
     */
    public void releaseBleScanner(Object acquirer) {
        if (V) Log.v(TAG, "BLE scanner being released by " + acquirer);
        mScannerOwner = new WeakReference<Object>(this);
        // Restores this class's listener and device filter, which a borrower could have replaced,
        // and stops any scan; the scan cycle resumes only on the next scheduleScanIn call.
        mBleScan.setListener(mScanListener).setDeviceFilter(mDeviceFilter).stop();
    }

    /**
     * Accesses the communication protocol.  A user of this class <em>should not</em> set the
     * listener!  Doing so would break the communication with the peripheral.
     */
    public TordeVikComm getFBComm() {
        return mFbComm;
    }

    /**
     * Returns the shared comet manager.
     */
    public Comet get_cometManager() {
        return Comet.getInstance();
    }

    /**
     * Returns whether callbacks from the peripheral are currently ignored.
     */
    public boolean getIgnoreFlag() {
        return ignore;
    }

    public void setIgnoreFlag(boolean ignore) {
        this.ignore = ignore;
    }

    /**
     * Called when the application is being shown to the user
     */
    public void onUIResume() {
        // Scans shortly after becoming visible; scheduleScanIn still skips this while another
        // owner holds the scanner or a device is active.
        mAppVisible = true;
        scheduleScanIn(STARTUP_SCAN_DELAY);
    }

    /**
     * Called when the application is paused.
     */
    public void onUIPause() {
        mAppVisible = false;
        // Resetting the count renews the background scan budget each time the UI goes away. This
        // call counts as 1, so one more hidden-interval rescan follows and the third request is
        // refused.
        mBackgroundScanCount = 0;
        scheduleScanIn(SCAN_INTERVAL_WHEN_HIDDEN);
    }

    /**
     * Called when the Bluetooth adapter has been enabled or disabled.
     */
    public void onBluetoothEnabled(boolean enabled, String bluetoothId) {
        // The enabled flag is not read; the known list is replaced with the given id in either
        // case.
        mKnownDevices.clear();
        mKnownDevices.add(bluetoothId);
        mPromptedAboutBluetoothAdapter = false;
        scheduleScanIn(STARTUP_SCAN_DELAY);
    }

    /**
     * Forces a sync of the fit-bark, meaning, see if there are unsent records waiting for me.
     */
    public void forceSync(String bluetoothId) {
        FileLog.getInstance().appendLog("ForceSync called mState -->" + mState);
        // When idle, a scan is scheduled in 100 ms. Otherwise the stage is forced to START, so
        // callbacks that check it drop late answers from the old session. reSync makes
        // onGattDisconnected rescan after 100 ms, and the link is dropped.
        if (mState == BleState.START) {
            mKnownDevices.clear();
            mKnownDevices.add(bluetoothId);
            mPromptedAboutBluetoothAdapter = false;
            scheduleScanIn(100);
        } else {
            mState = BleState.START;
            reSync = true;
            mKnownDevices.clear();
            mKnownDevices.add(bluetoothId);
            cancelCommunicationTimeout();
            disconnect();
        }
    }

    /**
     * The result of the battery upload, request code 41, is not used.
     */
    private final AsyncTaskCompleteListener mBatteryListner = new AsyncTaskCompleteListener() {

        @Override
        public void onTaskCompleted(int requestCode, List response) {

        }

        @Override
        public void onTaskError(int requestCode, ServiceResponse response) {
        }
    };
    /**
     * Handles firmware downloads started in onFirmwareVersionResult: request code 38 for most
     * versions, and 62 when the device reports version 0.6.0.
     */
    private final AsyncTaskCompleteListener mFirmwareDownloadListner = new AsyncTaskCompleteListener() {
        @Override
        public void onTaskCompleted(int requestCode, List response) {
            switch (requestCode) {
                case 38:
                    ServiceResponse s = (ServiceResponse) response.get(0);
                    firmwareBinary = (byte[]) s.get_extras();
                    // Only an image of exactly 131072 bytes is checked; any other length leaves
                    // firmwareRequired false.
                    if (firmwareBinary.length == 1024 * 128) {
                        Log.v(TAG, "downloaded firmware bin of length" + firmwareBinary.length);
                        try {
                            int crcCalculated = CrcCalc.calc(firmwareBinary);
                            // Integer.decode accepts the stored CRC in decimal, or in hex with a
                            // 0x or # prefix. A null or malformed value throws into the catch,
                            // which leaves firmwareRequired false.
                            crcExpected = Integer.decode(AppSharedPreferences.getFirmwareCrc(getApplicationContext()));
                            if (crcCalculated != crcExpected) {
                                Log.w(TAG, "Crc din't matched" + Integer.toHexString(crcCalculated));
                                // This break leaves the switch, so a mismatch keeps
                                // firmwareRequired false.
                                break;
                            }
                            Log.w(TAG, "Crc  matched " + (crcCalculated));
                            // The session continues with the battery request; the next
                            // onGattDisconnected sees this flag and shows the firmware dialog.
                            firmwareRequired = true;
                        } catch (Exception e) {
                            Log.w(TAG, "exception " + e.getMessage());
                            e.printStackTrace();
                        }

                    } else {
                        Log.w(TAG, "Firmware file length is different then expected");
                    }
                    break;

                case 62:
                    ServiceResponse s2 = (ServiceResponse) response.get(0);
                    firmwareBinary = (byte[]) s2.get_extras();
                    if (firmwareBinary.length == 1024 * 128) {
                        Log.v(TAG, "downloaded firmware bin of length" + firmwareBinary.length);
                        try {
                            int crcCalculated = CrcCalc.calc(firmwareBinary);
                            crcExpected = Integer.decode(AppSharedPreferences.getFirmwareCrc(getApplicationContext()));
                            if (crcCalculated != crcExpected) {
                                Log.w(TAG, "Crc din't matched" + Integer.toHexString(crcCalculated));
                                break;
                            }
                            Log.w(TAG, "Crc  matched " + (crcCalculated));
                            firmwareRequired = true;
                            // Here the session ends at once: the response timeout armed when the
                            // download started is cancelled and the link is dropped, so
                            // onGattDisconnected shows the firmware dialog.
                            cancelTimeout();
                            disconnect();
                        } catch (Exception e) {
                            Log.w(TAG, "exception " + e.getMessage());
                            e.printStackTrace();
                        }

                    } else {
                        Log.w(TAG, "Firmware file length is different then expected");
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onTaskError(int requestCode, ServiceResponse response_status) {
            // A failed download is only logged. For code 62, the pending response timeout later
            // disconnects; for code 38, the session carries on with the battery level.
            Log.w(TAG, "Not able to download the latest firmware from the server");
        }
    };
    /**
     * Schedules a scan after the given delay.
     *
     * @param delay delay in milliseconds before the scan starts
     */
    private void scheduleScanIn(long delay) {
        // Don't scan if we've been in the background for too long.
        if (delay == SCAN_INTERVAL_WHEN_HIDDEN && (++mBackgroundScanCount) >= MAX_BACKGROUND_SCANS) {
            // Reached on the third hidden-interval request since the last onUIPause. Any pending
            // scan is dropped, and nothing is scheduled until a request with another delay
            // arrives.
            if (V) Log.v(TAG, "Been in the background for a while, shutting down");
            mHandler.removeCallbacks(mDoScan);
            return;
        }

        // No scan while someone else holds the scanner, BLE is unsupported, or a device is
        // connecting or connected.
        if (mScannerOwner.get() != this || mBleSupported == false || mActiveDevice != null) return;

        if (V) Log.v(TAG, "Scheduling scan in " + delay + " ms");
        // Removing first keeps at most one mDoScan pending, so a new request replaces the earlier
        // delay.
        mHandler.removeCallbacks(mDoScan);
        mHandler.postDelayed(mDoScan, delay);
    }

    /**
     * Returns a list of known devices we _should_ be scanning for.
     */
    private List<String> getKnownDeviceList() {
        // Maps each stored device id for the current access token to a MAC address; if the lookup
        // throws, the addresses converted so far are returned.
        ArrayList<String> list = new ArrayList<String>();
        String token = AppSharedPreferences.getAccessToken(FBApplication.this);
        if (token != null) {
            try {
                List<String> ids = LocalData.get().getDeviceIdsFor(token);
                for (String id : ids) {
                    list.add(BluetoothAddress.toMacAddress(id));
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
        return list;
    }

    private final BluetoothLeScan.DeviceFilter mDeviceFilter = new BluetoothLeScan.DeviceFilter() {
        @Override
        public boolean isDeviceOfInterest(BluetoothDevice device, ScanRecord record) {
            // Compares the device address with each known id converted to a MAC, ignoring case;
            // the scan record is not consulted.
            if (device != null) {
                final String addr = device.getAddress();
                for (String id : mKnownDevices) {
                    if (BluetoothAddress.toMacAddress(id).equalsIgnoreCase(addr)) {
                        return true;
                    }
                }
            }
            return false;
        }
    };

    private final BluetoothLeScan.Listener mScanListener = new DefaultBluetoothLeScanListener() {

        @Override
        public void onScanStart() {
            Log.v(TAG, "BLE scan started");
            FileLog.getInstance().appendLog("BLE scan started");
        }

        @Override
        public void onScanStop() {
            Log.v(TAG, "BLE scan stopped");
            FileLog.getInstance().appendLog("BLE scan stopped");
        }

        @Override
        public void onBleNotSupported() {
            Log.w(TAG, "onBleNotSupported()");
            // Without BLE support, the pending scan is dropped and no later scan is started by
            // this class.
            mHandler.removeCallbacks(mDoScan);
            mBleSupported = false;
        }

        @Override
        public void onBluetoothNotSupported() {
            Log.w(TAG, "onBluetoothNotSupported()");
            mHandler.removeCallbacks(mDoScan);
            mBleSupported = false;
        }

        @Override
        public void onBluetoothAdapterNotEnabled() {
            Log.w(TAG, "onBluetoothAdapterNotEnabled()");
            // Only the first report after mPromptedAboutBluetoothAdapter is reset reaches the UI.
            if (mPromptedAboutBluetoothAdapter == false) {
                LocalBroadcastManager.getInstance(FBApplication.this).sendBroadcast(new Intent(EVT_BT_DISABLED));
                mPromptedAboutBluetoothAdapter = true;
            }
        }

        @Override
        public void onScanResults(Map<String, ScanResult> results) {
            Log.v(TAG, "scan result count" + results.values().size());
            FileLog.getInstance().appendLog("scan result count" + results.values().size());
            final Collection<ScanResult> ss = results.values();
            // closest ends up as the last result, in iteration order, whose converted id is in
            // mKnownDevices; RSSI is logged but not compared.
            ScanResult closest = null;
            for (ScanResult s : ss) {
                final BluetoothDevice device = s.getDevice();
                // The address is converted to an id because mKnownDevices stores ids; myMac is the
                // round trip back to a MAC, used only in the log.
                String bleId = BluetoothAddress.toBluetoothId(device.getAddress());
                String myMac = BluetoothAddress.toMacAddress(bleId);
                Log.v(TAG, "mac=" + device.getAddress() + " id=" + bleId + " back=" + myMac);
                if (mKnownDevices.contains(bleId)) {
                    closest = s;
                }
            }

            if (closest != null) {
                BluetoothDevice device = closest.getDevice();
                Log.v(TAG, "Closest=" + closest.getDevice().getAddress() + " rssi=" + closest.getRssi());
                final BluetoothDevice _device = device;
                // Connecting is posted to mHandler and re-checks mState there, so a result
                // arriving after another session has begun does not start a second connection.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mState == BleState.START)
                            connectTo(_device);
                    }
                });
            } else {
                // No match: rescan after 1 s while visible, or after the hidden interval, which
                // counts against the background scan budget.
                long delay = 1000;
                if (mAppVisible == false) {
                    delay = SCAN_INTERVAL_WHEN_HIDDEN;
                }
                scheduleScanIn(delay);
                Log.v(TAG, "Didn't find a device");
                sendSyncBroadcast("done");
            }
        }
    };

    private final Runnable mDoScan = new Runnable() {
        @Override
        public void run() {
            // A borrowed scanner or a scan already running makes this a no-op; the next
            // scheduleScanIn call posts it again.
            if (mScannerOwner.get() == FBApplication.this && mBleSupported) {
                if (mBleScan.isScanning()) return;
                if (!mKnownDevices.isEmpty()) {
                    String myMac = BluetoothAddress.toMacAddress(mKnownDevices.get(0));
                    // Only the first known device is scanned for; the scan length was set to
                    // SCAN_PERIOD in onCreate, and results arrive in mScanListener.
                    mBleScan.start(myMac);
                    sendSyncBroadcast("searching");
                    Log.v(TAG, "doScan: scan for " + mKnownDevices.get(0));
                    FileLog.getInstance().appendLog("doScan: scan for " + mKnownDevices.get(0));
                } else {
                    Log.v(TAG, "doScan: No known devices to scan for.");
                    FileLog.getInstance().appendLog("doScan: No known devices to scan for.");
                }
            }
        }
    };

    /**
     * Broadcasts a request to show the firmware update dialog.
     */
    public void showFirmwareDlg() {
        Intent fwUpdateIntent = new Intent("ACTION_UPDATE_FIRMWARE");
        fwUpdateIntent.putExtra("status", "start");
        getApplicationContext().sendBroadcast(fwUpdateIntent);
    }

    /**
     * onFirmwareVersionResult starts the upload straight away when this flag is true and the
     * versions differ.
     */
    public void setFirmwareUpdate(boolean isFirmwareUpdate) {
        this.firmwareRequired = isFirmwareUpdate;
    }

    public void startFirmwareUpload() {
        // Drops any response timeout left from the download, then opens the file on the peripheral
        // under a 10 s timeout; onFileOpenedSuccess answers it.
        cancelTimeout();
        Log.v(TAG, "openFirmwareFile");
        callWithTimeout(new Runnable() {
            @Override
            public void run() {
                mFbComm.openFirmwareFile();
            }
        }, 10000);
    }

    /**
     * Ceiling division of the image length by the MTU. For example, 131072 bytes with an MTU of 20
     * gives (131072 + 19) / 20 = 6554 packets. Returns -1 when no image is loaded.
     */
    private int getTotalPackets() {
        if (firmwareBinary == null) {
            return -1;
        }

        return (firmwareBinary.length + mFbComm.getmMaxMtu() - 1) / mFbComm.getmMaxMtu();
    }

    /**
     * Guards the connection phase: armed by connectTo and again on GATT connect, and cancelled
     * once services are found.
     */
    private final Runnable mCommunicationTimeout = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "Communication timeout current State -->" + String.valueOf(mState));
            FileLog.getInstance().appendLog("Communication timeout current State -->" + String.valueOf(mState));
            switch (mState) {
                // Stuck before a GATT connection: forget the device and rescan, after 100 ms if
                // visible or after the hidden interval if not.
                case START:
                case FOUND:
                    mState = BleState.START;
                    mActiveDevice = null;
                    if (mAppVisible) {
                        scheduleScanIn(100);
                    } else {
                        scheduleScanIn(SCAN_INTERVAL_WHEN_HIDDEN);
                    }
                    break;
                // Once connected, the link is dropped instead, and onGattDisconnected schedules
                // the rescan.
                case CONNECTED:
                case SERVICES_FOUND:
                    disconnect();
                    break;
                default:
                    disconnect();
                    break;
            }
        }
    };

    /**
     * General timeout for any request sent through callWithTimeout. It always broadcasts a
     * firmware "fail" status, whichever request was pending, and then disconnects. While fetching,
     * a "done" status is broadcast first as well.
     */
    private final Runnable mResponseTimeout = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "*** Operation timed out");
            FileLog.getInstance().appendLog("*** Operation timed out ***");
            Intent fwUpdateIntent = new Intent("ACTION_UPDATE_FIRMWARE");
            fwUpdateIntent.putExtra("status", "fail");
            getApplicationContext().sendBroadcast(fwUpdateIntent);
            if (isFetching) {
                sendSyncBroadcast("done");
                disconnect();
            } else {
                disconnect();
            }
        }
    };


    /**
     * Fires when a firmware chunk is not acknowledged within 5 s. It rewinds ptr and packetsLeft
     * by one chunk and the protocol's packet id by one, then calls onFilePartUploaded to resend
     * the same bytes. Example: after sending bytes 40 to 59 with an MTU of 20, ptr is 60 and
     * prePktLen is 20, so ptr returns to 40. Once the 15 retries shared by the whole upload are
     * spent, a "fail" status is broadcast and the link is dropped.
     */
    private final Runnable mFirmwareTimeout = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "Firmware packet failed");
            if (pktRetryLeft > 0) {
                packetsLeft++;
                ptr = ptr - prePktLen;
                pktRetryLeft--;
                mFbComm.decrementPacketId();
                mFbCommListener.onFilePartUploaded();
            } else {
                Log.w(TAG, "Firmware update failed more than 15 times");
                Intent fwUpdateIntent = new Intent("ACTION_UPDATE_FIRMWARE");
                fwUpdateIntent.putExtra("status", "fail");
                getApplicationContext().sendBroadcast(fwUpdateIntent);
                disconnect();
            }
        }
    };

    /**
     * With MAX_TIME_SYNC_TRY at 1, the first timeout retries once after 100 ms under a new 3 s
     * timeout, and mState stays TIMESYNC_REQ from the first attempt. A second timeout marks the
     * sync failed and closes the protocol link directly, without the "done" broadcast that
     * disconnect() sends.
     */
    private final Runnable mTimeSyncTimeout = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "Timesync Time out");
            FileLog.getInstance().appendLog("Timesync timeout");
            if (currentTimeSyncTry < MAX_TIME_SYNC_TRY) {
                currentTimeSyncTry++;
                isTimeSynFail = false;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(TAG, "send timeSync");
                        callWithTimeSyncTimeout(new Runnable() {
                            @Override
                            public void run() {
                                mFbComm.sendTimeSync();
                            }
                        }, 3000);
                    }
                }, 100);
            } else {
                isTimeSynFail = true;
                mFbComm.disconnect();
                mActiveDevice = null;
            }
        }
    };

    /**
     * Created while the Application object is constructed on the main thread, so every scan,
     * timeout and retry posted here runs on the main looper.
     */
    private final Handler mHandler = new Handler();

    /**
     * Receives each response from the peripheral and advances the session one request at a time;
     * mFileBuffer collects the bytes to be written for the device.
     */
    private final TordeVikComm.Listener mFbCommListener = new TordeVikComm.Listener() {
        private final ByteBuf mFileBuffer = new ByteBuf();

        @Override
        public String getMsg() {
            return "TordeVik";
        }

        @Override
        public void onGattConnected() {
            // Only a connection started by connectTo, in state FOUND, is accepted; the
            // communication timeout is re-armed to cover service discovery.
            if (mState != BleState.FOUND) {
                Log.e(TAG, "Wrong state identified in onGattConnected() -->" + mState.name());
                FileLog.getInstance().appendLog("Wrong state identified in onGattConnected() -->" + mState.name());
                return;
            }
            startCommunicationTimeout();
            mState = BleState.CONNECTED;
            Log.v(TAG, "onGattConnected()");
            sendSyncBroadcast(" is here!");
            FileLog.getInstance().appendLog("onGattConnected() to " + mActiveDevice.getAddress());
        }

        @Override
        public void onServicesDiscovered() {
            Log.e(TAG, "onServicesDiscovered()");
            if (mState != BleState.CONNECTED) {
                Log.e(TAG, "Wrong state identified in onServicesDiscovered() -->" + mState.name());
                FileLog.getInstance().appendLog("Wrong state identified in onServicesDiscovered() -->" + mState.name());
                return;
            }
            // Finding the services ends the connection phase. Time sync is the first request, and
            // mState moves to TIMESYNC_REQ inside the runnable, just before the request goes out.
            mState = BleState.SERVICES_FOUND;
            cancelCommunicationTimeout();
            currentTimeSyncTry = 0;
            sendSyncBroadcast(" is here! Connecting...");
            mFileBuffer.clear();
            isTimeSynFail = false;
            Log.v(TAG, "send timeSync");
            FileLog.getInstance().appendLog("send timeSync");
            callWithTimeSyncTimeout(new Runnable() {
                @Override
                public void run() {
                    mState = BleState.TIMESYNC_REQ;
                    mFbComm.sendTimeSync();
                }
            }, 3000);
        }

        @Override
        public void onGattDisconnected() {
            // Every disconnect resets the stage and restarts the file upload service, then either
            // shows the pending firmware dialog or schedules the next scan.
            mState = BleState.START;
            Log.v(TAG, "onGattDisconnected()");
            startFileUploadService();
            FileLog.getInstance().appendLog("----------------- Disconnected -------------- ");
            mActiveDevice = null;
            // A verified firmware image turns this disconnect into the update prompt: the flag is
            // cleared and no rescan is scheduled here.
            if (firmwareRequired == true) {
                showFirmwareDlg();
                firmwareRequired = false;
            } else {
                if (mAppVisible) {
                }
                // Delay choice: hidden gives 10 min; visible after fetching gives 1 s; visible
                // otherwise gives 30 s. A forced resync overrides them all with 100 ms and
                // suppresses the "done" broadcast. Example: forceSync while visible sets reSync,
                // so the scan runs 100 ms later.
                long delay;
                if (mAppVisible == false) {
                    delay = SCAN_INTERVAL_WHEN_HIDDEN;
                } else {
                    if (isFetching) {
                        isFetching = false;
                        delay = 1000;
                    } else {
                        delay = SCAN_INTERVAL_WHEN_ACTIVE;
                    }
                }
                if (reSync) {
                    delay = 100;
                    reSync = false;
                }
                if (delay != 100)
                    sendSyncBroadcast("done");
                scheduleScanIn(delay);
            }
        }

        @Override
        public void onException(Throwable ex) {
            // Errors are only logged, and not even that while callbacks are ignored.
            if (ignore) return;

            Log.v(TAG, "onException()");
            Log.e(TAG, ex.getMessage(), ex);
        }

        @Override
        public void onPacketReceiveFailed(AcpPacketType packetType) {
            if (ignore) return;

            Log.v(TAG, "onPacketReceiveFailed(): type=" + packetType);
        }

        /**
         * Time synch'ed with tordevik
         */
        @Override
        public void onTimeSyncResult(boolean success) {
            // A result arriving outside TIMESYNC_REQ, such as one after forceSync reset the stage,
            // is ignored; the success flag itself does not change the path taken.
            if (mState != BleState.TIMESYNC_REQ) {
                return;
            }
            // Records this device as the last active one and clears the background flag that
            // writeBufferData checks before saving.
            isInBackground = false;
            lastActiveDevice = mActiveDevice.getAddress();
            mState = BleState.TIMESYNC_SUCCESS;
            Log.v(TAG, "onTimeSyncResult(): success=" + success);
            FileLog.getInstance().appendLog("Timesync success");
            isFetching = false;
            cancelTimesyncTimeout();
            sendSyncBroadcast(" is here! Connected.");
            Log.v(TAG, "requestFirmwareVersion");
            // Next in the chain is the firmware version, under a 5 s response timeout.
            callWithTimeout(new Runnable() {
                @Override
                public void run() {
                    FileLog.getInstance().appendLog("Request Firmware Version");
                    mFbComm.requestFirmwareVersion();
                }
            }, 5000);

        }

        @Override
        public void onSyncDoneResponse() {
            Log.v(TAG, "onSyncDoneResponse()");
        }

        @Override
        public void onRebootResponse() {
            Log.v(TAG, "onRebootResponse()");
        }

        @Override
        public void onBatteryLevelResult(byte batteryLevel) {
            Log.v(TAG, "onBatteryLevelResult(): level=" + batteryLevel);
            if (ignore) return;
            FileLog.getInstance().appendLog("Battery Level result " + batteryLevel);
            // Uploads only a changed, non-negative level, under request code 41; the byte is
            // compared with the int by value, so a negative reading is never sent.
            if (batteryLevel != batteryStatus && batteryLevel >= 0) {


                String dogId = "" + AppSharedPreferences.getCurrentDog(getApplicationContext());
                Api.get(getApplicationContext()).updateBatteryLevel(AppSharedPreferences.getAccessToken(getApplicationContext()), dogId, batteryLevel, mBatteryListner, 41);
            }
            batteryStatus = batteryLevel;
            // The chain continues with the unsent record bitmap whether or not anything was
            // uploaded.
            doRequestUnsentBitmap();
        }

        @Override
        public void onFirmwareVersionResult(String version) {
            // Answers arriving outside TIMESYNC_SUCCESS are ignored.
            if (mState != BleState.TIMESYNC_SUCCESS) {
                return;
            }
            String latest = AppSharedPreferences.getFirmware(getApplicationContext());
            Log.v(TAG, "onFirmwareVersionResult(): version=" + version + " latest on server - " + latest);
            FileLog.getInstance().appendLog("Firmware Version result " + version + " latest on server - " + latest);
            // The server version from preferences is compared as an exact string, so any
            // difference, older or newer, counts as an update.
            if (latest.equals(version) == false) {
                Log.v(TAG, "need a firmware update");
                FileLog.getInstance().appendLog("need a firmware update");
                mState = BleState.FIRMWARE_UPDATE;
                cancelTimeout();
                // With a verified image already loaded, the upload starts at once; otherwise the
                // image is downloaded first.
                if (firmwareRequired == true) {
                    startFirmwareUpload();
                } else {
                    // A device reporting 0.6.0 downloads under code 62, whose handler disconnects
                    // as soon as the image checks out, with a 10 s response timeout as a backstop.
                    // Other versions download under code 38 while the session goes on to the
                    // battery level.
                    if (version.equals("0.6.0")) {
                        Api.get(getApplicationContext()).getFirmwareBin(getApplicationContext(), mFirmwareDownloadListner, latest, 62);
                        mHandler.postDelayed(mResponseTimeout, 10000);

                    } else {
                        Api.get(getApplicationContext()).getFirmwareBin(getApplicationContext(), mFirmwareDownloadListner, latest, 38);
                        callWithTimeout(new Runnable() {
                            @Override
                            public void run() {
                                FileLog.getInstance().appendLog("Request for Battery Level");
                                mFbComm.requestBatteryLevel();
                            }
                        }, 10000);
                    }

                }
            } else {
                // Up to date: any image flagged earlier is discarded, and the chain moves on to
                // the battery level.
                firmwareRequired = false;
                Log.v(TAG, "has Latest firmware");
                FileLog.getInstance().appendLog("has Latest firmware");
                callWithTimeout(new Runnable() {
                    @Override
                    public void run() {
                        FileLog.getInstance().appendLog("Request for Battery Level");
                        mFbComm.requestBatteryLevel();
                    }
                }, 10000);
            }
        }

        @Override
        public void onQuarterHourInvalid(short inQuarterHour) {
            if (ignore) return;

            Log.v(TAG, "onQuarterHourInvalid(): quarter=" + inQuarterHour);
        }

        @Override
        public void onHourIndexInvalid(short rxHourIndex) {
            if (ignore) return;

            Log.v(TAG, "onHourIndexInvalid(): hourIndex=" + rxHourIndex);
        }

        @Override
        public void onUtcTimeInvalid(int utcTime) {
            if (ignore) return;

            Log.v(TAG, "onUtcTimeInvalid(): utcTime=" + utcTime);
        }

        @Override
        public void onFileOpenedSuccess() {
            if (ignore) return;

            // Sets up the upload. Example with an MTU of 20: packetsLeft becomes 6554 and the
            // first chunk is bytes 0 to 19. Progress is broadcast as 0 because packetsLeft is read
            // before it drops to 6553, and ptr then moves to 20.
            if (firmwareBinary != null) {
                // Prepare data to send by calculating various numbers
                ptr = 0;
                packetsLeft = (firmwareBinary.length + mFbComm.getmMaxMtu() - 1) / mFbComm.getmMaxMtu();
                final int pktLen = Math.min(mFbComm.getmMaxMtu(), firmwareBinary.length
                        - ptr);
                // Remove the file open timeout before sending the data to TordeVik
                mHandler.removeCallbacks(mResponseTimeout);
                // Call with the file-data to send
                callWithFirmwareTimeout(new Runnable() {
                    @Override
                    public void run() {
                        // Runs synchronously inside callWithFirmwareTimeout, so ptr still holds
                        // this chunk's offset; ptr is advanced only after that call returns.
                        final byte[] packet = Arrays.copyOfRange(firmwareBinary, ptr, ptr
                                + pktLen);
                        Log.v(TAG, "Uploading the first packet of len " + packet.length);
                        String str = "";
                        for (int i = 0; i < packet.length; i++) {
                            str += " " + Integer.toHexString((0x0f & packet[i]));
                        }
                        Log.v(TAG, "hex code " + str);
                        mFbComm.uploadFirmwareFile(packet);
                    }
                }, 5000);
                // Broadcast the upload progress
                int progress = (int) (100.0 * (getTotalPackets() - packetsLeft) / getTotalPackets());
                sendUploadBroadCast(progress);
                ptr = (ptr + pktLen);
                prePktLen = pktLen;
                packetsLeft--;
                // Retries are granted once per upload, not once per chunk.
                pktRetryLeft = 15;
            } else {
                Log.w(TAG, "No file to upload");
                disconnect();
            }
        }

        @Override
        public void onFilePartUploaded() {
            if (ignore) return;

            // Each acknowledgement sends the next chunk. Continuing the example of 6554 chunks of
            // 20 bytes, the final chunk starts at 131060 and holds only 12 bytes, because pktLen
            // is capped by the bytes remaining.
            if (packetsLeft > 0) {
                final int pktLen = Math.min(mFbComm.getmMaxMtu(), firmwareBinary.length
                        - ptr);
                callWithFirmwareTimeout(new Runnable() {
                    @Override
                    public void run() {
                        if ((ptr + pktLen) == firmwareBinary.length) {
                            Log.v(TAG, "Sending the last packet");

                        }
                        final byte[] packet = Arrays.copyOfRange(firmwareBinary, ptr, ptr
                                + pktLen);
                        Log.v(TAG, "segment packet len " + packet.length);
                        mFbComm.uploadFirmwareFile(packet);
                        Log.v(TAG, "Still " + packetsLeft + " blocks of filedata is pending to send");

                    }
                }, 5000);
                // Broadcast the upload progress
                int progress = (int) (100.0 * (getTotalPackets() - packetsLeft) / getTotalPackets());
                // Uses packetsLeft before the decrement. With 6554 chunks, sending the second
                // chunk reports 100 × (6554 − 6553) / 6554, which truncates to 0.
                sendUploadBroadCast(progress);
                ptr = (ptr + pktLen);
                prePktLen = pktLen;
                packetsLeft--;
            } else {
                // All chunks are acknowledged, so the chunk timeout is dropped and closing the
                // file goes under the general timeout; 100 is broadcast right after the close
                // request is sent.
                mHandler.removeCallbacks(mFirmwareTimeout);
                callWithTimeout(new Runnable() {
                    @Override
                    public void run() {
                        mFbComm.closeFirmwareFile();
                        sendUploadBroadCast(100);
                    }
                }, 10000);
            }
        }

        @Override
        public void onFileClosed() {
            if (ignore) return;
            // Closing leads to burning the image on the peripheral, identified by the CRC checked
            // after the download.
            callWithTimeout(new Runnable() {
                @Override
                public void run() {
                    // Burn the file uploaded on TordeVik
                    mFbComm.burnFirmwareFile("Amico2_Prod.bin", crcExpected);
                }
            }, 10000);
        }

        @Override
        public void onSuccesfullyBurn() {
            if (ignore) return;

            // Burn done: the stage is reset and firmwareRequired cleared before disconnecting, so
            // onGattDisconnected schedules a normal rescan instead of showing the dialog again.
            cancelTimeout();
            mState = BleState.START;
            firmwareRequired = false;
            disconnect();
            Intent fwUpdateIntent = new Intent("ACTION_UPDATE_FIRMWARE");
            fwUpdateIntent.putExtra("status", "success");
            getApplicationContext().sendBroadcast(fwUpdateIntent);
        }

        @Override
        public void onStartAccelLogResponse() {
            Log.v(TAG, "onStartAccelLogResponse()");
        }

        @Override
        public void onStopAccelLogResponse() {
            Log.v(TAG, "onStopAccelLogResponse()");
        }

        @Override
        public void onResetResponse() {
            Log.v(TAG, "onResetResponse()");
        }

        @Override
        public void onUnsentBitmapResult(byte[] buffer) {
            if (ignore) return;

            Log.v(TAG, "onUnsentBitmapResult(): buffer=" + Strings.toHexString(buffer));
            FileLog.getInstance().appendLog("Result for Unsent Bitmap " + Strings.toHexString(buffer));
            // Each bitmap answer is treated as complete: its bytes are appended to mFileBuffer,
            // and the hourly summary request follows at once.
            cancelTimeout();
            mFileBuffer.append(buffer);
            onUnsentBitmapResultComplete();
        }

        @Override
        public void onUnsentBitmapResultComplete() {
            if (ignore) return;
            cancelTimeout();
            Log.v(TAG, "onUnsentBitmapResultComplete()");
            callWithTimeout(new Runnable() {
                @Override
                public void run() {
                    FileLog.getInstance().appendLog("Request for Hourly summaries not yet sent ");
                    mFbComm.requestHourlySummariesNotYetSent();
                }
            }, 10000);
        }

        @Override
        public void onRecordInvalid(ByteBufReader response) {
            if (ignore) return;

            // An invalid record marks the end of the unsent hours; the chain then asks for hourly
            // stats at index 0, whose answer arrives in onHourlyStatsResult.
            Log.v(TAG, "onRecordInvalid(): " + Strings.toHexString(response.readRemainingBytes()));
            FileLog.getInstance().appendLog("onRecord Invalid (No more unsent hours)");
            isFetching = false;
            cancelTimeout();
            callWithTimeout(new Runnable() {
                @Override
                public void run() {
                    FileLog.getInstance().appendLog("Request current hour");
                    mFbComm.requestHourlyStats((short) 0);
                }
            }, 10000);
        }

        @Override
        public void onHourlySummaryCountResult(short count) {
            if (ignore) return;

            Log.v(TAG, "onHourlySummaryCountResult(): count=" + count);
        }

        /**
         * File writing
         */

        void doRequestUnsentBitmap() {
            // Starts the record phase and is called after the battery level; it replaces any
            // pending response timeout with its own.
            cancelTimeout();
            Log.v(TAG, "requestUnsentRecordBitmap");
            callWithTimeout(new Runnable() {
                @Override
                public void run() {
                    FileLog.getInstance().appendLog("Request for Unsent Record Bitmap");
                    mFbComm.requestUnsentRecordBitmap();
                }
            }, 10000);
        }

        void writeBufferData() {
            if (mActiveDevice != null) {
                // Saving is skipped while isInBackground is true and the device is the one that
                // last completed time sync.
                if (isInBackground && mActiveDevice.getAddress().equals(lastActiveDevice)) {
                    FileLog.getInstance().appendLog("connection was not on the home page so not saving the file" + mActiveDevice.getAddress());
                    return;
                }

                String mac = mActiveDevice.getAddress();
                try {
                    Log.v(TAG, "Save data for " + mActiveDevice.getAddress() + ": " + Strings.toHexString(mFileBuffer.toArray()));
                    // Appending is tried first; if it throws, the buffer is written with
                    // saveDeviceData instead, and a second failure is only logged.
                    LocalData.get().appendDeviceData(mac, mFileBuffer.toArray());
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    FileLog.getInstance().appendStackTrace(ex);
                    try {
                        LocalData.get().saveDeviceData(mac, mFileBuffer.toArray());
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                        FileLog.getInstance().appendStackTrace(ex2);
                    }
                }
            } else {
                Log.w(TAG, "No active device");
            }
        }

        @Override
        public void onHourlyStatsResult(HourlyData hourlyData, boolean isLastHour) {
            if (ignore) return;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(hourlyData.getTimestamp());
            Date date = cal.getTime();
            String idate = date.toString();
            Log.v(TAG, "onHourlyStatsResult(): activity data=" + hourlyData.getActivity().length);

            FileLog.getInstance().appendLog("OnHourlyStatResult for Hour " + idate);
            FileLog.getInstance().appendLog(Arrays.toString(hourlyData.getActivity()));
            // Each hour is written on its own: the buffer is cleared, filled with the timestamp
            // bytes and then the activity bytes, and saved before the next request.
            mFileBuffer.clear();
            isFetching = true;
            sendSyncBroadcast(" is here! Fetching...");
            mFileBuffer.append(hourlyData.timestampBytes);
            mFileBuffer.append(hourlyData.getActivity());
            writeBufferData();

            // The last hour ends the session. Otherwise the next unsent summary is requested under
            // a 10 s timeout, and this repeats until isLastHour or an invalid record.
            if (isLastHour) {
                isFetching = false;
                cancelTimeout();
                disconnect();
                sendSyncBroadcast("done");
            } else {
                Log.v(TAG, "requestHourlySummariesNotYetSent");
                callWithTimeout(new Runnable() {
                    @Override
                    public void run() {
                        FileLog.getInstance().appendLog("Request Hourly summaries not sent");
                        mFbComm.requestHourlySummariesNotYetSent();
                    }
                }, 10000);
            }
        }

        @Override
        public void onWriteSSIDSuccess() {
            if (ignore) return;
        }

        @Override
        public void onWriteWIFIPasswordSuccess() {
            if (ignore) return;
        }

        @Override
        public void onWIFIConnectionSuccess() {
            if (ignore) return;
        }

        @Override
        public void onWIFIConnectionFailed() {
        }

        @Override
        public void onBurnFailed(int code) {
        }

    };

    /**
     * Caller is responsible for making sure no device is already active
     */
    private void connectTo(final BluetoothDevice device) {
        Log.v(TAG, "----------------- start a new connection ------------------");
        FileLog.getInstance().appendLog("----------------- start a new connection ------------------");
        // FOUND is set before the connect call, so a GATT connect report passes the check in
        // onGattConnected.
        mState = BleState.FOUND;
        mFbComm.setBleServiceListener(mFbCommListener);
        boolean successfullyStartedConnection = mFbComm.connectTo(device);
        if (successfullyStartedConnection) {
            Log.v(TAG, "Connecting  to " + device.getAddress());
            startCommunicationTimeout();
            FileLog.getInstance().appendLog("Connecting to " + device.getAddress());
            // Recording the device blocks further scheduled scans until disconnect clears it.
            mActiveDevice = device;
        } else {
            // The start failed, so the stage returns to START; no rescan is scheduled from here.
            mState = BleState.START;
            Log.w(TAG, "Unable to connect to " + device);
            FileLog.getInstance().appendLog("Unable to connect to " + device.getAddress());
            mActiveDevice = null;
        }
    }

    /**
     * Re-arming replaces any pending communication timeout with a fresh 10 s one.
     */
    private void startCommunicationTimeout() {
        mHandler.removeCallbacks(mCommunicationTimeout);
        mHandler.postDelayed(mCommunicationTimeout, 10000);
    }

    private void cancelCommunicationTimeout() {
        mHandler.removeCallbacks(mCommunicationTimeout);
    }

    /**
     * Drops the link, clears the device and broadcasts "done" right away; the stage reset and the
     * rescan happen in onGattDisconnected.
     */
    private void disconnect() {
        Log.v(TAG, "disconnect()");
        FileLog.getInstance().appendLog("*** disconnect() ***");
        mFbComm.disconnect();
        mActiveDevice = null;
        sendSyncBroadcast("done");
    }

    public boolean isFetching() {
        return isFetching;
    }

    void cancelTimeout() {
        mHandler.removeCallbacks(mResponseTimeout);
    }

    void cancelTimesyncTimeout() {
        mHandler.removeCallbacks(mTimeSyncTimeout);
    }

    /**
     * Replaces any pending response timeout, runs r on the calling thread to send the request,
     * then arms a new timeout. Only one response timeout is pending at a time, so each callback
     * that sends the next request this way also cancels the previous one.
     */
    void callWithTimeout(Runnable r, long timeout) {
        mHandler.removeCallbacks(mResponseTimeout);
        r.run();
        mHandler.postDelayed(mResponseTimeout, timeout);
    }

    /**
     * Same pattern for firmware chunks. It also drops any general response timeout, so during the
     * upload only the chunk timeout can fire.
     */
    void callWithFirmwareTimeout(Runnable r, long timeout) {
        mHandler.removeCallbacks(mFirmwareTimeout);
        mHandler.removeCallbacks(mResponseTimeout);
        r.run();
        mHandler.postDelayed(mFirmwareTimeout, timeout);
    }

    /**
     * Time sync has its own timeout, separate from the response timeout, so cancelTimeout does not
     * affect it.
     */
    void callWithTimeSyncTimeout(Runnable r, long timeout) {
        mHandler.removeCallbacks(mTimeSyncTimeout);
        r.run();
        mHandler.postDelayed(mTimeSyncTimeout, timeout);
    }

    synchronized public Tracker getTracker(TrackerName trackerId) {
        // Keeps one tracker per TrackerName, created on first request and cached; the method is
        // synchronized, so concurrent first calls create only one tracker.
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker("UA-00000000-0");
            t.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Sets wasInBackground after 2 s on the Timer's own thread, unless stopActivityTransitionTimer
     * cancels it first. Each call creates a new Timer, and only the latest one is kept for
     * cancelling.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                FBApplication.this.wasInBackground = true;
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        // Stopping always clears the flag, whether or not the task had already fired.
        this.wasInBackground = false;
    }

    public void turnOffAndOnBle() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only an enabled adapter is cycled: it is disabled at once and re-enabled 3 s later on
        // mHandler; a disabled adapter is left off.
        boolean enabled = mBluetoothAdapter.isEnabled();
        // disable BLE
        if (enabled) {
            mBluetoothAdapter.disable();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // enable BLE
                    mBluetoothAdapter.enable();
                }
            }, 3000);
        }
    }

    private final Thread.UncaughtExceptionHandler mExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Writes the stack trace to a fixed file in the public Downloads folder, replacing any
            // earlier one. A failure while writing is printed and ignored, and the exception is
            // then passed to the handler installed before, so the usual crash handling still runs.
            try {
                Log.v(TAG, "Caught un-caught exception");

                File crashLogFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "fb-crashlog.txt");
                PrintStream ps = new PrintStream(crashLogFile);

                try {
                    ex.printStackTrace(ps);
                } finally {
                    ps.flush();
                    ps.close();
                }
            } catch (Throwable err) {
                err.printStackTrace();
            }
            mDefaultHandler.uncaughtException(thread, ex);
        }
    };

    /**
     * Null while no connection is starting or active.
     */
    public BluetoothDevice getActiveDevice() {
        return mActiveDevice;
    }
}
