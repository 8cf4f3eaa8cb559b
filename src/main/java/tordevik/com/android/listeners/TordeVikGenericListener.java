/*
 * Single-method listener for connection and data events.
 */
package tordevik.com.android.listeners;

public interface TordeVikGenericListener {

    /**
     * The payload o is untyped, so its meaning and the cast it needs depend on the action passed
     * with it.
     */
    void onAction(TordeVikGenericListener.ACTION action, Object o);

    enum ACTION {
        BT_CONNECTED,
        BT_DISCONNECTED,
        NOTIFICATION_SUBSCRIBED,
        FW_VERSION_READ,
        SAFE_PLACE_BLOCK_UPDATED,
        CELLULAR_INFO_READ,
        WIFI_DETECTED,
        WIFIS_FETCHED,
        MINUTE_DATA_FETCHED,
        WIFI_VERIFIED
    }
}
