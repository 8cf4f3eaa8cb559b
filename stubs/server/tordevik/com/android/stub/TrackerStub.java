/*
 * Tracker stand-in (test scope): one TordeVik collar or base station as the app meets it under
 * Robolectric. It advertises into the app's scans and answers the app's GATT requests through
 * Robolectric's Bluetooth shadows, speaking the protocols of the app's own code: the v1 ACP frames of
 * TordeVikComm/TordeVikHardware (STX and 18-byte data frames, CRC-16/XMODEM) and, for v2, GPS and V4
 * collars, the characteristics and framed GPS channel that TordeVikV2Runnable uses. It keeps the
 * records a test hands it and serves them until the app acknowledges them.
 *
 * Use (the phone's Bluetooth must be on: shadowOf(adapter).setEnabled(true), plus the
 * FEATURE_BLUETOOTH_LE system feature for the library's BluetoothLeScan):
 *
 *   TrackerStub tracker = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_2, "C5:91:7F:78:F8:CE")
 *           .battery(87).firmware("1.4.3");
 *   tracker.addMinutes(epochSecond, 5, 12, 40);        // records, from that minute on
 *   tracker.appear();                                 // in range: advertises, accepts connections
 *   ... the app scans, connects, syncs ...
 *   tracker.leave();                                  // out of range: the link drops
 *
 * Setting up (each returns this):
 *   name(s)            advertised local name and BluetoothDevice name; defaults per model: "TordeVik"
 *                      (v1, v2), "TordeVik GPS", "TordeVik V4", "TordeVik Base"
 *   battery(percent), firmware(version), serial(number), clock(epochSecond)   device state (the
 *                      clock runs on in wall time from the value last set, as the device's does)
 *   cellular(imei, iccid)                 what a GPS/V4 collar answers on the GPS channel
 *   pairing(on)        v1 advertisement asks to pair (packet type byte ACP_PKT_PAIR_RQST)
 *   bootloader(on)     v2+ collar advertises as its DFU bootloader at its address + 1 ("FB BL" or
 *                      "FBG BL", service 0000fe59) and takes a Nordic Secure DFU there (below)
 *   wifi(ssid, password, security, channel, bssid, rssi)   a Wi-Fi network in the collar's (or base
 *                      station's) range: listed by WIFI_AP_* scans, joined by SAFE_ZONE_WIFI_VERIFY
 *                      and ACP_PKT_SEND_WIFI_CONN_RQST when the password matches
 * Records: addMinutes(epochSecond, counts...) stores minute counts from that minute on. A v1 tracker
 *   serves them as hourly records (60 counts from the hour's start), a v2+ collar streams them as
 *   minute-data notifications (4-byte timestamp, 16-bit counts) once the app subscribes, and keeps
 *   streaming new ones while subscribed.
 * Radio: appear() (advertises every ADVERTISING_INTERVAL_MS of the main looper's clock while not
 *   connected, and connects pending connectGatt calls), leave() (stops advertising, drops the link).
 *   All device-to-app callbacks are posted on the main looper, as a radio answers later, and the app
 *   hears GATT callbacks on a binder thread as on a phone (the main looper waits for each): run the
 *   main looper (ShadowLooper idle/idleFor) to let them arrive.
 * Looking at the device: mac(), bluetoothId() (as the server knows it), isConnected(), clock(),
 *   unsentHours(), acknowledgedHours() (v2 "TS" writes, hour starts), requests() (names of the
 *   AcpPacketType / GPS_MSG_ID requests received, in order), safePlaces() (slot -> {name, ssid,
 *   password, shape, latitude, longitude, radius | points}), safePlacesTimestamp(), wifiJoined(slot),
 *   wifiSsid(), wifiPassword() (what a base station was given), firmwareImage() (the v1 file written
 *   with FILE_OPEN/FDATA_WR/FILE_CLOSE and burnt with a matching CRC, or the image a DFU installed),
 *   firmware() (the version running), reboots(), resets().
 *
 * v1 answers (payload after [type][len]): TSYNC [1]; FW_VER [1]+version; SEND_BATTERY [level];
 *   GET_HOUR_SUMMARY_BITMAP 21 bytes, one bit per unsent hour; GET_HOUR_SUMMARY_NOT_SENT the oldest
 *   unsent hour [1][index BE][0 0][timestamp LE][60 counts int LE] (then sent) or [0] when none;
 *   GET_HOUR_SUMMARY(index) the index-th newest hour, same layout; FILE_OPEN [1]; FDATA_WR [bytes
 *   written]; FILE_CLOSE [2]; FW_UPGRADE [1] when the file's CRC matches (it then runs that release),
 *   else [0]; SEND_WR_SSID,
 *   SEND_WR_WIFI_PWD [1]; SEND_WIFI_CONN [1] when the network is in range with that password, else
 *   [0]; REBOOT, RESET (forgets records and networks), FAN_SYNC_DONE, START/STOP_ACCEL_LOG: empty.
 * v2+ GATT: 180A/2A28 firmware, 180F/2A19 battery, 46697442-...67 with 43 clock (read/write, 4 bytes
 *   LE), 44 minute data (notify), 45 unsent hours (read, 16-bit LE), 46 serial, 47 "TS"+hour
 *   acknowledgement, and on GPS/V4 49 GPS write and 4A GPS notify: frames 0x10, descriptor, id (BE),
 *   length (4 bytes BE), payload, 16-bit sum (BE), 0x10 0x03, later 0x10 bytes doubled. Answers:
 *   CELL_GET_IMEI_NUM/ICCID (NUL-padded to 15/22 bytes), SAFE_ZONE_GET_TSTAMP (4 bytes LE),
 *   SAFE_ZONE_CONFIG/REMOVE ([slot]; the safe-place timestamp becomes the clock),
 *   SAFE_ZONE_WIFI_LAST_CNCT (4 bytes LE, 0 = never), WIFI_AP_START_SCAN/COUNT ([count]) and
 *   WIFI_AP_DETAILS (index, ssid[33], security, channel, bssid[6], rssi).
 * Nordic DFU (v2+), as the Secure DFU library speaks it: the application has service fe59 with the
 *   buttonless characteristic 8EC90003 (write, indicate): [1] answers [0x20 1 1] and the collar
 *   restarts as its bootloader. The bootloader (address + 1) has fe59 with control point 8EC90001
 *   (write, notify) and packet 8EC90002 (write without response); every request is answered
 *   [0x60 op status ...]: SELECT (6, type) max size, offset and CRC-32 of the object's bytes held;
 *   CREATE (1, type, size) starts a command (clears all) or data object (drops unexecuted data);
 *   PRN (2, n) a checksum notification every n packets; CHECKSUM (3) offset and CRC-32; EXECUTE (4).
 *   The init packet is the package's "version length CRC-16" line: once the executed image reaches
 *   that length its CRC-16 is checked, then the collar restarts with that version (or answers
 *   extended error 0x0B 0x0C, verification failed, and stays in the bootloader).
 */
package tordevik.com.android.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice.DEV_TYPE;
import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice.GPS_MSG_ID;
import com.tordevik.android.lib.ble.protocol.AcpDeviceType;
import com.tordevik.android.lib.ble.protocol.AcpPacketType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public final class TrackerStub {

    public static final long ADVERTISING_INTERVAL_MS = 1000;
    /** A DFU answer goes out before the device restarts */
    private static final long RESTART_MS = 300;
    private static final int BITMAP_BYTES = 21;
    private static final UUID CCCD = UUID.fromString(TordeVikDevice.NOTIFICATIONS_DESCRIPTOR_ID);
    private static final UUID V1_SERVICE = UUID.fromString(TordeVikDevice.TORDEVIK_SERVICE_ID);
    private static final UUID V1_PORT = UUID.fromString(TordeVikDevice.TORDEVIK_CHARACTERISTIC_ID);
    private static final UUID V1_ADVERTISED = UUID.fromString(TordeVikDevice.TORDEVIK_SCANNED_SERVICE_ID);
    private static final UUID V2_SERVICE = UUID.fromString(TordeVikDevice.TORDEVIK_2_SERVICE_ID);
    private static final UUID DFU_SERVICE = UUID.fromString(TordeVikDevice.TORDEVIK_2_BL_SERVICE_ID);
    private static final UUID INFO = UUID.fromString(TordeVikDevice.TORDEVIK_2_DEVICE_INFO_SERVICE_ID);
    private static final UUID FIRMWARE = UUID.fromString(TordeVikDevice.TORDEVIK_2_FIRMWARE_VERSION_CHARACTERISTIC_ID);
    private static final UUID BATTERY_SERVICE = UUID.fromString(TordeVikDevice.TORDEVIK_2_BATTERY_STATUS_SERVICE_ID);
    private static final UUID BATTERY = UUID.fromString(TordeVikDevice.TORDEVIK_2_BATTERY_STATUS_CHARACTERISTIC_ID);
    private static final UUID CLOCK = UUID.fromString(TordeVikDevice.TORDEVIK_2_TIME_SYNC_CHARACTERISTIC_ID);
    private static final UUID MINUTES = UUID.fromString(TordeVikDevice.TORDEVIK_2_MINUTE_DATA_CHARACTERISTIC_ID);
    private static final UUID UNSENT = UUID.fromString(TordeVikDevice.TORDEVIK_2_HOURS_STORED_CHARACTERISTIC_ID);
    private static final UUID SERIAL = UUID.fromString(TordeVikDevice.TORDEVIK_2_SERIAL_NUM_CHARACTERISTIC_ID);
    private static final UUID SENT_HOUR = UUID.fromString(TordeVikDevice.TORDEVIK_2_PASSWORD_CHARACTERISTIC_ID);
    private static final UUID GPS_WRITE = UUID.fromString(TordeVikDevice.TORDEVIK_GPS_WRITE_CHARACTERISTIC_ID);
    private static final UUID GPS_NOTIFY = UUID.fromString(TordeVikDevice.TORDEVIK_GPS_NOTIFICATION_CHARACTERISTIC_ID);
    private static final UUID DFU_CONTROL = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    private static final UUID DFU_PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    private static final UUID DFU_BUTTONLESS = UUID.fromString("8ec90003-f315-4f60-9fb8-838830daea50");

    private final DEV_TYPE type;
    private final String mac;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private String name;
    private int battery = 100;
    private String firmware = "1.0.0";
    private String serial = "";
    private String imei = "", iccid = "";
    private long clock = System.currentTimeMillis() / 1000;
    /** wall time the clock was last set at: the device's clock runs on from there */
    private long clockSetAt = System.currentTimeMillis();
    private boolean pairing, bootloader, inRange;

    /** minute epoch second -> count, every minute the device holds */
    private final TreeMap<Long, Integer> minutes = new TreeMap<>();
    /** hour starts not yet delivered (v1) or acknowledged (v2+) */
    private final TreeSet<Long> unsent = new TreeSet<>();
    private final List<Long> acknowledged = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final List<JSONObject> networks = new ArrayList<>();
    private final List<JSONObject> lastScan = new ArrayList<>();
    private final Map<Integer, JSONObject> safePlaces = new TreeMap<>();
    private final Map<Integer, Long> wifiJoined = new HashMap<>();
    private long safePlacesTimestamp;
    private String wifiSsid, wifiPassword;
    private ByteArrayOutputStream file;
    private byte[] firmwareImage;
    private int reboots, resets;
    /** Secure DFU in the bootloader: the init command, the image received, how much of it is executed */
    private final ByteArrayOutputStream dfuCommand = new ByteArrayOutputStream(), dfuImage = new ByteArrayOutputStream();
    private boolean dfuData;
    private int dfuExecuted, dfuPrn, dfuPackets;

    /** every connection made to this device; connectGatt may come from any thread */
    private final List<Link> links = new CopyOnWriteArrayList<>();

    public TrackerStub(DEV_TYPE type, String mac) {
        this.type = type;
        this.mac = mac.toUpperCase();
        switch (type) {
            case DEV_TYPE_TORDEVIK_GPS:
                name = "TordeVik GPS";
                break;
            case DEV_TYPE_TORDEVIK_V4:
                name = "TordeVik V4";
                break;
            case DEV_TYPE_BASE_STATION_1:
            case DEV_TYPE_BASE_STATION_2:
                name = "TordeVik Base";
                break;
            default:
                name = "TordeVik";
        }
        device(this.mac).setGattConnectionInterceptor(this::onConnectGatt);
        device(this.mac).setName(name);
        device(bootloaderMac()).setGattConnectionInterceptor(this::onConnectGatt);
    }

    // ---- setting up ----

    public TrackerStub name(String name) {
        this.name = name;
        device(mac).setName(name);
        return this;
    }

    public TrackerStub battery(int percent) {
        battery = percent;
        return this;
    }

    public TrackerStub firmware(String version) {
        firmware = version;
        return this;
    }

    public TrackerStub serial(String number) {
        serial = number;
        return this;
    }

    public TrackerStub clock(long epochSecond) {
        setClock(epochSecond);
        return this;
    }

    public TrackerStub cellular(String imei, String iccid) {
        this.imei = imei;
        this.iccid = iccid;
        return this;
    }

    public TrackerStub pairing(boolean on) {
        pairing = on;
        return this;
    }

    public TrackerStub bootloader(boolean on) {
        bootloader = on;
        if (on)
            device(bootloaderMac()).setName(bootloaderName());
        return this;
    }

    public TrackerStub wifi(String ssid, String password, int security, int channel, String bssid, int rssi) {
        try {
            networks.add(new JSONObject().put("ssid", ssid).put("password", password).put("security", security)
                    .put("channel", channel).put("bssid", bssid).put("rssi", rssi));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** Stores minute counts from the minute of epochSecond on; new ones stream at once to a subscribed app. */
    public TrackerStub addMinutes(long epochSecond, int... counts) {
        long first = epochSecond / 60 * 60;
        for (int i = 0; i < counts.length; i++) {
            minutes.put(first + 60L * i, counts[i]);
            unsent.add((first + 60L * i) / 3600 * 3600);
        }
        for (Link link : links)
            if (link.subscribed.contains(MINUTES))
                radio.post(() -> streamMinutes(link));
        return this;
    }

    // ---- radio ----

    /** Comes into range: advertises to the running scans and answers connections. */
    public TrackerStub appear() {
        if (!inRange) {
            inRange = true;
            radio.post(advertise);
            connectPending();
        }
        return this;
    }

    /** Connections waiting for the device at the address it now answers at go through. */
    private void connectPending() {
        for (Link link : new ArrayList<>(links))
            if (link.pending && link.address.equals(address())) {
                link.pending = false;
                radio.post(() -> {
                    if (!shadow(link.gatt).isClosed())
                        shadow(link.gatt).notifyConnection(link.address);
                });
            }
    }

    /** Goes out of range: stops advertising and drops the open link. */
    public TrackerStub leave() {
        inRange = false;
        radio.removeCallbacks(advertise);
        for (Link link : new ArrayList<>(links))
            if (link.connected)
                shadow(link.gatt).notifyDisconnection(link.address);
        return this;
    }

    /** The device restarts, as its bootloader or as its application running that version: the link drops. */
    private void restart(boolean toBootloader, String version) {
        for (Link link : new ArrayList<>(links))
            if (link.connected)
                shadow(link.gatt).notifyDisconnection(link.address);
        firmware = version;
        bootloader(toBootloader);
        if (inRange)
            connectPending();
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!inRange)
                return;
            if (!isConnected())
                deliverAdvertisement();
            radio.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private void deliverAdvertisement() {
        BluetoothAdapter adapter = adapter();
        if (!adapter.isEnabled())
            return;
        BluetoothDevice device = adapter.getRemoteDevice(address());
        byte[] bytes = advertisement();
        int rssi = -60;
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter().getLeScanCallbacks()))
            callback.onLeScan(device, rssi, bytes);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null)
            return;
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowScanner.getActiveScans())) {
            if (scan.scanCallback() == null)
                continue;
            boolean match = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            if (!match)
                for (ScanFilter filter : scan.scanFilters())
                    match |= filter.matches(result);
            if (match)
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Advertising data and scan response as onLeScan reports them: flags, the 128-bit service UUID
     * (16-bit fe59 for a bootloader), 13 bytes of manufacturer data ([1] ACP device type, [2] ACP
     * packet type, [10] device type), then the local name. v1 devices put the packet type at byte
     * 25 and the ACP device type at byte 24 of the record, where the app reads them.
     */
    byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        if (bootloader) {
            out.write(3);
            out.write(0x03);
            out.write(0x59);
            out.write(0xfe);
        } else {
            out.write(17);
            out.write(0x07);
            out.write(littleEndian(isV1() ? V1_ADVERTISED : V2_SERVICE), 0, 16);
        }
        byte[] manufacturer = new byte[13];
        manufacturer[1] = (byte) (isBaseStation() ? AcpDeviceType.BASE_STATION : AcpDeviceType.BRACELET).getValue();
        manufacturer[2] = (byte) (pairing ? AcpPacketType.ACP_PKT_PAIR_RQST : AcpPacketType.ACP_PKT_IDENT).ordinal();
        manufacturer[10] = (byte) type.getValue();
        out.write(manufacturer.length + 1);
        out.write(0xff);
        out.write(manufacturer, 0, manufacturer.length);
        byte[] local = (bootloader ? bootloaderName() : name).getBytes(StandardCharsets.UTF_8);
        out.write(local.length + 1);
        out.write(0x09);
        out.write(local, 0, local.length);
        return out.toByteArray();
    }

    // ---- GATT ----

    /** connectGatt reached this device: the device's end of the link sits between the shadow and the app's callback. */
    private void onConnectGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadow(gatt);
        Link link = new Link(gatt, shadow.getGattCallback(), gatt.getDevice().getAddress());
        links.add(link);
        shadow.setGattCallback(link);
        for (BluetoothGattService service : database(link.address.equals(bootloaderMac()))) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics())
                if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
                    shadow.allowCharacteristicNotification(c);
        }
        if (inRange && link.address.equals(address()))
            radio.post(() -> {
                if (!shadow.isClosed())
                    shadow.notifyConnection(link.address);
            });
        else
            link.pending = true;
    }

    private List<BluetoothGattService> database(boolean ofBootloader) {
        List<BluetoothGattService> services = new ArrayList<>();
        BluetoothGattService dfu = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (ofBootloader) {
            dfu.addCharacteristic(characteristic(DFU_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            dfu.addCharacteristic(characteristic(DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
            services.add(dfu);
            return services;
        }
        if (isV1()) {
            BluetoothGattService acp = new BluetoothGattService(V1_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            acp.addCharacteristic(characteristic(V1_PORT, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            services.add(acp);
            return services;
        }
        BluetoothGattService info = new BluetoothGattService(INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(characteristic(FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ));
        services.add(info);
        BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(characteristic(BATTERY, BluetoothGattCharacteristic.PROPERTY_READ));
        services.add(battery);
        BluetoothGattService custom = new BluetoothGattService(V2_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        custom.addCharacteristic(characteristic(CLOCK, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));
        custom.addCharacteristic(characteristic(MINUTES, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        custom.addCharacteristic(characteristic(UNSENT, BluetoothGattCharacteristic.PROPERTY_READ));
        custom.addCharacteristic(characteristic(SERIAL, BluetoothGattCharacteristic.PROPERTY_READ));
        custom.addCharacteristic(characteristic(SENT_HOUR, BluetoothGattCharacteristic.PROPERTY_WRITE));
        if (type == DEV_TYPE.DEV_TYPE_TORDEVIK_GPS || type == DEV_TYPE.DEV_TYPE_TORDEVIK_V4) {
            custom.addCharacteristic(characteristic(GPS_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
            custom.addCharacteristic(characteristic(GPS_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        }
        services.add(custom);
        dfu.addCharacteristic(characteristic(DFU_BUTTONLESS, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE));
        services.add(dfu);
        return services;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // the shadow reads nothing from a characteristic without a value; read() gives the real one
        c.setValue(new byte[0]);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /**
     * The device's end of one connection. Robolectric's shadow calls it at once from the app's
     * requests; it answers later on the main looper, and a closed connection hears nothing more.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final String address;
        boolean connected, pending;
        final Set<UUID> subscribed = new HashSet<>();
        final Set<Long> streamed = new HashSet<>();
        final ByteArrayOutputStream acp = new ByteArrayOutputStream();
        int acpFrames, acpCrc;
        final ByteArrayOutputStream gps = new ByteArrayOutputStream();
        boolean gpsEscape, gpsInFrame;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, String address) {
            this.gatt = gatt;
            this.app = app;
            this.address = address;
        }

        /** Answers later on the main looper's clock; the app hears it on the Bluetooth stack's binder thread, as on a phone. */
        private void later(Runnable r) {
            radio.post(() -> {
                if (!shadow(gatt).isClosed())
                    onBinder(r);
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (!connected)
                subscribed.clear();
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later(() -> {
                byte[] value = read(c.getUuid());
                c.setValue(value);
                app.onCharacteristicRead(g, c, value, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            later(() -> {
                app.onCharacteristicWrite(g, c, status);
                written(this, c.getUuid(), value);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // an nRF52 takes at most 247
            later(() -> app.onMtuChanged(g, Math.min(mtu, 247), status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            UUID uuid = d.getCharacteristic().getUuid();
            later(() -> {
                if (on)
                    subscribed.add(uuid);
                else
                    subscribed.remove(uuid);
                app.onDescriptorWrite(g, d, status);
                if (on && uuid.equals(MINUTES))
                    streamMinutes(this);
            });
        }

        void notify(UUID uuid, byte[] value) {
            later(() -> {
                if (!connected || !subscribed.contains(uuid))
                    return;
                BluetoothGattCharacteristic c = characteristicOf(gatt, uuid);
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c, value);
            });
        }
    }

    /** The thread a phone's Bluetooth stack calls GATT callbacks on; the main looper waits for each call. */
    private static final ExecutorService BINDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Binder:bluetooth");
        t.setDaemon(true);
        return t;
    });

    private static void onBinder(Runnable r) {
        try {
            BINDER.submit(r).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static BluetoothGattCharacteristic characteristicOf(BluetoothGatt gatt, UUID uuid) {
        for (BluetoothGattService s : gatt.getServices())
            if (s.getCharacteristic(uuid) != null)
                return s.getCharacteristic(uuid);
        throw new IllegalStateException("no characteristic " + uuid);
    }

    private byte[] read(UUID uuid) {
        if (uuid.equals(FIRMWARE))
            return firmware.getBytes(StandardCharsets.US_ASCII);
        if (uuid.equals(BATTERY))
            return new byte[]{(byte) battery};
        if (uuid.equals(CLOCK))
            return le((int) now(), 4);
        if (uuid.equals(UNSENT))
            return le(unsent.size(), 2);
        if (uuid.equals(SERIAL))
            return serial.getBytes(StandardCharsets.US_ASCII);
        return new byte[0];
    }

    private void written(Link link, UUID uuid, byte[] value) {
        if (uuid.equals(V1_PORT)) {
            acpFrame(link, value);
        } else if (uuid.equals(CLOCK)) {
            setClock(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL);
        } else if (uuid.equals(SENT_HOUR) && value.length == 6 && value[0] == 'T' && value[1] == 'S') {
            long hour = ByteBuffer.wrap(value, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            acknowledged.add(hour);
            unsent.remove(hour);
        } else if (uuid.equals(GPS_WRITE)) {
            gpsBytes(link, value);
        } else if (uuid.equals(DFU_BUTTONLESS) && value.length > 0 && value[0] == 1) {
            link.notify(DFU_BUTTONLESS, new byte[]{0x20, 1, 1});
            radio.postDelayed(() -> restart(true, firmware), RESTART_MS);
        } else if (uuid.equals(DFU_CONTROL)) {
            dfuRequest(link, value);
        } else if (uuid.equals(DFU_PACKET)) {
            write(dfuData ? dfuImage : dfuCommand, value);
            if (dfuData && dfuPrn > 0 && ++dfuPackets % dfuPrn == 0)
                link.notify(DFU_CONTROL, dfuAnswer(3, 1, le(dfuImage.size(), 4), crc32(dfuImage)));
        }
    }

    // ---- v2+ bootloader: Nordic Secure DFU ----

    private void dfuRequest(Link link, byte[] in) {
        // SELECT and CREATE name the object type (1 command, 2 data); CHECKSUM is of the object being written
        boolean command = in[0] == 3 ? !dfuData : in.length > 1 && in[1] == 1;
        ByteArrayOutputStream object = command ? dfuCommand : dfuImage;
        String[] init = dfuCommand.toString().split(" ");
        switch (in[0]) {
            case 6:
                link.notify(DFU_CONTROL, dfuAnswer(6, 1, le(command ? 256 : 4096, 4), le(object.size(), 4), crc32(object)));
                break;
            case 1:
                dfuData = !command;
                byte[] kept = Arrays.copyOf(dfuImage.toByteArray(), dfuData ? dfuExecuted : 0);
                dfuImage.reset();
                write(dfuImage, kept);
                dfuExecuted = kept.length;
                if (command)
                    dfuCommand.reset();
                link.notify(DFU_CONTROL, dfuAnswer(1, 1));
                break;
            case 2:
                dfuPrn = (in[1] & 0xff) | (in[2] & 0xff) << 8;
                dfuPackets = 0;
                link.notify(DFU_CONTROL, dfuAnswer(2, 1));
                break;
            case 3:
                link.notify(DFU_CONTROL, dfuAnswer(3, 1, le(object.size(), 4), crc32(object)));
                break;
            case 4:
                if (dfuData)
                    dfuExecuted = dfuImage.size();
                if (!dfuData || dfuExecuted < Integer.parseInt(init[1])) {
                    link.notify(DFU_CONTROL, dfuAnswer(4, 1));
                } else if (Seed.crc16(dfuImage.toByteArray()) == Integer.parseInt(init[2], 16)) {
                    firmwareImage = dfuImage.toByteArray();
                    link.notify(DFU_CONTROL, dfuAnswer(4, 1));
                    radio.postDelayed(() -> restart(false, init[0]), RESTART_MS);
                } else {
                    link.notify(DFU_CONTROL, dfuAnswer(4, 0x0B, new byte[]{0x0C}));
                }
                break;
            default:
                link.notify(DFU_CONTROL, dfuAnswer(in[0], 2));
        }
    }

    private static byte[] dfuAnswer(int op, int status, byte[]... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x60);
        out.write(op);
        out.write(status);
        for (byte[] v : values)
            write(out, v);
        return out.toByteArray();
    }

    private static byte[] crc32(ByteArrayOutputStream bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes.toByteArray());
        return le((int) crc.getValue(), 4);
    }

    /** Sends the minutes of the unacknowledged hours, at most 8 a packet and never across an hour. */
    private void streamMinutes(Link link) {
        List<byte[]> packets = new ArrayList<>();
        ByteBuffer packet = null;
        long next = -1;
        for (Map.Entry<Long, Integer> e : minutes.entrySet()) {
            long minute = e.getKey();
            if (!unsent.contains(minute / 3600 * 3600) || link.streamed.contains(minute))
                continue;
            if (packet == null || minute != next || packet.position() == 20 || minute % 3600 == 0) {
                if (packet != null)
                    packets.add(Arrays.copyOf(packet.array(), packet.position()));
                packet = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt((int) minute);
            }
            packet.putShort((short) (int) e.getValue());
            link.streamed.add(minute);
            next = minute + 60;
        }
        if (packet != null)
            packets.add(Arrays.copyOf(packet.array(), packet.position()));
        for (byte[] p : packets)
            link.notify(MINUTES, p);
    }

    // ---- v1: ACP packets in STX and data frames ----

    private void acpFrame(Link link, byte[] frame) {
        if (frame.length < 2)
            return;
        if (frame[0] == (byte) 0x8e) {
            // STX: marker, frame count, frame size, CRC little-endian
            link.acp.reset();
            link.acpFrames = frame[1] & 0xff;
            link.acpCrc = (frame[3] & 0xff) | (frame[4] & 0xff) << 8;
        } else if (frame[0] == (byte) 0x6a) {
            link.acp.write(frame, 2, frame.length - 2);
            if ((frame[1] & 0xff) >= link.acpFrames - 1) {
                byte[] packet = link.acp.toByteArray();
                link.acp.reset();
                if (Seed.crc16(packet) == link.acpCrc && packet.length >= 4)
                    acpRequest(link, packet);
            }
        }
    }

    private void acpRequest(Link link, byte[] packet) {
        int id = packet[1] & 0xff;
        if ((packet[2] & 0xff) + 1 >= AcpPacketType.values().length)
            return;
        AcpPacketType request = AcpPacketType.values()[packet[2] & 0xff];
        byte[] in = Arrays.copyOfRange(packet, 4, Math.min(packet.length, 4 + (packet[3] & 0xff)));
        requests.add(request.name());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (request) {
            case ACP_PKT_TSYNC_RQST:
                setClock(ByteBuffer.wrap(in).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL);
                out.write(1);
                break;
            case ACP_PKT_FW_VER_RQST:
                out.write(1);
                write(out, firmware.getBytes(StandardCharsets.US_ASCII));
                break;
            case ACP_PKT_SEND_BATTERY_RQST:
                out.write(battery);
                break;
            case ACP_PKT_GET_HOUR_SUMMARY_BITMAP_RQST:
                byte[] bitmap = new byte[BITMAP_BYTES];
                for (int i = 0; i < Math.min(unsent.size(), BITMAP_BYTES * 8); i++)
                    bitmap[i / 8] |= (byte) (0x80 >> (i % 8));
                write(out, bitmap);
                break;
            case ACP_PKT_GET_HOUR_SUMMARY_NOT_SENT_RQST:
                if (unsent.isEmpty()) {
                    out.write(0);
                } else {
                    long hour = unsent.pollFirst();
                    hourRecord(out, hours().indexOf(hour), hour);
                }
                break;
            case ACP_PKT_GET_HOUR_SUMMARY_RQST:
                int index = in.length >= 2 ? (in[0] & 0xff) | (in[1] & 0xff) << 8 : 0;
                List<Long> hours = hours();
                if (index >= hours.size())
                    out.write(0);
                else
                    hourRecord(out, index, hours.get(hours.size() - 1 - index));
                break;
            case ACP_PKT_FILE_OPEN_RQST:
                file = new ByteArrayOutputStream();
                out.write(1);
                break;
            case ACP_PKT_FDATA_WR_RQST:
                if (file == null) {
                    out.write(0);
                } else {
                    write(file, in);
                    out.write(in.length);
                }
                break;
            case ACP_PKT_FILE_CLOSE_RQST:
                out.write(file == null ? 0 : 2);
                break;
            case ACP_PKT_FW_UPGRADE_RQST:
                int nameLength = in[0] & 0xff;
                int crc = (in[1 + nameLength] & 0xff) | (in[2 + nameLength] & 0xff) << 8;
                boolean ok = file != null && Seed.crc16(file.toByteArray()) == crc;
                if (ok) {
                    firmwareImage = file.toByteArray();
                    // it runs the release it was given from its next start
                    for (int i = 1; i < Seed.FIRMWARE[0].length; i++)
                        if (Arrays.equals(firmwareImage, v1Release(Seed.FIRMWARE[0][i])))
                            firmware = Seed.FIRMWARE[0][i];
                }
                out.write(ok ? 1 : 0);
                break;
            case ACP_PKT_SEND_WR_SSID_RQST:
                wifiSsid = lengthString(in);
                out.write(1);
                break;
            case ACP_PKT_SEND_WR_WIFI_PWD_RQST:
                wifiPassword = in.length == 0 ? "" : lengthString(in);
                out.write(1);
                break;
            case ACP_PKT_SEND_WIFI_CONN_RQST:
                out.write(network(wifiSsid, wifiPassword) != null ? 1 : 0);
                break;
            case ACP_PKT_REBOOT_RQST:
                reboots++;
                break;
            case ACP_PKT_RESET_RQST:
                resets++;
                minutes.clear();
                unsent.clear();
                wifiSsid = wifiPassword = null;
                break;
            case ACP_PKT_FAN_SYNC_DONE_RQST:
            case ACP_PKT_START_ACCEL_LOG_RQST:
            case ACP_PKT_STOP_ACCEL_LOG_RQST:
                break;
            default:
                return;
        }
        acpAnswer(link, id, AcpPacketType.values()[request.ordinal() + 1], out.toByteArray());
    }

    private static byte[] v1Release(String version) {
        try {
            return Seed.firmwareImage("v1", version);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void hourRecord(ByteArrayOutputStream out, int index, long hour) {
        out.write(1);
        out.write(index >> 8);
        out.write(index);
        out.write(0);
        out.write(0);
        write(out, le((int) hour, 4));
        for (int m = 0; m < 60; m++)
            write(out, le(minutes.getOrDefault(hour + 60L * m, 0), 4));
    }

    /** Hour starts of every record held, oldest first. */
    private List<Long> hours() {
        TreeSet<Long> hours = new TreeSet<>();
        for (long minute : minutes.keySet())
            hours.add(minute / 3600 * 3600);
        return new ArrayList<>(hours);
    }

    /** [device type][packet id][type][length][payload] in an STX frame and 18-byte data frames. */
    private void acpAnswer(Link link, int id, AcpPacketType answer, byte[] payload) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write((isBaseStation() ? AcpDeviceType.BASE_STATION : AcpDeviceType.BRACELET).getValue());
        packet.write(id);
        packet.write(answer.ordinal());
        packet.write(payload.length);
        write(packet, payload);
        byte[] bytes = packet.toByteArray();
        int frames = (bytes.length + 17) / 18;
        int crc = Seed.crc16(bytes);
        link.notify(V1_PORT, new byte[]{(byte) 0x8e, (byte) frames, (byte) crc, (byte) (crc >> 8)});
        for (int i = 0; i < frames; i++) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x6a);
            frame.write(i);
            frame.write(bytes, i * 18, Math.min(18, bytes.length - i * 18));
            link.notify(V1_PORT, frame.toByteArray());
        }
    }

    // ---- v2+: the framed GPS channel ----

    private void gpsBytes(Link link, byte[] chunk) {
        for (byte b : chunk) {
            if (!link.gpsInFrame) {
                if (b == 0x10) {
                    link.gpsInFrame = true;
                    link.gps.reset();
                    link.gps.write(b);
                }
            } else if (link.gpsEscape) {
                link.gpsEscape = false;
                if (b == 0x10) {
                    link.gps.write(b);
                } else {
                    link.gpsInFrame = false;
                    if (b == 0x03)
                        gpsFrame(link, link.gps.toByteArray());
                }
            } else if (b == 0x10 && link.gps.size() > 0) {
                link.gpsEscape = true;
            } else {
                link.gps.write(b);
            }
        }
    }

    private void gpsFrame(Link link, byte[] f) {
        if (f.length < 10)
            return;
        int length = ByteBuffer.wrap(f, 4, 4).getInt();
        if (f.length != 10 + length)
            return;
        int sum = 0;
        for (int i = 0; i < 8 + length; i++)
            sum += f[i] & 0xff;
        if ((sum & 0xffff) != ((f[8 + length] & 0xff) << 8 | (f[9 + length] & 0xff)))
            return;
        GPS_MSG_ID id = GPS_MSG_ID.fromInt((f[2] & 0xff) << 8 | (f[3] & 0xff));
        if (id == null)
            return;
        byte[] in = Arrays.copyOfRange(f, 8, 8 + length);
        requests.add(id.name());
        switch (id) {
            case CELL_GET_IMEI_NUM:
                gpsAnswer(link, GPS_MSG_ID.CELL_GET_IMEI_NUM_RSP, padded(imei, 15));
                break;
            case CELL_GET_ICCID_NUM:
                gpsAnswer(link, GPS_MSG_ID.CELL_GET_ICCID_NUM_RSP, padded(iccid, 22));
                break;
            case SAFE_ZONE_GET_TSTAMP:
                gpsAnswer(link, GPS_MSG_ID.SAFE_ZONE_GET_TSTAMP_RSP, le((int) safePlacesTimestamp, 4));
                break;
            case SAFE_ZONE_CONFIG:
                safePlaces.put(in[0] & 0xff, safePlace(in));
                safePlacesTimestamp = now();
                gpsAnswer(link, GPS_MSG_ID.SAFE_ZONE_CONFIG_RSP, new byte[]{in[0]});
                break;
            case SAFE_ZONE_REMOVE:
                safePlaces.remove(in[0] & 0xff);
                wifiJoined.remove(in[0] & 0xff);
                safePlacesTimestamp = now();
                gpsAnswer(link, GPS_MSG_ID.SAFE_ZONE_REMOVE_RSP, new byte[]{in[0]});
                break;
            case SAFE_ZONE_WIFI_VERIFY:
                JSONObject place = safePlaces.get(in[0] & 0xff);
                if (place != null && network(place.optString("ssid"), place.optString("password")) != null)
                    wifiJoined.put(in[0] & 0xff, now());
                break;
            case SAFE_ZONE_WIFI_LAST_CNCT:
                gpsAnswer(link, GPS_MSG_ID.SAFE_ZONE_WIFI_LAST_CNCT_RSP, le((int) (long) wifiJoined.getOrDefault(in[0] & 0xff, 0L), 4));
                break;
            case WIFI_AP_START_SCAN:
                lastScan.clear();
                lastScan.addAll(networks);
                gpsAnswer(link, GPS_MSG_ID.WIFI_AP_START_SCAN_RSP, new byte[]{(byte) lastScan.size()});
                break;
            case WIFI_AP_COUNT:
                gpsAnswer(link, GPS_MSG_ID.WIFI_AP_COUNT_RSP, new byte[]{(byte) lastScan.size()});
                break;
            case WIFI_AP_DETAILS:
                int index = in[0] & 0xff;
                if (index < lastScan.size())
                    gpsAnswer(link, GPS_MSG_ID.WIFI_AP_DETAILS_RSP, accessPoint(index, lastScan.get(index)));
                break;
            default:
                break;
        }
    }

    private static JSONObject safePlace(byte[] in) {
        try {
            JSONObject p = new JSONObject().put("name", cString(in, 1, 33)).put("ssid", cString(in, 34, 33))
                    .put("password", cString(in, 67, 65));
            ByteBuffer shape = ByteBuffer.wrap(in, 133, in.length - 133).order(ByteOrder.LITTLE_ENDIAN);
            if (in[132] == 1) {
                p.put("shape", "circle").put("latitude", shape.getFloat()).put("longitude", shape.getFloat()).put("radius", shape.getInt());
            } else {
                JSONArray points = new JSONArray();
                while (shape.remaining() >= 8)
                    points.put(new JSONArray().put(shape.getFloat()).put(shape.getFloat()));
                p.put("shape", "polygon").put("points", points);
            }
            return p;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] accessPoint(int index, JSONObject ap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(index);
        byte[] ssid = Arrays.copyOf(ap.optString("ssid").getBytes(StandardCharsets.UTF_8), 33);
        ssid[32] = 0;
        write(out, ssid);
        out.write(ap.optInt("security"));
        out.write(ap.optInt("channel"));
        for (String part : ap.optString("bssid").split(":"))
            out.write(Integer.parseInt(part, 16));
        out.write(ap.optInt("rssi"));
        return out.toByteArray();
    }

    /** 0x10, descriptor, id, length, payload, sum (all big-endian), 0x10 0x03; later 0x10 bytes doubled; 20-byte notifications. */
    private void gpsAnswer(Link link, GPS_MSG_ID id, byte[] payload) {
        ByteBuffer raw = ByteBuffer.allocate(8 + payload.length);
        raw.put((byte) 0x10).put((byte) 0).putShort((short) id.getValue()).putInt(payload.length).put(payload);
        int sum = 0;
        for (byte b : raw.array())
            sum += b & 0xff;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] body = Arrays.copyOf(raw.array(), raw.capacity() + 2);
        body[body.length - 2] = (byte) (sum >> 8);
        body[body.length - 1] = (byte) sum;
        for (int i = 0; i < body.length; i++) {
            if (i > 0 && body[i] == 0x10)
                frame.write(0x10);
            frame.write(body[i]);
        }
        frame.write(0x10);
        frame.write(0x03);
        byte[] bytes = frame.toByteArray();
        for (int i = 0; i < bytes.length; i += 20)
            link.notify(GPS_NOTIFY, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
    }

    // ---- looking at the device ----

    public String mac() {
        return mac;
    }

    /** The 12 hex digits the server and the app's models use: the MAC's bytes reversed, lower case. */
    public String bluetoothId() {
        String[] parts = mac.split(":");
        StringBuilder id = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--)
            id.append(parts[i].toLowerCase());
        return id.toString();
    }

    public boolean isConnected() {
        for (Link link : links)
            if (link.connected && !shadow(link.gatt).isClosed())
                return true;
        return false;
    }

    public long clock() {
        return now();
    }

    public int unsentHours() {
        return unsent.size();
    }

    public List<Long> acknowledgedHours() {
        return new ArrayList<>(acknowledged);
    }

    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public Map<Integer, JSONObject> safePlaces() {
        return new TreeMap<>(safePlaces);
    }

    public long safePlacesTimestamp() {
        return safePlacesTimestamp;
    }

    public long wifiJoined(int slot) {
        return wifiJoined.getOrDefault(slot, 0L);
    }

    public String wifiSsid() {
        return wifiSsid;
    }

    public String wifiPassword() {
        return wifiPassword;
    }

    public byte[] firmwareImage() {
        return firmwareImage;
    }

    public String firmware() {
        return firmware;
    }

    public int reboots() {
        return reboots;
    }

    public int resets() {
        return resets;
    }

    // ---- helpers ----

    private void setClock(long epochSecond) {
        clock = epochSecond;
        clockSetAt = System.currentTimeMillis();
    }

    /** The device's clock: the value last set, run on by the wall time passed since. */
    private long now() {
        return clock + (System.currentTimeMillis() - clockSetAt) / 1000;
    }

    private boolean isV1() {
        return type == DEV_TYPE.DEV_TYPE_TORDEVIK_1 || isBaseStation();
    }

    private boolean isBaseStation() {
        return type == DEV_TYPE.DEV_TYPE_BASE_STATION_1 || type == DEV_TYPE.DEV_TYPE_BASE_STATION_2;
    }

    private JSONObject network(String ssid, String password) {
        for (JSONObject n : networks)
            if (n.optString("ssid").equals(ssid) && n.optString("password").equals(password == null ? "" : password))
                return n;
        return null;
    }

    /** Where the device answers now: its bootloader's address or its own. */
    private String address() {
        return bootloader ? bootloaderMac() : mac;
    }

    private String bootloaderName() {
        return type == DEV_TYPE.DEV_TYPE_TORDEVIK_2 ? "FB BL" : "FBG BL";
    }

    private String bootloaderMac() {
        String hex = String.format("%012X", (Long.parseLong(mac.replace(":", ""), 16) + 1) & 0xFFFFFFFFFFFFL);
        return hex.replaceAll("(..)(?!$)", "$1:");
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private static ShadowBluetoothAdapter shadowAdapter() {
        return Shadow.extract(adapter());
    }

    private static ShadowBluetoothDevice device(String mac) {
        return Shadow.extract(adapter().getRemoteDevice(mac));
    }

    private static ShadowBluetoothGatt shadow(BluetoothGatt gatt) {
        return Shadow.extract(gatt);
    }

    private static byte[] littleEndian(UUID uuid) {
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        return b.array();
    }

    private static byte[] le(int value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++)
            b[i] = (byte) (value >> (8 * i));
        return b;
    }

    private static byte[] padded(String s, int size) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        return Arrays.copyOf(b, Math.max(size, b.length));
    }

    private static String cString(byte[] in, int from, int size) {
        int end = from;
        while (end < from + size && end < in.length && in[end] != 0)
            end++;
        return new String(in, from, end - from, StandardCharsets.UTF_8);
    }

    private static String lengthString(byte[] in) {
        return new String(in, 1, Math.min(in[0] & 0xff, in.length - 1), StandardCharsets.UTF_8);
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
