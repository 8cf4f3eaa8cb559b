/*
 * Filters Bluetooth LE scan results down to TordeVik devices and passes each match to whichever
 * listener the callback was built with. onScanResult asks isDeviceOfInterest for a device type and
 * drops DEV_TYPE_UNKNOWN. Any other type goes to the ScannerFragment if one was given, else to
 * DogHomeActivity. The type is read from one byte of the advertised manufacturer data. It is
 * accepted only when one of the advertised service UUIDs belongs to that type's set.
 */
package tordevik.com.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice.DEV_TYPE;
import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.activities.DogHomeActivity;
import tordevik.com.android.interfaces.ScannerFragment;
import tordevik.com.android.utils.ByteUtils;

import java.util.List;

public class TordeVikScanCallback extends ScanCallback {
    private static final String TAG = "TordeVikScanCallback";
    private Context context;
    private ScannerFragment fragment;
    private DogHomeActivity home;

    /**
     * Leaves fragment null, so onScanResult always falls through to home.
     */
    public TordeVikScanCallback(DogHomeActivity activity, Context context) {
        this.home = activity;
        this.context = context;
    }

    /**
     * Leaves home null; the fragment is checked first in onScanResult.
     */
    public TordeVikScanCallback(ScannerFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        BluetoothDevice device = result.getDevice();
        DEV_TYPE devicetype = isDeviceOfInterest(device, result);
        if (devicetype == DEV_TYPE.DEV_TYPE_UNKNOWN) {
            return;
        }
        if (fragment != null) {
            fragment.onDeviceFound(device, devicetype);
            return;
        }
        home.onDeviceFound(device, devicetype);
    }

    /* Matches the device type from the manufacturer data against the advertised service UUIDs. */
    public DEV_TYPE isDeviceOfInterest(BluetoothDevice device, ScanResult result) {
        if (device == null) {
            return DEV_TYPE.DEV_TYPE_UNKNOWN;
        }
        logi("Scanned device:" + device.getAddress());
        ScanRecord scanRecord = result.getScanRecord();
        // A null result means no usable manufacturer data, and the device is rejected.
        byte[] data = ByteUtils.getManufacturerData(scanRecord.getBytes(), 13);
        if (data == null) {
            return DEV_TYPE.DEV_TYPE_UNKNOWN;
        }
        // Reads index 10 as unsigned so bytes above 127 still map to a type; a null from fromInt
        // means the value is unrecognised.
        DEV_TYPE dev_type = DEV_TYPE.fromInt(ByteUtils.toUnsignedByte(data[10]));
        if (dev_type == null) {
            return DEV_TYPE.DEV_TYPE_UNKNOWN;
        }
        boolean isOfInterest = false;
        // Null when no service UUIDs are advertised, which leads to rejection.
        List<ParcelUuid> uuids = scanRecord.getServiceUuids();
        if (uuids != null) {
            for (ParcelUuid uuid : uuids) {
                String uuid_str = uuid.getUuid().toString();
                // TORDEVIK_1 has its own UUID pair, while TORDEVIK_2, GPS and V4 share another pair.
                // For example, a TORDEVIK_2 type advertising the 0000fe59 UUID is returned, while
                // that UUID with TORDEVIK_1 is skipped.
                if ((uuid_str.equals("6f66576f-6f66-576f-6b21-617274424669") && dev_type == DEV_TYPE.DEV_TYPE_TORDEVIK_1)
                        || uuid_str.equals("0000ffa0-0000-1000-8000-00805f9b34fb") && dev_type == DEV_TYPE.DEV_TYPE_TORDEVIK_1
                        || uuid_str.equals("46697442-6172-6b21-576f-6f66576f6f67") && dev_type == DEV_TYPE.DEV_TYPE_TORDEVIK_2
                        || uuid_str.equals("0000fe59-0000-1000-8000-00805f9b34fb") && dev_type == DEV_TYPE.DEV_TYPE_TORDEVIK_2
                        || uuid_str.equals("46697442-6172-6b21-576f-6f66576f6f67") && dev_type == DEV_TYPE.DEV_TYPE_TORDEVIK_GPS
                        || uuid_str.equals("0000fe59-0000-1000-8000-00805f9b34fb") && dev_type == DEV_TYPE.DEV_TYPE_TORDEVIK_GPS
                        || uuid_str.equals("46697442-6172-6b21-576f-6f66576f6f67") && dev_type == DEV_TYPE.DEV_TYPE_TORDEVIK_V4
                        || uuid_str.equals("0000fe59-0000-1000-8000-00805f9b34fb") && dev_type == DEV_TYPE.DEV_TYPE_TORDEVIK_V4) {
                    isOfInterest = true;
                }
                // Returns on the first match, so later UUIDs are never examined.
                if (isOfInterest) {
                    return dev_type;
                }
            }
        }
        return DEV_TYPE.DEV_TYPE_UNKNOWN;
    }

    /**
     * Logs to logcat and also appends the tag-prefixed line to the FileLog for the stored context.
     */
    private void logi(String msg) {
        Log.i(TAG, msg);
        FileLog.getInstance(context).appendLog(TAG + " " + msg);
    }
}
