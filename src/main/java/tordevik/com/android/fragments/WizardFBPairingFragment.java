/*
 * Runs one step of a setup wizard that scans for nearby Bluetooth LE devices and moves the host
 * activity to the next step once exactly one device reports pairing mode. The scanner is set up in
 * onAttach, started with a 2 s delay from onResume, stopped in onPause and released in onDetach.
 * Scan callbacks update the status and error views and record the chosen device in mFoundDevice
 * and deviceFounded. When a scan finds nothing usable, a new scan is posted through mHandler, so
 * scanning repeats until a device is chosen or the fragment pauses.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tordevik.android.lib.ble.bluetooth.BluetoothLeScan;
import com.tordevik.android.lib.ble.bluetooth.DefaultBluetoothLeScanListener;
import com.tordevik.android.lib.ble.le50.ScanRecord;
import com.tordevik.android.lib.ble.le50.ScanResult;
import com.tordevik.android.lib.ble.protocol.DefaultTordeVikCommListener;
import com.tordevik.android.lib.ble.protocol.TordeVikComm;

import tordevik.com.android.R;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.interfaces.OnWizardNextClickListener;
import tordevik.com.android.models.WizardDog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host activity must implement OnWizardNextClickListener; onAttach throws ClassCastException
 * otherwise.
 */
public class WizardFBPairingFragment extends BaseFragment implements View.OnClickListener {
    static final String TAG = WizardFBPairingFragment.class.getSimpleName();
    public static final String FRAGMENT_TAG = WizardFBPairingFragment.class.getName();
    /**
     * Bundle key under which newInstance stores the WizardDog and from which onCreate reads it
     * back.
     */
    private static final String ARGS_WIZARD_DOG = FRAGMENT_TAG.concat("ARGS_WIZARD_DOG");


    /**
     * Notified from onDeviceFound. The listener is only set by newInstance and is not saved in the
     * arguments, so a fragment the system re-creates through the no-arg constructor has none.
     */
    public interface Listener {
        void onDeviceFound(BluetoothDevice device);
    }


    /**
     * Request code matched in onActivityResult to recognise the answer to the enable-Bluetooth
     * prompt.
     */
    private static final int REQ_BT_ENABLE = 1001;
    /**
     * Length of one scan in milliseconds (10 s), passed to setScanPeriod; onScanStop runs when it
     * ends.
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * Name-only filter installed when mBleScan is built; onAttach replaces it with mDeviceFilter,
     * so it applies only before attach. A device with no name is rejected, since
     * equalsIgnoreCase(null) returns false.
     */
    private final BluetoothLeScan.DeviceFilter mTordevikDeviceFilter = new BluetoothLeScan.DeviceFilter() {
        @Override
        public boolean isDeviceOfInterest(@NonNull BluetoothDevice device,
                                          @NonNull ScanRecord scanRecord) {

            List<ParcelUuid> uuids = scanRecord.getServiceUuids();

            return "TordeVik".equalsIgnoreCase(device.getName());
        }
    };

    private final TordeVikComm.Listener mFbCommListener = new DefaultTordeVikCommListener() {
        @Override
        public void onGattConnected() {
            super.onGattConnected();
        }

        @Override
        public void onGattDisconnected() {
            super.onGattDisconnected();
        }
    };

    /**
     * Accepts a device when any advertised service UUID, in the lowercase form that
     * UUID.toString() produces, equals one of two fixed values. A device that advertises no
     * service UUIDs is rejected.
     */
    private final BluetoothLeScan.DeviceFilter mDeviceFilter = new BluetoothLeScan.DeviceFilter() {
        @Override
        public boolean isDeviceOfInterest(@NonNull BluetoothDevice device,
                                          @NonNull ScanRecord scanRecord) {
            if (device != null) {
                List<ParcelUuid> uuids = scanRecord.getServiceUuids();
                Log.v(TAG, "device=" + device.getName() + " uuids=" + uuids);

                if (uuids != null) {

                    // Returns on the first matching UUID, so the order of the advertised list does
                    // not change the result.
                    for (ParcelUuid parcelUuid : uuids) {

                        if(parcelUuid.getUuid().toString().equals("6f66576f-6f66-576f-6b21-617274424669")){
                            Log.v(TAG,"return true");
                            return true;
                        }else if(parcelUuid.getUuid().toString().equals("0000ffa0-0000-1000-8000-00805f9b34fb")){
                            // Device runs the old firmware
                            byte[] manufacturerData = scanRecord.getBytes();
                            // Encoded only for the log line below; the device is accepted whatever
                            // these bytes contain.
                            String manufacturerDataHex = byteArrayToHex(manufacturerData);
                            Log.d(TAG,"Found the old firmware-"+manufacturerDataHex);
                            return true;
                        }

                    }

                }
            }
            Log.v(TAG,"return false");
            return false;
        }
    };

    private final BluetoothLeScan.Listener mScanListener = new DefaultBluetoothLeScanListener() {
        @Override
        public void onScanStart() {
            // Scan callbacks can arrive after the fragment has left its activity, where
            // getString() would throw and the views may be gone.
            if (isAdded()) {
                error(null);
                flag = !flag;
                if (flag) {
                    setInfoMsg();
                } else {
                    setInfoMsg();
                }
                status(getString(R.string.status_looking_for_devices));
            }
        }

        @Override
        public void onScanStop() {
            if (isAdded()) {
                status(getString(R.string.status_scan_complete));
                if (!deviceFounded) {
                    error(getString(R.string.err_no_pairing_devices));
                    fallToStartState();

                    if (mBleScan.isScanning()) {
                        mBleScan.stop();
                    }
                    // fallToStartState has just removed any queued start, so this path leaves at
                    // most one start pending.
                    mHandler.postDelayed(mStartScan, 3000);
                }
            }
        }

        @Override
        public void onBleNotSupported() {
            // No retry is queued here, so scanning stays idle until the next onResume posts
            // mStartScan.
            if (isAdded()) {
                error(null);
                error(getString(R.string.toast_ble_not_supported));
            }
        }

        @Override
        public void onBluetoothNotSupported() {
            if (isAdded()) {
                error(null);
                error(getString(R.string.toast_bluetooth_not_supported));
            }
        }

        @Override
        public void onBluetoothAdapterNotEnabled() {
            // The user's answer arrives in onActivityResult with REQ_BT_ENABLE, which restarts
            // scanning only on RESULT_OK.
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQ_BT_ENABLE);
        }

        @Override
        public void onScanResults(@NonNull Map<String, ScanResult> results) {
            Log.v(TAG, "onScanResults(): size=" + results.size());
            error(null);
            if (isAdded()) {
                if (results.size() > 0) {
                    ArrayList<ScanResult> scanResults = new ArrayList<>();
                    for (String addr : results.keySet()) {
                        ScanResult sr = results.get(addr);
                        if(TordeVikComm.isDeviceInPairingMode(sr)){
                            Log.v(TAG,"Device "+sr.getDevice().getName()+" is in pairing mode");
                            scanResults.add(sr);
                        }
                    }
                    // Example: three devices are reported and one is in pairing mode, so the size
                    // is 1 and the wizard advances. With none, an error is shown and queued starts
                    // are cancelled. With two or more, a message is shown and no device is chosen.
                    switch (scanResults.size()) {
                        case 0:
                            error(getString(R.string.err_no_pairing_devices));
                            fallToStartState();
                            break;
                        case 1:
                            onDeviceFound(scanResults.get(0).getDevice());
                            if (deviceFounded) {
                                Log.d(TAG,"going to nextWizardStep");
                                // Passes the WizardDog read from the arguments and this fragment's
                                // tag to the host activity.
                                _mCallback.moveToNextWizardStep(_wizardDog,FRAGMENT_TAG);
                            }
                            break;
                        default:
                            error(getString(R.string.pairing_text1_2));
                            fallToStartState();
                            break;
                    }
                } else {
                    // An empty result map retries after 1 s, sooner than the 3 s used by
                    // onScanStop.
                    error(getString(R.string.err_no_pairing_devices));
                    fallToStartState();

                    if (mBleScan.isScanning()) {
                        mBleScan.stop();
                    }
                    mHandler.postDelayed(mStartScan, 1000);
                }
            }
        }
    };

    /**
     * While non-null, onResume queues no scan; fallToStartState clears it.
     */
    private BluetoothDevice mFoundDevice;


    private Listener mListener;
    private TextView mInfoTestMsg;
    private TextView mInfoTextMsg2;
    private TextView mStatusMsg;
    private TextView mErrorMsg;
    /**
     * Bound to the Looper of the thread that constructs the fragment, normally the main thread, so
     * posted scan starts run there alongside the lifecycle callbacks.
     */
    private final Handler mHandler = new Handler();
    private TextView supportText;
    private final Runnable mStartScan = new Runnable() {
        @Override
        public void run() {
            // a stop posted by onPause can still report and post this; onResume posts it again
            if (mBleScan != null && isResumed()) {
                mBleScan.start();
            }
        }
    };

    private final Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            mBleScan.stop();
        }
    };
    /**
     * Set to true by onDeviceFound and read by onScanStop, onScanResults and the Next menu action.
     * The shown code never sets it back to false.
     */
    private Boolean deviceFounded = false;
    private boolean flag = false;
    private final TordeVikComm mFbComm = FBApplication.get().getFBComm();

    private WizardDog _wizardDog;
    private OnWizardNextClickListener _mCallback;
    /**
     * Built at construction with the application context, the scan listener and the name filter.
     * onDetach releases it and sets it to null, which is why mStartScan and onPause check for
     * null.
     */
    private BluetoothLeScan mBleScan = new BluetoothLeScan(FBApplication.get(), mScanListener)
            .setScanPeriod(SCAN_PERIOD)
            .setDeviceFilter(mTordevikDeviceFilter);

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @param listener  a listener to handle events.
     *
     * @return A new instance of this fragment.
     */
    public static WizardFBPairingFragment newInstance(WizardDog wizardDog, Listener listener) {
        // The listener is kept only in a field, while the WizardDog goes into the argument bundle
        // so it survives re-creation.
        WizardFBPairingFragment f = new WizardFBPairingFragment();
        f.mListener = listener;
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARGS_WIZARD_DOG, wizardDog);
        f.setArguments(arguments);
        return f;
    }

    public WizardFBPairingFragment() {
        super(R.layout.frag_wizard_fbpairing);
    }

    /**
     * Masking turns each byte into an int from 0 to 255, so -1 is written as "ff". The result has
     * two characters per input byte.
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without arguments _wizardDog stays null and is passed on as null to
        // moveToNextWizardStep.
        if (getArguments() != null) {
            _wizardDog = getArguments().getParcelable(ARGS_WIZARD_DOG);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The UUID filter replaces the name filter given at construction, before the scanner is
        // initialized.
        mBleScan
                .setListener(mScanListener)
                .setDeviceFilter(mDeviceFilter);

        // Verify that the host activity implements the callback interfaces
        try {
            // Instantiate the OnWizardNextClickListener so we can send events to the host
            _mCallback = (OnWizardNextClickListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnWizardNextClickListener");
        }

        // Runs after the cast check, so a host that does not implement the callback fails before
        // the scanner is initialized.
        mBleScan.initialize();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The scanner is handed back to the application before the field is set to null; a later
        // onAttach on this instance would then dereference null.
        FBApplication.get().releaseBleScanner(mBleScan);
        mBleScan = null;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Every one of these views gets the custom font, but only some of them are also kept in
        // fields below.
        final int[] textViewIds = new int[] {
                R.id.wizard_fb_pairing_text1,
                R.id.wizard_fb_pairing_text2,
                R.id.wizard_fb_pairing_text3,
                R.id.wizard_fb_pairing_text4_1,
                R.id.wizard_fb_pairing_text4_2,
                R.id.wizard_fb_pairing_error,
                R.id.status_msg};

        // Each id must exist in the layout as a TextView; a missing id makes findViewById return
        // null and the call throw.
        for (int current : textViewIds) {
            ((TextView) v.findViewById(current)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        }


        mInfoTestMsg = (TextView) v.findViewById(R.id.wizard_fb_pairing_text1);
        mInfoTextMsg2 = (TextView) v.findViewById(R.id.wizard_fb_pairing_text2);

        mStatusMsg = (TextView) v.findViewById(R.id.status_msg);
        mErrorMsg = (TextView) v.findViewById(R.id.wizard_fb_pairing_error);
        supportText = (TextView) v.findViewById(R.id.wizard_fb_pairing_text4_2);

        supportText.setOnClickListener(this);

        setInfoMsg();
    }

    private void setInfoMsg(){
        mInfoTestMsg.setText(R.string.pairing_text1_1);
        mInfoTextMsg2.setVisibility(View.VISIBLE);
    }

    private void setInfoMsg2(){
        // Needs _wizardDog to be non-null, because its name is formatted into the text.
        mInfoTestMsg.setText(String.format(getResources().getString(R.string.pairing_text1_2), _wizardDog.get_name()));
        mInfoTextMsg2.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();
        // The 2 s delay comes before the first scan; no scan is queued once a device is held.
        if (mFoundDevice == null) {
            mHandler.postDelayed(mStartScan, 2000);
        }
    }

    @Override
    public void onPause() {
        if (mBleScan != null && mBleScan.isScanning()) {
            mBleScan.stop();
        }
        // Removing the queued start after stopping the scan keeps a start posted before the pause
        // from running later.
        mHandler.removeCallbacks(mStartScan);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown items return false, so other handlers can still take them.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_next:
                // Next only advances after a device was chosen; otherwise it shows a short toast.
                if(deviceFounded) {
                    _mCallback.moveToNextWizardStep(_wizardDog, FRAGMENT_TAG);
                }else {
                    Toast.makeText(getActivity(),"Sorry we have not found your tordevik",Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_BT_ENABLE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Removing before posting keeps a single start queued, 1 s after Bluetooth
                        // was enabled. Any other result queues nothing.
                        mHandler.removeCallbacks(mStartScan);
                        mHandler.postDelayed(mStartScan, 1000);
                        break;
                    default:
                        break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears only the chosen device and the queued start. deviceFounded is left as it is.
     */
    void fallToStartState() {
        mFoundDevice = null;
        mHandler.removeCallbacks(mStartScan);
    }

    /**
     * Records the device for onResume and the Next action, then informs the listener if
     * newInstance supplied one.
     */
    void onDeviceFound(BluetoothDevice device) {
        mFoundDevice = device;
        deviceFounded = true;
        if (mListener != null) {
            mListener.onDeviceFound(device);
        }
    }

    void status(String msg) {
        mStatusMsg.setText(msg);
    }

    void error(String msg) {
        // A null message hides the error line and clears its text; any other message shows it.
        int errVisibility = (msg != null) ? View.VISIBLE : View.GONE;
        mErrorMsg.setVisibility(errVisibility);
        mErrorMsg.setText(msg);
    }

    @Override
    public void onClick(View v) {
        // Tapping the support text opens a help page with ACTION_VIEW, which leaves the choice of
        // handler to the system.
        switch (v.getId()) {
            case R.id.wizard_fb_pairing_text4_2:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.pairing-help.example/support/"));
                startActivity(browserIntent);
                break;
        }
    }
}
