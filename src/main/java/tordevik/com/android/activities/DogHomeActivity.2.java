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
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.le50.ScanRecord;
import com.tordevik.android.lib.ble.util.FileLog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.GsonBuilder;
import tordevik.com.android.ImageCache.ImageDownloader;
import tordevik.com.android.R;
import tordevik.com.android.adapters.DogStatsAdapter;
import tordevik.com.android.adapters.MyAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.PostView;
import tordevik.com.android.components.WeeklyGraphView;
import tordevik.com.android.deserializers.DeserializerForDog;
import tordevik.com.android.fragments.HomeMainFragment;
import tordevik.com.android.listeners.TordeVikBleListener;
import tordevik.com.android.listeners.TordeVikGenericListener;
import tordevik.com.android.listeners.GestureListener;
import tordevik.com.android.managers.NetworkManager;
import tordevik.com.android.models.Cellular;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.DogLocation;
import tordevik.com.android.models.SafePlace;
import tordevik.com.android.models.UserDogRelation;
import tordevik.com.android.services.DogActivityService;
import tordevik.com.android.services.TordeVikBleService;
import tordevik.com.android.services.TordeVikV1BleService;
import tordevik.com.android.services.TordeVikV2BleService;
import tordevik.com.android.utils.BluetoothAddress;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.JournalUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Acts as click listener, async-result listener and map-ready callback at once, so the
 * one-argument onTaskCompleted paths here are shared by every request that passes this activity as
 * its listener.
 */
public class DogHomeActivity extends FBActionBarActivity implements View.OnClickListener, AsyncTaskCompleteListener,
        OnMapReadyCallback {
    static final String TAG = DogHomeActivity.class.getSimpleName();
    private final boolean DEBUG = false;
    private ViewPager pager;
    /**
     * Compared with the dog slug in incoming silent pushes, so dog updates and location updates
     * for any other dog are dropped.
     */
    private String selectedDogSlug = "";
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
     */
    private final BroadcastReceiver _receiver;
    private UserDogRelation _userDogRelation;
    private ImageView _nivBackground;
    /**
     * Shared by the repeating activity refresh, the delayed V1 connect and the scan restart after
     * a disconnect, so removing all its callbacks would stop all three.
     */
    private Handler _pTaskHandler;
    /**
     * Raw device id; it is converted with BluetoothAddress.toMacAddress whenever a MAC is needed,
     * and copied onto the dog before every connect.
     */
    private String bluetoothId;
    private boolean isScanning;
    private boolean mHide;
    private String mAccessToken;
    private RecyclerView mRecyclerView;
    private AlertDialog mFirmwareDialog;
    private ProgressDialog mUploadDialog;
    /**
     * Non-null only while a BLE service is bound; every unbind path sets it back to null, so a
     * null check stands for "not connected".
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
    private boolean firstAttempt = true;
    boolean _daServiceBounded = false;
    /**
     * Non-null exactly while the offline dialog is meant to be up; the network receiver uses this
     * to avoid opening a second dialog.
     */
    private androidx.appcompat.app.AlertDialog networkErrAlert = null;

    /**
     * stopScanRunnable restarts scanning only while this is null, so a found device stops the scan
     * cycle.
     */
    private BluetoothDevice currentDevice = null;
    private final int SCAN_INTERVAL = 5000;

    private ImageView rightArrowIV;
    private ImageView leftArrowIV;
    private DogStatsAdapter adapter;
    private int width;
    //gps fields
    private GeoPoint safeCenterPoint = new GeoPoint(39.090314, -94.586795);
    private ArrayList<PolygonOptions> polygonSafePlaceList = new ArrayList<>();
    private ArrayList<CircleOptions> circleSafePlaceList = new ArrayList<>();
    private ArrayList<SafePlace> safePlaces = new ArrayList<>();

    /**
     * loadingJournalPosts starts true and is cleared by the journal listener on both success and
     * error.
     */
    private boolean gpsLayout = false,hasJournalPosts = false,loadingJournalPosts = true,locationReceiverStarted = false;

    private boolean didEnterBackgroundRegistered = false;
    private boolean receiverRegistered = false;
    private BroadcastReceiver locationReceiver;
    /**
     * Created lazily from the first location push for the selected dog, then updated in place on
     * later pushes.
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
                    if (resObj.has("removed_slugs")) {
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
            detailView.putExtra("postSlug", postView.getPostSlug());
            detailView.putExtra("postOrigin", postView.getOrigin());
            detailView.putExtra("hasImage", postView.isHasPicture());
            detailView.putExtra("activity", postView.getActivity());
            detailView.putExtra("userName", postView.getUserName());
            detailView.putExtra("date", postView.getDate());
            detailView.putExtra("note", postView.getNote());
            detailView.putExtra("hasLiked", postView.isUserLiked());
            detailView.putExtra("currentUserSlug", AppSharedPreferences.getUserSlug(DogHomeActivity.this));
            detailView.putExtra("currentUserId", AppSharedPreferences.getUserID(DogHomeActivity.this));
            detailView.putExtra("index", postView.getIndex());
            detailView.putExtra("user_slug", postView.getUserSlug());

            startActivityForResult(detailView, 2);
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
                            broadcaster.sendBroadcast(new Intent("dog-avatar-downloaded"));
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

        }
    };

    /**
     * The receivers are built in the constructor because _receiver is final and must be assigned
     * there.
     */
    public DogHomeActivity() {
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("tordevik.com.android.ACTION_FINISH_ACTIVITY".equals(action)) {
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
}
