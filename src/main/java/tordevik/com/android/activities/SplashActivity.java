/*
 * The launcher. With no stored access token it opens LoginActivity. With one it sets the token
 * where its readers look, starts what the app keeps running (the firmware-list downloader, the
 * periodic all-day-sync job, the move of old external-storage data), fetches the user dashboard
 * through DataManager with the setup checks on, and routes: no dog opens AddDeviceActivity,
 * otherwise HomePackActivity. Problems ExceptionManager reports for that dashboard open
 * ExceptionActivity on top. Also the target of each sign-in, of the all-day-sync
 * notification, of push taps without a token and of re-entry after an accepted invitation.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.runnables.ExtStorageCleanerRunnable;
import tordevik.com.android.utils.AllDaySyncUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    static final String TAG = SplashActivity.class.getSimpleName();

    private static final String EXCEPTION_NOTIFICATION = "tordevik.com.android.EXCEPTION_NOTIFICATION";
    private static final String FETCH_USER_DASHBOARD_SUCCESS_NOTIFICATION = "tordevik.com.android.FETCH_USER_DASHBOARD_SUCCESS_NOTIFICATION";
    private static final String FETCH_USER_DASHBOARD_FAILURE_NOTIFICATION = "tordevik.com.android.FETCH_USER_DASHBOARD_FAILURE_NOTIFICATION";

    /**
     * Extras of the EXCEPTION_NOTIFICATION that came before the dashboard answer, if any.
     */
    private Bundle exceptions;
    private boolean receiverRegistered = false;

    private final BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (EXCEPTION_NOTIFICATION.equals(action)) {
                exceptions = intent.getExtras();
            } else if (FETCH_USER_DASHBOARD_SUCCESS_NOTIFICATION.equals(action)) {
                Class<?> next = HomePackActivity.class;
                try {
                    JSONObject response = new JSONObject(intent.getStringExtra("response"));
                    JSONArray relations = response.getJSONObject("user_dashboard").getJSONArray("relations");
                    if (relations.length() == 0) {
                        next = AddDeviceActivity.class;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                openNext(next);
            } else {
                Log.w(TAG, "User dashboard failed: " + intent.getStringExtra("message"));
                openNext(HomePackActivity.class);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        new Thread(new ExtStorageCleanerRunnable(getApplicationContext())).start();

        String accessToken = AppSharedPreferences.getAccessToken(this);
        if (accessToken == null || accessToken.equals("")) {
            AllDaySyncUtils.stopServiceAsync(getApplicationContext(), TAG);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        Constants.access_token = accessToken;

        // The service runs only while the app is in the background: stop it now, let the
        // periodic job start it again later.
        AllDaySyncUtils.stopServiceAsync(getApplicationContext(), TAG);
        AllDaySyncUtils.schedulePeriodic(getApplicationContext());

        IntentFilter filter = new IntentFilter();
        filter.addAction(EXCEPTION_NOTIFICATION);
        filter.addAction(FETCH_USER_DASHBOARD_SUCCESS_NOTIFICATION);
        filter.addAction(FETCH_USER_DASHBOARD_FAILURE_NOTIFICATION);
        LocalBroadcastManager.getInstance(this).registerReceiver(dashboardReceiver, filter);
        receiverRegistered = true;

        DataManager dataManager = DataManager.getInstance(getApplicationContext());
        dataManager.startFwListDownloader();
        dataManager.setApplication(getApplication()).fetchUserDashboard(true);
    }

    private void openNext(Class<?> next) {
        Intent i = new Intent(this, next);
        if (exceptions != null) {
            Intent exceptionIntent = new Intent(this, ExceptionActivity.class);
            exceptionIntent.putExtras(exceptions);
            startActivities(new Intent[]{i, exceptionIntent});
        } else {
            startActivity(i);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dashboardReceiver);
            receiverRegistered = false;
        }
    }
}
