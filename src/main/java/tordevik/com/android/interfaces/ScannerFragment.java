/*
 * Receives each device found by a Bluetooth scan together with its TordeVik device type.
 */
package tordevik.com.android.interfaces;

import android.bluetooth.BluetoothDevice;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;

public interface ScannerFragment {
    void onDeviceFound(final BluetoothDevice device, final TordeVikDevice.DEV_TYPE devType);
}
