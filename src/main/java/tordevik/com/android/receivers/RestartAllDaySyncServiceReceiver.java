/*
 * On any broadcast, waits five seconds and then asks AllDaySyncUtils to start the sync service,
 * logging to both the file log and logcat.
 */
package tordevik.com.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.utils.AllDaySyncUtils;

public class RestartAllDaySyncServiceReceiver extends BroadcastReceiver {
    public static final String TAG = "RestartAllDaySync";

    @Override
    public void onReceive(Context context, Intent intent) {
        logi(context, "onReceive()");
        int delay_ms = 5 * 1000;
        // A no-argument Handler binds to the calling thread's looper, which is the main thread in
        // onReceive, so the start runs there 5 * 1000 = 5000 ms later.
        new Handler().postDelayed(() -> {
            AllDaySyncUtils.startServiceAsync(context, TAG);
        }, delay_ms);
    }

    private void logi(Context context, String msg) {
        FileLog.getInstance(context).appendLog(TAG + " " + msg);
        Log.i(TAG, msg);
    }
}
