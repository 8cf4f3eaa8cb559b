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
package tordevik.com.android.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.le50.ScanRecord;
import com.tordevik.android.lib.ble.util.BatteryLogger;
import com.tordevik.android.lib.ble.util.FileLog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import tordevik.com.android.R;
import tordevik.com.android.adapters.DogStatsAdapter;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.managers.NetworkManager;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.DogLocation;
import tordevik.com.android.models.SafePlace;
import tordevik.com.android.models.UserDogRelation;
import tordevik.com.android.services.DfuService;
import tordevik.com.android.services.TordeVikV1BleService;
import tordevik.com.android.services.TordeVikV2BleService;
import tordevik.com.android.utils.BluetoothAddress;
import tordevik.com.android.utils.ByteUtils;
import tordevik.com.android.utils.CacheFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DogHomeActivity extends FBActionBarActivity implements View.OnClickListener,
        AsyncTaskCompleteListener, OnMapReadyCallback {

    static final String TAG;

    /**
     * Stored device address; it is turned into MAC form with BluetoothAddress.toMacAddress before
     * any comparison with scan results, and it is also the base from which the bootloader address
     * is derived.
     */
    private String bluetoothId;
    private String currentUserSlug;
    /**
     * Gates onDeviceFound: normal connections start only while this is true, while the bootloader
     * branch also runs when either firmware dialog is showing.
     */
    private boolean isScanning;
    private String mAccessToken;
    private AlertDialog mFirmwareDialog;
    private boolean mHide;
    private ProgressDialog mUploadDialog;
    private String selectedDogSlug;
    private BluetoothDevice currentDevice;
    /**
     * Removed from _pTaskHandler together with the updater in stopRepeatingTask, so stopping the
     * refresh also cancels a pending scan stop.
     */
    Runnable stopScanRunnable;
    /**
     * One connection object serves both the V1 and the V2 service bindings made in onDeviceFound.
     */
    private final ServiceConnection mServiceConnection;
    /**
     * Receives the firmware binary download started when the bootloader is found and no cached
     * binary exists.
     */
    private final AsyncTaskCompleteListener mFirmwareDownloadListener;
    private AsyncTaskCompleteListener mDogPictureListener;

    /**
     * Tracks whether locationReceiver is registered with LocalBroadcastManager, so showMapActivity
     * unregisters it only when registered.
     */
    private boolean locationReceiverStarted;

    /**
     * Run directly by startRepeatingTask and removed from _pTaskHandler by stopRepeatingTask.
     */
    private Runnable _mainDogActivityUpdater;
    private Handler _pTaskHandler;

    private ViewPager pager;
    private TextView mSyncTextView;

    private UserDogRelation _userDogRelation;
    private String userName;

    private ImageView _nivBackground;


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


    private DogStatsAdapter adapter;

    /**
     * Gives the adapter the new dog and redraws the visible page, which is found by a tag equal to
     * its position as text (page 2 has tag "2"), then notifies the pager. Before the adapter
     * exists, the call does nothing.
     */
    private void updateValues(Dog pDog) {
        if (adapter != null) {
            adapter.setDog(pDog);

            adapter.updateViewAt(((View) pager.findViewWithTag("" + pager.getCurrentItem())), pager.getCurrentItem());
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

    private DogLocation dogLocation;
    private ArrayList<CircleOptions> circleSafePlaceList;
    private ArrayList<PolygonOptions> polygonSafePlaceList;
    private ArrayList<SafePlace> safePlaces;
    private GoogleMap gMap;

    private JSONArray safePlaceArray;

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
    startActivityForResult(intent, 7);
    overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_still);
}

    private BroadcastReceiver locationReceiver;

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
        filter.addAction("tordevik.com.android.ACTION_FINISH_ACTIVITY");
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
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_in_top, R.anim.stay_still);
        }

    }


}
