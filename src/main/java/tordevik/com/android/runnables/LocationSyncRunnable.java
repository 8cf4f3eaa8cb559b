/*
 * Reports a dog's current position for one Bluetooth device by sending a tracking message to an
 * Amazon SQS queue. run first looks for a safe place whose Wi-Fi matches the phone's current
 * network and, on a match, sends that place's center. Otherwise it starts a SkyhookRunnable and
 * also asks the fused location provider for a position, whose success callback sends that point.
 * Callers must set syncLog before run, since every log line goes through it, and may set dogSlug,
 * thread and deviceDisconnected to steer the lookup and the sending thread.
 */
package tordevik.com.android.runnables;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.app.ActivityCompat;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.GetQueueUrlResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.tordevik.android.lib.ble.util.FileLog;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;

import tordevik.com.android.common.Constants;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.db.entities.SafePlaceEntity;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.managers.LocationManager;
import tordevik.com.android.utils.BluetoothAddress;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSyncRunnable implements Runnable {

    /**
     * The source is not kept, so this token is never cancelled from within this class.
     */
    private final CancellationToken cancellationToken = new CancellationTokenSource().getToken();
    private final Context context;
    private final FusedLocationProviderClient fusedLocationProviderClient;
    private final BluetoothDevice device;
    private HandlerThread thread;
    /**
     * Has no default; logi dereferences it, so it must be set through syncLog before any method
     * that logs.
     */
    private SyncLog syncLog;
    /**
     * Passed as is to getDogSafePlaces; stays null unless setDogSlug is called.
     */
    private String dogSlug = null;

    /**
     * Sent as message_type; 0x102 is 258 in the JSON body.
     */
    private static final int SQS_MESSAGE_TYPE_TRACKING_POINT = 0x102;
    private String sqsAccessKey;
    private String sqsSecretKey;
    private String sqsGpsQueueName;
    private String sqsRegion;

    /**
     * When true, sendDogTrackingPoint returns without sending and quits thread if one is set.
     */
    private boolean deviceDisconnected = false;

    public LocationSyncRunnable(Context context, BluetoothDevice device) {
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        this.context = context;
        this.device = device;
    }

    public void setDeviceDisconnected(boolean deviceDisconnected) {
        this.deviceDisconnected = deviceDisconnected;
    }

    @Override
    public void run() {
        logi("Location sync info: started routine");
        if (!LocationManager.hasRequestedPermissions(context)) {
            logi("Location sync info: No permissions granted");
            quitThread();
            return;
        }

        try {
            // With no safe places the Wi-Fi matching is skipped and only the fused location path
            // below runs.
            List<SafePlaceEntity> safePlaces = DataManager.getInstance(context).getDogSafePlaces(dogSlug);

            if (safePlaces != null && safePlaces.size() > 0) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null && networkInfo.isConnected()) {
                    WifiManager myWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();

                    boolean supportedCommonWifiBssidFormat = false;
                    List<String> probableAddresses = new ArrayList<>();

                    String curr_mac = myWifiInfo.getBSSID();
                    String ssid = myWifiInfo.getSSID();
                    // Strips a leading "SSID: " and the double quotes Android puts around readable
                    // SSIDs, e.g. "\"Home\"" becomes Home, so it can be compared with the stored
                    // name.
                    String _ssid = ssid.replace("SSID: ", "");
                    _ssid = _ssid.replaceAll("\"", "");

                    logi(String.format("Location sync info: got networking info mac=%s ssid=%s", curr_mac, _ssid));

                    // A missing or shorter-than-10-character BSSID skips matching; otherwise
                    // twelve candidate addresses are built around the converted BSSID for the safe
                    // places to compare against.
                    if (curr_mac != null && curr_mac.length() >= 10) {
                        supportedCommonWifiBssidFormat = true;
                        probableAddresses = generateProbableAddresses(BluetoothAddress.toBluetoothId(curr_mac), 6);
                    }
                    logi("Location sync info: ssid: " + _ssid + " curr_mac: " + (curr_mac == null ? "000000000000" : BluetoothAddress.toBluetoothId(curr_mac)));

                    if (supportedCommonWifiBssidFormat) {
                        String notMatched = "";
                        for (SafePlaceEntity sp : safePlaces) {
                            // Collects every tried SSID and MAC for the log below; each step
                            // prefixes ", ", which substring(2) later drops.
                            notMatched = String.format("%s, %s (%s)", notMatched, sp.getWifiSsid(), sp.getMacAddress());
                            if (sp.match(probableAddresses, _ssid)) {
                                logi("Location sync info: wifi network match name: " + sp.getName() + " mac:" + sp.getMacAddress() + " ssid:" + sp.getWifiSsid());
                                // A Wi-Fi match sends the place's center with a fixed accuracy of
                                // 1.0 and ends run, so neither SkyhookRunnable nor the fused
                                // location request is started.
                                sendDogTrackingPoint(sp.getCenter(), 1.0f);
                                return;
                            }
                        }
                        logi("Location sync info: no known networks, tried: " + notMatched.substring(2));
                    } else {
                        logi("Location sync info: skipping wifi safeplace, device seems not to be connected");
                    }
                    // Execution continues past this block, so after SkyhookRunnable is posted the
                    // fused location request below still runs.
                    runSkyhookTask();
                } else {
                    logi("Location sync info: wireless network disable by network manager");
                }
            } else {
                logi("Location sync info: There are no safeplaces in local storage db");
            }
            // Needs at least one of the fine or coarse permissions; the earlier LocationManager
            // check is a separate gate.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                logi("Location sync info: Location permission is forbidden.");
                quitThread();
                return;
            }
            logi("Location sync info: Asking position to Android");
            // Uses balanced power priority; the success listener may receive a null Location,
            // which the overload below drops.
            fusedLocationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, cancellationToken)
                    .addOnSuccessListener(this::sendDogTrackingPoint)
                    .addOnFailureListener(e -> quitThread());
        } catch (Exception e) {
            logi("Location sync info error: " + e.getMessage());
            FileLog.getInstance(context).appendStackTrace(e);
            quitThread();
        }
    }

    /**
     * Converts a fused Location into a LatLng plus its accuracy, sending directly on the calling
     * thread when no thread is set and otherwise posting the send to that thread's looper.
     */
    private void sendDogTrackingPoint(Location location) {
        if (location == null) {
            quitThread();
            return;
        }

        if (thread == null) {
            new Thread(() -> sendDogTrackingPoint(new LatLng(location.getLatitude(), location.getLongitude()), location.getAccuracy())).start();
        } else {
            Handler threadHandler = new Handler(thread.getLooper());
            threadHandler.post(() -> {
                sendDogTrackingPoint(new LatLng(location.getLatitude(), location.getLongitude()), location.getAccuracy());
            });
        }
    }

    /**
     * Returns MAC strings whose first octet is shifted by every offset from
     * -additionalAddressesPerSide up to additionalAddressesPerSide - 1, so 6 yields 12 addresses
     * for offsets -6 to 5; offset 0 reproduces the input in upper case.
     */
    public static ArrayList<String> generateProbableAddresses(String curr_mac, int additionalAddressesPerSide) {
        ArrayList<String> addresses = new ArrayList<>();
        for (int offset = 0 - additionalAddressesPerSide; offset < additionalAddressesPerSide; offset++) {
            addresses.add(calculateProbableMacAddress(curr_mac, offset));
        }
        return addresses;
    }

    /**
     * Parses the first two hex characters, adds the offset and reformats them as two hex digits
     * before upper-casing everything, e.g. A4 is 164, offset -6 gives 158, written 9E, followed by
     * the unchanged rest of the address.
     */
    private static String calculateProbableMacAddress(String curr_mac, int macOffSet) {
        String first_octet = curr_mac.substring(0, 2);
        int parsed_oct = Integer.parseInt(first_octet, 16);
        return String.format("%02x%s", parsed_oct + macOffSet, curr_mac.substring(2)).toUpperCase();
    }

    /**
     * Starts a fresh HandlerThread, builds a SkyhookRunnable for this device's Bluetooth id bound
     * to that thread's handler, posts it and then hands it the thread through setThread.
     */
    private void runSkyhookTask() {
        logi("runSkyhookTask()");
        HandlerThread thread = new HandlerThread("LocationSync-SkyhookHandlerThread");
        thread.start();
        Handler skyHookHandler = new Handler(thread.getLooper());
        SkyhookRunnable sr = new SkyhookRunnable(context,
                BluetoothAddress.toBluetoothId(device.getAddress()),
                skyHookHandler);
        skyHookHandler.post(sr);
        sr.setThread(thread);
    }

    public void setDogSlug(String dogSlug) {
        this.dogSlug = dogSlug;
    }

    /**
     * Builds the tracking message, resolves the queue URL by name and sends it, creating a new SQS
     * client with freshly loaded credentials on every call. Whether the send succeeds or throws,
     * thread is quit at the end, so a HandlerThread supplied through setThread serves a single
     * send.
     */
    private void sendDogTrackingPoint(LatLng location, float locationAccuracy) {
        if (deviceDisconnected) {
            quitThread();
            return;
        }

        JSONObject messageBodyJson = null;
        long locationTimestamp = System.currentTimeMillis();
        try {
            String eventDatetime = Objects.requireNonNull(Utils.getCurrentUTCTime(locationTimestamp));
            // A "+0000" offset in the formatted time is rewritten as "Z" for the event_datetime
            // field.
            eventDatetime = eventDatetime.replace("+0000", "Z");
            logi("Location sync info: send tracking point to server");

            String withUser = AppSharedPreferences.getUserSlug(context);
            JSONObject gpsInfoObj = new JSONObject()
                    .put("latitude", location.latitude)
                    .put("longitude", location.longitude)
                    .put("accuracy", locationAccuracy);

            messageBodyJson = new JSONObject()
                    .put("message_type", SQS_MESSAGE_TYPE_TRACKING_POINT)
                    .put("location", gpsInfoObj)
                    .put("event_datetime", eventDatetime)
                    .put("with_user", withUser)
                    .put("bluetooth_id", BluetoothAddress.toBluetoothId(device.getAddress()));

            loadSqsCredentials();

            // Missing values are only logged here and do not stop the send; any exception they
            // lead to is caught below.
            if (sqsAccessKey == null) {
                logi("Amazon SQS access key is null");
            }

            if (sqsGpsQueueName == null) {
                logi("Amazon SQS gps queue name is null");
            }

            ClientConfiguration clientConfig = new ClientConfiguration();
            // Up to 3 retries, 50000 ms connect and socket timeouts, and HTTPS only.
            clientConfig.setMaxErrorRetry(3);
            clientConfig.setConnectionTimeout(50 * 1000);
            clientConfig.setSocketTimeout(50 * 1000);
            clientConfig.setProtocol(Protocol.HTTPS);

            AWSCredentials credentials = new BasicAWSCredentials(sqsAccessKey, sqsSecretKey);
            AmazonSQSClient sqs = new AmazonSQSClient(credentials, clientConfig);
            sqs.setRegion(RegionUtils.getRegion(sqsRegion));
            if (Constants.SQS_ENDPOINT != null) sqs.setEndpoint(Constants.SQS_ENDPOINT);

            GetQueueUrlResult getQueueUrlResult = sqs.getQueueUrl(sqsGpsQueueName);
            String queueUrl = getQueueUrlResult.getQueueUrl();
            logi("Amazon SQS gps queue: " + queueUrl);

            sqs.sendMessage(new SendMessageRequest(queueUrl, messageBodyJson.toString()));
            logi("Location sync info: location sent to server successfully");
        } catch (Exception err) {
            logi(String.format("Location sync error: %s", err.getMessage()));
            FileLog.getInstance(context).appendStackTrace(err);
            err.printStackTrace();
        }
        quitThread();
    }

    /**
     * Reads the SQS settings from a JSON string in shared preferences; gps_queue_name is optional
     * and becomes null when absent. On a parse error or a missing required key, the fields not yet
     * assigned keep whatever they held before, which is null on the first call.
     */
    private void loadSqsCredentials() {
        logi("loadSqsCredentials()");
        String amazonSqsCred = AppSharedPreferences.getAmazonSqsCred(context);
        try {
            JSONObject json = new JSONObject(amazonSqsCred);
            sqsAccessKey = json.getString("aws_access_key_id");
            sqsSecretKey = json.getString("aws_secret_access_key");
            sqsGpsQueueName = json.has("gps_queue_name") ? json.getString("gps_queue_name") : null;
            sqsRegion = json.getString("region");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setThread(HandlerThread thread) {
        this.thread = thread;
    }

    public void syncLog(SyncLog syncLog) {
        this.syncLog = syncLog;
    }

    /** Ends the HandlerThread supplied through setThread, if any: it serves a single run. */
    private void quitThread() {
        if (thread != null) {
            thread.quit();
        }
    }

    private void logi(String msg) {
        // Forwards every message, with the device address and this class name, to the caller's
        // SyncLog.
        syncLog.call(device.getAddress(), "LocationSyncRunnable", msg);
    }

    public interface SyncLog {
        void call(String deviceAddress, String className, String msg);
    }
}
