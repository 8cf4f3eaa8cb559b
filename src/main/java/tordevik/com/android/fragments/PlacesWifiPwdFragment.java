/*
 * Collects the Wi-Fi password for a safe place, saves the safe place to the server and to the
 * dog's TordeVik GPS device over Bluetooth LE, and then has the device check that it can join that
 * Wi-Fi. A tap on the done button goes through validate and submit. If the device is not
 * connected, the fragment scans for it, binds TordeVikV2BleService and waits for
 * NOTIFICATION_SUBSCRIBED before runSaveSafePlace starts. From there the private fsm method drives
 * the steps: a server call (request codes 86, 100, 101 come back through
 * asyncTaskCompleteListener), a block update of all of the dog's safe places on the device, and a
 * Wi-Fi timestamp check that either finishes the flow or rolls it back. The state in runningFlow,
 * the bound service, the progress dialog and the Handler timeouts are shared by the BLE listener,
 * the API listener and the UI callbacks, so each step depends on the state the previous one left.
 */
package tordevik.com.android.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.util.FileLog;
import com.google.android.gms.maps.model.LatLng;

import tordevik.com.android.R;
import tordevik.com.android.activities.ExceptionActivity;
import tordevik.com.android.activities.GpsSetupActivity;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.activities.SafeZoneSetupActivity;
import tordevik.com.android.ble.TordeVikScanCallback;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.db.entities.Coordinate;
import tordevik.com.android.db.entities.SafePlaceEntity;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.interfaces.ScannerFragment;
import tordevik.com.android.listeners.TordeVikGenericListener;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.SafePlace;
import tordevik.com.android.models.WiFi;
import tordevik.com.android.services.TordeVikV2BleService;
import tordevik.com.android.utils.BluetoothAddress;
import tordevik.com.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the done button's click listener and, as a ScannerFragment, receives onDeviceFound calls
 * from the TordeVikScanCallback created in startScan.
 */
public class PlacesWifiPwdFragment extends Fragment implements View.OnClickListener, ScannerFragment {

    /**
     * Used by logi as the logcat tag and as the prefix of every line written to the file log.
     */
    static final String TAG = "SafePlacesWifiPwd";

    private TextView wifiDescTv;
    private EditText pwdEt;
    private EditText confirmPwdEt;
    private Button doneBtn;

    private ProgressDialog progressDialog;

    private WiFi wifi;
    /**
     * Set by moveOn when a save completes inside HomePackActivity; onDestroyView then clears the
     * shared container bundle and resets this flag.
     */
    private boolean savedSafePlace = false;
    private int idSafePlace = -1;
    /**
     * Comes from the container bundle or saved state, and if still null, onClick loads the first
     * dog in "dog_slugs" from the database before submit runs.
     */
    private Dog dog;

    /**
     * Rebuilt on every runSaveSafePlace call; every success, error and teardown path removes it
     * from savingTimeout so the timeout toast doesn't appear after the flow has ended.
     */
    private Runnable savingTimeoutCallback;
    /**
     * Set in onDestroyView and cleared in onCreateView, so server replies that arrive while the
     * view is gone are dropped.
     */
    private boolean destroyed = false;
    private boolean editMode = false;
    /**
     * True inside the setup activities, where the no-password option is hidden.
     */
    private boolean isSetup = false;

    /**
     * Only used in edit mode; submit writes the new SSID and password into it before it is sent to
     * the device and the server.
     */
    private SafePlace safePlaceToEdit = null;

    /**
     * Epoch seconds taken when the edited list is sent to the device; in edit mode onWiFiVerified
     * requires the device's Wi-Fi timestamp to be at least this value.
     */
    private Long lastSafePlaceUpdate;

    /**
     * Created once and reused, so stopScan passes the same callback instance that startScan
     * registered.
     */
    private TordeVikScanCallback scanCallback = null;

    private BluetoothLeScanner scanner;
    /**
     * Guards onDeviceFound against late scan results and keeps submit from starting a second scan.
     */
    private boolean scanRunning = false;

    /**
     * Fires scanWiFiTimeoutCallback 30 s after the scan starts, or 15 s after the device is found,
     * unless NOTIFICATION_SUBSCRIBED cancels it first.
     */
    private Handler scanWiFiTimeout;
    /**
     * Holds the delayed request for the last Wi-Fi connect timestamp; RETRY_WIFI_VERIFICATION
     * clears it so a request can't go out while reconnecting.
     */
    private Handler getLastConnectHandler;
    private Handler savingTimeout;


    /**
     * The caller's binding, passed in through newInstance; closeConnection unbinds it in
     * preference to serviceRetryConnection.
     */
    private ServiceConnection serviceConnection;
    /**
     * True while this fragment holds its own binding through serviceRetryConnection, so
     * closeConnection knows which connection to unbind.
     */
    private boolean retryConnectionListener = false;
    private TordeVikV2BleService service;
    private CheckBox noPswChk;
    /**
     * Position of the new or edited safe place in the list last sent to the device; verifyWiFi,
     * getLastTmstmpConnectWiFi and deleteSafePlace all address the device's entry by this index.
     */
    private int safePlaceIdxToVerify;
    /**
     * Slug the server returned for a newly created safe place; while non-null, an unexpected
     * disconnect also deletes that server record.
     */
    private String safePlaceSavedSlug;

    /**
     * Steps of the save flow; fsm performs the action for each, and the BLE listener reads the
     * current one to decide how to handle a disconnect.
     */
    private enum CREATE_FLOW {
        NONE,
        CREATE_SP_API,
        EDIT_SP_API,
        SAFE_PLACE_BLOCK_UPDATE,
        WIFI_VERIFICATION,
        WIFI_VERIFICATION_SUCCESS,
        WIFI_VERIFICATION_FAILURE,
        WIFI_VERIFICATION_SKIPPED_NO_SPW,
        RETRY_WIFI_VERIFICATION,
        DELETE_SP_API,
        DELETE_SP_TORDEVIK,
        ROLLBACK_SP_DONE,
        ROLLBACK_SP,
    }

    /**
     * Always written by fsm before the step runs, so a nested fsm call leaves the state at the
     * last step entered.
     */
    private CREATE_FLOW runningFlow = CREATE_FLOW.NONE;

    /**
     * Runs when the device is not found within 30 s of starting the scan, or no
     * NOTIFICATION_SUBSCRIBED arrives within 15 s of finding it: stops the scan, drops the
     * binding, dismisses the dialog and re-enables the done button so the user can try again.
     */
    private Runnable scanWiFiTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            logi( "Scan wifis timeout expired for:" + dog.get_slug());
            stopScan();
            closeConnection();
            if(progressDialog != null){
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    doneBtn.setEnabled(true);
                }

            }
            progressDialog = null;
            Toast.makeText(requireContext(), "Failed connection to the device. Try later!", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Binding made by connectTordevik when the fragment connects on its own. The listener is
     * attached before initialize and connect so the NOTIFICATION_SUBSCRIBED from this connection
     * reaches bleListener.
     */
    private final ServiceConnection serviceRetryConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            logi( "serviceRetryConnection: onServiceConnected");
            service = ((TordeVikV2BleService.LocalBinder) iBinder).getService();

            if (service != null) {
                service.setListener(bleListener);
            }

            // Connects only when the service reports that initialize succeeded; otherwise the
            // failure is just logged and the 15 s scan timeout reports it to the user.
            if((service != null) && service.initialize()){

                logi( "serviceRetryConnection: Trying to connect to:" + dog.get_bluetooth_id());
                service.connect(dog, TordeVikV2BleService.FLOW.GPS_OPERATION);
            }
            else {
                logi( "serviceRetryConnection: onServiceConnected unable to initialize bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
            logi( "serviceRetryConnection: onServiceDisconnected");
        }
    };

    /**
     * Receives the device events from TordeVikV2BleService and moves the flow on; the value
     * argument carries data only for WIFI_VERIFIED.
     */
    private final TordeVikGenericListener bleListener = (action, value) -> {

        switch (action){

            case NOTIFICATION_SUBSCRIBED:
                logi("TordeVikGenericListener:NOTIFICATION_SUBSCRIBED");
                // On a first connection the subscription starts the save; after a reconnect made
                // for RETRY_WIFI_VERIFICATION it resumes the verification instead of saving again.
                if(runningFlow != CREATE_FLOW.RETRY_WIFI_VERIFICATION) {
                    scanWiFiTimeout.removeCallbacks(scanWiFiTimeoutCallback);
                    runSaveSafePlace();
                }
                else {
                    fsm(CREATE_FLOW.WIFI_VERIFICATION);
                }
                break;

            case WIFI_VERIFIED:
                logi("TordeVikGenericListener:WIFI_VERIFIED");
                // The value is the device's last Wi-Fi connect time in epoch seconds, compared in
                // onWiFiVerified.
                onWiFiVerified((Long)value);
                break;

            case SAFE_PLACE_BLOCK_UPDATED:
                logi("TordeVikGenericListener:SAFE_PLACE_BLOCK_UPDATED");
                onSafePlaceBlockUpdated();
                break;

            case BT_DISCONNECTED:
                logi("TordeVikGenericListener:BT_DISCONNECTED runningFlow:" + runningFlow.toString());

                switch (runningFlow){
                    case NONE:
                    break;
                    // Once the result is known the link is no longer needed, so the disconnect
                    // only tears down the binding.
                    case WIFI_VERIFICATION_SUCCESS:
                    case WIFI_VERIFICATION_FAILURE:
                        logi("We don't need it anymore - kill the service");
                        closeConnection();
                        break;
                    // A drop during verification is treated as recoverable: the flow reconnects
                    // and asks for the timestamp again.
                    case WIFI_VERIFICATION:
                        logi("Retry to reconnect e request the verification again");
                        fsm(CREATE_FLOW.RETRY_WIFI_VERIFICATION);
                        break;
                    // Any other state means the save broke off partway, so the user sees an error
                    // and a safe place already created on the server is rolled back.
                    default:
                        logi("Something wrong during the check, please retry!");
                        // Wrapped in runOnUiThread so the error dialog is created on the main
                        // thread whatever thread delivers this event.
                        getActivity().runOnUiThread(() -> Utils.showStdError(getContext(), null));

                        if(safePlaceSavedSlug != null){
                            fsm(CREATE_FLOW.DELETE_SP_API);
                        }

                        break;
                }

                break;
        }
    };

    /**
     * Handles server replies by request code: 86 for add, 100 for update, 101 for delete, matching
     * the codes passed in addSafePlaceApi, updateSafePlaceApi and the DELETE_SP_API step.
     */
    private AsyncTaskCompleteListener asyncTaskCompleteListener = new AsyncTaskCompleteListener() {

        @Override
        public void onTaskCompleted(int code, List result) {

            if(destroyed) return;

            switch (code) {
                case 100:

                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    logi("Update safe place on server success");
                    // Stores the edited safe place locally only now, after both device
                    // verification and the server update have succeeded, so a rollback before this
                    // point still finds the old version in the database.
                    DataManager.getInstance(getContext()).updateSafePlace(safePlaceToEdit);
                    logi("Finish");
                    // Returns to the screen below the edit flow by popping the back stack up to
                    // and including "editSafePlaceFragment".
                    getActivity().getSupportFragmentManager().popBackStack("editSafePlaceFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    break;

                case 86:

                    logi("Add safe place on server success");

                    // The first result item is the ServiceResponse whose extras hold the JSON body
                    // with a "safe_place" object.
                    ServiceResponse serviceResponse = (ServiceResponse) result.get(0);
                    JSONObject json = (JSONObject) serviceResponse.get_extras();
                    try {
                        JSONObject safePlaceJson = json.getJSONObject("safe_place");
                        safePlaceSavedSlug = safePlaceJson.getString("slug");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        logi("Error in response - json:" + json.toString() + " err:" + e.getMessage());
                    }

                    // Outside EDIT_SP_API a successful create leads straight to writing the safe
                    // place list to the device.
                    if (runningFlow == CREATE_FLOW.EDIT_SP_API) {
                        savingTimeout.removeCallbacks(savingTimeoutCallback);
                    }
                    else {
                        fsm(CREATE_FLOW.SAFE_PLACE_BLOCK_UPDATE);
                    }
                    break;

                case 101:
                    logi("Safe place deleted on server");
                    break;
            }


        }

        @Override
        public void onTaskError(int code, ServiceResponse serviceResponse) {

            if(destroyed) return;

            switch (code) {
                case 100:
                    logi("Update safe place on server fail");
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    // Re-enabled so the user can submit again after the failed update.
                    doneBtn.setEnabled(true);
                    Utils.showStdError(getContext(), null);
                    fsm(CREATE_FLOW.NONE);
                    break;

                case 86:
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    // Cancelled so the 60 s timeout toast doesn't follow this network error toast.
                    savingTimeout.removeCallbacks(savingTimeoutCallback);
                    doneBtn.setEnabled(true);
                    logi("Add safe place on server fail");
                    Toast.makeText(getContext(), getString(R.string.network_error_msg), Toast.LENGTH_SHORT).show();
                    fsm(CREATE_FLOW.NONE);
                    break;
                case 101:
                    // A failed rollback deletion is only logged; the flow doesn't wait for it.
                    logi("Error in deletion of the safe place on server - err:"+serviceResponse.get_message());
                    break;
            }
        }
    };

    /**
     * Values are assigned straight to the new instance's fields; a null editMode leaves the
     * default of false.
     */
    public static PlacesWifiPwdFragment newInstance(WiFi wifi, TordeVikV2BleService bind, ServiceConnection mServiceConnection, Boolean editMode) {

        PlacesWifiPwdFragment placesWifiPwdFragment = new PlacesWifiPwdFragment();
        placesWifiPwdFragment.wifi = wifi;
        placesWifiPwdFragment.service = bind;
        placesWifiPwdFragment.serviceConnection = mServiceConnection;
        if (editMode != null) placesWifiPwdFragment.editMode = editMode;

        return placesWifiPwdFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.places_wifi_pwd_layout, container, false);

        // The container's saved bundle wins over savedInstanceState; when both are null, dog and
        // safePlaceToEdit stay null here.
        Bundle bundle = ((CommonFragmentContainer) getActivity()).getSavedMainFragmentState();

        if (bundle != null) {
            safePlaceToEdit = bundle.getParcelable("safe_place");
            dog = bundle.getParcelable("dog");
        } else if (savedInstanceState != null) {
            safePlaceToEdit = savedInstanceState.getParcelable("safe_place");
            dog = savedInstanceState.getParcelable("dog");
        }
        else {
            getArguments();
        }

        // Cleared because the same instance can create its view again after onDestroyView set the
        // flag.
        destroyed = false;
        isSetup = getActivity() instanceof SafeZoneSetupActivity ||
                getActivity() instanceof ExceptionActivity ||
                getActivity() instanceof GpsSetupActivity;

        // Attaches the listener to a service the caller bound already; serviceRetryConnection does
        // the same for a service this fragment binds itself.
        if (service != null) {
            service.setListener(bleListener);
        }

        initializeControls(view);

        return view;
    }

    /**
     * Stops a running scan, cancels the scan timeout, releases this fragment's own binding, ends a
     * live device connection and, after a completed save, clears the shared bundle so the next
     * safe place flow starts empty.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;

        // savingTimeout is null if a save was never started.
        if(savingTimeout != null) savingTimeout.removeCallbacks(savingTimeoutCallback);
        if(scanWiFiTimeout != null) scanWiFiTimeout.removeCallbacks(scanWiFiTimeoutCallback);
        if(scanRunning) stopScan();
        if(retryConnectionListener) {
            getContext().unbindService(serviceRetryConnection);
            retryConnectionListener = false;
        }

        // The service is stopped only when it still has a connected device; otherwise the
        // references are kept.
        if (service != null && service.isDeviceConnected()) {
            service.cancelGenericListener();
            service.close();
            service.stop();
            serviceConnection = null;
            service = null;
        }

        Bundle bundle = ((CommonFragmentContainer) getActivity()).getSavedMainFragmentState();
        if (savedSafePlace) {
            bundle.clear();
            savedSafePlace = false;
        }
        ((CommonFragmentContainer) getActivity()).setMainFragmentState(bundle);
    }

    private void initializeControls(View view) {

        wifiDescTv = view.findViewById(R.id.wifi_msg_tv);
        pwdEt = view.findViewById(R.id.pwd1);
        confirmPwdEt = view.findViewById(R.id.pwd2);
        doneBtn = view.findViewById(R.id.done_btn);
        noPswChk = view.findViewById(R.id.no_psw_chk);

        // Requires wifi to be set through newInstance; the SSID fills the placeholder in the
        // message.
        wifiDescTv.setText(getString(R.string.wifi_pwd_msg, wifi.getSsid()));
        wifiDescTv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));

        TextView noPswTxt = view.findViewById(R.id.no_psw_txt);

        noPswTxt.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        noPswChk.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));

        // When no password is used both fields are disabled, and validate, getJsonString and
        // sendSafePlace all skip the typed password.
        noPswChk.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pwdEt.setEnabled(!isChecked);
            confirmPwdEt.setEnabled(!isChecked);
        });

        if (editMode) {
            doneBtn.setText(R.string.save);
        }

        // Hiding the checkbox keeps it unchecked, so edit mode and setup always require a password
        // and run the Wi-Fi verification.
        if (editMode || isSetup) {
            noPswChk.setVisibility(View.GONE);
            noPswTxt.setVisibility(View.GONE);
        }

        doneBtn.setOnClickListener(this);
    }

    /**
     * Scans with low latency for devices advertising the name "TordeVik GPS". If the adapter has no
     * LE scanner, or on Android 12+ the BLUETOOTH_SCAN permission is missing, it returns without
     * scanning and without showing the dialog.
     */
    private void startScan() {
        logi("startScan()");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        scanner = bluetoothAdapter.getBluetoothLeScanner();

        if (scanCallback == null) {
            scanCallback = new TordeVikScanCallback(this, getContext());
        }

        if (scanner != null) {

            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter filter = new ScanFilter.Builder()
                    .setDeviceName("TordeVik GPS")
                    .build();
            filters.add(filter);

            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    logi("User has not allowed for bluetooth scan permission");
                    return;
                }

            }

            scanner.startScan(filters, scanSettings, scanCallback);

            // Marked only after startScan so onDeviceFound ignores results until the scan really
            // runs.
            scanRunning = true;
            startProgressDialog();
            scanWiFiTimeout = new Handler(Looper.getMainLooper());
            scanWiFiTimeout.postDelayed(scanWiFiTimeoutCallback, 1000*30);
        }
    }

    private void stopScan() {
        logi("stopScan()");

        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanRunning = false;
        }
    }

    /**
     * Binds the BLE service with the device type parsed from the dog's hardware version; the
     * connection continues in serviceRetryConnection.onServiceConnected.
     */
    public void connectTordevik() {
        logi( "connectTordevik()");

        Intent gattServiceIntent = new Intent(getContext(), TordeVikV2BleService.class);

        TordeVikDevice.DEV_TYPE devTyp = TordeVikDevice.DEV_TYPE.fromStr(dog.get_device_hardware_version());
        gattServiceIntent.putExtra("dev_type", devTyp);

        // BIND_AUTO_CREATE starts the service if it isn't running, so the fragment doesn't need to
        // start it separately.
        getContext().bindService(gattServiceIntent, serviceRetryConnection, Context.BIND_AUTO_CREATE);
        retryConnectionListener = true;
    }

    /**
     * Releases whichever binding is held, the caller's first, then closes and stops the service
     * and drops the reference so the next submit connects from scratch.
     */
    private void closeConnection() {

        logi("Closing connection and kill the service");

        if (serviceConnection != null) {
            // A failed unbind is only logged, so the service below is still closed and stopped.
            try {
                getContext().unbindService(serviceConnection);
            } catch (Exception e) {
                logi("Cannot unbind service connection.");
            }

            serviceConnection = null;
        }
        else if(retryConnectionListener) {
            // temp connection
            getContext().unbindService(serviceRetryConnection);
            retryConnectionListener = false;
        }

        if (service != null) {
            service.close();
            service.stop();
        }

        service = null;
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, TordeVikDevice.DEV_TYPE devTyp) {

        // Results that arrive after stopScan are dropped, which also keeps one device from being
        // connected twice.
        if(!scanRunning) return;

        String deviceAddress = device.getAddress();

        switch (devTyp){
            case DEV_TYPE_TORDEVIK_V4:
            case DEV_TYPE_TORDEVIK_GPS:
                // The dog's bluetooth id is converted to MAC form before comparison, so only this
                // dog's V4 or GPS device triggers the connection.
                if(deviceAddress.equals(BluetoothAddress.toMacAddress(dog.get_bluetooth_id()))) {
                    logi( "onDeviceFound() mac:"+deviceAddress + " - stop scan");
                    stopScan();
                    connectTordevik();
                    // The scan timeout armed in startScan is restarted for the connection;
                    // cancelled by NOTIFICATION_SUBSCRIBED.
                    scanWiFiTimeout.removeCallbacks(scanWiFiTimeoutCallback);
                    scanWiFiTimeout.postDelayed(scanWiFiTimeoutCallback, 1000*15);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Starts the save on a connected device: sets a 60 s overall timeout, shows the dialog and
     * enters the edit or create branch of fsm.
     */
    private void runSaveSafePlace() {

        // Bound to the main looper so the timeout callback can touch the dialog and button
        // whatever thread calls this method.
        savingTimeout = new Handler(Looper.getMainLooper());
        savingTimeoutCallback = () -> {
            logi("runSaveSafePlace() savingTimeout expired");
            if(progressDialog != null){
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            progressDialog = null;
            doneBtn.setEnabled(true);
            Toast.makeText(getContext(), getString(R.string.connection_timeout_expired), Toast.LENGTH_SHORT).show();
        };
        // 1000*60 = 60 000 ms, covering the server call, the block update and the Wi-Fi check
        // together.
        savingTimeout.postDelayed(savingTimeoutCallback, 1000*60);
        startProgressDialog();

        if (editMode) {
            fsm(CREATE_FLOW.EDIT_SP_API);
        }
        else {
            fsm(CREATE_FLOW.CREATE_SP_API);
        }
    }

    private void addSafePlaceApi(){
        // Request code 86 sends the reply to the "add" cases of asyncTaskCompleteListener.
        Api.get(getContext()).addSafePlace(AppSharedPreferences.getAccessToken(getContext()), getJsonString(), asyncTaskCompleteListener, 86);
    }

    /**
     * Sends only the Wi-Fi part as "update_data" (SSID, BSSID as mac_address, typed password and
     * the stored Wi-Fi point); the reply comes back under request code 100.
     */
    public void updateSafePlaceApi() {

        JSONObject safePlaceUpdate_json = new JSONObject();
        JSONObject safeplace_json = new JSONObject();
        JSONObject wifi_json = new JSONObject();

        try {
            JSONArray wifi_location = new JSONArray();
            wifi_location.put(safePlaceToEdit.getWifiLatLng().latitude);
            wifi_location.put(safePlaceToEdit.getWifiLatLng().longitude);

            wifi_json.put("ssid", wifi.getSsid());
            wifi_json.put("mac_address", wifi.getBssid());
            wifi_json.put("password", pwdEt.getText().toString());
            wifi_json.put("point", wifi_location);

            safeplace_json.put("wifi", wifi_json);
            safePlaceUpdate_json.put("update_data", safeplace_json);

            // Posted to the UI thread so the dialog is shown on the main thread whatever thread
            // calls this.
            requireActivity().runOnUiThread(this::startProgressDialog);

            Api.get(getContext()).updateSafePlace(AppSharedPreferences.getAccessToken(getContext()), safePlaceToEdit.getSlug(), safePlaceUpdate_json, asyncTaskCompleteListener, 100);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the new state before running its action and keeps the old one in previousState, which
     * WIFI_VERIFICATION uses to tell a fresh check from a retry.
     */
    private void fsm(CREATE_FLOW state){

        CREATE_FLOW previousState = runningFlow;
        runningFlow = state;

        switch (state){
            case NONE:
                break;

            case CREATE_SP_API:
                logi("fsm():CREATE_SP_API");
                // Stops the create flow when no dog is known, undoing what runSaveSafePlace
                // started: button, dialog and timeout.
                if(dog == null){
                    logi("fsm() dog:null");
                    doneBtn.setEnabled(true);
                    progressDialog.dismiss();
                    savingTimeout.removeCallbacks(savingTimeoutCallback);
                    Toast.makeText(getContext(), getString(R.string.generic_error_msg), Toast.LENGTH_SHORT).show();
                    return;
                }
                addSafePlaceApi();
                break;

            case EDIT_SP_API:
                logi("fsm():EDIT_SP_API");
                sendSafePlaceUpdate();
                break;

            case SAFE_PLACE_BLOCK_UPDATE:
                logi("fsm():SAFE_PLACE_BLOCK_UPDATE");
                sendSafePlace();
                break;

            // Both endings finish the save: the no-password case skips the device check, the other
            // passed it.
            case WIFI_VERIFICATION_SKIPPED_NO_SPW:
            case WIFI_VERIFICATION_SUCCESS:
                logi("fsm():"+state.toString());
                if(state.equals(CREATE_FLOW.WIFI_VERIFICATION_SUCCESS)) {
                    logi("fsm() WiFi verified correctly");
                }
                else {
                    logi("fsm() WiFi skipped because no psw checkbox is checked");
                }
                savingTimeout.removeCallbacks(savingTimeoutCallback);
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                // Reset to NONE before closeConnection so a BT_DISCONNECTED that follows falls
                // into the NONE case and is ignored.
                fsm(CREATE_FLOW.NONE);

                closeConnection();
                // In edit mode the server update happens only now, after the device proved the new
                // password; a created safe place is already on the server.
                if(editMode){
                    updateSafePlaceApi();
                }
                else {
                    moveOn();
                }
                break;

            // Edit mode restores the device's previous list; create mode tells the user and
            // deletes the new safe place on the server and on the device.
            case WIFI_VERIFICATION_FAILURE:
                logi("fsm():WIFI_VERIFICATION_FAILURE");
                logi("fsm() WiFi not verified - the psw could be wrong");
                savingTimeout.removeCallbacks(savingTimeoutCallback);
                if(editMode){
                    fsm(CREATE_FLOW.ROLLBACK_SP);
                }
                else{
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    getActivity().runOnUiThread(() -> {
                        doneBtn.setEnabled(true);
                        Utils.createAlert(getContext(), null,
                                getString(R.string.safe_place_wifi_not_valid).replace("%%wifi_ssid%%",wifi.getSsid()),
                                true, getString(R.string.ok),
                                (dialog, which) -> { }, null, null).show();
                    });

                    // Uses safePlaceSavedSlug from the 86 reply to find the server record.
                    fsm(CREATE_FLOW.DELETE_SP_API);
                }

                break;

            // Cancels any pending timestamp request and reconnects after 500 ms; the next
            // NOTIFICATION_SUBSCRIBED calls fsm(WIFI_VERIFICATION) with this state as
            // previousState.
            case RETRY_WIFI_VERIFICATION:
                logi("fsm():RETRY_WIFI_VERIFICATION");
                if(getLastConnectHandler!= null){
                    getLastConnectHandler.removeCallbacksAndMessages(null);
                }
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    service.connect(dog, TordeVikV2BleService.FLOW.GPS_OPERATION);
                }, 500);
                break;

            // A fresh check sends verifyWiFi and asks for the last Wi-Fi connect timestamp 5 s
            // later if the device is still connected. After a retry only the timestamp is asked
            // for, at once. Either answer arrives as WIFI_VERIFIED.
            case WIFI_VERIFICATION:

                logi("fsm():WIFI_VERIFICATION");
                service.runFlow(TordeVikV2BleService.FLOW.GPS_OPERATION);

                if(previousState == CREATE_FLOW.RETRY_WIFI_VERIFICATION){
                    getLastConnectHandler.removeCallbacksAndMessages(null);
                    service.getLastTmstmpConnectWiFi(safePlaceIdxToVerify);
                    break;
                }
                service.verifyWiFi(safePlaceIdxToVerify);
                getLastConnectHandler = new Handler(Looper.getMainLooper());
                getLastConnectHandler.postDelayed(() -> {
                    if(!service.isDeviceConnected()) return;
                    service.getLastTmstmpConnectWiFi(safePlaceIdxToVerify);
                }, 1000*5);

                break;

            // Resends the stored list so the device drops the edited entry.
            case ROLLBACK_SP:
                logi("fsm():ROLLBACK_SP");
                rollbackSafeplaces();
                break;

            // Rollback is finished; the user gets the same invalid Wi-Fi alert as in create mode.
            case ROLLBACK_SP_DONE:
                logi("fsm():ROLLBACK_SP_DONE");
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                getActivity().runOnUiThread(() -> {
                    doneBtn.setEnabled(true);
                    Utils.createAlert(getContext(), null,
                            getString(R.string.safe_place_wifi_not_valid).replace("%%wifi_ssid%%",wifi.getSsid()),
                            true, getString(R.string.ok),
                            (dialog, which) -> { }, null, null).show();
                });
                break;
            // Sends the server deletion and moves on to the device deletion at once, without
            // waiting for the 101 reply.
            case DELETE_SP_API:
                logi("fsm():DELETE_SP_API");
                Api.get(getContext()).deleteSafePlace(AppSharedPreferences.getAccessToken(getContext()), safePlaceSavedSlug,
                        true, asyncTaskCompleteListener, 101);
                fsm(CREATE_FLOW.DELETE_SP_TORDEVIK);
                break;

            case DELETE_SP_TORDEVIK:
                logi("fsm():DELETE_SP_TORDEVIK");
                // Deletes the entry at the index the block update gave the new safe place.
                service.runFlow(TordeVikV2BleService.FLOW.FORCE_DELETE_SAFE_PLACE);
                service.deleteSafePlace(safePlaceIdxToVerify);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the done button is handled. When validation passes and the dog is unknown, the
        // first slug in the bundle's "dog_slugs" is loaded off the main thread and submit runs on
        // the main thread once it arrives.
        if (v.getId() == R.id.done_btn) {
            if (validate()) {

                logi("onClick() editMode:" + (editMode ? "true" : "false"));
                if(dog == null) {
                    Bundle bundle = ((CommonFragmentContainer) requireActivity()).getSavedMainFragmentState();
                    ArrayList<String> dog_slugs = bundle.getStringArrayList("dog_slugs");
                    DataManager.getInstance(getContext()).getDog(dog_slugs.get(0))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(dogDb -> {
                                dog = dogDb.toDog();
                                submit();
                            }, err -> {
                                doneBtn.setEnabled(true);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(getContext(), getString(R.string.generic_error_msg), Toast.LENGTH_SHORT).show();
                            });
                }
                else{
                    submit();
                }
            }
        }
    }

    /**
     * Disables the button for the whole attempt; every failure path turns it back on. With
     * Bluetooth off nothing is sent; with no connected device a stale binding is dropped and a
     * scan starts, otherwise saving starts right away.
     */
    public void submit(){

        doneBtn.setEnabled(false);
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            logi("onClick() Bluetooth is not enabled");
            Utils.showCustomError(getContext(), null, getString(R.string.bluetooth_disabled));
            closeConnection();
            doneBtn.setEnabled(true);
            return;
        }

        if (editMode) {
            // The edited safe place carries the new SSID and password both in the list sent to the
            // device and in the local database update.
            safePlaceToEdit.setSsid(wifi.getSsid());
            safePlaceToEdit.setPassword(pwdEt.getText().toString());
        }

        if(service == null || !service.isDeviceConnected()){

            logi( "onClick() device not connected - retry");
            closeConnection();

            if(!scanRunning)
                startScan();
            else
                logi("onClick() already scanning");

        } else {
            runSaveSafePlace();
        }
    }

    /**
     * Builds {"safe_place": {wifi: {point, ssid, password, mac_address}, name, address, dog_slugs,
     * boundary_polygon or boundary_circle}} from the container bundle and the form fields.
     */
    private String getJsonString() {

        JSONObject safePLaceJson = new JSONObject();
        JSONObject safeplace_json = new JSONObject();
        JSONObject wifi_json = new JSONObject();

        Bundle bundle = ((CommonFragmentContainer) getActivity()).getSavedMainFragmentState();

        ArrayList<String> dog_slugs = bundle.getStringArrayList("dog_slugs");
        String name = bundle.getString("name");
        String address = bundle.getString("address");
        LatLng wifiLatLng = bundle.getParcelable("centerPoint");

        try {

            JSONArray wifi_location = new JSONArray();
            wifi_location.put(wifiLatLng.latitude);
            wifi_location.put(wifiLatLng.longitude);

            // With no password the key is still sent, with a JSON null value.
            Object psw = JSONObject.NULL;
            if (!noPswChk.isChecked())
                psw = pwdEt.getText().toString();

            wifi_json.put("point", wifi_location);
            wifi_json.put("ssid", wifi.getSsid());
            wifi_json.put("password", psw);
            wifi_json.put("mac_address", wifi.getBssid());

            safeplace_json.put("wifi", wifi_json);
            safeplace_json.put("name", name);
            safeplace_json.put("address", address);

            JSONArray dogsSlug_json = new JSONArray();
            for (int i = 0; i < dog_slugs.size(); i++) {
                dogsSlug_json.put(dog_slugs.get(i));
            }
            safeplace_json.put("dog_slugs", dogsSlug_json);

            // A bundle without "type" is treated as a polygon.
            int type = bundle.getInt("type", SafePlace.TYPE.POLYGON.getValue());
            SafePlace.TYPE safePlaceType = SafePlace.TYPE.fromInt(type);
            switch (safePlaceType) {
                case POLYGON:
                    JSONArray boundary_polygon = new JSONArray();
                    ArrayList<LatLng> safePlacePolygonPoints = bundle.getParcelableArrayList("rectPoints");
                    int i = 0;
                    // Each point becomes a [lat, lng] pair; three points give four pairs once the
                    // closing point below is added.
                    for (LatLng p : safePlacePolygonPoints) {
                        JSONArray boundary_polygon_point01 = new JSONArray();
                        boundary_polygon_point01.put(safePlacePolygonPoints.get(i).latitude);
                        boundary_polygon_point01.put(safePlacePolygonPoints.get(i).longitude);
                        boundary_polygon.put(boundary_polygon_point01);
                        i++;
                    }
                    // Repeats the first point to close the ring, so an empty point list throws and
                    // is caught below.
                    JSONArray boundary_polygon_closing_point = new JSONArray();
                    boundary_polygon_closing_point.put(safePlacePolygonPoints.get(0).latitude);
                    boundary_polygon_closing_point.put(safePlacePolygonPoints.get(0).longitude);
                    boundary_polygon.put(boundary_polygon_closing_point);
                    safeplace_json.put("boundary_polygon", boundary_polygon);
                    break;
                case CIRCLE:
                    // The circle is centred on the Wi-Fi point, and its radius is read in metres
                    // and sent as yards.
                    int circleRadius = bundle.getInt("circleRadius");
                    JSONObject boundary_circle = new JSONObject();
                    JSONArray boundary_circle_point = new JSONArray();
                    boundary_circle_point.put(wifiLatLng.latitude);
                    boundary_circle_point.put(wifiLatLng.longitude);
                    boundary_circle.put("point", boundary_circle_point);
                    boundary_circle.put("radius_in_yards", Utils.metersToYards(circleRadius));
                    safeplace_json.put("boundary_circle", boundary_circle);
                    break;
            }

            safePLaceJson.put("safe_place", safeplace_json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return safePLaceJson.toString();
    }

    /**
     * Passes when no password is used; otherwise the password must be non-empty and equal to the
     * confirmation.
     */
    private boolean validate() {

        if(noPswChk.isChecked()) return  true;

        if (pwdEt.getText().toString().isEmpty()) {

            logi( "validate() pwdCheck:fail");
            Toast.makeText(getContext(), R.string.enter_pwd, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!pwdEt.getText().toString().equals(confirmPwdEt.getText().toString())) {

            logi( "validate() confirmPwdCheck:fail");
            Toast.makeText(getContext(), R.string.confirm_pwd_mismatch, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Appends the new safe place to the dog's locally stored list and writes the whole list to the
     * device. Its index is the old list size: with 2 stored places it goes to index 2 of a 3-entry
     * list. Completion arrives as SAFE_PLACE_BLOCK_UPDATED.
     */
    private void sendSafePlace() {

        logi("sendSafePlace()");

        Bundle bundle = ((CommonFragmentContainer) requireActivity()).getSavedMainFragmentState();
        int safePlaceType = bundle.getInt("type", SafePlace.TYPE.POLYGON.getValue());
        SafePlace.TYPE type = SafePlace.TYPE.fromInt(safePlaceType);
        LatLng center = bundle.getParcelable("centerPoint");
        ArrayList<Coordinate> points = new ArrayList<>();
        int radius = 0;

        switch (type) {
            case CIRCLE:
                radius = bundle.getInt("circleRadius");
                break;
            case POLYGON:
                List<LatLng> safePlacePolygonPoints = bundle.getParcelableArrayList("rectPoints");

                for (LatLng p : safePlacePolygonPoints) {
                    points.add(new Coordinate(p.latitude, p.longitude));
                }
                break;
        }

        // The device gets an empty string when no password is used, while the server JSON carries
        // null.
        String psw = noPswChk.isChecked() ? "" : pwdEt.getText().toString();

        SafePlaceEntity safePlaceEntity = new SafePlaceEntity(dog.get_slug(),
                bundle.getString("name"), null, type.getValue(),
                new Coordinate(center.latitude, center.longitude),
                points, radius, wifi.getSsid(), psw, wifi.getBssid());

        DataManager.getInstance(getContext()).getDogSafePlacesAsync(dog.get_slug())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(safePlaces -> {

                    safePlaceIdxToVerify = safePlaces.size();

                    safePlaces.add(safePlaceEntity);

                    logi("sendSafePlace() safePlaceName:" + bundle.getString("name") +" runSafePlaceBlockUpdate");
                    service.runFlow(TordeVikV2BleService.FLOW.GPS_OPERATION);
                    service.runSafePlaceBlockUpdate(safePlaces);

                }, err ->{
                    logi("Error in retrieving the safe places associated to the dog in local db - err:"+err.getMessage());
                });
    }

    /**
     * In edit mode the local database still holds the version from before the edit, so resending
     * it undoes the change on the device.
     */
    private void rollbackSafeplaces(){
        DataManager.getInstance(getContext()).getDogSafePlacesAsync(dog.get_slug())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(safePlaces -> {

                    service.runFlow(TordeVikV2BleService.FLOW.GPS_OPERATION);
                    service.runSafePlaceBlockUpdate(safePlaces);

                }, err ->{
                    logi("Error in retrieving the safe places associated to the dog in local db - err:"+err.getMessage());
                });
    }

    /**
     * Records the send time for onWiFiVerified, then replaces the stored entry whose slug matches
     * the edited one with the edited version at the end of the list. With 3 stored places and the
     * edited one at index 1, the list becomes the other two plus the edited one, whose index is 2.
     */
    private void sendSafePlaceUpdate(){

        logi("sendSafePlace()");
        lastSafePlaceUpdate = System.currentTimeMillis()/1000;

        DataManager.getInstance(getContext()).getDogSafePlacesAsync(dog.get_slug())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(safePlaces -> {

                    for (ListIterator<SafePlaceEntity> iterator = safePlaces.listIterator(); iterator.hasNext(); ) {
                        SafePlaceEntity existingSafePlace = iterator.next();
                        // The slug match ignores case, and every matching entry is removed, not
                        // just the first.
                        if(existingSafePlace.getSlug().equalsIgnoreCase(safePlaceToEdit.getSlug())){
                            iterator.remove();
                        }
                    }
                    safePlaceIdxToVerify = safePlaces.size();
                    safePlaces.add(safePlaceToEdit.toEntity());

                    service.runFlow(TordeVikV2BleService.FLOW.GPS_OPERATION);
                    service.runSafePlaceBlockUpdate(safePlaces);

                }, err ->{
                    logi("Error in retrieving the safe places associated to the dog in local db - err:"+err.getMessage());
                });
    }

    /**
     * Decides success from the device's last Wi-Fi connect time in epoch seconds. In create mode
     * it must be no more than 600 s old, unless the device counts as reset. In edit mode it must
     * be no older than lastSafePlaceUpdate.
     */
    private void onWiFiVerified(long timestamp){

        boolean resettedDevice = false;

        long now = System.currentTimeMillis()/1000;
        long minTimestamp = now - 10*60; // 10 minutes ago

        if(editMode){
            minTimestamp = lastSafePlaceUpdate;
        }
        else if(timestamp == 0 || (now - timestamp) > 640000000L){
            resettedDevice = true;
        }

        logi("onWiFiVerified() timestamp:"+timestamp + " now:"+now + " minTimestampValid:"+minTimestamp + " resettedDevice:" + (resettedDevice ? "Yes" : "No"));

        // With now = 1 000 000 the limit is 999 400: 999 500 passes and 999 000 fails. A timestamp
        // of 0 or less always fails, even though it counts as reset.
        if((!resettedDevice && timestamp < minTimestamp) || timestamp <= 0){
            fsm(CREATE_FLOW.WIFI_VERIFICATION_FAILURE);
        }
        else {
            fsm(CREATE_FLOW.WIFI_VERIFICATION_SUCCESS);
        }
    }

    /**
     * A completed block update ends a rollback or, for a save, starts the Wi-Fi check, skipped
     * when the no-password box is checked.
     */
    private void onSafePlaceBlockUpdated() {
        logi("onSafePlaceBlockUpdated()");

        if(runningFlow == CREATE_FLOW.ROLLBACK_SP){
            fsm(CREATE_FLOW.ROLLBACK_SP_DONE);
        }
        else{
            if(!noPswChk.isChecked())
                fsm(CREATE_FLOW.WIFI_VERIFICATION);
            else {
                fsm(CREATE_FLOW.WIFI_VERIFICATION_SKIPPED_NO_SPW);
            }
        }
    }

    /**
     * Ends a successful create. In HomePackActivity it refreshes the user dashboard and pops back
     * to the places screen; in any other container it lets the container finish.
     */
    private void moveOn() {

        logi("Finish");

        if (getActivity() instanceof HomePackActivity) {
            savedSafePlace = true;

            // Need to refresh the userDashboard
            logi( "Request user dashboard checkException:"+"false");
            DataManager.getInstance(getContext()).fetchUserDashboard( false);
            getActivity().getSupportFragmentManager()
                    .popBackStack(editMode ? "placesFragment" : "placesCreate", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        } else {
            ((CommonFragmentContainer) getActivity()).onFinish();
        }
    }

    /**
     * Does nothing while a dialog is already showing, so the repeated calls from startScan,
     * runSaveSafePlace and updateSafePlaceApi show one dialog.
     */
    public void startProgressDialog() {

        if(progressDialog != null && progressDialog.isShowing()) return;

        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage(editMode ? getText(R.string.updating_safe_place) : getText(R.string.saving_safe_place));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Writes each message both to logcat and to the file log, prefixed with TAG.
     */
    private void logi(String msg) {
        Log.i(TAG, msg);
        FileLog.getInstance(getContext()).appendLog(TAG + " " + msg);
    }
}
