/*
 * Runs a foreground service that, while Bluetooth is on, repeatedly scans for BLE devices and
 * starts a sync worker on a fixed-size thread pool for each device whose address is in the
 * approved list. Finished fetches are handed to AmazonSQSAsyncTask runs, one at a time. A Timer
 * calls scanDevices every SCAN_PERIOD, and scanCallback fills scannedDeviceList during the scan. A
 * delayed callback on the main thread stops the scan after SCAN_TIMEOUT, filters the results into
 * readyDeviceList and calls runReadyDevices. Workers report back through messageReceiver on the
 * main looper, which updates runningDevices, the notification and the SQS queue. clearThreadPool
 * stops every worker and shuts the pool for good, after which the service stops once its last
 * device disconnects.
 */
package tordevik.com.android.services.alldaysync;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.le50.ScanRecord;
import com.tordevik.android.lib.ble.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import tordevik.com.android.R;
import tordevik.com.android.activities.SplashActivity;
import tordevik.com.android.asynctask.AmazonSQSAsyncTask;
import tordevik.com.android.localdata.LocalDataV2;
import tordevik.com.android.utils.BluetoothAddress;
import tordevik.com.android.utils.ByteUtils;
import tordevik.com.android.utils.CacheFileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Bookkeeping is split between scannedDeviceList (filled during a scan), readyDeviceList (chosen
 * after it) and runningDevices (workers submitted), all matched or keyed by Bluetooth address
 * string.
 */
public class AllDaySyncService extends Service {

    /* Tag for all logs inside all this class */
    private static String TAG = "AllDaySyncService";

    /**
     * Sets the amount of time an idle thread will wait for a task before terminating
     */
    private static final int KEEP_ALIVE_TIME = 1;

    /**
     * Sets the Time Unit to seconds
     */
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Gets the number of available cores
     * (not always the same as the maximum number of cores)
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    /**
     * Work queue of the sync thread pool.
     */
    private final BlockingQueue<Runnable> deviceSyncQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * Defines the thread pool executor acting as a ThreadGroup
     * for all our devices to sync.
     */
    private final ExecutorService syncThreadPool = new ThreadPoolExecutor(
            NUMBER_OF_CORES,       // Initial pool size
            NUMBER_OF_CORES,       // Max pool size
            KEEP_ALIVE_TIME,
            KEEP_ALIVE_TIME_UNIT,
            deviceSyncQueue,
            new BackgroundThreadFactory()
    );

    /* Is this threadPool already shutted down? */
    private boolean threadPoolShutted = false;

    /**
     * Keys of the per-device map stored in runningDevices. FUTURE is what clearThreadPool,
     * ON_DISCONNECT and the stuck check in scanDevices cancel. MESSENGER holds the Handler
     * returned by TordeVikV2Runnable.initMessageReceiver, to which clearThreadPool sends
     * ON_DESTROY.
     */
    private enum DEVICE_REFS {
        RUNNABLE,
        FUTURE,     // thread status can be tracked here (isDone(), isCancelled(), etc...)
        MESSENGER
    }

    /**
     * Consist of the threads being run
     * <ID, HashMap<RUNNABLE, RunnableObject>, ..>
     * <ID, HashMap<FUTURE, FutureObject>, ..>
     * <ID, HashMap<MESSENGER, HandlerObject>, ..>
     */
    private HashMap<String, HashMap<DEVICE_REFS, Object>> runningDevices;

    /**
     * To keep track of all devices we need to sync in the end.
     */
    private ArrayList<TordeVikDevice> readyDeviceList;

    /**
     * Scan device callback
     */
    private ScanCallback scanCallback;

    /**
     * Holds a list of devices scanned that are ready to get sync-ed
     */
    private ArrayList<TordeVikDevice> scannedDeviceList = new ArrayList<>();

    /**
     * Contains the list of devices that are in the approved list.
     * Using HashSet, no duplicates can be added. Better search performance
     */
    private HashSet<String> approvedDeviceList = new HashSet<>();

    /**
     * Used to determine whether we are scanning or not.
     */
    private boolean isScanning = false;

    /**
     * Whether the all-day sync has already been started.
     */
    private boolean isRunning = false;

    /** The scan period is 60s */
    private static final long SCAN_PERIOD = 60000;

    /** The scan timeout is 10s */
    private static final long SCAN_TIMEOUT = 10000;
    
    /** Pending SQS tasks, waiting for the running one to finish */
    private Queue<Pair<String, TordeVikDevice.DEV_TYPE>> sqsQueue;
    /**
     * True from startSqsAsyncTask until onSqsAsyncTaskFinish finds sqsQueue empty; while it is
     * true, FINISH_FETCH events are queued instead of starting another task.
     */
    private boolean sqsAsyncTaskRunning = false;
    
    
    /* region system handlers */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set up by completeStartUpGenerateNotification and reused by ON_DISCONNECT and
     * runReadyDevices to rewrite the content text.
     */
    private NotificationManager notificationManager;
    /**
     * Kept so later updates only change the content text and rebuild; setOnlyAlertOnce keeps each
     * rebuild from alerting again.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Created only when onStartCommand first starts the sync; onDestroy cancels it, which ends all
     * future scan rounds.
     */
    private Timer scanTimer;
    /**
     * Created in onCreate with no Looper argument, so it posts to the main thread that ran
     * onCreate; scanDevices uses it to end each scan and onDestroy clears it.
     */
    private Handler scanTimeoutHandler;
    /**
     * Bound to the main looper, so every worker event is handled on one thread, and
     * runningDevices, sqsQueue and the notification are changed from there.
     */
    private Handler messageReceiver;
    /**
     * The same id is used for startForeground and every notify call, so updates replace the
     * foreground notification instead of posting a new one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Only builds scanCallback here; everything that needs the service's Context waits for
     * onCreate.
     */
    public AllDaySyncService() {
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                try {
                    // Reparses the raw advertisement bytes with the library's ScanRecord. A null
                    // record or malformed bytes throw and land in the catch below, which drops the
                    // result.
                    ScanRecord scanRecord = ScanRecord.parseFromBytes(result.getScanRecord().getBytes());
                    BluetoothDevice bluetoothDevice = result.getDevice();

                    /*
                     * The device type tells the version of the TordeVik,
                     * used later to pick the runnable for the device.
                     */
                    TordeVikDevice.DEV_TYPE isDeviceOfInterestResult = isDeviceOfInterest(bluetoothDevice, scanRecord);
                    // Anything isDeviceOfInterest cannot match, such as a missing manufacturer
                    // block or no matching service UUID, is dropped here.
                    if (isDeviceOfInterestResult == TordeVikDevice.DEV_TYPE.DEV_TYPE_UNKNOWN)
                    {
                        // A BT device found while scanning but we really do not care about it.
                        // This is not a tordevik or it cannot be identified its version
                        return;
                    }

                    // Did we already find this device?
                    boolean alreadyInScannedDeviceList = false;
                    // The same device is reported many times within one scan, so the list is
                    // matched by address and each address is added once per scan; scanDevices
                    // clears the list before each new round.
                    for (TordeVikDevice fb : scannedDeviceList)
                    {
                        if (fb.getDevice().getAddress().equals(bluetoothDevice.getAddress()))
                        {
                            alreadyInScannedDeviceList = true;
                        }
                    }

                    if (!alreadyInScannedDeviceList) {
                        // The stored type later picks the worker class in runReadyDevices.
                        scannedDeviceList.add(new TordeVikDevice(bluetoothDevice, isDeviceOfInterestResult));
                    }
                    
                } catch (Exception e) {
                    // The exception is logged and swallowed, so one bad advertisement does not
                    // escape the callback and the scan keeps running.
                    loge(e.toString());
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * Builds the notification with required parameters
     */
    private void completeStartUpGenerateNotification() {
        logi("completeStartUpGenerateNotification()");

        //
        // Create notification
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create channel ID
        String channelId = "tordevik.com.android.ALL_DAY_SYNC_NOTIFICATION_ID";

        // From Android 12 (API 31), apps targeting it must state a PendingIntent's mutability or
        // creation throws, so FLAG_MUTABLE is added there; older versions take FLAG_UPDATE_CURRENT
        // alone.
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Create activity to be redirected to when notification clicked
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SplashActivity.class), flag);

        // Create notification
        notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle("All-day Sync Enabled")
                .setContentText((runningDevices != null && runningDevices.size() > 0)?"Connected":"Not Connected")
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.bone_week)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setOngoing(true);

        // Called from onCreate and again on every onStartCommand, so each start puts the service
        // in the foreground. The text is "Connected" only if runningDevices already has entries;
        // in onCreate it is still null, giving "Not Connected".
        startForeground(NOTIFICATION_ID,
                notificationBuilder.build());
        logi("completeStartUpGenerateNotification() started");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logi("onCreate()");

        completeStartUpGenerateNotification();

        // new Handler() binds to the calling thread's looper, here the main thread. The
        // scan-timeout callback runs there, and so does the 500 ms launch delay created inside it.
        scanTimeoutHandler = new Handler();
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; onStartCommand and scanDevices
        // both check for that.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        LocalDataV2.get().init(this);

        // Created before any start command, so FINISH_FETCH and onSqsAsyncTaskFinish never see it
        // null.
        sqsQueue = new ConcurrentLinkedQueue<>();

        readyDeviceList = new ArrayList<>();
        // From here on runningDevices is non-null; clearThreadPool reads null as onCreate not
        // having run and returns.
        runningDevices = new HashMap<>();
    }

    /**
     * Starts the periodic scan, unless bluetooth is off or the sync is already running.
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logi("onStartCommand()");

        // Without an enabled adapter no scan can run. The service leaves the foreground, stops for
        // this startId and returns START_NOT_STICKY, so the system does not recreate it after a
        // kill.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            loge("Kill foreground service, bluetooth is disabled or not allowed");

            stopForeground(true);
            stopSelf(startId);

            return START_NOT_STICKY;
        }

        completeStartUpGenerateNotification();

        // Repeat start commands only refresh the notification; the handler, approved list and
        // timer are set up once. onBind also sets isRunning, and once it is true this branch skips
        // that setup.
        if (isRunning)
        {
            logi("onStartCommand() All Day Sync already running");
        }
        else
        {
            isRunning = true;

            // START - This handler allow TordeVikV2Runnable to output data back into 1 Thread.
            messageReceiver = new Handler(Looper.getMainLooper())
            {
                /**
                 * Callback to be executed upon reception of a message.
                 *
                 * @param msg A {@link android.os.Message Message} object
                 */
                @Override
                public void handleMessage(Message msg) {
                    Bundle bundle = msg.getData();
                    // Each message carries its event under "event" and the worker's address under
                    // "mac"; the other keys depend on the event.
                    EVENT event = (EVENT)bundle.getSerializable("event");
                    String deviceAddress = bundle.getString("mac");

                    switch (event) {
                        case FINISH_FETCH:
                            TordeVikDevice.DEV_TYPE devType = (TordeVikDevice.DEV_TYPE) bundle.getSerializable("type");
                            syncLog(deviceAddress, TAG, "onFinishFetch()");

                            /*
                             * Let's start the Amazon SQS sync now.
                             * Do not start the async task if the queue is not empty.
                             */
                            if (sqsQueue.isEmpty() && !sqsAsyncTaskRunning) {
                                syncLog(deviceAddress, TAG, "Starting AmazonSQS task");
                                startSqsAsyncTask(devType);
                            } else {
                                // Queued pairs keep the address only for logging;
                                // onSqsAsyncTaskFinish passes just the type to the next task.
                                // Example: FINISH_FETCH from A, B and C in a row starts a task for
                                // A and queues B and C. Each finish then starts the next one, and
                                // after C the flag goes false.
                                sqsQueue.add(new Pair<String, TordeVikDevice.DEV_TYPE>(deviceAddress, devType));
                            }
                            break;
                        case LOG_EXCEPTION:
                            String exc = bundle.getString("exc");
                            syncLog(deviceAddress, TAG, "***************Start Exception***************\n" +
                                    exc + "\n" +
                                    "***************End Exception***************");
                            break;
                        case ON_DISCONNECT:
                            syncLog(deviceAddress, TAG, "onDeviceDisconnect()");

                            // A null entry means the device was already removed, for example by
                            // the stuck check in scanDevices, so the handler just returns.
                            HashMap<DEVICE_REFS, Object> deviceRefs = runningDevices.get(deviceAddress);
                            if (deviceRefs == null) {
                                syncLog(deviceAddress, TAG, "onDeviceDisconnect() Runnable/Future already removed!");
                                return;
                            }

                            Future deviceFuture = (Future) deviceRefs.get(DEVICE_REFS.FUTURE);
                            // cancel(true) interrupts the worker if it is still running. The entry
                            // is then dropped, so a later scan can start the device afresh.
                            deviceFuture.cancel(true);
                            runningDevices.remove(deviceAddress);

                            if (runningDevices.isEmpty()) {
                                /*
                                 * No device left: stop the service if the thread pool
                                 * is shut down, otherwise update the notification.
                                 */
                                if (threadPoolShutted) {
                                    // threadPoolShutted is set only by clearThreadPool, so this
                                    // stops the service once the last worker disconnects after
                                    // shutdown.
                                    syncLog(deviceAddress, TAG, "Stopping service: threadPoolShutted is true");
                                    stopForeground(true);
                                    stopSelf();
                                } else {
                                    // The pool is still open, so the service keeps scanning and
                                    // only the notification text changes.
                                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.setContentText("Not Connected").build());
                                }
                            }
                            break;
                        case LOG:
                            String tag = bundle.getString("tag");
                            String str = bundle.getString("log");
                            syncLog(deviceAddress, tag, str);
                            break;
                    }
                }
            };
            // END : This handler allow TordeVikV2Runnable to output data back into 1 Thread.

            approvedDeviceList = CacheFileUtils.getUserDogsBleList(getApplicationContext());

            /*
             * Start scanning.
             */
            if (!isScanning) {
                /*
                 * Launch a scan every SCAN_PERIOD ms
                 */
                scanTimer = new Timer();
                // The approved address list is read once, just above, and every scan round filters
                // against it. A delay of 0 runs the first scan at once, then one every SCAN_PERIOD
                // on the Timer thread. With 60 s and 10 s, the radio scans about 10 s of every
                // minute.
                scanTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Is there already a scan happening?
                        if (isScanning) {
                            // If the previous round is still inside its SCAN_TIMEOUT window, this
                            // tick is skipped rather than starting a second scan.
                            return;
                        }
                        logi("Start scan after " + SCAN_PERIOD + "ms");
                        scanDevices();
                    }
                }, 0, SCAN_PERIOD);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return START_STICKY;
    }

    /**
     *
     * @param intent
     * @return
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so binding gives clients no interface. Setting isRunning here makes a
        // later onStartCommand skip the handler and timer setup.
        isRunning = true;
        return null;
    }

    @Override
    public void onDestroy() {
        logi("onDestroy()");
        if(readyDeviceList != null) readyDeviceList.clear();

        // After this, threadPoolShutted is true, so runReadyDevices submits nothing more during
        // teardown.
        clearThreadPool();
        if (scanTimer != null) {
            scanTimer.cancel();
        }

        // A scan still inside its SCAN_TIMEOUT window is stopped here, because the timeout
        // callback that would stop it is removed below.
        if(isScanning && mBluetoothAdapter != null) {
            isScanning = false;

            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if(scanner != null) {
                logi("Scanner stopped");
                // From Android 12, stopScan needs BLUETOOTH_SCAN at runtime; without it the call
                // is skipped and only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        ActivityCompat.checkSelfPermission(this,
                                Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    logi("User has not allowed for bluetooth scan permission");
                } else {
                    scanner.stopScan(scanCallback);
                }
            }
        }

        /*
         * Drop any pending scan timeout.
         */
        if (scanTimeoutHandler != null) {
            // Removes the pending scan-timeout callback, so it cannot touch the adapter or launch
            // workers after destroy.
            scanTimeoutHandler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    /**
     * When the service is unbound, make sure all threads have been killed.
     * @param intent
     * @return
     */
    @Override
    public boolean onUnbind (Intent intent)
    {
        logi("onUnbind");
        // Shares clearThreadPool with onDestroy; the threadPoolShutted check makes whichever call
        // comes second return at once.
        clearThreadPool();

        return super.onUnbind(intent);
    }

    /**
     * Tells every running device to stop, then shuts the thread pool down.
     */
    private void clearThreadPool() {

        // Returns if onCreate never ran or the pool is already shut, so a second call does
        // nothing.
        if ((runningDevices == null) || threadPoolShutted) {
            return;
        }

        logi("clearThreadPool()");

        // Holds the service's monitor while walking runningDevices, the same monitor the
        // synchronized syncLog methods use.
        synchronized (this) {

            // disconnect every running device
            logi("Running task(s):" + runningDevices.size());
            for(Map.Entry<String, HashMap<DEVICE_REFS, Object>> entry : runningDevices.entrySet()) {
                logi("Disconnecting running device: " + entry.getKey());

                Future deviceFuture = (Future)(entry.getValue()).get(DEVICE_REFS.FUTURE);
                Handler handler = (Handler)(entry.getValue().get(DEVICE_REFS.MESSENGER));
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();

                // Each worker first gets TordeVikV2Runnable.EVENT.ON_DESTROY through its own
                // Handler, then its future is cancelled with interrupt. Entries stay in
                // runningDevices until their ON_DISCONNECT arrives.
                bundle.putSerializable("event", TordeVikV2Runnable.EVENT.ON_DESTROY);
                msg.setData(bundle);
                handler.sendMessage(msg);
                deviceFuture.cancel(true);
            }

        }

        // shutdownNow interrupts running workers and drops tasks still waiting in deviceSyncQueue.
        // The flag stops runReadyDevices from submitting, since a shut-down ThreadPoolExecutor
        // would reject new tasks with RejectedExecutionException.
        syncThreadPool.shutdownNow();
        threadPoolShutted = true;
    }

    // region Device Filter
    /**
     * @param device The device to verify.
     * @return Device type found. DEV_TYPE_UNKNOWN if not a tordevik.
     */
    public TordeVikDevice.DEV_TYPE isDeviceOfInterest(BluetoothDevice device,
                                                     ScanRecord scanRecord) {

        // Returns the type only if the advertisement passes three checks in order. Manufacturer
        // data must be present, its byte at index 10 must map to a DEV_TYPE, and one advertised
        // service UUID must equal the fixed string while the type is one of the three handled in
        // runReadyDevices.
        if (device == null)
        {
            return TordeVikDevice.DEV_TYPE.DEV_TYPE_UNKNOWN;
        }

        List<ParcelUuid> serviceUUIDs = scanRecord.getServiceUuids();
        // 0x0D selects which manufacturer block ByteUtils extracts from the raw bytes; a null
        // result rejects the device.
        byte[] manufacturerData = ByteUtils.getManufacturerData(scanRecord.getBytes(), 0x0D);

        if(manufacturerData == null)
            return TordeVikDevice.DEV_TYPE.DEV_TYPE_UNKNOWN;

        // The byte at index 10 is read through ByteUtils.toUnsignedByte and mapped by
        // DEV_TYPE.fromInt. An array shorter than 11 bytes throws, and onScanResult catches that
        // and drops the result.
        TordeVikDevice.DEV_TYPE deviceType = TordeVikDevice.DEV_TYPE.fromInt(ByteUtils.toUnsignedByte(manufacturerData[10]));
        if(deviceType == null)
            return TordeVikDevice.DEV_TYPE.DEV_TYPE_UNKNOWN;

        boolean isTordevik = false;
        if (serviceUUIDs != null) {
            for(ParcelUuid serviceUUID : serviceUUIDs) {
                String uuid = serviceUUID.getUuid().toString();

                // Every branch compares with the same UUID, so a match needs that UUID plus
                // DEV_TYPE_TORDEVIK_2, DEV_TYPE_TORDEVIK_GPS or DEV_TYPE_TORDEVIK_V4. Any other type
                // fails for every UUID.
                isTordevik =     (uuid.equals("46697442-6172-6b21-576f-6f66576f6f67")
                        && deviceType == TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_2)

                        || (uuid.equals("46697442-6172-6b21-576f-6f66576f6f67")
                        && deviceType == TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_GPS)

                        || (uuid.equals("46697442-6172-6b21-576f-6f66576f6f67")
                        && deviceType == TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_V4);

                if (isTordevik) {
                    return deviceType;
                }
            }
        }

        // No service UUIDs, or none that match, also give DEV_TYPE_UNKNOWN.
        return TordeVikDevice.DEV_TYPE.DEV_TYPE_UNKNOWN;
    }


    /**
     * Scans for devices of the TordeVik device family over BLE.
     */
    private void scanDevices() {
        /*
         * Stops scanning after a pre-defined scan period.
         */
        scanTimeoutHandler.postDelayed(() -> {

            /********************* Turn off scan *********************/
            isScanning = false;

            // Runs on scanTimeoutHandler's thread SCAN_TIMEOUT ms after the round starts.
            // isScanning was cleared just above, so the next Timer tick may scan again.
            // printDeviceList only logs what was found.
            printDeviceList();

            logi("************************* Stop  Scan **************************");

            if (null != mBluetoothAdapter) {
                BluetoothLeScanner scannerStop = mBluetoothAdapter.getBluetoothLeScanner();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(AllDaySyncService.this,
                        Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    logi("User has not allowed for bluetooth scan permission");
                } else if (null != scannerStop) {
                    scannerStop.stopScan(scanCallback);
                }
            }

            // Are we bluetooth enabled still?
            if (this.mBluetoothAdapter == null || !this.mBluetoothAdapter.isEnabled()) {
                // The timeout is posted before the adapter check at the bottom of scanDevices, so
                // it fires even when no scan started. With Bluetooth off, it stops here and leaves
                // readyDeviceList as the last round left it.
                loge("Bluetooth not enabled - not running scanned devices");
                return;
            }

            // Clear the list of devices found
            readyDeviceList.clear();

            // Found device?
            if(scannedDeviceList == null || scannedDeviceList.size() == 0) {
                // readyDeviceList was cleared just above, so an empty scan leaves runReadyDevices
                // nothing to start.
                logi("No devices have been found during scan.");
                return;
            }

            /*
             * For each device...
             */
            List<TordeVikDevice> scannedDeviceListCopy = (ArrayList<TordeVikDevice>) scannedDeviceList.clone();
            // Iterates a clone, so results still arriving in scannedDeviceList cannot cause a
            // ConcurrentModificationException here.
            for (TordeVikDevice fbDevice : scannedDeviceListCopy) {

                String deviceAddress = fbDevice.getDevice().getAddress();

                // Device approved in the userDogBleList?
                if (!approvedDeviceList.contains(deviceAddress)) {
                    // Only addresses in approvedDeviceList are synced; everything else is skipped
                    // with a log line.
                    logi("address:" + deviceAddress + " cannot run - notInApprovedDeviceList");
                    continue; // Continue next iterate
                }

                // Is the device already running a session?
                if (runningDevices.containsKey(deviceAddress)) {
                    // An entry whose future is done or cancelled has no live worker. It is
                    // cancelled and removed, so runReadyDevices can register a new one under the
                    // same address.
                    Future deviceFuture = (Future)(runningDevices.get(deviceAddress)).get(DEVICE_REFS.FUTURE);

                    // Stuck?
                    if ((deviceFuture != null) && (deviceFuture.isDone() || deviceFuture.isCancelled())) {
                        logi("address:" + deviceAddress + " is stuck - alreadyInRunningDevicesList");
                        deviceFuture.cancel(true);
                        runningDevices.remove(deviceAddress);
                        logi("address: " + deviceAddress + " has been stopped. Thread will be restarted in a few...");
                    }
                    if (runningDevices.containsKey(deviceAddress)) {
                        continue; // Worker still running, do not start another
                    }
                }

                // Add to list
                readyDeviceList.add(fbDevice);
            }

            /*
             * Wait 500ms before launching the threads.
             */
            new Handler().postDelayed(() -> {
                // Run all available devices found during scan
                runReadyDevices();
            }, 500 );

            /********************* Turn off scan *********************/
        }, SCAN_TIMEOUT);

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            loge("Bluetooth not enabled - not starting scan");
            return;
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // isInteractive only feeds the log; scanning goes ahead with the screen on or off.
        boolean isScreenOn = powerManager.isInteractive();
        logi("isScreenOn:" + isScreenOn);

        logi("************************* Start Scan *************************");
        // isScanning is set before the scanner is fetched. Even if the scanner is null or
        // permission is missing, Timer ticks are skipped until the timeout clears the flag.
        isScanning = true;
        // Results from the previous round are discarded; onScanResult rebuilds the list for this
        // round.
        scannedDeviceList.clear();
        // The filter list stays empty, so every advertisement reaches onScanResult and
        // isDeviceOfInterest does all the filtering.
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();

        if (null != scanner) {
            // SCAN_MODE_LOW_LATENCY scans at the highest duty cycle, but only within the
            // SCAN_TIMEOUT window of each round.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(AllDaySyncService.this,
                    Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                logi("User has not allowed for bluetooth scan permission");
            } else {
                scanner.startScan(filters, settings, scanCallback);
            }
        } else {
            logi("BluetoothLeScanner is null - not starting scan");
        }
    }
    // endregion

    // region Thread Pool Runnable Methods
    /**
     * Starts a sync thread for each device in the ready list.
     */
    private void runReadyDevices() {
        // Runs on the main thread from the 500 ms delayed callback, the same thread as
        // messageReceiver, so runningDevices is changed from one thread here and in handleMessage.
        for(TordeVikDevice fbDevice : readyDeviceList) {

            logi("Run thread for device:" + BluetoothAddress.toBluetoothId(fbDevice.getDevice().getAddress()).toUpperCase() + " version:" + fbDevice.getDeviceType());
            Runnable runnable = null;
            // Only the three types accepted by isDeviceOfInterest get a TordeVikV2Runnable; any
            // other type leaves runnable null and is skipped.
            switch (fbDevice.getDeviceType()) {

                case DEV_TYPE_TORDEVIK_GPS:
                case DEV_TYPE_TORDEVIK_2:
                case DEV_TYPE_TORDEVIK_V4:
                    runnable = new TordeVikV2Runnable(this, fbDevice, messageReceiver);
                    break;
            }

            // We got a device...
            if(null != runnable) {

                /*
                 * Do not submit to a thread pool that has been shut down.
                 */
                if (threadPoolShutted) {
                    // Once the pool is shut, break leaves the whole loop, so no later device in
                    // the list is submitted either.
                    break;
                }

                // Used to reference all objects inside this HashHash
                HashMap<DEVICE_REFS, Object> hashMap = new HashMap<>();

                // Save our reference for this new device -- start thread
                Future future = syncThreadPool.submit(runnable);

                // Keep track of everything
                hashMap.put(DEVICE_REFS.RUNNABLE, runnable);
                // The pool has NUMBER_OF_CORES fixed threads and an unbounded queue. With 4 cores
                // and 6 ready devices, two workers wait in deviceSyncQueue until a thread frees
                // up, yet all six get a future and an entry here.
                hashMap.put(DEVICE_REFS.FUTURE, future);
                // The Handler from initMessageReceiver is stored as MESSENGER and later receives
                // ON_DESTROY from clearThreadPool. The cast holds because every non-null runnable
                // here is a TordeVikV2Runnable.
                hashMap.put(DEVICE_REFS.MESSENGER, ((TordeVikV2Runnable)runnable).initMessageReceiver());

                // Keep a list of everything
                runningDevices.put(fbDevice.getDevice().getAddress(), hashMap);

                // Any submitted worker sets the text to "Connected"; ON_DISCONNECT sets it back
                // when runningDevices empties.
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.setContentText("Connected").build());
            }
        }

    }
    // endregion

    /**
     * Sync log output
     * @param deviceAddress BT address used to identify current device
     * @param tag Optional Tag
     * @param log Custom log
     */
    public synchronized void syncLog(String deviceAddress, String tag, String log) {
        // Prefixes the tag and the address in BluetoothAddress.toBluetoothId form, upper-cased, so
        // lines from different workers can be told apart.
        logi(tag + " [" + BluetoothAddress.toBluetoothId(deviceAddress).toUpperCase() + "] " + log);
    }

    /**
     * Helper for sync log function
     * @param tag Optional Tag
     * @param log Custom log
     */
    public synchronized void syncLog(String tag, String log) {
        // Tag and text are joined with no separator.
        logi(tag + log);
    }

    // region AmazonSQSAsyncTask Callback
    public void onSqsAsyncTaskFinish() {

        // Called when a task ends. An empty queue clears the running flag; otherwise the oldest
        // queued pair starts the next task and the flag stays true.
        if (sqsQueue.isEmpty()) {
            sqsAsyncTaskRunning = false;
        } else {
            Pair pair = sqsQueue.poll();

            syncLog((String)pair.first, TAG, "onSqsAsyncTaskFinish()");
            syncLog((String)pair.first, TAG, "Starting AmazonSQS task");
            startSqsAsyncTask((TordeVikDevice.DEV_TYPE)pair.second);
        }
    }
    // endregion

    // region AmazonSQSAsyncTask
    public void startSqsAsyncTask(TordeVikDevice.DEV_TYPE devType) {
        logi("startSqsAsyncTask() type:" + devType.toString());

        AmazonSQSAsyncTask task = new AmazonSQSAsyncTask(getApplicationContext(), devType);
        task.setOnFinish(this::onSqsAsyncTaskFinish);
        task.setSyncLog(this::syncLog);
        task.setBackgroundMode(true);
        // The flag is set before execute, so a FINISH_FETCH arriving meanwhile is queued instead
        // of starting a parallel task. setOnFinish above chains each run to onSqsAsyncTaskFinish.
        sqsAsyncTaskRunning = true;

        task.execute();
    }
    // endregion

    // region Misc.
    /**
     * Creates the threads of the sync thread pool.
     */
    private static class BackgroundThreadFactory implements ThreadFactory {
        // Sets the Tag.
    	private static final String THREAD_NAME = "CustomThread";
        /**
         * Static and shared by every factory instance; each new thread's name is THREAD_NAME
         * followed by its current value.
         */
        private static int sTag = 1;

        @Override
        public Thread newThread(Runnable runnable) {

            // Generates a thread based on the Runnable object.
            Thread thread = new Thread(runnable);
            thread.setName(THREAD_NAME + sTag);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }

    /**
     * Debug purpose. To verify if all device are connected
     * as expected.
     */
    private void printDeviceList() {
        // Logs a clone of scannedDeviceList. Any exception goes to Crashlytics instead of being
        // thrown, so logging cannot abort the scan-timeout callback.
        try {
            List<TordeVikDevice> deviceListCopy = null;
            deviceListCopy = (ArrayList<TordeVikDevice>) scannedDeviceList.clone();
            
            for(TordeVikDevice fbDevice : deviceListCopy)
            {
                logi("Found device:" + BluetoothAddress.toBluetoothId(fbDevice.getDevice().getAddress()) + " version:" + fbDevice.getDeviceType());
            }
            
        }catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only logs, then defers to the default handling.
        logi("onTaskRemoved()");

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Writes an info log to the file logger and to logcat.
     */
    private void logi(String msg) {
        // Writes the same text twice: appended to Logger with TAG prefixed, and to logcat at info
        // level.
        Logger.getInstance(getApplicationContext()).appendLog(TAG + " " + msg);
        Log.i(TAG, msg);
    }

    /**
     * Writes an error log to the file logger and to logcat.
     */
    private void loge(String msg) {
        // Same as logi, but logs to logcat at error level.
        Logger.getInstance(getApplicationContext()).appendLog(TAG + " " + msg);
        Log.e(TAG, msg);
    }
    // endregion

    public enum EVENT
    {
        /**
         * Values sent under the "event" key to messageReceiver. ON_DISCONNECT and FINISH_FETCH
         * change state, while LOG and LOG_EXCEPTION only log.
         */
        ON_DISCONNECT,
        FINISH_FETCH,
        LOG,
        LOG_EXCEPTION
    }
}
