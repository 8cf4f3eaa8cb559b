package com.tordevik.android.lib.ble.bluetooth;

import com.tordevik.android.lib.ble.le50.ScanResult;

import java.util.Map;

public class DefaultBluetoothLeScanListener implements BluetoothLeScan.Listener {

    @Override
    public void onBleNotSupported() {

    }

    @Override
    public void onBluetoothNotSupported() {

    }

    @Override
    public void onBluetoothAdapterNotEnabled() {

    }

    @Override
    public void onScanStart() {

    }

    @Override
    public void onScanStop() {

    }

    @Override
    public void onScanResults(Map<String, ScanResult> scan_results) {

    }
}
