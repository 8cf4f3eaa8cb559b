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
package tordevik.com.android.activities;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import tordevik.com.android.R;
import tordevik.com.android.ble.TordeVikScanCallback;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.fragments.HomeMainFragment;
import tordevik.com.android.listeners.TordeVikBleListener;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.managers.NetworkManager;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.UserDogRelation;
import tordevik.com.android.services.DfuService;
import tordevik.com.android.services.DogActivityService;
import tordevik.com.android.services.TordeVikBleService;
import tordevik.com.android.services.TordeVikV2BleService;
import tordevik.com.android.utils.BluetoothAddress;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DogHomeActivity extends FBActionBarActivity implements View.OnClickListener, AsyncTaskCompleteListener, OnMapReadyCallback {
    /**
     * Cleared to null each time startScan runs.
     */
    private BluetoothDevice currentDevice;
    /**
     * When non-null, gets stopScanRunnable posted 5000 ms after every scan start, which puts a
     * time limit on each scan.
     */
    private Handler _pTaskHandler;
    private UserDogRelation _userDogRelation;

    /**
     * Set once request code 7 comes back. It stops locationReceiver from being registered twice,
     * makes onResume ask for the last known location, and is cleared in onDestroy.
     */
    private boolean locationReceiverStarted;
    /**
     * onDestroy unregisters didEnterBackgroundReceiver only when this is true.
     */
    private boolean didEnterBackgroundRegistered;
    /**
     * Guards the unregistering of _receiver in onDestroy, so a receiver that was never registered
     * is not unregistered.
     */
    private boolean receiverRegistered;
    private final BroadcastReceiver didEnterBackgroundReceiver;

    Runnable stopScanRunnable;

    private boolean didDownloadDogAvatarRegistered;
    private final BroadcastReceiver didDownloadDogAvatar;

    /**
     * Only overwritten by a non-empty firmware version from an edited dog, so a blank value keeps
     * the earlier one.
     */
    private String selectedDogFW_V;
    private String selectedDogFWTarget;
    private Uri picUri;
    /**
     * Built once on first use. Its message and positive button are set again on every show.
     */
    private AlertDialog mFirmwareDialog;
    /**
     * Non-null only while the BLE service is bound through mServiceConnection. Every path that
     * unbinds it also sets this back to null, which is how the rest of the class tells bound from
     * unbound.
     */
    private TordeVikBleService mTordeVikBleService;
    /**
     * Created lazily and shared by showFWProgressDlg and the V1 branch of the firmware dialog, so
     * only one progress dialog ever exists.
     */
    private ProgressDialog mUploadDialog;
    /**
     * True from startScan until stopScan. onResume will not start a second scan while it is set.
     */
    private boolean isScanning;
    /**
     * When true, Back opens HomePackActivity instead of the normal back behaviour.
     */
    private boolean isNotificationEntry;
    private String bluetoothId;

    /**
     * Set to true when onResume restarts scanning after finding the BLE service disconnected.
     * startScan clears it again.
     */
    private boolean firstAttempt;
    private BluetoothLeScanner scanner;
    private Activity self;

    /**
     * onPause and onDestroy unbind mConnection only when this is true, and then reset it.
     */
    boolean _daServiceBounded;
    /**
     * Non-null while the network error dialog is showing. The dialog's own callback clears it,
     * which lets a later check show the dialog again.
     */
    private androidx.appcompat.app.AlertDialog networkErrAlert;

    GestureDetector gestureDetector;
    private String mAccessToken;
    private String selectedDogSlug;
    private String post_slug;

    private BroadcastReceiver networkStatusUpdateReceiver;
    private TordeVikBleListener bleListener;
    private ScanCallback mScanCallback;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Connection for the BLE service. mConnection below is the one used to bind DogActivityService
     * in onResume.
     */
    private final ServiceConnection mServiceConnection;
    private ServiceConnection mConnection;
    private final AsyncTaskCompleteListener mFirmwareDownloadListener;

    private final DfuProgressListener mDfuProgressListener;

    /**
     * Registered with the application-context LocalBroadcastManager for LOCATION_NOTIFICATION, so
     * it must be unregistered through that same instance.
     */
    private BroadcastReceiver locationReceiver;
    private final BroadcastReceiver _receiver;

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
            case 1:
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

            case 4:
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

            case 5:
                // picture taken with camera
                if (picUri != null) {
                    Log.i("TAG", "Start Crop!!");
                    crop(picUri);
                }
                break;

            case 6:
                // get the returned data
                if (data == null) {
                    return;
                }

                Uri shareUri = data.getData();
                showShareIntents(shareUri);
                break;
            case 7:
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
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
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
                    return;
                }
            }

            scanner.startScan(filters, settings, mScanCallback);
        }

        currentDevice = null;

        updateSyncText("", HomeMainFragment.SYNC_STATUS.SEARCHING, 0);
        // stopScanRunnable ends the scan after 5000 ms.
        if (_pTaskHandler != null)
            _pTaskHandler.postDelayed(stopScanRunnable, 5000L);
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

}
