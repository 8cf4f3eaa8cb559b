/*
 * Shows the signed-in user's dogs in three tabs of a ViewFlipper and, from each dashboard
 * response, sets up the user's messaging and fitness services. onCreate shows a blocking progress
 * dialog. onCreateView binds the views and requests the dashboard under request code 34.
 * onTaskCompleted caches and parses that response, sorts the dog relations into three lists by
 * status and feeds them to list adapters. It then saves the user ID and may register Intercom, GCM
 * and PushApps, upload a debug log and start a Google Fit client. onResume repeats the request
 * after the app returns from the background or a refresh is flagged, and the GCM registration ID
 * is cached with the app's version code and retried with a growing delay when registration fails.
 */
package tordevik.com.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.groboot.pushapps.PushAppsRegistrationInterface;
import com.groboot.pushapps.PushManager;

import tordevik.com.android.R;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.adapters.DogListAdapter;
import tordevik.com.android.asynctask.GoogleFitAsyncTask;
import tordevik.com.android.asynctask.UploadLogAsyncTask;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.deserializers.DeserializerForDog;
import tordevik.com.android.deserializers.DeserializerForListOfUserDogRelation;
import tordevik.com.android.deserializers.DeserializerForUserDogRelation;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.UserDogRelation;
import tordevik.com.android.receivers.Alarm;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.HMAC;
import tordevik.com.android.utils.Utils;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives API results through AsyncTaskCompleteListener, told apart by request code, and taps on
 * the three tab labels and the menu icon through View.OnClickListener.
 */
public class HomePackFragment extends Fragment implements AsyncTaskCompleteListener, View.OnClickListener {

    private ListView ownDogListView, followedDogListView, vetDogListView;
    /**
     * These fields live on the fragment rather than the view, so the lists keep their entries when
     * the view is rebuilt; the adapters are created over these same list objects.
     */
    private ArrayList<UserDogRelation> ownDogsList = new ArrayList<UserDogRelation>();
    private ArrayList<UserDogRelation> followedDogList = new ArrayList<UserDogRelation>();
    private ArrayList<UserDogRelation> vetDogList = new ArrayList<UserDogRelation>();
    private ProgressDialog progressDialog;
    private int width, height;
    private ScrollView expanded_menu;
    private TextView userNameTV, loadingBar;
    private ViewFlipper viewFlipper;
    private TextView myDogsTabTV, followedDogsTabTV, vetTabTV;
    static final String TAG = HomePackFragment.class.getSimpleName();
    private GoogleCloudMessaging gcm;
    private RelativeLayout header;
    private ImageView expanded_iv;
    private LinearLayout bgShadow, label_holder;
    private LinearLayout trans_layout;
    private boolean showDiscoveryFeature;
    /**
     * Created only when the cached external service name matches this device's Google Fit entry;
     * otherwise it stays null, which onDestroy checks.
     */
    private GoogleApiClient mApiClient;
    /**
     * Written both on the main thread and inside the background registration task.
     */
    private String regId;
    /**
     * Delays in seconds: the first retry waits 300 s and the delay doubles while it is below 3000
     * s.
     */
    private int retryTime = 5 * 60, MAX_RETRY = 50 * 60;
    /**
     * Set from the dashboard response and read later by registerPushAppsNotifications, so that
     * method must run after the response is parsed.
     */
    private int user_id;
    public static HomePackFragment newInstance() {
        HomePackFragment fragment = new HomePackFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The dialog is shown before any view exists and is dismissed by the first dashboard
        // response or by any error callback.
        createProgressDialog();
        progressDialog.show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_home_pack, container, false);
        // Only the screen height is passed on, to each DogListAdapter.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        header = (RelativeLayout) view.findViewById(R.id.header);
        header.setVisibility(View.GONE);

        viewFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);
        viewFlipper.setAnimateFirstView(true);
        loadingBar = (TextView) view.findViewById(R.id.loading_bar);
        ownDogListView = (ListView) view.findViewById(R.id.dog_list_view);
        followedDogListView = (ListView) view.findViewById(R.id.dog_list_view_followed);
        vetDogListView = (ListView) view.findViewById(R.id.dog_list_view_vet);
        expanded_menu = (ScrollView) view.findViewById(R.id.expanded_menu);
        bgShadow = (LinearLayout) view.findViewById(R.id.trans_layout2);
        expanded_iv = (ImageView) view.findViewById(R.id.menu_iv);
        label_holder = (LinearLayout) view.findViewById(R.id.label_holder);
        myDogsTabTV = (TextView) view.findViewById(R.id.my_dogs_tv);
        followedDogsTabTV = (TextView) view.findViewById(R.id.followed_dogs_tv);
        vetTabTV = (TextView) view.findViewById(R.id.vet_dogs_tv);

        myDogsTabTV.setOnClickListener(this);
        followedDogsTabTV.setOnClickListener(this);
        vetTabTV.setOnClickListener(this);
        expanded_iv.setOnClickListener(this);

        // clearDogsList returns true only when some list already holds entries, as when the view
        // is rebuilt while the fragment instance survives. In that case adapters are attached at
        // once so the old data shows until the new response arrives; a fresh fragment gets its
        // adapters in onTaskCompleted instead.
        if (clearDogsList()) {
            DogListAdapter adapter = new DogListAdapter(ownDogsList, height, "owned_dog", getActivity());
            ownDogListView.setAdapter(adapter);
            DogListAdapter followedDogAdapter = new DogListAdapter(followedDogList, height, "followed_dog", getActivity());
            followedDogListView.setAdapter(followedDogAdapter);
            DogListAdapter vetDogAdapter = new DogListAdapter(vetDogList, height, "vet_dog", getActivity());
            vetDogListView.setAdapter(vetDogAdapter);
        }

        // Used to refresh user information from server
        Api.get(getActivity()).getUserDashboardInfo(AppSharedPreferences.getAccessToken(getActivity()), this,
                34);

        // Starts with the first tab in the heavy face, matching the flipper's first child.
        setFonts();

        // A new Alarm is set every time the view is created.
        Alarm alarm = new Alarm();
        alarm.setAlarm(getActivity());

        initializeControls(view);

        ((HomePackActivity) getActivity()).setTitleText(getString(R.string.home_pack_title));

        Utils.trackScreen(FBApplication.get(), "Home Pack");

        return view;

    }

    private void setFonts() {

        myDogsTabTV.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        followedDogsTabTV.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_med));
        vetTabTV.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_med));
    }

    /**
     * Resets all three labels to the medium face and then makes the selected one heavy; an index
     * outside 0 to 2 leaves all three medium.
     */
    private void setFonts(int tabIndex) {

        myDogsTabTV.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_med));
        followedDogsTabTV.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_med));
        vetTabTV.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_med));

        switch (tabIndex) {

            case 0:
                myDogsTabTV.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
                break;

            case 1:
                followedDogsTabTV.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
                break;

            case 2:
                vetTabTV.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
                break;

        }
    }

    private void initializeControls(View view) {

    }

    @Override
    public void onResume() {
        super.onResume();
        FBApplication myApp = (FBApplication) getActivity().getApplication();
        // Clears the stored current dog name each time this page resumes.
        AppSharedPreferences.setCurrentDogName(getContext(), "");
        if (myApp.wasInBackground || myApp.needRefresh) {
            myApp.needRefresh = false;
            // Skips the refresh while the initial blocking dialog is still up, because that first
            // request is still pending; the loading bar started here is hidden at the end of
            // onTaskCompleted.
            if (progressDialog != null && !progressDialog.isShowing()) {

                loadingBar.setVisibility(View.VISIBLE);
                loadingBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_to_right));
                Api.get(getContext()).getUserDashboardInfo(AppSharedPreferences.getAccessToken(getContext()), this,
                        34);
            }
        }

    }

    /**
     * The activity manages one Google Fit client per id: this page gives its client up, so that the
     * next pack page (the drawer's Home Pack) can manage its own.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mApiClient != null) {
            mApiClient.stopAutoManage(getActivity());
        }
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode) {
            case 34:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Captured before the lists are emptied below. True means a list already held
                // entries, so this response refreshes a filled screen and the existing adapters
                // are notified instead of replaced.
                boolean isRefresh = clearDogsList();
                ServiceResponse response = (ServiceResponse) result.get(0);
                JSONObject extras = (JSONObject) response.get_extras();
                try {
                    // The raw extras are cached before any parsing, so the file is written even if
                    // a later step throws.
                    CacheFileUtils.writeToFile("userInfo", extras.toString());
                    String serviceName = CacheFileUtils.getExternalServiceName();
                    String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                    JSONObject user_obj = extras.getJSONObject("user_dashboard");
                    // Each feature other than DISCOVERY calls enableDiscovery(false) until
                    // DISCOVERY is met, which calls enableDiscovery(true) and stops. For ["A",
                    // "DISCOVERY"] the calls are false and then true; with no DISCOVERY entry the
                    // last call is false, and a missing or empty array makes no call.
                    if(extras.has("supported_features")){
                        JSONArray supportedArray = extras.getJSONArray("supported_features");
                        for (int i= 0; i< supportedArray.length(); i++){
                            String feature = (String) supportedArray.get(i);
                            if (feature.equals("DISCOVERY")){
                                enableDiscovery(true);
                                break;
                            } else{
                                enableDiscovery(false);
                            }
                        }
                    }
                    user_id = user_obj.getInt("id");
                    String name = user_obj.getString("name");
                    ((HomePackActivity) getActivity()).showProfilePic(user_id, name);
                    JSONArray relations_array = user_obj.getJSONArray("relations");
                    // Gson gets custom deserializers for the relation list, single relations and
                    // Dog before parsing the relations array.
                    GsonBuilder gson_builder = new GsonBuilder();
                    ArrayList<UserDogRelation> _userDogRelations = new ArrayList<>();
                    gson_builder.registerTypeAdapter(_userDogRelations.getClass(), new DeserializerForListOfUserDogRelation());
                    gson_builder.registerTypeAdapter(UserDogRelation.class, new DeserializerForUserDogRelation());
                    gson_builder.registerTypeAdapter(Dog.class, new DeserializerForDog());
                    Gson gson = gson_builder.create();
                    ArrayList<UserDogRelation> arrayList = gson.fromJson(relations_array.toString(), new TypeToken<ArrayList<UserDogRelation>>() {
                    }.getType());
                    ownDogsList.clear();
                    followedDogList.clear();
                    vetDogList.clear();
                    // Status is matched case-insensitively: OWNER goes to the own list, FRIEND or
                    // FOLLOWER to the followed list, and any other status to the vet list.
                    for (UserDogRelation dogRelation : arrayList) {
                        if (dogRelation.get_status().equalsIgnoreCase("OWNER")) {
                            if (isRefresh) {
                                replaceDogRelation(ownDogsList, dogRelation);
                            } else {
                                ownDogsList.add(dogRelation);
                            }
                        } else if (dogRelation.get_status().equalsIgnoreCase("FRIEND")
                                || dogRelation.get_status().equalsIgnoreCase("FOLLOWER")) {
                            if (isRefresh) {
                                replaceDogRelation(followedDogList, dogRelation);
                            } else {
                                followedDogList.add(dogRelation);
                            }
                        } else {
                            if (isRefresh) {
                                replaceDogRelation(vetDogList, dogRelation);
                            } else {
                                vetDogList.add(dogRelation);
                            }
                        }
                    }
                    // The vet tab is only ever made visible here and is never hidden again by this
                    // code.
                    if(vetDogList.size() > 0){
                        vetTabTV.setVisibility(View.VISIBLE);
                    }
                    // On first load new adapters are built over the three lists; on refresh the
                    // adapters already on the ListViews are cast to DogListAdapter and told the
                    // data changed.
                    if (!isRefresh) {
                        DogListAdapter adapter = new DogListAdapter(ownDogsList, height, "owned_dog", getActivity());
                        ownDogListView.setAdapter(adapter);
                        DogListAdapter followedDogAdapter = new DogListAdapter(followedDogList, height, "followed_dog", getActivity());
                        followedDogListView.setAdapter(followedDogAdapter);
                        DogListAdapter vetDogAdapter = new DogListAdapter(vetDogList, height, "vet_dog", getActivity());
                        vetDogListView.setAdapter(vetDogAdapter);
                    } else {
                        ((DogListAdapter) ownDogListView.getAdapter()).notifyDataSetChanged();
                        ((DogListAdapter) followedDogListView.getAdapter()).notifyDataSetChanged();
                        ((DogListAdapter) vetDogListView.getAdapter()).notifyDataSetChanged();
                    }
                    // Saved as a string before registerIntercom runs, because that method reads
                    // the user ID back from preferences.
                    AppSharedPreferences.setUserID(getActivity(), user_id + "");
                        // When Constants.isFalseLogin is set, both Intercom and PushApps
                        // registration are skipped.
                        if (!Constants.isFalseLogin) {
                                registerIntercom();
                                registerPushAppsNotifications();
                            }
                    // The log upload runs only when the key is present and true.
                    if (extras.has("debug_log_required")) {
                        if (extras.getBoolean("debug_log_required")) {
                            UploadLogAsyncTask upload = new UploadLogAsyncTask(AppSharedPreferences.getAccessToken(getContext()));
                            upload.execute();
                        }
                    }
                    // Google Fit starts only when the cached service name equals "google_fit_"
                    // followed by this device's ANDROID_ID. Its own failures are caught here so
                    // they don't reach the outer handler.
                    if (serviceName != null) {
                        if (serviceName.equals("google_fit_" + android_id)) {
                            try {
                                initailizeGoogleClient();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any JSON, cast or parsing failure lands here and skips every later step in
                    // the block, but the loading bar below is still hidden.
                    e.printStackTrace();
                }
                if (loadingBar.getVisibility() == View.VISIBLE) {
                    loadingBar.clearAnimation();
                    loadingBar.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Not cancelable, so the user waits until onTaskCompleted or onTaskError dismisses it.
     */
    public void createProgressDialog() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait while loading your dog's information");
    }

    /**
     * Builds a client for the Fitness History API with the activity-read scope. enableAutoManage
     * ties its connection to the activity's lifecycle under client id 0, so no explicit connect()
     * call is needed. onDestroy ends that management.
     */
    private void initailizeGoogleClient() {
        mApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(Fitness.HISTORY_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.read"))
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                Log.i(TAG, "Connected!!!");
                                // Google Fit is connected, log steps
                                GoogleFitAsyncTask asyncTask = new GoogleFitAsyncTask(mApiClient);
                                // Pull last sync date from SharedPreferences
                                String today = AppSharedPreferences.getGoogleFitLastSync(getContext());
                                // A non-empty stored last-sync value is passed to the task as its
                                // argument; an empty one runs the task with no arguments.
                                if (!today.equals("")) {
                                    asyncTask.execute(today);
                                } else {
                                    asyncTask.execute();
                                }
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                                // Only the network-lost and service-disconnected causes are
                                // logged; any other cause is ignored.
                                if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                    Log.i(TAG, "Connection lost.  Cause: Network Lost.");
                                } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                    Log.i(TAG, "Connection lost.  Reason: Service Disconnected");
                                }
                            }
                        }
                )
                .enableAutoManage(getActivity(), 0, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.i(TAG, "Google Play services connection failed. Cause: " +
                                result.toString());
                    }
                })
                .build();
    }

    /**
     * Searches by id and swaps the match in place, otherwise appends. For [A(id 1), B(id 2)], a
     * new B with id 2 gives [A, newB], while a C with id 3 gives [A, B, C].
     */
    private void replaceDogRelation(ArrayList<UserDogRelation> dogsList, UserDogRelation dogRelation) {
        for (int i = 0; i < dogsList.size(); i++) {
            UserDogRelation relation = dogsList.get(i);
            if (relation.get_id() == dogRelation.get_id()) {
                dogsList.remove(i);
                dogsList.add(i, dogRelation);
                return;
            }
        }
        dogsList.add(dogRelation);
    }

    /**
     * Returns true when any of the three lists has entries. The clear calls run only when all
     * three are already empty, so this never removes entries.
     */
    private boolean clearDogsList() {
        boolean hasDogs;
        if (ownDogsList.size() > 0 || followedDogList.size() > 0 || vetDogList.size() > 0) {
            hasDogs = true;
        } else {
            hasDogs = false;
            ownDogsList.clear();
            followedDogList.clear();
            vetDogList.clear();
        }
        return hasDogs;
    }

    /**
     * The show flag is forwarded to the hosting HomePackActivity, which this fragment assumes is
     * its activity.
     */
    private void enableDiscovery(boolean show){
        showDiscoveryFeature = true;
        ((HomePackActivity) getActivity()).showDiscovery(show);
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        // The toast appears only for the dashboard request, but the dialog is dismissed on an
        // error for any request code.
        if (requestCode == 34) {
            Toast.makeText(getContext(), "Unable to get user Information. Please try again", Toast.LENGTH_SHORT).show();
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Each tab label maps to the flipper child of the same index (0 own, 1 followed, 2 vet),
        // and a tap on the tab already shown does nothing.
        switch (view.getId()) {
            case R.id.my_dogs_tv:

                if (viewFlipper.getDisplayedChild() != 0) {
                    followedDogsTabTV.setTextColor(Color.parseColor("#848484"));
                    vetTabTV.setTextColor(Color.parseColor("#848484"));
                    myDogsTabTV.setTextColor(Color.parseColor("#30CDD7"));
                    setFonts(0);
                    // Moving to tab 0 slides in from the left; moving to tab 1 or 2 always slides
                    // in from the right, whichever tab was shown before.
                    viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_left);
                    viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_right);
                    viewFlipper.setDisplayedChild(0);
                }
                break;
            case R.id.followed_dogs_tv:
                if (viewFlipper.getDisplayedChild() != 1) {
                    myDogsTabTV.setTextColor(Color.parseColor("#848484"));
                    vetTabTV.setTextColor(Color.parseColor("#848484"));
                    followedDogsTabTV.setTextColor(Color.parseColor("#30CDD7"));
                    setFonts(1);
                    viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_right);
                    viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_left);
                    viewFlipper.setDisplayedChild(1);
                }
                break;
            case R.id.vet_dogs_tv:
                if (viewFlipper.getDisplayedChild() != 2) {
                    myDogsTabTV.setTextColor(Color.parseColor("#848484"));
                    followedDogsTabTV.setTextColor(Color.parseColor("#848484"));
                    vetTabTV.setTextColor(Color.parseColor("#30CDD7"));
                    setFonts(2);
                    viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_right);
                    viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_left);
                    viewFlipper.setDisplayedChild(2);
                }
                break;

        }
    }

    private void registerIntercom(){
        String userID = AppSharedPreferences.getUserID(getContext());
        Log.e(TAG, "INTERCOM -- UserID"+userID);
        // On the first login only, Intercom is reset to drop any previously identified user, and
        // the flag is cleared so this happens once.
        if(AppSharedPreferences.isFirstTime(getContext())){
            AppSharedPreferences.setIsFirstTime(getContext(), false);
            Log.v(TAG, "Intercom reset since first login");
            // Reset Intercom to log out current user
            Intercom.client().reset();
        }
        Log.v(TAG, "Before set secure mode enable "+userID);
        // Secure mode receives an HMAC-SHA256 of the user ID, keyed with a constant from
        // Constants, before the user is registered with the same ID.
        Intercom.client().setSecureMode(HMAC.getHMAC_SHA256(Constants.INTERCOM_SECURE_SECRET, userID), userID);
        Intercom.client().registerIdentifiedUser(new Registration().withUserId(userID));
        Log.v(TAG, "after register Identified user");
        // GCM setup depends on Play Services: a cached, still-valid registration ID is sent
        // straight to Intercom and to the server (request code 60), while an empty one triggers
        // background registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(getContext());
            regId = getRegistrationId(getContext());
            if (regId.isEmpty()) {
                registerInBackground();
            } else {
                sendRegistrationIdToBackend(regId);

                // Send RegistrationId to PushToken endpoint
                Api.get(getContext()).registerPushToken(AppSharedPreferences.getAccessToken(getContext()), regId, this,
                        60);
            }
        } else {
            Log.i("GCM_ISSUE", "No valid Google Play Services APK found :(");
        }
    }

    /**
     * Configures the PushApps manager with a custom ID built from user_id, so for user_id 42 it is
     * "user42". The registration listener is attached before PushManager.init, so callbacks raised
     * during init reach it.
     */
    private void registerPushAppsNotifications() {
        final PushManager mPushManager = PushManager.getInstance(getContext());
        mPushManager.setDeviceIDType(2);
        mPushManager.setCustomId("user" + user_id);
        Log.w(TAG, "registered device ID " + mPushManager.getDeviceId());
        Log.w(TAG, "registered registration ID "+mPushManager.getDeviceRegistrationId());
        mPushManager.registerForRegistrationEvents(new PushAppsRegistrationInterface() {
            @Override
            public void onRegistered(Context context, String s) {
                Log.e(TAG, "registered for PushApps " + s);
                Log.e(TAG, "registered device ID " + mPushManager.getDeviceId());
                Log.e(TAG, "registered registration ID " + mPushManager.getDeviceRegistrationId());
            }

            @Override
            public void onUnregistered(Context context, String s) {
                Log.e(TAG, "onUnregistered for PushApps " + s);
            }

            @Override
            public void onError(Context context, String s) {
                Log.e(TAG, "onError in PushApps registrations " + s);
            }
        });
        PushManager.init(getContext(), Constants.GCM_SENDER_ID, Constants.PUSHAPPS_API_TOKEN);
        mPushManager.setShouldStackNotifications(true);
        mPushManager.setNotificationIcon(R.drawable.bone_week);
        mPushManager.setIntentNameToLaunch("tordevik.com.android.activities.PushNotificationsActivity");
    }

    private void sendRegistrationIdToBackend(String regId) {
        Intercom.client().setupGCM(regId, R.drawable.bone_notification);
    }

    /**
     * Any result other than SUCCESS returns false, including cases the user could resolve, and no
     * resolution dialog is shown.
     */
    public boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns "" when no ID is stored or when the app's version code differs from the one saved
     * with the ID. An empty result tells the caller to register again.
     */
    private String getRegistrationId(Context context) {
        String registrationId = AppSharedPreferences.getGcmRegId(context);
        if (registrationId.isEmpty()) {
            Log.d("GCM_ISSUE", "Registration ID not found.");
            return "";
        }
        int registeredVersion = AppSharedPreferences.getAppVer(context);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.d("GCM_ISSUE", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads this package's own versionCode; a NameNotFoundException is rethrown as a
     * RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Runs on an AsyncTask worker thread. It registers with GCM, hands the ID to Intercom, caches
     * it with the version code and posts it to the server with request code 60.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getContext());
                    }

                    // A blocking network call; on an IOException none of the following steps run.
                    regId = gcm.register(Constants.GCM_SENDER_ID);
                    sendRegistrationIdToBackend(regId);

                    storeRegistrationId(getContext(), regId);

                    // Send RegistrationId to PushToken endpoint
                    Api.get(getContext()).registerPushToken(AppSharedPreferences.getAccessToken(getContext()), regId, HomePackFragment.this,
                            60);

                    Log.d("GCM_SUCCESS", "Current Device's Registration ID is: " + msg);

                } catch (IOException ex) {
                    Log.d("GCM_ISSUE", "Error :" + ex.getMessage());

                    // Retry on the main thread, backing off between attempts
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            registerInBackground();
                        }
                    }, retryTime * 1000L);
                    if (retryTime < MAX_RETRY) {
                        retryTime *= 2;
                    }
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the version code with the ID so getRegistrationId can reject the ID after an app
     * update.
     */
    private void storeRegistrationId(Context context, String regId) {
        int appVersion = getAppVersion(context);
        Log.i("GCM_SUCCESS", "Saving regId on app version " + appVersion);
        AppSharedPreferences.setGcmRegId(context, regId);
        AppSharedPreferences.setAppVersion(context, appVersion);
    }
}
