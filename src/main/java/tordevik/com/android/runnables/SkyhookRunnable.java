/*
 * Collects nearby Wi-Fi access points and a device location, serializes them with an API key and
 * the uppercased mac into an XML location request, and posts it in the background. There are two
 * modes. With the Handler constructor, run registers a scan receiver, starts a scan and arms a
 * timeout. With the list constructor, run sends at once. When no Location is held, checkLocation
 * asks the fused provider asynchronously and its success listener calls send. The
 * wifiScanRegistered flag is shared by the receiver and the timeout callback so that the receiver
 * is unregistered only once.
 */
package tordevik.com.android.runnables;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Xml;

import androidx.core.app.ActivityCompat;

import com.tordevik.android.lib.ble.util.Logger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import tordevik.com.android.common.Constants;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.models.WiFi;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class SkyhookRunnable implements Runnable {
    private static String TAG = "SkyhookRunnable";
    /**
     * Delay in milliseconds before an unanswered scan request is abandoned.
     */
    private static long REQUEST_TIMEOUT = 5000;
    private Context context;
    private String macAddress;
    private WifiManager wifiManager;
    private ArrayList<WiFi> wifiList;
    private String skyhookApiKey;
    /**
     * Set true right after registration. Whichever of the receiver or the timeout callback runs
     * first clears it and unregisters; the other only logs.
     */
    private boolean wifiScanRegistered = false;
    private FusedLocationProviderClient locationProviderClient;
    private Location location;
    /**
     * The CancellationTokenSource is not kept, so a location request made with this token is never
     * cancelled from this class.
     */
    private final CancellationToken cancellationToken = new CancellationTokenSource().getToken();
    /**
     * Set through setThread and quit only at the end of the direct-send branch of run.
     */
    private HandlerThread thread;
    private Handler threadHandler;
    private Handler wifiScanRequestTimeout;
    private Runnable wifiScanRequestTimeoutCallback;

    /**
     * Registered in run with threadHandler, so onReceive runs on that Handler's thread.
     */
    private final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                if (wifiScanRegistered) {
                    logi("wifiScanReceiver() wifiScanRegistered:" + wifiScanRegistered);
                    wifiScanRegistered = false;
                    try {
                        context.unregisterReceiver(wifiScanReceiver);
                    } catch (Exception e) {
                        // receiver may already be unregistered
                    }
                }else{
                    logi("wifiScanReceiver() Wifi scan request expired but already unregistered");
                }

                // Without this the timeout would still fire later and log an expiry for a scan
                // that already answered.
                wifiScanRequestTimeout.removeCallbacks(wifiScanRequestTimeoutCallback); // cancel timeout because received scan result

                List<ScanResult> wifis = wifiManager.getScanResults();
                int count = 0;
                // Entries are numbered from 0 in scan order and keep SSID, BSSID and level. The
                // level is narrowed to a byte, e.g. -67 stays -67; the other fields are null or 0.
                wifiList = new ArrayList<WiFi>();
                for (ScanResult wifi : wifis) {
                    wifiList.add(new WiFi(count, wifi.SSID, null, (byte) 0, (byte) 0, wifi.BSSID, (byte) wifi.level));
                    count++;
                }
                // With no access points nothing is sent and no location is requested.
                if (wifiList.isEmpty()) {
                    logi("wifiScanReceiver() no wifis detected from the device");
                    return;
                }
                logi("wifiScanReceiver() wifis:" + wifiList.size());

                // With no stored location this returns false after starting an async request, and
                // the request's success listener does the sending.
                if (checkLocation())
                    send(location);
            }
        }
    };

    /**
     * Scan mode: wifiList stays null, which makes run start a scan. A null macAddress throws on
     * toUpperCase.
     */
    public SkyhookRunnable( Context context, String macAddress, Handler threadHandler ){
        this.context = context;
        this.macAddress = macAddress.toUpperCase();
        wifiList = null;
        this.threadHandler = threadHandler;
    }

    /**
     * Direct mode: no Handler is needed because no scan is made. A null location is fetched later
     * by checkLocation.
     */
    public SkyhookRunnable( Context context, String macAddress, ArrayList<WiFi> wifis, Location location ){
        this.context = context;
        this.macAddress = macAddress.toUpperCase();
        wifiList = wifis;
        this.location = location;
    }

    public void run() {
        // The key is read on every run, and a null key aborts before any scan or send.
        skyhookApiKey = AppSharedPreferences.getSkyhookCred(context);
        locationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        if(skyhookApiKey == null) {
            logi("run() ABORT skyhookApiKey:null");
            return;
        }

        if(wifiList == null) {
            logi("run() startWiFiScan - mac:" + macAddress );

            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Registered before startScan so that a quick result broadcast is not missed.
            context.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, threadHandler);
            wifiScanRegistered = true;
            wifiManager.startScan();

            // A Handler built without a Looper binds to the thread calling run, which must
            // therefore have a Looper.
            wifiScanRequestTimeout = new Handler();
            wifiScanRequestTimeoutCallback = () -> {
                if(wifiScanRegistered) {
                    logi("wifiScanRequestTimeoutCallback()  Wifi scan requested expired after:" + REQUEST_TIMEOUT + "ms wifiScanRegistered:" + wifiScanRegistered + " - abort operation");

                    wifiScanRegistered = false;
                    try {
                        context.unregisterReceiver(wifiScanReceiver); // needed in case something went wrong and receive was never called
                    } catch (Exception e) {
                        // receiver may already be unregistered
                    }
                }else{
                    logi("wifiScanRequestTimeoutCallback() Wifi scan request expired but already unregistered");
                }
            };
            // If no results arrive within 5000 ms, the receiver is removed and nothing is sent.
            wifiScanRequestTimeout.postDelayed(wifiScanRequestTimeoutCallback, REQUEST_TIMEOUT);
        }else{
            logi("run() wifiListCount:" + wifiList.size() + " mac:" + macAddress );

            if( checkLocation() )
                send(location);

            if( thread != null)
                thread.quit();
        }
    }

    /**
     * Returns true only when a Location is already held. Otherwise it returns false either because
     * neither location permission is granted, so nothing is sent, or because a request is now
     * pending.
     */
    private boolean checkLocation(){
        if( location == null ) {
            // Check location permission
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ){
                logi("checkLocation() location permission forbidden");
                return false;
            }
            logi("checkLocation() request location from the device");
            // The fetched Location goes straight to send and is not stored in the field; send
            // ignores a null result.
            locationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancellationToken).addOnSuccessListener(this::send);
            return false;
        }
        return true;
    }

    private void send(Location location){
        if( location == null )
            return;

        try {
            // Serializer IOExceptions are printed and nothing is posted.
            sendWifisToSkyhook(buildXmlString(wifiList, skyhookApiKey, macAddress, location));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * wifis must be non-null. The root element carries the key element, with the API key and the
     * mac as username, then one access-point per WiFi, then a gps-location block built from the
     * Location.
     */
    private String buildXmlString(ArrayList<WiFi> wifis, String skyhookApiKey, String mac, Location location) throws IllegalArgumentException, IllegalStateException, IOException {
        String xmlString = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        serializer.startTag(null, "LocationRQ");
        serializer.attribute(null, "xmlns", "http://skyhookwireless.com/wps/2005");
        serializer.attribute(null, "version", "2.25");
        serializer.attribute(null, "street-address-lookup", "full");

        serializer.startTag(null, "authentication");
        serializer.attribute(null, "version", "2.2");
        serializer.startTag(null, "key");
        serializer.attribute(null, "key", skyhookApiKey);
        serializer.attribute(null, "username", mac);
        serializer.endTag(null, "key");
        serializer.endTag(null, "authentication");

        for (WiFi wifi : wifis) {
            serializer.startTag(null, "access-point");
            serializer.startTag(null, "mac");
            // The BSSID is uppercased the same way as the mac passed in the constructor.
            serializer.text(wifi.getBssid().toUpperCase());
            serializer.endTag(null, "mac");
            serializer.startTag(null, "signal-strength");
            // Writes the stored byte level as a decimal int, e.g. -67.
            serializer.text(Integer.toString((int) wifi.getRssid()));
            serializer.endTag(null, "signal-strength");
            serializer.endTag(null, "access-point");
        }

        serializer.startTag(null, "gps-location");
        serializer.attribute(null, "fix", "1");
        serializer.startTag(null, "latitude");
        serializer.text(Double.toString(location.getLatitude()));
        serializer.endTag(null, "latitude");
        serializer.startTag(null, "longitude");
        serializer.text(Double.toString(location.getLongitude()));
        serializer.endTag(null, "longitude");
        serializer.startTag(null, "hpe");
        // Accuracy is truncated to whole units, e.g. 12.8 becomes 12.
        serializer.text(Integer.toString((int) location.getAccuracy()));
        serializer.endTag(null, "hpe");
        serializer.startTag(null, "altitude");
        serializer.text(Double.toString(location.getAltitude()));
        serializer.endTag(null, "altitude");
        // getVerticalAccuracyMeters exists only from API 26, so older devices omit this element.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            serializer.startTag(null, "vpe");
            serializer.text(Integer.toString((int) location.getVerticalAccuracyMeters()));
            serializer.endTag(null, "vpe");
        }
        serializer.startTag(null, "constellation");
        serializer.startTag(null, "name");
        serializer.text("GPS");
        serializer.endTag(null, "name");
        serializer.startTag(null, "nsat");
        serializer.text("4");
        serializer.endTag(null, "nsat");
        serializer.endTag(null, "constellation");
        serializer.endTag(null, "gps-location");

        serializer.endTag(null, "LocationRQ");
        serializer.endDocument();

        xmlString = writer.toString();
        return xmlString;
    }

    private void sendWifisToSkyhook(String reqStr) {
        // Runs on AsyncTask's shared executor, so the caller never blocks on the network. The
        // response is ignored, and any failure is only logged.
        AsyncTask.execute(() -> {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(Constants.SKYHOOK_URL);
                StringEntity reqEntity = new StringEntity(reqStr);
                reqEntity.setContentType("text/xml");
                post.setEntity(reqEntity);
                httpClient.execute(post);
            } catch (Exception e) {
                logi("Error while sending request to skyhook: " + e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        });
    }

    /**
     * Each message goes to both the library's file log and logcat under TAG.
     */
    private void logi(String msg){
        Logger.getInstance(context).appendLog(TAG + " " + msg);
        Log.i(TAG,msg);
    }

    /**
     * Must be called before run for the direct-send branch to quit the thread.
     */
    public void setThread(HandlerThread thread) {
        this.thread = thread;
    }
}
