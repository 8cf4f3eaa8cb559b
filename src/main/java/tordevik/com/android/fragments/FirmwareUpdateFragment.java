/*
 * Runs a firmware update for a dog's device from a fragment. The dog and the firmware versions are
 * read from the container's saved state or the instance state. A tap on the host's Next button
 * resolves the firmware path for the device's hardware version and asks the user to confirm. After
 * that, the firmware is either taken from the file cache or downloaded through Api, then sent to
 * the device by the Nordic DFU service. The DFU progress listener is registered when the update
 * starts and unregistered in onDestroy. The one progress dialog and the retry counter are shared
 * by the download, upload and retry paths, and success records fw_update_done in the container
 * state before popping the back stack.
 */
package tordevik.com.android.fragments;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.models.Dog;
import tordevik.com.android.services.DfuService;
import tordevik.com.android.utils.BluetoothAddress;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.Utils;

import java.io.File;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class FirmwareUpdateFragment extends Fragment {
    private static final String TAG = "FirmwareUpdate";
    /**
     * Number of extra upload attempts retryUpload allows after a DFU error or abort. The counter
     * starts at 0, so the fourth failure shows the fail dialog instead of retrying.
     */
    private static final int MAX_RETRIES = 3;

    private TextView titleTextView;
    private TextView step1TextView;
    private TextView step2TextView;
    private TextView step3TextView;

    /**
     * Holds only the most recent alert, because each showFwUploadDlg call overwrites it.
     */
    private AlertDialog fwDialog;
    /**
     * Built once by showFwProgressDlg and reused for both the download and upload phases. The
     * listeners and failure branches dereference it, so showFwProgressDlg must have run before
     * them.
     */
    private ProgressDialog fwProgressDialog;
    /**
     * Counts retries for the whole life of the fragment and is never reset, so once it reaches
     * MAX_RETRIES no further retry happens.
     */
    private int uploadFwRetries = 0;

    private Dog dog;
    /**
     * Used only in log messages; targetFwVersion is what selects the firmware path.
     */
    private String fwVersion;
    private String targetFwVersion;

    /**
     * Chooses only the progress dialog's message text. The dialog instance itself is the same for
     * both values.
     */
    private enum FW_STATUS {
        DOWNLOADING, UPLOADING
    }

    public static FirmwareUpdateFragment newInstance() {
        return new FirmwareUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in startFirmwareUpdate, so DFU callbacks stop reaching this
        // fragment once it is destroyed.
        DfuServiceListenerHelper.unregisterProgressListener(getContext(), dfuProgessListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_firmware_update, container, false);

        // The container's saved main-fragment state takes priority over savedInstanceState. Both
        // must use the keys "dog", "fw_version" and "target_fw_version".
        Bundle stateBundle = ((CommonFragmentContainer) getActivity()).getSavedMainFragmentState();
        if(stateBundle != null) {
            dog = stateBundle.getParcelable("dog");
            fwVersion = stateBundle.getString("fw_version");
            targetFwVersion = stateBundle.getString("target_fw_version");
        }
        else if(savedInstanceState != null){
            dog = savedInstanceState.getParcelable("dog");
            fwVersion = savedInstanceState.getString("fw_version");
            targetFwVersion = savedInstanceState.getString("target_fw_version");
        }
        else {
            getArguments();
        }

        initializeUI(view);

        return view;
    }

    private void initializeUI(View view) {
        ((CommonFragmentContainer)getActivity()).hideBackArrow();

        titleTextView = (TextView)view.findViewById(R.id.title_fw_upd);
        step1TextView = (TextView)view.findViewById(R.id.fw_update_step_1);
        step2TextView = (TextView)view.findViewById(R.id.fw_update_step_2);
        step3TextView = (TextView)view.findViewById(R.id.fw_update_step_3);

        titleTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_black));
        step1TextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        step2TextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        step3TextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));

        // The Next button belongs to the host activity's layout, not this fragment's view, so it
        // is found through getActivity(). Tapping it starts the whole update flow.
        TextView nextTextView = (TextView) getActivity().findViewById(R.id.next);
        nextTextView.setOnClickListener(view1 -> startFirmwareUpdate());
    }

    /**
     * Returns the MAC address derived from the dog's bluetooth id. For "fitbarkv2_bl" that address
     * is passed to getIncrementedDeviceAddress with 1. Any other version, including "fitbarkv1",
     * yields null, and uploadFirmware then shows the fail dialog.
     */
    private String getBluetoothAddress() {
        switch (dog.get_device_hardware_version()) {
            case "fitbarkv4":
            case "fitbarkv2":
            case "fitbarkv3":
                return BluetoothAddress.toMacAddress(dog.get_bluetooth_id());
            case "fitbarkv2_bl":
                return BluetoothAddress.getIncrementedDeviceAddress(BluetoothAddress.toMacAddress(dog.get_bluetooth_id()),1);
            default:
                loge("getBluetoothAddress() dog has no version:"+dog.get_device_hardware_version()+" abort operation");
                return null;
        }
    }

    /**
     * Maps the hardware version to a path through the matching AppSharedPreferences getter;
     * "fitbarkv2" and "fitbarkv2_bl" share one getter. The result is both the cache key for
     * CacheFileUtils and the path passed to the download request. An unknown version yields null.
     */
    private String getFwBinPath(String targetFwVersion) {
        switch (dog.get_device_hardware_version()) {
            case "fitbarkv4":
                return AppSharedPreferences.getSelectedFwV4BinPath(getContext(), targetFwVersion);
            case "fitbarkv2":
                return AppSharedPreferences.getSelectedFWV2BinPath(getContext(), targetFwVersion);
            case "fitbarkv2_bl":
                return AppSharedPreferences.getSelectedFWV2BinPath(getContext(), targetFwVersion);
            case "fitbarkv1":
                return AppSharedPreferences.getSelectedFWBinPath(getContext(), targetFwVersion);
            case "fitbarkv3":
                return AppSharedPreferences.getSelectedFwGpsBinPath(getContext(), targetFwVersion);
            default:
                loge("getFwBinPath() dog has no version:" + dog.get_device_hardware_version() + " abort operation");
                return null;
        }
    }

    /**
     * Shows the progress dialog in downloading mode first. This is why the "fitbarkv1" and default
     * branches must dismiss it before showing the fail dialog. A successful download continues in
     * fwDownloadListener.
     */
    private void requestFwBinFile(String zipPath) {
        showFwProgressDlg(FW_STATUS.DOWNLOADING);
        switch (dog.get_device_hardware_version()) {
            case "fitbarkv4":
                Api.get(FacebookSdk.getApplicationContext()).getFirmwareV4Bin(
                        getContext(),
                        zipPath,
                        fwDownloadListener,
                        115);
                break;
            case "fitbarkv2":
            case "fitbarkv2_bl":
                Api.get(getContext()).getFirmwareV2Bin(
                        getContext(),
                        zipPath,
                        fwDownloadListener,
                        38);
                break;
            case "fitbarkv1":
                fwProgressDialog.dismiss();
                showFwUploadFailDlg();
                break;
            case "fitbarkv3":
                Api.get(FacebookSdk.getApplicationContext()).getFirmwareGpsBin(
                        getContext(),
                        zipPath,
                        fwDownloadListener,
                        98);
                break;
            default:
                loge("requestFwBinFile() dog has no version:" + dog.get_device_hardware_version() + " abort operation");
                fwProgressDialog.dismiss();
                showFwUploadFailDlg();
                break;
        }
    }

    private void startFirmwareUpdate() {

        // Registered before any upload can start, so every DFU callback from the service reaches
        // this fragment.
        DfuServiceListenerHelper.registerProgressListener(getContext(), dfuProgessListener);
        logi("Start fw update current:" + fwVersion +" target:"+ targetFwVersion);

        //get fw zip path
        String targetZipPath = getFwBinPath(targetFwVersion);
        logi("targetZipPath:"+targetZipPath);
        // Null only for a hardware version that has no firmware path. The generic error's button
        // pops the back stack, and no dialog or download has started at this point.
        if(targetZipPath == null) {
            Utils.showGenericError(getContext(), (dialogInterface, i) -> getFragmentManager().popBackStack());
            return;
        }

        showFwUploadStartDlg(targetZipPath);
    }

    private void showFwUploadStartDlg(String fwBinPath) {
        logi("showFwUploadDlg() hwVersion:"+ dog.get_device_hardware_version()+ " btAddress:"+dog.get_bluetooth_id()+" fwBinPath:"+fwBinPath);

        // Nothing is downloaded or uploaded until the user presses OK on this dialog.
        showFwUploadDlg(getString(R.string.firmware_update_start_msg), (dialog, which) -> {
            // If a file is already cached under this path, the network download is skipped and the
            // cached zip goes straight to the device.
            if(CacheFileUtils.asFWBinFile(getContext(), fwBinPath)) {
                logi("Firmware zip file already downloaded - start uploading to the device");
                uploadFirmware(CacheFileUtils.getFWBinFile(FacebookSdk.getApplicationContext(), fwBinPath));
            } else {
                logi("Firmware zip file not yet downloaded");
                logi("Download firmware zip file for version:"+targetFwVersion);
                requestFwBinFile(fwBinPath);
            }
        });
    }

    private void showFwUploadFailDlg() {
        logi("showFwUploadFailDlg()");

        // Leaves the fragment without recording fw_update_done, unlike the success path.
        showFwUploadDlg(getString(R.string.firmware_update_fail_msg), (dialog, button) -> {
            getFragmentManager().popBackStack();
        });
    }

    private void showFwUploadSuccessDlg() {
        logi("showFwUploadSuccessDlg()");

        showFwUploadDlg(getString(R.string.firmware_update_success_msg), (dialog, button) -> {
            // Writes fw_update_done into the same container state bundle that onCreateView reads
            // from, before leaving the screen.
            saveInstance();
            getFragmentManager().popBackStack();
        });
    }

    private void showFwUploadDlg(String msg, DialogInterface.OnClickListener listener) {
        fwDialog = Utils.createAlert(getContext(),
                getString(R.string.firmware_update_title),
                msg,
                false,
                getString(R.string.ok),
                listener,
                null,
                null);
        fwDialog.show();
    }

    private void saveInstance(){
        Bundle stateBundle = ((CommonFragmentContainer) getActivity()).getSavedMainFragmentState();
        stateBundle.putBoolean("fw_update_done", true);
        ((CommonFragmentContainer) getActivity()).setMainFragmentState(stateBundle);
    }

    /**
     * Looks for DfuService by class name among the running services.
     */
    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    private void uploadFirmware(File file) {
        // Returns silently while a DFU run is still active. Whatever dialog is showing stays up,
        // and the running service's callbacks keep driving fwProgressDialog.
        if(isDfuServiceRunning())
            return;

        showFwProgressDlg(FW_STATUS.UPLOADING);
        // Android O and later require a notification channel before a service can post
        // notifications, so the DFU channel is created here first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(FacebookSdk.getApplicationContext());
        }

        final String filePath = file.getPath();
        Uri uri = Uri.fromFile(new File(filePath));

        String bluetoothAddress = getBluetoothAddress();
        // The progress dialog is already showing, so it is dismissed before the fail dialog
        // replaces it.
        if (bluetoothAddress == null) {
            fwProgressDialog.dismiss();
            showFwUploadFailDlg();
            return;
        }

        // Packet receipt notifications are enabled only below Android M, every 12 packets. The
        // service's own notification is disabled, so progress is shown only through the listener
        // and fwProgressDialog.
        final DfuServiceInitiator starter = new DfuServiceInitiator(bluetoothAddress)
                .setDeviceName("TordeVik")
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                .setDisableNotification(true)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        starter.setZip(uri, filePath);

        // Starts DfuService asynchronously. Completion, aborts, errors and progress come back
        // through dfuProgessListener.
        starter.start(getContext(), DfuService.class);
    }

    private final AsyncTaskCompleteListener fwDownloadListener = new AsyncTaskCompleteListener() {
        @Override
        public void onTaskCompleted(final int requestCode, final List asyncTaskObj) {
            logi("Dowloaded zip file success");
            // Expects the first list element to be a ServiceResponse whose extras hold the raw
            // firmware bytes and whose message holds the cache path. The file is saved under that
            // message, while showFwUploadStartDlg and retryUpload look it up under getFwBinPath's
            // result. They find it only when the two strings match.
            ServiceResponse firmware = (ServiceResponse) asyncTaskObj.get(0);
            byte[] fwBinData = (byte[]) firmware.get_extras();
            String fwVersionInPath = firmware.get_message();
            CacheFileUtils.saveFWBin(getContext(), fwBinData, fwVersionInPath);
            File fwZipFile = CacheFileUtils.getFWBinFile(getContext(), fwVersionInPath);

            //upload file
            uploadFirmware(fwZipFile);
        }

        @Override
        public void onTaskError(final int requestCode, final ServiceResponse serviceResponse) {
            logi("Unable to download fw zip file for version:"+targetFwVersion);
            // The toast appears only in non-production builds. Every build dismisses the progress
            // dialog and shows the fail dialog, and a download failure does not count toward
            // uploadFwRetries.
            if (Constants.release != Constants.Release.PRODUCTION) {
                Toast.makeText(getContext(), "Unable to download fw zip file", Toast.LENGTH_SHORT).show();
            }
            fwProgressDialog.dismiss();
            showFwUploadFailDlg();
        }
    };

    /**
     * Connecting, starting, enabling DFU mode, validating and disconnecting have no percentage, so
     * each switches the bar to indeterminate. onProgressChanged switches it back to determinate.
     */
    private final DfuProgressListener dfuProgessListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            fwProgressDialog.setIndeterminate(true);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            fwProgressDialog.setIndeterminate(true);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            fwProgressDialog.setIndeterminate(true);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            fwProgressDialog.setIndeterminate(true);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            fwProgressDialog.setIndeterminate(true);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            logi("onDfuCompleted");
            fwProgressDialog.dismiss();
            // The progress dialog is dismissed before the success dialog, whose OK records
            // completion and pops the back stack.
            showFwUploadSuccessDlg();
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            logi("onDfuAborted");
            // An abort is handled exactly like an error, so it also uses up one retry.
            retryUpload();
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            logi("onDfuProgressChanged percent:"+ percent + " speed:"+ speed +" avgSpeed:"+ avgSpeed);
            fwProgressDialog.setIndeterminate(false);
            // The percent maps directly onto the 0..100 range that showFwProgressDlg set with
            // setMax(100).
            fwProgressDialog.setProgress(percent);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            logi("onDfuError() err:"+ message);
            retryUpload();
        }

        // Trace: the first error moves the counter from 0 to 1 and uploads again, and the same
        // happens for 1 to 2 and 2 to 3. A fourth error finds 3 == MAX_RETRIES and shows the fail
        // dialog. A retry that finds no cached file downloads it again, and fwDownloadListener
        // then uploads it.
        private void retryUpload() {
            if(uploadFwRetries == MAX_RETRIES) {
                fwProgressDialog.dismiss();
                showFwUploadFailDlg();
            } else {
                uploadFwRetries++;
                String targetZipPath = getFwBinPath(targetFwVersion);
                File file = CacheFileUtils.getFWBinFile(FacebookSdk.getApplicationContext(), targetZipPath);
                // A null result, a missing path or a path that is not a regular file are all
                // treated as "not cached".
                if(file == null || !file.exists() || !file.isFile()) {
                    logi("Error in bin file path:" + targetZipPath);
                    requestFwBinFile(targetZipPath);
                    return;
                }

                logi("Dfu upload:"+file.getPath());
                uploadFirmware(file);
            }
        }
    };

    private void showFwProgressDlg(FW_STATUS status) {
        // The dialog is built on first use: not cancelable, horizontal style, maximum 100, and
        // indeterminate until the first progress callback.
        if(fwProgressDialog == null) {
            fwProgressDialog = new ProgressDialog(getContext());
            fwProgressDialog.setTitle(R.string.firmware_update_title);
            fwProgressDialog.setCancelable(false);
            fwProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            fwProgressDialog.setMax(100);
            fwProgressDialog.setIndeterminate(true);
        }

        switch ((status)) {
            case UPLOADING:
                fwProgressDialog.setMessage(getString(R.string.fw_uploading));
                break;
            case DOWNLOADING:
                fwProgressDialog.setMessage(getString(R.string.file_downloading));
                break;
        }

        // Later calls change only the message, and show the dialog only if it is hidden. Moving
        // from downloading to uploading therefore reuses the dialog that is already open.
        if (!fwProgressDialog.isShowing()) {
            fwProgressDialog.show();
        }
    }

    /**
     * Writes to logcat at info level and also appends "FirmwareUpdate <text>" to FileLog.
     */
    private void logi(String text) {
        Log.i(TAG, text);
        FileLog.getInstance(getContext()).appendLog(TAG+ " " +text);
    }

    /**
     * Same as logi, but at error level in logcat. The FileLog line is identical, so the file does
     * not record the level.
     */
    private void loge(String text) {
        Log.e(TAG, text);
        FileLog.getInstance(getContext()).appendLog(TAG+ " " +text);
    }
}
