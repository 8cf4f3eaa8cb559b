/*
 * Makes two authorized GET requests to the Fitbit web API: one for the step counts of every day
 * from startDate to endDate, and one for the daily goal. It then turns each day's count into a
 * percentage of the goal, placed by its day offset in an array that covers the whole range. Both
 * requests go through get, which throws on any answer other than 200. Any failure there or in
 * parsing ends in onFitBitError with the exception's message instead of a response.
 */
package tordevik.com.android.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.tordevik.android.lib.ble.util.Streams;

import org.json.JSONArray;
import org.json.JSONObject;

import tordevik.com.android.common.Constants;
import tordevik.com.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reads the user's steps of a range of days and daily step goal from the Fitbit web API
 * (Constants.FITBIT_API_URL) with the user's Fitbit access token. The listener gets, on this
 * task's thread, each day's steps as a percentage of the goal, or the error.
 */
public class FitbitAsyncTask extends AsyncTask<Void, Void, Void> {

    public interface FitbitListener {
        void onFitBitError(String msg);

        void onFitBitResponse(int[] humanValues, int humanGoal);
    }

    private static final String TAG = FitbitAsyncTask.class.getSimpleName();
    private static final int DEFAULT_GOAL = 10000;

    private final String accessToken;
    private final String startDate;
    private final String endDate;
    private final FitbitListener listener;

    /**
     * @param startDate first day, yyyy-MM-dd
     * @param endDate   last day, yyyy-MM-dd
     */
    public FitbitAsyncTask(String accessToken, String startDate, String endDate, FitbitListener listener) {
        this.accessToken = accessToken;
        this.startDate = startDate;
        this.endDate = endDate;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            JSONArray steps = get("1/user/-/activities/steps/date/" + startDate + "/" + endDate + ".json")
                    .getJSONArray("activities-steps");
            // A missing or zero goal falls back to DEFAULT_GOAL, which also keeps the division
            // below from being by zero.
            int goal = get("1/user/-/activities/goals/daily.json").getJSONObject("goals").optInt("steps", 0);
            if (goal == 0)
                goal = DEFAULT_GOAL;

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // One slot per day of the range, both ends included; days absent from the answer stay
            // 0.
            int[] values = new int[Utils.getDatesDiff(startDate, endDate, format) + 1];
            for (int i = 0; i < steps.length(); i++) {
                JSONObject day = steps.getJSONObject(i);
                int index = Utils.getDatesDiff(startDate, day.getString("dateTime"), format);
                // Entries whose date falls outside the range are dropped. Example: 7,500 steps
                // against a goal of 10,000 gives (int)(7500 * 100f / 10000) = 75.
                if (index >= 0 && index < values.length)
                    values[index] = (int) (day.getInt("value") * 100f / goal);
            }
            listener.onFitBitResponse(values, goal);
        } catch (Exception e) {
            Log.e(TAG, "Fitbit steps", e);
            listener.onFitBitError(e.getMessage());
        }
        return null;
    }

    private JSONObject get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.FITBIT_API_URL + path).openConnection();
        try {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            int code = connection.getResponseCode();
            // A 401 gets its own message, telling the user to reconnect Fitbit.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
                throw new IOException("The Fitbit authorization has expired. Please connect Fitbit again from the Human Activity Monitor page.");
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("Fitbit answered " + code);
            return new JSONObject(Streams.copyAndClose(connection.getInputStream(), new ByteArrayOutputStream()).toString("UTF-8"));
        } finally {
            // Runs on success and on every throw above, so the connection is released either way.
            connection.disconnect();
        }
    }
}
