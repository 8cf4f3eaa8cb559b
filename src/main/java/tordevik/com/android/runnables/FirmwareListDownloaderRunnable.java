/*
 * Fetches the firmware version lists for four hardware generations and caches the latest entry of
 * each in the app's shared preferences. run fires four requests through Api that all report to one
 * listener, each tagged with its own request code. The listener picks the entry flagged is_latest
 * and uses the request code to choose which preference setters receive the version and the raw
 * list. Nothing is requested when the network is down, and failures are only logged.
 */
package tordevik.com.android.runnables;

import android.content.Context;
import android.util.Log;

import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirmwareListDownloaderRunnable implements Runnable {

    private static String TAG = "FirmwareListDownloader";

    private Context context;

    public FirmwareListDownloaderRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        if (!Utils.isNetworkAvailable(context)) {
            logi("Network not available");
            return;
        }
        logi("Run requests");
        // The codes 64, 77, 96 and 114 are matched again in both listener callbacks, so a new
        // hardware list needs its code in all three places.
        Api.get(context).getFirmwareVersionList(firmwareDownloaderAsyncTask, 64);
        Api.get(context).getFirmwareV2VersionList(firmwareDownloaderAsyncTask, 77);
        Api.get(context).getFirmwareVGPSVersionList(firmwareDownloaderAsyncTask, 96);
        Api.get(context).getFirmwareV4VersionList(firmwareDownloaderAsyncTask, 114);
    }

    /**
     * Initialized when the object is built, so it already exists when run passes it to the
     * requests.
     */
    private AsyncTaskCompleteListener firmwareDownloaderAsyncTask = new AsyncTaskCompleteListener() {
        @Override
        public void onTaskCompleted(int requestCode, List result) {

            // Only the first result element is read, and its extras are expected to be a
            // JSONObject holding a fw_list array.
            ServiceResponse response = (ServiceResponse) result.get(0);
            JSONObject fw_list = (JSONObject) response.get_extras();
            JSONObject latestFw = getLatestFwFromList(fw_list);
            if (latestFw != null) {
                String version = "";
                String crc = "";
                try {
                    version = latestFw.getString("version");
                    crc = latestFw.getString("crc");
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                logi("Latest fw:" + version + " crc:" + crc);
                // Only the v1 list also stores a crc; for the other codes the crc is read but only
                // logged. An unknown code stores nothing.
                switch (requestCode) {
                    case 64: {
                        logi("Got firmware info for hardware v1");
                        AppSharedPreferences.setFirmware(context, version);
                        AppSharedPreferences.setFirmwareCrc(context, crc);
                        AppSharedPreferences.setFWList(context, fw_list.toString());
                        break;
                    }
                    case 77: {
                        logi("Got firmware info for hardware v2");
                        AppSharedPreferences.setFirmwareV2(context, version);
                        AppSharedPreferences.setFWV2List(context, fw_list.toString());
                        break;
                    }
                    case 96: {
                        logi("Got firmware info for hardware v3");
                        AppSharedPreferences.setFirmwareVGPS(context, version);
                        AppSharedPreferences.setFWVGPSList(context, fw_list.toString());
                        break;
                    }
                    case 114: {
                        logi("Got firmware info for hardware v4");
                        AppSharedPreferences.setFirmwareV4(context, version);
                        AppSharedPreferences.setFWV4List(context, fw_list.toString());
                        break;
                    }
                }
            } else {
                logi("Latest fw not found from list:" + fw_list.toString());
            }
        }

        @Override
        public void onTaskError(int requestCode, ServiceResponse result) {
            switch (requestCode) {
                case 64: {
                    logi("Error retrieving fw list v1");
                    break;
                }
                case 77: {
                    logi("Error retrieving fw list v2");
                    break;
                }
                case 96: {
                    logi("Error retrieving fw list vgps");
                    break;
                }
                case 114: {
                    logi("Error retrieving fw list v4");
                    break;
                }
            }
        }
    };

    /**
     * Returns the first element of fw_list whose is_latest is true, e.g. for
     * [{is_latest:false},{is_latest:true,...}] it returns the second. It returns null when no
     * entry is flagged, and also when the array is missing or an entry before the match lacks
     * is_latest, since the exception ends the scan.
     */
    private JSONObject getLatestFwFromList(JSONObject fw_list) {
        try {
            JSONArray fwList = fw_list.getJSONArray("fw_list");
            for (int i = 0; i < fwList.length(); i++) {
                JSONObject currFirmware = fwList.getJSONObject(i);
                boolean isLatest = currFirmware.getBoolean("is_latest");
                if (isLatest) {
                    return currFirmware;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void logi(String msg) {
        FileLog.getInstance(context).appendLog(TAG + " " + msg);
        Log.i(TAG, msg);
    }
}
