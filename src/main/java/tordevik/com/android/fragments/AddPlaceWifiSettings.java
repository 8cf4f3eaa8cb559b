/*
 * Lets the user pick a WiFi network reported by one of the selected dogs' BLE devices. A button
 * press copies the dog list into working lists, scans for matching devices and arms a 30 s
 * timeout. onDeviceFound then stops the scan and binds the BLE service, and bleListener reacts to
 * the device's events: it asks for WiFi networks, or first uploads cellular data in three setup
 * activities, collects the networks and shows them in the list. A 60 s WiFi timeout drops the
 * current dog and scans again for the rest. The flags scanRunning, askedForWifiList,
 * attemptedReconnection, destroyed and goBack coordinate these callbacks and teardown.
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
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.R;
import tordevik.com.android.activities.ExceptionActivity;
import tordevik.com.android.activities.GpsSetupActivity;
import tordevik.com.android.activities.SafeZoneSetupActivity;
import tordevik.com.android.adapters.WiFiAdapter;
import tordevik.com.android.ble.TordeVikScanCallback;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.db.entities.DogEntity;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.interfaces.ScannerFragment;
import tordevik.com.android.listeners.TordeVikGenericListener;
import tordevik.com.android.models.Cellular;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.WiFi;
import tordevik.com.android.runnables.SkyhookRunnable;
import tordevik.com.android.services.TordeVikV2BleService;
import tordevik.com.android.utils.BluetoothAddress;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom fragment that holds a list view that displays the wifi networks detected by the device for safe zone
 */
public class AddPlaceWifiSettings extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
    ScannerFragment {

  /**
   * Prefix for every logcat line and file-log entry written by logi and loge.
   */
  static final String TAG = "SafePlacesWifiList";

  /**
   * Set in onServiceConnected and cleared by closeConnection, onServiceDisconnected and
   * onDestroyView; null means no usable service, and callers check it before use.
   */
  private TordeVikV2BleService mTordeVikBleService;
  private ListView mWifiNetworkList;
  private TextView mDescTv;
  private RelativeLayout mInitialLayout;
  private Button mWifiScanBtn;
  private ProgressDialog progressDialog;
  private Intent gattServiceIntent;
  private BluetoothLeScanner scanner;
  /**
   * Filled by WIFI_DETECTED events; created or cleared before each request so that a retry never
   * shows networks from an earlier attempt.
   */
  private ArrayList<WiFi> wiFisDetected;
  /**
   * Set in onDestroyView so that server callbacks arriving after the view is gone return without
   * touching views or context.
   */
  private boolean destroyed = false;
  /**
   * Stays true unless a network is picked; when false, onDestroyView leaves the BLE service
   * running for the next fragment.
   */
  private boolean goBack = true;
  private boolean editMode = false;
  /**
   * Both handlers are created in onClick on the calling thread; the dog timeout is 30 s at first
   * and 60 s after a dog is dropped, and the WiFi timeout is 60 s.
   */
  private Handler scanDogsTimeout;
  private Handler scanWiFiTimeout;
  private TordeVikScanCallback scanCallback = null;
  /**
   * Keeps startScan from registering the callback twice and makes onDeviceFound ignore results
   * that arrive after a stop.
   */
  private boolean scanRunning = false;
  /**
   * askedForWifiList is set once startWiFiScan is sent, and attemptedReconnection allows a single
   * reconnect; onClick resets both on every press.
   */
  private boolean askedForWifiList = false;
  private boolean attemptedReconnection = false;

  /**
   * dogSlugs and dogs come from saved state; the Temp copies are per attempt, so dogs dropped on
   * timeout leave the originals intact.
   */
  private ArrayList<String> dogSlugs;
  private ArrayList<String> dogSlugsTemp;
  private ArrayList<DogEntity> dogs;
  private ArrayList<DogEntity> dogsTemp;
  /**
   * The dog whose device matched; it is used to connect, to build the server payload, and it is
   * the dog removed on a WiFi timeout.
   */
  private DogEntity currentDog;
  private TordeVikDevice.DEV_TYPE deviceType;
  private Location currentLocation;



  public static AddPlaceWifiSettings newInstance() {
    return new AddPlaceWifiSettings();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.add_place_wifi_settings, container, false);
    // Reset here because the same instance can get a new view after returning from the back stack.
    destroyed = false;
    goBack = true;
    initializeControls(view);
    // Retrieve the list of dog slugs stored
    Bundle saveMainFragmentState = ((CommonFragmentContainer) requireActivity()).getSavedMainFragmentState();
    // With no saved state, dogs and dogSlugs stay null.
    if (saveMainFragmentState != null) {
      dogSlugs = saveMainFragmentState.getStringArrayList("dog_slugs");
      dogs = saveMainFragmentState.getParcelableArrayList("dogs");
      editMode = saveMainFragmentState.getBoolean("editMode");
      currentLocation = saveMainFragmentState.getParcelable("currentLocation");
      // Only dogs falls back to the single "dog" parcelable; dogSlugs is left as read.
      if (dogs == null) {
        // fall back to a single stored dog
        Dog dog = saveMainFragmentState.getParcelable("dog");
        DogEntity dogEntity = dog.toEntity();
        dogs = new ArrayList<>();
        dogs.add(dogEntity);
      }
    }
    // The step moves forward by picking a network, not through the container's next button.
    if (getActivity() instanceof CommonFragmentContainer) {
      ((CommonFragmentContainer) getActivity()).hideNextButton();
    }
    logi( "dogSlugs:" + dogSlugs);

    return view;
  }

  /**
   * Initialize the various controls.
   * @param v used to retrieve the controls using it.
   */
  private void initializeControls(View v){
    mDescTv = v.findViewById(R.id.desc_tv);
    mInitialLayout = v.findViewById(R.id.empty_rl);
    mWifiNetworkList = v.findViewById(R.id.wifi_list);
    mWifiScanBtn = v.findViewById(R.id.wifi_scan_btn);
    // Both the scan button and list taps are routed to this fragment's onClick and onItemClick.
    mWifiScanBtn.setOnClickListener(this);
    mWifiNetworkList.setOnItemClickListener(this);
  }

  @SuppressWarnings("deprecation")
  private void startScan() {
    logi("startScan()");
    // Prevents a second registration, for example when BT_DISCONNECTED reconnects while a scan is
    // already running.
    if (scanRunning) {
      return;
    }
    BluetoothAdapter dogBtAdapter = BluetoothAdapter.getDefaultAdapter();
    scanner = dogBtAdapter.getBluetoothLeScanner();
    // Created once and reused, so stopScan passes the same instance that startScan registered.
    if (scanCallback == null) {
      scanCallback = new TordeVikScanCallback(this, this.getContext());
    }
    // getBluetoothLeScanner returns null when Bluetooth is off; the attempt is then only logged
    // and ends when the dog timeout fires.
    if (scanner!=null) {
      List<ScanFilter> filters = new ArrayList<>();
      // The builder is reused, but each build() snapshots the current name, giving two filters; a
      // device matching either name is reported.
      ScanFilter.Builder builder = new ScanFilter.Builder();
      filters.add(builder.setDeviceName("TordeVik GPS").build());
      filters.add(builder.setDeviceName("TordeVik V4").build());
      ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
      // From Android 12 scanning needs the runtime BLUETOOTH_SCAN permission; without it the
      // method returns with scanRunning still false.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
          ActivityCompat.checkSelfPermission(this.requireContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
        logi("User has not allowed for bluetooth scan permission");
        return;
      }
      scanner.startScan(filters, scanSettings, scanCallback);
      scanRunning = true;
    } else{
      logi( "Bluetooth not enabled:" + dogBtAdapter.isEnabled());
    }
  }

  @SuppressWarnings("deprecation")
  private void stopScan() {
    logi("stopScan()");
    // On Android 12 and later this returns early when the permission is missing, leaving
    // scanRunning unchanged.
    if ((ActivityCompat.checkSelfPermission(this.requireContext(),
        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      logi("User did not allow for bluetooth scan permission. Unable to perform action.");
      return;
    }
    // scanner stays null if startScan never obtained one; scanRunning is only cleared after a real
    // stop.
    if (scanner != null) {
      scanner.stopScan(scanCallback);
      scanRunning = false;
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onDeviceFound(BluetoothDevice device, TordeVikDevice.DEV_TYPE dev_type) {
    // Results can still arrive after stopScan; ignoring them keeps a second match from starting
    // another connection.
    if (!scanRunning) {
      return;
    }
    String address = device.getAddress();
    // Device types other than the two listed are ignored.
    switch (dev_type) {
      case DEV_TYPE_TORDEVIK_GPS:
      case DEV_TYPE_TORDEVIK_V4: {
        // Only dogs still in dogsTemp can match, so a dog dropped by the WiFi timeout is never
        // picked again; each bluetoothId is converted with BluetoothAddress.toMacAddress before
        // the comparison.
        for (DogEntity dogEntity : dogsTemp) {
          if (address.equals(BluetoothAddress.toMacAddress(dogEntity.bluetoothId))) {
            logi( "onDeviceFound() mac:" + address + " - stop scan");
            currentDog = dogEntity;
            deviceType = dev_type;
            // Cancels the pending dog timeout, stops scanning, binds and connects, then arms the
            // 60 s WiFi timeout that restartWifiTimeout re-arms later.
            if (this.scanDogsTimeout != null) {
              this.scanDogsTimeout.removeCallbacks(this.scanDogsTimeoutCallback);
            }
            stopScan();
            connectTordevik();
            this.scanWiFiTimeout.postDelayed(this.scanWiFiTimeoutCallback, 60000);

            // Leaves the dog loop; the break below leaves the switch.
            break;
          }
        }
        break;
      }
    }
  }

  @Override
  public void onClick(View v) {
    // Each press starts a fresh attempt: it resets the flags, copies the lists and drops any
    // existing connection so that connectTordevik binds again.
    if (v.getId() == R.id.wifi_scan_btn) {
      logi("Start scanning wifis on the first device of the list received");
      attemptedReconnection = false;
      askedForWifiList = false;
      // clone copies the list but shares the entities, so removals made on timeout only affect the
      // working lists.
      dogsTemp = (ArrayList<DogEntity>) dogs.clone();
      dogSlugsTemp = (ArrayList<String>) dogSlugs.clone();
      closeConnection();
      createProgressDialog();
      progressDialog.show();
      startScan();
      // Handlers built with no arguments post to this thread's looper, so both timeouts run on the
      // UI thread.
      scanDogsTimeout = new Handler();
      scanDogsTimeout.postDelayed(scanDogsTimeoutCallback, 30000);
      scanWiFiTimeout = new Handler();
    }
  }

  private final Runnable scanDogsTimeoutCallback = new Runnable() {
    @Override
    public void run() {
      // The addresses are collected only for the log line.
      List<String> macs = new ArrayList<>();
      for (DogEntity dogEntity : dogsTemp) {
        macs.add(dogEntity.bluetoothId);
      }
      logi("Scan device timeout expired " + "macs:" + macs.toString() + " slugs:" + dogSlugsTemp.toString());

      logi("scanDogsTimeoutCallback() No dogs selected found");
      // Set to null so later dismiss checks skip the closed dialog.
      if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
      }
      stopScan();
      Toast.makeText(getContext(),
          "Failed connection to the device. Try later!", Toast.LENGTH_SHORT)
          .show();
      // Also drops any other message still queued on this handler.
      scanDogsTimeout.removeCallbacksAndMessages(null);
    }
  };

  /**
   * Fires when a connected device has not delivered its WiFi list within 60 s, and tries the
   * remaining dogs. Example: with three dogs, each timeout removes one and scans again, and the
   * third timeout aborts with a toast.
   */
  private final Runnable scanWiFiTimeoutCallback = new Runnable() {
    @Override
    public void run() {
      logi("Scan wifis timeout expired " + "mac:" + currentDog.bluetoothId + " slug:" + currentDog.slug);
      closeConnection();
      for (DogEntity dogEntity : dogsTemp) {
        if (dogEntity.slug.equals(currentDog.slug)) {
          // Breaking right after the remove avoids a ConcurrentModificationException from
          // continuing the iteration.
          dogsTemp.remove(dogEntity);
          break;
        }
      }
      dogSlugsTemp.remove(currentDog.slug);
      if (!dogsTemp.isEmpty()) {
        List<String> macs = new ArrayList<>();
        for (DogEntity dogEntity : dogsTemp) {
          macs.add(dogEntity.bluetoothId);
        }
        logi("Restart scan for only the other dogs " + "macs:" + macs.toString() + " slugs:" + dogSlugsTemp.toString());
        // The dog timeout is armed before the new scan, so a scan that cannot start still ends
        // with a failure toast.
        scanDogsTimeout.postDelayed(scanDogsTimeoutCallback, 60000);
        startScan();
      } else {
        logi( "scanWiFiTimeoutCallback() No dogs selected left, abort operation");
        if (progressDialog != null) {
          if (progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
        }
        progressDialog = null;
        Toast.makeText(getContext(),
            "Failed connection to the device. Try later!", Toast.LENGTH_SHORT)
            .show();
        scanWiFiTimeout.removeCallbacksAndMessages(null);
      }
    }
  };

  /**
   * Code to manage Service lifecycle.
   */
  private final ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
      logi( "onServiceConnected");
      // The cast assumes the service runs in this process and returns a LocalBinder.
      mTordeVikBleService = ((TordeVikV2BleService.LocalBinder) service).getService();
      if (mTordeVikBleService != null) {
        mTordeVikBleService.setListener(bleListener);
      }

      // If initialization fails, the service stays bound without connecting, and the WiFi timeout
      // armed in onDeviceFound later closes it and moves on.
      if (!mTordeVikBleService.initialize()) {
        loge("ServiceConnection: onServiceConnected unable to initialize bluetooth");
        return;
      }
      // Automatically connects to the device upon successful start-up initialization.
      logi( "Trying to connect to:" + currentDog.bluetoothId);
      // The outcome comes back through bleListener, starting with NOTIFICATION_SUBSCRIBED.
      mTordeVikBleService.connect(currentDog.toDog(), TordeVikV2BleService.FLOW.GPS_OPERATION);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Android calls this only when the service's process dies, not on unbindService.
      mTordeVikBleService = null;
      logi("ServiceConnection: onServiceDisconnected");
    }
  };

  private final AsyncTaskCompleteListener asyncTaskCompleteListener = new AsyncTaskCompleteListener() {

    @Override
    public void onTaskCompleted(int requestCode, List response) {
      if(destroyed) return;
      switch (requestCode) {
        // 97 is the request code that cellularInfoRead passes to updateCellularData. On success
        // the WiFi request is sent, provided the service is still bound.
        case 97:
          if (wiFisDetected == null) {
            wiFisDetected = new ArrayList<>();
          } else {
            wiFisDetected.clear();
          }
          if (mTordeVikBleService != null) {
            afterDeviceConnected();
          }
          logi("Cellular data updated on server success");
          break;
        default:
          break;
      }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse serviceResponse) {
      if(destroyed) return;
      switch (requestCode) {
        case 97:
          // Cancels the WiFi timeout so that a failed upload ends the attempt instead of moving on
          // to the other dogs.
          scanWiFiTimeout.removeCallbacks(scanWiFiTimeoutCallback);
          closeConnection();
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          Utils.showStdError(getContext(), null);
          loge("Cellular data updated on server failed:" + serviceResponse.get_message());
          break;
      }
    }
  };

  private final TordeVikGenericListener bleListener = (action, object) -> {
    switch (action) {
      case NOTIFICATION_SUBSCRIBED:
        logi("TordeVikGenericListener:NOTIFICATION_SUBSCRIBED");
        // In the three listed setup activities the device's cellular identifiers are uploaded
        // first, and the WiFi request waits for that upload to succeed; in other hosts the
        // networks are requested at once.
        if (! (getActivity() instanceof SafeZoneSetupActivity)
            && ! (getActivity() instanceof ExceptionActivity)
            && ! (getActivity() instanceof GpsSetupActivity)) {
          if (wiFisDetected == null) {
            wiFisDetected = new ArrayList<>();
          } else {
            wiFisDetected.clear();
          }
          logi("TordeVikGenericListener() request wifis detected from device");
          afterDeviceConnected();
        } else {
          logi("TordeVikGenericListener() request cellular info from device");
          mTordeVikBleService.getCellularInfo();
        }
        break;
      case WIFI_DETECTED:
        logi("TordeVikGenericListener:WIFI_DETECTED");
        WiFi wiFi = (WiFi) object;
        // Entries that fail isValid are skipped; the list was created or cleared before the
        // request was sent.
        if (wiFi.isValid()) {
          wiFisDetected.add(wiFi);
        }
        break;
      case WIFIS_FETCHED:
        logi("TordeVikGenericListener:WIFIS_FETCHED");
        // The list is complete, so the timeout is cancelled; an empty list is still shown.
        scanWiFiTimeout.removeCallbacks(scanWiFiTimeoutCallback);
        logi("TordeVikGenericListener() onFinishWifiFetching found:" +
            wiFisDetected.size() + " wifis");
        // Outside edit mode the networks, device id and saved location are handed to
        // SkyhookRunnable on AsyncTask's shared executor, and its result is not awaited.
        if (!editMode) {
          AsyncTask.execute(new SkyhookRunnable(getContext(),
              currentDog.bluetoothId, wiFisDetected, currentLocation));
        }
        requireActivity().runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                // The adapter wraps the same list object that later requests clear and refill.
                WiFiAdapter adapter =
                    new WiFiAdapter(getActivity(), R.layout.single_item_tv, wiFisDetected);
                mWifiNetworkList.setAdapter(adapter);
                if (progressDialog != null && progressDialog.isShowing()) {
                  progressDialog.dismiss();
                }
                mWifiNetworkList.setVisibility(View.VISIBLE);
                mInitialLayout.setVisibility(View.GONE);
                mDescTv.setText(R.string.plz_select_wifi);
              }
            }
        );
        break;
      case CELLULAR_INFO_READ:
        logi("TordeVikGenericListener:CELLULAR_INFO_READ");
        cellularInfoRead((Cellular) object);
        break;
      case BT_DISCONNECTED:
        logi("TordeVikGenericListener:BT_DISCONNECTED");
        // Allowed once per button press and only after the WiFi list was requested. The rescan
        // leads back through onDeviceFound, and afterDeviceConnected then sends getWiFiCount
        // instead of a new scan.
        if (askedForWifiList && !attemptedReconnection) {
          logi("Attempting reconnection");
          attemptedReconnection = true;
          closeConnection();
          startScan();
        }
        break;
    }
  };

  private void afterDeviceConnected() {
    // Example: the first connection sends startWiFiScan and sets askedForWifiList; after one
    // disconnect and reconnect, attemptedReconnection is true and getWiFiCount is sent. Both paths
    // re-arm the 60 s timeout.
    if (attemptedReconnection) {
      mTordeVikBleService.getWiFiCount();
    } else {
      askedForWifiList = true;
      mTordeVikBleService.startWiFiScan();
    }
    restartWifiTimeout();
  }

  private void restartWifiTimeout() {
    // Removing first keeps at most one WiFi timeout pending.
    scanWiFiTimeout.removeCallbacks(scanWiFiTimeoutCallback);
    scanWiFiTimeout.postDelayed(scanWiFiTimeoutCallback, 60000);
  }

  /**
   * A failed unbind is written to the file log and close and stop still run; the field is always
   * nulled so that connectTordevik binds anew.
   */
  private void closeConnection() {
    if (mTordeVikBleService != null) {
      logi("Closing connection");
      try {
        requireContext().unbindService(mServiceConnection);
      } catch (Exception e) {
        FileLog.getInstance(requireContext()).appendStackTrace(e);
        e.printStackTrace();
      }
      mTordeVikBleService.close();
      mTordeVikBleService.stop();
    }
    mTordeVikBleService = null;
  }

  /**
   * Requests the wifis if the device is already connected, otherwise binds the BLE service to connect to it
   */
  public void connectTordevik() {
    logi("connectTordevik()");
    // When the device is already connected, this fragment's listener is registered again and the
    // WiFi request is sent without rebinding.
    if (mTordeVikBleService != null && mTordeVikBleService.isDeviceConnected()) {
      logi( "Tordevik already connected just retry to request wifis");
      mTordeVikBleService.setListener(bleListener);
      if (wiFisDetected == null) {
        wiFisDetected = new ArrayList<>();
      } else {
        wiFisDetected.clear();
      }
      afterDeviceConnected();
    } else {
      // Otherwise the bind runs 500 ms later on this thread, passing deviceType as the "dev_type"
      // extra; BIND_AUTO_CREATE starts the service if it is not running.
      Handler handler = new Handler();
      handler.postDelayed(() -> {
        gattServiceIntent = new Intent(getContext(), TordeVikV2BleService.class);
        gattServiceIntent.putExtra("dev_type", deviceType);
        getContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
      }, 500);
    }
  }

  /**
   * Initialize the progress dialog with the wifi scan message.
   */
  public void createProgressDialog() {
    progressDialog = new ProgressDialog(getContext());
    progressDialog.setTitle(R.string.loading);
    // Not cancelable, so only a result, an error or a timeout closes it.
    progressDialog.setCancelable(false);
    progressDialog.setMessage(getString(R.string.wifi_scan_msg));
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    WiFiAdapter adapter = (WiFiAdapter) parent.getAdapter();
    WiFi wiFi = adapter.getItem(position);
    // Keeps onDestroyView from closing the service, which is handed to the next fragment together
    // with the connection.
    goBack = false;
    logi( "Selected wifi:" + wiFi.getSsid());
    openPlaceWifiPwdFragment(wiFi);
  }

  @Override
  public void onDestroyView() {
    logi( "onDestroyView");
    super.onDestroyView();
    // Set before the cleanup so that late server callbacks are ignored; pending timeouts and the
    // scan are then stopped.
    destroyed = true;
    if (scanDogsTimeout != null) {
      logi("Remove callback of the dog scan timeout");
      scanDogsTimeout.removeCallbacks(scanDogsTimeoutCallback);
    }
    if (scanRunning) {
      logi("Still scan running - stop it");
      stopScan();
    }
    if (scanWiFiTimeout != null) {
      logi("Remove callback of the wifi fetch from dog timeout");
      scanWiFiTimeout.removeCallbacks(scanWiFiTimeoutCallback);
    }
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    // The device connection is closed only when the user leaves without picking a network.
    // closeConnection unbinds, closes and stops; the next fragment may have unbound already.
    if (mTordeVikBleService != null && goBack) {
      logi("Going back - unbinding the service and force closing the connection");
      closeConnection();
    }
  }

  private void openPlaceWifiPwdFragment(WiFi wiFi) {
    PlacesWifiPwdFragment fragment =
        PlacesWifiPwdFragment.newInstance(wiFi, mTordeVikBleService, mServiceConnection, editMode);
    // The fragment goes on the back stack, so pressing back returns here and onCreateView runs
    // again.
    requireActivity().getSupportFragmentManager().beginTransaction()
        .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
        .replace(R.id.container, fragment)
        .addToBackStack("placesFragment")
        .commit();
  }

  /**
   * Called when the information are read from the device
   *
   * @param cellular read information
   */
  private void cellularInfoRead(Cellular cellular) {
    JSONObject jsonObject = new JSONObject();
    try {
      // The device id is sent in upper case. A JSONException is only printed, and the request
      // still goes out with whatever fields were added.
      jsonObject.put("bluetooth_id", currentDog.bluetoothId.toUpperCase());
      jsonObject.put("imei", cellular.getImei());
      jsonObject.put("iccid", cellular.getIccid());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    logi("TordevikGPSListener: onCellularInfoRead" +
        " imei:" + cellular.getImei() +
        " iccid:" + cellular.getIccid());
    // The result arrives at asyncTaskCompleteListener with request code 97.
    Api.get(getContext()).updateCellularData(AppSharedPreferences.getAccessToken(getContext()), jsonObject, asyncTaskCompleteListener,
        97);
  }

  private void logi(String message) {
    Log.i(TAG, message);
    // Each message goes to both logcat and the shared file log.
    FileLog.getInstance(getContext()).appendLog(TAG + " " + message);
  }

  private void loge(String message) {
    Log.e(TAG, message);
    FileLog.getInstance(getContext()).appendLog(TAG + " " + message);
  }
}
