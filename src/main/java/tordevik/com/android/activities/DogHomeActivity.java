/*
 * Declares the state of an Android screen that is at once a view click handler, an async-task
 * completion listener and a Google Maps ready callback, so view clicks, finished background
 * requests and the map load all come back to this one object. Its fields hold view references,
 * Bluetooth LE scanning and service bindings, map and safe-area shapes, journal loading flags and
 * firmware update progress. The final listeners and receivers are fixed when the object is built
 * and shared by every later callback. The boolean and nullable fields carry state from one
 * callback to the next.
 */
/*
 * Runs the home screen for one selected dog: a swipeable stats pager filled from network requests,
 * a journal feed fetched page by page and checked against a server checksum, a map marker moved by
 * location pushes, and Bluetooth LE syncing with firmware updates. Broadcast receivers for dog
 * updates, location data, network status and backgrounding feed into shared fields such as
 * selectedDogSlug, dogLocation, gMap and networkErrAlert. The BLE path runs scan, then bind, then
 * connect, then version check, then firmware download, then DFU upload. mTordeVikBleService must be
 * unbound and set to null before a DFU upload or a new scan. A separately bound DogActivityService
 * drives a one-minute repeating refresh through _pTaskHandler.
 */
package tordevik.com.android.activities;

import android.Manifest.permission;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.le50.ScanRecord;
import com.tordevik.android.lib.ble.util.BatteryLogger;
import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.ImageCache.ImageDownloader;
import tordevik.com.android.R;
import tordevik.com.android.adapters.DogStatsAdapter;
import tordevik.com.android.adapters.InfoWindowAdapter;
import tordevik.com.android.adapters.MyAdapter;
import tordevik.com.android.adapters.ShareAdapter;
import tordevik.com.android.ble.TordeVikScanCallback;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.communication.SimpleAsyncTaskCompleteListener;
import tordevik.com.android.components.CircularProgressView;
import tordevik.com.android.components.PostView;
import tordevik.com.android.components.WeeklyGraphView;
import tordevik.com.android.deserializers.DeserializerForDog;
import tordevik.com.android.deserializers.DeserializerForUserDogRelation;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.fragments.HomeMainFragment;
import tordevik.com.android.listeners.GestureListener;
import tordevik.com.android.listeners.TordeVikBleListener;
import tordevik.com.android.listeners.TordeVikGenericListener;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.managers.NetworkManager;
import tordevik.com.android.managers.PermissionManager;
import tordevik.com.android.models.Cellular;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.DogLocation;
import tordevik.com.android.models.InfoWindowLocation;
import tordevik.com.android.models.SafePlace;
import tordevik.com.android.models.UserDogRelation;
import tordevik.com.android.services.DfuService;
import tordevik.com.android.services.DogActivityService;
import tordevik.com.android.services.TordeVikBleService;
import tordevik.com.android.services.TordeVikV1BleService;
import tordevik.com.android.services.TordeVikV2BleService;
import tordevik.com.android.utils.BitmapUtils;
import tordevik.com.android.utils.BluetoothAddress;
import tordevik.com.android.utils.ByteUtils;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.JournalUtils;
import tordevik.com.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Acts as click listener, async-result listener and map-ready callback at once, so the
 * one-argument onTaskCompleted paths here are shared by every request that passes this activity as
 * its listener.
 */
public class DogHomeActivity extends FBActionBarActivity implements View.OnClickListener, AsyncTaskCompleteListener,
        OnMapReadyCallback {
    /**
     * Tag used for both logcat and the file log in logi.
     */
    static final String TAG = DogHomeActivity.class.getSimpleName();
    private final boolean DEBUG = false;
    private ViewPager pager;
    /**
     * Compared with the dog slug in incoming silent pushes, so dog updates and location updates
     * for any other dog are dropped.
     * Selected dog slug
     * Slug passed to getDogImage to find the photo used as the map marker icon.
     */
    private String selectedDogSlug = "";
    /**
     * Only overwritten by a non-empty firmware version from an edited dog, so a blank value keeps
     * the earlier one.
     */
    private String selectedDogFW_V = "";
    private String selectedDogFWTarget = "";
    /**
     * Holds the last full_content_checksum seen during a journal fetch, and is compared only once
     * the final page (page -1) arrives.
     */
    private int serverCheckSum = 0;
    private String lastSyncTime = "";
    private int tzOffset = 0;
    /**
     * Final, so it is built in the constructor; it dispatches several custom actions plus
     * bond-state changes.
     * Registered in onCreate with the filter from makeActivityIntentFilter.
     */
    private final BroadcastReceiver _receiver;
    /**
     * User Dog relation
     * Dog whose values refreshes are merged into; its slug filters updateMainActivity and keys the
     * journal-hide preference saved by animate.
     */
    private UserDogRelation _userDogRelation;
    /**
     * Background image view
     */
    private ImageView _nivBackground;
    /**
     * Shared by the repeating activity refresh, the delayed V1 connect and the scan restart after
     * a disconnect, so removing all its callbacks would stop all three.
     * Async task handler
     * When non-null, gets stopScanRunnable posted 5000 ms after every scan start, which puts a
     * time limit on each scan.
     */
    private Handler _pTaskHandler;
    /**
     * Raw device id; it is converted with BluetoothAddress.toMacAddress whenever a MAC is needed,
     * and copied onto the dog before every connect.
     * Starts as the intent extra, or an empty string when it is absent. getUserDogRelation
     * replaces it with the bluetooth id of the cached dog.
     * Stored device address; it is turned into MAC form with BluetoothAddress.toMacAddress before
     * any comparison with scan results, and it is also the base from which the bootloader address
     * is derived.
     * When non-empty, its upper-case form prefixes every line written by logi.
     */
    private String bluetoothId;
    /**
     * True from startScan until stopScan. onResume will not start a second scan while it is set.
     * Gates onDeviceFound: normal connections start only while this is true, while the bootloader
     * branch also runs when either firmware dialog is showing.
     */
    private boolean isScanning;
    /**
     * Whether the journal panel is hidden for this dog, read per slug from the preferences in
     * setData.
     */
    private boolean mHide;
    /**
     * Access token copied from Constants in onCreate and sent with the safe-place and journal
     * requests.
     */
    private String mAccessToken;
    private RecyclerView mRecyclerView;
    /**
     * Built once on first use. Its message and positive button are set again on every show.
     */
    private AlertDialog mFirmwareDialog;
    /**
     * Created lazily and shared by showFWProgressDlg and the V1 branch of the firmware dialog, so
     * only one progress dialog ever exists.
     */
    private ProgressDialog mUploadDialog;
    /**
     * Non-null only while a BLE service is bound; every unbind path sets it back to null, so a
     * null check stands for "not connected".
     * Non-null only while the BLE service is bound through mServiceConnection. Every path that
     * unbinds it also sets this back to null, which is how the rest of the class tells bound from
     * unbound.
     */
    private TordeVikBleService mTordeVikBleService;
    /**
     * Applied only to the first journal page (or a response with no page), then cleared so later
     * pages do not apply it again.
     */
    private String post_slug;
    /**
     * Delay in milliseconds between repeating dog-activity refreshes: 60 * 1000 = 60000, one
     * minute.
     */
    private int _pTaskInterval = 60 * 1000;
    private DogActivityService _dogActivityService;
    /**
     * Set to true when onResume restarts scanning after finding the BLE service disconnected.
     * startScan clears it again.
     */
    private boolean firstAttempt = true;
    /**
     * onPause and onDestroy unbind mConnection only when this is true, and then reset it.
     */
    boolean _daServiceBounded = false;
    /**
     * Non-null exactly while the offline dialog is meant to be up; the network receiver uses this
     * to avoid opening a second dialog.
     * Non-null while the network error dialog is showing. The dialog's own callback clears it,
     * which lets a later check show the dialog again.
     */
    private androidx.appcompat.app.AlertDialog networkErrAlert = null;

    /**
     * stopScanRunnable restarts scanning only while this is null, so a found device stops the scan
     * cycle.
     * Cleared to null each time startScan runs.
     */
    private BluetoothDevice currentDevice = null;
    private final int SCAN_INTERVAL = 5000;

    private ImageView rightArrowIV;
    private ImageView leftArrowIV;
    private DogStatsAdapter adapter;
    /**
     * To store the screen height and width
     */
    private int width;
    //gps fields
    /**
     * An osmdroid GeoPoint, while the polygon and circle lists below are Google Maps option types,
     * so a coordinate moving between the two map libraries has to be converted.
     */
    /**
     * dog's safe center point
     */
    private GeoPoint safeCenterPoint = new GeoPoint(39.090314, -94.586795);
    /**
     * Polygon and circle options are re-added to the map on every onMapReady, so both lists must
     * be non-null by then.
     */
    private ArrayList<PolygonOptions> polygonSafePlaceList = new ArrayList<>();
    private ArrayList<CircleOptions> circleSafePlaceList = new ArrayList<>();
    /**
     * safe place points list
     */
    private ArrayList<SafePlace> safePlaces = new ArrayList<>();

    /**
     * loadingJournalPosts starts true and is cleared by the journal listener on both success and
     * error.
     * Java sets these to false by default, so each starts as not registered until the code sets
     * it.
     * True only while callJournalPosts has found a journal cache and sent the incremental request.
     * Set to false when there is no cache.
     * if true gps/location layout will be shown
     * True only while locationReceiver is registered. initializeContent reads it so that it
     * unregisters only a receiver it registered.
     * Set once request code 7 comes back. It stops locationReceiver from being registered twice,
     * makes onResume ask for the last known location, and is cleared in onDestroy.
     * Tracks whether locationReceiver is registered with LocalBroadcastManager, so showMapActivity
     * unregisters it only when registered.
     * When this is true, hidePostIcons hides the four post icons whatever it is asked.
     * Set by showJournalPosts and read by showLocation to decide which journal panel to hide or
     * restore.
     * showLocation uses this to decide whether the loading view and animation should stay alive
     * while the location panel is on top.
     */
    private boolean gpsLayout = false,hasJournalPosts = false,loadingJournalPosts = true,locationReceiverStarted = false;

    /**
     * Records that didEnterBackgroundReceiver was registered in onCreate.
     * onDestroy unregisters didEnterBackgroundReceiver only when this is true.
     */
    private boolean didEnterBackgroundRegistered = false;
    /**
     * Records that _receiver was registered with the local broadcast manager in onCreate.
     * Guards the unregistering of _receiver in onDestroy, so a receiver that was never registered
     * is not unregistered.
     */
    private boolean receiverRegistered = false;
    /**
     * Listens for the LOCATION_NOTIFICATION action and is registered only in the GPS branch of
     * initializeContent.
     * Registered with the application-context LocalBroadcastManager for LOCATION_NOTIFICATION, so
     * it must be unregistered through that same instance.
     */
    private BroadcastReceiver locationReceiver;
    /**
     * Created lazily from the first location push for the selected dog, then updated in place on
     * later pushes.
     * Supplies the marker position in onMapReady and the info-window text, icon and colour in
     * setDogMarker.
     */
    private DogLocation dogLocation;

    /**
     * Stops scanning and connections when the app goes to the background, so no BLE work runs
     * unseen.
     */
    private final BroadcastReceiver didEnterBackgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logi("didEnterBackgroundReceived() Close connection if there is one or stop scan");
            killBluetoothTasks();
        }
    };

    /**
     * Records that didDownloadDogAvatar was registered in onCreate for the dog-avatar-downloaded
     * action.
     */
    private boolean didDownloadDogAvatarRegistered = false;
    /**
     * Redraws the dog marker once the avatar is ready; it passes null rather than a coordinate,
     * unlike the location receiver, which passes dogLocation.getLatLng().
     */
    private final BroadcastReceiver didDownloadDogAvatar = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "didDownloadDogAvatar()");
            setDogMarker(null);
        }
    };

    /**
     * Drives journal paging. Each response is merged into the accumulated object and shown, then
     * the next page is requested with that object. Page -1 ends the chain: the result is merged
     * with the disk cache, checked against the server checksum, and then either saved or thrown
     * away with a full restart.
     * Receives the journal posts response for the request sent by callJournalPosts with request
     * code 52.
     */
    private final AsyncTaskCompleteListener mJournalListener = new AsyncTaskCompleteListener() {
        public String mCurrentTime;

        @Override
        public void onTaskCompleted(int requestCode, List result) {
            // Drops results once the screen is hidden, and so ends the paging chain, because the
            // next page is only requested further down.
            if (!isVisible()) {
                return;
            }
            // 52 is the request code this listener passes to getJournalPostsV3, so only its own
            // chain is handled here.
            if (requestCode == 52) {
                loadingJournalPosts = false;
                try {

                    // Positions 1 to 4 echo back the note, image URL, dog slug and cached object
                    // of the request, so the next page can be requested with the same arguments.
                    ServiceResponse serviceResponse = (ServiceResponse) result.get(0);
                    String mNote = (String) ((ServiceResponse) result.get(1)).get_extras();
                    String mImageUrl = (String) ((ServiceResponse) result.get(2)).get_extras();
                    String dogSlug = (String) ((ServiceResponse) result.get(3)).get_extras();
                    JSONObject cachedJobj = (JSONObject) ((ServiceResponse) result.get(4)).get_extras();
                    JSONObject resObj = (JSONObject) serviceResponse.get_extras();
                    Log.w("Journal Posts", "onJournal TaskComplete  J -> " + "\n" + resObj);
                    // Removed posts are deleted from the stored cache straight away, before this
                    // page is merged.
                    if (resObj.has("removed")) {
                        JournalUtils.removeAndSavePosts(getApplicationContext(), dogSlug, resObj);
                    }
                    if (resObj.has("full_content_checksum")) {
                        serverCheckSum = resObj.getInt("full_content_checksum");
                    }
                    JSONObject obj;
                    // Page 1, or a response with no page field, goes through the four-argument
                    // appendPosts with post_slug and true; every later page uses the two-argument
                    // form.
                    if (resObj.has("page")) {
                        if (resObj.getInt("page") != 1) {
                            obj = JournalUtils.appendPosts(cachedJobj, resObj);
                        } else {
                            obj = JournalUtils.appendPosts(cachedJobj, resObj, post_slug, true);
                            post_slug = "";
                        }
                    } else {
                        obj = JournalUtils.appendPosts(cachedJobj, resObj, post_slug, true);
                        post_slug = "";
                    }

                    //load next page in recursion
                    if (resObj.has("page") && resObj.getInt("page") != -1) {
                        int page = resObj.getInt("page");
                        Log.w("Journal Posts", " Page # " + page);
                        JSONArray postsArray = obj.getJSONArray("journal_posts");
                        // Static array shared with PostViewActivity, so the detail screen can
                        // index into the posts currently shown.
                        PostViewActivity.postJsonArray = postsArray;
                        if (postsArray.length() != 0) {
                            // The first page creates the adapter and later pages append to it, so
                            // the list grows as pages arrive instead of being rebuilt.
                            if (mRecyclerView.getAdapter() != null) {
                                MyAdapter myAdapter = (MyAdapter) mRecyclerView.getAdapter();
                                myAdapter.appendNewPosts(postsArray);// append first
                                myAdapter.notifyDataSetChanged();
                                showJournalPosts(true);
                                Log.w("Journal Posts", " notify data set change ");
                            } else {
                                MyAdapter myAdapter = new MyAdapter(postsArray, width, postClickListener);
                                mRecyclerView.setAdapter(myAdapter);
                                showJournalPosts(true);
                                Log.w("Journal Posts", " set new adapter on first page ");
                            }
                        } else {//post array is empty
                            showJournalPosts(false);
                        }
                        // The page number from the response and the accumulated obj are passed
                        // back in, so the server's value decides which page comes next.
                        Api.get(DogHomeActivity.this).getJournalPostsV3(mAccessToken, dogSlug, mNote, mImageUrl,
                                page, obj, mJournalListener, 52);
                    } else {
                        Log.w("Journal Posts", " Page # -1");
                        // Merges everything fetched in this chain into the current disk cache, so
                        // the checksum covers the full post set.
                        JSONObject newJobj = JournalUtils.addAndRemovePosts(JournalUtils.getJournalCache(
                                getApplicationContext(), dogSlug), obj);
                        JSONArray postsArray = newJobj.getJSONArray("journal_posts");
                        // compute check sum
                        if (calculateCheckSum(newJobj) == serverCheckSum) {
                            Log.w("Journal Posts", "check sum is fine ");
                            JournalUtils.writeToFile(getApplicationContext(), dogSlug, mNote, newJobj);
                            PostViewActivity.postJsonArray = postsArray;
                            if (postsArray.length() != 0) {
                                MyAdapter myAdapter = new MyAdapter(postsArray, width, postClickListener);
                                mRecyclerView.setAdapter(myAdapter);
                                Log.w("Journal Posts", " set new adapter on final page");
                                showJournalPosts(true);
                            } else {//post array is empty
                                showJournalPosts(false);
                            }
                        } else {
                            // came to last page but wrong checksum so restart
                            Log.w("Journal Posts", " Wrong checksum ");
                            // The mismatch toast appears only in non-production builds.
                            if (Constants.release != Constants.Release.PRODUCTION) {
                                Toast.makeText(getApplicationContext(), "Checksum not same", Toast.LENGTH_SHORT).show();
                            }
                            JournalUtils.clearDogJournalCache(getApplicationContext(), dogSlug);
                            getJournalPosts();
                        }
                        System.out.println(resObj.toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onTaskError(int requestCode, ServiceResponse error) {
            if (requestCode == 52 && DogHomeActivity.this != null) {
                loadingJournalPosts = false;
                Toast.makeText(DogHomeActivity.this, R.string.error_in_reading_journal, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Opens the post detail for result code 2 with everything PostViewActivity needs, then marks
     * the post read locally without waiting for the detail screen.
     */
    private View.OnClickListener postClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PostView postView = (PostView) v;
            Intent detailView = new Intent(DogHomeActivity.this, PostViewActivity.class);
            detailView.putExtra("postId", postView.getPostId());
            detailView.putExtra("postOrigin", postView.getOrigin());
            detailView.putExtra("hasImage", postView.isHasPicture());
            detailView.putExtra("activity", postView.getActivity());
            detailView.putExtra("userName", postView.getUserName());
            detailView.putExtra("date", postView.getDate());
            detailView.putExtra("note", postView.getNote());
            detailView.putExtra("hasLiked", postView.isUserLiked());
            detailView.putExtra("currentUserSlug", AppSharedPreferences.getUserSlug(DogHomeActivity.this));
            detailView.putExtra("currentUserId", AppSharedPreferences.getUserIDInt(DogHomeActivity.this));
            detailView.putExtra("index", postView.getIndex());
            detailView.putExtra("jsonArray", postView.getJsonArray());
            detailView.putExtra("user_slug", postView.getUserSlug());

            startActivityForResult(detailView, POST_VIEW_ACTIVITY);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_still);
            //just remove red notification dot
            postView.setUnRead(false);
            // render as read
            if (mRecyclerView != null) {
                MyAdapter adapter = ((MyAdapter) mRecyclerView.getAdapter());
                if (adapter != null) {
                    adapter.markJsonPostRead(postView.getIndex());
                }
            }
        }
    };
    /**
     * Vertical swipes on the graph hide or show part of the layout; the mHide checks make repeated
     * swipes in the same direction do nothing.
     */
    GestureDetector gestureDetector = new GestureDetector(new GestureListener(new WeeklyGraphView.IDaySelectedListner() {
        @Override
        public void onSlideUp() {

            if (mHide) {
                mHide = false;
                animate(500, mHide);
            }
        }

        @Override
        public void onSlideDown() {

            if (!mHide) {
                mHide = true;
                animate(500, mHide);
            }
        }

        @Override
        public void onPreviousWeek() {
        }

        @Override
        public void onNextWeek() {
        }

        @Override
        public void onDaySelected(int day) {
        }
    }));

    /**
     * Null by default. The Maps SDK hands out a GoogleMap only through onMapReady of the
     * OnMapReadyCallback this class implements.
     */
    private GoogleMap gMap;

    /**
     * Shows the offline dialog only when none is up, and dismisses it only when one exists, so
     * repeated status broadcasts never stack dialogs.
     */
    private BroadcastReceiver networkStatusUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkManager.NETWORK_STATUS networkStatus = (NetworkManager.NETWORK_STATUS) intent.getExtras()
                    .getSerializable("network_status");

            if (networkStatus.equals(NetworkManager.NETWORK_STATUS.OFFLINE)
                    && networkErrAlert == null) {// to stop recreation when dialog is already open
                showNetworkErrorDialog();
            } else if (networkStatus.equals(NetworkManager.NETWORK_STATUS.ONLINE)
                    && networkErrAlert != null) {
                dismissNetworkErrorDialog();
            }
        }
    };

    /**
     * Ends a scan in progress, then starts a new one only if no DFU is running, the screen is
     * visible and no device has been found yet. This keeps scanning in cycles while the screen is
     * idle.
     * Removed from _pTaskHandler together with the updater in stopRepeatingTask, so stopping the
     * refresh also cancels a pending scan stop.
     */
    Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            logi("stopScanRunnable() isScanning:" + isScanning + " isVisible:" + isVisible()
                    + " isDfuServiceRunning:" + isDfuServiceRunning());
            if (isScanning) {
                isScanning = false;
                stopScan();
            }
            if (isDfuServiceRunning()) {
                return;
            }
            if ((isVisible() && currentDevice == null))
                startScan();
        }
    };

    /**
     * Copies the cellular ICCID and IMEI reported by the device onto the in-memory dog; all other
     * generic actions are ignored.
     */
    private TordeVikGenericListener genericBleListener = new TordeVikGenericListener() {
        @Override
        public void onAction(TordeVikGenericListener.ACTION action, Object result) {
            switch (action) {
                case CELLULAR_INFO_READ:
                    Cellular cellular = (Cellular)result;
                    Dog dog =  _userDogRelation.get_dog();
                    dog.set_iccid(cellular.getIccid());
                    dog.set_imei(cellular.getImei());
                    break;
                default:
                    break;
            }
        }
    };

    private TordeVikBleListener bleListener = new TordeVikBleListener() {
        @Override
        public void onStatusChanged(final HomeMainFragment.SYNC_STATUS status, final int progress) {
            // Service callbacks may come from other threads, so the sync text is updated on the UI
            // thread, and only while visible.
            if (isVisible()) {
                runOnUiThread(() -> {
                    updateSyncText("", status, progress);
                });
            }
        }

        @Override
        public void onOperationTimeout(TordeVikDevice.DEV_TYPE type, String deviceAddress, TordeVikV2BleService.FLOW flow) {
            logi("onOperationTimeout() type:" + type + " address:"+deviceAddress+ " flow:"+flow);
            prepareFirmwareUpdateDialog(bluetoothId, type);
        }

        @Override
        public void onFinishFetching(String version, TordeVikDevice.DEV_TYPE deviceType) {
            logi("onFinishFetching() version:"+version+" devType:"+deviceType.getValue());
            switch (deviceType) {
                case DEV_TYPE_TORDEVIK_1:
                    logi("Found v1 fw version");
                    if ((mFirmwareDialog != null && mFirmwareDialog.isShowing()) ||
                            (mUploadDialog != null && mUploadDialog.isShowing()))
                        return;
                    showFirmwareUploadDlg(deviceType, BluetoothAddress.toMacAddress(bluetoothId));
                    break;
                case DEV_TYPE_TORDEVIK_2:
                case DEV_TYPE_TORDEVIK_V4:
                case DEV_TYPE_TORDEVIK_GPS:
                    String targetVersion = targetFwVersion();
                    if (deviceType.equals(TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_2)) {
                        logi("Found v2 targetFwVersion:" + targetVersion);
                    } else {
                        logi("Found gps/v4 targetFwVersion:" + targetVersion);
                    }
                    // An update is offered only when the version differs, the debug skip flag is
                    // off and neither dialog is showing. A differing version that is blocked by an
                    // open dialog is silently skipped.
                    if (!targetVersion.equals(version) && !Constants.debugSkipFirmwareUpdate &&
                            (mFirmwareDialog == null || !mFirmwareDialog.isShowing()) &&
                            (mUploadDialog == null || !mUploadDialog.isShowing()))
                    {
                        logi("Need fw update current:" + version + " target:" + targetVersion);
                        prepareFirmwareUpdateDialog(bluetoothId, deviceType);
                    } else if (targetVersion.equals(version)) {
                        logi("Fw update NO need - current version is the same as the target one");
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void doFirmwareUpdate() {
            // The message dialog is created once and reused; a showing one is dismissed first so
            // that its message and button can be replaced.
            if (mFirmwareDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DogHomeActivity.this);
                builder.setTitle(R.string.firmware_update_title);
                builder.setCancelable(false);
                mFirmwareDialog = builder.create();
            } else if (mFirmwareDialog.isShowing())
                mFirmwareDialog.dismiss();

            mFirmwareDialog.setMessage(getResources().getString(R.string.firmware_update_start_msg));
            // OK resets the shared 0 to 100 progress dialog and shows it. Only a V1 service is
            // then reconnected with the firmware flag set; for other services this button does not
            // start an upload.
            mFirmwareDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (di, i) -> {
                logi("Show fw upload progress dialog");
                // OK
                if (mUploadDialog == null) {
                    mUploadDialog = new ProgressDialog(DogHomeActivity.this);
                    mUploadDialog.setTitle(R.string.firmware_update_title);
                    mUploadDialog.setCancelable(false);
                    mUploadDialog.setMessage(getString(R.string.file_downloading));
                    mUploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mUploadDialog.setMax(100);
                }
                mUploadDialog.setProgress(0);
                mUploadDialog.show();
                if (mTordeVikBleService instanceof TordeVikV1BleService) {
                    ((TordeVikV1BleService)mTordeVikBleService).setFirmwareRequired(true);
                    Dog dog = _userDogRelation.get_dog();
                    dog.set_bluetooth_id(bluetoothId);
                    mTordeVikBleService.connect(dog);
                }
            });
            logi("Show fw update message dialog");
            mFirmwareDialog.show();
        }

        @Override
        public void onFirmwareUpdateFailed() {
            // Ensures mFirmwareDialog exists for later success messages. The retry toast appears
            // only if an upload dialog was actually on screen.
            if (mFirmwareDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DogHomeActivity.this);
                builder.setTitle(R.string.firmware_update_title);
                builder.setCancelable(false);
                mFirmwareDialog = builder.create();
            } else if (mFirmwareDialog.isShowing())
                mFirmwareDialog.dismiss();

            if (mUploadDialog != null && mUploadDialog.isShowing()) {
                mUploadDialog.dismiss();
                Toast.makeText(DogHomeActivity.this, R.string.fw_retry_msg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void sendFWUploadProgress(int progress) {
            // Progress can arrive before the OK button is pressed, so the progress dialog is
            // created and shown on demand.
            if (mUploadDialog != null && mUploadDialog.isShowing()) {
                mUploadDialog.setProgress(progress);
            } else {
                if (mUploadDialog == null) {
                    mUploadDialog = new ProgressDialog(DogHomeActivity.this);
                    mUploadDialog.setTitle(R.string.firmware_update_title);
                    mUploadDialog.setCancelable(false);
                    mUploadDialog.setMessage(getString(R.string.file_downloading));
                    mUploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mUploadDialog.setMax(100);
                }
                mUploadDialog.setProgress(progress);
                mUploadDialog.show();
            }
            // 200 is above the dialog's maximum of 100 and is treated as completion;
            // mFirmwareDialog must already exist here, since it is used without a null check.
            if (progress == 200) {
                mUploadDialog.dismiss();
                mFirmwareDialog.setMessage(getResources().getString(R.string.firmware_update_success_msg));
                mFirmwareDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                mFirmwareDialog.show();
            }
        }

        @Override
        public void onDisconnected() {
            // Unbind service
            if (mTordeVikBleService != null) {
                DogHomeActivity.this.unbindService(mServiceConnection);
                mTordeVikBleService = null;
            }
            if (isVisible()) {
                _pTaskHandler.post(() -> {
                    if (((mFirmwareDialog != null && mFirmwareDialog.isShowing()) ||
                            (mUploadDialog != null && mUploadDialog.isShowing()))) {
                        return;
                    }
                    firstAttempt = true;
                    startScan();
                });
            }
        }
    };

    /**
     * Parses the advertisement, lets isDeviceOfInterest classify the device, and ignores anything
     * that comes back as DEV_TYPE_UNKNOWN.
     */
    private BluetoothAdapter.LeScanCallback mScanCallbackKitkat = (device, i, bs) -> {
        ScanRecord scanRecord = ScanRecord.parseFromBytes(bs);
        Log.i(TAG," Scan record " + device.getAddress());
        TordeVikDevice.DEV_TYPE devType = isDeviceOfInterest(device, scanRecord);
        if (devType == TordeVikDevice.DEV_TYPE.DEV_TYPE_UNKNOWN) {
            return;
        }
        onDeviceFound(device, devType);
    };

    /**
     * The binder type decides the protocol: a V2 binder connects immediately with FLOW.NONE, while
     * a V1 binder connects after a 500 ms delay.
     * Final, unlike mConnection just below, which can be replaced later. The two bindings hold
     * independent references, and code that unbinds must pass the same object it used to bind.
     * Connection for the BLE service. mConnection below is the one used to bind DogActivityService
     * in onResume.
     * One connection object serves both the V1 and the V2 service bindings made in onDeviceFound.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            if (service instanceof TordeVikV2BleService.LocalBinder) {
                mTordeVikBleService = ((TordeVikV2BleService.LocalBinder) service).getService();
                // First, set listener for all TordeVik devices actions
                if (mTordeVikBleService != null) {
                    // Listeners are set before initialize and connect, so callbacks raised during
                    // connection reach bleListener and genericBleListener.
                    mTordeVikBleService.setListener(bleListener);
                    ((TordeVikV2BleService)mTordeVikBleService).setListener(genericBleListener);
                }
                // If Bluetooth cannot be initialized, the activity is finished.
                if (!mTordeVikBleService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    finish();
                }

                // The dog passed to connect carries the scanned bluetoothId, which decides the
                // device the service talks to.
                Dog dog = _userDogRelation.get_dog();
                dog.set_bluetooth_id(bluetoothId);
                ((TordeVikV2BleService)mTordeVikBleService).connect(dog, TordeVikV2BleService.FLOW.NONE);

            } else if (service instanceof TordeVikV1BleService.LocalBinder) {
                mTordeVikBleService = ((TordeVikV1BleService.LocalBinder) service).getService();
                if (mTordeVikBleService != null) {
                    mTordeVikBleService.setListener(bleListener);
                }
                if (!mTordeVikBleService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    finish();
                }
                // The service may be unbound during the delay, so the null check is repeated
                // inside the delayed task.
                _pTaskHandler.postDelayed(()-> {

                    if (mTordeVikBleService != null) {

                        Dog dog = _userDogRelation.get_dog();
                        dog.set_bluetooth_id(bluetoothId);
                        mTordeVikBleService.connect(dog);
                    }

                }, 500);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (mTordeVikBleService != null) {
                mTordeVikBleService.setListener(null);
            }
            mTordeVikBleService = null;
        }
    };

    /**
     * Binding DogActivityService starts the periodic refresh and losing it stops the refresh, so
     * updates run only while the service is available.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            DogActivityService.LocalBinder binder = (DogActivityService.LocalBinder) service;
            _dogActivityService = binder.getService();
            _daServiceBounded = true;
            startRepeatingTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            _daServiceBounded = false;
            stopRepeatingTask();
        }
    };

    /**
     * Listener fired after firmware zip downloaded
     * Receives the firmware binary download started when the bootloader is found and no cached
     * binary exists.
     */
    private final AsyncTaskCompleteListener mFirmwareDownloadListener = new AsyncTaskCompleteListener() {
        @Override
        public void onTaskCompleted(int requestCode, List result) {
            logi("Dowloaded zip file success");
            ServiceResponse serviceResponse = (ServiceResponse) result.get(0);
            byte[] bytes = (byte[]) serviceResponse.get_extras();
            String fwName = serviceResponse.get_message();
            CacheFileUtils.saveFWBin(getApplicationContext(), bytes, fwName);

            TordeVikDevice.DEV_TYPE devType = TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_1;
            String macAddress = null;
            // Unbind service
            if (mTordeVikBleService != null) {
                DogHomeActivity.this.unbindService(mServiceConnection);
                mTordeVikBleService = null;
            }

            // Codes 98, 38 and 115 use the device's own MAC; 99, 78 and 116 use the MAC
            // incremented by 1. Any other code leaves DEV_TYPE_TORDEVIK_1 with a null address.
            switch (requestCode) {
                case 98:
                    macAddress = BluetoothAddress.toMacAddress(bluetoothId);
                    devType = TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_GPS;
                    break;
                case 99:
                    macAddress = BluetoothAddress.getIncrementedDeviceAddress(BluetoothAddress.toMacAddress(bluetoothId), 1);
                    devType = TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_GPS;
                    break;
                case 38:
                    macAddress = BluetoothAddress.toMacAddress(bluetoothId);
                    devType = TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_2;
                    break;
                case 78:
                    macAddress = BluetoothAddress.getIncrementedDeviceAddress(BluetoothAddress.toMacAddress(bluetoothId), 1);
                    devType = TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_2;
                    break;
                case 115:
                    macAddress = BluetoothAddress.toMacAddress(bluetoothId);
                    devType = TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_V4;
                    break;
                case 116:
                    macAddress = BluetoothAddress.getIncrementedDeviceAddress(BluetoothAddress.toMacAddress(bluetoothId), 1);
                    devType = TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_V4;
                    break;
            }
            showFirmwareUploadDlg(devType, macAddress);
        }

        @Override
        public void onTaskError(int requestCode, ServiceResponse error) {
            logi("Unable to download the FW file");
            if (Constants.release != Constants.Release.PRODUCTION) {
                Toast.makeText(getApplicationContext(), "Unable to download the FW file",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Every callback here uses mUploadDialog without a null check, so the progress dialog must be
     * created before a DFU starts. Phases with no percentage switch it to indeterminate.
     * Nordic DFU progress listener, registered in onCreate through DfuServiceListenerHelper.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override public void onDeviceConnecting(final String deviceAddress) {
            mUploadDialog.setIndeterminate(true);
        }

        @Override public void onDfuProcessStarting(final String deviceAddress) {
            mUploadDialog.setIndeterminate(true);
        }

        @Override public void onEnablingDfuMode(final String deviceAddress) {
            mUploadDialog.setIndeterminate(true);
        }

        @Override public void onFirmwareValidating(final String deviceAddress) {
            mUploadDialog.setIndeterminate(true);
        }

        @Override public void onDeviceDisconnecting(final String deviceAddress) {
            mUploadDialog.setIndeterminate(true);
        }

        // Scanning resumes so the updated device is found again, and the success message replaces
        // the upload progress.
        @Override public void onDfuCompleted(final String deviceAddress) {

            logi("onDfuCompleted");
            startScan();
            mUploadDialog.dismiss();
            // a new instance (made while the update ran) has no firmware dialog yet
            if (mFirmwareDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DogHomeActivity.this);
                builder.setTitle(R.string.firmware_update_title);
                builder.setCancelable(false);
                mFirmwareDialog = builder.create();
            }
            mFirmwareDialog.setMessage(getResources().getString(R.string.firmware_update_success_msg));
            mFirmwareDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (di, i) -> {
                // dismiss dialog
            });
            mFirmwareDialog.show();
        }

        // Retries the upload only if the target firmware bin is still cached; otherwise the abort
        // just closes the progress dialog.
        @Override public void onDfuAborted(final String deviceAddress) {
            logi("onDfuAborted");
            mUploadDialog.dismiss();
            _userDogRelation.get_dog().get_device_hardware_version();
            String targetVersion = targetFwVersion();
            String targetBinPath = targetFwBinPath(targetVersion);
            File file = CacheFileUtils.getFWBinFile(getApplicationContext(), targetBinPath);
            if (file != null && file.exists() && file.isFile()) {
                startFWUpdate(BluetoothAddress.toMacAddress(bluetoothId), file);
            }
        }

        @Override public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            logi("onDfuProgressChanged percent:"+percent + " speed:" +speed + " avgSpeed:"+avgSpeed);

            mUploadDialog.setIndeterminate(false);
            mUploadDialog.setProgress(percent);
        }

        // After 500 ms it retries with the cached bin if there is one. Otherwise it downloads
        // again by hardware version: fitbarkv3 uses GPS code 98, fitbarkv4 uses V4 code 115, and
        // anything else, including null, uses V2 code 38. The download listener then restarts the
        // upload.
        @Override public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            logi("onDfuError() err:"+message);
            // Retry the upload with the cached fw bin, or download the bin again
            new Handler().postDelayed(() -> {
                if (mUploadDialog != null && mUploadDialog.isShowing()) {
                    mUploadDialog.dismiss();
                }
                String hardwareVersion = _userDogRelation.get_dog().get_device_hardware_version();
                String targetVersion = targetFwVersion();
                String targetBinPath = targetFwBinPath(targetVersion);

                File fwBinFile = CacheFileUtils.getFWBinFile(getApplicationContext(), targetBinPath);
                if (fwBinFile != null && fwBinFile.exists() && fwBinFile.isFile()) {
                    logi("Error in DFU upload:"+fwBinFile.getPath());
                    startFWUpdate(BluetoothAddress.toMacAddress(bluetoothId), fwBinFile);
                } else {
                    logi("Error in bin file targetBinPath:"+targetBinPath);
                    if (hardwareVersion != null && hardwareVersion.equals("fitbarkv3")) {
                        Api.get(getApplicationContext())
                                .getFirmwareGpsBin(getApplicationContext(), targetBinPath, mFirmwareDownloadListener, 98);
                    } else if (hardwareVersion != null && hardwareVersion.equals("fitbarkv4")) {
                        Api.get(getApplicationContext())
                                .getFirmwareV4Bin(getApplicationContext(), targetBinPath, mFirmwareDownloadListener, 115);
                    } else {
                        Api.get(getApplicationContext())
                                .getFirmwareV2Bin(getApplicationContext(), targetBinPath, mFirmwareDownloadListener, 38);
                    }
                }
            }, 500);
        }
    };

    /**
     * Removing pending callbacks before reposting keeps exactly one refresh queued, even if run()
     * was also triggered directly.
     * Run directly by startRepeatingTask and removed from _pTaskHandler by stopRepeatingTask.
     */
    private Runnable _mainDogActivityUpdater = new Runnable() {
        @Override
        public void run() {
            Log.v("FBApplication", "update from Repeating task");
            _dogActivityService.getMainDogActiviy();
            _pTaskHandler.removeCallbacks(_mainDogActivityUpdater);
            _pTaskHandler.postDelayed(this, _pTaskInterval);
        }
    };

    /**
     * Shows the downloaded avatar, stores it in the memory cache under the dog slug, and then
     * writes it to disk on a background thread.
     */
    private AsyncTaskCompleteListener mDogPictureListener = new AsyncTaskCompleteListener() {

        @Override
        public void onTaskCompleted(int requestCode, List result) {
            ServiceResponse serviceResponse = (ServiceResponse) result.get(0);
            final Bitmap bitmap = (Bitmap) serviceResponse.get_extras();
            if (_nivBackground != null && bitmap != null) {
                _nivBackground.setImageBitmap(bitmap);
                ImageDownloader.getInstance(getApplicationContext()).setCache("" + _userDogRelation.get_dog().get_slug(), bitmap);
                final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DogHomeActivity.this.getApplicationContext());

                new Thread() {
                    @Override
                    public void run() {
                        // If the data directory cannot be resolved, the error is logged and the
                        // thread ends without sending the broadcast.
                        File dataDir = null;
                        try {
                            dataDir = CacheFileUtils.getLocalDataDir(getApplicationContext(), "Dogs");
                        } catch (Exception e) {
                            FileLog.getInstance(getApplicationContext()).appendStackTrace(e);
                            return;
                        }
                        if (!dataDir.exists()) {
                            dataDir.mkdirs();
                        }
                        FileOutputStream fos = null;
                        try {
                            File outputFile = new File(dataDir, _userDogRelation.get_dog().get_slug() + ".jpg");
                            fos = new FileOutputStream(outputFile);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
                            // The avatar-downloaded broadcast is sent only after compress returns
                            // without throwing, so listeners can read the saved file.
                            broadcaster.sendBroadcast(new Intent(DOG_AVATAR_DOWNLOADED_INTENT));
                        } catch (Exception e) {
                            FileLog.getInstance(getApplicationContext()).appendStackTrace(e);
                        } finally {
                            // Close failures are ignored, because the image has already been
                            // written or the error has been logged.
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (Exception exx) {
                            }
                        }
                    }
                }.start();
            }
        }

        @Override
        public void onTaskError(int requestCode, ServiceResponse error) {
        }
    };

    /**
     * Code 1 builds the stats pager from scratch; code 3 adds older records at the front of the
     * existing adapter.
     * Passed to every getActivitySeries call in getDogActivityDetails; the trailing integer of
     * each call (1, 2 or 3) tells which date window the response belongs to.
     */
    private final AsyncTaskCompleteListener mDailyTaskListener = new AsyncTaskCompleteListener() {
        @Override
        public void onTaskCompleted(int requestCode, List result) {
            ServiceResponse serviceResponse = (ServiceResponse) result.get(0);
            final JSONObject jsonObject = (JSONObject) serviceResponse.get_extras();

            if (requestCode == 1) {
                try {
                    JSONObject activitySeriesObject = jsonObject.getJSONObject("activity_series");
                    JSONArray jsonArray = activitySeriesObject.getJSONArray("records");
                    adapter = new DogStatsAdapter(getApplicationContext(), jsonArray, _userDogRelation.get_dog(), circleClickedListener);
                    pager.setAdapter(adapter);
                    leftArrowIV.setVisibility(View.VISIBLE);
                    rightArrowIV.setVisibility(View.VISIBLE);
                    // Opens on the last record; for example, with 7 records the pager shows item
                    // 6.
                    pager.setCurrentItem(jsonArray.length() - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The tutorial opens once, after the first successful load, because the flag is
                // cleared first.
                if (AppSharedPreferences.isDogHomeTutorialOn(getApplicationContext())) {
                    AppSharedPreferences.setDogHomeTutorial(getApplicationContext(), false);
                    openTutorialPage();
                }

            } else if (requestCode == 3) {
                try {
                    JSONObject activitySeriesObject = jsonObject.getJSONObject("activity_series");
                    JSONArray jsonArray = activitySeriesObject.getJSONArray("records");
                    ((DogStatsAdapter) pager.getAdapter()).addAtFront(jsonArray);
                    // The current index moves by the number of records added, so the same day
                    // stays on screen; for example, page 0 with 7 new records becomes page 7.
                    pager.setCurrentItem(pager.getCurrentItem() + jsonArray.length(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onTaskError(int requestCode, ServiceResponse error) {
            // Only the initial load (code 1) reports errors to the user.
            if (requestCode == 1) {
                if (getApplicationContext() != null)
                    Toast.makeText(getApplicationContext(), error.get_message(), Toast.LENGTH_SHORT).show();
                logi("Network error(HomeMainFragment) for requestCode:8");
            }
        }
    };

    /**
     * Opens the daily view for the date of the current page, or for today in yyyy-MM-dd form while
     * the adapter's dates are not resolved yet.
     */
    private DogStatsAdapter.ICircleClickedListener circleClickedListener = new DogStatsAdapter.ICircleClickedListener() {
        @Override
        public void onCircleClicked() {
            String formattedDate = adapter.getFormattedDate(pager.getCurrentItem());
            if (formattedDate == null) {
                // Dates not resolved yet.
                formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
            }
            openDailyViewActivity(formattedDate);
        }

        @Override
        public void onHealthIndexClicked() {

        }

        @Override
        public void onSleepIndexClicked() {

        }

        @Override
        public void onMilesClicked() {
            // the distance calibration of the dog, with its points per mile as the screen shows them
            Dog dog = _userDogRelation.get_dog();
            Intent intent = new Intent(DogHomeActivity.this, EditDistanceSettingsActivity.class);
            intent.putExtra(EditDistanceSettingsActivity.ARGS_EDIT_DOG, dog);
            intent.putExtra(EditDistanceSettingsActivity.ARGS_DEFAULT_PTS_MILE, Math.round(dog.getPoints_per_mile() / dog.getPoints_scale()));
            startActivity(intent);
        }
    };

    /**
     * A compile-time constant: classes that read it get the value true copied in when they are
     * compiled, so changing it means recompiling them too.
     */
    public static final boolean journalV3Flag = true;

    /**
     * These request codes are not unique. The value 2 is shared with
     * REQUEST_CODE_ACTIVITY_SERIES_START and ASK_MULTIPLE_PERMISSION_REQUEST_CODE, and the value 1
     * with REQUEST_CODE_ACTIVITY_SERIES. A result carrying 2 can't tell by its code alone which of
     * them started it.
     */
    public static final int POST_VIEW_ACTIVITY = 2;
    public static final int REQUEST_CODE_EDIT_DOG_ACTIVITY = 1;
    private static final int REQUEST_CODE_ACTIVITY_SERIES_START = 2;
    private static final int REQUEST_CODE_ACTIVITY_SERIES = 1;
    private static final int ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 2;
    public static final int REQUEST_CODE_CAMERA_OPTION = 5;
    public static final int REQUEST_CODE_GALLERY_OPTION = 4;
    public static final int REQUEST_CODE_CROP = 6;

    /**
     * Same value, 7, as REQUEST_CODE_MAP_ACTIVITY just below, so a handler that switches on the
     * code cannot separate these two.
     */
    public static final int HANDLE_PERMISSION_MANUALLY_REQUEST = 7;

    public static final int REQUEST_CODE_MAP_ACTIVITY = 7;

    private static final String DOG_AVATAR_DOWNLOADED_INTENT = "dog-avatar-downloaded";
    private static final int REQUEST_CODE_ACTIVITY_SERIES_END = 3;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 8;
    public static final int REQUEST_CODE_GALLERY_PERMISSION = 9;
    /**
     * Holds this activity so it can be passed as a Context where code needs one, as when
     * LocalBroadcastManager instances are fetched.
     */
    private Activity self;
    private String userName;
    /**
     * Settings image button
     */
    private ImageView _ivSettings;
    private TextView mShare, mJournalTV, mEmptyJournalTv, mAddPostTv, mJournal2Tv, mLocationTv;
    private SwipeRefreshLayout _swipeRefreshView;
    private RelativeLayout mEmptyJournalView, mShareLayout, mLocationLayout, dogActivityLayout, mLoadingLayout;
    /**
     * Main Layout for showing Dog's name
     */
    private LinearLayout mDogNameLayout, mGpsIconsLayout;
    /**
     * Pick dog text view
     */
    private TextView _tvPickDog;
    private RelativeLayout mLocationHandleLayout;
    private ImageView mPostPaw;
    /**
     * These views, together with mShareLayout, are always moved as one group by animate and
     * hideJournal.
     */
    private RelativeLayout slideHandleButton;
    private ImageView mPostBowl;
    private ImageView mPostDrop;
    private ImageView mPostBall;
    private ImageView mAddPost;
    private ProgressBar mProgressBar;
    private Uri picUri;
    /**
     * Sync icon image view
     */
    private ImageView syncIcon;
    private int currentUserId;
    /**
     * Both this field and _currentPhotoPath are set by createImageFile. The path copy carries a
     * "file:" prefix, while the File holds the bare location.
     */
    private File _currentPhotoFile;
    /**
     * Filled from the cached user_dashboard JSON in getUserDogRelation, together with the user id,
     * email and full name below.
     */
    private String currentUserSlug;
    private String currentUserEmail;
    /**
     * Entry flag set when a navigation page is passed along in the intent
     * When true, Back opens HomePackActivity instead of the normal back behaviour.
     */
    private boolean isNotificationEntry;
    /**
     * Callback type for the BluetoothLeScanner API. mScanCallbackKitkat below is the
     * BluetoothAdapter.LeScanCallback type used by the older startLeScan API, so the two scan
     * paths need separate callback objects.
     */
    private ScanCallback mScanCallback;
    private int height;
    private JSONArray safePlaceArray;
    private MapView mMapView;
    private ImageView mMapExpand;
    /**
     * Sync status text view
     */
    private TextView mSyncTextView;
    private BluetoothLeScanner scanner;
    private String dogName;

    private BluetoothAdapter mBluetoothAdapter;
    private ProgressDialog progressDialog;
    private String _currentPhotoPath;
    /**
     * At most one marker is kept: setDogMarker removes the old one before adding its replacement.
     */
    private Marker dogMarker;

    /**
     * Google map fragment from the layout. Its getMapAsync is called only in the GPS branch, so
     * onMapReady runs only for GPS layouts.
     */
    private SupportMapFragment mapFragment;
    private ImageView mJournalLoading;
    /**
     * These request codes must stay distinct so that returned results can be told apart.
     * GALLERY_INTENT_REQUEST_CODE is also handed to CreatePostActivity's gallery helper, so both
     * paths report under the same code.
     */
    private static final int TAKE_PICTURE_REQUEST_CODE = 5;
    private static final int CROP_PICTURE_REQUEST_CODE = 6;
    private static final int GALLERY_INTENT_REQUEST_CODE = 4;
    /**
     * This is matched in onRequestPermissionsResult, which resumes the camera capture once the
     * permission is granted.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 8;

    /**
     * The receivers are built in the constructor because _receiver is final and must be assigned
     * there.
     */
    public DogHomeActivity() {
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("ACTION_FINISH_ACTIVITY".equals(action)) {
                    finish();
                } else if ("tordevik.com.android.DOG_UPDATE_NOTIFICATION".equals(action)) {
                    // The silent push JSON must hold dog_data.dog. updateLocalCache returns the
                    // merged dog, or null to stop. The UI changes only when the deserialized slug
                    // matches the selected dog, and that work runs on the UI thread.
                    try {
                        Bundle bundle = intent.getExtras();
                        String data = bundle.getString("silent_data");

                        JSONObject jsnobject = new JSONObject(data);
                        if (jsnobject.has("dog_data")) {
                            JSONObject dogDataObject = jsnobject.getJSONObject("dog_data");
                            if (dogDataObject.has("dog")) {
                                JSONObject dogOobject = dogDataObject.getJSONObject("dog");
                                // Do data update
                                final JSONObject updatedDog = updateLocalCache(dogOobject.toString());
                                if (updatedDog == null) {
                                    return;
                                }
                                GsonBuilder gsonBuilder = new GsonBuilder();
                                gsonBuilder.registerTypeAdapter(Dog.class, new DeserializerForDog());
                                final Dog dog = gsonBuilder.create().fromJson(updatedDog.toString(), Dog.class);
                                if (selectedDogSlug.equals(dog.get_slug())) {
                                    // update dog UI
                                    runOnUiThread(() -> {
                                        Log.v(TAG, "updating text from silent push update");
                                        notifyMainDogActivityChange(dog, false);
                                    });
                                }
                            } else {
                                logi("Missing dog object from notification payload");
                            }
                        } else {
                            logi("Missing dog_data from notification payload");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if ("tordevik.com.android.ACTION_UPDATED_DOG".equals(action)) {
                    Log.v("FBApplication", "updating text from broadcast");
                    Dog dog = intent.getExtras().getParcelable("DOG");
                    notifyMainDogActivityChange(dog, false);
                } else if ("tordevik.com.android.ACTION_DISCONNECT_TORDEVIK".equals(action)) {
                    // Unbind service
                    if (mTordeVikBleService != null) {
                        DogHomeActivity.this.unbindService(mServiceConnection);
                        mTordeVikBleService = null;
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                    // Toasts only for the two transitions BONDING to BONDED and BONDED to NONE;
                    // every other bond change is ignored.
                    if (state == BluetoothDevice.BOND_BONDED && previousBondState == BluetoothDevice.BOND_BONDING) {
                        Toast.makeText(getApplicationContext(), "Paired", Toast.LENGTH_SHORT).show();
                    } else if (state == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDED) {
                        Toast.makeText(getApplicationContext(), "Unpaired", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // Handles location pushes: it filters by slug, needs a ui block, updates dogLocation, and
        // then moves the marker and camera if the map is ready.
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {

                String dataToReceive = intent.getStringExtra("silent_data");

                try {
                    JSONObject silentDataObject = new JSONObject(dataToReceive);
                    String slug = silentDataObject.getString("dog_slug");
                    // we receive notifications for all dogs so proceed only if it is its own notification
                    if (selectedDogSlug.compareTo(slug) != 0) {
                        return;
                    }
                    JSONObject locationDataObject = silentDataObject.getJSONObject("location_data");
                    Double latitude = locationDataObject.getDouble("latitude");
                    Double longitude = locationDataObject.getDouble("longitude");
                    long timestamp = locationDataObject.getLong("timestamp");
                    int accuracy = locationDataObject.getInt("accuracy");
                    JSONObject uiObject = null;
                    // A push without last_known_location.ui is ignored entirely, even though its
                    // coordinates were already parsed.
                    if (locationDataObject.has("last_known_location")) {
                        if (locationDataObject.getJSONObject("last_known_location").has("ui")) {
                            uiObject = locationDataObject.getJSONObject("last_known_location").getJSONObject("ui");
                        }
                    }

                    if( uiObject == null )
                        return;

                    if (dogLocation == null) {
                        dogLocation = new DogLocation(
                                getApplicationContext(),
                                latitude,
                                longitude,
                                timestamp,
                                uiObject.getString("state"),
                                uiObject.getString("message"),
                                uiObject.getString("color")
                        );
                    } else {
                        dogLocation.setLatLng(latitude, longitude);
                        dogLocation.setAccuracy(accuracy);
                        dogLocation.setTimestamp(timestamp);
                        dogLocation.setColor(uiObject.getString("color"));
                        dogLocation.setMsg(uiObject.getString("message"));
                        dogLocation.setState(uiObject.getString("state"));
                    }

                    // If the map is not ready yet, dogLocation is still updated and nothing is
                    // drawn.
                    if( gMap == null )
                        return;

                    setDogMarker(dogLocation.getLatLng());

                    // The camera keeps its current zoom level and only re-centres on the new
                    // position.
                    gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            dogLocation.getLatLng(), gMap.getCameraPosition().zoom));

                } catch( JSONException e ){
                    e.printStackTrace();
                }
            }
        };
    }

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
        // The finish action comes as every sender sends it (log-out, sign-in, the add-dog wizard).
        registerReceiver(_receiver, new IntentFilter("ACTION_FINISH_ACTIVITY"));
        //bluetooth firmware update progress listener
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
        if (isDfuServiceRunning()) {
            showFWProgressDlg();
        }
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
                new IntentFilter(DOG_AVATAR_DOWNLOADED_INTENT));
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
                        Manifest.permission.ACCESS_FINE_LOCATION}, ASK_MULTIPLE_PERMISSION_REQUEST_CODE);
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
        _tvPickDog.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        mSyncTextView.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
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
        // Without a cached journal for this dog, getJournalCache gives the default one, whose
        // last_sync_time asks for the whole journal again.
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

    /*
     * Runs the screen for one dog. It handles results from the edit, journal, photo, share and
     * tracking screens, scans over BLE for the dog's device, and runs firmware updates through the DFU
     * library. In onResume it binds DogActivityService through mConnection, listens for network
     * status, refreshes the last known location while tracking is on, and starts a scan unless a
     * connected BLE service is bound or DFU is running. onPause, onStop and onDestroy undo those steps
     * in reverse, and boolean flags record which receivers and bindings are live so that teardown
     * releases only those. Firmware flows from prepareFirmwareUpdateDialog, which downloads the zip if
     * needed or shows the confirm dialog, to startFWUpdate.
     */

    @Override
    public void onBackPressed() {
        // CLEAR_TOP reuses a HomePackActivity that is already in the task and removes the
        // activities above it, so leaving a screen opened from a notification lands on the pack
        // screen instead of exiting.
        if (isNotificationEntry) {
            Intent intent = new Intent(DogHomeActivity.this, HomePackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
            logi("Request user dashboard checkException:false");
            // Asks for a fresh dashboard after a normal Back, passing checkException false.
            DataManager.getInstance(getApplicationContext()).fetchUserDashboard(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is passed to gestureDetector, and its result decides whether the touch is
        // consumed, so gestureDetector has to be set before the first touch arrives.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result is ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_EDIT_DOG_ACTIVITY:
                // edited dog returned
                if (data == null) {
                    return;
                }
                Dog d1 = _userDogRelation.get_dog();
                Dog d2 = data.getExtras().getParcelable("EDITED_DOG");
                // The dog is replaced only when the returned dog has the same slug. A changed
                // bluetooth id also sets the application's needRefresh flag.
                if (d1.get_slug().equals(d2.get_slug()))
                {
                    if (!d1.get_bluetooth_id().equalsIgnoreCase(d2.get_bluetooth_id())) {
                        FBApplication app = (FBApplication) getApplication();
                        app.needRefresh = true;
                    }
                    _userDogRelation.set_dog(d2);
                    updateLocalCache(d2.get_slug(), d2);
                    // Kilograms are stored as true unless the unit is "lbs" in any case. For
                    // example, "LBS" stores false and "kg" stores true.
                    AppSharedPreferences.setWtUnitsKgs(getApplicationContext(), !d2.get_weight_unit().equalsIgnoreCase("lbs"));
                }
                // This line and everything after it in the case run even when the slugs differ,
                // using d2's values.
                String version = d2.get_firmware_version();
                if (version != null && !version.equals("")) {
                    selectedDogFW_V = version;
                }

                version = d2.get_target_firmware_version();
                if (version != null && !version.equals("")) {
                    selectedDogFWTarget = version;
                }

                bluetoothId = d2.get_bluetooth_id();
                updateDogActivity(d2);

                // Content is rebuilt and journal posts are fetched again when the old hardware
                // version was null or differs from the new one. The second argument is true only
                // when the relation status is "OWNER".
                if (d1.get_device_hardware_version() == null
                        || !d1.get_device_hardware_version().equals(d2.get_device_hardware_version())) {
                    initializeContent(d2.get_device_hardware_version(), _userDogRelation.get_status().equals("OWNER"));
                    getJournalPosts();
                }

                break;

            case 2:
                // journal post created
                if (FBApplication.get().networkManager.requestNetworkStatus().equals(NetworkManager.NETWORK_STATUS.OFFLINE)) {
                    Toast.makeText(DogHomeActivity.this, R.string.offline_post_creation, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (data != null) {
                    post_slug = data.getStringExtra("post_slug");
                }

                getJournalPosts();
                break;

            case GALLERY_INTENT_REQUEST_CODE:
                // picture picked from gallery
                if (data == null) {
                    return;
                }
                Uri imageUri = data.getData();
                if (imageUri != null) {
                    Log.i("TAG", "Start Crop!!");
                    crop(imageUri);
                }
                break;

            case TAKE_PICTURE_REQUEST_CODE:
                // picture taken with camera
                if (picUri != null) {
                    Log.i("TAG", "Start Crop!!");
                    crop(picUri);
                }
                break;

            case CROP_PICTURE_REQUEST_CODE:
                // get the returned data
                if (data == null) {
                    return;
                }

                Uri shareUri = data.getData();
                showShareIntents(shareUri);
                break;
            case REQUEST_CODE_MAP_ACTIVITY:
                // tracking switched on
                if (data != null) {
                    // Bundle.getDouble returns 0.0 for a missing key, so missing coordinates would
                    // put the marker at (0, 0).
                    Bundle b = data.getExtras();
                    boolean trackingOn = b.getBoolean("tracking_status");
                     _userDogRelation.get_dog().setTracking_active(trackingOn);
                    Double latitude = b.getDouble("latitude");
                    Double longitude = b.getDouble("longitude");
                    LatLng loc = new LatLng(latitude, longitude);
                    updateDogMarkerPosition(loc);

                    // Registers the location receiver only on the first tracking result, which
                    // keeps it from being registered twice.
                    if (!locationReceiverStarted) {
                        locationReceiverStarted = true;
                        IntentFilter locFilter = new IntentFilter("tordevik.com.android.LOCATION_NOTIFICATION");
                        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(locationReceiver, locFilter);
                    }
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Puts back the listener that onStop cleared, so BLE events reach this screen only while
        // it is visible.
        if (mTordeVikBleService != null) {
            mTordeVikBleService.setListener(bleListener);
        }
    }

    private void checkNetworkStatusAndShowDialogIfOffline() {
        // Shows the dialog only when the network is offline and no error dialog is already
        // showing, so dialogs never stack.
        if (FBApplication.get().networkManager.requestNetworkStatus().equals(NetworkManager.NETWORK_STATUS.OFFLINE) && (networkErrAlert == null)) {
            showNetworkErrorDialog();
        }
    }

    private void showNetworkErrorDialog() {
        networkErrAlert = Utils.showCustomError(self, (dialog, which) -> networkErrAlert = null, getString(R.string.network_connection_err));
    }

    /**
     * Must be called only while networkErrAlert is non-null.
     */
    private void dismissNetworkErrorDialog() {
        networkErrAlert.dismiss();
        networkErrAlert = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkNetworkStatusAndShowDialogIfOffline();

        Intent intent = new Intent(this, DogActivityService.class);
        _daServiceBounded = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        IntentFilter networkStatusFilter = new IntentFilter("tordevik.com.android.NETWORK_STATUS_UPDATE_NOTIFICATION");
        LocalBroadcastManager.getInstance(this).registerReceiver(networkStatusUpdateReceiver, networkStatusFilter);

        // Refreshes the location with task id 88 for the selected dog only, with this activity as
        // the listener.
        if (locationReceiverStarted) {
            ArrayList<String> dogSlugs = new ArrayList<>();
            dogSlugs.add(selectedDogSlug);
            Api.get(this).getLastKnownDogLocations(mAccessToken, dogSlugs, this, 88);
        }

        // There are three cases. With no service and no scan running, scanning starts unless DFU
        // is running. With a bound but disconnected service, the service is dropped and scanning
        // starts again. With a connected service, or a scan already running, nothing happens.
        if (mTordeVikBleService == null && !isScanning) {
            boolean dfuServiceRunning = isDfuServiceRunning();
            if (dfuServiceRunning) {
                return;
            }
            startScan();
        } else {
            if (mTordeVikBleService != null && !mTordeVikBleService.isConnected()) {
                unbindService(mServiceConnection);
                mTordeVikBleService = null;
                firstAttempt = true;
                startScan();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        logi("onPause()");

        // The repeating task stops on pause only when DogActivityService was bound.
        if (_daServiceBounded) {
            unbindService(mConnection);
            _daServiceBounded = false;
            stopRepeatingTask();
        }

        // Matches the registration done in onResume, so the receiver is never registered twice
        // across resumes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkStatusUpdateReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        logi("onStop()");
        if (mTordeVikBleService != null) {
            mTordeVikBleService.setListener(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        logi("onDestroy()");

        if (receiverRegistered) {
            receiverRegistered = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
            unregisterReceiver(_receiver);
        }

        if (locationReceiverStarted) {
            locationReceiverStarted = false;
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(locationReceiver);
        }

        if (didEnterBackgroundRegistered) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(didEnterBackgroundReceiver);
        }

        if (didDownloadDogAvatarRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(didDownloadDogAvatar);
            didDownloadDogAvatarRegistered = false;
        }

        // Unregisters the DFU progress listener. onDestroy then stops the repeating task and the
        // BLE work whatever the bind flags say.
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        if (_daServiceBounded) {
            unbindService(mConnection);
            _daServiceBounded = false;
        }

        stopRepeatingTask();
        killBluetoothTasks();
    }

    private void killBluetoothTasks() {
        logi("killBluetoothTasks()");
        if (mTordeVikBleService != null) {
            logi("Unbind service");
            unbindService(mServiceConnection);
            // Only a TordeVikV2BleService is closed and stopped here. Other service types are just
            // unbound.
            if (mTordeVikBleService instanceof TordeVikV2BleService) {
                logi("Close connection & stop service");
                ((TordeVikV2BleService) mTordeVikBleService).close();
                ((TordeVikV2BleService) mTordeVikBleService).stop();
            }
            mTordeVikBleService = null;
        }
        // Runs even when no service was bound, so a scan in progress also ends.
        stopScan();
    }

    private void startScan() {
        // Without an adapter there is nothing to scan with. isScanning stays false, so a later
        // onResume will try again.
        if (mBluetoothAdapter == null) {
            logi("startScan() device:" + bluetoothId.toUpperCase() + " ble enabled:" + false);
            return;
        }

        if (bluetoothId.equalsIgnoreCase("000000000000")) {
            logi("startScan() device:000000000000 ble enabled:false invalid:true");
            return;
        }

        logi("startScan() device:" + bluetoothId.toUpperCase() + " ble enabled:" + mBluetoothAdapter.isEnabled());

        scanner = mBluetoothAdapter.getBluetoothLeScanner();
        isScanning = true;

        // The callback is made once and reused so that stopScan stops the same callback that
        // startScan registered.
        if (mScanCallback == null)
            mScanCallback = new TordeVikScanCallback(this, getApplicationContext());

        // A null scanner, for example when Bluetooth is off, skips the scan but still posts the
        // stop timeout below.
        if (scanner == null) {
            logi("Bluetooth not enabled mac:" + mBluetoothAdapter.isEnabled());
        } else {

            updateSyncText("", HomeMainFragment.SYNC_STATUS.SEARCHING, 0);

            List<ScanFilter> filters = new ArrayList<>();

            ScanFilter.Builder scanFilterBulder = new ScanFilter.Builder();

            // Each setDeviceName call resets the name on the shared builder before build() takes a
            // copy, so the list ends up with one filter per name. A result matches if any one
            // filter matches, so with no dog this gives 4 filters.
            if (_userDogRelation == null || _userDogRelation.get_dog() == null) {
                logi("Filter for all TordeVik devices");
                filters.add(scanFilterBulder.setDeviceName("TordeVik").build());
                filters.add(scanFilterBulder.setDeviceName("FB BL").build());
                filters.add(scanFilterBulder.setDeviceName("TordeVik GPS").build());
                filters.add(scanFilterBulder.setDeviceName("FBG BL").build());
            } else {
                String hwVersion;
                Dog d = _userDogRelation.get_dog();
                hwVersion = d.get_device_hardware_version();
                // Without a hardware version the filters cannot be chosen, so the scan is
                // abandoned and the scan state is reset.
                if (hwVersion == null) {
                    logi("startScan() scan not started hwVersion:null bluetoothId:" + d.get_bluetooth_id());
                    isScanning = false;
                    scanner = null;
                    return;
                }
                // "fitbarkv3" and "fitbarkv4" get three name filters. Any other value, including
                // v1 and v2, gets two.
                switch (hwVersion) {
                    case "fitbarkv3":
                    case "fitbarkv4":
                        logi("Filter only GPS/V4 devices");
                        filters.add(scanFilterBulder.setDeviceName("TordeVik GPS").build());
                        filters.add(scanFilterBulder.setDeviceName("TordeVik V4").build());
                        filters.add(scanFilterBulder.setDeviceName("FBG BL").build());
                        break;
                    default:
                        logi("Filter only V1/V2 devices");
                        filters.add(scanFilterBulder.setDeviceName("TordeVik").build());
                        filters.add(scanFilterBulder.setDeviceName("FB BL").build());
                        break;
                }
            }

            if (firstAttempt) {
                firstAttempt = false;
            }

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // On Android 12 and later, scanning needs the BLUETOOTH_SCAN permission. Without it
            // the method returns before the scan and before the stop timeout is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    logi("User has not allowed for bluetooth scan permission");
                    isScanning = false;
                    return;
                }
            }

            scanner.startScan(filters, settings, mScanCallback);
        }

        currentDevice = null;

        updateSyncText("", HomeMainFragment.SYNC_STATUS.SEARCHING, 0);
        // stopScanRunnable ends the scan after 5000 ms.
        if (_pTaskHandler != null)
            _pTaskHandler.postDelayed(stopScanRunnable, SCAN_INTERVAL);
    }

    /**
     * Stop BLE scanning.
     */
    private void stopScan() {
        logi("stopScan()");
        // The flag and the idle sync text are reset first, so the state is cleared even when the
        // scanner cannot be stopped.
        isScanning = false;
        updateSyncText("", HomeMainFragment.SYNC_STATUS.IDLE, 0);
        // stopScan is called only with a scanner and an enabled adapter.
        if (scanner != null && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            logi("Scanner stopped");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            scanner.stopScan(mScanCallback);
        }
    }

    public void prepareFirmwareUpdateDialog(final String address, final TordeVikDevice.DEV_TYPE devType) {
        logi("prepareFirmwareUpdateDialog()");

        String targetFwVersion = targetFwVersion();
        // The cached zip path depends on both the target firmware version and devType.
        String zipPath = AppSharedPreferences.getSelectedFwPath(getApplicationContext(), targetFwVersion, devType);
        logi("targetZipPath:" + zipPath);
        if (CacheFileUtils.asFWBinFile(getApplicationContext(), zipPath)) {
            logi("Zip file already exists");
            if (mTordeVikBleService != null) {
                // Any exception from unbindService is swallowed, so an unbind that fails still
                // clears the service reference.
                try {
                    unbindService(mServiceConnection);
                } catch (Exception e) {
                    // nop
                }
                mTordeVikBleService = null;
            }
            // The dialog gets the MAC address derived from bluetoothId.
            showFirmwareUploadDlg(devType, BluetoothAddress.toMacAddress(bluetoothId));
        } else {
            logi("Zip file don't exists");
            logi("Download zip file for:" + targetFwVersion);
            // DEV_TYPE_TORDEVIK_1 maps to 98, DEV_TYPE_TORDEVIK_2 to 38 and DEV_TYPE_TORDEVIK_V4 to
            // 115. Any other type, such as GPS, keeps 98. mFirmwareDownloadListener receives the
            // download result.
            int taskId = 98;  /* fallback */
            switch (devType) {
                case DEV_TYPE_TORDEVIK_1:
                    taskId = 98;
                    break;
                case DEV_TYPE_TORDEVIK_2:
                    taskId = 38;
                    break;
                case DEV_TYPE_TORDEVIK_V4:
                    taskId = 115;
                    break;
            }
            Api.get(getApplicationContext()).getFirmware(getApplicationContext(), devType, zipPath, mFirmwareDownloadListener, taskId);
        }
    }

    private void startFWUpdate(String btAddress, File binPath) {
        // No second DFU run starts while one is already running.
        boolean dfuServiceRunning = isDfuServiceRunning();
        if (dfuServiceRunning) {
            return;
        }

        showFWProgressDlg();
        // On Android 8 and later, DfuServiceInitiator.createDfuNotificationChannel is called
        // before the DFU service starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(getApplicationContext());
        }
        String binLocalPath = binPath.getPath();
        final Uri binUri = Uri.fromFile(new File(binLocalPath));
        // Packet receipt notifications are turned on only below Android 6, with a value of 12.
        // Bonding is not kept and forced DFU is off.
        final DfuServiceInitiator starter = new DfuServiceInitiator(btAddress)
                .setDeviceName("TordeVik").setKeepBond(false).setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                .setDisableNotification(true)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        // The firmware is given to the DFU service both as a file URI and as the plain path.
        starter.setZip(binUri, binLocalPath);

        // start DFU service
        starter.start(this, DfuService.class);
    }

    private void showFWProgressDlg() {
        if (mUploadDialog == null) {
            mUploadDialog = new ProgressDialog(this);
            mUploadDialog.setTitle(R.string.firmware_update_title);
            mUploadDialog.setCancelable(false);
            mUploadDialog.setMessage(getString(R.string.file_downloading));
            mUploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mUploadDialog.setMax(100);
        }

        // These values are reset on every call, so a dialog that is reused starts indeterminate at
        // 0 of 100.
        mUploadDialog.setMax(100);
        mUploadDialog.setProgress(0);
        mUploadDialog.setIndeterminate(true);

        if (!mUploadDialog.isShowing()) {
            mUploadDialog.show();
        }
    }

    private void showFirmwareUploadDlg(final TordeVikDevice.DEV_TYPE devType, final String deviceAddress) {

        logi("showFirmwareUploadDlg() version:" + devType.getValue() + " btAddress:" + deviceAddress);

        // The scan is stopped before the dialog so that scanning does not run during the update.
        stopScan();

        // Returns without showing anything when the activity is finishing.
        if (isFinishing()) {
            logi("showFirmwareUploadDlg(): halted. activity is finishing");
            return;
        }
        if (mFirmwareDialog == null) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.firmware_update_title);
            dialog.setCancelable(false);
            mFirmwareDialog = dialog.create();
        }
        mFirmwareDialog.setMessage(getResources().getString(R.string.firmware_update_start_msg));
        // The button is set again on every call so that the click uses this call's devType and
        // deviceAddress.
        mFirmwareDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // For DEV_TYPE_TORDEVIK_1 this branch only shows the progress dialog and logs. It
                // starts no transfer.
                if (devType.equals(TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_1)) {
                    if (mUploadDialog == null) {
                        mUploadDialog = new ProgressDialog(DogHomeActivity.this);
                        mUploadDialog.setTitle(R.string.firmware_update_title);
                        mUploadDialog.setCancelable(false);
                        mUploadDialog.setMessage(getString(R.string.file_downloading));
                        mUploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        mUploadDialog.setMax(100);
                    }

                    mUploadDialog.setProgress(0);

                    mUploadDialog.show();

                    logi("start FwUpdate:" + devType.getValue() + " btAddress:" + deviceAddress);

                } else if (devType.equals(TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_2) || devType.equals(TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_GPS) || devType.equals(TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_V4)) {

                    String targetVersion = targetFwVersion();
                    String binPath = targetFwBinPath(targetVersion);
                    File binFile = CacheFileUtils.getFWBinFile(getApplicationContext(), binPath);

                    logi("Start FwUpdate:" + devType.toString() + " btAddress:" + deviceAddress + " binPath:" + binFile);

                    if (binFile != null && binFile.exists() && binFile.isFile()) {
                        startFWUpdate(deviceAddress, binFile);
                    } else {
                        logi("File bin not found!");
                    }
                }
            }
        });

        mFirmwareDialog.show();
    }

    /*
     * Drives a dog's home screen: a stats pager, a background photo, and safe places and the last
     * known location on a Google map, with links to post creation, profile editing and a full map
     * screen. During a Bluetooth scan, isDeviceOfInterest classifies each advertisement, and
     * onDeviceFound compares its address with the stored bluetoothId. On a match it either binds the
     * matching BLE service or, at the bootloader address, starts a firmware upload from a cached
     * binary, downloading the binary first if needed. Network replies arrive in onTaskCompleted keyed
     * by task id and fill safePlaces, the shape lists and dogLocation, which the map and
     * showMapActivity read. A runnable refreshes the screen and is cancelled on the same handler as
     * the scan timeout.
     */

    /**
     * Returns a type only when two signals agree: the type byte in the manufacturer data and an
     * advertised service UUID of the same generation. A null device, no manufacturer data, an
     * unmapped type byte, no service UUIDs or a mismatch all give DEV_TYPE_UNKNOWN; for example, a
     * second-generation type byte advertised with only a first-generation UUID falls through the
     * loop. Only TORDEVIK_1, TORDEVIK_2, TORDEVIK_V4 or UNKNOWN can come back from here.
     */
    public TordeVikDevice.DEV_TYPE isDeviceOfInterest(BluetoothDevice device, ScanRecord record) {
        if (device != null) {
            String address = device.getAddress();
            Log.i(TAG, "Scan record " + address);
            List<ParcelUuid> serviceUuids = record.getServiceUuids();
            byte[] manufacturerData = ByteUtils.getManufacturerData(record.getBytes(), 13);
            if (manufacturerData == null)
                return TordeVikDevice.DEV_TYPE.DEV_TYPE_UNKNOWN;

            // toUnsignedByte keeps values above 127 from turning negative before the enum lookup;
            // fromInt gives null for values it does not map.
            TordeVikDevice.DEV_TYPE devType = TordeVikDevice.DEV_TYPE.fromInt(ByteUtils.toUnsignedByte(manufacturerData[10]));
            if (devType == null)
                return TordeVikDevice.DEV_TYPE.DEV_TYPE_UNKNOWN;

            if (serviceUuids != null) {
                // Every matching UUID returns the same devType, so the order of the advertised
                // list does not change the result.
                for (ParcelUuid parcelUuid : serviceUuids) {
                    String uuid = parcelUuid.getUuid().toString();
                    // The advertised service must match the device type found in the manufacturer data
                    boolean isV1Service = uuid.equals("6f66576f-6f66-576f-6b21-617274424669")
                            || uuid.equals("0000ffa0-0000-1000-8000-00805f9b34fb");
                    boolean isV2Service = uuid.equals("46697442-6172-6b21-576f-6f66576f6f67")
                            || uuid.equals("0000fe59-0000-1000-8000-00805f9b34fb");
                    // TORDEVIK_2 and TORDEVIK_V4 share the same service UUIDs, so only the type byte
                    // tells them apart.
                    if (isV1Service && devType == TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_1
                            || isV2Service && devType == TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_2
                            || isV2Service && devType == TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_V4) {
                        return devType;
                    }
                }
            }
        }
        return TordeVikDevice.DEV_TYPE.DEV_TYPE_UNKNOWN;
    }

    /**
     * Takes the type from isDeviceOfInterest. For V2, V4 and GPS there are three outcomes: the
     * bootloader address leads to a firmware upload or download, the device's own address while
     * scanning leads to a delayed V2 service binding, and any other address is ignored. V1 devices
     * only get the normal connection, and unknown types are ignored.
     */
    public void onDeviceFound(BluetoothDevice device, TordeVikDevice.DEV_TYPE deviceType) {
        String address = device.getAddress();
        switch (deviceType) {
            case DEV_TYPE_TORDEVIK_2:
            case DEV_TYPE_TORDEVIK_V4:
            case DEV_TYPE_TORDEVIK_GPS:
                // Only react while scanning or while a firmware dialog is on screen
                if (!isScanning
                        && (mFirmwareDialog == null || !mFirmwareDialog.isShowing())
                        && (mUploadDialog == null || !mUploadDialog.isShowing())) {
                    break;
                }
                // In bootloader mode the device advertises with its address incremented by one
                String bootloaderAddress = BluetoothAddress.toMacAddress(
                        BluetoothAddress.getIncrementedDeviceAddress(BluetoothAddress.toMacAddress(bluetoothId), 1));
                if (address.equalsIgnoreCase(bootloaderAddress)) {
                    logi("onDeviceFound() found v2/gps in bootloader mac:" + bluetoothId + " request fw update");
                    // Stopping the scan first keeps it from reporting the bootloader again while
                    // the firmware step proceeds.
                    stopScan();
                    // The target version picks the binary path. If asFWBinFile finds the file, the
                    // upload dialog opens at once; otherwise the binary is downloaded to that path
                    // and the result goes to mFirmwareDownloadListener.
                    String fwBinPath = targetFwBinPath(targetFwVersion());
                    if (CacheFileUtils.asFWBinFile(getApplicationContext(), fwBinPath)) {
                        showFirmwareUploadDlg(deviceType, address);
                    } else {
                        // The request code is picked per type, with GPS and any other type falling
                        // to the default value.
                        int requestCode;
                        switch (deviceType) {
                            case DEV_TYPE_TORDEVIK_2:
                                requestCode = 78;
                                break;
                            case DEV_TYPE_TORDEVIK_V4:
                                requestCode = 116;
                                break;
                            default:
                                requestCode = 99;
                                break;
                        }
                        Api.get(getApplicationContext())
                                .getFirmware(getApplicationContext(), deviceType, fwBinPath, mFirmwareDownloadListener, requestCode);
                    }
                } else if (address.equalsIgnoreCase(BluetoothAddress.toMacAddress(bluetoothId)) && isScanning) {
                    logi("onDeviceFound() found v2/gps mac:" + bluetoothId + " start connection");
                    stopScan();
                    // Binding happens 500 ms after the scan stops, on the looper of the calling
                    // thread, and currentDevice is only set inside the delayed block, so it keeps
                    // its earlier value until then.
                    new Handler().postDelayed(() -> {
                        Intent serviceIntent = new Intent(getApplicationContext(), TordeVikV2BleService.class);
                        serviceIntent.putExtra("dev_type", deviceType);
                        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                        this.currentDevice = device;
                    }, 500L);
                }
                break;
            // V1 devices have no bootloader branch and are bound at once, with no delay and using
            // the activity itself as the context.
            case DEV_TYPE_TORDEVIK_1:
                if (address.equalsIgnoreCase(BluetoothAddress.toMacAddress(bluetoothId)) && isScanning) {
                    logi("onDeviceFound() found v1 mac:" + bluetoothId + " start connection");
                    stopScan();
                    Intent serviceIntent = new Intent(this, TordeVikV1BleService.class);
                    serviceIntent.putExtra("dev_type", deviceType);
                    bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                    currentDevice = device;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walks every running service that ActivityManager reports and matches on the class name, so
     * it returns true whenever DfuService is running, whichever component started it.
     */
    private boolean isDfuServiceRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the updater once, synchronously on the calling thread; nothing here schedules later
     * runs.
     */
    private void startRepeatingTask() {
        BatteryLogger
                .getInstance(getApplicationContext())
                .appendLog(TAG + " Start repeating task");
        _mainDogActivityUpdater.run();

    }

    private void stopRepeatingTask() {
        BatteryLogger
                .getInstance(getApplicationContext())
                .appendLog(TAG + " Stop repeating task");
        // With no handler there is nothing to cancel, so only the log line is written.
        if (_pTaskHandler == null)
            return;

        _pTaskHandler.removeCallbacks(_mainDogActivityUpdater);
        _pTaskHandler.removeCallbacks(stopScanRunnable);
    }

    /**
     * Gives the adapter the new dog and redraws the visible page, which is found by a tag equal to
     * its position as text (page 2 has tag "2"), then notifies the pager. Before the adapter
     * exists, the call does nothing.
     */
    private void updateValues(Dog pDog) {
        if (adapter != null) {
            adapter.setDog(pDog);

            adapter.updateViewAt(pager.findViewWithTag("" + pager.getCurrentItem()), pager.getCurrentItem());
            adapter.notifyDataSetChanged();
        }
    }

    private void updateDateText(String currentLastDate) {

        Log.v("FBApplication", "Updating Synctext " + currentLastDate);

        // The null check allows calls before the sync label is bound.
        if (mSyncTextView != null)
            mSyncTextView.setText(currentLastDate);
    }

    @SuppressWarnings("ResourceType")
    private void setBackgroundPic() {
        Log.v(TAG, "setBackgroundPic()");
        Bitmap b = getDogImage("" + _userDogRelation.get_dog().get_slug());
        if (b != null)
            _nivBackground.setImageBitmap(b);

        Api.get(this).getDogPicture(mAccessToken, "" + _userDogRelation.get_dog().get_slug(), mDogPictureListener, 2);

    }

    /**
     * Decodes <slug>.jpg from the Dogs cache directory, so slug "rex" reads Dogs/rex.jpg. It
     * returns null when the directory cannot be resolved (the exception is logged to FileLog),
     * when the file is absent or when decoding fails. A missing directory is created first, so a
     * first call gives null rather than an error.
     */
    public Bitmap getDogImage(String dogSlug) {
        Bitmap b = null;
        File pFile = null;
        try {
            pFile = CacheFileUtils.getLocalDataDir(this, "Dogs");
        } catch (Exception mException) {
            FileLog
                    .getInstance(this.getApplicationContext())
                    .appendStackTrace(mException);

            return null;
        }

        if (!pFile.exists())
            pFile.mkdirs();

        File pPhoto = new File(pFile, dogSlug + ".jpg");
        if (pPhoto.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(pPhoto);
                b = BitmapFactory.decodeStream(fis);
            } catch (Exception pException) {
                pException.printStackTrace();
            } finally {
                // Closing in finally releases the file handle even when decoding throws.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception pException) {
                        pException.printStackTrace();
                    }
                }
            }
        }

        return b;

    }

    @Override
    public void onClick(View pView) {
        switch (pView.getId()) {
            case R.id.fragment_home_pick_dog_container:
                openDogProfileActivity();
                break;
            case R.id.add_post:
            case R.id.add_post2:
            case R.id.add_post_tv:
                // Post creation needs the network; offline, a toast is shown and no activity
                // starts.
                if (FBApplication.get().networkManager
                        .requestNetworkStatus()
                        .equals(NetworkManager.NETWORK_STATUS.OFFLINE)) {
                    Toast.makeText(this, R.string.offline_post_creation, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(this, CreatePostActivity.class);
                    String dogSlug = _userDogRelation.get_dog().get_slug();
                    intent.putExtra("userSlug", currentUserSlug);
                    intent.putExtra("dogSlug", dogSlug);
                    intent.putExtra("userName", userName);
                    intent.putExtra("dogName", _userDogRelation.get_dog().get_name());

                    startActivityForResult(intent, 2);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_still);
                }
                break;
            case R.id.fragment_home_main_iv_settings:
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case R.id.left_arrow:
                // The arrows stop at both ends: left does nothing on page 0, and with 3 pages
                // right stops at index 2.
                if (pager.getCurrentItem() != 0) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                }
                break;
            case R.id.right_arrow:
                if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
                break;
            case R.id.share_layout:
                openPhotoDialog();
                break;
            case R.id.location_title_tv:
            case R.id.paw_post:
                showLocation(true);
                break;
            case R.id.journal_title_tv:
            case R.id.ball_post:
                showLocation(false);
                break;
            case R.id.expand_icon:
                showMapActivity();
                break;
            case R.id.slideHandleButton:
                // mHide is toggled first, and its new value is what animate receives, with a
                // duration of 500.
                animate(500, mHide = !mHide);
                break;
        }
    }

    /**
     * Adds the place to safePlaces and builds, but does not draw, its map shape. Circles and
     * polygons go to separate lists, which onTaskCompleted draws once gMap exists. Other types are
     * kept in safePlaces with no shape. All three lists must already exist, because they are added
     * to without null checks; any exception from SafePlace's constructor propagates to the caller.
     */
    private void addSafePlaceOnMap(JSONObject jsonSafePlace) throws Exception {
        SafePlace safePlace = new SafePlace(jsonSafePlace);
        safePlaces.add(safePlace);
        switch (safePlace.getType()) {
            case CIRCLE:
                CircleOptions circleOptions = new CircleOptions()
                        .center(safePlace.getCenter())
                        .radius(safePlace.getRadius())
                        .fillColor(Color.parseColor("#3930CDD7"))
                        .strokeColor(Color.parseColor("#30CDD7"))
                        .strokeWidth(1.2f);
                circleSafePlaceList.add(circleOptions);
                break;
            case POLYGON:
                PolygonOptions polygonOptions = new PolygonOptions()
                        .fillColor(Color.parseColor("#3930CDD7"))
                        .strokeColor(Color.parseColor("#30CDD7"))
                        .strokeWidth(1.2f)
                        .add(safePlace.getBoundaryPts());
                polygonSafePlaceList.add(polygonOptions);
                break;
        }

    }

/**
 * With no known location, a warning that cannot be cancelled is shown and nothing opens. Otherwise
 * locationReceiver is unregistered if it was registered, and the map screen starts with request
 * code 7.
 */
private void showMapActivity() {
    if (dogLocation == null) {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.warning)
                .setMessage(getString(R.string.map_no_locations))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    //do nothing
                });

        androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        return;
    }
    // The flag is cleared together with unregistering, so a later call skips the unregister.
    if (locationReceiverStarted) {
        locationReceiverStarted = false;
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(locationReceiver);
    }
    Intent intent = new Intent(this, MapTrackingActivity.class);
    intent.putExtra("dog", _userDogRelation.get_dog());
    intent.putExtra("dog_slug", _userDogRelation.get_dog().get_slug());
    intent.putExtra("user_slug", currentUserSlug);
    intent.putExtra("dog_location", dogLocation);
    intent.putExtra("tracking_status", _userDogRelation.get_dog().isTracking_active());
    // Safe places travel as the raw JSON text that onTaskCompleted stored; the extra is left out
    // until that reply has arrived.
    if (safePlaceArray != null) {
        intent.putExtra("safe_places", safePlaceArray.toString());
    }
    startActivityForResult(intent, REQUEST_CODE_MAP_ACTIVITY);
    overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_still);
}

    @Override
    public void onTaskCompleted(int taskId, List response) {
        switch (taskId) {
            case 82:
                // The reply list must hold a ServiceResponse whose extras are a JSONObject; this
                // cast runs before the try, so a failure here is not caught by it.
                JSONObject dogSafePlaceObject = (JSONObject) ((ServiceResponse) response.get(0)).get_extras();
                try {
                    safePlaceArray = dogSafePlaceObject.getJSONArray("dog_safe_places");
                    ArrayList<SafePlace> safePlaceList = new ArrayList<>();
                    // Each place goes into the map lists and is parsed again into safePlaceList
                    // for the database. A failure ends the loop, keeps the places already added to
                    // the lists, and skips both the database update and the drawing.
                    for (int i = 0; i < safePlaceArray.length(); i++) {
                        JSONObject jsonSafePlace = (JSONObject) safePlaceArray.get(i);
                        addSafePlaceOnMap(jsonSafePlace);
                        safePlaceList.add(new SafePlace(jsonSafePlace));
                    }
                    // Stored under selectedDogSlug, not the slug held in _userDogRelation.
                    DataManager.getInstance(getApplicationContext()).updateSafePlacesOnDb(selectedDogSlug, safePlaceList);
                    // Shapes are drawn only if the map already exists; otherwise nothing is drawn
                    // here and the shapes stay in the lists.
                    if (gMap != null) {
                        for (int i = 0; i < polygonSafePlaceList.size(); i++) {
                            gMap.addPolygon(polygonSafePlaceList.get(i));
                        }
                        for (int i = 0; i < circleSafePlaceList.size(); i++) {
                            gMap.addCircle(circleSafePlaceList.get(i));
                        }
                    }
                } catch (Exception pE1) {
                    pE1.printStackTrace();
                }
                break;
            case 88:
                JSONObject dogLastLocationObject = (JSONObject) ((ServiceResponse) response.get(0)).get_extras();

                try {
                    JSONArray jsonArrayDogLocation = dogLastLocationObject.getJSONArray("last_known_locations");
                    // Each entry overwrites dogLocation, so the last entry with a point wins. An
                    // entry without a point returns from the whole method, which leaves any
                    // earlier location set but places no marker.
                    for (int i = 0; i < jsonArrayDogLocation.length(); i++) {
                        JSONObject dogLastLocation = jsonArrayDogLocation.getJSONObject(i);
                        JSONObject jsonArrayLastKnowsLocation = dogLastLocation.getJSONObject("last_known_location");
                        if (!jsonArrayLastKnowsLocation.has("point"))
                            return;

                        JSONObject jsonObjectLocationInfo = jsonArrayLastKnowsLocation.getJSONObject("point");

                        String datetimeLocal = jsonObjectLocationInfo.getString("datetime_local");
                        SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
                        sdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // Epoch milliseconds are divided by 1000 and truncated, so a time of
                        // 12:00:00.750 is kept as 12:00:00; an unparseable string ends in the
                        // ParseException handler below.
                        long dateTimeLocal = sdfUtc.parse(datetimeLocal).getTime() / 1000;
                        JSONObject uiJsonObject = dogLastLocation.getJSONObject("last_known_location").getJSONObject("ui");
                        dogLocation = new DogLocation(getApplicationContext(), jsonObjectLocationInfo.getDouble("latitude"), jsonObjectLocationInfo.getDouble("longitude"), dateTimeLocal, uiJsonObject.getString("state"), uiJsonObject.getString("message"), uiJsonObject.getString("color"));
                        dogLocation.setAccuracy(jsonObjectLocationInfo.getInt("accuracy"));
                    }
                    // The marker and the camera move at zoom 16 happen only when both a location
                    // and the map exist.
                    if (dogLocation != null && gMap != null) {
                        setDogMarker(dogLocation.getLatLng());
                        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(dogLocation.getLatLng(), 16));
                    }
                } catch (JSONException pE) {
                    pE.printStackTrace();
                } catch (ParseException pE) {
                    pE.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onTaskError(int taskId, ServiceResponse response) {
        // Only failures of the location request are logged; other errors are dropped.
        if (taskId == 88) {
            Log.e(TAG, "onTaskError: " + response.get_message() + " code: " + response.get_errorCode());
        }
    }

    /**
     * Combines the app's own actions with the system bond state change, so one receiver can handle
     * all of them.
     */
    private IntentFilter makeActivityIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("tordevik.com.android.ACTION_RESTART_APPLICATION");
        filter.addAction("tordevik.com.android.ACTION_UPDATED_DOG");

        filter.addAction("tordevik.com.android.ACTION_DISCONNECT_TORDEVIK");
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("tordevik.com.android.DOG_UPDATE_NOTIFICATION");

        return filter;
    }

    /**
     * Editing needs the network. When online, the dog travels in a Bundle under ARGS_EDIT_DOG with
     * the relation id and status as extras, and the result comes back under request code 1.
     */
    private void openDogProfileActivity() {
        if (FBApplication.get().networkManager.requestNetworkStatus().equals(NetworkManager.NETWORK_STATUS.OFFLINE)) {
            Toast.makeText(this, getString(R.string.offline_msg), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, NewEditDogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable(NewEditDogActivity.ARGS_EDIT_DOG, _userDogRelation.get_dog());
            intent.putExtra("relation_id", _userDogRelation.get_id());
            intent.putExtra("status", _userDogRelation.get_status());
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_EDIT_DOG_ACTIVITY);
            overridePendingTransition(R.anim.slide_in_top, R.anim.stay_still);
        }

    }

    /*
     * Runs a dog's home screen. Photos are taken with the camera or picked from the gallery, then
     * cropped together with the stats for the day shown in the pager, and the result is offered to the
     * share targets found on the device. The screen also merges edited dog JSON into the cached
     * "userInfo" file and requests daily activity series for date windows around a given day. It
     * routes to the weekly, daily or post view using the extras of the intent that started it, and it
     * switches the journal list, empty view, loading view and location panel. Photo capture stores the
     * target file and URI in fields before the camera starts, and each returned result is identified
     * by the request codes below. The sync icon is driven from outside through updateSyncText and
     * notifyMainDogActivityChange.
     */

    /**
     * Offers three labelled options. The branch is chosen by comparing the picked label with the
     * same string resources, so the labels and the comparisons have to stay in step.
     */
    private void openPhotoDialog() {
        CharSequence options[] = new CharSequence[]{getString(R.string.take_photo), getString(R.string.choose_lib), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_photo);
        builder.setItems(options, (di, i) -> {
            if (options[i].equals(getString(R.string.take_photo))) {
                String[] permissions = new String[]{permission.CAMERA};
                // When the permission is already available the camera starts at once. Otherwise
                // the capture continues in onRequestPermissionsResult under
                // PERMISSION_REQUEST_CAMERA.
                if (PermissionManager.checkAndRequest(this, permissions, PERMISSION_REQUEST_CAMERA))
                    dispatchTakePictureIntent();

            } else if (options[i].equals(getString(R.string.choose_lib))) {
                // When the gallery cannot be opened, a permission request goes out with code 9.
                // onRequestPermissionsResult has no case for that code, so its result builds no
                // message here.
                if (!CreatePostActivity.dispatchOpenGalleryIntent(this, GALLERY_INTENT_REQUEST_CODE)) {
                    CreatePostActivity.requestGalleryPermission(this, REQUEST_CODE_GALLERY_PERMISSION);
                }
            } else if (options[i].equals(getString(R.string.cancel))) {
                di.dismiss();
            }
        });
        builder.show();
    }

    /**
     * If the image file cannot be created, a toast is shown, photoFile stays null and
     * no camera is launched. picUri is kept in a field so the same content URI is still available
     * when the capture result returns.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            Toast.makeText(this, "Unable to create the image file", Toast.LENGTH_SHORT).show();
        }
        if (photoFile != null) {
            // FileProvider only grants the URI if this authority matches a provider declared for
            // the app. Otherwise getUriForFile throws.
            picUri = FileProvider.getUriForFile(this, "com.tordevik.android.fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
            startActivityForResult(takePictureIntent, TAKE_PICTURE_REQUEST_CODE);
        }
    }

    /**
     * The name follows the pattern JPEG_yyyyMMdd_HHmmss_ plus a random suffix plus .jpg.
     * createTempFile adds the suffix, so two captures within the same second still get different
     * files.
     */
    private File createImageFile() throws IOException {
        Utils.logi(getApplicationContext(), "ExternalFiles", "DogHome::createImageFile()");
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // This is app-specific external storage. If getExternalFilesDir returns null,
        // createTempFile falls back to the system temp directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        _currentPhotoPath = "file:" + image.getAbsolutePath();
        _currentPhotoFile = image;
        return image;
    }

    /**
     * Opens a plain image picker whose result comes back under GALLERY_INTENT_REQUEST_CODE.
     */
    private void dispatchOpenGalleryIntent() {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
        pickPhotoIntent.setType("image/*");
        startActivityForResult(pickPhotoIntent, GALLERY_INTENT_REQUEST_CODE);
    }

    /**
     * Only the camera code is handled. A grant starts the capture. A denial either sends the user
     * to settings or shows a retry alert, depending on whether Android will still show the prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String message = null;
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();

                } else {
                    // After the user has chosen not to be asked again, this returns false and a
                    // new request would not show a prompt, so the user is pointed to the app's
                    // settings page instead.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission.CAMERA)) {
                        explain(getString(R.string.need_perm_go_settings_camera));
                    } else {
                        message = getString(R.string.need_perm_camera);
                    }
                }
                break;
        }

        // message is set only when the prompt can still be shown. Choosing "Ok" re-requests the
        // same permissions with the same code, which comes back through this method again.
        if (message != null) {
            Utils.createAlert(this, "Warning", message, false, "Ok",
                    (dialog, which) -> {
                        PermissionManager.checkAndRequest(this, permissions, requestCode);
                    }, "Cancel", (dialog, id) -> dialog.dismiss()).show();
        }
    }

    /**
     * Builds a "package:" URI for this app so the settings screen opens on its details page; the
     * page is started for result under code 7.
     */
    private void explain(String msg) {
        Utils.createAlert(this, null, msg, false, "Yes", (dialogInterface, idx) -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, HANDLE_PERMISSION_MANUALLY_REQUEST);
        }, "Cancel", (dialogInterface, idx) -> dialogInterface.dismiss()).show();
    }

    /**
     * Asks for a fixed 600x600 square output and passes the dog's name along with the date and
     * stats for the pager's current page. The adapter is indexed by that page position, so
     * _userDogRelation, adapter and pager must all be initialised first.
     */
    private void crop(Uri picUri) {
        Intent cropIntent = new Intent(this, CropActivity.class);
        cropIntent.setData(picUri);
        cropIntent.putExtra("outputX", 600);
        cropIntent.putExtra("outputY", 600);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("return-data", true);
        cropIntent.putExtra("name", _userDogRelation.get_dog().get_name());
        cropIntent.putExtra("date", adapter.getDate(pager.getCurrentItem()));
        HashMap<String, String> map = adapter.getActivityDetails(pager.getCurrentItem());
        // When the adapter has no details for that page, only the name and date go to the crop
        // screen.
        if (map != null) {
            cropIntent.putExtra("activity_val", map.get("activity_val"));
            cropIntent.putExtra("goal", map.get("goal"));
            cropIntent.putExtra("health_index", map.get("health_index"));
            cropIntent.putExtra("sleep_score", map.get("sleep_score"));
            cropIntent.putExtra("calories", map.get("calories"));
            cropIntent.putExtra("dist", map.get("dist"));
        }
        startActivityForResult(cropIntent, CROP_PICTURE_REQUEST_CODE);
    }

    /**
     * Lists every activity that accepts an image through ACTION_SEND. With exactly one candidate
     * it is launched directly; otherwise a chooser dialog built from ShareAdapter is shown. The
     * local adapter shadows the stats adapter field within this method.
     */
    private void showShareIntents(Uri cropped) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, cropped);

        List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, 0);
        final ShareAdapter adapter = new ShareAdapter(infos, this, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.complete_action_using);
        builder.setAdapter(adapter, (dialog, item) -> {
            ResolveInfo itemI = (ResolveInfo) adapter.getItem(item);
            // This package is served through the SDK ShareDialog with bitmap content rather than
            // through the send intent.
            if (itemI.activityInfo.packageName.equals("com.facebook.katana")) {
                try {
                    SharePhotoContent shareContent = sharePostOnFB(cropped);
                    ShareDialog shareDialog = new ShareDialog(this);
                    shareDialog.show(shareContent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (itemI.activityInfo.packageName.equals("com.twitter.android")) {
                // setPackage pins the shared intent to the chosen app. Because the intent is
                // reused, every click sets the package again before starting it.
                intent.setPackage(itemI.activityInfo.packageName);
                startActivity(intent);
            } else {
                intent.setPackage(itemI.activityInfo.packageName);
                startActivity(intent);
            }

        });
        // The dialog is created before the count check but is shown only when there is not exactly
        // one target. With zero targets the dialog is shown with an empty list.
        AlertDialog alert = builder.create();

        if (adapter.getCount() == 1) {
            ResolveInfo info = (ResolveInfo) adapter.getItem(0);
            // a single share target is launched directly, without showing the list
            if (info.activityInfo.packageName.equals("com.facebook.katana")) {
                try {
                    SharePhotoContent shareContent = sharePostOnFB(cropped);
                    ShareDialog shareDialog = new ShareDialog(this);
                    shareDialog.show(shareContent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                intent.setPackage(info.activityInfo.packageName);
                startActivity(intent);
            }
        } else {
            alert.show();
        }
    }

    /**
     * Decodes the whole cropped image into a Bitmap through the content resolver, which can throw
     * on an unreadable URI. Both callers catch any exception and only print it. The caption is
     * left empty.
     */
    private SharePhotoContent sharePostOnFB(Uri cropped) throws Exception {
        Bitmap image = MediaStore.Images.Media.getBitmap(
                this.getContentResolver(),
                cropped
        );
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .setCaption("")
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        return content;
    }

    /**
     * Sets bluetooth_id on every cached relation whose dog slug matches, then rewrites "userInfo".
     * The file is rewritten even when nothing matched. A missing key throws JSONException before
     * the write, so the cache file stays unchanged in that case.
     */
    private void updateLocalCache(String dog_slug, Dog editDog) {
        JSONObject userJson = CacheFileUtils.getUserInfoJson(getApplicationContext());
        if (userJson == null) return;
        try {
            // update local cache
            JSONObject dash = userJson.getJSONObject("user_dashboard");
            JSONArray relations = dash.getJSONArray("relations");
            for (int i = 0; i < relations.length(); i++) {
                JSONObject relation = relations.getJSONObject(i);
                JSONObject relationDog = relation.getJSONObject("dog");
                if (relationDog.getString("slug").equals(dog_slug)) {
                    relationDog.put("bluetooth_id", editDog.get_bluetooth_id());
                }
            }
            String finalJson = userJson.toString();
            CacheFileUtils.writeToFile(getApplicationContext(), "userInfo", finalJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the edited dog, merges it into every cached dog with the same slug, writes the cache
     * back and returns the last merged object. It returns null when there is no cache, when the
     * JSON is malformed or when no slug matched.
     */
    private JSONObject updateLocalCache(String editDogJson) {
        JSONObject userJson = CacheFileUtils.getUserInfoJson(getApplicationContext());
        if (userJson == null) return null;
        JSONObject editDog = null;
        JSONObject dogFullVersionFromCache = null;
        try {
            editDog = new JSONObject(editDogJson);
            JSONObject dash = userJson.getJSONObject("user_dashboard");
            JSONArray relations = dash.getJSONArray("relations");
            for (int i = 0; i < relations.length(); i++) {
                JSONObject relation = relations.getJSONObject(i);
                JSONObject dogObject = relation.getJSONObject("dog");
                if (dogObject.getString("slug").equals(editDog.getString("slug"))) {
                    // A failed merge is caught per dog, so the loop and the cache write still go
                    // ahead. Any keys put before the failure stay applied.
                    try {
                        updateJsonObjects(dogObject, editDog);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dogFullVersionFromCache = dogObject;
                }
            }
            String finalJson = userJson.toString();
            CacheFileUtils.writeToFile(getApplicationContext(), "userInfo", finalJson);
            return dogFullVersionFromCache;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Merges newObject into oldObject in place. Keys present only in oldObject are kept, arrays
     * and plain values overwrite, and nested objects are merged key by key. For example, old
     * {"a":1,"b":{"c":2,"d":3}} merged with new {"b":{"c":5},"type":"x"} gives
     * {"a":1,"b":{"c":5,"d":3}}. If oldObject lacks a key whose new value is an object,
     * getJSONObject throws and the exception leaves this level with its remaining keys unmerged.
     */
    private void updateJsonObjects(JSONObject oldObject, JSONObject newObject) throws Exception {
        Iterator<String> keys = newObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            // the "type" key is never copied
            if (key.equals("type")) {
                continue;
            }

            if (newObject.get(key) instanceof JSONObject) {
                // nested objects are merged recursively
                updateJsonObjects(oldObject.getJSONObject(key), newObject.getJSONObject(key));
            } else {
                Object newObjectValue = newObject.get(key);
                oldObject.put(key, newObjectValue);
            }
        }
    }

    /**
     * Chooses one of three date windows. With no date it uses today minus 14 days through today
     * (tag 1). If the date is a start date, it uses that day D through D+7 (tag 2). Otherwise it
     * uses D-8 through D-1 (tag 3), which loads the week before D. A date that fails to parse is
     * caught and no request is sent.
     */
    private void getDogActivityDetails(String mDogSlug, String startDate, boolean isStartDate) {
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        try {
            if (startDate != null) {
                if (isStartDate) {
                    cal.setTime(sdf.parse(startDate));
                    // Calendar.add carries over month and year boundaries, so a week added near
                    // the end of a year lands in the next year.
                    cal.add(Calendar.DAY_OF_YEAR, 7);
                    String endDate = sdf.format(cal.getTime());
                    Api.get(this).getActivitySeries(mAccessToken, mDogSlug,
                            startDate, endDate,
                            "DAILY", "SUM",
                            mDailyTaskListener, 2);
                } else {
                    cal.setTime(sdf.parse(startDate));
                    cal.add(Calendar.DAY_OF_YEAR, -1);
                    String endDate = sdf.format(cal.getTime());
                    // This runs after endDate has been taken from D-1, so the start date ends up
                    // eight days before D.
                    cal.add(Calendar.DAY_OF_YEAR, -7);
                    startDate = sdf.format(cal.getTime());
                    Api.get(this).getActivitySeries(mAccessToken, mDogSlug,
                            startDate, endDate,
                            "DAILY", "SUM",
                            mDailyTaskListener, 3);
                }
            } else {
                String endDate = sdf.format(cal.getTime());
                cal.add(Calendar.DAY_OF_YEAR, -14);
                startDate = sdf.format(cal.getTime());
                Api.get(this).getActivitySeries(mAccessToken, mDogSlug,
                        startDate, endDate,
                        "DAILY", "SUM",
                        mDailyTaskListener, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Divides the raw goal and median by the dog's points scale, then rounds. For example, a goal
     * of 1000 with scale 10 gives 100. The current average is truncated by the int cast instead:
     * 1234 with scale 10 gives 123. The scale and average are stored in preferences before the
     * daily view starts, so they are already there when it reads them.
     */
    private void openDailyViewActivity(String selectedDay) {
        Intent i = new Intent(this, DailyActivity.class);
        float points_scale = _userDogRelation.get_dog().getPoints_scale();
        i.putExtra("date", selectedDay);
        i.putExtra("dog_slug", _userDogRelation.get_dog().get_slug());
        i.putExtra("dogName", _userDogRelation.get_dog().get_name());
        i.putExtra("daily_goal", Math.round(_userDogRelation.get_dog().get_daily_goal() / points_scale));
        i.putExtra("similar_dogs_activity", Math.round(_userDogRelation.get_dog().getAnalytics().getMedian_same_age_weight_daily_activity() / points_scale));
        i.putExtra("point_scale", points_scale);
        int currentActivity = (int) (_userDogRelation.get_dog().getAnalytics().getThis_average_daily_activity() / points_scale);
        AppSharedPreferences.setPointsScale(this, points_scale);
        AppSharedPreferences.setCurrentActivityAvg(this, currentActivity);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * ProviderInstaller.installIfNeeded runs synchronously on the calling thread. If Play Services
     * is missing, only a log line is written.
     */
    private void updateAndroidSecurityProvider(Activity callingActivity) {

        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Thrown when Google Play Services is not installed, up-to-date, or enabled
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), callingActivity, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }

    }

    /**
     * Only the three exact page labels do anything; any other string falls through, and a null
     * page throws on equals. Values come from the extras of the intent that started this activity.
     * With no extras, points_scale defaults to 10 and daily_goal to -1, so Math.round(-1 / 10f)
     * sends 0.
     */
    private void navigateTo(String page) {
        if (page.equals("Weekly View")) {
            Intent intent = getIntent();
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String mDogSlug = AppSharedPreferences.getCurrentDogSlug(this);
            float points_scale = intent.getFloatExtra("points_scale", 10);
            Intent weeklyViewIntent1 = new Intent(this, WeeklyViewActivity.class);
            String currentDate = sdf.format(Calendar.getInstance().getTime());
            // The week's first and last day are worked out from today and the user's start-of-week
            // preference.
            String[] startAndEndDate = Utils.getStartAndEndDayOfWeek(currentDate, sdf,
                    AppSharedPreferences.getStartOfWeek(this));
            weeklyViewIntent1.putExtra("startDate", startAndEndDate[0]);
            weeklyViewIntent1.putExtra("endDate", startAndEndDate[1]);
            weeklyViewIntent1.putExtra("dog_slug", mDogSlug);
            weeklyViewIntent1.putExtra("daily_goal", Math.round(intent.getIntExtra("daily_goal", -1) / points_scale));
            weeklyViewIntent1.putExtra("similar_dogs_activity", Math.round(intent.getIntExtra("similar_dogs_activity", -1) / points_scale));
            startActivity(weeklyViewIntent1);
        } else if (page.equals("Daily View")) {
            Intent intent = getIntent();
            Intent dailyViewIntent1 = new Intent(this, DailyActivity.class);
            String mDogSlug = AppSharedPreferences.getCurrentDogSlug(this);
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The scale is saved to preferences before the daily view starts, as
            // openDailyViewActivity also does.
            float points_scale = intent.getFloatExtra("points_scale", 10);
            String currentDate = sdf.format(Calendar.getInstance().getTime());
            dailyViewIntent1.putExtra("date", currentDate);
            dailyViewIntent1.putExtra("dog_slug", mDogSlug);
            dailyViewIntent1.putExtra("dogName", intent.getStringExtra("dog_name"));
            dailyViewIntent1.putExtra("daily_goal", Math.round(intent.getIntExtra("daily_goal", -1) / points_scale));
            dailyViewIntent1.putExtra("similar_dogs_activity", Math.round(intent.getIntExtra("similar_dogs_activity", -1) / points_scale));
            dailyViewIntent1.putExtra("show_meet_goals", intent.getBooleanExtra("meet_goals", false));
            AppSharedPreferences.setPointsScale(this, points_scale);
            startActivity(dailyViewIntent1);
        } else if (page.equals("Post View")) {
            // Copies the post extras across under the key names the post view expects, and starts
            // it for result under code 2.
            Intent intent = getIntent();
            Intent postViewIntent = new Intent(this, PostViewPushActivity.class);
            postViewIntent.putExtra("postSlug", getIntent().getStringExtra("post_slug"));
            postViewIntent.putExtra("postOrigin", getIntent().getIntExtra("origin", -1));
            postViewIntent.putExtra("hasImage", intent.getBooleanExtra("hasPicture", false));
            postViewIntent.putExtra("activity", intent.getStringExtra("activity"));
            postViewIntent.putExtra("userName", getIntent().getStringExtra("user_name"));
            postViewIntent.putExtra("date", getIntent().getStringExtra("date"));
            postViewIntent.putExtra("note", getIntent().getStringExtra("note"));
            postViewIntent.putExtra("hasLiked", getIntent().getBooleanExtra("user_liked", false));
            postViewIntent.putExtra("currentUserSlug", currentUserSlug);
            postViewIntent.putExtra("currentUserId", currentUserId);
            postViewIntent.putExtra("jsonArray", getIntent().getStringExtra("json_post"));
            postViewIntent.putExtra("index", getIntent().getIntExtra("index", 0));
            postViewIntent.putExtra("user_slug", getIntent().getStringExtra("user_slug"));
            startActivityForResult(postViewIntent, POST_VIEW_ACTIVITY);
        }
    }

    /**
     * Shows either the post list with the add button or the empty view. The four post icons are
     * hidden when posts exist. In both cases the loading spinner stops and its layout is hidden.
     */
    public void showJournalPosts(boolean show) {
        hasJournalPosts = show;
        if (show) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyJournalView.setVisibility(View.INVISIBLE);
            mAddPost.setVisibility(View.VISIBLE);

        } else {
            mRecyclerView.setVisibility(View.INVISIBLE);
            mEmptyJournalView.setVisibility(View.VISIBLE);
            mAddPost.setVisibility(View.INVISIBLE);
        }

        hidePostIcons(show);
        mJournalLoading.clearAnimation();
        mLoadingLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Switches between the location tab and the journal tab. Opening location hides whichever
     * journal panel is current and keeps the spinner animating only while posts are still loading.
     * Closing it restores the list first, then the loading view, then the empty view, and both
     * ways swap the two tab label colours.
     */
    public void showLocation(boolean shouldShow) {
        if (shouldShow) {
            if (hasJournalPosts) {
                mRecyclerView.setVisibility(View.INVISIBLE);
            } else {
                mEmptyJournalView.setVisibility(View.INVISIBLE);
            }
            mLoadingLayout.setVisibility(View.INVISIBLE);
            if (!loadingJournalPosts) {
                mJournalLoading.clearAnimation();
            }
            mLocationLayout.setVisibility(View.VISIBLE);
            mLocationTv.setTextColor(Color.parseColor("#30cdd7"));
            mJournal2Tv.setTextColor(Color.parseColor("#474747"));
        } else {
            if (hasJournalPosts) {
                mRecyclerView.setVisibility(View.VISIBLE);
            } else if (loadingJournalPosts) {
                mLoadingLayout.setVisibility(View.VISIBLE);
            } else {
                mEmptyJournalView.setVisibility(View.VISIBLE);
            }
            mLocationLayout.setVisibility(View.INVISIBLE);
            mLocationTv.setTextColor(Color.parseColor("#474747"));
            mJournal2Tv.setTextColor(Color.parseColor("#30cdd7"));
        }
    }

    /**
     * gpsLayout overrides the argument, so the icons are shown only when neither condition holds.
     */
    private void hidePostIcons(boolean hide) {
        if (hide || gpsLayout) {
            mPostBowl.setVisibility(View.INVISIBLE);
            mPostDrop.setVisibility(View.INVISIBLE);
            mPostBall.setVisibility(View.INVISIBLE);
            mPostPaw.setVisibility(View.INVISIBLE);
        } else {
            mPostBowl.setVisibility(View.VISIBLE);
            mPostDrop.setVisibility(View.VISIBLE);
            mPostBall.setVisibility(View.VISIBLE);
            mPostPaw.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without a Bluetooth adapter the icon and progress bar are left as they are. With Bluetooth
     * off, the off icon replaces any sync state and the progress bar is hidden. Only the status
     * and percentage drive the icon.
     */
    public void updateSyncText(String lastSyncTime, HomeMainFragment.SYNC_STATUS syncStatus, int percentComplete) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && syncIcon != null) {
            if (adapter.isEnabled()) {
                setSyncIcon(syncStatus, percentComplete);
            } else {
                mProgressBar.setVisibility(View.INVISIBLE);
                syncIcon.setImageResource(R.drawable.ble_off);
                syncIcon.clearAnimation();
            }
        }
    }

    /**
     * IDLE and SEARCHING hide and reset the progress bar only once its animation has ended or when
     * it has none, so a fill in progress is not cut short.
     */
    private void setSyncIcon(HomeMainFragment.SYNC_STATUS syncStatus, int percentComplete) {
        switch (syncStatus) {
            case IDLE:
                syncIcon.setImageResource(R.drawable.sync_gray);
                syncIcon.clearAnimation();
                if (mProgressBar.getAnimation() == null || mProgressBar.getAnimation().hasEnded()) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mProgressBar.setProgress(0);
                }
                break;
            case SEARCHING:
                syncIcon.setImageResource(R.drawable.sync_gray);
                Animation animBlink = AnimationUtils.loadAnimation(this,
                        R.anim.blinking);
                syncIcon.startAnimation(animBlink);
                if (mProgressBar.getAnimation() == null || mProgressBar.getAnimation().hasEnded()) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mProgressBar.setProgress(0);
                }
                break;
            case CONNECTED:
                syncIcon.setImageResource(R.drawable.sync_white);
                syncIcon.clearAnimation();
                mProgressBar.setVisibility(View.VISIBLE);
                break;
            case FETCHING:
                syncIcon.setImageResource(R.drawable.sync_white);
                // The rotation restarts only at 0 or 100 percent, so progress updates in between
                // leave the spin running instead of restarting it each time.
                if (percentComplete == 0 || percentComplete == 100) {
                    Animation animRotate = AnimationUtils.loadAnimation(this, R.anim.rotation);
                    syncIcon.startAnimation(animRotate);
                }
                mProgressBar.setVisibility(View.VISIBLE);
                // Passes the bar's current progress and the new percentage to startAnimation.
                startAnimation(mProgressBar.getProgress(), percentComplete);
                break;
        }
    }

    /**
     * Stores the dog's last sync time and time zone offset, and can reset the sync icon to IDLE at
     * 100 percent. The readable time difference is computed on every call but used only when the
     * icon is updated.
     */
    public void notifyMainDogActivityChange(Dog dog, boolean shouldUpdateSyncText) {
        updateMainActivity(dog);
        lastSyncTime = dog.get_last_min_time();
        tzOffset = dog.get_tzoffset();
        String readableSyncTime = Utils.getTimeDiff(dog.get_last_min_time(), dog.get_tzoffset());
        if (shouldUpdateSyncText) {
            updateSyncText(readableSyncTime, HomeMainFragment.SYNC_STATUS.IDLE, 100);
        }
    }

    /*
     * Drives a dog's home screen: it merges refreshed dog data into the held relation, animates a
     * linear and a circular progress indicator, slides a group of views together to hide or show the
     * journal list, and shows the dog's location on a Google map. Map work runs in this order:
     * onMapReady stores the map and draws the safe-place shapes, then, if a location is known,
     * setDogMarker builds one circular photo marker with an info window, and updateDogMarkerPosition
     * later moves that marker. _userDogRelation, dogLocation, gMap and dogMarker are shared by these
     * methods and are read without null checks in several places, so they must be set before those
     * calls.
     */

    /**
     * Refreshes for other dogs are ignored by comparing slugs; a match runs updateValues, then
     * copies the activity fields, then the device details.
     */
    public void updateMainActivity(Dog refreshedDog) {
        if (_userDogRelation != null && _userDogRelation.get_dog().get_slug().equals(refreshedDog.get_slug())) {
            updateValues(refreshedDog);
            updateDogActivity(refreshedDog);
            updateDogDetails(refreshedDog);
        }
    }

    // update the activity values
    private void updateDogActivity(Dog tempDog) {
        // Each field is written through a setter onto the dog from get_dog, one at a time; a field
        // added to Dog is not refreshed here unless a line is added for it.
        _userDogRelation.get_dog().set_min_play(tempDog.get_min_play());
        _userDogRelation.get_dog().set_min_active(tempDog.get_min_active());
        _userDogRelation.get_dog().set_min_mellow(tempDog.get_min_mellow());
        _userDogRelation.get_dog().set_min_rest(tempDog.get_min_rest());
        _userDogRelation.get_dog().set_daily_goal(tempDog.get_daily_goal());
        _userDogRelation.get_dog().set_activity_value(tempDog.get_activity_value());
        _userDogRelation.get_dog().set_activity_date(tempDog.get_activity_date());
        _userDogRelation.get_dog().set_activity_target(tempDog.get_activity_target());
        _userDogRelation.get_dog().set_energy_date(tempDog.get_energy_date());
        _userDogRelation.get_dog().set_energy_target(tempDog.get_energy_target());
        _userDogRelation.get_dog().set_energy_value(tempDog.get_energy_value());
        _userDogRelation.get_dog().set_hourly_average(tempDog.get_hourly_average());
        _userDogRelation.get_dog().set_last_min_activity(tempDog.get_last_min_activity());
        _userDogRelation.get_dog().set_last_min_time(tempDog.get_last_min_time());
        _userDogRelation.get_dog().set_threshold_active(tempDog.get_threshold_active());
        _userDogRelation.get_dog().set_threshold_mellow(tempDog.get_threshold_mellow());
        _userDogRelation.get_dog().set_threshold_play(tempDog.get_threshold_play());
    }

    /**
     * Only the serial number and associated partner are refreshed as device details.
     */
    private void updateDogDetails(Dog tempDog) {
        _userDogRelation.get_dog().set_serial_number(tempDog.get_serial_number());
        _userDogRelation.get_dog().set_associated_partner(tempDog.get_associated_partner());

    }

    /**
     * Animates only forward: if end <= start nothing runs. Reaching 100 hides the bar and resets
     * it to 0 when the 200 ms run ends, so the next cycle starts empty; e.g. 40 to 100 fills
     * linearly, then the bar disappears.
     */
    private void startAnimation(int start, int end) {
        if (end > start) {
            ObjectAnimator anim = ObjectAnimator.ofInt(mProgressBar, "progress", start, end);
            anim.setDuration(200);
            anim.setInterpolator(new LinearInterpolator());
            if (end == 100) {
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mProgressBar.setProgress(0);
                    }
                });
            }
            // Since end > start here, end is 0 only when start is negative, and then no animation
            // is started.
            if (end != 0)
                anim.start();
        }
    }

    /**
     * end is a fraction of the goal: 1 or more picks the darker colour, so 0.8 draws the light
     * colour and 1.2 the dark one. The bar's progress property is animated from start to end over
     * one second, speeding up.
     */
    private void animateCircularProgress(float start, float end, final CircularProgressView progressBar) {
        Log.i("Progress", "" + end);
        if (end >= 1) {
            progressBar.setProgressColor(Color.parseColor("#1E8C82"));
        } else
            progressBar.setProgressColor(Color.parseColor("#30cdd7"));

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(progressBar, "progress", start, end);
        objectAnimator.setDuration(1000);
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                // The listener sets the progress on every frame as well, alongside the animator's
                // own property update.
                progressBar.setProgress((Float) animation.getAnimatedValue());
            }
        });
        objectAnimator.setInterpolator(new AccelerateInterpolator());
        objectAnimator.start();
    }

    public void stopManualSyncAnim() {

    }

    /**
     * true slides all seven views down by the journal list's height, hiding it; false slides them
     * back to 0. Every animator shares the duration and easing, so the group moves as one.
     */
    private void animate(int duration, boolean value) {
        if (value) {
            ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(slideHandleButton, "translationY", 0, mRecyclerView.getHeight());
            objectAnimator1.setDuration(duration);
            objectAnimator1.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(mRecyclerView, "translationY", 0, mRecyclerView.getHeight());
            objectAnimator2.setDuration(duration);
            objectAnimator2.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(dogActivityLayout, "translationY", 0, mRecyclerView.getHeight());
            objectAnimator3.setDuration(duration);
            objectAnimator3.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(mEmptyJournalView, "translationY", 0, mRecyclerView.getHeight());
            objectAnimator4.setDuration(duration);
            objectAnimator4.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator5 = ObjectAnimator.ofFloat(mLoadingLayout, "translationY", 0, mRecyclerView.getHeight());
            objectAnimator5.setDuration(duration);
            objectAnimator5.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator6 = ObjectAnimator.ofFloat(mShareLayout, "translationY", 0, mRecyclerView.getHeight());
            objectAnimator6.setDuration(duration);
            objectAnimator6.setInterpolator(new AccelerateDecelerateInterpolator());
            // The background's bottom padding follows the slide: list height minus translation
            // plus handle height. With a 600 px list and a 50 px handle, hiding takes the padding
            // from 650 to 50.
            objectAnimator6.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedVaue = (float) animation.getAnimatedValue();
                    _nivBackground.setPadding(0, 0, 0, (int) (mRecyclerView.getHeight() - animatedVaue) + slideHandleButton.getHeight());
                }
            });

            ObjectAnimator objectAnimator7 = ObjectAnimator.ofFloat(mLocationLayout, "translationY", 0, mRecyclerView.getHeight());
            objectAnimator7.setDuration(duration);
            objectAnimator7.setInterpolator(new AccelerateDecelerateInterpolator());
            // Computes the same padding as the listener on mShareLayout, from the same animated
            // range.
            objectAnimator7.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedVaue = (float) animation.getAnimatedValue();
                    _nivBackground.setPadding(0, 0, 0, (int) (mRecyclerView.getHeight() - animatedVaue) + slideHandleButton.getHeight());
                }
            });

            objectAnimator1.start();
            objectAnimator2.start();
            objectAnimator3.start();
            objectAnimator4.start();
            objectAnimator5.start();
            objectAnimator6.start();
            objectAnimator7.start();
        } else {
            ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(slideHandleButton, "translationY", mRecyclerView.getHeight(), 0);
            objectAnimator1.setDuration(duration);
            objectAnimator1.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(mRecyclerView, "translationY", mRecyclerView.getHeight(), 0);
            objectAnimator2.setDuration(duration);
            objectAnimator2.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(dogActivityLayout, "translationY", mRecyclerView.getHeight(), 0);
            objectAnimator3.setDuration(duration);
            objectAnimator3.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(mEmptyJournalView, "translationY", mRecyclerView.getHeight(), 0);
            objectAnimator4.setDuration(duration);
            objectAnimator4.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator5 = ObjectAnimator.ofFloat(mLoadingLayout, "translationY", mRecyclerView.getHeight(), 0);
            objectAnimator5.setDuration(duration);
            objectAnimator5.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator6 = ObjectAnimator.ofFloat(mShareLayout, "translationY", mRecyclerView.getHeight(), 0);
            objectAnimator6.setDuration(duration);
            objectAnimator6.setInterpolator(new AccelerateDecelerateInterpolator());
            objectAnimator6.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedVaue = (float) animation.getAnimatedValue();
                    _nivBackground.setPadding(0, 0, 0, (int) (mRecyclerView.getHeight() - animatedVaue) + slideHandleButton.getHeight());
                }
            });

            ObjectAnimator objectAnimator7 = ObjectAnimator.ofFloat(mLocationLayout, "translationY", mRecyclerView.getHeight(), 0);
            objectAnimator7.setDuration(duration);
            objectAnimator7.setInterpolator(new AccelerateDecelerateInterpolator());
            objectAnimator7.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedVaue = (float) animation.getAnimatedValue();
                    _nivBackground.setPadding(0, 0, 0, (int) (mRecyclerView.getHeight() - animatedVaue) + slideHandleButton.getHeight());
                }
            });
            // Same padding rule in reverse: showing the list takes the padding from handle height
            // back up to list height plus handle height.
            objectAnimator1.start();
            objectAnimator2.start();
            objectAnimator3.start();
            objectAnimator4.start();
            objectAnimator5.start();
            objectAnimator6.start();
            objectAnimator7.start();
        }

        // The hidden state is saved per dog slug, so it is kept for each dog separately.
        AppSharedPreferences.setJournalHide(this, _userDogRelation.get_dog().get_slug(), value);
    }

    /**
     * Jumps straight to the hidden state with no animation, using a fixed 220 dp offset and 50 dp
     * background padding instead of any measured view height.
     */
    private void hideJournal() {
        slideHandleButton.setTranslationY(Utils.convertDpToPixel(220, this));
        dogActivityLayout.setTranslationY(Utils.convertDpToPixel(220, this));
        mEmptyJournalView.setTranslationY(Utils.convertDpToPixel(220, this));
        mRecyclerView.setTranslationY(Utils.convertDpToPixel(220, this));
        mLoadingLayout.setTranslationY(Utils.convertDpToPixel(220, this));
        mShareLayout.setTranslationY(Utils.convertDpToPixel(220, this));
        mLocationLayout.setTranslationY(Utils.convertDpToPixel(220, this));
        _nivBackground.setPadding(0, 0, 0, (int) Utils.convertDpToPixel(50, this));
    }

    private String targetFwVersion() {
        // The firmware version and binary path both come from the held dog, looked up with the
        // application context.
        return _userDogRelation.get_dog().get_required_fw_version(getApplicationContext());
    }

    private String targetFwBinPath(String version) {
        return _userDogRelation.get_dog().get_selected_fw_bin_path(getApplicationContext(), version);
    }

    /**
     * Builds the dialog but does not show it; it cannot be cancelled, so it stays until the code
     * dismisses it.
     */
    public void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait_dist_update));
    }

    private void openTutorialPage() {
        // Unless Constants.debugShowHints is set, no tutorial is opened.
        if (!Constants.debugShowHints)
            return;

        int[] value = new int[2];
        // value[1] is the pager's top on screen; three hint centres are placed relative to it.
        pager.getLocationOnScreen(value);

        float value2 = 0, yaxis = 0;

        value2 += Utils.convertDpToPixel(31, this);
        value2 += Utils.convertDpToPixel(20, this) + Utils.convertDpToPixel(10, this);

        yaxis += value[1] + Utils.convertDpToPixel(45, this);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        Intent intent = new Intent(this, TutorialActivity.class);
        float[] xaxis = new float[4];
        float[] yAxis = new float[4];
        float[] radius = new float[4];

        // width / 2 is integer division before the result is stored as a float, so an odd width
        // drops the half pixel: 1081 gives 540.
        xaxis[0] = width / 2;
        yAxis[0] = value[1] + Utils.convertDpToPixel(150, this) / 2;
        radius[0] = Utils.convertDpToPixel(50, this) / 2;
        String title = getString(R.string.tutorial_barkpts_title);
        String desc = getString(R.string.tutorial_barkpts_des);

        // Second and third hints share one x, left of centre by half of 150 dp; their y offsets
        // and radii differ.
        xaxis[1] = (width - Utils.convertDpToPixel(150, this)) / 2;
        yAxis[1] = value[1] + Utils.convertDpToPixel(30, this);
        radius[1] = Utils.convertDpToPixel(10, this);
        String title2 = getString(R.string.tutorial_health_index_title);
        String desc2 = getString(R.string.tutorial_health_index_des);

        xaxis[2] = (width - Utils.convertDpToPixel(150, this)) / 2;
        yAxis[2] = value[1] + Utils.convertDpToPixel(250, this) / 2;
        radius[2] = Utils.convertDpToPixel(10, this) / 2;
        String title3 = getString(R.string.tutorial_sleep_score_title);
        String desc3 = getString(R.string.tutorial_sleep_score_des);

        // The last hint reuses the first hint's x but is placed from the top of the screen, not
        // from the pager.
        xaxis[3] = xaxis[0];
        yAxis[3] = Utils.convertDpToPixel(50, this) / 2;
        radius[3] = Utils.convertDpToPixel(50, this) / 2;

        // The six arrays are index-aligned: entry i of each describes the same hint, so reordering
        // or adding a hint means changing every array together.
        int[] posArray = {3, 1, 3, 2};
        String[] titleArray = {title, title2, title3, getString(R.string.tutorial_dog_menu_title)};
        String[] descArray = {desc, desc2, desc3, getString(R.string.tutorial_dog_menu_des)};

        intent.putExtra("x", xaxis);
        intent.putExtra("y", yAxis);
        intent.putExtra("radius", radius);
        intent.putExtra("posArray", posArray);
        intent.putExtra("titleArray", titleArray);
        intent.putExtra("descArray", descArray);
        intent.putExtra("hintPage", 4);

        startActivity(intent);
    }

    /**
     * Synchronized so that lines from different threads are not interleaved into one log write.
     * Each message goes to logcat and to the file log; with bluetoothId "ab:cd" it becomes
     * "[AB:CD] message".
     */
    private synchronized void logi(String msg) {
        String logPrefix = "";
        if (bluetoothId != null && !bluetoothId.equals("")) {
            logPrefix = "[" + bluetoothId.toUpperCase() + "] ";
        }

        Log.i(TAG, logPrefix + msg);
        FileLog.getInstance(getApplicationContext()).appendLog(TAG + " " + logPrefix + msg);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A map from an earlier callback is cleared before the new one replaces it.
        if (gMap != null) {
            gMap.clear();
            gMap = null;
        }

        gMap = googleMap;

        UiSettings settings = googleMap.getUiSettings();
        settings.setMapToolbarEnabled(false);

        gMap.setInfoWindowAdapter(new InfoWindowAdapter(this));

        // Taps on any info window are sent to DogHomeInfoWindowClickListener.
        gMap.setOnInfoWindowClickListener(new DogHomeInfoWindowClickListener(this));

        // Safe places are drawn whether or not a dog location is known.
        for (int i = 0; i < polygonSafePlaceList.size(); i++) {
            gMap.addPolygon(polygonSafePlaceList.get(i));
        }

        for (int i = 0; i < circleSafePlaceList.size(); i++) {
            gMap.addCircle(circleSafePlaceList.get(i));
        }

        // Without a location the map shows only the safe places and keeps its default camera.
        if (dogLocation == null) {
            return;
        }
        LatLng newLocation = dogLocation.getLatLng();

        setDogMarker(newLocation);
        // Centres on the dog at zoom 16; later moves keep the user's zoom instead.
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newLocation, 16));
    }

    private void setDogMarker(LatLng newLocation) {
        // A null position falls back to the current marker's position, which rebuilds the marker
        // in place; with no marker either, nothing happens.
        if (newLocation == null) {
            if (dogMarker == null) {
                return;
            }
            newLocation = dogMarker.getPosition();
        }

        MarkerOptions marker = new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(newLocation);

        // add custom marker
        Bitmap bm = getDogImage(selectedDogSlug);
        // Without a photo the marker keeps the default icon. Otherwise the photo is cropped to a
        // circle, thumbnailed to 200x200, scaled to 115x115 and passed to
        // BitmapUtils.addThumbnailWhiteBorder.
        if (bm != null) {
            Bitmap mutableBitmap = getCroppedBitmap(bm);
            bm = BitmapUtils.addThumbnailWhiteBorder(Bitmap.createScaledBitmap(ThumbnailUtils.extractThumbnail(mutableBitmap, 200, 200), 115, 115, true));
            marker.icon(BitmapDescriptorFactory.fromBitmap(bm));
        }

        if(dogMarker != null){
            dogMarker.remove();
            dogMarker = null;
        }
        dogMarker = gMap.addMarker(marker);

        // dogLocation is read here even when a position was passed in, so it must be set before
        // any call.
        String msg = dogLocation.getMsg();
        String desc = "";
        // Only exactly two lines give a title and subtitle: "Home\nnear park" yields title Home
        // and subtitle "near park", while "a\nb\nc" keeps only "a" and an empty subtitle.
        if (msg.contains("\n")){
            String ss[] = msg.split("\n");
            if (ss.length != 2) {
                msg = ss[0];
            } else {
                msg = ss[0];
                desc = ss[1];
            }
        }

        InfoWindowLocation windowLocation = new InfoWindowLocation();
        windowLocation.setTitle(msg);
        windowLocation.setSubtitle(desc);
        windowLocation.setImage(dogLocation.getIcon(this));
        windowLocation.setColor(dogLocation.getColor(this));
        windowLocation.setType(InfoWindowLocation.TYPE.CURRENT);

        // The tag carries the title, subtitle, icon, colour and type for the info window, which
        // opens straight away.
        dogMarker.setTag(windowLocation);
        dogMarker.showInfoWindow();
    }

    /**
     * Moves the existing marker rather than rebuilding it; once gMap is set, dogMarker must exist.
     * The camera follows at the current zoom.
     */
    private void updateDogMarkerPosition(LatLng position) {
        if (gMap == null) {
            return;
        }

        this.dogMarker.setPosition(position);

        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, gMap.getCameraPosition().zoom));
    }

    /**
     * Crops a centred square of the shorter side, then masks it to a circle. A 400x300 image gives
     * size 300, newHeight 300, x offset 50 and y offset 0 after clamping -50.
     */
    public Bitmap getCroppedBitmap(Bitmap bmp) {
        int sourceWidth = bmp.getWidth();
        int sourceHeight = bmp.getHeight();

        int size = sourceHeight > sourceWidth ? sourceWidth : sourceHeight;

        // Reduces to the shorter side: for a taller image sourceHeight - (sourceHeight -
        // sourceWidth) equals sourceWidth, otherwise it is sourceHeight.
        int newHeight = sourceHeight > sourceWidth ? sourceHeight - (sourceHeight - sourceWidth) : sourceHeight;

        int xAxis = (sourceWidth - sourceHeight) / 2;
        if (xAxis < 0)
            xAxis = 0;
        int yAxis = (sourceHeight - sourceWidth) / 2;
        if (yAxis < 0)
            yAxis = 0;

        Bitmap sbmp = Bitmap.createBitmap(bmp, xAxis, yAxis, size, newHeight);

        Bitmap output = Bitmap.createBitmap(sbmp.getWidth(),
                sbmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

        paint.setAntiAlias(true);
        // The output starts fully transparent, so pixels outside the circle stay see-through.
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(0xff424242);
        canvas.drawCircle(sbmp.getWidth() / 2, sbmp.getHeight() / 2, sbmp.getWidth() / 2, paint);

        // SRC_IN keeps source pixels only where the grey circle was drawn, leaving the photo
        // clipped to the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);

        return output;

    }

    /**
     * Any info-window tap, whichever marker it belongs to, calls showMapActivity on the held
     * activity.
     */
    private class DogHomeInfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {

        private final DogHomeActivity context;

        public DogHomeInfoWindowClickListener(DogHomeActivity context) {
            this.context = context;
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            context.showMapActivity();
        }
    }
}
