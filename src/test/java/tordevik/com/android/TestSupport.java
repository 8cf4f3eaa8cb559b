package tordevik.com.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.impl.WorkManagerImpl;

import com.facebook.FacebookSdk;

import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import tordevik.com.android.activities.SplashActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.db.AppDatabase;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.stub.BackendStub;

/** What the job tests share: a fresh app state and stand-in server per test, and waiting for the app's threads. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Clears the app's singletons, which outlive a test inside one Robolectric sandbox, starts the manifest's
     * content providers, then starts a fresh backend stand-in and provisions this install with its
     * credentials (SQS, Skyhook, payment processor).
     */
    public static BackendStub freshApp() throws Exception {
        AppSharedPreferences.sSharedPreferences = null;
        AppSharedPreferences.baseStationSharedPreferences = null;
        DataManager.INSTANCE = null;
        AppDatabase.INSTANCE = null;
        Constants.access_token = "";
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // WorkManager's instance holds the previous test's application, database and enqueued work
        for (String instance : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field workManager = WorkManagerImpl.class.getDeclaredField(instance);
            workManager.setAccessible(true);
            workManager.set(null, null);
        }
        // the DFU library's progress receiver is registered once, with the LocalBroadcastManager of its time
        Field dfu = DfuServiceListenerHelper.class.getDeclaredField("mProgressBroadcastReceiver");
        dfu.setAccessible(true);
        dfu.set(null, null);
        startProviders();
        BackendStub stub = BackendStub.start();
        BackendStub.provision(RuntimeEnvironment.getApplication());
        return stub;
    }

    /**
     * Starts the manifest's content providers, as Android does when it starts the app's process and Robolectric
     * does not: the Facebook SDK initialises itself in its FacebookInitProvider (FirmwareUpdateFragment reads
     * FacebookSdk.getApplicationContext()). What the providers keep in statics, which outlive a test like the app's
     * singletons, is cleared first (the SDK's "initialised" flag, FileProvider's paths), so that they take this
     * test's application and its directories.
     */
    private static void startProviders() throws Exception {
        Field initialized = FacebookSdk.class.getDeclaredField("sdkInitialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** The app on a phone with Bluetooth LE, as FBApplication finds it when it starts. */
    public static class BlePhone extends FBApplication {
        @Override
        public void onCreate() {
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            super.onCreate();
        }
    }

    /** Grants the app Bluetooth scan and connect, and the other permissions given, and turns Bluetooth on. */
    public static void bluetoothOn(Application app, String... morePermissions) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app).grantPermissions(morePermissions);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    public interface Call { void run(AsyncTaskCompleteListener l); }

    /** Runs one call of the app's Api and returns its answer, which must be a success. */
    public static JSONObject call(Call c) throws Exception {
        JSONObject[] out = {null};
        c.run(new AsyncTaskCompleteListener() {
            public void onTaskCompleted(int code, List result) { out[0] = (JSONObject) ((ServiceResponse) result.get(0)).get_extras(); }
            public void onTaskError(int code, ServiceResponse e) { throw new AssertionError(String.valueOf(e.get_extras())); }
        });
        assertTrue(until(() -> out[0] != null, 5000));
        return out[0];
    }

    /** The text of a TextView on the screen, or null when the screen has no such view. */
    public static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** Signs the install in as a user of the stand-in, as a sign-in would store the token. */
    public static void signIn(String token) {
        AppSharedPreferences.setAccessToken(RuntimeEnvironment.getApplication(), token);
    }

    /** Runs the main looper for a while, so that replies from the app's network threads are delivered. */
    public static void pump(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the activity starts another one, or the time is up (then null). */
    public static Intent nextStarted(Activity activity, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Starts SplashActivity with the intent a sign-in sent it, and returns the screen it opens. */
    public static Intent throughSplash(Intent splash) throws InterruptedException {
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        return nextStarted(Robolectric.buildActivity(SplashActivity.class, splash).setup().get(), 10000);
    }

    /** Runs the main looper until the condition holds, or the time is up; returns whether it held. */
    public static boolean until(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
