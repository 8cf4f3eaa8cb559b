/*
 * Zips the log files, wraps the zip as Base64 in a JSON body and posts it to the debug_log
 * endpoint with the access token as a bearer header. It returns the HTTP status, or -1 when there
 * is no zip or anything throws. onPostExecute only logs that number on the main thread.
 */
package tordevik.com.android.asynctask;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.tordevik.android.lib.ble.util.Streams;

import org.json.JSONObject;

import tordevik.com.android.common.Constants;
import tordevik.com.android.utils.ZipCompressor;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the zipped log files to the server when the dashboard asks for them
 * (debug_log_required): POST api/debug_log {"debug_log":{"file_name", "data": Base64 of the zip}}.
 */
public class UploadLogAsyncTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = UploadLogAsyncTask.class.getSimpleName();

    private final String accessToken;

    public UploadLogAsyncTask(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            File zip = new ZipCompressor().zip();
            if (zip == null)
                return -1;

            JSONObject log = new JSONObject();
            log.put("file_name", zip.getName());
            // NO_WRAP keeps the Base64 text free of line breaks.
            log.put("data", Base64.encodeToString(Streams.read(zip), Base64.NO_WRAP));
            JSONObject body = new JSONObject();
            body.put("debug_log", log);

            HttpURLConnection connection = (HttpURLConnection) new URL(Constants.BASE_API_URL + "debug_log").openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                // The body stream is closed before the status is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
                return connection.getResponseCode();
            } finally {
                // Releases the connection on success and on failure alike; the catch below still
                // turns a failure into -1.
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "Log upload failed", e);
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer code) {
        Log.i(TAG, "Log upload answered " + code);
    }
}
