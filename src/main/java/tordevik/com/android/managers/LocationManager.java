/*
 * Gets one fresh, high-accuracy location fix from the fused location provider and hands it to the
 * caller's callback. request checks permissions, starts periodic updates on the supplied looper
 * and arms a three-minute timeout. Whichever comes first, the first result or the timeout, removes
 * the updates, so at most one location is delivered per request.
 */
package tordevik.com.android.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tordevik.android.lib.ble.util.Logger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationManager {
    private static String TAG = "LocationManager";
    private Context context;
    private FusedLocationProviderClient locationProviderClient;
    private LocationRequest locationRequest;
    private OnLocationReceived onLocationReceived;
    /**
     * 60000 ms times 3 gives 180000 ms before an unanswered request is dropped.
     */
    private static long REQUEST_TIMEOUT = 60000 * 3; // 3 minutes
    private Location lastKnownLocation;
    private Handler locationRequestTimeout;
    private Runnable locationRequestTimeoutCallback;
    private Looper looper;

    /**
     * The looper decides which thread receives locationCallback, and therefore which thread
     * onLocationReceived.call runs on.
     */
    public LocationManager(Context context,Looper looper,OnLocationReceived onLocationReceived) {
        this.context = context;
        this.onLocationReceived = onLocationReceived;
        this.looper = looper;
    }

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // A null result leaves both the updates and the timeout running, so a later result or
            // the timeout still ends the request.
            if (locationResult == null) {
                logi("Requested location of the device received NULL");
                return;
            }
            // The timeout is cancelled and updates are removed before delivery, so the callback
            // fires once. Only the first location of a batched result is passed on.
            locationRequestTimeout.removeCallbacks(locationRequestTimeoutCallback);
            locationProviderClient.removeLocationUpdates(this);
            logi("Requested location of the device received");
            Location location = locationResult.getLocations().get(0);
            onLocationReceived.call(location);
        }
    };


    public void request() {
        if (!hasRequestedPermissions(this.context)) {
            logi("No location permissions granted - abort");
            return;
        }
        try {
            logi("Started location request of the device");

            // The client is created lazily and reused across requests, while the request object is
            // rebuilt each time.
            if (this.locationProviderClient ==  null) {
                this.locationProviderClient = LocationServices.getFusedLocationProviderClient(this.context);
            }

            this.locationRequest = new LocationRequest();
            this.locationRequest.setInterval(5000)
                    .setFastestInterval(1000)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            if (locationRequestTimeout != null) {
                locationRequestTimeout.removeCallbacks(locationRequestTimeoutCallback);
            }

            // new Handler() binds to the calling thread's looper, so request must run on a thread
            // that has one. On timeout, onLocationReceived is never called.
            locationRequestTimeout = new Handler();
            locationRequestTimeoutCallback = () -> {
                logi("Location requested expired after:"+REQUEST_TIMEOUT+"ms");
                locationProviderClient.removeLocationUpdates(locationCallback);
            };
            locationRequestTimeout.postDelayed(locationRequestTimeoutCallback,REQUEST_TIMEOUT);

            this.locationProviderClient.requestLocationUpdates(this.locationRequest,this.locationCallback,looper);

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Returns true below API 23, where permissions are granted at install. Otherwise both coarse
     * and fine location must be granted; background location is not checked.
     */
    public static boolean hasRequestedPermissions(Context context) {
        return  Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public interface OnLocationReceived {
        void call(Location location) ;
    }

    private void logi(String log) {
        Logger.getInstance(context).appendLog(TAG+" "+log);
        Log.i(TAG,log);
    }
}
