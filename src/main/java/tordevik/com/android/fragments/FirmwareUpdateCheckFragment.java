/*
 * Checks whether the dog's tracker needs a firmware update. It scans over Bluetooth LE for the
 * device whose address matches the dog's Bluetooth id, then binds TordeVikV2BleService to connect
 * and read the firmware version, and compares that version with the dog's target or latest
 * version. Progress is kept as a state machine in `status`. Every change is followed by render(),
 * which updates the title and icon and also starts the next step: scanning in WAIT_CONNECTION,
 * disconnecting in the result states. Lifecycle hooks and a Bluetooth state receiver move the
 * state back to WAIT_CONNECTION or BLUETOOTH_OFF, and the host's Next button leads either to the
 * update fragment or out of the flow.
 */
package tordevik.com.android.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.R;
import tordevik.com.android.ble.TordeVikScanCallback;
import tordevik.com.android.common.Constants;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.interfaces.ScannerFragment;
import tordevik.com.android.listeners.TordeVikGenericListener;
import tordevik.com.android.models.Dog;
import tordevik.com.android.services.TordeVikV2BleService;
import tordevik.com.android.utils.BluetoothAddress;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FirmwareUpdateCheckFragment extends Fragment
        implements View.OnClickListener, ScannerFragment {
    /**
     * Used both as the logcat tag and as the prefix of every line appended to the file log.
     */
    private final static String TAG = "FirmwareUpdCheck";
    private TextView titleTextView;
    private Dog dog;

    /**
     * Only render() acts on this value, so every writer assigns it and then calls render();
     * onCreateView resets it to WAIT_CONNECTION each time the view is built.
     */
    private FW_CHECK_STATUS status = FW_CHECK_STATUS.WAIT_CONNECTION;

    /**
     * FAILED_CHECK is set by onPause when a check is interrupted or when no version is available
     * to compare, and onResume turns it back into WAIT_CONNECTION, or BLUETOOTH_OFF when
     * Bluetooth is not ready; BLUETOOTH_ERROR comes only from an unexpected service disconnect.
     */
    private enum FW_CHECK_STATUS {
        WAIT_CONNECTION,
        CHECKING_UPDATE,
        UPDATE_REQUIRED,
        UPDATE_NOT_REQUIRED,
        BLUETOOTH_OFF,
        BLUETOOTH_ERROR,
        FAILED_CHECK
    }

    /**
     * Becomes true only in UPDATE_NOT_REQUIRED or from the restored "fw_update_done" flag, and
     * decides whether Next finishes the flow or opens the update fragment.
     */
    private boolean fwUpdateRoutineFinished = false;
    /**
     * Application context set in onCreateView; receiver registration, service binding and file
     * logging all go through it, so they rely on onCreateView having run before onResume.
     */
    private Context context;
    private ImageView statusImageView;
    private ObjectAnimator spinningIconAnimation;
    /**
     * Non-null only between onServiceConnected and disconnectDevice or onServiceDisconnected;
     * disconnectDevice treats non-null as "service is bound".
     */
    private TordeVikV2BleService bluetoothService;
    /**
     * Created once, on the first render in WAIT_CONNECTION, and handed to every newly bound
     * service, so reconnects reuse the same handler.
     */
    private TordeVikGenericListener listener;

    private TordeVikScanCallback scanCallback = null;
    private BluetoothLeScanner scanner;
    /**
     * Gates onDeviceFound so results delivered after stopScan are ignored and a device cannot
     * trigger a second bind.
     */
    private boolean scanRunning = false;
    private final Handler bindHandler = new Handler(Looper.getMainLooper());

    public static FirmwareUpdateCheckFragment newInstance() {
        return new FirmwareUpdateCheckFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A check still in progress is abandoned: the connection is dropped and the state is marked
     * FAILED_CHECK so onResume restarts it. Settled states keep their result. The receiver is
     * unregistered unconditionally because onResume always registers it.
     */
    @Override
    public void onPause() {
        super.onPause();

        switch (status) {
            case WAIT_CONNECTION:
            case CHECKING_UPDATE:
                if (scanRunning) {
                    stopScan();
                }
                bindHandler.removeCallbacksAndMessages(null);
                disconnectDevice();
                status = FW_CHECK_STATUS.FAILED_CHECK;
                break;

            // states in which we left the unregister receiver function without disconnecting from the device
            case UPDATE_NOT_REQUIRED:
            case UPDATE_REQUIRED:
            case BLUETOOTH_OFF:
            case BLUETOOTH_ERROR:
            case FAILED_CHECK:

            default:
                break;
        }

        context.unregisterReceiver(bluetoothReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before the readiness check so that Bluetooth being switched on or off while
        // the fragment is visible reaches the receiver.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bluetoothReceiver, filter);

        boolean isBluetoothReady = checkBluetoothEnabled();

        // Example: pausing during CHECKING_UPDATE gives FAILED_CHECK, and on resume that becomes
        // WAIT_CONNECTION, whose render starts a new scan. FAILED_CHECK restarts only when
        // Bluetooth is ready and otherwise becomes BLUETOOTH_OFF, BLUETOOTH_OFF leaves only once
        // Bluetooth is ready and any other state drops to BLUETOOTH_OFF when it is not.
        switch (status) {
            case BLUETOOTH_OFF:
                if (isBluetoothReady) {
                    status = FW_CHECK_STATUS.WAIT_CONNECTION;
                    render();
                }
                break;
            case FAILED_CHECK:
                status = isBluetoothReady ? FW_CHECK_STATUS.WAIT_CONNECTION : FW_CHECK_STATUS.BLUETOOTH_OFF;
                render();
                break;

            default:
                if (!isBluetoothReady) {
                    status = FW_CHECK_STATUS.BLUETOOTH_OFF;
                    render();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.frag_firmware_update_check, container, false);

        // The host activity's saved bundle takes priority over this fragment's own saved state,
        // because the flow stores its shared values (dog, firmware versions) there.
        Bundle mainFragmentSavedState = ((CommonFragmentContainer) getActivity()).getSavedMainFragmentState();

        context = getActivity().getApplicationContext();

        if (mainFragmentSavedState != null) {
            dog = mainFragmentSavedState.getParcelable("dog");
            fwUpdateRoutineFinished = mainFragmentSavedState.getBoolean("fw_update_done");
        } else if (savedInstanceState != null) {
            dog = savedInstanceState.getParcelable("dog");
            fwUpdateRoutineFinished = savedInstanceState.getBoolean("fw_update_done");
        } else {
            Bundle args = getArguments();
        }
        initializeUI(rootView);

        // Rendering WAIT_CONNECTION here starts the scan as soon as the view exists, using the dog
        // restored above.
        status = FW_CHECK_STATUS.WAIT_CONNECTION;
        render();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next) {
            // The bound service is released before navigating, whichever branch follows.
            disconnectDevice();

            if (fwUpdateRoutineFinished) {
                logi("Next button tapped after fw update checked/done -> go to the safe place fragment");
                ((CommonFragmentContainer) getActivity()).onFinish();

                return;
            }

            logi("Next button tapped -> go to the update fragment");
            FirmwareUpdateFragment newFragment = FirmwareUpdateFragment.newInstance();

            // Added to the back stack under "fwUpdate", so pressing back returns to this check
            // screen.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, 0,
                            0, R.anim.slide_out_right)
                    .replace(R.id.container, newFragment)
                    .addToBackStack("fwUpdate")
                    .commit();
        }
    }

    /**
     * The Next button lives in the activity's layout, not this fragment's view, so it is looked up
     * on the activity. It stays hidden until render reaches UPDATE_REQUIRED or
     * UPDATE_NOT_REQUIRED.
     */
    private void initializeUI(View rootView) {
        ((CommonFragmentContainer) getActivity()).hideBackArrow();
        ((CommonFragmentContainer) getActivity()).hideNextButton();

        statusImageView = rootView.findViewById(R.id.icon_fw_upd);
        titleTextView = rootView.findViewById(R.id.title_fw_upd);
        titleTextView.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_black));

        TextView nextText = getActivity().findViewById(R.id.next);
        nextText.setOnClickListener(this);
    }

    /**
     * Returns false both when the phone has no Bluetooth adapter and when the adapter is switched
     * off.
     */
    private boolean checkBluetoothEnabled() {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null) {
            return false;
        }

        if (!ba.isEnabled()) {
            return false;
        }

        return true;
    }

    /**
     * The target version takes precedence over the latest version. Versions are compared as exact
     * strings with no ordering, so any difference counts as an update. For example, device "1.2.3"
     * against target "1.2.4" gives UPDATE_REQUIRED; with no target and latest "1.2.3" it gives
     * UPDATE_NOT_REQUIRED.
     */
    private void checkFwVersionRequested(String fwVersion) {
        String versionToCompare;
        String label = "";

        if (dog.get_target_fw_version() != null) {
            label = "Target";
            versionToCompare = dog.get_target_fw_version();
        } else {
            label = "Latest";
            versionToCompare = dog.get_latest_fw_version(context);
        }

        // no target or latest version available
        if (versionToCompare == null) {
            // The check is abandoned as FAILED_CHECK and no render follows, so the only feedback
            // is the generic error.
            status = FW_CHECK_STATUS.FAILED_CHECK;
            getActivity().runOnUiThread(() -> {
                disconnectDevice();
                stopSpinningAnimation();
            });
            Utils.showGenericError(getContext(), null);
            return;
        }

        logi("Device fw version:" + fwVersion + " " + label + " fw version:" + versionToCompare);
        // Stores the device version and the version it was compared against in the host's shared
        // bundle before the result is rendered.
        saveInstance(fwVersion, versionToCompare);

        // Defaults to required and downgrades on an exact match; Constants.debugSkipFirmwareUpdate
        // forces the not-required path.
        status = FW_CHECK_STATUS.UPDATE_REQUIRED;

        if (fwVersion.equals(versionToCompare) || Constants.debugSkipFirmwareUpdate) {
            status = FW_CHECK_STATUS.UPDATE_NOT_REQUIRED;
        }

        render();
    }

    /**
     * Builds the title for the current state and performs that state's side effects. It is also
     * called from service listener callbacks, which is why view work in the states those callbacks
     * reach goes through runOnUiThread.
     */
    private void render() {
        String title = "";
        String desc = "";

        switch (status) {
            case WAIT_CONNECTION:
                logi("status:WAIT_CONNECTION");
                title = getString(R.string.fw_update_wait_connection_title);
                desc = getString(R.string.fw_update_wait_connection_desc);

                statusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_spinner));
                // Pulses the spinner icon from fully visible to invisible over 800 ms and back,
                // forever, so one blink lasts 1.6 s.
                Animation a = new AlphaAnimation(1.00f, 0.00f);
                a.setDuration(800);
                a.setInterpolator(new LinearInterpolator());
                a.setRepeatCount(Animation.INFINITE);
                a.setRepeatMode(Animation.REVERSE);
                statusImageView.startAnimation(a);

                // listener for bluetooth events
                if (listener == null) {
                    // BT_CONNECTED moves to CHECKING_UPDATE, and FW_VERSION_READ hands the version
                    // to checkFwVersionRequested. A disconnect is acted on only while no result
                    // exists yet; in result states it is ignored.
                    listener = (action, o) -> {
                        switch (action) {
                            case BT_CONNECTED:
                                logi("TordeVikListener() action:BT_CONNECTED");
                                // start reading the fw version
                                status = FW_CHECK_STATUS.CHECKING_UPDATE;
                                render();
                                break;
                            case BT_DISCONNECTED:
                                logi("TordeVikListener() action:BT_DISCONNECTED");
                                // disconnected before the fw check completed, so retry the fw routine
                                switch (status) {
                                    case CHECKING_UPDATE:
                                    case WAIT_CONNECTION:
                                        logi("Disconnected before checking the fw - disconnect the service & retry");
                                        // triggers a scan
                                        status = FW_CHECK_STATUS.WAIT_CONNECTION;
                                        disconnectDevice();

                                        // render() runs on the main thread 500 ms after the
                                        // service is released, re-entering WAIT_CONNECTION, which
                                        // starts a fresh scan.
                                        Handler mainHandler = new Handler(Looper.getMainLooper());
                                        mainHandler.postDelayed(() -> render(), 500);
                                        break;
                                }

                                break;
                            case FW_VERSION_READ:
                                logi("TordeVikListener() action:FW_VERSION_READ");

                                // The event payload's string form is taken as the device firmware
                                // version.
                                String fwVersion = o.toString();
                                checkFwVersionRequested(fwVersion);
                                break;
                            default:
                                break;
                        }
                    };
                }

                logi("Start scan for:" + dog.get_bluetooth_id());
                // Every entry into WAIT_CONNECTION starts a new scan, including retries after a
                // disconnect and Bluetooth being switched back on.
                startScan();

                break;
            case CHECKING_UPDATE:
                logi("status:CHECKING_UPDATE");

                title = getString(R.string.fw_update_checking_title);
                desc = getString(R.string.fw_update_checking_desc);

                // Swaps the blinking pulse for the continuous rotation while the version is being
                // read.
                getActivity().runOnUiThread(() -> {
                    statusImageView.clearAnimation();
                    startSpinningAnimation();
                });

                break;
            case BLUETOOTH_OFF:
                logi("status:BLUETOOTH_OFF");

                title = getString(R.string.fw_update_bt_off_title);
                desc = getString(R.string.fw_update_bt_off_desc);

                // Next is hidden again because it may have been shown by an earlier result state.
                stopSpinningAnimation();
                statusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_bt_off));
                ((CommonFragmentContainer) getActivity()).hideNextButton();

                break;
            case UPDATE_NOT_REQUIRED:
                logi("status:UPDATE_NOT_REQUIRED");

                title = getString(R.string.fw_update_not_required_title);
                desc = getString(R.string.fw_update_not_required_desc);

                // Marking the routine finished makes Next end the flow instead of opening the
                // update fragment.
                getActivity().runOnUiThread(() -> {
                    disconnectDevice();

                    statusImageView.clearAnimation();
                    stopSpinningAnimation();

                    fwUpdateRoutineFinished = true;
                    ((CommonFragmentContainer) getActivity()).showNextButton();
                });
                break;
            case UPDATE_REQUIRED:
                logi("status:UPDATE_REQUIRED");

                title = getString(R.string.fw_update_required_title);
                desc = getString(R.string.fw_update_required_desc);

                // fwUpdateRoutineFinished stays false here, so Next opens FirmwareUpdateFragment.
                getActivity().runOnUiThread(() -> {
                    disconnectDevice();

                    statusImageView.clearAnimation();
                    stopSpinningAnimation();

                    // show the next button again, it was hidden in initializeUI
                    ((CommonFragmentContainer) getActivity()).showNextButton();
                });
                break;
            case BLUETOOTH_ERROR:
                logi("status:BLUETOOTH_ERROR");

                title = getString(R.string.fw_update_bt_err_title);
                desc = getString(R.string.fw_update_bt_err_desc);

                getActivity().runOnUiThread(() -> {
                    statusImageView.clearAnimation();
                    stopSpinningAnimation();

                    statusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_bt_off));
                });
                break;
        }

        // A separate variable is needed because the lambda can only capture an effectively final
        // value and `title` is reassigned in the switch. The "%%dog_name%%" placeholder is
        // replaced with the dog's name.
        String finalLabel = title;
        getActivity().runOnUiThread(() -> {
                    titleTextView.setText(finalLabel.replace("%%dog_name%%", dog.get_name()));
                }
        );
    }

    /**
     * When nothing is bound this does nothing, so repeated calls (from onPause, onClick and the
     * result states) are harmless. The field is cleared last so later calls skip.
     */
    private void disconnectDevice() {
        if (bluetoothService != null) {
            logi("disconnectDevice() closing connection with device");

            context.unbindService(serviceConnection);

            bluetoothService.close();
            bluetoothService.stop();
            bluetoothService = null;
        }
    }

    /**
     * Rotates the icon one full turn every 2.5 s at constant speed, restarting from 0°. Starting
     * is posted to the view's queue.
     */
    private void startSpinningAnimation() {
        // Start infinite rotation animation so user knows that something is happening
        if (spinningIconAnimation != null) {
            spinningIconAnimation.cancel();
        }
        spinningIconAnimation = ObjectAnimator.ofFloat(statusImageView, View.ROTATION, 0f, 360f);
        spinningIconAnimation.setDuration(2500);
        spinningIconAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        spinningIconAnimation.setRepeatMode(ObjectAnimator.RESTART);
        spinningIconAnimation.setInterpolator(new LinearInterpolator());
        statusImageView.post(() -> spinningIconAnimation.start());
    }

    /**
     * The stop is posted to the same view queue as the start, so it runs after any start already
     * queued. Clearing the field makes later calls return early.
     */
    private void stopSpinningAnimation() {
        if (spinningIconAnimation == null) {
            return;
        }

        statusImageView.post(() -> {
            spinningIconAnimation.removeAllListeners();
            spinningIconAnimation.removeAllUpdateListeners();
            spinningIconAnimation.cancel();
            spinningIconAnimation.end();
            spinningIconAnimation = null;
        });
    }

    private void startScan() {
        logi("startScan()");

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Each scan fetches the scanner afresh, and the same instance is later used by stopScan.
        scanner = mBluetoothAdapter.getBluetoothLeScanner();

        if (scanCallback == null) {
            // Created once and reused, because stopScan cancels a scan by passing the same
            // callback object.
            scanCallback = new TordeVikScanCallback(this, getContext());
        }

        if (scanner != null) {
            // No filters are set, so every advertiser is reported and the match against the dog is
            // done in onDeviceFound; low-latency mode trades battery for faster discovery.
            List<ScanFilter> filters = new ArrayList<>();

            ScanFilter.Builder builder = new ScanFilter.Builder();

            ScanSettings.Builder settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and above, the scan needs the BLUETOOTH_SCAN permission. Without
                // it the method returns, leaving the screen in WAIT_CONNECTION with no scan
                // running.
                if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_SCAN) !=
                        PackageManager.PERMISSION_GRANTED) {
                    logi("User has not allowed for bluetooth scan permission");
                    return;
                }
            }

            scanner.startScan(filters, settings.build(), scanCallback);
            // Set only after the scan actually started, so onDeviceFound ignores callbacks from
            // any earlier state.
            scanRunning = true;
        } else {
            logi("Bluetooth not enabled:" + mBluetoothAdapter.isEnabled());
        }
    }

    private void stopScan() {
        logi("stopScan()");

        // Does nothing useful before the first startScan, since the scanner is only assigned
        // there.
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanRunning = false;
        } else {
            logi("stopScan() scanner:null");
        }
    }

    /**
     * Only the three listed device types are considered. The reported address is compared with the
     * dog's stored id converted by BluetoothAddress.toMacAddress. On a match, scanning stops,
     * which also clears scanRunning and blocks duplicate matches. The service is bound 500 ms
     * later with the device type as the "dev_type" extra, and BIND_AUTO_CREATE starts it if
     * needed; the connection continues in onServiceConnected.
     */
    @Override
    public void onDeviceFound(BluetoothDevice device, TordeVikDevice.DEV_TYPE type) {
        if (!scanRunning) {
            return;
        }

        String mac = device.getAddress();
        switch (type) {
            case DEV_TYPE_TORDEVIK_2:
            case DEV_TYPE_TORDEVIK_GPS:
            case DEV_TYPE_TORDEVIK_V4:
                // the bt id of the dog doesn't have the ":" in it, so compare with the mac address transformed
                if (mac.equals(BluetoothAddress.toMacAddress(dog.get_bluetooth_id()))) {
                    logi("onDeviceFound() mac:" + mac + " - stop scan");
                    stopScan();

                    bindHandler.postDelayed(() -> {
                        logi("Service started");

                        Intent gattServiceIntent = new Intent(context, TordeVikV2BleService.class);
                        gattServiceIntent.putExtra("dev_type", type);
                        context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                    }, 500);
                }
                break;
            default:
                //do nothing
                break;
        }
    }

    /**
     * Writes into the host's bundle and hands it back to the host, which requires the host to
     * already hold a non-null bundle. "target_fw_version" receives whichever version was compared,
     * target or latest.
     */
    private void saveInstance(String currentFwVersion, String latestFwVersion) {
        Bundle mainFragmentSavedState = ((CommonFragmentContainer) getActivity()).getSavedMainFragmentState();

        mainFragmentSavedState.putString("fw_version", currentFwVersion);
        mainFragmentSavedState.putString("target_fw_version", latestFwVersion);

        ((CommonFragmentContainer) getActivity()).setMainFragmentState(mainFragmentSavedState);
    }

    /**
     * Binding delivers the service through its local binder. The shared listener is attached, then
     * the service is initialized and asked to connect with the READ_FW_VERSION flow. The listener
     * then receives BT_CONNECTED followed by FW_VERSION_READ.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            logi("ServiceConnection: service connected");
            bluetoothService = ((TordeVikV2BleService.LocalBinder) service).getService();

            if (bluetoothService != null) {
                bluetoothService.setListener(listener);
            }

            if (!bluetoothService.initialize()) {
                // Returns without a state change, so the screen keeps showing WAIT_CONNECTION.
                loge("ServiceConnection: onServiceConnected unable to initialize bluetooth");
                return;
            }

            bluetoothService.connect(dog, TordeVikV2BleService.FLOW.READ_FW_VERSION);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;

            status = FW_CHECK_STATUS.BLUETOOTH_ERROR;
            render();

            logi("ServiceConnection: onServiceDisconnected");
        }
    };

    // Detect turning on/off bluetooth in the phone settings
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        status = FW_CHECK_STATUS.WAIT_CONNECTION;
                        render();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        status = FW_CHECK_STATUS.BLUETOOTH_OFF;
                        render();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Every info message goes both to logcat and to the persistent FileLog, prefixed with the tag.
     */
    private void logi(String log) {
        Log.i(TAG, log);
        FileLog.getInstance(context).appendLog(TAG + " " + log);
    }

    /**
     * Same as logi except that logcat receives it at error level; the file log entry looks
     * identical.
     */
    private void loge(String log) {
        Log.e(TAG, log);
        FileLog.getInstance(context).appendLog(TAG + " " + log);
    }

}
