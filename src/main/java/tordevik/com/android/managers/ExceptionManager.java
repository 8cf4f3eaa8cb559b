/*
 * Checks a chosen set of account and device conditions against a stored user-dashboard JSON and
 * broadcasts any that fail. Each run call resets the result map. check then applies the requested
 * EXCEPTION values to the dashboard relations, and notifyListeners sends the map locally when it
 * holds at least one entry. Results are keyed either by GENERIC_EXCEPTION for phone-wide location
 * problems or by a dog's slug for per-dog problems. The shared instance keeps the last JSON, so
 * the overloads without a JSON reuse whatever an earlier run stored.
 */
package tordevik.com.android.managers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.models.SubscriptionPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionManager {
    static final String TAG = "ExceptionManager";
    public static final String EXCEPTIONS = "exceptions";
    public static final String GENERIC_EXCEPTION = "generic_exceptions";

    /**
     * Shared single instance; every getInstance call replaces its context with the caller's, so
     * later broadcasts and system lookups use the most recent context.
     */
    private static ExceptionManager instance = null;
    private Context context;
    /**
     * Dashboard payload from the last run that supplied one. It is null until then, which makes
     * check return null so nothing is broadcast.
     */
    private JSONObject json;
    /**
     * Insertion-ordered result map, rebuilt by every run; check writes into it directly and
     * returns this same object.
     */
    private LinkedHashMap<String,ArrayList<EXCEPTION>> exceptions;

    public enum EXCEPTION {
        SAFE_PLACE_MISSING,
        SUBSCRIPTION_MISSING,
        LOCATION_DISABLED,
        LOCATION_PERMISSION_DENIED,
        LOCATION_BACKGROUND_DENIED,
    }

    public static ExceptionManager getInstance(Context context) {
        // to ensure only one instance is created
        if (instance == null) {
            instance = new ExceptionManager();
        }
        // Runs on every call, not only at creation, so the stored context always follows the
        // latest caller.
        instance.setContext(context);
        return instance;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    public void run(EXCEPTION[] exceptionToCheck) {
        run(exceptionToCheck,false);
    }

    public void run(EXCEPTION[] exceptionToCheck,boolean isDeviceAssociation) {
        // Only the map is reset here; json keeps whatever value an earlier run gave it.
        this.exceptions = new LinkedHashMap<>();
        notifyListeners(check(exceptionToCheck,isDeviceAssociation));
    }

    public void run(JSONObject json, EXCEPTION[] exceptionToCheck) {
        run(json,exceptionToCheck,false);
    }

    public void run(JSONObject json, EXCEPTION[] exceptionToCheck,boolean isDeviceAssociation) {
        logi("Exception to check:" + Arrays.toString(exceptionToCheck));
        this.json = json;
        this.exceptions = new LinkedHashMap<>();

        notifyListeners(check(exceptionToCheck,isDeviceAssociation));
    }

    /**
     * Sends nothing for a null map (no dashboard) or an empty one (every check passed). The map
     * travels as a Serializable extra under EXCEPTIONS.
     */
    private void notifyListeners(LinkedHashMap<String,ArrayList<EXCEPTION>> exceptions) {
        if (exceptions != null && !exceptions.isEmpty()) {
            logi("notifyListeners() exceptionsSize:" + exceptions.size());
            this.exceptions = exceptions;
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putSerializable(EXCEPTIONS, exceptions);
            intent.putExtras(extras);
            intent.setAction("tordevik.com.android.EXCEPTION_NOTIFICATION");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * True only for a relation whose status is "OWNER" and whose dog reports
     * device_hardware_version "fitbarkv3" or "fitbarkv4". Any missing key, another status or
     * another version gives false; for example, status "OWNER" with version "fitbarkv2" returns
     * false.
     */
    private boolean isGpsTordeVik(JSONObject relation) throws JSONException {
        String relationStatus = relation.has("status") ? relation.getString("status") : null;

        if (relationStatus != null && relationStatus.equals("OWNER")) {
            JSONObject dog = relation.has("dog")  ? relation.getJSONObject("dog") : null;
            if (dog == null) return false;

            String deviceHardwareVersion = dog.has("device_hardware_version") ? dog.getString("device_hardware_version") : null;
            if (deviceHardwareVersion == null) return false;

            boolean isTordeVikGPS = false;
            switch (deviceHardwareVersion) {
                case "fitbarkv3":
                case "fitbarkv4":
                    isTordeVikGPS = true;
            }
            if (isTordeVikGPS) return true;
        }
        return false;
    }

    /**
     * Stops at the first GPS relation, and an empty array returns false. Each element must be a
     * JSONObject or the cast fails.
     */
    private boolean hasAtLeastOneGpsTordeVikAssociated(JSONArray relations) throws JSONException {
        for (int i = 0; i < relations.length(); i++) {
            JSONObject r = (JSONObject) relations.get(i);

            boolean isTordeVikGPS = isGpsTordeVik(r);
            if (isTordeVikGPS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when there is no JSON or no user_dashboard key, which check treats as "skip
     * every check". When only relations is missing it returns an empty array instead, so the
     * checks still run and isDeviceAssociation can still raise location exceptions.
     */
    private JSONArray getUserRelations() throws JSONException {
        JSONObject userDashboard =  this.json != null && this.json.has("user_dashboard") ? this.json.getJSONObject("user_dashboard") : null;
        if (userDashboard == null) {
            return null;
        }

        return userDashboard.has("relations") ? userDashboard.getJSONArray("relations") : new JSONArray();
    }

    private LinkedHashMap<String,ArrayList<EXCEPTION>> check(EXCEPTION[] exceptionToCheck) {
        return check(exceptionToCheck,false);
    }

    /**
     * Runs each requested check in array order and appends failures to this.exceptions. The three
     * location checks apply only when the user owns at least one GPS dog or isDeviceAssociation is
     * true, and they add to the generic list. The subscription and safe-place checks walk the GPS
     * dogs and add to each dog's slug list. A value repeated in the array is checked and appended
     * twice. A JSONException stops the remaining checks but still returns what was collected
     * before it.
     */
    @SuppressLint("MissingPermission")
    private LinkedHashMap<String,ArrayList<EXCEPTION>> check(EXCEPTION[] exceptionToCheck,boolean isDeviceAssociation) {
        try {
            // get the user_dashboard data from the user_dashboard call
            JSONArray relations = getUserRelations();

            // no relations no check
            if (relations == null) return null;

            // loop over the exceptionToCheck
            for (EXCEPTION ex : exceptionToCheck) {
                switch (ex) {
                    case LOCATION_DISABLED:
                        logi("Checking:LOCATION_DISABLED");
                        if (hasAtLeastOneGpsTordeVikAssociated(relations) || isDeviceAssociation) {
                            android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                            // Only the GPS provider is tested, so a phone with network location on
                            // but GPS off still raises LOCATION_DISABLED.
                            boolean isLocationActivated = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
                            if (!isLocationActivated) {
                                addGenericException(exceptions, ex);
                            }
                        }
                    break;
                    case LOCATION_PERMISSION_DENIED:
                        logi("Checking:LOCATION_PERMISSION_DENIED");
                        boolean hasPermissions = true;
                        // Below API 23 permissions are granted at install, so the runtime check is
                        // skipped and no exception is raised. From API 23 both coarse and fine
                        // location must be granted to pass.
                        if ((hasAtLeastOneGpsTordeVikAssociated(relations) || isDeviceAssociation) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            hasPermissions = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                            if (!hasPermissions) {
                                logi("Permission denied show exception");
                                addGenericException(exceptions, ex);
                            }
                        }
                        break;
                    case LOCATION_BACKGROUND_DENIED:
                        logi("Checking:LOCATION_BACKGROUND_DISABLE");
                        // Background location is a separate permission only from API 29, so older
                        // versions never raise this exception. hasPermissions here is the variable
                        // declared in the previous case, shared through the switch scope.
                        if ((hasAtLeastOneGpsTordeVikAssociated(relations) || isDeviceAssociation) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            hasPermissions = context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                            if (!hasPermissions) {
                                logi("Background permission denied show exception");
                                addGenericException(exceptions, ex);
                            }
                        }
                        break;
                    case SUBSCRIPTION_MISSING:
                        logi("Checking:SUBSCRIPTION_MISSING");
                        for (int i = 0; i < relations.length(); i++) {
                            JSONObject r = (JSONObject) relations.get(i);

                            boolean isTordeVikGPS = isGpsTordeVik(r);
                            if (isTordeVikGPS) {
                                // Read without has() because isGpsTordeVik already confirmed that
                                // "dog" exists. "slug" is still required, and its absence throws
                                // and ends all remaining checks.
                                JSONObject dog = r.getJSONObject("dog");
                                String dogSlug = dog.getString("slug");
                                JSONObject gpsSubscription = dog.has("gps_subscription") ? dog.getJSONObject("gps_subscription") : null;

                                // a subscription with data and a status is checked, anything else counts as missing
                                if (gpsSubscription != null && gpsSubscription.length() != 0 && gpsSubscription.has("status")) {
                                    SubscriptionPlan.STATUS currentSubscriptionStatus = SubscriptionPlan.STATUS.fromString(gpsSubscription.getString("status"));
                                    logi("dogSlug:"+dogSlug+" currentSubscriptionStatus:"+currentSubscriptionStatus.getValue());

                                    // Only a status that resolves to NONE adds the exception; any
                                    // other resolved status leaves this dog clear for this check.
                                    if (currentSubscriptionStatus.equals(SubscriptionPlan.STATUS.NONE)) {
                                        logi("Subscription missing show exception");
                                        addExceptionToDog(dog,exceptions,ex);
                                    }
                                } else {
                                    logi("dogSlug:"+dogSlug+" gpsSubscription:"+String.valueOf(gpsSubscription));
                                    addExceptionToDog(dog,exceptions,ex);
                                }
                            }
                        }
                        break;
                    case SAFE_PLACE_MISSING:
                        logi("Checking:SAFE_PLACE_MISSING");
                        for (int i = 0; i < relations.length(); i++) {
                            JSONObject r = (JSONObject) relations.get(i);
                            boolean isTordeVikGPS = isGpsTordeVik(r);
                            if (isTordeVikGPS) {
                                JSONObject dog = r.getJSONObject("dog");
                                String dogSlug = dog.getString("slug");
                                // A missing count is read as 0. So safe_places_count 0, or no such
                                // field, adds SAFE_PLACE_MISSING under that dog's slug.
                                int safePlaceCount = dog.has("safe_places_count") ? dog.getInt("safe_places_count") : 0;
                                logi("dogSlug:"+dogSlug+" safePlaceCount:"+safePlaceCount);

                                if (safePlaceCount <= 0) {
                                    logi("Safe place missing show exception");
                                    addExceptionToDog(dog,exceptions,ex);
                                }
                            }
                        }
                    break;
                    default:
                        break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.exceptions;
    }

    /**
     * Looks up the existing list in this.exceptions but stores into allExceptions. check always
     * passes this.exceptions as allExceptions, so both steps use one map and repeated generic
     * failures build up in a single list.
     */
    private void addGenericException(HashMap<String,ArrayList<EXCEPTION>> allExceptions, EXCEPTION exception) {
        ArrayList<EXCEPTION> exceptions = this.exceptions.containsKey(GENERIC_EXCEPTION) ? this.exceptions.get(GENERIC_EXCEPTION) : new ArrayList<>();
        exceptions.add(exception);
        allExceptions.put(GENERIC_EXCEPTION,exceptions);
    }

    /**
     * Groups per-dog failures under the dog's slug, creating the list on first use. For example, a
     * GPS dog with no subscription and no safe place ends up with [SUBSCRIPTION_MISSING,
     * SAFE_PLACE_MISSING] when checked in that order. A missing slug is logged and that exception
     * is dropped.
     */
    private void addExceptionToDog(JSONObject dog,HashMap<String,ArrayList<EXCEPTION>> allExceptions,EXCEPTION exception) {
        try {
            String dogSlug = dog.getString("slug");

            ArrayList<EXCEPTION> exceptions = allExceptions.containsKey(dogSlug) ? allExceptions.get(dogSlug) : new ArrayList<>();
            exceptions.add(exception);
            logi("addExceptionToDog() exception:"+exception.toString()+" dogSlug:"+dogSlug);
            allExceptions.put(dogSlug,exceptions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each message goes to both the library's file log and logcat under the same tag.
     */
    private void logi(String msg) {
        FileLog.getInstance(context).appendLog(TAG + " " + msg);
        Log.i(TAG," "+msg);
    }
}
