/*
 * Shows one dog's home dashboard: a pager of activity stats, a horizontal journal list and, for
 * some devices owned by the user, a location panel with maps. onCreate reads the dog slug from the
 * intent or the preferences and resolves it against the cached user info through
 * getUserDogRelation. It then wires the views in initializeControls, which also picks the GPS or
 * non-GPS layout in initializeContent, and fills them in setData. Journal posts load through
 * getJournalPosts, getV3JournalPosts and callJournalPosts, whose result goes to mJournalListener.
 * Local broadcast receivers are registered in onCreate and initializeContent, and a boolean flag
 * records each registration.
 */
package tordevik.com.android.activities;
import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import tordevik.com.android.R;
import tordevik.com.android.adapters.DogStatsAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.SimpleAsyncTaskCompleteListener;
import tordevik.com.android.components.CircularProgressView;
import tordevik.com.android.deserializers.DeserializerForDog;
import tordevik.com.android.deserializers.DeserializerForUserDogRelation;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.SafePlace;
import tordevik.com.android.models.UserDogRelation;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.JournalUtils;
import tordevik.com.android.utils.Utils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class DogHomeActivity extends FBActionBarActivity implements View.OnClickListener,
        AsyncTaskCompleteListener, OnMapReadyCallback {
    private ViewPager pager;
    private DogStatsAdapter adapter;
    /**
     * Whether the journal panel is hidden for this dog, read per slug from the preferences in
     * setData.
     */
    private boolean mHide;
    private ImageView rightArrowIV;
    private ImageView leftArrowIV;
    private RelativeLayout dogActivityLayout;
    private ProgressBar mProgressBar;
    private RelativeLayout mLocationLayout;
    private MapView mMapView;
    private TextView mLocationTv;
    private TextView mJournal2Tv;
    private LinearLayout mGpsIconsLayout;
    private ImageView mMapExpand;
    private TextView mEmptyJournalTv;
    /**
     * Selected dog slug
     */
    private String selectedDogSlug;

    /**
     * Async task handler
     */
    private Handler _pTaskHandler;

    /**
     * Background image view
     */
    private ImageView _nivBackground;

    /**
     * Settings image button
     */
    private ImageView _ivSettings;

    /**
     * User Dog relation
     */
    private UserDogRelation _userDogRelation;

    /**
     * Pick dog text view
     */
    private TextView _tvPickDog;

    /**
     * Sync status text view
     */
    private TextView mSyncTextView;
    /**
     * Sync icon image view
     */
    private ImageView syncIcon;
    /**
     * Main Layout for showing Dog's name
     */
    private LinearLayout mDogNameLayout;
    private ImageView mAddPost;
    private RelativeLayout slideHandleButton;
    /**
     * Filled from the cached user_dashboard JSON in getUserDogRelation, together with the user id,
     * email and full name below.
     */
    private String currentUserSlug;
    private String userName;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout _swipeRefreshView;
    private TextView mAddPostTv;
    private RelativeLayout mEmptyJournalView;
    private TextView mJournalTV;
    private RelativeLayout mLoadingLayout;
    private ImageView mJournalLoading;
    private ImageView mPostBall;
    private ImageView mPostPaw;
    private ImageView mPostDrop;
    private ImageView mPostBowl;
    /**
     * Starts as the intent extra, or an empty string when it is absent. getUserDogRelation
     * replaces it with the bluetooth id of the cached dog.
     */
    private String bluetoothId;
    private BluetoothAdapter mBluetoothAdapter;
    private RelativeLayout mLocationHandleLayout;
    /**
     * Holds this activity so it can be passed as a Context where code needs one, as when
     * LocalBroadcastManager instances are fetched.
     */
    private Activity self;
    private int currentUserId;
    private String currentUserEmail;
    /**
     * True only while callJournalPosts has found a journal cache and sent the incremental request.
     * Set to false when there is no cache.
     */
    private boolean loadingJournalPosts;
    /**
     * To store the screen height and width
     */
    private int width;
    private int height;
    /**
     * if true gps/location layout will be shown
     */
    private boolean gpsLayout;
    private RelativeLayout mShareLayout;
    private TextView mShare;
    /**
     * Records that _receiver was registered with the local broadcast manager in onCreate.
     */
    private boolean receiverRegistered;
    /**
     * Registered in onCreate with the filter from makeActivityIntentFilter.
     */
    private final BroadcastReceiver _receiver;
    /**
     * Access token copied from Constants in onCreate and sent with the safe-place and journal
     * requests.
     */
    private String mAccessToken;
    /**
     * True only while locationReceiver is registered. initializeContent reads it so that it
     * unregisters only a receiver it registered.
     */
    private boolean locationReceiverStarted;
    /**
     * safe place points list
     */
    private ArrayList<SafePlace> safePlaces;
    /**
     * dog's safe center point
     */
    private GeoPoint safeCenterPoint;
    /**
     * Listens for the LOCATION_NOTIFICATION action and is registered only in the GPS branch of
     * initializeContent.
     */
    private BroadcastReceiver locationReceiver;
    /**
     * Records that didEnterBackgroundReceiver was registered in onCreate.
     */
    private boolean didEnterBackgroundRegistered;
    /**
     * Entry flag set when a navigation page is passed along in the intent
     */
    private boolean isNotificationEntry;
    /**
     * Records that didDownloadDogAvatar was registered in onCreate for the dog-avatar-downloaded
     * action.
     */
    private boolean didDownloadDogAvatarRegistered;
    /**
     * Google map fragment from the layout. Its getMapAsync is called only in the GPS branch, so
     * onMapReady runs only for GPS layouts.
     */
    private SupportMapFragment mapFragment;
    private final BroadcastReceiver didDownloadDogAvatar;
    /**
     * Nordic DFU progress listener, registered in onCreate through DfuServiceListenerHelper.
     */
    private final DfuProgressListener mDfuProgressListener;
    private final BroadcastReceiver didEnterBackgroundReceiver;
    /**
     * Receives the journal posts response for the request sent by callJournalPosts with request
     * code 52.
     */
    private final AsyncTaskCompleteListener mJournalListener;


    /**
     * This method will store the current dog user relation
     *
     * @param userInfo This is the cached user info json
     */
    private UserDogRelation getUserDogRelation(JSONObject userInfo) {

        // Reads the user_dashboard object from the cache and keeps its identity fields, then scans
        // its relations for the dog whose slug matches selectedDogSlug. A missing key throws
        // JSONException, and then null is returned.
        try {
            JSONObject jsonObject = userInfo.getJSONObject("user_dashboard");
            currentUserSlug = jsonObject.getString("slug");
            currentUserId = jsonObject.getInt("id");
            currentUserEmail = jsonObject.getString("username");
            userName = jsonObject.getString("first_name") + " " + jsonObject.getString("last_name");
            JSONArray relationsArray = jsonObject.getJSONArray("relations");
            JSONObject userDogRelation = null;
            // Linear scan in array order, where the first relation whose dog slug equals
            // selectedDogSlug wins. If none matches, userDogRelation stays null and the toString
            // call below throws; the try in onCreate catches that.
            for (int relationIndex = 0; relationIndex < relationsArray.length(); relationIndex++) {

                JSONObject relationJson = (JSONObject) relationsArray.get(relationIndex);
                JSONObject dogJson = relationJson.getJSONObject("dog");
                if (dogJson.getString("slug").equals(selectedDogSlug)) {
                    userDogRelation = (JSONObject) relationsArray.get(relationIndex);
                    break;
                }
            }
            // Custom deserializers are registered for both UserDogRelation and its nested Dog, so
            // the raw relation JSON maps onto the model types.
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(UserDogRelation.class, new DeserializerForUserDogRelation());
            gsonBuilder.registerTypeAdapter(Dog.class, new DeserializerForDog());
            _userDogRelation = gsonBuilder.create().fromJson(userDogRelation.toString(),
                    new TypeToken<UserDogRelation>() {
                    }.getType());
            bluetoothId = _userDogRelation.get_dog().get_bluetooth_id();
            // The weight unit is stored as a kg flag. "lbs" in any letter case sets it to false,
            // and every other unit string sets it to true.
            if (_userDogRelation.get_dog().get_weight_unit().equalsIgnoreCase("lbs")) {
                AppSharedPreferences.setWtUnitsKgs(getApplicationContext(), false);

            } else {

                AppSharedPreferences.setWtUnitsKgs(getApplicationContext(), true);
            }

            return _userDogRelation;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_activity_layout);

        self = this;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        Intent intent = getIntent();
        // A non-empty navigation extra marks a notification entry and is passed to navigateTo near
        // the end of onCreate.
        String navigationPage = intent.getStringExtra("navigation");
        selectedDogSlug = intent.getStringExtra("dog_slug");
        bluetoothId = intent.getStringExtra("bluetooth_id");
        // An absent extra becomes an empty string, so later uses never see null unless
        // getUserDogRelation replaces it.
        if (bluetoothId == null) {
            bluetoothId = "";
        }

        mAccessToken = Constants.access_token;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a Bluetooth adapter the activity finishes at once, before any views, receivers
        // or requests are set up.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            finish();
            return;
        }


        // Falls back to the slug saved in the preferences when the intent does not name a dog.
        if (selectedDogSlug == null)
            selectedDogSlug = AppSharedPreferences.getCurrentDogSlug(this);
        // The cached user info is required. Without it the activity finishes, because no dog
        // relation can be resolved.
        JSONObject jsonObject = CacheFileUtils.getUserInfoJson(this.getApplicationContext());
        if (jsonObject != null) {

            try {
                // Exceptions are swallowed here, so _userDogRelation can stay null. setData and
                // initializeControls check for that before they use it.
                _userDogRelation = getUserDogRelation(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            DogHomeActivity.this.finish();
            return;
        }

        _pTaskHandler = new Handler();
        //init view controls
        initializeControls();
        setFonts();
        // Width and height are taken from the default display size in pixels.
        display.getSize(size);
        width = size.x;
        height = size.y;

        setData();
        // Spins the journal loading icon with a linear interpolator, so the rotation runs at an
        // even speed.
        Animation rotation = AnimationUtils.loadAnimation(this,
                R.anim.rotation);
        rotation.setInterpolator(new LinearInterpolator());
        mJournalLoading.startAnimation(rotation);
        createProgressDialog();
        getJournalPosts();
        // The flag is set before registration, and the filter comes from makeActivityIntentFilter.
        receiverRegistered = true;
        LocalBroadcastManager.getInstance(self).registerReceiver(_receiver,
                makeActivityIntentFilter());
        //bluetooth firmware update progress listener
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
        //update security provider
        updateAndroidSecurityProvider(this);


        // Both null and the empty string count as no navigation request.
        if (navigationPage != null && !navigationPage.equals("")) {
            isNotificationEntry = true;
            navigateTo(navigationPage);
        }
        IntentFilter filter = new IntentFilter("tordevik.com.android.DID_ENTER_BG_NOTIFICATION");
        // LocalBroadcastManager.getInstance always works through the application context, so this
        // instance is the same one used with self elsewhere.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(didEnterBackgroundReceiver, filter);
        didEnterBackgroundRegistered = true;

        LocalBroadcastManager.getInstance(self).registerReceiver(didDownloadDogAvatar,
                new IntentFilter("dog-avatar-downloaded"));
        didDownloadDogAvatarRegistered = true;

    }

    /**
     * This method will do the initialization of control
     * views along with their listeners
     */
    private void initializeControls() {
        //init view controls
        _nivBackground = (ImageView) findViewById(R.id.fragment_home_main_niv_bg);

        dogActivityLayout = (RelativeLayout) findViewById(R.id.activity_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        _ivSettings = (ImageView) findViewById(R.id.fragment_home_main_iv_settings);
        leftArrowIV = (ImageView) findViewById(R.id.left_arrow);
        rightArrowIV = (ImageView) findViewById(R.id.right_arrow);
        _swipeRefreshView = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);

        _tvPickDog = (TextView) findViewById(R.id.fragment_home_tv_pick_dog);
        mDogNameLayout = (LinearLayout) findViewById(R.id.fragment_home_pick_dog_container);
        mSyncTextView = (TextView) findViewById(R.id.sync_tv);
        syncIcon = (ImageView) findViewById(R.id.sync_icon);
        slideHandleButton = (RelativeLayout) findViewById(R.id.slideHandleButton);
        mLocationHandleLayout = (RelativeLayout) findViewById(R.id.location_handle);
        mGpsIconsLayout = (LinearLayout) findViewById(R.id.gps_icons_layout);
        mLocationTv = (TextView) findViewById(R.id.location_title_tv);
        mJournal2Tv = (TextView) findViewById(R.id.journal_title_tv);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        mAddPostTv = (TextView) findViewById(R.id.add_post_tv);
        mEmptyJournalTv = (TextView) findViewById(R.id.empty_journal_tv);
        mEmptyJournalView = (RelativeLayout) findViewById(R.id.empty_layout);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        mJournalLoading = (ImageView) findViewById(R.id.journal_loading);
        mPostBall = (ImageView) findViewById(R.id.ball_post);
        mPostPaw = (ImageView) findViewById(R.id.paw_post);
        mPostDrop = (ImageView) findViewById(R.id.drop_post);
        mPostBowl = (ImageView) findViewById(R.id.food_post);
        pager = (ViewPager) findViewById(R.id.view_pager);
        mLocationLayout = (RelativeLayout) findViewById(R.id.location_layout);
        mMapView = (MapView) findViewById(R.id.map);
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.g_map);
        mMapExpand = (ImageView) findViewById(R.id.expand_icon);
        // The stats pager is shown, swipe to refresh is disabled, and the journal list keeps up to
        // 3 offscreen item views before it recycles them.
        pager.setVisibility(View.VISIBLE);
        _swipeRefreshView.setEnabled(false);
        mRecyclerView.setItemViewCacheSize(3);
        // Requests the dog's activity details with a null date, which is the call made at setup.
        // The page listener below repeats it with the adapter's start date.
        getDogActivityDetails(selectedDogSlug, null, false);


        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                DogStatsAdapter statsAdapter = (DogStatsAdapter) pager.getAdapter();
                // The adapter is read back from the pager, so selections that arrive before an
                // adapter is set are ignored.
                if (statsAdapter == null) return;


                // Selecting page index 2 asks for more activity data from the adapter's start
                // date, but only when that date is not null.
                if (position == 2) {
                    String dateString = statsAdapter.getStartDate();

                    if (dateString != null) {
                        getDogActivityDetails(selectedDogSlug, dateString, false);
                    }

                }

                // The right arrow hides on the last page. With 3 pages, position 2 equals 3 - 1,
                // so the arrow becomes invisible.
                if (position == statsAdapter.getCount() - 1) {
                    rightArrowIV.setVisibility(View.INVISIBLE);
                } else {
                    rightArrowIV.setVisibility(View.VISIBLE);
                }

                updateDateText(statsAdapter.getSyncText(position));
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }


        });

        // The transformer runs for every visible page on each scroll step; true reverses the
        // drawing order. Position 0 means the page is exactly centred, and only then does its
        // circular progress animate from its current value to its final value.
        pager.setPageTransformer(true,
                (View page, float position) -> {
                    if (position == 0) {
                        CircularProgressView progressBar = (CircularProgressView) page
                                .findViewById(R.id.circular_progress_bar);
                        animateCircularProgress(progressBar.getProgress(),
                                progressBar.getmFinalProgress(), progressBar);
                        // Uses the adapter field rather than pager.getAdapter(), so it needs that
                        // field to have been set.
                        updateDateText(adapter.getSyncText(pager.getCurrentItem()));
                    }
                });

        mJournalTV = (TextView) findViewById(R.id.journal_tv);
        mShare = (TextView) findViewById(R.id.share);
        mShareLayout = (RelativeLayout) findViewById(R.id.share_layout);
        mRecyclerView.setHasFixedSize(true);
        // Horizontal linear layout without reversal, so journal cards scroll sideways in order.
        LinearLayoutManager mlayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mlayoutManager);
        mMapExpand.setOnClickListener(this);
        mLocationTv.setOnClickListener(this);
        mJournal2Tv.setOnClickListener(this);

        // Without a relation or dog, initializeContent is skipped and mAddPost stays unassigned.
        if (_userDogRelation == null) {
            logi("dog == null");
            return;
        }

        Dog dog = _userDogRelation.get_dog();

        if (dog == null) {
            logi("dog == null");
            return;
        }

        // The GPS layout needs both the right hardware and a status string of exactly "OWNER".
        initializeContent(dog.get_device_hardware_version(), _userDogRelation.get_status().equals("OWNER"));

    }

    /**
     * Initialize controls based on the hardware version and user role
     *
     * @param hardWareVersion the device hardware version
     * @param isUserOwner     is the signed in user is owner or not
     */
    private void initializeContent(String hardWareVersion, boolean isUserOwner) {
        // Only hardware versions fitbarkv3 and fitbarkv4 with an owner take the GPS branch. A null
        // version, any other version or a non-owner takes the plain journal branch.
        if (hardWareVersion != null && (hardWareVersion.equals("fitbarkv3") || hardWareVersion.equals("fitbarkv4")) && isUserOwner) {
            gpsLayout = true;
            // Each branch hides one of the two add-post buttons and keeps the other in mAddPost.
            // setData later attaches the click listener to the one kept.
            findViewById(R.id.add_post).setVisibility(View.GONE);
            mAddPost = (ImageView) findViewById(R.id.add_post2);
            mJournalTV.setVisibility(View.GONE);
            mLocationHandleLayout.setVisibility(View.VISIBLE);
            hidePostIcons(true);
            mGpsIconsLayout.setVisibility(View.VISIBLE);
            // Places the empty-journal text below the GPS icon row. The padding values are raw
            // pixels, not dp.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.gps_icons_layout);
            mEmptyJournalTv.setLayoutParams(layoutParams);
            mEmptyJournalTv.setPadding(25, 5, 25, 25);
            mJournal2Tv.setTextColor(Color.parseColor("#30cdd7"));
            // The Google map reports back through this activity's onMapReady, and the osmdroid map
            // is set up at the same time by loadMaps.
            mapFragment.getMapAsync(this);
            loadMaps();
            // The list is created before the safe-places request with code 82, whose response
            // comes back through this activity as the listener.
            safePlaces = new ArrayList<>();
            Api.get(this).getSafePlacesForDog(mAccessToken, selectedDogSlug, this, 82);
            // The flag is set before registering, and the else branch uses it to unregister.
            locationReceiverStarted = true;

            IntentFilter filter = new IntentFilter("tordevik.com.android.LOCATION_NOTIFICATION");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(locationReceiver, filter);
            // The result is ignored here. The call only triggers the permission request when the
            // permissions are missing.
            checkUserLocationPermissions();
            showLocation(true);
        } else {
            gpsLayout = false;
            findViewById(R.id.add_post2).setVisibility(View.GONE);
            mAddPost = (ImageView) findViewById(R.id.add_post);
            mJournalTV.setVisibility(View.VISIBLE);
            mLocationHandleLayout.setVisibility(View.GONE);
            mGpsIconsLayout.setVisibility(View.GONE);
            showLocation(false);
            // Unregisters only a receiver registered by an earlier GPS run, and clears the flag
            // first.
            if (locationReceiverStarted) {
                locationReceiverStarted = false;
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(locationReceiver);
            }
        }
    }

    /**
     * Check for user permissions before fetching the location
     */
    private boolean checkUserLocationPermissions() {
        // Returns true when the location permissions are already granted. Otherwise, on Android M
        // and later, it asks for both with request code 2 and returns false.
        boolean requested = hasRequestedPermissions();
        if (!requested) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return true if ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION permissions have already been
     * granted or do not need to be granted
     */
    private boolean hasRequestedPermissions() {
        // Before Android M, permissions are granted at install, so this always returns true. From
        // M on, both coarse and fine location must be granted, and if either is missing it returns
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (!(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
        return true;
    }

    private void loadMaps() {
        // Uses the MAPNIK tile source with zoom buttons off, pinch zoom on and a zoom level of 21.
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);
        mMapView.getController().setZoom(21);
        // The home marker is placed at safeCenterPoint as it stands when this runs. The anchor
        // (0.5, 1.0) puts the bottom centre of the icon on the point.
        org.osmdroid.views.overlay.Marker centerPointMarker = new org.osmdroid.views.overlay.Marker(mMapView);
        centerPointMarker.setPosition(safeCenterPoint);
        centerPointMarker.setAnchor(0.5f, 1.0f);
        centerPointMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.home_pack_icon, null));
        mMapView.getOverlays().add(centerPointMarker);
        // A second marker with the bone icon is added without a position here.
        org.osmdroid.views.overlay.Marker marker = new org.osmdroid.views.overlay.Marker(mMapView);
        marker.setAnchor(0.5f, 1.0f);
        marker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.bone_close, null));
        mMapView.getOverlays().add(marker);
    }


    /**
     * Fonts
     */
    private void setFonts() {
        // The first two views use indexed typefaces from AppFonts, and the rest use named Brandon
        // fonts from Utils.
        _tvPickDog.setTypeface(AppFonts.getTypeface(0));
        mSyncTextView.setTypeface(AppFonts.getTypeface(3));
        mJournalTV.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_med));
        mEmptyJournalTv.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_reg));
        mAddPostTv.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_med));
        mLocationTv.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_med));
        mJournal2Tv.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_med));
    }

    public void setData() {

        // Without a resolved relation, nothing is bound and no click listeners are attached.
        if (_userDogRelation == null)
            return;

        Dog dog = _userDogRelation.get_dog();
        updateValues(dog);
        _ivSettings.setOnClickListener(this);
        mDogNameLayout.setOnClickListener(this);
        mAddPost.setOnClickListener(this);
        mAddPostTv.setOnClickListener(this);
        slideHandleButton.setOnClickListener(this);
        mShareLayout.setOnClickListener(this);
        leftArrowIV.setOnClickListener(this);
        rightArrowIV.setOnClickListener(this);
        _tvPickDog.setText(_userDogRelation.get_dog().get_name());

        setBackgroundPic();
        // While the dog home tutorial is on, the journal-hidden preference for this dog is reset
        // to false, so the journal shows.
        if (AppSharedPreferences.isDogHomeTutorialOn(this)) {
            AppSharedPreferences.setJournalHide(this,
                    _userDogRelation.get_dog().get_slug(), false);
        }

        mHide = AppSharedPreferences.isJournalHide(this,
                _userDogRelation.get_dog().get_slug());
        // A hidden journal is collapsed by hideJournal. Otherwise the background image gets 270
        // dp, converted to pixels, of bottom padding.
        if (mHide) {
            hideJournal();
        } else {

            _nivBackground.setPadding(0, 0, 0, (int) Utils.convertDpToPixel(270, this));
        }
    }


    private void getJournalPosts() {
        // the formatted dates are not used; posts are fetched through the V3 call
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        calendar.add(Calendar.DAY_OF_YEAR, 2);
        String date = sdf.format(calendar.getTime());
        calendar.add(Calendar.YEAR, -1);
        String startDate = sdf.format(calendar.getTime());
        getV3JournalPosts();
    }

    /**
     * Get V3 journal posts
     */
    private void getV3JournalPosts() {
        // Asks the server for the current time with request code 68. Either way the journal
        // request runs, using the server value on success or device time on error.
        Api.get(getApplicationContext()).getTimestamp(new SimpleAsyncTaskCompleteListener<String>() {
            @Override
            public void onTaskCompleted(int responseCode, String response) {
                // The response is taken as seconds, because callJournalPosts multiplies it by
                // 1000.
                long currentTime = Long.parseLong(response);
                try {
                    callJournalPosts(currentTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTaskError(int errorCode, String errorMessage) {
                // Device time in seconds, for example 1,000,500 ms divided by 1000L gives 1000.
                int currentTime = (int) (System.currentTimeMillis() / 1000L);
                try {
                    callJournalPosts(currentTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, 68);
    }

    /**
     * call V3 journal posts api
     *
     * @param currentTime current time in seconds
     */
    private void callJournalPosts(long currentTime) throws Exception {
        // Formats in the device's default time zone with milliseconds and an RFC 822 offset such
        // as +0000.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        Date date = new Date();
        date.setTime(currentTime * 1000L);
        String currentDate = dateFormat.format(date);
        // Without a cached journal for this dog, no request is sent. A cache must exist to supply
        // last_sync_time for the incremental fetch.
        JSONObject jsonObject = JournalUtils.getJournalCache(getApplicationContext(), selectedDogSlug);
        if (jsonObject != null) {
            loadingJournalPosts = true;
            // getString throws JSONException when last_sync_time is missing, and that goes to the
            // try in getV3JournalPosts.
            Log.w("Journal Posts", "current time " + currentDate + " lastSync " + jsonObject.getString("last_sync_time"));
            // Asks for posts between last_sync_time and the current time, passing -1 and
            // JournalUtils.getDefaultJson(). The result goes to mJournalListener with request code
            // 52.
            Api.get(this).getJournalPostsV3(mAccessToken, selectedDogSlug, currentDate, jsonObject.getString("last_sync_time"),
                    -1, JournalUtils.getDefaultJson(), mJournalListener, 52);
        } else {
            loadingJournalPosts = false;
        }
    }

    /**
     * This method calculates the checksum value as the
     * sum of the post ids present in the response
     *
     * @param response server response for journal posts
     * @return checksum value of the ids present in the response
     */
    private int calculateCheckSum(JSONObject response) throws Exception {
        // Adds up post ids across journal_posts, for example ids 3, 5 and 9 give 17. An empty
        // array gives 0, the int sum wraps on overflow, and a missing key throws JSONException.
        int sum = 0;
        JSONArray jsonArray = response.getJSONArray("journal_posts");
        for (int i = 0; i < jsonArray.length(); i++) {
            sum = sum + jsonArray.getJSONObject(i).getJSONObject("post").getInt("id");
        }

        return sum;
    }


}
