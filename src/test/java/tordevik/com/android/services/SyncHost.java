package tordevik.com.android.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import tordevik.com.android.TestSupport;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;

/**
 * What the sync tests need of the Android host beyond Robolectric: time passing on the main looper's
 * clock while the app's threads run, the services the app starts, and the work it enqueues run
 * as WorkManager would run it (Robolectric leaves it enqueued).
 */
public final class SyncHost {

    private SyncHost() {
    }

    /** Lets millis of the main looper's clock pass in steps, each with a quarter of its time for the app's threads. */
    public static void advance(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    /** Lets the main looper's clock run (radio answers, the app's timers) until the condition holds. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 200) {
            advance(200);
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }

    /** Starts the service as the app last asked (startService/startForegroundService); null if it did not ask. */
    public static <T extends Service> T start(Class<T> service) {
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName()))
                last = intent;
        return last == null ? null : Robolectric.buildService(service, last).create().startCommand(0, 1).get();
    }

    /** Runs the enqueued work of the unique chain as WorkManager runs a worker: its class, its input. */
    public static void runWork(String uniqueName) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        WorkSpecDao dao = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao();
        Callable<List<WorkSpec>> enqueued = () -> {
            List<WorkSpec> list = new ArrayList<>();
            for (WorkSpec.IdAndState s : dao.getWorkSpecIdAndStatesForName(uniqueName))
                list.add(dao.getWorkSpec(s.id));
            return list;
        };
        List<WorkSpec> specs = executor.submit(enqueued).get();
        // WorkManager enqueues on its own thread
        for (int i = 0; i < 100 && specs.isEmpty(); i++) {
            Thread.sleep(20);
            specs = executor.submit(enqueued).get();
        }
        for (WorkSpec spec : specs) {
            WorkerParameters parameters = new WorkerParameters(UUID.fromString(spec.id), spec.input, Collections.emptyList(),
                    new WorkerParameters.RuntimeExtras(), 0, 0, executor, null, null, null, null);
            Worker worker = (Worker) Class.forName(spec.workerClassName).getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(app, parameters);
            worker.doWork();
        }
        executor.shutdown();
    }

    /** The day's hourly records as a chart reads them (Api.getActivitySeries, HOURLY), then the hour's points. */
    public static int hourPoints(String token, int dogId, long epochSecond) throws Exception {
        ZonedDateTime at = Instant.ofEpochSecond(epochSecond).atZone(ZoneId.systemDefault());
        String day = at.toLocalDate().toString();
        JSONObject[] reply = new JSONObject[1];
        Api.get(RuntimeEnvironment.getApplication()).getActivitySeries(token, dogId, day, day, "HOURLY", "SUM",
                new AsyncTaskCompleteListener() {
                    @Override
                    public void onTaskCompleted(int taskID, List listData) {
                        reply[0] = (JSONObject) ((ServiceResponse) listData.get(0)).get_extras();
                    }

                    @Override
                    public void onTaskError(int taskID, ServiceResponse serviceResponse) {
                        reply[0] = new JSONObject();
                    }
                }, 8);
        TestSupport.until(() -> reply[0] != null, 5000);
        JSONArray records = reply[0].getJSONObject("activity_series").getJSONArray("records");
        String hour = String.format("%s %02d:00:00", day, at.getHour());
        for (int i = 0; i < records.length(); i++)
            if (records.getJSONObject(i).getString("date").equals(hour))
                return records.getJSONObject(i).getInt("activity_value");
        return 0;
    }
}
