/*
 * Callbacks a BLE sync flow reports to: disconnection, end of data fetching with a safe-place
 * block number and device type, a firmware update request with its progress and failure, per-flow
 * operation timeouts, and sync status changes with a data progress value.
 */
package tordevik.com.android.listeners;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;

import tordevik.com.android.fragments.HomeMainFragment;
import tordevik.com.android.services.TordeVikV2BleService;

public interface TordeVikBleListener {

    void onDisconnected();

    void onFinishFetching(String safePlaceBlockNo, TordeVikDevice.DEV_TYPE type);

    void doFirmwareUpdate();

    void onOperationTimeout(TordeVikDevice.DEV_TYPE devType, String macAddress, TordeVikV2BleService.FLOW flow);

    void onFirmwareUpdateFailed();

    void sendFWUploadProgress(int percentProgress);

    void onStatusChanged(HomeMainFragment.SYNC_STATUS status, int dataProgress);
}
