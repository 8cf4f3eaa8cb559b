/*
 * Provisions a base station over Bluetooth LE with a network name and password. It scans for a
 * base station, connects to it, then sends a fixed chain of requests: time sync, firmware version,
 * SSID, Wi-Fi password and Wi-Fi connect. Each request is issued from the success callback of the
 * one before it. The currentState field is the shared gate: a callback acts only when the state
 * matches the request it answers, so late or unexpected replies are ignored. Every request goes
 * through callWithTimeout, which rearms one shared response timeout on mHandler. On success the
 * settings supplied through setData are saved to shared preferences and a dialog leads back out of
 * the screen.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.tordevik.android.lib.ble.util.Strings;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.utils.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseStationProgramming extends Fragment implements View.OnClickListener {
    public static final String TAG = BaseStationProgramming.class.getSimpleName(); //$NON-NLS-1$
    private static final int REQ_BT_ENABLE = 1001;
    /**
     * MAX_TRY caps how many times the time sync is resent after timing out, and current_try counts
     * those resends. With 5, the timeout retries while current_try is 0 through 4, so there are up
     * to six sends before giving up.
     */
    private int MAX_TRY = 5;
    private int current_try = 0;
    /**
     * Set once a base station has been matched. onScanStop uses it to decide whether to report
     * that nothing was found, and onGattDisconnected shows the failure dialog only when it is set.
     */
    private boolean deviceFounded = false;
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the fragment.
     * Every delayed step, the scan start and the response timeout run there.
     */
    private final Handler mHandler = new Handler();
    private ProgressDialog programmingDialog;
    private String ssid = "";
    private String pwd = "";
    /**
     * Records which request is outstanding. Each callback compares it with the state it expects
     * before advancing, so a reply that arrives out of order does nothing.
     */
    private BaseStationState currentState = BaseStationState.START;
    private AlertDialog alertDialog;
    /**
     * Set true only when the Wi-Fi connection succeeds, and reset by each startBaseStationScan. It
     * stops the disconnect that follows a success from showing the failure dialog.
     */
    private boolean isSuccess = false;
    private String BSName;
    private RelativeLayout _rlContainerBaseStation;
    private TextView _tvStep2, _tvStep3, _tvSupport, _tvStep1;
    /**
     * Posted one second after startBaseStationScan. mBleScan is set to null in onDetach, so a
     * start that fires after detaching does nothing.
     */
    private final Runnable mStartScan = new Runnable() {
        @Override
        public void run() {
            if (mBleScan != null) {
                mBleScan.start();
                currentState = BaseStationState.SCANNING;
            }
        }
    };
    /**
     * Accepts a device only if its record lists the expected service UUID and
     * isBaseStation(record) also passes. The first matching UUID decides the result.
     */
    private final BluetoothLeScan.DeviceFilter mDeviceFilter = new BluetoothLeScan.DeviceFilter() {
        @Override
        public boolean isDeviceOfInterest(BluetoothDevice device, ScanRecord record) {

            if (device != null) {

                List<ParcelUuid> uuidList = record.getServiceUuids();

                if (uuidList != null) {

                    for (ParcelUuid uuid1 : uuidList) {
                        if (uuid1.getUuid().toString().equals("6f66576f-6f66-576f-6b21-617274424669")) {

                            Log.v(TAG, isBaseStation(record) + "");

                            return isBaseStation(record);
                        }
                    }
                }
            }
            return false;
        }
    };
    private final BluetoothLeScan.Listener mScanListener = new DefaultBluetoothLeScanListener() {
        @Override
        public void onScanStart() {

            // Scan callbacks can arrive after the fragment has left its activity, so each one that
            // uses resources or shows a toast checks isAdded first.
            if (isAdded()) {

            }
        }

        @Override
        public void onScanStop() {
            if (isAdded()) {

                // The scan period ended and no advertiser passed the filter, so the user is told
                // to put a base station into its blinking state.
                if (!deviceFounded) {
                    error("Make sure there is a base station with blinking led");
                }
            }
        }

        @Override
        public void onBleNotSupported() {
            if (isAdded()) {
                error(getString(R.string.toast_ble_not_supported));
            }
        }

        @Override
        public void onBluetoothNotSupported() {
            if (isAdded()) {
                error(getString(R.string.toast_bluetooth_not_supported));
            }
        }

        @Override
        public void onBluetoothAdapterNotEnabled() {
            // Asks the user to turn on Bluetooth. The result arrives in onActivityResult under
            // REQ_BT_ENABLE, where the only branch hands it to the superclass.
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQ_BT_ENABLE);
        }

        @Override
        public void onScanResults(Map<String, ScanResult> results) {
            Log.v(TAG, "onScanResults(): size=" + results.size());
            if (isAdded()) {
                // Only the first result, in the map's iteration order, that passes isBaseStation
                // gets a connection. The return ends the loop so later entries are ignored. An
                // empty map and a map with no base station both report the same error.
                if (results.size() > 0) {
                    for (String addr : results.keySet()) {
                        ScanResult sr = results.get(addr);
                        if (isBaseStation(sr)) {
                            onDeviceFound(sr.getDevice());
                            return;
                        }
                    }
                    error("No base stations are found");
                } else {
                    error("No base stations are found");
                }
            }
        }
    };
    /**
     * Receives events from the base station link. Only the provisioning replies advance the state
     * machine; the remaining callbacks only log.
     */
    private final TordeVikComm.Listener mFbCommListener = new TordeVikComm.Listener() {

        @Override
        public String getMsg() {
            return "BaseStation";
        }

        @Override
        public void onGattConnected() {
            Log.v(TAG, "onGattConnected()");

            // Advances only if onDeviceFound started this connection, so a connect event in any
            // other state is ignored.
            if (currentState == BaseStationState.CONNECTING) {
                currentState = BaseStationState.CONNECTED;
            }
        }

        @Override
        public void onGattDisconnected() {
            Log.v(TAG, "onGattDisconnected()");
            // Shows the failure dialog only after a base station was matched and before success.
            // The dialog work is posted with runOnUiThread because it must run on the UI thread.
            if (deviceFounded) {
                if (getActivity() != null && !isSuccess) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (programmingDialog != null && programmingDialog.isShowing()) {
                                programmingDialog.dismiss();
                            }
                            showDialog("Failed!", "Unable to program the base station. Check your Wi-Fi settings and try again.", "Ok", false);
                        }
                    });

                }
            }
        }

        @Override
        public void onServicesDiscovered() {

            // Waits 100 ms after service discovery before sending the time sync, with a 4-second
            // reply window. current_try is reset here so that retries count from this first send.
            if (currentState == BaseStationState.CONNECTED) {
                currentState = BaseStationState.SERVICES_DISCOVERED; //for checking successful response
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(TAG, "send timeSync");
                        callWithTimeout(new Runnable() {
                            @Override
                            public void run() {
                                current_try = 0;
                                mFbComm.sendTimeSync();
                                currentState = BaseStationState.SEND_TIME_SYNC; //for checking successful response
                            }

                        }, 4 * 1000);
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
            Log.v(TAG, "onRecordInvalid(): " +
                    Strings.toHexString(response.readRemainingBytes()));
        }

        @Override
        public void onTimeSyncResult(boolean success) {


            Log.v(TAG, "onTimeSyncResult(): success=" + success);
            // Moves on to the firmware version request whether success is true or false. It waits
            // one second and allows ten seconds for the reply.
            if (currentState == BaseStationState.SEND_TIME_SYNC) {
                Log.v(TAG, "requestWriteSSID");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callWithTimeout(new Runnable() {
                            @Override
                            public void run() {
                                mFbComm.requestFirmwareVersion();
                                currentState = BaseStationState.SEND_FIRMWARE_VERSION; //for checking successful response
                            }
                        }, 10 * 1000);
                    }
                }, 1000);

            }
        }

        @Override
        public void onFirmwareVersionResult(String version) {
            Log.v(TAG, "FirmwareVersionResult()" + version);

            // The version is only logged. Its arrival just triggers the SSID write after a
            // one-second pause, with a ten-second timeout.
            if (currentState == BaseStationState.SEND_FIRMWARE_VERSION) {
                Log.v(TAG, "requestWriteSSID");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callWithTimeout(new Runnable() {
                            @Override
                            public void run() {
                                mFbComm.requestWriteSSID(ssid);
                                currentState = BaseStationState.SEND_WRITE_SSID; //for checking successful response
                            }
                        }, 10 * 1000);
                    }
                }, 1000);
            }

        }

        @Override
        public void onWriteSSIDSuccess() {
            Log.v(TAG, "onWriteSSIDSuccess()");

            // After the SSID is accepted, the password is written the same way: one-second pause,
            // ten-second timeout.
            if (currentState == BaseStationState.SEND_WRITE_SSID) {
                Log.v(TAG, "requestWifiPasswordWrite");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callWithTimeout(new Runnable() {
                            @Override
                            public void run() {
                                mFbComm.requestWifiPasswordWrite(pwd);
                                currentState = BaseStationState.SEND_WRITE_WIFI_PASS; //for checking successful response
                            }
                        }, 10 * 1000);
                    }
                }, 1000);
            }

        }

        @Override
        public void onWriteWIFIPasswordSuccess() {
            Log.v(TAG, "onWriteWIFIPasswordSuccess()");

            // Joining the network is given a 30-second window, the longest of the chain, since the
            // base station must reach the access point before it replies.
            if (currentState == BaseStationState.SEND_WRITE_WIFI_PASS) {
                Log.v(TAG, "requestConnectWifi");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callWithTimeout(new Runnable() {
                            @Override
                            public void run() {
                                mFbComm.requestConnectWifi();
                                currentState = BaseStationState.SEND_WRITE_WIFI_CONN; //for checking successful response
                            }
                        }, 30 * 1000);
                    }
                }, 1000);
            }

        }

        @Override
        public void onWIFIConnectionSuccess() {
            Log.v(TAG, "onWIFIConnectionSuccess()");
            if (currentState == BaseStationState.SEND_WRITE_WIFI_CONN) {

                // Set before the link is closed so that the onGattDisconnected caused by the
                // disconnect below skips the failure dialog.
                isSuccess = true;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (programmingDialog != null && programmingDialog.isShowing()) {
                                programmingDialog.dismiss();
                            }
                            showDialog("Success", "Successfully able to program the Base Station.", "Ok", true);
                            Utils.trackScreen(FBApplication.get(), "Base Station Setup Completed");
                        }
                    });

                }
                // Settings are stored only after the base station reports a working Wi-Fi
                // connection, so a failed attempt leaves shared preferences unchanged.
                writeToSharedPreference();
                mFbComm.disconnect();
            }
        }

        @Override
        public void onBatteryLevelResult(byte batteryLevel) {
            Log.v(TAG, "onBatteryLevelResult()" + (int) batteryLevel);

        }

        @Override
        public void onQuarterHourInvalid(short inQuarterHour) {
            Log.v(TAG, "onQuarterHourInvalid(): quarter=" + (int) inQuarterHour);
        }

        @Override
        public void onHourIndexInvalid(short rxHourIndex) {
            Log.v(TAG, "onHourIndexInvalid(): hourIndex=" + (int) rxHourIndex);
        }

        @Override
        public void onUtcTimeInvalid(int utcTime) {
            Log.v(TAG, "onUtcTimeInvalid(): utcTime=" + utcTime);
        }

        @Override
        public void onHourlySummaryCountResult(short count) {
            Log.v(TAG, "onHourlySummaryCountResult(): count=" + (int) count);
        }

        @Override
        public void onHourlyStatsResult(HourlyData data, boolean isLastCall) {
            Log.v(TAG, "onHourlyStatsResult(): data=" + data);
        }

        @Override
        public void onUnsentBitmapResultComplete() {
            Log.v(TAG, "onUnsentBitmapResultComplete()");
        }

        @Override
        public void onUnsentBitmapResult(byte[] buffer) {
            Log.v(TAG, "onUnsentBitmapResult()");
        }

        @Override
        public void onSyncDoneResponse() {
            Log.v(TAG, "onSyncDoneResponse()");
        }

        @Override
        public void onRebootResponse() {
            Log.v(TAG, "onRebootResponse()");
        }

        @Override
        public void onResetResponse() {
            Log.v(TAG, "onResetResponse()");
        }

        @Override
        public void onStartAccelLogResponse() {
            Log.v(TAG, "onStartAccelLogResponse()");
        }

        @Override
        public void onStopAccelLogResponse() {
            Log.v(TAG, "onStopAccelLogResponse()");
        }

        @Override
        public void onFileOpenedSuccess() {
            Log.v(TAG, "onFileOpenedSuccess()");
        }

        @Override
        public void onFilePartUploaded() {
            Log.v(TAG, "onFilePartUploaded()");
        }

        @Override
        public void onFileClosed() {
            Log.v(TAG, "onFileClosed()");
        }

        @Override
        public void onSuccesfullyBurn() {
            Log.v(TAG, "onSuccesfullyBurn()");
        }

        @Override
        public void onBurnFailed(int code) {
        }

        @Override
        public void onWIFIConnectionFailed() {
        }
    };
    /**
     * A single shared instance, so the removeCallbacks in callWithTimeout cancels exactly the
     * previous step's timer.
     */
    private final Runnable mResponseTimeout = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "BaseStation connection timed out");

            // Retry the time sync a limited number of times, otherwise give up
            if (currentState == BaseStationState.SEND_TIME_SYNC && current_try < MAX_TRY) {
                // The resend runs 100 ms later under a fresh 4-second timeout, and the counter is
                // bumped now. Trace: with MAX_TRY 5, the timeouts at current_try 0 to 4 resend,
                // and the timeout at 5 disconnects.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(TAG, "send timeSync");
                        callWithTimeout(new Runnable() {

                            @Override
                            public void run() {
                                mFbComm.sendTimeSync();
                                currentState = BaseStationState.SEND_TIME_SYNC; //for checking successful response
                            }

                        }, 4 * 1000);
                    }
                }, 100);

                current_try++;
            } else {
                // A timeout in any other step ends the attempt. If a device was found and success
                // was not reached, onGattDisconnected then shows the failure dialog.
                mFbComm.disconnect();
            }
        }
    };
    /**
     * Built at field initialisation with the application context. Its filter and scan period are
     * set in onAttach.
     */
    private BluetoothLeScan mBleScan = new BluetoothLeScan(
            FBApplication.get(), mScanListener);
    /**
     * A connection separate from the application-wide one, which onDeviceFound disconnects before
     * connecting here.
     */
    private TordeVikComm mFbComm = new TordeVikComm(FBApplication.get(),
            mFbCommListener, "BaseStation");

    /**
     * Factory method that creates a new instance of this fragment.
     *
     * @return A new instance of fragment BaseStationProgramming.
     */
    public static BaseStationProgramming newInstance() {
        BaseStationProgramming fragment = new BaseStationProgramming();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run, which supplies the action_done item that starts
        // the scan.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_base_station_programming,
                container, false);

        initializeControls(v);

        setFonts();

        return v;
    }

    /**
     * Stores the base station as JSON under its name, and does nothing when setData never supplied
     * a name. isWAP records whether a password was given: a password "" gives false, while "abc"
     * gives true. If a put throws, the exception is only printed, and the fields added so far are
     * still saved.
     */
    private void writeToSharedPreference() {

        if (BSName != null) {
            JSONObject bsJson = new JSONObject();
            try {
                bsJson.put("name", BSName);
                // the key the entry is stored under, by which the list deletes it
                bsJson.put("slug", BSName);
                bsJson.put("ssid", ssid);
                bsJson.put("password", pwd);
                bsJson.put("isWAP", !pwd.equals(""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AppSharedPreferences.saveBaseStation(getActivity(), BSName, bsJson.toString());
        }
    }

    /**
     * Made non-cancelable so the user cannot dismiss it mid-programming. It closes only through
     * error, the failure dialog path or the success path.
     */
    public void createProgressDialog() {
        programmingDialog = new ProgressDialog(getActivity());
        programmingDialog.setTitle("Programing Base Station...");
        programmingDialog.setCancelable(false);
        programmingDialog.setMessage("Please do not disconnect the USB cable.");
    }

    /**
     * Returns true only when the record exists, one of its service UUIDs matches, and the raw
     * advertisement is longer than 24 bytes with byte 24 equal to 2. The first matching UUID
     * decides. For example, a 20-byte advertisement gives false even with the UUID present.
     */
    public static boolean isBaseStation(ScanResult result) {

        boolean isBase = false;
        ScanRecord record = result.getScanRecord();
        if (record != null) {
            List<ParcelUuid> uuidList = record.getServiceUuids();

            byte[] data = record.getBytes();

            for (ParcelUuid uuid1 : uuidList) {
                if (uuid1.getUuid().toString().equals("6f66576f-6f66-576f-6b21-617274424669") && data != null && data.length > 24) {
                    // Byte 24 of the advertisement holds the device model; 2 means base station
                    if (data[24] == 2) {
                        isBase = true;
                    } else {
                        isBase = false;
                    }
                    break;
                }
            }
        }
        return isBase;
    }

    /**
     * Same test as the ScanResult overload but on a bare record, as the scan filter receives it.
     */
    public static boolean isBaseStation(ScanRecord record) {

        boolean isBase = false;

        if (record != null) {
            List<ParcelUuid> uuidList = record.getServiceUuids();

            byte[] data = record.getBytes();

            for (ParcelUuid uuid1 : uuidList) {
                if (uuid1.getUuid().toString().equals("6f66576f-6f66-576f-6b21-617274424669") && data != null && data.length > 24) {

                    if (data[24] == 2) {
                        isBase = true;
                    } else {
                        isBase = false;
                    }
                    break;
                }
            }
        }
        return isBase;
    }

    /**
     * Closes the progress dialog and shows a short toast. currentState is left as it is.
     */
    private void error(String msg) {
        if (programmingDialog != null && programmingDialog.isShowing()) {
            programmingDialog.dismiss();
        }
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Acts only while SCANNING, so a second match during connection does not reconnect. It drops
     * the application-wide link and sets the application's ignore flag, which onDetach clears,
     * before connecting this fragment's own link.
     */
    private void onDeviceFound(BluetoothDevice device) {
        deviceFounded = true;
        Log.v(TAG, "connecting to Base Station");
        if (currentState == BaseStationState.SCANNING) {
            FBApplication.get().getFBComm().disconnect();
            FBApplication.get().setIgnoreFlag(true);
            mFbComm.connectTo(device);
            currentState = BaseStationState.CONNECTING;
        }
    }

    /**
     * Configures the scanner each time the fragment attaches, with a 4-second scan period after
     * which onScanStop or onScanResults reports, and resets the state machine.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach()");
        getActivity().setTitle("Base Station Programming");
        mBleScan.setListener(mScanListener)
                .setDeviceFilter(mDeviceFilter)
                .setScanPeriod(4 * 1000);
        mBleScan.initialize();
        currentState = BaseStationState.START;

    }

    /**
     * Removes every pending handler task, including queued steps, the scan start and the response
     * timeout, then closes the link. mBleScan is set to null, so a delayed mStartScan cannot
     * restart scanning.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Log.v(TAG, "onDetach()");
        getActivity().setTitle("Base Station Settings");
        FBApplication.get().setIgnoreFlag(false);
        mHandler.removeCallbacksAndMessages(null);
        mFbComm.disconnect();
        mBleScan = null;
        currentState = BaseStationState.START;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_done:
                startBaseStationScan();
                return true;

            case android.R.id.home:
                getActivity().onBackPressed();
                return true;

        }
        return false;

    }

    /**
     * Clears the success flag and starts the scan after one second. The progress dialog is created
     * lazily once and reused on later attempts.
     */
    public void startBaseStationScan() {
        isSuccess = false;
        mHandler.postDelayed(mStartScan, 1 * 1000);
        Log.v(TAG, "Starting BaseStationScan");
        if (programmingDialog == null) {
            Log.v(TAG, "Creating Progress Dialog");
            createProgressDialog();
        }
        if (programmingDialog != null && !programmingDialog.isShowing()) {
            Log.v(TAG, "Showing progress Dialog");
            programmingDialog.show();
        }
    }

    /**
     * Supplies the values sent by the SSID and password steps and stored by
     * writeToSharedPreference. The name, ssid and password default to null, "" and "" until this
     * is called.
     */
    public void setData(String baseStationName, String SSID, String password) {
        this.BSName = baseStationName;
        this.ssid = SSID;
        this.pwd = password;
    }

    private void initializeControls(View Rootview) {
        this._tvStep1 = (TextView) Rootview.findViewById(R.id.step1);
        this._tvStep2 = (TextView) Rootview.findViewById(R.id.step2);
        this._tvStep3 = (TextView) Rootview.findViewById(R.id.step3);
        this._tvSupport = (TextView) Rootview.findViewById(R.id.support_tv);
        // The resolved colour value is passed as a format argument into the support message, which
        // is then rendered as HTML.
        int color = getActivity().getResources().getColor(android.R.color.holo_blue_light);
        String string = getActivity().getString(R.string.base_station_programming_msg4, color);

        this._tvSupport.setText(Html.fromHtml(string));
        this._tvSupport.setOnClickListener(this);

    }

    private void setFonts() {

        this._tvStep1.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        this._tvStep2.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        this._tvStep3.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }

    /**
     * Cancels the pending timeout, runs the request, then arms a fresh timeout, so only one timer
     * is pending at a time. Example: the SSID write arms ten seconds; if onWriteSSIDSuccess
     * arrives after three, the password step cancels that timer and arms its own ten seconds.
     */
    void callWithTimeout(Runnable r, long timeout) {
        mHandler.removeCallbacks(mResponseTimeout);
        r.run();
        mHandler.postDelayed(mResponseTimeout, timeout);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.base_station, menu);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.support_tv:

                openSupportPage();


                break;

            default:
                break;
        }
    }

    private void openSupportPage() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/support/"));
        startActivity(browserIntent);
    }

    /**
     * The isSuccess parameter shadows the field and chooses where the button leads. Success pops
     * two back-stack entries, leaving the setup screens, while failure presses back once.
     */
    public void showDialog(String title, String msg, String btnTxt, final boolean isSuccess) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);

        // Setting Positive Button
        alertDialog.setPositiveButton(btnTxt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isSuccess) {
                    getFragmentManager().popBackStack();
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().onBackPressed();
                }

            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Same entry point as the done menu item, for callers outside the fragment.
     */
    public void clickNext() {
        startBaseStationScan();
    }

    /**
     * Provisioning runs through these states in order from START to SEND_WRITE_WIFI_CONN. onAttach
     * and onDetach return the machine to START.
     */
    public enum BaseStationState {
        START,
        SCANNING,
        CONNECTING,
        CONNECTED,
        SERVICES_DISCOVERED,
        SEND_TIME_SYNC,
        SEND_FIRMWARE_VERSION,
        SEND_OPEN_FILE,
        SEND_FIRMWARE_FILE,
        SEND_FIRMWARE_COMPLETE,
        SEND_FIRMWARE_CLOSE,
        SEND_FIRMWARE_BURN,
        SEND_FIRMWARE_BURN_SUCCESS,
        SEND_WRITE_SSID,
        SEND_WRITE_WIFI_PASS,
        SEND_WRITE_WIFI_CONN;
    }
}
