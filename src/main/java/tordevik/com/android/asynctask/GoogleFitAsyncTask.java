/*
 * Runs on a background thread with a GoogleApiClient the caller supplies. It builds a Google Fit
 * history request that aggregates step deltas into one-day buckets, from local midnight of the
 * start day up to now, waits for the answer, and turns each bucket into a JSON entry of its date
 * and summed steps. The array goes to the server through Api.setGoogleFitData with the stored
 * access token. The last-sync day is written only in that call's success callback, so a failed
 * post leaves the old start day for the next run. Read or build errors are only logged.
 */
package tordevik.com.android.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import org.json.JSONArray;
import org.json.JSONObject;

import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.utils.CacheFileUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Reads the user's daily step totals from Google Fit, from the day given (the last day synced,
 * yyyy-MM-dd) or else today, up to now, and posts them to the server as the user's external
 * service data ({date, steps} per day). Once the server has them, today is the last day synced.
 */
public class GoogleFitAsyncTask extends AsyncTask<String, Void, Void> {

    private static final String TAG = GoogleFitAsyncTask.class.getSimpleName();
    /**
     * Task id passed to Api and handed back in the listener callbacks.
     */
    private static final int REQUEST_GOOGLE_FIT_DATA = 1;

    private final GoogleApiClient mClient;
    /**
     * Parses the start-day parameter and also formats every date sent, so both use the same
     * yyyy-MM-dd form.
     */
    private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public GoogleFitAsyncTask(GoogleApiClient client) {
        mClient = client;
    }

    @Override
    protected Void doInBackground(String... params) {
        final Context context = FBApplication.get();
        try {
            Calendar start = Calendar.getInstance();
            // A null, empty or absent parameter leaves start at now, so only today is read.
            if (params.length > 0 && params[0] != null && !params[0].isEmpty())
                start.setTime(mFormat.parse(params[0]));
            // Moving to midnight makes the first bucket a whole day rather than only the rest of
            // it.
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            DataReadRequest request = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(start.getTimeInMillis(), System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                    .build();
            // Blocks this worker thread for up to one minute.
            DataReadResult result = Fitness.HistoryApi.readData(mClient, request).await(1, TimeUnit.MINUTES);

            JSONArray stepData = new JSONArray();
            for (Bucket bucket : result.getBuckets()) {
                int steps = 0;
                // A bucket's steps are the sum over all its data sets and points; a bucket with
                // none is posted as 0.
                for (DataSet dataSet : bucket.getDataSets()) {
                    for (DataPoint point : dataSet.getDataPoints()) {
                        steps += point.getValue(Field.FIELD_STEPS).asInt();
                    }
                }
                JSONObject day = new JSONObject();
                day.put("date", mFormat.format(new Date(bucket.getStartTime(TimeUnit.MILLISECONDS))));
                day.put("steps", steps);
                stepData.put(day);
            }

            // Taken before the post, so the day recorded is the day the data was read.
            final String today = mFormat.format(new Date());
            Api.get(context).setGoogleFitData(AppSharedPreferences.getAccessToken(context),
                    CacheFileUtils.getExternalServiceName(), stepData, new AsyncTaskCompleteListener() {
                        @Override
                        public void onTaskCompleted(int taskID, List listData) {
                            // Only here; on error the stored day stays, so the next run reads
                            // again from it.
                            AppSharedPreferences.setGoogleFitLastSync(context, today);
                        }

                        @Override
                        public void onTaskError(int taskID, ServiceResponse serviceResponse) {
                            Log.e(TAG, "Google Fit steps not stored: " + serviceResponse.get_message());
                        }
                    }, REQUEST_GOOGLE_FIT_DATA);
        } catch (Exception e) {
            Log.e(TAG, "Google Fit steps", e);
        }
        return null;
    }
}
