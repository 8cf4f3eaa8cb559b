/*
 * Shows which device is assigned to a dog and lets the user assign one through a pairing screen,
 * release it through a server call, or, after a hidden unlock, reboot or reset it over Bluetooth
 * LE. A reboot or reset runs as a chain of callbacks: confirm dialog, delayed scan, filter by
 * service UUID and stored address, connect, service discovery, a time sync with retries, then the
 * reboot or reset request, ending on a response or a timeout that disconnects. currentState gates
 * each callback so that only the expected next step advances the chain. Every delayed step and the
 * shared response timeout go through one Handler, which lets callWithTimeout cancel the previous
 * timeout. Each change to the assigned id is returned to the caller as a "bluetooth_id" extra in
 * the activity result.
 */
package tordevik.com.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordevik.android.lib.ble.bluetooth.BluetoothLeScan;
import com.tordevik.android.lib.ble.bluetooth.DefaultBluetoothLeScanListener;
import com.tordevik.android.lib.ble.le50.ScanRecord;
import com.tordevik.android.lib.ble.le50.ScanResult;
import com.tordevik.android.lib.ble.model.HourlyData;
import com.tordevik.android.lib.ble.protocol.AcpPacketType;
import com.tordevik.android.lib.ble.protocol.ByteBufReader;
import com.tordevik.android.lib.ble.protocol.TordeVikComm;
import com.tordevik.android.lib.ble.util.FileLog;
import com.tordevik.android.lib.ble.util.Streams;
import com.tordevik.android.lib.ble.util.Strings;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.BluetoothAddress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves both as the click listener for every button on the screen and as the callback target for
 * the server calls, which it tells apart by request code: 40 for updateDevice and 51 for
 * releaseDevice.
 */
public class DeviceSettingsActivity extends TordeVikActivity implements View.OnClickListener,AsyncTaskCompleteListener
{
    private static final String TAG = DeviceSettingsActivity.class.getSimpleName();

    private ImageView backIcon;
    private TextView mBluetoothIdTV;
    private TextView mNewDeviceTV;
    private RelativeLayout mBleIdRl;
    private TextView titleTV;
    private String bluetooth_id;
    private String dog_slug;

    /**
     * Button labels that double as state: onClick compares the label's current text with
     * ASSIGN_NEW_TORDEVIK to choose between pairing and releasing, so every place that changes
     * bluetooth_id must also set the matching label.
     */
    private static final String REMOVE_TORDEVIK  = "Release this TordeVik";
    private static final String ASSIGN_NEW_TORDEVIK  = "Assign New TordeVik";

    private static final int REQ_BT_ENABLE = 1001;
    /**
     * Sentinel id meaning no device is assigned; every check in this class compares against it
     * with equals, never by format.
     */
    private static final String UNKNOWN_BLE_ID      = "000000000000";

    private ProgressDialog mProgressDialog;

    private BluetoothLeScan mBleScan;
    private TordeVikComm mFbComm;

    private Dog _dog;
    private RelativeLayout settings_rl;

    /**
     * Taps on the device id label, counted toward unlocking the hidden reboot and reset panel;
     * reset only when onCreate runs initializeViews.
     */
    private int counter;

    /**
     * Time sync retries allowed after the first send. With current_try starting at 0, the sync is
     * sent at most 6 times: the first send plus 5 retries.
     */
    private int MAX_TRY = 5;
    private int current_try = 0;
    /**
     * Set once a matching device is reported. onScanStop uses it to decide whether to show the
     * "nothing nearby" message, and onGattDisconnected only cleans up after it is set.
     */
    private boolean deviceFounded = false;
    private Button mResetDevice;
    private Button mRebootDevice;

    /**
     * Created with the activity, so its callbacks run on that thread. Every delayed step and
     * mResponseTimeout are posted here, which is what lets removeCallbacks cancel a pending
     * timeout.
     */
    private final Handler mHandler = new Handler();

    /**
     * Steps of the reboot or reset chain, in the order they are reached. Each Bluetooth callback
     * acts only when the state equals the step just before it.
     */
    public enum DeviceSettingsState {
        START, SCANNING, CONNECTING, CONNECTED, SERVICES_DISCOVERED, SEND_TIME_SYNC, SEND_RESET_REQUEST, SEND_REBOOT_REQUEST
    }

    private DeviceSettingsState currentState = DeviceSettingsState.START;

    /**
     * Picks the final request once the time sync is answered: true sends a reboot, false sends a
     * reset. Each confirm dialog sets it before the delayed scan starts.
     */
    private boolean isReboot = true;

    private static final int REQUEST_PAIR_NEW_TORDEVIK = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_settings_layout);
        // The device id and dog slug come from intent extras; the null checks that follow call
        // equals on bluetooth_id, so the caller must supply it.
        bluetooth_id = getIntent().getStringExtra("bluetooth_id");
        dog_slug = getIntent().getStringExtra("dog_slug");
        _dog = (Dog)getIntent().getExtras().getParcelable(NewEditDogActivity.ARGS_EDIT_DOG);

        // Views must exist before initializeBle, because both read or create state that the later
        // callbacks rely on, such as the progress dialog.
        initializeViews();
        initializeBle();
        titleTV.setText("Device Settings");
    }

    private void initializeViews() {
        counter = 0;
        titleTV = (TextView)findViewById(R.id.toolbar_title);
        backIcon = (ImageView)findViewById(R.id.menu_iv);
        mBluetoothIdTV = (TextView)findViewById(R.id.bluetooth_id_tv);
        mNewDeviceTV = (TextView) findViewById(R.id.new_device_tv);
        mBleIdRl = (RelativeLayout) findViewById(R.id.ble_id_rl);
        settings_rl = (RelativeLayout)findViewById(R.id.settings_rl);
        mResetDevice = (Button)findViewById(R.id.reset_tv);
        mRebootDevice = (Button)findViewById(R.id.restart_tv);
        mBluetoothIdTV.setText("Device id : "+bluetooth_id);
        titleTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_HEAVY));
        mBluetoothIdTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
        mNewDeviceTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));

        backIcon.setOnClickListener(this);
        mBluetoothIdTV.setOnClickListener(this);

        mNewDeviceTV.setOnClickListener(this);
        mResetDevice.setOnClickListener(this);
        mRebootDevice.setOnClickListener(this);

        // Chooses the label and the visibility of the id row from the sentinel; the same branch is
        // repeated in onResume and after pairing.
        if(bluetooth_id.equals(UNKNOWN_BLE_ID))
        {
            mNewDeviceTV.setText(ASSIGN_NEW_TORDEVIK);
            showDeviceID(false);
        }
        else
        {
            mNewDeviceTV.setText(REMOVE_TORDEVIK);
            showDeviceID(true);
        }
    }

    /**
     * Builds a scanner and a dedicated connection for this screen, separate from the
     * application-wide connection that onDeviceFound disconnects. Only devices accepted by
     * mDeviceFilter reach the scan listener.
     */
    private void initializeBle() {

        mBleScan = new BluetoothLeScan(FBApplication.get(), mScanListener);
        mFbComm = new TordeVikComm(FBApplication.get(), mFbCommListener, "TordeVik");

        // A scan period of 4000 is passed to the library; when the scan stops, onScanStop reports
        // an error unless a device was found.
        mBleScan.setListener(mScanListener).setDeviceFilter(mDeviceFilter).setScanPeriod(4000);

        mBleScan.initialize();

        // One progress dialog is reused across attempts. Each confirm dialog resets its message to
        // "Scanning..." and shows it, and error, the responses and the timeout dismiss it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("Please wait...");
        mProgressDialog.setMessage("Scanning...");

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-applies the label from bluetooth_id. onActivityResult runs before onResume, so after
        // pairing this shows the newly assigned id.
        if(bluetooth_id.equals(UNKNOWN_BLE_ID))
        {
            mNewDeviceTV.setText(ASSIGN_NEW_TORDEVIK);
            showDeviceID(false);
        }
        else
        {
            mNewDeviceTV.setText(REMOVE_TORDEVIK);
            showDeviceID(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // the pairing result carries the dog; turning Bluetooth on (REQ_BT_ENABLE) returns no data
        if(resultCode == RESULT_OK && requestCode == REQUEST_PAIR_NEW_TORDEVIK)
        {
            // Only reached for a successful pairing result, whose extras must hold the edited dog
            // under "EDITED_DOG".
            Dog dog = (Dog) data.getExtras().getParcelable("EDITED_DOG");
            switch (requestCode)
            {
                case REQUEST_PAIR_NEW_TORDEVIK:
                    // The id from the pairing screen replaces the local copy and the dog's copy,
                    // so a later release or update uses the new value.
                    bluetooth_id = dog.get_bluetooth_id();
                    _dog.set_bluetooth_id(bluetooth_id);
                    if(bluetooth_id.equals(UNKNOWN_BLE_ID))
                    {
                        mNewDeviceTV.setText(ASSIGN_NEW_TORDEVIK);
                        showDeviceID(false);
                    }
                    else
                    {
                        mNewDeviceTV.setText(REMOVE_TORDEVIK);
                        showDeviceID(true);
                        // A real id is saved to the server with request code 40. On failure,
                        // onTaskError reverts the dog to the sentinel.
                        String access_token = AppSharedPreferences.getAccessToken(this);
                        Api.get(getApplicationContext()).updateDevice(access_token,""+_dog.get_id(),_dog.get_bluetooth_id(),this,40);
                    }
                    mBluetoothIdTV.setText(bluetooth_id);
                    break;
            }
            // The pairing result intent is reused as this activity's own result, with the current
            // id added so the caller can refresh.
            data.putExtra("bluetooth_id",bluetooth_id);
            setResult(RESULT_OK, data);
        }

    }

    /**
     * Handles server success. 40 only confirms the assignment, because the id was already applied
     * in onActivityResult; 51 finishes a release.
     */
    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode)
        {
            case 40:
                Toast.makeText(DeviceSettingsActivity.this,"Successfully assigned new device",Toast.LENGTH_SHORT).show();
                break;
            case 51:
                // Stored files for the old id are deleted before bluetooth_id is overwritten with
                // the sentinel; reversing these two lines would match the sentinel instead of the
                // released device.
                deleteUnsentFiles(bluetooth_id);
                bluetooth_id = UNKNOWN_BLE_ID;
                mNewDeviceTV.setText(ASSIGN_NEW_TORDEVIK);
                showDeviceID(false);
                mBluetoothIdTV.setText(bluetooth_id);
                Toast.makeText(DeviceSettingsActivity.this,"Successfully released the device",Toast.LENGTH_SHORT).show();
                Intent data = new Intent();
                data.putExtra("bluetooth_id", bluetooth_id);
                // Returns the sentinel to the caller, so it sees the dog as having no device.
                setResult(RESULT_OK, data);
                break;
        }
    }

    /**
     * Reads each stored data file whole and deletes it when the text before the first "|" equals
     * the given id exactly. Example: a file reading "ABC123|{...}" is deleted for id "ABC123". If
     * a file has no "|", indexOf returns -1 and substring throws; the catch logs it and keeps the
     * file. A failed delete is ignored.
     */
    private void deleteUnsentFiles(String bluetooth_id) {
        for (File file : getDeviceDataFiles()) {
            try {
                String json = Streams.copyAndClose(new FileInputStream(file), new ByteArrayOutputStream()).toString();
                int pos = json.indexOf("|");
                String mac = json.substring(0, pos);
                if (mac.equals(bluetooth_id)) {
                    file.delete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Lists regular files ending in ".data" under the "deviceData" folder of the app's external
     * files directory.
     */
    private File[] getDeviceDataFiles() {
        File dataDir = new File(getExternalFilesDir(null), "deviceData");
        File[] files = dataDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().endsWith(".data");
            }
        });
        // listFiles returns null when the folder does not exist or cannot be read; an empty array
        // lets callers loop without a check.
        if (files == null) files = new File[0];

        // sort by file name, descending
        Arrays.sort(files, new Comparator<File>() {

            @Override
            public int compare(File lhs, File rhs) {
                // Comparing the right name to the left one reverses the natural order, so "b.data"
                // comes before "a.data".
                return rhs.getName().compareTo(lhs.getName());
            }
        });

        Log.v(TAG, "number of files to send: " + files.length);
        FileLog.getInstance().appendLog("Total files to be sent " + files.length);

        return files;
    }

    /**
     * Handles server failure. A failed update (40) rolls back to no device and still reports
     * RESULT_OK with the sentinel, so the caller does not keep an id the server rejected.
     */
    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        switch (requestCode)
        {
            case 40:
                Toast.makeText(DeviceSettingsActivity.this, "unable to update the device", Toast.LENGTH_SHORT).show();
                _dog.set_bluetooth_id(UNKNOWN_BLE_ID);
                bluetooth_id = UNKNOWN_BLE_ID;
                mNewDeviceTV.setText(ASSIGN_NEW_TORDEVIK);
                showDeviceID(false);
                mBluetoothIdTV.setText(bluetooth_id);
                Intent resetData = new Intent();
                resetData.putExtra("bluetooth_id", bluetooth_id);
                setResult(RESULT_OK, resetData);
                break;
            // A failed release (51) keeps the device assigned and shows the server's message.
            case 51:
                mNewDeviceTV.setText(REMOVE_TORDEVIK);
                showDeviceID(true);
                Toast.makeText(DeviceSettingsActivity.this,error.get_message(),Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch(v.getId())
        {
            case R.id.menu_iv:
                onBackPressed();
                break;
            case R.id.new_device_tv:

                // The label text, not bluetooth_id, decides the action, so the two must stay in
                // step.
                if(mNewDeviceTV.getText().equals(ASSIGN_NEW_TORDEVIK))
                {
                    showPairTordevikActivity();
                }
                else
                {
                    showReleaseTordevikDlg();
                }
                break;
            case R.id.bluetooth_id_tv:
                //Repeated taps on the device id unlock and show the device settings layout

                if(!bluetooth_id.equals(UNKNOWN_BLE_ID)) {
                    // Trace from counter 0: taps 1 to 3 only count. Tap 4 shows "2 steps away" and
                    // tap 5 shows "1 steps away". Tap 6 finds counter at 5 and reveals the panel,
                    // and every later tap does the same.
                    if (counter < 3) {
                        counter++;
                    } else if (counter < 5) {
                        Toast.makeText(this, "You are " + (5 - counter) + " steps away from unlocking device settings", Toast.LENGTH_SHORT).show();
                        counter++;
                    } else {
                        settings_rl.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.reset_tv:
                // Reset and reboot both need an assigned device, because the scan filter matches
                // the stored id.
                if(!UNKNOWN_BLE_ID.equals(bluetooth_id))
                 showResetDialog1();
                else
                 Toast.makeText(this,"Please assign a TordeVik before resetting the device",Toast.LENGTH_SHORT).show();
                break;
            case R.id.restart_tv:
                if(!UNKNOWN_BLE_ID.equals(bluetooth_id))
                    showRebootDialog();
                else
                    Toast.makeText(this,"Please assign a TordeVik before rebooting the device",Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Asks for confirmation, then calls releaseDevice with the dog slug and request code 51; the
     * label and the id change only in onTaskCompleted or onTaskError.
     */
    private void showReleaseTordevikDlg()
    {
        final AlertDialog mReleaseDeviceDlg;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning!");

        mReleaseDeviceDlg = builder.create();
        mReleaseDeviceDlg.setMessage("Are you sure you want to release the TordeVik from this dog?");

        mReleaseDeviceDlg.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mReleaseDeviceDlg.dismiss();

                String access_token = AppSharedPreferences.getAccessToken(DeviceSettingsActivity.this);
                Api.get(DeviceSettingsActivity.this).releaseDevice(access_token,dog_slug,DeviceSettingsActivity.this,51);

            }
        });

        mReleaseDeviceDlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mReleaseDeviceDlg.dismiss();
            }
        });

        mReleaseDeviceDlg.show();
    }

    /**
     * Opens the dog creation screen in pairing mode with the current dog. Its result comes back
     * through onActivityResult with REQUEST_PAIR_NEW_TORDEVIK.
     */
    private void showPairTordevikActivity() {
        Intent openPairingActivity = new Intent(this, CreateDogActivity.class);
        Bundle args = new Bundle();
        args.putParcelable(EditDogActivity.ARGS_EDIT_DOG, _dog);
        openPairingActivity.putExtras(args);
        openPairingActivity.putExtra("isPairTordevik", true);
        startActivityForResult(openPairingActivity, REQUEST_PAIR_NEW_TORDEVIK);
    }

    /**
     * Runs only while SCANNING, so a second report of the device after the connection has started
     * is ignored. deviceFounded is still set on every call.
     */
    private void onDeviceFound(BluetoothDevice device) {
        deviceFounded = true;
        Log.v(TAG, "connecting to TordeVik");
        if (currentState == DeviceSettingsState.SCANNING) {
            // Drops the application-wide connection and sets its ignore flag before this screen
            // connects on its own. Every end of the chain (response, timeout, disconnect) sets the
            // flag back to false.
            FBApplication.get().getFBComm().disconnect();

            FBApplication.get().setIgnoreFlag(true);

            // The connect call and the move to CONNECTING run together on the UI thread, so
            // onGattConnected sees CONNECTING only after connectTo has been issued.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setMessage("Connecting to the device...");
                    mFbComm.connectTo(device);
                    currentState = DeviceSettingsState.CONNECTING;
                }
            });
        }
    }

    /**
     * Accepts a device only if it advertises the fixed service UUID and its address matches
     * bluetooth_id converted by BluetoothAddress.toMacAddress, comparing both in lower case. The
     * first matching UUID decides the answer, and a null device or UUID list gives false.
     */
    private final BluetoothLeScan.DeviceFilter mDeviceFilter = new BluetoothLeScan.DeviceFilter() {
        @Override
        public boolean isDeviceOfInterest(BluetoothDevice device, ScanRecord scanRecord) {

            if (device != null) {
                Log.v(TAG, "device id -->" + device.getAddress());
                String deviceId = BluetoothAddress.toMacAddress(bluetooth_id).toLowerCase();
                List<ParcelUuid> uuids = scanRecord.getServiceUuids();
                if (uuids != null) {
                    for (ParcelUuid uuid : uuids) {
                        if (uuid.getUuid().toString().equals("6f66576f-6f66-576f-6b21-617274424669")) {
                            return device.getAddress().toLowerCase().equals(deviceId);
                        }
                    }
                }
            }
            return false;
        }
    };

    /**
     * Starts the scan and moves to SCANNING, the state onDeviceFound requires. The confirm dialogs
     * post it with a delay of 1000 ms.
     */
    private final Runnable mStartScan = new Runnable() {
        @Override
        public void run() {
            if(mBleScan != null) {
                mBleScan.start();
                currentState = DeviceSettingsState.SCANNING;
            }
        }
    };

    private final BluetoothLeScan.Listener mScanListener = new DefaultBluetoothLeScanListener() {
        @Override
        public void onScanStart() {
        }

        @Override
        public void onScanStop() {
            // Runs when the scan period ends; no message is shown if a device was already passed
            // to onDeviceFound.
            if (!deviceFounded) {
                error("Make sure there is a TordeVik near by.");
            }
        }

        @Override
        public void onBleNotSupported() {
            error(getString(R.string.toast_ble_not_supported));
        }

        @Override
        public void onBluetoothNotSupported() {
            error(getString(R.string.toast_bluetooth_not_supported));
        }

        @Override
        public void onBluetoothAdapterNotEnabled() {
            // this is not an error
            // ask the user to enable bluetooth
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The result returns with REQ_BT_ENABLE, which onActivityResult does not handle, so
            // the scan is not restarted here.
            startActivityForResult(enableBtIntent, REQ_BT_ENABLE);
        }

        @Override
        public void onScanResults(Map<String, ScanResult> devices) {

            Log.v(TAG, "onScanResults(): size=" + devices.size());
            if (devices.size() > 0) {
                Iterator<String> iter = devices.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    ScanResult result = devices.get(key);
                    if (result.getDevice().getAddress()
                            .equalsIgnoreCase(BluetoothAddress.toMacAddress(bluetooth_id))) {
                        onDeviceFound(result.getDevice());
                        return;
                    }
                }
                error("No FitBarks are found");
            } else {
                error("No FitBarks are found");
            }
        }

    };

    /**
     * Ends an attempt from the user's side: hides the progress dialog if it is showing and shows
     * the message. It does not change currentState or disconnect.
     */
    private void error(String msg) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Callbacks from this screen's connection. Only the connect, discover, time sync, reboot and
     * reset callbacks move the chain forward; the others only log.
     */
    private final TordeVikComm.Listener mFbCommListener = new TordeVikComm.Listener() {

        @Override
        public void onGattConnected() {

            Log.v(TAG, "onGattConnected()");
            // Acts only on a connection this screen requested. The dialog text is posted through
            // mHandler so it runs on the activity's thread.
            if(currentState == DeviceSettingsState.CONNECTING) {
                currentState = DeviceSettingsState.CONNECTED;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setMessage("Device connected ...");
                    }
                });
            }
        }

        @Override
        public void onGattDisconnected() {

            Log.v(TAG, "onGattDisconnected()");

            // Before any device was found, a disconnect is not part of this screen's chain, so the
            // flag and the dialog are left alone.
            if(deviceFounded) {
                FBApplication.get().setIgnoreFlag(false);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }

        @Override
        public void onServicesDiscovered() {

            // The first step that talks to the device: after a 100 ms delay the time sync is sent
            // under a timeout of 4000 ms.
            if (currentState == DeviceSettingsState.CONNECTED) {
                currentState = DeviceSettingsState.SERVICES_DISCOVERED;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(TAG, "send timeSync");
                        mProgressDialog.setMessage("sending timesync ...");
                        callWithTimeout(new Runnable() {
                            @Override
                            public void run() {
                                // The retry count restarts with each new chain; mResponseTimeout
                                // increases it.
                                current_try = 0;
                                mFbComm.sendTimeSync();
                                currentState = DeviceSettingsState.SEND_TIME_SYNC;
                            }
                        }, 4000);
                    }
                }, 100);
            }

        }

        @Override
        public void onException(Throwable ex) {
            Log.v(TAG, "onException()");
            Log.e(TAG, ex.getMessage(), ex);
        }

        @Override
        public void onPacketReceiveFailed(AcpPacketType packetType) {
            Log.v(TAG, "onPacketReceiveFailed(): type=" + packetType);
        }

        @Override
        public void onRecordInvalid(ByteBufReader response) {
            Log.v(TAG, "onRecordInvalid(): " + Strings.toHexString(response.readRemainingBytes()));
        }

        @Override
        public void onTimeSyncResult(boolean success) {
            Log.v(TAG, "onTimeSyncResult(): success=" + success);

            //Time sync is sent first, then the reboot/reset request without sending anything in between
            if (currentState == DeviceSettingsState.SEND_TIME_SYNC) {

                if(isReboot)
                    Log.v(TAG,"Sending reboot request");
                else
                    Log.v(TAG,"Sending reset request");

                // The final request is sent 1000 ms after the answer, with a 10000 ms timeout. The
                // time sync timeout is cancelled only when callWithTimeout runs at the end of this
                // delay.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        callWithTimeout(new Runnable() {
                            @Override
                            public void run() {

                                if(isReboot) {
                                    mProgressDialog.setMessage("sending reboot request ...");
                                    mFbComm.sendRebootRequest();
                                    currentState = DeviceSettingsState.SEND_REBOOT_REQUEST;
                                } else {
                                    mProgressDialog.setMessage("sending reset request ...");
                                    mFbComm.sendResetRequest();
                                    currentState = DeviceSettingsState.SEND_RESET_REQUEST;
                                }
                            }
                        }, 10000);
                    }
                }, 1000);
            }
        }

        @Override
        public void onFirmwareVersionResult(String fwVersionInfo) {
            Log.v(TAG, "FirmwareVersionResult()"+fwVersionInfo);
        }

        @Override
        public void onWriteSSIDSuccess() {

            Log.v(TAG,"onWriteSSIDSuccess()");
        }

        @Override
        public void onWriteWIFIPasswordSuccess() {

            Log.v(TAG,"onWriteWIFIPasswordSuccess()");
        }

        @Override
        public void onWIFIConnectionSuccess() {

            Log.v(TAG,"onWIFIConnectionSuccess()");
        }

        @Override
        public String getMsg() {
            return "TordeVik";
        }

        @Override
        public void onBatteryLevelResult(byte byteValue) {
            Log.v(TAG,"onBatteryLevelResult()"+byteValue);
        }

        @Override
        public void onQuarterHourInvalid(short inQuarterHour) {
            Log.v(TAG, "onQuarterHourInvalid(): quarter=" + inQuarterHour);
        }

        @Override
        public void onHourIndexInvalid(short rxHourIndex) {
            Log.v(TAG, "onHourIndexInvalid(): hourIndex=" + rxHourIndex);
        }

        @Override
        public void onUtcTimeInvalid(int utcTime) {
            Log.v(TAG, "onUtcTimeInvalid(): utcTime=" + utcTime);
        }

        @Override
        public void onHourlySummaryCountResult(short hourlySummaryCount) {
            Log.v(TAG, "onHourlySummaryCountResult(): count=" + hourlySummaryCount);
        }

        @Override
        public void onHourlyStatsResult(HourlyData hourlyData, boolean isLastCall) {
            Log.v(TAG, "onHourlyStatsResult(): data=" + hourlyData);
        }

        @Override
        public void onUnsentBitmapResultComplete() {
            Log.v(TAG,"onUnsentBitmapResultComplete()");
        }

        @Override
        public void onUnsentBitmapResult(byte[] buffer) {
            Log.v(TAG,"onUnsentBitmapResult()");
        }

        @Override
        public void onSyncDoneResponse() {

            Log.v(TAG,"onSyncDoneResponse()");
        }

        // Ends a reboot chain: cancels the pending timeout, closes this connection, hides the
        // dialog and lets the application-wide connection resume.
        @Override
        public void onRebootResponse() {

            Log.v(TAG,"onRebootResponse()");

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DeviceSettingsActivity.this, "Device reboot successful.", Toast.LENGTH_SHORT).show();
                }
            });

            mHandler.removeCallbacks(mResponseTimeout);
            mFbComm.disconnect();

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            FBApplication.get().setIgnoreFlag(false);
        }

        // Ends a reset chain with the same cleanup as onRebootResponse.
        @Override
        public void onResetResponse() {
            Log.v(TAG,"onResetResponse()");

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DeviceSettingsActivity.this, "Device reset successful.", Toast.LENGTH_SHORT).show();
                }
            });

            mHandler.removeCallbacks(mResponseTimeout);
            mFbComm.disconnect();

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            FBApplication.get().setIgnoreFlag(false);
        }

        @Override
        public void onStartAccelLogResponse() {

            Log.v(TAG,"onStartAccelLogResponse()");
        }

        @Override
        public void onStopAccelLogResponse() {
            Log.v(TAG,"onStopAccelLogResponse()");
        }

        @Override
        public void onFileOpenedSuccess() {
            Log.v(TAG,"onFileOpenedSuccess()");
        }

        @Override
        public void onFilePartUploaded() {
            Log.v(TAG,"onFilePartUploaded()");
        }

        @Override
        public void onFileClosed() {
            Log.v(TAG,"onFileClosed()");
        }

        @Override
        public void onSuccesfullyBurn() {
            Log.v(TAG,"onSuccessfullyBurn()");
        }

        @Override
        public void onBurnFailed(int code) {
        }

        @Override
        public void onWIFIConnectionFailed() {
        }
    };

    /**
     * Fires when no answer came in time. In SEND_TIME_SYNC it resends the sync after 100 ms until
     * current_try reaches MAX_TRY; in any other state it gives up at once.
     */
    private final Runnable mResponseTimeout = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "TordeVik connection timed out");

            //No time sync response: retry up to MAX_TRY times, then close the dialog with a message
            if(currentState == DeviceSettingsState.SEND_TIME_SYNC && current_try < MAX_TRY) {
                // The retry runs through callWithTimeout again, so each resend gets its own 4000
                // ms timeout.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(TAG, "send timeSync");
                        callWithTimeout(new Runnable() {
                            @Override
                            public void run() {
                                mFbComm.sendTimeSync();
                                currentState = DeviceSettingsState.SEND_TIME_SYNC;
                            }
                        }, 4000);
                    }
                }, 100);
                // Incremented after the retry is posted; the posted retry checks nothing, so only
                // this counter limits the loop.
                current_try++;
            } else {
                // Chooses the message by state. A timeout after the reboot or reset request lands
                // in the else branch, which covers a device that restarts without answering.
                if(currentState == DeviceSettingsState.SEND_TIME_SYNC) {
                    Toast.makeText(DeviceSettingsActivity.this, "Unable to send timesync request", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DeviceSettingsActivity.this, "Device might have reboot before responding.", Toast.LENGTH_SHORT).show();
                }
                mFbComm.disconnect();

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                FBApplication.get().setIgnoreFlag(false);
            }
        }
    };

    /**
     * Sends one command and arms the shared timeout. Removing the old timeout first keeps at most
     * one pending, so an earlier command's timeout cannot fire on a later one.
     */
    void callWithTimeout(Runnable r, long timeout) {
        // ensure we only have one command to process at a time
        mHandler.removeCallbacks(mResponseTimeout);
        // The command runs before the timeout is posted, so the timeout measures from the send.
        r.run();
        mHandler.postDelayed(mResponseTimeout, timeout);
    }

    /**
     * A single confirmation starts a reboot: the scan is posted after 1000 ms and isReboot is set
     * to true.
     */
    private void showRebootDialog()
    {
        final AlertDialog mRebootDlg;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning!");
        mRebootDlg = builder.create();
        mRebootDlg.setMessage("Are you sure? Rebooting the device might cause the loss of the current hour data.");

        mRebootDlg.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mRebootDlg.dismiss();
            /*Begin the scan*/
                mHandler.postDelayed(mStartScan, 1000);
                // Set after the scan is posted but read only after the time sync is answered, so
                // it always arrives in time.
                isReboot = true;
                mProgressDialog.setMessage("Scanning...");
                mProgressDialog.show();
            }
        });

        mRebootDlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mRebootDlg.dismiss();
            }
        });
        mRebootDlg.show();

    }

    /**
     * The first of two confirmations needed before a reset; Yes opens showResetDialog2 instead of
     * starting anything.
     */
    private void showResetDialog1() {

        final AlertDialog mRebootDlg;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning!");
        mRebootDlg = builder.create();
        mRebootDlg.setMessage("Are you Sure?\nResetting the device will delete all the data in the device?");

        // Add the buttons
        mRebootDlg.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mRebootDlg.dismiss();
                showResetDialog2();
            }
        });

        mRebootDlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mRebootDlg.dismiss();
            }
        });
        mRebootDlg.show();
    }

    /**
     * The second reset confirmation, which starts the same scan chain as a reboot.
     */
    private void showResetDialog2() {
        final AlertDialog mRebootDlg;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning!");
        mRebootDlg = builder.create();
        mRebootDlg.setMessage("You cannot undo this action and data will be permanently deleted. Proceed Anyway?");

        // Add the buttons
        mRebootDlg.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mRebootDlg.dismiss();
            /*Begin the scan*/
                mHandler.postDelayed(mStartScan, 1000);
                // false makes onTimeSyncResult send the reset request instead of a reboot.
                isReboot = false;
                mProgressDialog.setMessage("Scanning...");
                mProgressDialog.show();
            }
        });

        mRebootDlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mRebootDlg.dismiss();
            }
        });
        mRebootDlg.show();
    }

    /**
     * Shows or hides the row holding the device id; callers pass false whenever the id is the
     * sentinel.
     */
    private void showDeviceID(boolean bShow)
    {
        if(bShow) {
            mBleIdRl.setVisibility(View.VISIBLE);
        }
        else
        {
            mBleIdRl.setVisibility(View.GONE);
        }
    }
}
