/*
 * Callbacks for a GPS device session: connection state, safe-place count and save, write and
 * delete results, detected Wi-Fi networks, cellular info, and the end of Wi-Fi fetching.
 */
package tordevik.com.android.listeners;

import tordevik.com.android.models.WiFi;

public interface TordevikGPSListener {

    void onConnect();

    void onDisconnect();

    void onSafePlaceCount(int count);

    void onWifiDetected(WiFi wifi);

    void onCellularInfoRead(String networkType, String operator);

    void onFinishWifiFetching();

    void onSafePlaceSaved();

    void onSafePlaceWriteFail();

    void onSafePlaceDeleted();

}
