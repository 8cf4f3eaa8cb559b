/*
 * Tracks connectivity as ONLINE or OFFLINE and rebroadcasts each change inside the app. The single
 * instance registers itself for connectivity-change broadcasts when first created. onReceive
 * re-reads the active network, stores the status on that instance and sends it locally under
 * "network_status".
 */
package tordevik.com.android.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tordevik.android.lib.ble.util.Logger;

public class NetworkManager extends BroadcastReceiver {
    private static String TAG = "NetworkManager";

    public enum NETWORK_STATUS {ONLINE,OFFLINE};

    private static NetworkManager INSTANCE = null;
    private Context context;
    /**
     * Last status stored by onReceive, null until the first broadcast arrives.
     * requestNetworkStatus neither reads nor updates it.
     */
    private NETWORK_STATUS status;

    private NetworkManager() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The status is stored on the shared instance, but the broadcast below reads this
        // receiver's own field. The two match when this receiver is the instance registered in the
        // constructor.
        if (!isOnline(context)) {
            logi(context,"onReceive() Network is OFFLINE");
            NetworkManager.getInstance(context).updateNetworkStatus(NETWORK_STATUS.OFFLINE);
        } else {
            logi(context,"onReceive() Network is ONLINE");
            NetworkManager.getInstance(context).updateNetworkStatus(NETWORK_STATUS.ONLINE);
        }

        Intent intent_ = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("network_status",this.status);
        intent_.putExtras(bundle);
        intent_.setAction("tordevik.com.android.NETWORK_STATUS_UPDATE_NOTIFICATION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent_);
    }
    /**
     * Registers with the context of the first getInstance call, and that registration lasts as
     * long as the shared instance.
     */
    private NetworkManager(Context context) {
        this.context = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(this, filter);
    }

    public static NetworkManager getInstance(Context context) {
        // to ensure only one instance is created
        if (INSTANCE == null) {
            INSTANCE = new NetworkManager(context);
        }
        return INSTANCE;
    }

    public NETWORK_STATUS requestNetworkStatus() {
        return isOnline(this.context) ? NETWORK_STATUS.ONLINE : NETWORK_STATUS.OFFLINE;
    }

    /**
     * Online only when an active network exists and reports connected. No active network, or a
     * NullPointerException from a missing service, counts as offline.
     */
    private boolean isOnline(Context context_) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
        return false;
    }

    public void updateNetworkStatus(NETWORK_STATUS status) {
        this.status = status;
    }

    private void logi(Context context,String str) {
        Logger.getInstance(context).appendLog(TAG+" "+str);
    }
}
