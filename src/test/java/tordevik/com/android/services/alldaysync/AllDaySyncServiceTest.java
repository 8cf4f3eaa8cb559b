/*
 * Runs the all-day sync service under Robolectric against a stub backend and stub trackers. setUp
 * gives each test a fresh app and backend handle, with Bluetooth on and both location permissions
 * granted. The first test seeds a user, a dog bound to one GPS tracker, and an unrelated tracker.
 * It then plays a boot through the receiver, the bootstrap work, the service start and simulated
 * time, and checks the server, both trackers and the dashboard cache. The second test checks that
 * the periodic work starts the service only once the home screen is stopped.
 */
package tordevik.com.android.services.alldaysync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice.DEV_TYPE;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import tordevik.com.android.TestSupport;
import tordevik.com.android.activities.HomeActivity;
import tordevik.com.android.activities.SplashActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.receivers.TordeVikBootReceiver;
import tordevik.com.android.services.SyncHost;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.stub.TrackerStub;
import tordevik.com.android.utils.AllDaySyncUtils;
import tordevik.com.android.utils.CacheFileUtils;

/** The all-day sync, started after a boot by its worker, syncs the user's collars in range and no others. */
@RunWith(RobolectricTestRunner.class)
public class AllDaySyncServiceTest {

    private Application app;
    private BackendStub server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        TestSupport.bluetoothOn(app, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void oneCycleSyncsTheUsersCollarAndLeavesOthersAlone() throws Exception {
        // Unix seconds for a point ten minutes into the hour that began two hours before the
        // current hour, so the tracker's data lies in a finished hour. Example: at 10:37:12 the
        // hour start is 10:00; minus 7200 s gives 08:00; plus 600 s gives 08:10.
        long minute = System.currentTimeMillis() / 1000 / 3600 * 3600 - 7200 + 600;
        TrackerStub rex = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_GPS, "C5:91:7F:78:F8:CE").battery(64).firmware("2.0.1")
                .cellular("356938035643809", "8944500102198304826");
        rex.addMinutes(minute, 10, 20, 30).appear();
        // Not bound to any dog or device on the server. The last two assertions require that it
        // gets no request and keeps its one stored hour unsent.
        TrackerStub neighbour = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_2, "0D:75:BD:DC:C5:F0");
        neighbour.addMinutes(minute, 99).appear();
        String token = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        server.addDevice(rex.bluetoothId(), "fitbarkv3");
        JSONObject dog = server.addDog(token, new JSONObject().put("name", "Rex").put("bluetooth_id", rex.bluetoothId()));
        TestSupport.signIn(token);
        AppSharedPreferences.setIsBackgroundSyncOn(app, true);
        DataManager.getInstance(app).fetchUserDashboard(false);
        // Waits up to 5000 ms for the dashboard fetch to fill the cached list of the user's collar
        // ids; on a timeout until gives false and the test fails.
        assertTrue(TestSupport.until(() -> !CacheFileUtils.getUserDogsBleList(app).isEmpty(), 5000));

        new TordeVikBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        SyncHost.runWork("BluetoothServiceBootstrap");
        AllDaySyncService service = SyncHost.start(AllDaySyncService.class);
        Intent opens = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        // the first round scans for 10 s, then syncs what it found: Rex's safe-place block first (the server's is
        // newer than the collar's), then the minutes
        SyncHost.advance(13000);
        // 13000 ms of simulated time cover the 10 s scan with 3 s to spare. After that, up to
        // 20000 ms are allowed for the tracker to acknowledge exactly one hour.
        assertTrue(SyncHost.waitFor(() -> rex.acknowledgedHours().size() == 1, 20000));
        SyncHost.advance(2000);

        // Polls for up to 10000 ms until the server holds 60 points for the dog in the hour of
        // minute. A JSON or backend exception counts as "not yet", so the polling goes on.
        assertTrue(TestSupport.until(() -> {
            try {
                return SyncHost.hourPoints(token, dog.getInt("id"), minute) == 60;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // The acknowledged hour is minute cut down to its hour start, in seconds: 08:10 gives
        // 08:00.
        assertEquals(Arrays.asList(minute / 3600 * 3600), rex.acknowledgedHours());
        // the GPS collar's cellular identity reached the server, and the dashboard brought it back
        assertTrue(TestSupport.until(() -> CacheFileUtils.getUserInfoJson(app).toString().contains("\"imei\":\"356938035643809\""), 5000));
        assertTrue(CacheFileUtils.getUserInfoJson(app).toString().contains("\"iccid\":\"8944500102198304826\""));
        assertEquals(Collections.emptyList(), neighbour.requests());
        assertEquals(1, neighbour.unsentHours());
    }

    @Test
    public void thePeriodicWorkStartsTheServiceOnlyWhileTheAppIsHidden() throws Exception {
        String token = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        JSONObject dog = server.addDog(token, new JSONObject().put("name", "Rex"));
        TestSupport.signIn(token);
        AppSharedPreferences.setIsBackgroundSyncOn(app, true);
        DataManager.getInstance(app).fetchUserDashboard(false);
        assertTrue(TestSupport.until(() -> CacheFileUtils.getUserInfoJson(app) != null, 5000));
        AppSharedPreferences.setCurrentDogSlug(app, dog.getString("slug"));
        // setup takes HomeActivity through create, start and resume, so the app is in the
        // foreground for the first periodic run.
        ActivityController<HomeActivity> page = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        AllDaySyncUtils.schedulePeriodic(app);

        // While the home screen is resumed, the periodic work must not start the service, so
        // SyncHost.start gives null.
        SyncHost.runWork("BluetoothServicePeriodic");
        assertNull(SyncHost.start(AllDaySyncService.class));
        // Pausing and stopping the only activity puts the app in the background; the same work,
        // run again, now starts the service.
        page.pause().stop();
        SyncHost.runWork("BluetoothServicePeriodic");
        assertNotNull(SyncHost.start(AllDaySyncService.class));
    }
}
