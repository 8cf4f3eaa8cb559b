/*
 * Reacts to the device boot broadcast by restarting all-day sync, but only when a user is logged
 * in and background sync is enabled in the app's shared preferences.
 */
package tordevik.com.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordevik.android.lib.ble.util.Logger;

import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.utils.AllDaySyncUtils;

public class TordeVikBootReceiver extends BroadcastReceiver {
    private static String TAG = "TordeVikBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action delivered to this receiver is ignored, so the checks below run only
        // after a boot.
        if (!intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            return;
        }
        logi(context, "Boot event received");
        String accessToken = AppSharedPreferences.getAccessToken(context);
        boolean isBackgroundSyncOn = AppSharedPreferences.isBackgroundSyncOn(context);
        // An empty access token is treated as no logged-in user.
        if (isBackgroundSyncOn && !accessToken.isEmpty()) {
            logi(context, "Logged user with AllDaySync enabled");
            AllDaySyncUtils.startServiceAsync(context, TAG);
        } else {
            logi(context, "No user logged or No Background sync enabled");
        }
    }

    private void logi(Context context, String msg) {
        Logger.getInstance(context).appendLog(TAG + " " + msg);
    }
}
