/*
 * Keeps one shared manager that fetches the user dashboard and each dog's safe place list through
 * Api, writes the results into the local database and announces outcomes with local broadcasts. A
 * dashboard response (request id 34) refreshes the stored user preferences and syncs dogs on a
 * background thread. For v3/v4 hardware dogs it may then issue safe place requests (id 82), whose
 * responses are written back through updateSafePlacesOnDb. Both requests share one listener, so
 * pendingFetchDashboard, checkException and setupMode link a fetch call to how its later response
 * is handled. An hourly timer separately starts firmware list downloads while a token exists, and
 * the rest are thin DAO wrappers.
 */
package tordevik.com.android.managers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.db.AppDatabase;
import tordevik.com.android.db.entities.DogEntity;
import tordevik.com.android.db.entities.SafePlaceDogEntity;
import tordevik.com.android.db.entities.SafePlaceEntity;
import tordevik.com.android.deserializers.DeserializerForDog;
import tordevik.com.android.deserializers.DeserializerForListOfUserDogRelation;
import tordevik.com.android.deserializers.DeserializerForUserDogRelation;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.SafePlace;
import tordevik.com.android.models.UserDogRelation;
import tordevik.com.android.runnables.FirmwareListDownloaderRunnable;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.IntercomUtils;
import tordevik.com.android.utils.Utils;

import io.intercom.android.sdk.Intercom;
import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    /**
     * Period in milliseconds between firmware list downloads; 3600000 ms is one hour.
     */
    private static final long FW_LIST_DOWNLOADER_PERIOD = 3600000;

    /**
     * Created lazily by getInstance; only the Context given on the first call is ever kept.
     */
    public static DataManager INSTANCE = null;

    private Context context = null;

    // db
    private AppDatabase db = null;

    static final String TAG = "DataManager";

    private Timer fwListDownloaderTimer = null;

    /**
     * Cached token; getAccessToken reloads it from preferences whenever it is null or empty, and
     * clean() sets it back to null.
     */
    private String accessToken = null;
    /**
     * Set by the fetch call and read when its response arrives; cleared after ExceptionManager has
     * run, so later responses don't repeat the checks.
     */
    private boolean checkException = false;
    /**
     * Set by setApplication and by every two-argument fetchUserDashboard call that sends a
     * request, which can overwrite it with null.
     */
    private Application application = null;

    /**
     * Lets only one dashboard request be in flight; set when a request is sent and cleared in both
     * the success and the error branch for id 34.
     */
    private boolean pendingFetchDashboard = false;

    /**
     * While true, a dashboard response skips ExceptionManager even when checkException is set.
     */
    private boolean setupMode = false;

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static DataManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DataManager(context);
        }

        return INSTANCE;
    }

    private DataManager(Context context) {
        this.context = context;

        db = AppDatabase.getInstance(context);
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers in this app process registered for the
     * action get it; a null bundle sends the action with no extras.
     */
    public void notifyListeners(String intentAction, Bundle bundle) {
        Intent broadcastIntent = new Intent();
        if (bundle != null) {
            broadcastIntent.putExtras(bundle);
        }
        broadcastIntent.setAction(intentAction);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    /**
     * The requestId handed to Api comes back here and picks the branch; ids other than 34 and 82
     * are ignored.
     */
    private final AsyncTaskCompleteListener apiListener = new AsyncTaskCompleteListener() {
        @Override
        public void onTaskCompleted(int requestId, List response) {
            switch (requestId) {
                case 34:
                    logi("Requested user dashboard success");

                    pendingFetchDashboard = false;

                    // The payload is the extras of the first ServiceResponse in the list, cast to
                    // a JSONObject.
                    JSONObject res_json = (JSONObject) ((ServiceResponse) response.get(0)).get_extras();

                    // Cached before parsing, so the raw response is kept even when parsing below
                    // fails.
                    CacheFileUtils.writeToFile(context, "userInfo", res_json.toString());

                    boolean hasUserChanged = false;
                    try {
                        JSONObject dashboardJsonObject = res_json.getJSONObject("user_dashboard");
                        // Stores slug, id and username in preferences before the relations are
                        // parsed, and reports whether the username differs from the stored one.
                        hasUserChanged = refreshPreferences(dashboardJsonObject);

                        // The partner flag changes only when the key is present; a missing key
                        // leaves the previously stored value.
                        if (dashboardJsonObject.has("associated_partner")) {
                            String associated_partner = dashboardJsonObject.getString("associated_partner");
                            if (associated_partner.equalsIgnoreCase("PURINA")) {
                                AppSharedPreferences.setIsPurinaUser(context, true);
                            } else {
                                AppSharedPreferences.setIsPurinaUser(context, false);
                            }
                        }

                        JSONArray relations = dashboardJsonObject.getJSONArray("relations");

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        // Registering adapters for the list, the relation and the dog makes the
                        // nested dog inside each relation go through the custom deserializers too.
                        gsonBuilder.registerTypeAdapter(new ArrayList<UserDogRelation>().getClass(), new DeserializerForListOfUserDogRelation());
                        gsonBuilder.registerTypeAdapter(UserDogRelation.class, new DeserializerForUserDogRelation());
                        gsonBuilder.registerTypeAdapter(Dog.class, new DeserializerForDog());

                        Gson gson = gsonBuilder.create();
                        ArrayList<UserDogRelation> userDogRelations = gson.fromJson(relations.toString(), new TypeToken<ArrayList<UserDogRelation>>() { }.getType());

                        // Returns at once because the sync runs on a background thread, so the
                        // success broadcast below can be sent before the rows are written.
                        updateUserDashboardOnDb(userDogRelations);
                    } catch (JSONException exc) {
                        exc.printStackTrace();
                        logi("Requested user dashboard JsonException:" + exc.getMessage());
                    }

                    registerCrashlyticsUser();

                    if (application != null && hasUserChanged) {
                        Log.i(TAG, "Booting Intercom SDK...");
                        IntercomUtils.initIntercom(context, application);
                    }

                    logi("checkException:" + checkException + " setupMode:" + setupMode);
                    // Checks run only when the fetch asked for them and setup mode is off;
                    // otherwise in-app messages are made visible, and any exception from that call
                    // is swallowed.
                    if (checkException && !setupMode) {
                        ExceptionManager.EXCEPTION[] exceptions = new ExceptionManager.EXCEPTION[]{ExceptionManager.EXCEPTION.LOCATION_PERMISSION_DENIED, ExceptionManager.EXCEPTION.LOCATION_BACKGROUND_DENIED, ExceptionManager.EXCEPTION.LOCATION_DISABLED, ExceptionManager.EXCEPTION.SAFE_PLACE_MISSING, ExceptionManager.EXCEPTION.SUBSCRIPTION_MISSING};

                        ExceptionManager.getInstance(context).run(res_json, exceptions);

                        checkException = false;
                    } else {
                        // if no exception show intercom support
                        try {
                            Intercom.client().setInAppMessageVisibility(Intercom.Visibility.VISIBLE);
                        } catch (Exception e) {
                        }
                    }

                    // call this only at the end, when exceptions are handled
                    Bundle bundle = new Bundle();
                    // The whole response JSON goes in the "response" extra, so receivers get it
                    // without reading the cache file.
                    bundle.putString("response", res_json.toString());
                    notifyListeners("tordevik.com.android.FETCH_USER_DASHBOARD_SUCCESS_NOTIFICATION", bundle);
                    break;
                case 82:
                    JSONObject jsonResponse = (JSONObject) ((ServiceResponse) response.get(0)).get_extras();
                    try {
                        String dogSlug = jsonResponse.getString("slug");
                        JSONArray dog_safe_places = jsonResponse.getJSONArray("dog_safe_places");
                        ArrayList<SafePlace> safePlaces = new ArrayList<>();

                        logi("Requested safe place list (found:" + dog_safe_places.length() + ") success slug:" + dogSlug);

                        // Each element becomes a SafePlace; a non-object element throws, and the
                        // catch below then drops the whole list for this dog.
                        for (int h = 0; h < dog_safe_places.length(); h++) {
                            JSONObject dog_safe_place = (JSONObject) dog_safe_places.get(h);
                            SafePlace sp = new SafePlace(dog_safe_place);
                            safePlaces.add(sp);
                        }

                        // The slug read from the response, not the one requested, picks which dog
                        // the associations are written for.
                        updateSafePlacesOnDb(dogSlug, safePlaces);
                    } catch (Exception jsone) {
                        jsone.printStackTrace();
                        logi("Requested safe place JsonException:" + jsone.getMessage());
                    }
                    break;
            }
        }

        @Override
        public void onTaskError(int requestId, ServiceResponse error) {
            switch (requestId) {
                case 34:
                    logi("Requested user dashboard failed errorCode:" + error.get_errorCode() + " msg:" + error.get_message());

                    // Cleared on failure as well; otherwise every later fetchUserDashboard would
                    // return early.
                    pendingFetchDashboard = false;

                    Bundle bundle = new Bundle();
                    bundle.putInt("error", error.get_errorCode());
                    bundle.putString("message", error.get_message());
                    notifyListeners("tordevik.com.android.FETCH_USER_DASHBOARD_FAILURE_NOTIFICATION", bundle);
                    break;
                case 82:
                    // Safe place failures are only logged, with no broadcast and no retry.
                    logi("Requested safe place list failed slug:" + error.get_extras() + " errorCode:" + error.get_errorCode() + " msg:" + error.get_message());
                    break;
            }
        }
    };

    /**
     * Uses the stored email as the crash reporting user id; nothing is set when it is null.
     */
    private void registerCrashlyticsUser() {
        String userName = AppSharedPreferences.getUserEmail(context);
        AppSharedPreferences.getUserID(context);

        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        if (userName != null) {
            firebaseCrashlytics.setUserId(userName);
        }
    }

    public String getAccessToken() {
        if (accessToken == null || accessToken.equals("")) {
            accessToken = AppSharedPreferences.getAccessToken(context);
        }

        return accessToken;
    }

    /**
     * Calls getAccessToken to load the token into the field, then tests the field: null or ""
     * gives false.
     */
    public boolean hasAccessToken() {
        getAccessToken();

        if (accessToken != null && !accessToken.equals("")) {
            return true;
        }

        return false;
    }

    /**
     * Needs a token, and a second call while the timer exists does nothing. A delay of 0 runs the
     * first download at once and then one every period. Each tick starts its own thread, so a slow
     * download never holds up the timer thread.
     */
    public void startFwListDownloader() {
        if (!hasAccessToken()) {
            return;
        }

        if (fwListDownloaderTimer != null) {
            logi("Attempt to start fw list downloader but already started");
            return;
        }

        logi("Start fw list downloader timer");
        fwListDownloaderTimer = new Timer();
        fwListDownloaderTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                logi("Start fw list downloader runnable after " + FW_LIST_DOWNLOADER_PERIOD + "ms");
                new Thread(new FirmwareListDownloaderRunnable(context)).start();
            }
        }, 0, FW_LIST_DOWNLOADER_PERIOD);
    }

    /**
     * Cancelling and nulling the timer lets a later startFwListDownloader create a new one.
     */
    public void stopFwListDownloader() {
        if (fwListDownloaderTimer != null) {
            logi("Stop fw list downloader timer");
            fwListDownloaderTimer.cancel();
            fwListDownloaderTimer = null;
        }
    }

    /**
     * Returns this so calls can be chained, as in
     * getInstance(ctx).setApplication(app).fetchUserDashboard(true).
     */
    public DataManager setApplication(Application app) {
        this.application = app;
        return this;
    }

    public void fetchUserDashboard(boolean checkExceptionFix) {
        logi("fetchUserDashboard(checkException: " + checkExceptionFix + ")");

        // Passes the stored application, so a prior setApplication value is kept rather than
        // replaced.
        fetchUserDashboard(checkExceptionFix, application);

        // Runs even when the fetch above returned early for lack of a token or a pending request.
        if (application != null) {
            IntercomUtils.initIntercom(context, application);
        }

        if (!checkExceptionFix) {
            IntercomUtils.makeIntercomVisible();
        }
    }

    public void fetchUserDashboard(boolean checkExceptionFix, Application app) {
        // Returns without a token or while a request is pending, and the flags are only written
        // when a request is actually sent, so a skipped call's checkException value is lost.
        if (!hasAccessToken() || pendingFetchDashboard) {
            return;
        }

        checkException = checkExceptionFix;
        application = app;

        pendingFetchDashboard = true;

        logi("Requested user dashboard for the user logged, checkException:" + checkException);

        Api.get(context).getUserDashboardInfo(accessToken, apiListener, 34);
    }

    /**
     * Runs on AsyncTask's shared executor in three passes: delete stored dogs whose slug is absent
     * from the list, update or insert each listed dog, then decide per dog whether to refetch safe
     * places. An empty list deletes every stored dog.
     */
    public void updateUserDashboardOnDb(ArrayList<UserDogRelation> userDogRelations) {
        logi("updateUserDashboardOnDb()");

        AsyncTask.execute(() -> {
            ArrayList<DogEntity> dogDbEntities = (ArrayList<DogEntity>) db.dogDao().getAll();

            // Remove from db the dogs that the user has removed
            for (DogEntity dogEntity : dogDbEntities) {
                boolean find = false;
                for (UserDogRelation userDogRelation : userDogRelations) {
                    // Every relation must carry a dog with a slug; this comparison runs for each
                    // stored dog against each relation.
                    if (userDogRelation.get_dog().get_slug().equals(dogEntity.slug)) {
                        find = true;
                        break;
                    }
                }

                if (!find) {
                    logi("Remove dog from db name:" + dogEntity.name + " slug:" + dogEntity.slug);
                    db.dogDao().delete(dogEntity);
                }
            }

            for (UserDogRelation userDogRelation : userDogRelations) {
                Dog dog = userDogRelation.get_dog();

                // The relation status is copied onto the dog before toEntity so the status is
                // saved with the row.
                dog.set_relation_status(userDogRelation.get_status());

                DogEntity dbDog = db.dogDao().findBySlug(dog.get_slug());

                // The new entity takes the stored primary key, so update rewrites that row instead
                // of adding a second one for the same slug.
                if (dbDog != null && dbDog.id > 0) {
                    DogEntity dogDb = dog.toEntity();
                    dogDb.id = dbDog.id;
                    logi("Update dog in db name:" + dogDb.name + " slug:" + dogDb.slug);
                    db.dogDao().update(dogDb);
                } else {
                    logi("Insert new dog in db name:" + dog.get_name() + " slug:" + dog.get_slug());
                    db.dogDao().insert(dog.toEntity());
                }

                String hwVers = dog.get_device_hardware_version();
                // Safe place syncing applies only to the two listed hardware versions; other
                // versions, and a null version, skip it.
                if (hwVers == null || (!hwVers.equals("fitbarkv3") && !hwVers.equals("fitbarkv4"))) {
                    continue;
                }

                // dbDog was read before this iteration's write, so null here means the dog was
                // just inserted and has no safe places stored yet.
                if (dbDog == null) {
                    logi("Update needed - New DogEntity name:" + dog.get_name() + " slug:" + dog.get_slug());
                    requestSafePlaceList(dog.get_slug());
                } else {
                    Date oldSafePlaceUpdatedDate = Utils.getDateFromString(dbDog.safePlaceUpdateAt);
                    Date safePlaceUpdatedDate = Utils.getDateFromString(dog.get_safe_place_updated_at());

                    Long deltaTime = null;
                    if (oldSafePlaceUpdatedDate != null && safePlaceUpdatedDate != null) {
                        deltaTime = safePlaceUpdatedDate.getTime() - oldSafePlaceUpdatedDate.getTime();
                    }

                    // Refetch when the stored date is missing or unparseable, or when both exist and
                    // differ. Example: stored 1000 ms and server 5000 ms give delta 4000, so a
                    // request goes out; equal dates give 0 and no request; a stored date with the
                    // server date missing leaves delta null and no request.
                    if (oldSafePlaceUpdatedDate == null || (deltaTime != null && deltaTime != 0)) {
                        logi("Update safe places requested! dogSlug:" + dog.get_slug() + " oldSafePlaceUpdatedDate:" + (oldSafePlaceUpdatedDate != null ? oldSafePlaceUpdatedDate.getTime() / 1000 : "null") + " safePlaceUpdatedDate:" + (safePlaceUpdatedDate != null ? safePlaceUpdatedDate.getTime() / 1000 : "null") + " deltaTime:" + (deltaTime != null ? deltaTime.toString() : "null"));
                        requestSafePlaceList(dog.get_slug());
                    } else {
                        logi("Update safe places NOT requested! dogSlug:" + dog.get_slug() + " oldSafePlaceUpdatedDate:" + (oldSafePlaceUpdatedDate != null ? oldSafePlaceUpdatedDate.getTime() / 1000 : "null") + " safePlaceUpdatedDate:" + (safePlaceUpdatedDate != null ? safePlaceUpdatedDate.getTime() / 1000 : "null") + " deltaTime:" + (deltaTime != null ? deltaTime.toString() : "null"));
                    }
                }
            }
        });
    }

    /**
     * Uses the cached token field directly; the answer arrives in the listener's branch for id 82.
     */
    private void requestSafePlaceList(String dogSlug) {
        logi("Request safe place list dogSlug:" + dogSlug);

        Api.get(context).getSafePlacesForDog(accessToken, dogSlug, apiListener, 82);
    }

    /**
     * For each place, updates the stored row or inserts a new one, then adds the dog link if it is
     * missing. Links to places absent from this list are not removed here, and an empty list
     * writes nothing.
     */
    public void updateSafePlacesOnDb(String dogSlug, ArrayList<SafePlace> safePlaces) {
        AsyncTask.execute(() -> {
            for (SafePlace safePlace : safePlaces) {
                SafePlaceEntity safePlaceDb = db.safePlaceDao().findBySlug(safePlace.getSlug());
                SafePlaceDogEntity safePlaceDogDb = db.safePlaceDogDao().findByDogSlugAndSafePlaceSlug(dogSlug, safePlace.getSlug());

                // Only an id above 0 counts as an existing row; a row found with id 0 falls
                // through to the insert branch.
                if (safePlaceDb != null && safePlaceDb.id > 0) {
                    logi("Update safePlace to db name:" + safePlace.getName());
                    SafePlaceEntity safePlaceEntity = SafePlaceEntity.fromSafePlaceToEntity(safePlace);
                    safePlaceEntity.id = safePlaceDb.id;

                    db.safePlaceDao().update(safePlaceEntity);

                    // Checked after the place row is written, using the link lookup made before
                    // it, so a link is inserted at most once per place per call.
                    if (safePlaceDogDb == null || safePlaceDogDb.id == 0) {
                        logi("New dog->safe_place association dogSlug:" + dogSlug + " safePlaceName:" + safePlace.getName());
                        SafePlaceDogEntity entity = new SafePlaceDogEntity(dogSlug, safePlace.getSlug());
                        db.safePlaceDogDao().insert(entity);
                    }
                } else {
                    logi("Insert safePlace to db name:" + safePlace.getName());
                    db.safePlaceDao().insert(SafePlaceEntity.fromSafePlaceToEntity(safePlace));

                    if (safePlaceDogDb == null || safePlaceDogDb.id == 0) {
                        logi("New dog->safe_place association dogSlug:" + dogSlug + " safePlaceName:" + safePlace.getName());
                        SafePlaceDogEntity entity = new SafePlaceDogEntity(dogSlug, safePlace.getSlug());
                        db.safePlaceDogDao().insert(entity);
                    }
                }
            }
        });
    }

    /**
     * Maybe and LiveData results run their query when subscribed or observed, not when this method
     * is called.
     */
    public Maybe<List<DogEntity>> getDogListBySafePlaceSlug(String safePlaceSlug) {
        return db.dogDao().getDogsBySafePlaceSlug(safePlaceSlug);
    }

    public Maybe<List<DogEntity>> getOwnedDogListByHwVersion(String hwVers) {
        return db.dogDao().getOwnedDogsByHw(hwVers);
    }

    public Maybe<List<DogEntity>> getOwnedDogListByHwVersions(String[] hwVers) {
        return db.dogDao().getOwnedDogsByHws(hwVers);
    }

    public LiveData<List<SafePlaceEntity>> getUserSafePlaces() {
        return db.safePlaceDao().getSafePlaces();
    }

    public LiveData<SafePlaceEntity> getSafePlaceBySlug(String slug) {
        return db.safePlaceDao().findBySlugLive(slug);
    }

    public Maybe<DogEntity> getDog(String dogSlug) {
        return db.dogDao().getDogBySlug(dogSlug);
    }

    /**
     * Queries at once on the calling thread, unlike getDog, which returns a Maybe.
     */
    public DogEntity getDogBySlug(String dogSlug) {
        return db.dogDao().findBySlug(dogSlug);
    }

    public DogEntity getDogByDeviceId(String deviceId) {
        return db.dogDao().getDogByDeviceId(deviceId);
    }

    /**
     * Synchronous counterpart of getDogSafePlacesAsync; runs the query on the caller's thread.
     */
    public List<SafePlaceEntity> getDogSafePlaces(String dogSlug) {
        return db.safePlaceDao().getSafePlacesByDogSlug(dogSlug);
    }

    public Maybe<List<SafePlaceEntity>> getDogSafePlacesAsync(String dogSlug) {
        return db.safePlaceDao().getSafePlacesByDogSlugAsync(dogSlug);
    }

    /**
     * Reads the stored row by slug on a background thread and saves it with only bluetoothId
     * changed.
     */
    public void updateDogBluetoothId(Dog dog, String bluetoothId) {
        AsyncTask.execute(() -> {
            DogEntity dbDog = db.dogDao().findBySlug(dog.get_slug());
            dbDog.bluetoothId = bluetoothId;

            db.dogDao().update(dbDog);
        });
    }

    /**
     * The entity is written as given, so its id must match the stored row for the update to hit
     * it.
     */
    public void updateDog(DogEntity dog) {
        AsyncTask.execute(() -> {
            db.dogDao().update(dog);
        });
    }

    /**
     * Copies the stored primary key onto the new entity so the update targets the existing row.
     */
    public void updateSafePlace(SafePlace safePlace) {
        AsyncTask.execute(() -> {
            SafePlaceEntity dbSafePlace = db.safePlaceDao().findBySlug(safePlace.getSlug());
            SafePlaceEntity safePlaceEntity = SafePlaceEntity.fromSafePlaceToEntity(safePlace);
            safePlaceEntity.id = dbSafePlace.id;

            db.safePlaceDao().update(safePlaceEntity);
        });
    }

    /**
     * Looks the row up by slug first because delete works on the entity, not on the slug.
     */
    public void deleteSafePlace(String safePlaceSlug) {
        AsyncTask.execute(() -> {
            SafePlaceEntity dbSafePlace = db.safePlaceDao().findBySlug(safePlaceSlug);
            db.safePlaceDao().delete(dbSafePlace);
        });
    }

    /**
     * Replaces all links of the safe place: deletes every existing one, then inserts one per dog
     * slug; an empty list leaves the place with no dogs.
     */
    public void updateSafePlaceDogAssociations(String safePlaceSlug, ArrayList<String> dogSlugs) {
        AsyncTask.execute(() -> {
            db.safePlaceDogDao().deleteAllAssociationOfSafePlace(safePlaceSlug);

            if (dogSlugs.size() == 0) {
                return;
            }

            ArrayList<SafePlaceDogEntity> entities = new ArrayList<>();
            for (String dogSlug : dogSlugs) {
                entities.add(new SafePlaceDogEntity(dogSlug, safePlaceSlug));
            }

            db.safePlaceDogDao().insertAll(entities);
        });
    }

    public LiveData<DogEntity> watchDog(String dogSlug) {
        return db.dogDao().findBySlugLive(dogSlug);
    }

    /**
     * Resets the in-memory flags, stops the firmware timer (so the next sign-in starts it afresh)
     * and clears all tables asynchronously; pendingFetchDashboard and the application are left as
     * they are.
     */
    public void clean() {
        cleanDb();
        stopFwListDownloader();

        accessToken = null;
        checkException = false;
        setupMode = false;
    }

    public void cleanDb() {
        // clearAllTables runs off the calling thread, so reads right after clean() may still see
        // old rows.
        AsyncTask.execute(() -> {
            db.clearAllTables();
        });
    }

    /**
     * Read when a dashboard response arrives, so changing it between fetch and response changes
     * how that response is handled.
     */
    public void setSetupMode(boolean setupMode) {
        this.setupMode = setupMode;
    }

    public boolean isSetupMode() {
        return setupMode;
    }

    /**
     * Sends every message through Utils.logi under this class's tag.
     */
    private void logi(String msg) {
        Utils.logi(context, DataManager.TAG, msg);
    }

    /**
     * Accepts either the full response or the inner dashboard object, unwrapping "user_dashboard"
     * when present. getString throws JSONException for a missing slug, id or username, so nothing
     * is saved in that case and the exception reaches the caller.
     */
    public boolean refreshPreferences(JSONObject user_obj) throws JSONException {
        if (user_obj.has("user_dashboard")) {
            user_obj = user_obj.getJSONObject("user_dashboard");
        }

        String newUserSlug = user_obj.getString("slug");
        String newUserId = user_obj.getString("id");
        String newUsername = user_obj.getString("username");

        boolean userChanged = false;
        if (newUserSlug != null && newUserId != null && newUsername != null) {
            // Read before the new username is written so the two can be compared afterwards.
            String oldUsername = AppSharedPreferences.getUserEmail(context);

            // Save new user data
            AppSharedPreferences.setUserSlug(context, newUserSlug);
            AppSharedPreferences.setUserID(context, newUserId);
            AppSharedPreferences.setUserEmail(context, newUsername);

            if (!newUsername.equals(oldUsername)) {
                userChanged = true;
            }
        }

        return userChanged;
    }
}
