/*
 * Runs one Bluetooth LE sync session with a TordeVik collar. run() prepares location sync and a
 * safe-place download for GPS-capable models, then connect() opens a GATT connection, and the
 * callback drives everything after that. The callback chains one GATT request per completion:
 * battery, firmware version, unsent hours, device clock, a time-sync write, an optional IMEI/ICCID
 * fetch over a framed GPS channel, an optional safe-place rewrite, and finally minute-activity
 * notifications. Minute data is saved as it arrives, and each finished hour is acknowledged back
 * to the device. One quiet second ends the fetch, and all progress and logs reach the owning
 * service as Bundles posted to its Handler.
 */
package tordevik.com.android.services.alldaysync;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice.GPS_MSG_DESCRIPTOR;
import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice.GPS_MSG_ID;
import com.tordevik.android.lib.ble.protocol.ByteBuf;
import com.tordevik.android.lib.ble.protocol.TordeVikCommConstants;
import com.tordevik.android.lib.ble.util.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.db.entities.Coordinate;
import tordevik.com.android.db.entities.DogEntity;
import tordevik.com.android.db.entities.SafePlaceEntity;
import tordevik.com.android.listeners.TordeVikGenericListener;
import tordevik.com.android.localdata.LocalDataV2;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.models.Cellular;
import tordevik.com.android.models.SafePlace;
import tordevik.com.android.models.WiFi;
import tordevik.com.android.runnables.LocationSyncRunnable;
import tordevik.com.android.services.TordeVikV2BleService;
import tordevik.com.android.services.TordeVikV2BleService.FLOW;
import tordevik.com.android.utils.BluetoothAddress;
import tordevik.com.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state lives in two places. Outer fields hold the connection, the owning thread and the
 * current flow, while the GATT callback holds per-session protocol state. Both are
 * touched from Bluetooth callback threads, main-looper handlers and the transmit thread started by
 * txMsg; only logi is synchronized.
 */
public class TordeVikV2Runnable implements SyncRunnable {

    /**
     * Number of safe-place slots on the device; runSafePlaceBlockUpdate fills slots 0..n-1 and
     * clears the remaining ones up to this count.
     */
    private static final int MAX_SAFE_PLACE_POSITIONS = 10;
    /**
     * Milliseconds without a new minute-data notification after which finishFetchCallback treats
     * the download as complete; every notification pushes this deadline back.
     */
    private static final int TIMEOUT_FETCHING = 1000;
    private static final int RETRY_LIMIT = 0;
    private static String TAG = "FitBarkV2Runnable";
    final private Context context;
    /**
     * Device wrapper given at construction; it supplies the BluetoothDevice and the device type
     * used to pick local storage and to decide on the GPS-related setup in run().
     */
    private TordeVikDevice tordevik_2;
    private TordeVikV2Runnable runnable;
    /**
     * Created in run() only for GPS and V4 device types; started on its own HandlerThread once
     * minute data has been fetched.
     */
    private LocationSyncRunnable locationSyncRunnable;

    private BluetoothDevice device;
    /**
     * Non-null while a connection attempt or link is open; connect() refuses to start a second
     * one, and disconnectBluetoothGatt() resets it to null.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Coarse progress marker written by the callbacks and included in their log lines.
     */
    private CONNECTION_STATE state;
    /**
     * Thread that executed run(); isRunning() checks it on every callback and drops the connection
     * once it is interrupted or no longer alive.
     */
    private Thread currentThread;
    private boolean retryingConnection = false;
    private SyncLog syncLog = null;

    /**
     * Handler of the owning service; every event and log line is posted to it as a Message
     * carrying a Bundle.
     */
    private Handler messageSender;
    /**
     * Filled from the server response for task 82 and then written to the database for currentDog;
     * entries are appended and never cleared in this class.
     */
    private ArrayList<SafePlace> safePlaces = new ArrayList<>();

    /**
     * Dog bound to this device's Bluetooth id, looked up in run(); it stays null for other models,
     * which makes the IMEI/ICCID and safe-place steps fall through to minute data.
     */
    private DogEntity currentDog;

    /**
     * Current phase of the session; onDescriptorWrite uses it to decide what to request once GPS
     * notifications are on, and the safe-place timeout and responses check it before acting.
     */
    private FLOW runningFlow = FLOW.NONE;
    /**
     * Set by TordeVikV2BleService, which drives this session from the screens; it hears the
     * connection, firmware version, GPS-channel and minute-data events (null for the all-day sync).
     */
    private TordeVikGenericListener genericListener;
    /**
     * All GATT events land here. Each handler issues the next request only from the completion of
     * the previous one, because BluetoothGatt handles one outstanding operation at a time.
     * TordeVikV2BleService calls its public GPS-channel requests.
     */
    public final GattCallback bluetoothGattCallback = new GattCallback();

    public class GattCallback extends BluetoothGattCallback {
        // Both handlers are created on the main looper at the moment their timeout is armed, so
        // their removeCallbacks calls only have an effect after that assignment.
        private Handler safePlaceBlockUpdateTimeout, cellularInfoTimeout;
        // A Handler built without a looper binds to the looper of the thread that constructs this
        // runnable; the fetch-complete timeout runs there.
        private Handler finishFetchHandler = new Handler();
        private BluetoothGattService deviceInfoService;
        private BluetoothGattService customService;
        private BluetoothGattCharacteristic timeSyncCharacteristic;
        private BluetoothGattCharacteristic minuteDataNotificationCharacteristic;
        private BluetoothGattCharacteristic pwdCharacteristic;
        private BluetoothGattCharacteristic gpsWriteCharacteristic;
        private BluetoothGattCharacteristic gpsNotificationCharacteristic;
        private int retry = 0;
        // Pending slot writes and slot removals for the safe-place block update, consumed one per
        // device response.
        private Queue<Map<SPBU_KEY, Object>> safePlaceBlockUpdateQueue;


        private String firmwareVersion;
        // IMEI read in the GPS_OPERATION flow, reported together with the ICCID that follows it.
        private String imei;
        // Access points the device reported in its last scan, and the next one to ask about.
        private int wifiCount, wifiIndex;
        // True while a block update asked for in the GPS_OPERATION flow runs; its end is reported
        // as SAFE_PLACE_BLOCK_UPDATED instead of moving on to minute data.
        private boolean notifyBlockUpdate = false;
        // Start of the hour, in epoch seconds, of the latest timestamped minute packet, or -1
        // before the first one; it is reset on every time-sync write.
        private int previousHour = -1;
        // Finished hours waiting to be acknowledged through the pwd characteristic. The head is
        // the hour currently being written and is removed only when that write completes.
        private Queue<Integer> timestampQueue;
        // Timestamp-keyed minute arrays consumed by saveDataToFile; the TreeMap keeps keys
        // ascending, so gaps can be found in a single pass.
        private TreeMap<Integer, int[]> dataMap = new TreeMap<>();
        // Running count of minute values received across all notifications in this session.
        private int readMinutes = 0;
        // Receiver state for the framed GPS channel; it is kept as a field so that one frame can
        // span several notifications.
        private RX_STATE rxState = RX_STATE.GET_HEADER_SYNC;
        private GPS_STATE gpsState = null;
        // rawDataBuffer holds the stored frame bytes, unsignedBufferData holds the same bytes as
        // 0..255 ints, totLenBuffer their count and calChkBuffer their 16-bit running sum. All
        // four are reset together when a frame ends or is dropped.
        private ByteBuf rawDataBuffer = null;
        private ArrayList<Integer> unsignedBufferData = null;
        private int totLenBuffer = 0;
        private short calChkBuffer = 0;

        // Gate for the txMsg thread. It is cleared after each chunk is written and set again 500
        // ms later by a main-looper post, or sooner when the device confirms a safe-place config
        // write. Volatile: the txMsg thread spins on it while the main looper sets it.
        private volatile boolean writeSemaphore = true;

        // Returns false and tears down the connection when the thread that ran run() has been
        // interrupted or has ended; every callback checks this before doing anything.
        private boolean isRunning() {
            if (currentThread.isInterrupted() || !currentThread.isAlive()) {
                disconnectBluetoothGatt();
                logi("Thread interrupted - kill it");
                return false;
            }
            return true;
        }


        // Any non-success status is handled as a disconnection, even when newState reports
        // connected. On a clean connect, service discovery starts and retryingConnection is
        // cleared. On a disconnect, onStateDisconnected saves the data and notifies the service.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            logi("onConnectionStateChange() state:" + state + " status:" + status + " newState:" + newState);

            if (!gatt.getDevice().getAddress().equals(device.getAddress())) {
                logi("Ignore onConnectionStateChange() expected:" + device.getAddress() + " actual:" + gatt.getDevice().getAddress());
            }

            // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31) on; without
            // it GATT calls throw SecurityException, so this check and its copies below return
            // early.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                logi("User did not allow for bluetooth connect permission. Unable to perform action.");
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                logi("Connection state change error:" + status + " newState:" + newState);
                state = CONNECTION_STATE.DISCONNECTING;
                onStateDisconnected(gatt);
                return;
            }
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    logi("newState:STATE_CONNECTED - Connected to gatt server");
                    state = CONNECTION_STATE.CONNECTED;
                    retryingConnection = false;
                    sendAction(TordeVikGenericListener.ACTION.BT_CONNECTED, null);
                    gatt.discoverServices();

                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    logi("newState:STATE_DISCONNECTED - Disconnect");
                    onStateDisconnected(gatt);
                    break;

            }
        }

        // The order matters here. The shared gatt is disconnected and released first, pending
        // minute data is flushed to files, the callback's gatt is closed, and only then is
        // ON_DISCONNECT sent, so the service never hears of the disconnect before the data is
        // stored.
        private void onStateDisconnected(BluetoothGatt gatt) {
            logi("onStateDisconnected()");
            if (bluetoothGatt != null) {
                logi("Disconnecting gatt server");
                disconnectBluetoothGatt();
            }
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                logi("User did not allow for bluetooth connect permission. Unable to perform action.");
                return;
            }
            // Always save the data locally on file
            saveDataToFile();

            logi("Close gatt server");
            gatt.close();
            state = CONNECTION_STATE.DISCONNECTED;

            // notify the all day sync service of the disconnection
            onDisconnect();
        }

        // Resolves the device-information, custom and battery services and caches the custom
        // characteristics for the later steps. Reading the battery level starts the read chain and
        // switches the flow to READ_ALL_INFO. Without a battery service no request is issued and
        // the session does not advance.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            logi("onServicesDiscovered() status:" + status);

            if (!isRunning()) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logi("Services discovered:" + gatt.getServices().size());
                state = CONNECTION_STATE.SERVICES_DISCOVERED;

                //Standard GATT service
                deviceInfoService = gatt.getService(UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB"));

                // Custom v2 service
                customService = gatt.getService(TordeVikCommConstants.UUID_TORDEVIK_V2_SERVICE);
                // A characteristic stays null when the custom service lacks it; the GPS steps
                // later test gpsWriteCharacteristic and gpsNotificationCharacteristic for null
                // before using the GPS channel.
                if (customService.getUuid().equals(TordeVikCommConstants.UUID_TORDEVIK_V2_SERVICE)) {
                    timeSyncCharacteristic = customService.getCharacteristic(UUID.fromString("46697443-6172-6B21-576F-6F66576F6F67"));
                    minuteDataNotificationCharacteristic = customService.getCharacteristic(UUID.fromString("46697444-6172-6B21-576F-6F66576F6F67"));
                    pwdCharacteristic = customService.getCharacteristic(UUID.fromString("46697447-6172-6B21-576F-6F66576F6F67"));
                    gpsWriteCharacteristic = customService.getCharacteristic(UUID.fromString("46697449-6172-6B21-576F-6F66576F6F67"));
                    gpsNotificationCharacteristic = customService.getCharacteristic(UUID.fromString("4669744A-6172-6B21-576F-6F66576F6F67"));
                }


                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    logi("User did not allow for bluetooth connect permission. Unable to perform action.");
                    return;
                }
                // The screens' flows: GPS notifications first, or the firmware version only
                if (runningFlow == FLOW.GPS_OPERATION) {
                    registerNotifications(gatt, gpsNotificationCharacteristic);
                    return;
                }
                if (runningFlow == FLOW.READ_FW_VERSION) {
                    getFirmwareVersion(gatt);
                    return;
                }
                // Read the battery level characteristic
                BluetoothGattService batteryService = gatt.getService(UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"));
                if (batteryService != null) {
                    runFlow(FLOW.READ_ALL_INFO);
                    gatt.readCharacteristic(batteryService.getCharacteristic(UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB")));
                }

            } else {
                logi("Service discovery error:" + status);
            }
        }

        // Runs when a write is acknowledged. The case labels are upper-case UUID strings because
        // the characteristic UUID is upper-cased before the switch.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String chr = characteristic.getUuid().toString().toUpperCase();
            logi("onCharacteristicWrite() chr:" + chr + " status:" + status);
            if (!isRunning()) {
                return;
            }

            switch (chr) {
                case "46697443-6172-6B21-576F-6F66576F6F67":
                    logi("onCharacteristicWrite() time sync characteristic");
                    // Reads back the value just written: its first four bytes as a little-endian
                    // epoch in seconds, used only for the log line.
                    ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue());
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    int timeEpoch = buffer.getInt();

                    String toDateFormat = "HH:mm:ss LLL d yyyy zzz";
                    SimpleDateFormat sdf = new SimpleDateFormat(toDateFormat);
                    Date date = new Date(((long) timeEpoch) * 1000);
                    String syncTimeText = sdf.format(date);

                    logi("onCharacteristicWrite() Wrote time:" + syncTimeText + "(" + timeEpoch + ")");

                    // reset the previous hours val and the timestamp queue
                    previousHour = -1;
                    timestampQueue = new LinkedList<>();


                    // The cellular step is skipped when there is no dog, the hardware is neither
                    // fitbarkv3 nor fitbarkv4, the GPS notification characteristic is missing, or
                    // imei and iccid are both known. Otherwise both are cleared and stored, and
                    // enabling GPS notifications makes onDescriptorWrite request the IMEI.
                    if (currentDog == null || (!currentDog.hardwareVersion.equals("fitbarkv3") && !currentDog.hardwareVersion.equals("fitbarkv4")) || gpsNotificationCharacteristic == null || (currentDog.imei != null && currentDog.iccid != null)) {
                        readAllInfoDone(gatt);
                        break;
                    }

                    logi("onCharacteristicWrite() Dog has no imei or iccid need to request these info to the device and send to the server");
                    currentDog.imei = null;
                    currentDog.iccid = null;
                    DataManager.getInstance(context).updateDog(currentDog);
                    registerNotifications(gatt, gpsNotificationCharacteristic);
                    break;

                case "46697447-6172-6B21-576F-6F66576F6F67":
                    logi("onCharacteristicWrite() pwd characteristic");
                    // remove the head of the queue since the hour has been successful
                    timestampQueue.poll();

                    // if the queue has more timestamp to be written write the next
                    // the queue is FIFO but concurrently written in the onCharacteristicChanged method
                    if (!timestampQueue.isEmpty()) {
                        writeSentHour(bluetoothGatt);
                    }
                    break;
                case "46697449-6172-6B21-576F-6F66576F6F67":
                    if (gpsWriteCharacteristic == null) {
                        break;
                    }
                    logi("onCharacteristicWrite() GPS characteristic:" + gpsState.toString());
                    // Only a confirmed write during a safe-place config upload releases the
                    // transmit gate early; other GPS writes wait for the 500 ms timer in txMsg.
                    switch (gpsState) {
                        case UPLOAD_NEW_SF_ZN_CONFIG:
                            writeSemaphore = true;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }

        // Each read result triggers the next read: battery, then firmware version, then unsent
        // hours, then device clock, then the time-sync write. The values are parsed straight from
        // the characteristic as received.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            state = CONNECTION_STATE.CONNECTED;
            String chr = characteristic.getUuid().toString().toUpperCase();
            logi("onCharacteristicRead() chr:" + chr + " status:" + status);
            if (!isRunning()) {
                return;
            }

            byte[] rawData = characteristic.getValue();
            switch (chr) {
                case "00002A19-0000-1000-8000-00805F9B34FB":
                    // The single byte is taken as a signed value and saved as the battery
                    // percentage together with the current time in epoch seconds; a payload of any
                    // other length is only logged.
                    int batteryL = rawData[0];
                    final int timestamp = (int) (System.currentTimeMillis() / 1000L);

                    if (rawData != null && rawData.length == 1) {
                        logi("Battery status read:" + batteryL + " rawData:" + rawData);
                        String dataAsJsonStr = getBatteryJson(batteryL, timestamp);
                        try {
                            LocalDataV2.get().saveBatteryData(dataAsJsonStr, tordevik_2.getDeviceType());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        logi("*** ERR *** Invalid battery status read:" + batteryL + " rawData:" + rawData);
                    }
                    getFirmwareVersion(gatt);
                    break;
                case "00002A28-0000-1000-8000-00805F9B34FB":
                    if (rawData != null && rawData.length > 0) {
                        final StringBuilder stringBuilder = new StringBuilder(rawData.length);
                        for (byte byteChar : rawData)
                            stringBuilder.append(String.format("%02X ", byteChar));
                        // The raw bytes are decoded into a string that canReadSafePlacesTimestamp
                        // later splits on dots.
                        firmwareVersion = new String(rawData);
                        logi("Firmware version read:" + firmwareVersion);
                        sendAction(TordeVikGenericListener.ACTION.FW_VERSION_READ, firmwareVersion);
                    }
                    if (runningFlow == FLOW.READ_FW_VERSION) {
                        break;
                    }
                    getUnsentHours(gatt);
                    break;
                case "46697445-6172-6B21-576F-6F66576F6F67":
                    ByteBuffer buffer = ByteBuffer.wrap(rawData);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    // The unsent-hour count is a little-endian 16-bit value; it is only logged
                    // before the chain moves on to read the device clock.
                    short unsentHours = buffer.getShort();

                    logi("On unsent hours read:" + unsentHours);
                    getTimeSync(gatt);
                    break;
                case "46697443-6172-6B21-576F-6F66576F6F67":
                    buffer = ByteBuffer.wrap(rawData);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    // The device's current clock in little-endian epoch seconds; it is logged and
                    // then overwritten by sendTimeSync.
                    int deviceTimestamp = buffer.getInt();
                    logi("On previous timestamp read:" + deviceTimestamp);
                    sendTimeSync(gatt);
                    break;
                default:
                    break;
            }

        }

        // Handles two notification streams: minute-activity packets, and the bytes of the framed
        // GPS channel. Each minute packet restarts the one-second fetch timeout, so the fetch
        // counts as finished only once the device goes quiet.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String chr = characteristic.getUuid().toString().toUpperCase();
            byte[] rawData = characteristic.getValue();
            logi("onCharacteristicChanged() chr:" + chr + " size:" + rawData.length);
            if (!isRunning()) {
                return;
            }

            ByteBuffer buffer = ByteBuffer.wrap(rawData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            switch (chr) {
                case "46697444-6172-6B21-576F-6F66576F6F67":
                    logi("onCharacteristicChanged() received minute data notification");

                    // -1 marks a packet without a timestamp; such a packet is still saved, with
                    // epoch_timestamp -1.
                    int timestamp = -1;
                    finishFetchHandler.removeCallbacks(finishFetchCallback);
                    finishFetchHandler.postDelayed(finishFetchCallback, TIMEOUT_FETCHING);

                    // if payload raw size is < 4 it means that the sent minute data has no timestamp
                    // otherwise read the timestamp then the minute data
                    if (rawData.length >= 4) {
                        // For example, a 10-byte packet starting with timestamp 7265 gives hr =
                        // 7200 and leaves 6 bytes, which are three 16-bit minute values.
                        timestamp = buffer.getInt();
                        logi("onCharacteristicChanged() timestamp -> " + timestamp);

                        // normalize the timestamp to the start of its hour
                        final int hr = (timestamp / 3600) * 3600;

                        logi("onCharacteristicChanged() timestampQueueSize:" + timestampQueue.size() + " previousHour:" + previousHour + " hr:" + hr);

                        // init or still the same chunk (hour)
                        if (previousHour == -1 || previousHour == hr) {
                            previousHour = hr;
                        } else {
                            // change the hour
                            timestampQueue.add(previousHour);
                            previousHour = hr;

                            // A new hour pushes the finished one. A write starts only when the
                            // queue was empty before; otherwise the pending pwd write's completion
                            // picks it up. Packets at hours 7200, 7200 and 10800 queue 7200 when
                            // the third one arrives.
                            if (timestampQueue.size() == 1) {
                                logi("onCharacteristicChanged() call writeSentHour()");
                                writeSentHour(gatt);
                            }
                        }
                    }

                    // Every remaining two bytes form one little-endian 16-bit minute value.
                    int expectedMinutesPayloadSize = buffer.remaining() / 2;
                    readMinutes = readMinutes + (expectedMinutesPayloadSize);
                    sendAction(TordeVikGenericListener.ACTION.MINUTE_DATA_FETCHED, readMinutes);
                    int[] minutes = new int[expectedMinutesPayloadSize];

                    int i = 0;
                    while (buffer.hasRemaining()) {
                        short minute = buffer.getShort();
                        minutes[i] = minute;
                        logi("onCharacteristicChanged() minutes -> " + minutes[i]);
                        i++;
                    }

                    // Each packet is appended to local storage as its own small JSON record under
                    // the device's Bluetooth id, separately from the contiguous-run files built in
                    // saveDataToFile.
                    try {
                        StringBuilder builder = new StringBuilder();
                        builder.append("{");
                        builder.append("\"activity\":");
                        builder.append(new Gson().toJson(minutes));
                        builder.append(",");
                        builder.append("\"epoch_timestamp\":");
                        builder.append(timestamp);
                        builder.append("}");
                        saveData(builder.toString(), BluetoothAddress.toBluetoothId(device.getAddress()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case "4669744A-6172-6B21-576F-6F66576F6F67":
                    if (gpsNotificationCharacteristic == null) {
                        break;
                    }
                    logi("onCharacteristicChanged() received gps notification");

                    // Bytes are fed one at a time through the de-framing state machine. A frame
                    // starts with 0x10 followed by a descriptor byte below MSG_DESCRIPTOR_INVALID.
                    // Inside the data, 0x10 0x10 stands for a single 0x10 and 0x10 0x03 ends the
                    // frame; any other byte after 0x10 drops the frame.
                    byte[] b = buffer.array();
                    for (int itr = 0; itr < b.length; itr++) {
                        int curr_data = b[itr];
                        boolean enable_rx = false, disable_rx = false, save_data = false;

                        switch (rxState) {
                            case GET_HEADER_SYNC:
                                if (curr_data == 0x10) {
                                    rxState = RX_STATE.GET_HEADER_ACK;
                                    enable_rx = true;

                                    // The buffers are created on the first frame and reused
                                    // afterwards; after each frame they are cleared, not
                                    // reallocated.
                                    if (rawDataBuffer == null) {
                                        rawDataBuffer = new ByteBuf();
                                        unsignedBufferData = new ArrayList<>();
                                    }
                                }
                                break;
                            case GET_HEADER_ACK:
                                if (curr_data < GPS_MSG_DESCRIPTOR.MSG_DESCRIPTOR_INVALID.getValue()) {
                                    rxState = RX_STATE.GET_DATA;
                                    enable_rx = true;
                                } else {
                                    // exit to 'GET HEADER' state
                                    disable_rx = true;
                                }
                                break;
                            case GET_DATA:
                                // The first 0x10 of a pair is stored here. The escaping second
                                // 0x10 is then skipped, because GET_DATA_DLE does not set
                                // enable_rx for it.
                                if (curr_data == 0x10) {
                                    rxState = RX_STATE.GET_DATA_DLE;
                                }
                                enable_rx = true;
                                break;
                            case GET_DATA_DLE:
                                if (curr_data == 0x10) {
                                    // escaped 0x10 in the data: the first one is already stored
                                    rxState = RX_STATE.GET_DATA;
                                } else if (curr_data == 0x03) {
                                    //exit to 'GET HEADER' state & msg validated
                                    enable_rx = true;
                                    // set to save msg
                                    save_data = true;
                                    // The 0x10 0x03 terminator is kept in the buffer, so a stored
                                    // frame is 8 header bytes, the payload, 2 checksum bytes and 2
                                    // terminator bytes; validateRxMsg relies on that layout.
                                    disable_rx = true;
                                } else {
                                    //exit to 'GET HEADER' state
                                    disable_rx = true;
                                }
                                break;
                        }

                        if (enable_rx) {
                            rawDataBuffer.append((byte) curr_data);
                            // getIntValue reads the same byte as unsigned, which builds a parallel
                            // list in the 0..255 range that the payload parsers in rxMsg index
                            // into.
                            unsignedBufferData.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, itr));
                            totLenBuffer++;
                            // The sum covers every stored byte, including the checksum and
                            // terminator bytes; validateRxMsg subtracts the last four before
                            // comparing.
                            calChkBuffer += (short) (curr_data & 0xFF);

                            if (save_data) {
                                // Validate the RX message
                                if (validateRxMsg(rawDataBuffer, totLenBuffer, calChkBuffer)) {
                                    byte[] rxDataBuffer = rawDataBuffer.toArray();

                                    // The message id is in bytes 2-3 and the payload length in
                                    // bytes 4-7, both big-endian, and the payload starts at index
                                    // 8. For example, length bytes 00 00 00 0F give 15.
                                    short msgIdInt = (short) (((short) (rxDataBuffer[2] & 0xFF) << 8) | (short) (rxDataBuffer[3] & 0xFF));
                                    msgIdInt = (short) (msgIdInt & 0xffff);

                                    short data1 = ((short) (rxDataBuffer[4] & 0xFF));
                                    short data2 = ((short) (rxDataBuffer[5] & 0xFF));
                                    short data3 = ((short) (rxDataBuffer[6] & 0xFF));
                                    short data4 = ((short) (rxDataBuffer[7] & 0xFF));
                                    int dataLen = (data1 << 24) | (data2 << 16) | (data3 << 8) | data4;
                                    // validate the FCS was done in validateRxMsg already
                                    ArrayList pldBuf = new ArrayList(unsignedBufferData.subList(8, (8 + dataLen)));
                                    byte payload[] = new byte[dataLen];
                                    System.arraycopy(rxDataBuffer, 8, payload, 0, dataLen);

                                    //Data ready, let's process
                                    rxMsg(GPS_MSG_ID.fromInt(msgIdInt), pldBuf);
                                }
                            }
                        }
                        // This runs after storing, so a completed frame is dispatched before the
                        // buffers and the running sum are reset for the next start byte.
                        if (disable_rx) {
                            rxState = RX_STATE.GET_HEADER_SYNC;
                            rawDataBuffer.clear();
                            unsignedBufferData.clear();
                            totLenBuffer = 0;
                            calChkBuffer = 0;
                        }
                    }
                    break;
            }

        }

        // Once GPS notifications are on, the current flow decides the next request. In
        // READ_ALL_INFO the IMEI is requested with a 5 s fallback; in SAFE_PLACE_BLOCK_UPDATE the
        // device's safe-place timestamp is requested with a 4 s fallback. Descriptor writes for
        // the minute-data characteristic need no action, because notifications simply start
        // arriving.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            logi("onDescriptorWrite() status:" + status);
            if (!isRunning()) {
                return;
            }

            // we wrote the GPS notification descriptor
            if (gpsWriteCharacteristic != null && gpsNotificationCharacteristic != null && descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase("4669744A-6172-6B21-576F-6F66576F6F67")) {
                switch (runningFlow) {
                    case READ_ALL_INFO:
                        // request for imei
                        getImei();
                        cellularInfoTimeout = new Handler(Looper.getMainLooper());
                        cellularInfoTimeout.postDelayed(cellularInfoTimeoutCallback, 5000);
                        break;
                    case SAFE_PLACE_BLOCK_UPDATE:
                        getSafePlacesTimestamp();
                        safePlaceBlockUpdateTimeout = new Handler(Looper.getMainLooper());
                        safePlaceBlockUpdateTimeout.postDelayed(safePlaceBlockUpdateTimeoutCallback, 4000);
                        break;
                    case GPS_OPERATION:
                        sendAction(TordeVikGenericListener.ACTION.NOTIFICATION_SUBSCRIBED, null);
                        break;
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            logi("onDescriptorRead() -> " + status);
            if (!isRunning()) {
                return;
            }
        }

        // Runs when no minute packet has arrived for TIMEOUT_FETCHING ms. It flushes the data,
        // queues the last open hour for acknowledgement (writing it at once only if nothing is
        // pending), reports FINISH_FETCH, and then starts location sync on a new HandlerThread.
        private Runnable finishFetchCallback = new Runnable() {
            @Override
            public void run() {
                logi("finishFetchCallback()");
                if (!isRunning()) {
                    return;
                }

                saveDataToFile();

                // previousHour is still -1 when no timestamped packet came in; in that case there
                // is no hour to acknowledge.
                if (bluetoothGatt != null && previousHour != -1) {
                    logi("finishFetchCallback() timestampQueueSize:" + timestampQueue.size() + " previousHour:" + previousHour);
                    if (timestampQueue.size() == 0) {
                        timestampQueue.add(previousHour);
                        writeSentHour(bluetoothGatt);
                    } else {
                        timestampQueue.add(previousHour);
                    }
                }

                onFinishFetch();


                if (locationSyncRunnable != null) {
                    HandlerThread handlerThread = new HandlerThread("LocationHandlerThreadBg");
                    handlerThread.start();

                    locationSyncRunnable.setThread(handlerThread);

                    Handler bgHandler = new Handler(handlerThread.getLooper());
                    bgHandler.post(locationSyncRunnable);
                }
            }
        };

        // Picks the next phase after the device info and the optional cellular step. A safe-place
        // timestamp check runs when the GPS write characteristic exists and the firmware is new
        // enough; otherwise the session goes straight to minute data. Both paths continue from
        // onDescriptorWrite or from the notifications that follow.
        private void readAllInfoDone(BluetoothGatt gatt) {
            logi("readAllInfoDone()");
            if (gpsWriteCharacteristic != null && canReadSafePlacesTimestamp()) {
                runFlow(FLOW.SAFE_PLACE_BLOCK_UPDATE);

                // request for GPS notifications
                registerNotifications(gatt, gpsNotificationCharacteristic);
            } else {
                runFlow(FLOW.MINUTE_DATA);

                // request for minute data
                registerNotifications(gatt, minuteDataNotificationCharacteristic);
            }
        }

        // Compares the dot-separated firmwareVersion with
        // FIRST_FW_VER_WITH_SAFE_PLACES_UPDATED_AT. The first part that differs decides, that
        // version itself passes, and false comes when no version has been read. For example, 2.0.0
        // passes on the major part, 1.5.0 passes on the minor part and 0.5.0 fails on the major.
        private boolean canReadSafePlacesTimestamp() {


            if (firmwareVersion == null) {
                return false;
            }
            String[] firmwareNums = firmwareVersion.split("[.]");
            Integer major = Integer.parseInt(firmwareNums[0]);
            if (major == null) {
                return false;
            }
            if (major != FIRST_FW_VER_WITH_SAFE_PLACES_UPDATED_AT[0]) {
                return major > FIRST_FW_VER_WITH_SAFE_PLACES_UPDATED_AT[0];
            }
            Integer minor = Integer.parseInt(firmwareNums[1]);
            if (minor == null) {
                return false;
            }
            if (minor != FIRST_FW_VER_WITH_SAFE_PLACES_UPDATED_AT[1]) {
                return minor > FIRST_FW_VER_WITH_SAFE_PLACES_UPDATED_AT[1];
            }
            Integer patch = Integer.parseInt(firmwareNums[2]);
            if (patch == null) {
                return false;
            }
            if (patch >= FIRST_FW_VER_WITH_SAFE_PLACES_UPDATED_AT[2]) {
                return true;
            }
            return false;
        }

        // Fires 4 s after a safe-place request that got no answer, and is ignored once the flow
        // has moved on. It drops the rest of the queue and falls back to minute data.
        private Runnable safePlaceBlockUpdateTimeoutCallback = () -> {
            if (runningFlow != FLOW.SAFE_PLACE_BLOCK_UPDATE) {
                return;
            }
            logi("safePlaceBlockUpdateTimeoutCallback() seems to be freeze (no onCharacteristicChanged callback received)");

            if (safePlaceBlockUpdateQueue != null) {
                safePlaceBlockUpdateQueue.clear();
            }

            logi("safePlaceBlockUpdateTimeoutCallback() start time sync");

            runFlow(FLOW.MINUTE_DATA);
            registerNotifications(bluetoothGatt, minuteDataNotificationCharacteristic);
        };

        // Fires 5 s after the IMEI request unless the ICCID response cancelled it, so a silent
        // cellular step still lets the session reach readAllInfoDone.
        private Runnable cellularInfoTimeoutCallback = () -> {
            logi("cellularInfoTimeoutCallback() seems to be frozen (no onCharacteristicChanged/onCharacteristicWrite callback received)");

            if (bluetoothGatt == null) {
                logi("cellularInfoTimeoutCallback() gatt is null");
                return;
            }
            readAllInfoDone(bluetoothGatt);
        };

        // A failure is only printed: the packet is missing from local storage, but the session
        // goes on.
        private void saveData(String dataAsJsonStr, String bluetoothId) {
            logi("saveData()");
            try {
                LocalDataV2.get().appendDeviceData(dataAsJsonStr, bluetoothId, tordevik_2.getDeviceType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Drains dataMap into one or more upload files, each holding a run of contiguous minutes
        // from its first timestamp. Keys 1000 (3 minutes) and 1180 (2 minutes) share one file,
        // because 1000 + 3*60 = 1180. A following key 1400, when 1300 is expected, starts a new
        // file.
        private void saveDataToFile() {
            logi("saveDataToFile()");

            // The map is copied and cleared first, so new entries can go into an empty map while
            // the copy is written.
            TreeMap<Integer, int[]> clone = (TreeMap<Integer, int[]>) dataMap.clone();
            dataMap.clear();
            logi("Finish fetching thread DataSize:" + clone.size());
            // When TordeVikV2BleService.saveStream is set, earlier data files are moved first; a
            // failure there is logged and the save continues.
            if (TordeVikV2BleService.saveStream) {
                try {
                    LocalDataV2.get().moveDataFiles();
                } catch (Exception e) {
                    e.printStackTrace();
                    logi("Exception in moving files");
                    Logger.getInstance(context).appendStackTrace(e);
                }
            }

            // With no buffered minutes, neither a data file nor a sync-info record is written,
            // because getEmptyJSON is never reached.
            if (clone.size() == 0) {
                return;
            }

            JSONObject uploadJson;
            try {
                uploadJson = getEmptyJSON();

                JSONArray minuteData = new JSONArray();
                uploadJson.put("minute_data", minuteData);

                JSONObject tobeAddedMinuteData = new JSONObject();
                JSONArray activity = new JSONArray();
                tobeAddedMinuteData.put("activity", activity);

                minuteData.put(tobeAddedMinuteData);
                // loop through the clone (sorted by timestamp)

                int timestampExpected = 0;
                int fileSize = 0;
                // fileSize counts the map entries handled, so it is 0 only for the first key,
                // which sets the run's starting timestamp.
                for (int timestamp : clone.keySet()) {
                    // first item of the map first timestamp
                    if (fileSize == 0) {
                        timestampExpected = timestamp;
                        tobeAddedMinuteData.put("epoch_timestamp", timestampExpected);
                    }

                    // expected timestamp is equal to the timestamp on the TreeMap. Still the same file
                    if (timestampExpected == timestamp) {
                        int[] arrayMinutes = clone.get(timestamp);
                        for (int minute : arrayMinutes) {
                            activity.put(minute);
                        }
                        // Each minute moves the expected next key forward by 60 seconds.
                        timestampExpected += arrayMinutes.length * 60;
                    } else {
                        // time gap or missing data of the device: save the current file and start a new one

                        logi("Found time gap --> Expected timestamp " + timestampExpected + " found " + timestamp + " saving a file\n" + uploadJson.toString());
                        // The finished run is saved before a new envelope is built; getEmptyJSON
                        // also stores a fresh sync-info record for the new file.
                        LocalDataV2.get().saveDeviceData(uploadJson.toString(), tordevik_2.getDeviceType());

                        // start a new file
                        uploadJson = getEmptyJSON();

                        // start a new minute_data
                        tobeAddedMinuteData = new JSONObject();

                        activity = new JSONArray();
                        minuteData = new JSONArray();
                        minuteData.put(tobeAddedMinuteData);

                        tobeAddedMinuteData.put("activity", activity);

                        tobeAddedMinuteData.put("epoch_timestamp", timestamp);
                        uploadJson.put("minute_data", minuteData);

                        int[] arrayMinutes = clone.get(timestamp);
                        for (int minute : arrayMinutes) {
                            activity.put(minute);
                        }

                        timestampExpected = timestamp + arrayMinutes.length * 60;
                    }
                    fileSize++;
                }
                // Free memory of the treemap
                clone.clear();
                // Save the last file
                LocalDataV2.get().saveDeviceData(uploadJson.toString(), tordevik_2.getDeviceType());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Builds the upload envelope with a new random upload_uuid. As a side effect it stores a
        // sync_info record with the same uuid, the user slug, the OS and the app version, so every
        // device-data file has a matching sync-info entry. The device type is always reported as
        // DEV_TYPE_TORDEVIK_2 here.
        private JSONObject getEmptyJSON() throws Exception {
            String user_slug = AppSharedPreferences.getUserSlug(context);
            String versionName = null;
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            JSONObject object = new JSONObject();
            String bluetoothAddress = BluetoothAddress.toBluetoothId(device.getAddress());
            String uuid = UUID.randomUUID().toString();

            JSONObject syncInfoWrapper = new JSONObject();
            JSONObject syncInfo = new JSONObject();

            object.put("bluetooth_id", bluetoothAddress);
            object.put("upload_uuid", uuid);
            object.put("message_version_id", 1);

            syncInfo.put("user_slug", user_slug);
            syncInfo.put("device_type", TordeVikDevice.devTypeToAPIstring(TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_2));
            syncInfo.put("os_platform", "android");
            syncInfo.put("os_version", Build.VERSION.RELEASE);
            syncInfo.put("bluetooth_id", bluetoothAddress);
            syncInfo.put("app_version", versionName);


            syncInfoWrapper.put("upload_uuid", uuid);
            syncInfoWrapper.put("message_version_id", 1);
            syncInfoWrapper.put("sync_info", syncInfo);

            LocalDataV2.get().saveSyncInfoData(syncInfoWrapper.toString(), tordevik_2.getDeviceType());
            return object;
        }


        // These requests carry an empty payload and ask for no ACK; the answer arrives in rxMsg
        // under the matching response id after gpsState has been set to the awaited reply.
        public void getImei() {
            logi("getImei");
            gpsState = GPS_STATE.WAIT_CELL_IMEI;
            txMsg(GPS_MSG_ID.CELL_GET_IMEI_NUM, GPS_MSG_DESCRIPTOR.MSG_DESCRIPTOR_NO_ACK_REQ, new ByteBuf());
        }

        private void getIccid() {
            logi("getIccid");
            gpsState = GPS_STATE.WAIT_CELL_ICCID;
            txMsg(GPS_MSG_ID.CELL_GET_ICCID_NUM, GPS_MSG_DESCRIPTOR.MSG_DESCRIPTOR_NO_ACK_REQ, new ByteBuf());
        }

        private void getSafePlacesTimestamp() {
            logi("getSafePlacesTimestamp");
            gpsState = GPS_STATE.GET_SF_ZN_TSTAMP;
            txMsg(GPS_MSG_ID.SAFE_ZONE_GET_TSTAMP, GPS_MSG_DESCRIPTOR.MSG_DESCRIPTOR_NO_ACK_REQ, new ByteBuf());
        }

        // The payload is the single slot-index byte; the device answers with SAFE_ZONE_REMOVE_RSP,
        // which moves the block update forward.
        public void deleteSafePlace(int position) {
            logi("deleteSafePlace");
            gpsState = GPS_STATE.WAIT_DELETE_CONFIG_RSP;
            ByteBuf pldBuf = new ByteBuf();
            pldBuf.append((byte) position);
            txMsg(GPS_MSG_ID.SAFE_ZONE_REMOVE, GPS_MSG_DESCRIPTOR.MSG_DESCRIPTOR_NO_ACK_REQ, pldBuf);
        }

        // The device scans the access points around it and answers WIFI_AP_START_SCAN_RSP when
        // the scan is over; the count and then each access point are asked for in turn.
        public void startWiFiScan() {
            logi("startWiFiScan");
            gpsState = GPS_STATE.WAIT_FOR_START_WIFI_AP_SCAN;
            txMsg(GPS_MSG_ID.WIFI_AP_START_SCAN, GPS_MSG_DESCRIPTOR.MSG_DESCRIPTOR_NO_ACK_REQ, new ByteBuf());
        }

        // Asks for the number of access points the device's last scan found.
        public void getWiFiCount() {
            logi("getWiFiCount");
            gpsState = GPS_STATE.WAIT_FOR_WIFI_AP_CNT;
            txMsg(GPS_MSG_ID.WIFI_AP_COUNT, GPS_MSG_DESCRIPTOR.MSG_DESCRIPTOR_NO_ACK_REQ, new ByteBuf());
        }

        // The payload is the single access-point index byte.
        private void getWiFiDetails(int index) {
            logi("getWiFiDetails index:" + index);
            gpsState = GPS_STATE.WAIT_FOR_WIFI_AP_DTLS;
            ByteBuf pldBuf = new ByteBuf();
            pldBuf.append((byte) index);
            txMsg(GPS_MSG_ID.WIFI_AP_DETAILS, GPS_MSG_DESCRIPTOR.MSG_DESCRIPTOR_NO_ACK_REQ, pldBuf);
        }

        // Has the device join the Wi-Fi of the safe place in the given slot; it sends no answer,
        // the result is read later with getLastTmstmpConnectWiFi.
        public void verifyWiFi(int position) {
            logi("verifyWiFi position:" + position);
            gpsState = GPS_STATE.FB_IDLE;
            ByteBuf pldBuf = new ByteBuf();
            pldBuf.append((byte) position);
            txMsg(GPS_MSG_ID.SAFE_ZONE_WIFI_VERIFY, GPS_MSG_DESCRIPTOR.MSG_DESCRIPTOR_NO_ACK_REQ, pldBuf);
        }

        // Asks when the device last joined the Wi-Fi of the safe place in the given slot.
        public void getLastTmstmpConnectWiFi(int position) {
            logi("getLastTmstmpConnectWiFi position:" + position);
            gpsState = GPS_STATE.FB_IDLE;
            ByteBuf pldBuf = new ByteBuf();
            pldBuf.append((byte) position);
            txMsg(GPS_MSG_ID.SAFE_ZONE_WIFI_LAST_CNCT, GPS_MSG_DESCRIPTOR.MSG_DESCRIPTOR_NO_ACK_REQ, pldBuf);
        }

        // Builds the shared prefix of a safe-zone config: the slot byte, then the name, Wi-Fi SSID
        // and password, each UTF-8 encoded, NUL-terminated and space-padded to 33, 33 and 65 bytes.
        // A 4-character ASCII name becomes 5 bytes with the NUL and 33 after padding. Longer
        // strings are cut at a character boundary so the NUL still fits in the width.
        private ByteBuf safePlaceHeader(String safePlaceName, String safePlaceSsid, String safePlacePsw, int position) {
            ByteBuf pldBuf = new ByteBuf();

            try {
                pldBuf.append((byte) position);
                pldBuf.append(fixedWidthField(safePlaceName, 33));
                pldBuf.append(fixedWidthField(safePlaceSsid, 33));
                pldBuf.append(fixedWidthField(safePlacePsw, 65));

            } catch (UnsupportedEncodingException e) {
                logi("safePlaceHeader: UnsupportedEncodingException");
                e.printStackTrace();
            }

            logi("safePlaceHeader: writing: " + Arrays.toString(pldBuf.toArray()));
            return pldBuf;
        }

        // UTF-8 bytes of value, NUL-terminated and space-padded to exactly width bytes.
        private byte[] fixedWidthField(String value, int width) throws UnsupportedEncodingException {
            byte[] raw = String.valueOf(value).getBytes("UTF-8");
            int len = Math.min(raw.length, width - 1);
            while (len > 0 && len < raw.length && (raw[len] & 0xC0) == 0x80) {
                len--;
            }
            byte[] field = new byte[width];
            Arrays.fill(field, (byte) ' ');
            System.arraycopy(raw, 0, field, 0, len);
            field[len] = 0;
            return field;
        }

        // Circle layout after the header: type byte 1, then latitude and longitude as
        // little-endian 32-bit floats, then the radius as a 4-byte little-endian int, then 20 zero
        // bytes. The double coordinates are narrowed to float before encoding.
        public void sendSafePlace(String safePlaceName, String safePlaceSsid, String safePlacePsw, int safePlaceId, LatLng circleCenter, int safePlaceRadius) {
            if (gpsWriteCharacteristic == null) {
                logi("sendSafePlace: GPS characteristic not found");
                return;
            }
            logi("sendCircularlSafePlace: name:" + safePlaceName);

            gpsState = GPS_STATE.UPLOAD_NEW_SF_ZN_CONFIG;

            ByteBuf pldBuf = safePlaceHeader(safePlaceName, safePlaceSsid, safePlacePsw, safePlaceId);
            byte safeZoneTypeCfg = 1;
            pldBuf.append(safeZoneTypeCfg);

            float lat = (float) circleCenter.latitude;
            byte[] latArr = ByteBuffer.allocate(Float.SIZE / 8).order(ByteOrder.LITTLE_ENDIAN).putFloat(lat).array();
            for (byte b : latArr) {
                pldBuf.append(b);
            }
            float lng = (float) circleCenter.longitude;
            byte[] lngArr = ByteBuffer.allocate(Float.SIZE / 8).order(ByteOrder.LITTLE_ENDIAN).putFloat(lng).array();
            for (byte b : lngArr) {
                pldBuf.append(b);
            }
            // For example, a radius of 300 is encoded as 0x2C 0x01 0x00 0x00.
            byte b0 = (byte) (safePlaceRadius & 0xFF);
            pldBuf.append(b0);
            byte b1 = (byte) ((safePlaceRadius & 0xFF00) >> 8);
            pldBuf.append(b1);
            byte b2 = (byte) ((safePlaceRadius & 0xFF0000) >> 16);
            pldBuf.append(b2);
            byte b3 = (byte) ((safePlaceRadius & 0xFF000000) >> 24);
            pldBuf.append(b3);

            // Pad the payload with zeros
            for (int pi = 0; pi < 20; pi++) {
                byte padB0 = (byte) 0x00;
                pldBuf.append(padB0);
            }

            txMsg(GPS_MSG_ID.SAFE_ZONE_CONFIG, GPS_MSG_DESCRIPTOR.MSG_DESCRIPTOR_NO_ACK_REQ, pldBuf);
        }

        // Polygon layout after the header: type byte 0, then each vertex in list order as a
        // little-endian float latitude followed by a float longitude, 8 bytes per point. No count
        // and no padding are added.
        public void sendSafePlace(String safePlaceName, String safePlaceSsid, String safePlacePsw, int safePlaceId, ArrayList<LatLng> polyPoints) {
            if (gpsWriteCharacteristic == null) {
                logi("sendSafePlace: GPS characteristic not found");
                return;
            }
            logi("sendPolygonalSafePlace: name:" + safePlaceName);

            gpsState = GPS_STATE.UPLOAD_NEW_SF_ZN_CONFIG;

            ByteBuf pldBuf = safePlaceHeader(safePlaceName, safePlaceSsid, safePlacePsw, safePlaceId);
            byte safeZoneTypeCfg = 0;
            pldBuf.append(safeZoneTypeCfg);

            for (LatLng gPoint : polyPoints) {
                float lat = (float) gPoint.latitude;
                byte[] latArr = ByteBuffer.allocate(Float.SIZE / 8).order(ByteOrder.LITTLE_ENDIAN).putFloat(lat).array();
                for (byte b : latArr) {
                    pldBuf.append(b);
                }
                float lng = (float) gPoint.longitude;
                byte[] lngArr = ByteBuffer.allocate(Float.SIZE / 8).order(ByteOrder.LITTLE_ENDIAN).putFloat(lng).array();
                for (byte b : lngArr) {
                    pldBuf.append(b);
                }
            }

            txMsg(GPS_MSG_ID.SAFE_ZONE_CONFIG, GPS_MSG_DESCRIPTOR.MSG_DESCRIPTOR_NO_ACK_REQ, pldBuf);
        }

        // Sets local delivery, then writes the client characteristic configuration descriptor
        // (0x2902). The result arrives in onDescriptorWrite, which drives the next step of the
        // flow.
        private void setNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                logi("User did not allow for bluetooth connect permission. Unable to perform action.");
                return;
            }
            boolean ret = gatt.setCharacteristicNotification(characteristic, enable);
            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();

            logi("Descriptor size:" + descriptors.size() + " enable:" + enable + " ret:" + ret);

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            String action = enable ? "registered" : "unregistered";
            if (gatt.writeDescriptor(descriptor) != false) {
                logi("setNotification: Notifications " + action + " success");
            } else {
                logi("setNotification: Notifications " + action + " failed");
            }
        }

        private void unregisterNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            setNotification(gatt, characteristic, false);
        }

        private void registerNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            setNotification(gatt, characteristic, true);
        }

        // Takes the reference time from a blocking HTTPS request with 3 s connect and read
        // timeouts; the body must parse as an integer of epoch seconds. Any failure falls back to
        // the phone clock. The value is written to the time-sync characteristic, and the write
        // completion continues the flow in onCharacteristicWrite.
        private void sendTimeSync(final BluetoothGatt gatt) {
            logi("sendTimeSync()");
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                logi("User did not allow for bluetooth connect permission. Unable to perform action.");
                return;
            }

            URL url = null;
            HttpURLConnection urlConnection = null;
            int currentTime = 0;
            Integer timestamp = null;
            try {

                logi("sendTimeSync() open connection to the server and read the timestamp");
                url = new URL(Constants.getBaseUrl() + "timestamp");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(3000);
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                final String readTime = readStream(in);
                timestamp = Integer.parseInt(readTime);
                logi("sendTimeSync() read time:" + timestamp);
            } catch (final Exception e) {
                logi("sendTimeSync() http request error:" + e.getMessage());
            } finally {
                if (urlConnection != null) {
                    logi("sendTimeSync() close connection");
                    urlConnection.disconnect();
                }
                // The finally block ensures a timestamp even when the request threw, so the write
                // below always happens.
                if (timestamp == null) {
                    timestamp = (int) Math.round(System.currentTimeMillis() / 1000.0);
                    logi("sendTimeSync() failed to read the time from the server get the time from the device:" + timestamp);
                }
            }

            final String toDateFormat = "HH:mm:ss LLL d yyyy zzz";
            final SimpleDateFormat sdf = new SimpleDateFormat(toDateFormat);
            Date timestampDt = new Date(((long) timestamp) * 1000);
            final String syncTimeText = sdf.format(timestampDt);
            logi("sendTimeSync() syncing hour:" + syncTimeText + " (" + timestamp + ")");
            ByteBuf pldBuff = new ByteBuf();
            pldBuff.append(timestamp);
            timeSyncCharacteristic.setValue(pldBuff.toArray());

            logi("sendTimeSync() writing characteristic");
            if (gatt.writeCharacteristic(timeSyncCharacteristic)) {
                logi("sendTimeSync() success");
            } else {
                logi("sendTimeSync() failed");
            }


        }

        // Joins all lines without separators, so a one-line numeric body comes back unchanged; on
        // a read error it returns whatever was read up to that point.
        private String readStream(InputStream is) {
            StringBuilder sb = new StringBuilder();
            String line;
            BufferedReader r1 = null;
            try {
                r1 = new BufferedReader(new InputStreamReader(is));
                while ((line = r1.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (r1 != null) {
                    try {
                        r1.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sb.toString();
        }

        // Battery record for local storage; JSON errors are only printed and leave a partial
        // object.
        private String getBatteryJson(int percentage, int timestamp) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("bluetooth_id", BluetoothAddress.toBluetoothId(device.getAddress()));
                obj.put("battery_level", percentage);
                obj.put("timestamp", timestamp);
                obj.put("message_version_id", 1);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return obj.toString();
        }

        // Acknowledges the hour at the head of timestampQueue without removing it; the removal
        // happens in onCharacteristicWrite once the device confirms. The payload is the ASCII
        // bytes T and S followed by the hour start, appended as an int to a little-endian buffer.
        // The queue must not be empty.
        private void writeSentHour(BluetoothGatt gatt) {

            if (gatt == null) {
                Log.i(TAG, "writeSentHour() gatt:null");
                return;
            }

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                logi("User did not allow for bluetooth connect permission. Unable to perform action.");
                return;
            }
            int timestamp = timestampQueue.peek();
            logi("writeSentHour() timestamp:" + timestamp);

            ByteBuf payLoadBuffer = new ByteBuf(ByteOrder.LITTLE_ENDIAN);

            payLoadBuffer.append((byte) 'T');
            payLoadBuffer.append((byte) 'S');

            payLoadBuffer.append(timestamp);

            pwdCharacteristic.setValue(payLoadBuffer.toArray());
            if (gatt.writeCharacteristic(pwdCharacteristic)) {
                logi("writeSentHour() success");
            } else {
                logi("writeSentHour() error");
            }
        }

        // Fourth read of the chain; its result triggers sendTimeSync.
        private void getTimeSync(BluetoothGatt gatt) {
            logi("getTimeSync()");

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                logi("User did not allow for bluetooth connect permission. Unable to perform action.");
                return;
            }
            gatt.readCharacteristic(timeSyncCharacteristic);
        }

        // Third read of the chain; the handler for this UUID continues with getTimeSync.
        private void getUnsentHours(BluetoothGatt gatt) {
            logi("getUnsentHours()");
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                logi("User did not allow for bluetooth connect permission. Unable to perform action.");
                return;
            }
            gatt.readCharacteristic(customService.getCharacteristic(UUID.fromString("46697445-6172-6B21-576F-6F66576F6F67")));
        }

        // Second read of the chain; it fetches the string that is stored as firmwareVersion and
        // then continues with getUnsentHours.
        private void getFirmwareVersion(BluetoothGatt gatt) {
            logi("getFWVersion()");

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                logi("User did not allow for bluetooth connect permission. Unable to perform action.");
                return;
            }
            gatt.readCharacteristic(deviceInfoService.getCharacteristic(UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB")));
        }

        // Frames the message, then sends it from a new thread in chunks of at most 20 bytes, using
        // write-without-response. Each successful chunk closes writeSemaphore, and a main-looper
        // post reopens it 500 ms later while the loop spins. A 150-byte frame goes out as seven
        // 20-byte chunks and one 10-byte chunk. A failed write sets gpsState to FB_IDLE and
        // abandons the rest.
        private void txMsg(GPS_MSG_ID msgId, GPS_MSG_DESCRIPTOR mDescr, ByteBuf payload) {
            byte txFrame[] = txMsgBuilder(msgId, mDescr, payload).toArray();

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                logi("User did not allow for bluetooth connect permission. Unable to perform action.");
                return;
            }
            new Thread(() -> {
                int byteOffset = 0;
                int bytesRemaining = txFrame.length;
                Runnable enableWriteSemaphore = () -> {
                    writeSemaphore = true;
                };
                Handler handler = new Handler(Looper.getMainLooper());
                while (bytesRemaining > 0) {
                    if (!writeSemaphore) {
                        continue;
                    }

                    int count;
                    // Write 20 bytes
                    if (bytesRemaining > 20) {
                        count = 20;
                    } else {
                        count = bytesRemaining;
                    }

                    byte[] subArray = null;
                    try {
                        subArray = Arrays.copyOfRange(txFrame, byteOffset, byteOffset + count);
                        gpsWriteCharacteristic.setValue(subArray);
                    } catch (Throwable exception) {
                        Log.e(TAG, exception.getMessage(), exception);
                        break;
                    }
                    logi("txMsg: writing characteristic chunk of 20(or less) bytes:" + Arrays.toString(subArray));
                    gpsWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    // The gatt can be released by a disconnect while this thread runs, so a null
                    // reference counts as a failed write.
                    boolean write = bluetoothGatt != null ? bluetoothGatt.writeCharacteristic(gpsWriteCharacteristic) : false;

                    if (write) {
                        // move past the sent bytes
                        byteOffset = byteOffset + count;
                        bytesRemaining = bytesRemaining - count;
                        logi("txMsg: 20 bytes write success. bytesRemaining:" + bytesRemaining);
                        writeSemaphore = false;
                        handler.postDelayed(enableWriteSemaphore, 500);

                    } else {
                        logi("txMsg: write failed. bytesRemaining:" + bytesRemaining);
                        handleTxFail(msgId);
                        break;
                    }
                }
                // Reopens the gate when the thread ends, so the next message never starts blocked.
                writeSemaphore = true;
            }).start();
        }

        // Frame: 0x10, descriptor, msg id, length, payload, checksum, 0x10 0x03 (0x10 bytes after the first are doubled)
        private ByteBuf txMsgBuilder(GPS_MSG_ID msgId, GPS_MSG_DESCRIPTOR mDescr, ByteBuf payload) {
            // The checksum is the 16-bit wrapping sum of all unescaped bytes from the leading 0x10
            // through the payload, sent high byte first. As with the data, a checksum byte equal
            // to 0x10 is doubled, so a sum of 0x0110 is sent as 0x01 0x10 0x10.
            ByteBuf txFrameBuf = new ByteBuf();
            ByteBuf rawDataBuf = new ByteBuf();
            int msgIdInt = msgId.getValue();
            int dataLen = payload.size();

            short calcCheckSum = 0;

            rawDataBuf.append((byte) 0x10);
            rawDataBuf.append((byte) mDescr.getValue());
            rawDataBuf.append((byte) ((msgIdInt & 0xff00) >> 8));
            rawDataBuf.append((byte) (msgIdInt & 0xff));

            // The length is the unescaped payload size, written as four big-endian bytes.
            rawDataBuf.append((byte) ((dataLen & 0xff000000) >> 24));
            rawDataBuf.append((byte) ((dataLen & 0x00ff0000) >> 16));
            rawDataBuf.append((byte) ((dataLen & 0x0000ff00) >> 8));
            rawDataBuf.append((byte) (dataLen & 0x000000ff));

            rawDataBuf.append(payload);

            byte rawData[] = rawDataBuf.toArray();

            // Only the first byte is exempt from doubling, so the receiver can treat a lone 0x10
            // as the start of a frame.
            for (int rdi = 0; rdi < rawData.length; rdi++) {
                calcCheckSum += (rawData[rdi] & 0xFF);
                // Prepend 0x10 if our data is 0x10 too
                if ((rawData[rdi] == (byte) 0x10) && (rdi != 0)) {
                    txFrameBuf.append((byte) 0x10);
                }
                txFrameBuf.append(rawData[rdi]);
            }

            byte calcChkSum0 = (byte) ((calcCheckSum & 0xff00) >> 8);
            byte calcChkSum1 = (byte) (calcCheckSum & 0xff);

            txFrameBuf.append(calcChkSum0);
            if (calcChkSum0 == (byte) 0x10) {
                txFrameBuf.append((byte) 0x10);
            }
            txFrameBuf.append(calcChkSum1);
            if (calcChkSum1 == (byte) 0x10) {
                txFrameBuf.append((byte) 0x10);
            }

            txFrameBuf.append((byte) 0x10);
            txFrameBuf.append((byte) 0x03);

            return txFrameBuf;
        }

        // Returns the GPS state to FB_IDLE after a failed chunk write.
        private void handleTxFail(GPS_MSG_ID msgId) {

            gpsState = GPS_STATE.FB_IDLE;
        }

        // Checks a stored frame: it needs at least 12 bytes, and its length field must equal the
        // stored length minus 12. The running sum, minus the two checksum bytes and the two
        // terminator bytes, must match the checksum read big-endian from positions len-4 and
        // len-3. A 15-byte payload must give a stored length of 27.
        private boolean validateRxMsg(ByteBuf rxData, int lenBuff, int calChkBuffer) {
            if (lenBuff < 12) {
                logi("validateRxMsg(): invalid length");
                return false;
            }

            byte[] rawData = rxData.toArray();

            int trueLen = (((rawData[4] & 0xFF) << 24) | ((rawData[5] & 0xFF) << 16) | ((rawData[6] & 0xFF) << 8) | (rawData[7] & 0xFF));

            if (lenBuff != (trueLen + 12)) {
                logi("validateRxMsg(): Length mismatch");
                return false;
            }

            short calcChk0 = (short) (rawData[lenBuff - 4] & 0xFF);
            short calcChk1 = (short) (rawData[lenBuff - 3] & 0xFF);
            short payLdChk0 = (short) (rawData[lenBuff - 2] & 0xFF);
            short payLdChk1 = (short) (rawData[lenBuff - 1] & 0xFF);

            short prepareLocalChecksum = (short) (payLdChk0 + payLdChk1 + calcChk1 + calcChk0);

            // payload CHKSUM is the 2nd last 2 bytes in the packet
            short rxCalculatedCheckSum = 0;
            rxCalculatedCheckSum = (short) ((short) (calcChk0 << 8) | calcChk1);

            if (calChkBuffer - prepareLocalChecksum != rxCalculatedCheckSum) {
                logi("validateRxMsg(): checksum mismatch");
                return false;
            }

            return true;

        }

        // Takes the first length entries as bytes; the list must hold at least that many, or the
        // iterator throws NoSuchElementException.
        private byte[] integerListToByteArray(ArrayList<Integer> intList, int length) {
            byte[] byteArray = new byte[length];
            Iterator<Integer> iter = intList.iterator();
            for (int i = 0; i < byteArray.length; i++) {
                byteArray[i] = iter.next().byteValue();
            }
            return byteArray;
        }

        // Dispatches a validated GPS frame by its id, and ignores ids it does not handle. These
        // response handlers are what move the safe-place and cellular steps forward.
        private void rxMsg(GPS_MSG_ID msgId, ArrayList<Integer> uPayload) {
            String receivedData = "";

            switch (msgId) {
                case SAFE_ZONE_GET_TSTAMP_RSP:
                    logi("rxMsg:SAFE_ZONE_GET_TSTAMP_RSP");
                    if (safePlaceBlockUpdateTimeout != null) {
                        safePlaceBlockUpdateTimeout.removeCallbacks(safePlaceBlockUpdateTimeoutCallback);
                    }
                    int data1 = uPayload.get(0);
                    int data2 = uPayload.get(1);
                    int data3 = uPayload.get(2);
                    int data4 = uPayload.get(3);

                    // The device's safe-place timestamp is little-endian in payload bytes 0-3; a
                    // payload of 1, 2, 0, 0 gives 513.
                    long timestamp = (data4 << 24 | data3 << 16 | data2 << 8 | data1);

                    if (currentDog == null) {
                        registerNotifications(bluetoothGatt, minuteDataNotificationCharacteristic);
                        break;
                    }

                    Date sfDate = Utils.getDateFromString(currentDog.safePlaceUpdateAt);
                    long tordevikServerTimestamp = sfDate != null ? sfDate.getTime() / 1000 : 0;

                    gpsState = GPS_STATE.FB_IDLE;

                    // Only a server time strictly newer than the device's starts a rewrite of all
                    // slots; an equal or older one goes straight to minute data.
                    if (sfDate != null && tordevikServerTimestamp > timestamp) {
                        logi("Timestamp from server: " + tordevikServerTimestamp + " is > than the device one: " + timestamp + " - start safe place block update");
                        runSafePlaceBlockUpdate(DataManager.getInstance(context).getDogSafePlaces(currentDog.slug));
                    } else { // run minute data flow & register minute data notifications
                        runFlow(FLOW.MINUTE_DATA);
                        logi("Timestamp from server:" + tordevikServerTimestamp + " is == than the device one:" + timestamp + " - register minute data notifications");
                        registerNotifications(bluetoothGatt, minuteDataNotificationCharacteristic);
                    }

                    break;
                case CELL_GET_IMEI_NUM_RSP:
                    logi("rxMsg:CELL_GET_IMEI_NUM_RSP");

                    try {
                        // The IMEI comes from the first 15 payload bytes with NUL characters
                        // removed. The ICCID request follows at once, and the IMEI is stored on
                        // the dog only together with the ICCID.
                        receivedData = new String(integerListToByteArray(uPayload, 15), "UTF-8");
                        receivedData = receivedData.replace("\0", ""); //remove NULL character appended
                        logi("imei:" + receivedData);

                        if (runningFlow == FLOW.GPS_OPERATION) {
                            imei = receivedData;
                            getIccid();
                            break;
                        }
                        if (currentDog == null) {
                            break;
                        }

                        currentDog.imei = receivedData;

                        getIccid();
                    } catch (UnsupportedEncodingException e) {
                        gpsState = GPS_STATE.FB_IDLE;
                        logi("rxMsg:CELL_GET_IMEI_NUM_RSP UnsupportedEncodingException");
                        e.printStackTrace();
                        return;
                    }
                    break;
                case CELL_GET_ICCID_NUM_RSP:
                    logi("rxMsg:CELL_GET_ICCID_NUM_RSP");

                    try {
                        receivedData = new String(integerListToByteArray(uPayload, 22), "UTF-8");
                        receivedData = receivedData.replace("\0", ""); //remove NULL character appended

                        logi("iccid:" + receivedData);

                        if (runningFlow == FLOW.GPS_OPERATION) {
                            gpsState = GPS_STATE.FB_IDLE;
                            sendAction(TordeVikGenericListener.ACTION.CELLULAR_INFO_READ, new Cellular(imei, receivedData));
                            break;
                        }
                        if (currentDog == null) {
                            break;
                        }

                        // Cancels the fallback before continuing, so readAllInfoDone runs only
                        // once on this path.
                        cellularInfoTimeout.removeCallbacks(cellularInfoTimeoutCallback);
                        currentDog.iccid = receivedData;
                        DataManager.getInstance(context).updateDog(currentDog);
                        sendAction(TordeVikGenericListener.ACTION.CELLULAR_INFO_READ, new Cellular(currentDog.imei, currentDog.iccid));

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("bluetooth_id", currentDog.bluetoothId);
                            jsonObject.put("imei", currentDog.imei);
                            jsonObject.put("iccid", currentDog.iccid);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        // The upload runs asynchronously with task id 97; the session continues to
                        // readAllInfoDone without waiting for its result.
                        Api.get(context).updateCellularData(AppSharedPreferences.getAccessToken(context), jsonObject, new AsyncTaskCompleteListener() {
                            @Override
                            public void onTaskCompleted(int taskId, List aResponses) {
                                logi("Cellular data updated on server success - update the user dashboard");
                                DataManager.getInstance(context).fetchUserDashboard(false);
                            }

                            @Override
                            public void onTaskError(int taskId, ServiceResponse aError) {
                                String message = aError.get_message() != null ? aError.get_message() : "";
                                if (aError.get_extras() != null) {
                                    try {
                                        message = new JSONObject(aError.get_extras().toString()).getJSONObject("error").getString("message");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                logi("Cellular data updated on server failed:" + message);

                            }
                        }, 97);
                        readAllInfoDone(bluetoothGatt);

                    } catch (UnsupportedEncodingException e) {
                        logi("rxMsg:CELL_GET_IMEI_NUM_RSP UnsupportedEncodingException");
                        gpsState = GPS_STATE.FB_IDLE;
                        e.printStackTrace();
                        return;
                    }
                    break;
                case SAFE_ZONE_CONFIG_RSP:
                    logi("rxMsg:SAFE_ZONE_CONFIG_RSP");
                    // Each config or remove confirmation sends the next queued operation; an empty
                    // queue gives null, which ends the update.
                    if (runningFlow == FLOW.SAFE_PLACE_BLOCK_UPDATE) {
                        runSafePlaceBlockUpdateOperation(safePlaceBlockUpdateQueue.poll());
                    }

                    gpsState = GPS_STATE.FB_IDLE;
                    break;
                case SAFE_ZONE_REMOVE_RSP:
                    logi("rxMsg:SAFE_ZONE_REMOVE_RSP");
                    if (runningFlow == FLOW.SAFE_PLACE_BLOCK_UPDATE) {
                        runSafePlaceBlockUpdateOperation(safePlaceBlockUpdateQueue.poll());
                    }

                    gpsState = GPS_STATE.FB_IDLE;
                    break;
                case SAFE_ZONE_WIFI_LAST_CNCT_RSP:
                    // Little-endian epoch seconds in payload bytes 0-3, 0 when never joined.
                    logi("rxMsg:SAFE_ZONE_WIFI_LAST_CNCT_RSP");
                    long lastConnect = ((long) uPayload.get(3) << 24 | uPayload.get(2) << 16 | uPayload.get(1) << 8 | uPayload.get(0));
                    gpsState = GPS_STATE.FB_IDLE;
                    sendAction(TordeVikGenericListener.ACTION.WIFI_VERIFIED, lastConnect);
                    break;
                case WIFI_AP_START_SCAN_RSP:
                    logi("rxMsg:WIFI_AP_START_SCAN_RSP");
                    getWiFiCount();
                    break;
                case WIFI_AP_COUNT_RSP:
                    // Payload byte 0 is the number of access points found.
                    wifiCount = uPayload.get(0);
                    wifiIndex = 0;
                    logi("rxMsg:WIFI_AP_COUNT_RSP count:" + wifiCount);
                    if (wifiCount == 0) {
                        gpsState = GPS_STATE.FB_IDLE;
                        sendAction(TordeVikGenericListener.ACTION.WIFIS_FETCHED, null);
                        break;
                    }
                    getWiFiDetails(wifiIndex);
                    break;
                case WIFI_AP_DETAILS_RSP:
                    logi("rxMsg:WIFI_AP_DETAILS_RSP");
                    // Payload: index, SSID in 33 NUL-terminated bytes (as in safePlaceHeader),
                    // security, channel, the 6 BSSID bytes and the signed RSSI: 43 bytes.
                    byte[] ap = integerListToByteArray(uPayload, 43);
                    int ssidLen = 0;
                    while (ssidLen < 33 && ap[1 + ssidLen] != 0) {
                        ssidLen++;
                    }
                    String bssid = String.format("%02X:%02X:%02X:%02X:%02X:%02X", ap[36], ap[37], ap[38], ap[39], ap[40], ap[41]);
                    try {
                        sendAction(TordeVikGenericListener.ACTION.WIFI_DETECTED, new WiFi(ap[0] & 0xFF, new String(ap, 1, ssidLen, "UTF-8"), null, ap[34], ap[35], bssid, ap[42]));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    wifiIndex++;
                    if (wifiIndex < wifiCount) {
                        getWiFiDetails(wifiIndex);
                    } else {
                        gpsState = GPS_STATE.FB_IDLE;
                        sendAction(TordeVikGenericListener.ACTION.WIFIS_FETCHED, null);
                    }
                    break;
                default:
                    break;
            }
        }

        // Queues an ADD for each safe place in list order, using its index as the slot, then a
        // REMOVE for every remaining slot up to MAX_SAFE_PLACE_POSITIONS. Three places give ADD
        // 0-2 followed by REMOVE 3-9. With more than ten places the remove loop starts past the
        // last slot and queues nothing.
        public void runSafePlaceBlockUpdate(List<SafePlaceEntity> safePlaces) {
            notifyBlockUpdate = runningFlow == FLOW.GPS_OPERATION;
            runFlow(FLOW.SAFE_PLACE_BLOCK_UPDATE);
            int unwantedSafePlaceNum =
                    MAX_SAFE_PLACE_POSITIONS - safePlaces.size();
            safePlaceBlockUpdateQueue = new LinkedList<>();

            for (int i = 0; i < safePlaces.size(); i++) {
                SafePlaceEntity target = safePlaces.get(i);

                Map<SPBU_KEY, Object> data = new HashMap<>();
                data.put(SPBU_KEY.ID, i);
                data.put(SPBU_KEY.OP, SPBU_OP.ADD);
                data.put(SPBU_KEY.SP, target);

                safePlaceBlockUpdateQueue.add(data);
            }
            logi("To write " + safePlaces.size() + " safe places");

            for (int i = MAX_SAFE_PLACE_POSITIONS - unwantedSafePlaceNum; i < MAX_SAFE_PLACE_POSITIONS; i++) {


                Map<SPBU_KEY, Object> data = new HashMap<>();
                data.put(SPBU_KEY.ID, i);
                data.put(SPBU_KEY.OP, SPBU_OP.REMOVE);
                data.put(SPBU_KEY.SP, null);

                safePlaceBlockUpdateQueue.add(data);
            }
            logi("To clean " + unwantedSafePlaceNum + " safe places position on device");

            logi("Start safe place block update");

            runSafePlaceBlockUpdateOperation(safePlaceBlockUpdateQueue.poll());
        }

        // Performs one queued operation: it arms a 4 s watchdog, then sends the add or remove 500
        // ms later on the main looper. A null operation means the queue is drained, so the flow
        // switches to minute data and its notifications are enabled.
        private void runSafePlaceBlockUpdateOperation(Map<SPBU_KEY, Object> operation) {
            if (safePlaceBlockUpdateTimeout != null) {
                safePlaceBlockUpdateTimeout.removeCallbacks(safePlaceBlockUpdateTimeoutCallback);
            }

            if (operation == null) {
                logi("End safe place block update");
                if (notifyBlockUpdate) {
                    notifyBlockUpdate = false;
                    runFlow(FLOW.GPS_OPERATION);
                    sendAction(TordeVikGenericListener.ACTION.SAFE_PLACE_BLOCK_UPDATED, null);
                    return;
                }
                runFlow(FLOW.MINUTE_DATA);
                registerNotifications(bluetoothGatt, minuteDataNotificationCharacteristic);
                return;
            }

            safePlaceBlockUpdateTimeout = new Handler(Looper.getMainLooper());
            safePlaceBlockUpdateTimeout.postDelayed(safePlaceBlockUpdateTimeoutCallback, 4000);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                SPBU_OP op = (SPBU_OP) operation.get(SPBU_KEY.OP);
                int id = (int) operation.get(SPBU_KEY.ID);
                SafePlaceEntity sp = (SafePlaceEntity) operation.get(SPBU_KEY.SP);

                logi("runSafePlaceBlockUpdateOperation() op:" + op.toString() + " id:" + id + (sp != null ? " sp:" + sp.name : ""));

                switch (op) {
                    case ADD:
                        // The stored shape number selects the encoding: a circle sends its center
                        // and an integer radius, a polygon sends its vertex list.
                        SafePlace.TYPE tp = SafePlace.TYPE.fromInt(sp.shape);
                        switch (tp) {
                            case CIRCLE:
                                sendSafePlace(sp.name, sp.wifiSsid, sp.wifiPassword, id, sp.center.toLatLng(), (int) sp.radius);
                                break;
                            case POLYGON:
                                ArrayList<LatLng> points = new ArrayList();
                                for (Coordinate coordinate : sp.points) {
                                    points.add(coordinate.toLatLng());
                                }
                                sendSafePlace(sp.name, sp.wifiSsid, sp.wifiPassword, id, points);
                                break;
                        }
                        break;
                    case REMOVE:
                        deleteSafePlace(id);
                        break;
                }
            }, 500);
        }


    };
    /**
     * Handles the safe-place download started in run() with task id 82; other task ids are
     * ignored. The parsed places are stored for currentDog, which is never null when that request
     * has been sent.
     */
    private AsyncTaskCompleteListener asyncTaskCompleteListener = new AsyncTaskCompleteListener() {
        @Override
        public void onTaskCompleted(int taskId, List aResponses) {
            if (taskId == 82) {
                JSONObject res = (JSONObject) ((ServiceResponse) aResponses.get(0)).get_extras();
                try {
                    JSONArray sf = res.getJSONArray("dog_safe_places");
                    logi("Requested user safe places success found:" + sf.length());
                    for (int i = 0; i < sf.length(); i++) {
                        safePlaces.add(new SafePlace(sf.getJSONObject(i)));
                    }

                    DataManager.getInstance(context).updateSafePlacesOnDb(currentDog.slug, safePlaces);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onTaskError(int task, ServiceResponse aError) {
            if (task == 82) {
                logi("Requested safe places failure");
            }
        }
    };

    /**
     * Only stores references; no connection is made until run() is called.
     */
    public TordeVikV2Runnable(Context context, TordeVikDevice tordevik1, final Handler handler) {
        tordevik_2 = tordevik1;
        device = tordevik_2.getDevice();
        this.context = context;
        runnable = this;
        messageSender = handler;
    }

    /**
     * Returns a main-looper handler through which the service can stop the session; ON_DESTROY
     * disconnects and closes the gatt.
     */
    public Handler initMessageReceiver() {
        return new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                EVENT data = (EVENT) bundle.getSerializable("event");
                switch (data) {
                    case ON_DESTROY:
                        disconnectBluetoothGatt();
                        logi("Thread interrupted - kill the connection to the Pawtrack");
                        break;
                }
            }
        };
    }

    public void setListener(TordeVikGenericListener listener) {
        genericListener = listener;
    }

    private void sendAction(TordeVikGenericListener.ACTION action, Object o) {
        if (genericListener != null) {
            genericListener.onAction(action, o);
        }
    }

    /**
     * Sets the phase that onDescriptorWrite, the safe-place timeout and the safe-place responses
     * consult.
     */
    public void runFlow(FLOW flow) {
        logi("Run flow:" + flow.toString());
        this.runningFlow = flow;
    }

    /**
     * Resets the flow to NONE so a pending safe-place timeout does nothing, then disconnects and
     * closes the gatt and clears the reference, which lets connect() run again. Calling it when
     * the reference is already null only logs.
     */
    public void disconnectBluetoothGatt() {
        if (bluetoothGatt == null) {
            logi("Gatt == null no need to close");
            return;
        }
        runFlow(FLOW.NONE);
        logi("Disconnect ble gatt");
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            logi("User did not allow for bluetooth connect permission. Unable to perform action.");
            return;
        }
        bluetoothGatt.disconnect();
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Records the executing thread for isRunning. For GPS and V4 devices it also prepares location
     * sync and requests the dog's safe places, then it starts the connection. It returns as soon
     * as connectGatt is issued; everything after that happens in callbacks.
     */
    @Override
    public void run() {
        state = CONNECTION_STATE.CONNECTING;
        currentThread = Thread.currentThread();

        if (tordevik_2.getDeviceType().equals(TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_GPS) || tordevik_2.getDeviceType().equals(TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_V4)) {
            locationSyncRunnable = new LocationSyncRunnable(context, device);
            locationSyncRunnable.syncLog(this::logi);

            currentDog = DataManager.getInstance(context).getDogByDeviceId(BluetoothAddress.toBluetoothId(device.getAddress()));
            if (currentDog != null) {

                logi("getDogByDeviceId() result:" + currentDog.slug);
                locationSyncRunnable.setDogSlug(currentDog.slug);

                Api.get(context).getSafePlacesForDog(DataManager.getInstance(context).getAccessToken(), currentDog.slug, asyncTaskCompleteListener, 82);
            }
        }

        connect();
    }

    /**
     * With autoConnect set to true, Android connects whenever the device becomes available instead
     * of giving up after one attempt. TRANSPORT_LE is passed on API 23 and later, where that
     * overload exists.
     */
    public void connect() {
        if (bluetoothGatt != null) {
            logi("connect() Already connected - gatt != null");
            return;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            logi("User did not allow for bluetooth connect permission. Unable to perform action.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(context, true, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(context, true, bluetoothGattCallback);
        }
    }

    /**
     * Message.obtain reuses pooled messages; every event and log line reaches the service handler
     * this way.
     */
    private void sendMessage(Bundle b) {
        Message msg = Message.obtain();
        msg.setData(b);
        messageSender.sendMessage(msg);
    }

    /**
     * mac tells the service which session the event belongs to; FINISH_FETCH also carries the
     * device type.
     */
    private void onFinishFetch() {
        Bundle e = new Bundle();
        e.putString("mac", device.getAddress());
        e.putSerializable("event", AllDaySyncService.EVENT.FINISH_FETCH);
        e.putSerializable("type", tordevik_2.getDeviceType());

        sendMessage(e);
    }

    private void onDisconnect() {
        Bundle b = new Bundle();
        b.putString("mac", device.getAddress());
        b.putSerializable("event", AllDaySyncService.EVENT.ON_DISCONNECT);

        sendMessage(b);
    }

    private void logi(String mac, String tag, String message) {
        Bundle e = new Bundle();
        e.putString("mac", mac);
        e.putSerializable("event", AllDaySyncService.EVENT.LOG);
        e.putString("tag", tag);
        e.putString("log", message);
        sendMessage(e);
    }

    /**
     * Synchronized because it is called from GATT callback threads, main-looper handlers and the
     * txMsg thread.
     */
    public synchronized void logi(String log) {
        Bundle e = new Bundle();
        e.putString("mac", device.getAddress());
        e.putSerializable("event", AllDaySyncService.EVENT.LOG);
        e.putString("tag", TAG);
        e.putString("log", log);
        sendMessage(e);
    }

    /**
     * Operations of the entries in safePlaceBlockUpdateQueue.
     */
    private enum SPBU_OP {
        ADD, REMOVE,
    }

    /**
     * Keys of a queue entry: OP holds an SPBU_OP, ID the slot index, and SP the SafePlaceEntity,
     * or null for a REMOVE.
     */
    private enum SPBU_KEY {
        OP, SP, ID;
    }

    /**
     * Events the service sends through the handler returned by initMessageReceiver.
     */
    public enum EVENT {
        ON_DESTROY,
    }

    /**
     * Threshold version as major, minor and patch, used by canReadSafePlacesTimestamp.
     */
    private static final int[] FIRST_FW_VER_WITH_SAFE_PLACES_UPDATED_AT = {1, 4, 2};

    /**
     * Receiver states: waiting for the 0x10 start byte, the descriptor byte, data, or the byte
     * that follows a 0x10 inside the data.
     */
    private enum RX_STATE {
        GET_HEADER_SYNC, GET_HEADER_ACK, GET_DATA, GET_DATA_DLE
    }

    /**
     * GPS response the session is waiting for; each request sets it, and a response or a failed
     * write resets it to FB_IDLE. onCharacteristicWrite reads it to decide whether to release the
     * transmit gate.
     */
    private enum GPS_STATE {
        GET_CELL_IMEI,
        WAIT_CELL_IMEI,
        GET_CELL_ICCID,
        WAIT_CELL_ICCID,
        GET_WIFI_AP_CNT,
        WAIT_FOR_WIFI_AP_CNT,
        START_WIFI_AP_SCAN,
        WAIT_FOR_START_WIFI_AP_SCAN,
        GET_WIFI_AP_DTLS,
        WAIT_FOR_WIFI_AP_DTLS,
        GET_SF_ZN_TSTAMP,
        WAIT_FOR_SF_ZN_TSTAMP,
        GET_SF_ZN_CNT,
        WAIT_FOR_SF_ZN_CNT,
        DELETE_NEW_SF_ZN_CONFIG,
        WAIT_DELETE_CONFIG_RSP,
        UPLOAD_NEW_SF_ZN_CONFIG,
        WAIT_UPLOAD_CONFIG_RSP,
        FB_IDLE;
    }

    /**
     * Public connection state; the callbacks here set CONNECTING, CONNECTED, SERVICES_DISCOVERED,
     * DISCONNECTING and DISCONNECTED.
     */
    public enum CONNECTION_STATE {
        START,
        CONNECTING,
        CONNECTED,
        SERVICES_DISCOVERED,
        TIMESYNC_SUCCESS,
        SYNCING,
        WAITING,
        DISCONNECTING,
        DISCONNECTED
    }


}
