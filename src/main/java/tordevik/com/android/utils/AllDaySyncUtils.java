/*
 * Starts and stops AllDaySyncService through WorkManager instead of directly. The public start and
 * stop calls enqueue a one-shot worker on a single unique chain, and schedulePeriodic adds a
 * 15-minute periodic job that runs the same worker. The worker reads its boolean input and then
 * either stops the service unconditionally or starts it. A start happens only when location
 * permissions, the background-sync preference, a stored access token and the app being in the
 * background all hold. Every step is written both to the file log and to logcat.
 */
package tordevik.com.android.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.services.alldaysync.AllDaySyncService;

import java.util.concurrent.TimeUnit;

public class AllDaySyncUtils {

    public static final String TAG = "AllDaySyncUtils";

    /**
     * Input-data key that carries the start (true) or stop (false) choice to the worker.
     */
    private static final String OPT_START_STOP = "startOrStopBool";

    private static boolean isUserLogged(Context context) {
        return !AppSharedPreferences.getAccessToken(context).isEmpty();
    }

    private static boolean checkUserLocationPermissions(Context context) {
        // Before Android M, permissions are granted at install time, so the check passes; from M
        // on, both coarse and fine location must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * All four conditions must hold, so a visible app blocks a start even when everything else
     * allows it.
     */
    private static boolean canStartAllDaySyncService(Context context) {
        return checkUserLocationPermissions(context)
                && AppSharedPreferences.isBackgroundSyncOn(context)
                && isUserLogged(context) &&
                !FBApplication.isAppVisible();
    }

    private static void startAllDaySyncService(Context context, String activityName) {
        logi(context, activityName, "Start AllDaySync Service");
        try {
            Intent serviceIntent = new Intent(context, AllDaySyncService.class);
            // From Android O a service start from the background must use startForegroundService.
            // A launch failure is caught and only logged, so the worker still reports success.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception ex) {
            logi(context, activityName, "Failed to start service: " + ex.getMessage());
        }
    }

    private static void startService(Context context, String activityName) {
        if (canStartAllDaySyncService(context)) {
            startAllDaySyncService(context, activityName);
        } else {
            // Each condition is logged separately, so the reason a start was refused can be read
            // from the log.
            logi(context, activityName, "Cannot start AllDaySyncService"
                    + " - hasPermissions:" + checkUserLocationPermissions(context)
                    + " isAllDaySyncEnabled:" + AppSharedPreferences.isBackgroundSyncOn(context)
                    + " isUserLogged:" + isUserLogged(context)
                    + " appInBackground:" + !FBApplication.isAppVisible());
        }
    }

    private static void stopService(Context context, String activity) {
        logi(context, activity, "Stop AllDaySync Service");
        Intent serviceIntent = new Intent(context, AllDaySyncService.class);
        context.stopService(serviceIntent);
    }

    private static void logi(Context context, String tag, String msg) {
        FileLog.getInstance(context).appendLog(TAG + " " + tag + " " + msg);
        Log.i(TAG, tag + " " + msg);
    }

    public static void startServiceAsync(Context context, String tag) {
        logi(context, tag, "Starting all-day-sync async");
        startStopServiceAsync(context, true);
    }

    public static void stopServiceAsync(Context context, String tag) {
        logi(context, tag, "Stopping all-day-sync async");
        startStopServiceAsync(context, false);
    }

    public static class AllDaySyncUtilsWorker extends Worker {

        private final boolean toStart;

        public AllDaySyncUtilsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
            // Defaults to true when the key is absent, which is the case for the periodic request,
            // so periodic runs always try to start the service.
            this.toStart = workerParams.getInputData().getBoolean(OPT_START_STOP, true);
        }

        @NonNull
        @Override
        public Result doWork() {
            if (toStart) {
                startService(getApplicationContext(), "AllDaySyncUtils");
            } else {
                stopService(getApplicationContext(), "AllDaySyncUtils");
            }
            // Always returns success, whatever happened, so WorkManager never retries this work.
            return Result.success();
        }
    }

    private static void startStopServiceAsync(Context context, boolean start) {
        Data data = new Data.Builder()
                .putBoolean(OPT_START_STOP, start)
                .build();
        OneTimeWorkRequest syncWorkRequest =
                new OneTimeWorkRequest.Builder(AllDaySyncUtilsWorker.class)
                        .setInputData(data)
                        .build();

        // All start and stop requests share one unique chain with APPEND_OR_REPLACE, so they run
        // in the order they were issued. If the previous chain failed or was cancelled, a new
        // chain replaces it instead of appending to it.
        WorkManager
                .getInstance(context)
                .beginUniqueWork("BluetoothServiceBootstrap", ExistingWorkPolicy.APPEND_OR_REPLACE, syncWorkRequest)
                .enqueue();
    }

    public static void schedulePeriodic(Context context) {
        // Fifteen minutes is WorkManager's minimum period, and each run also waits for a connected
        // network.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                AllDaySyncUtilsWorker.class,
                15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        // KEEP leaves an already scheduled periodic job untouched, so calling this again does not
        // reset its timing.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "BluetoothServicePeriodic",
                ExistingPeriodicWorkPolicy.KEEP,
                request);
    }

}
