package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.RuntimeEnvironment;

import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.services.SyncHost;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.stub.TrackerStub;
import tordevik.com.android.utils.CacheFileUtils;

/**
 * While a dog's page is open, its collar is found and synced by the service of its kind
 * (TordeVikV2BleService or TordeVikV1BleService), and the minutes reach the server over SQS.
 */
@RunWith(RobolectricTestRunner.class)
public class DogHomeActivitySyncTest {

    private Application app;
    private BackendStub server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        TestSupport.bluetoothOn(app, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void theOpenPageSyncsItsV2Collar() throws Exception {
        TrackerStub tracker = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_2, "9C:BB:1C:78:32:E1");
        long hour = syncOnTheDogsPage(tracker, "fitbarkv2");
        assertEquals(hour, (long) tracker.acknowledgedHours().get(0));
    }

    @Test
    public void theOpenPageSyncsItsV1Collar() throws Exception {
        TrackerStub tracker = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_1, "98:C2:A1:39:CD:20");
        syncOnTheDogsPage(tracker, "fitbarkv1");
        assertEquals(0, tracker.unsentHours());
    }

    /** A v1 collar on 0.6.0 whose new firmware does not check out is let go instead of being held connected. */
    @Test
    public void aV1CollarOn060WhoseFirmwareDoesNotCheckOutIsLetGo() throws Exception {
        TrackerStub tracker = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_1, "98:C2:A1:39:CD:20");
        openTheDogsPage(tracker, "fitbarkv1", server.addUser("ann@example.com", "secret1", "Ann", "Lee"), "0.6.0");
        AppSharedPreferences.setFirmwareCrc(app, "0x1234");
        assertTrue(SyncHost.waitFor(() -> tracker.requests().contains("ACP_PKT_FW_VER_RQST"), 20000));
        assertTrue(tracker.isConnected());
        assertTrue("the link stays open", SyncHost.waitFor(() -> !tracker.isConnected(), 12000));
    }

    /** Opens the dog's page with the collar in range; the chart then shows the collar's minutes. Returns their hour. */
    private long syncOnTheDogsPage(TrackerStub tracker, String hardware) throws Exception {
        long minute = System.currentTimeMillis() / 1000 / 3600 * 3600 - 7200 + 300;
        String token = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        tracker.addMinutes(minute, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        JSONObject dog = openTheDogsPage(tracker, hardware, token, null);
        // the page scans and binds the service, which connects and fetches; the upload follows the fetch
        assertTrue(TestSupport.until(() -> {
            try {
                SyncHost.advance(250);
                return SyncHost.hourPoints(token, dog.getInt("id"), minute) == 75;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        return minute / 3600 * 3600;
    }

    /** Opens the dog's page with the collar, on the given firmware or else the dog's target, in range. Returns the dog. */
    private JSONObject openTheDogsPage(TrackerStub tracker, String hardware, String token, String firmware) throws Exception {
        server.addDevice(tracker.bluetoothId(), hardware);
        JSONObject dog = server.addDog(token, new JSONObject().put("name", "Rex").put("bluetooth_id", tracker.bluetoothId()));
        tracker.firmware(firmware != null ? firmware : dog.getString("target_firmware_version")).appear();
        // an earlier session on this phone ended with a log-out, which leaves the install's SQS account
        AppSharedPreferences.clearData(app);
        TestSupport.signIn(token);
        DataManager.getInstance(app).fetchUserDashboard(false);
        assertTrue(TestSupport.until(() -> !CacheFileUtils.getUserDogsBleList(app).isEmpty(), 5000));

        // as the leader board's card opens the dog
        AppSharedPreferences.setCurrentDogSlug(app, dog.getString("slug"));
        Robolectric.buildActivity(DogHomeActivity.class,
                new Intent(app, DogHomeActivity.class).putExtra("dog_slug", dog.getString("slug"))).setup();
        return dog;
    }
}
