/*
 * Tests the sync that starts when the dog's page is pulled down with a v1 collar. addRex registers
 * the collar and the dog, signs in, waits for the cached dog list and marks the dog current.
 * pullToRefresh opens HomeActivity and fires the refresh listener. The first test records each
 * sync text shown while the refresh runs, then starts the upload service and waits for the backend
 * to hold the collar's hour. The second test stores a target version and a CRC for the collar's
 * firmware check, then waits for the collar to be asked its version and then disconnected.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice.DEV_TYPE;
import com.tordevik.android.lib.svc.FileSendService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.services.SyncHost;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.stub.TrackerStub;
import tordevik.com.android.utils.CacheFileUtils;

/** Older path: the dog's page (HomeActivity) pulled down syncs its v1 collar through the app-wide TordeVikComm. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.BlePhone.class)
public class HomeActivitySyncTest {

    private Application app;
    private BackendStub server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        TestSupport.bluetoothOn(app);
    }

    @Test
    public void pullToRefreshSyncsTheCollarAndTheHoursReachTheServer() throws Exception {
        // The hour three hours back, in epoch seconds and floored to a whole hour: at 40,000 s,
        // 40000 / 3600 = 11, times 3600 is 39,600, less 10,800 gives 28,800.
        long hour = System.currentTimeMillis() / 1000 / 3600 * 3600 - 3 * 3600;
        TrackerStub tracker = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_1, "C9:4E:92:39:CD:20").battery(77);
        // Minute data is added under that hour before the collar appears.
        tracker.addMinutes(hour, 4, 5, 6).appear();
        String token = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        JSONObject dog = addRex(tracker, token);
        HomeActivity home = pullToRefresh();
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipe_refresh);
        TextView syncText = home.findViewById(R.id.sync_tv);
        List<String> shown = new ArrayList<>();
        // Up to 100 steps of 100 ms, or 10 s; each distinct text is kept once, in the order it
        // first showed.
        for (int i = 0; i < 100 && refresh.isRefreshing(); i++) {
            SyncHost.advance(100);
            if (!shown.contains(syncText.getText().toString()))
                shown.add(syncText.getText().toString());
        }
        // The list goes into the failure message, so a miss shows what was displayed instead.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Looking for Rex's collar…", "Rex is here! Connecting...")));
        assertFalse(refresh.isRefreshing());
        assertEquals("", syncText.getText().toString());
        // Nothing is left on the collar once the sync has read it.
        assertEquals(0, tracker.unsentHours());

        // the sync's end starts the upload of what it stored
        assertTrue(SyncHost.start(FileSendService.class) != null);
        assertTrue(TestSupport.until(() -> {
            try {
                // 15 is the sum of the 4, 5 and 6 added to the collar for that hour; a failed
                // query counts as not yet, and the wait goes on for up to 10 s.
                return SyncHost.hourPoints(token, dog.getInt("id"), hour) == 15;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }

    /** A v1 collar on 0.6.0 whose new firmware does not check out is let go instead of being held connected. */
    @Test
    public void aV1CollarOn060WhoseFirmwareDoesNotCheckOutIsLetGo() throws Exception {
        TrackerStub tracker = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_1, "C9:4E:92:39:CD:20").firmware("0.6.0");
        tracker.appear();
        JSONObject dog = addRex(tracker, server.addUser("ann@example.com", "secret1", "Ann", "Lee"));
        // The dog's target version and a CRC are stored so the app's firmware check has values to
        // compare.
        AppSharedPreferences.setFirmware(app, dog.getString("target_firmware_version"));
        AppSharedPreferences.setFirmwareCrc(app, "0x1234");
        pullToRefresh();
        // Up to 20 s for the collar to be asked its version; it is still connected at that point.
        assertTrue(SyncHost.waitFor(() -> tracker.requests().contains("ACP_PKT_FW_VER_RQST"), 20000));
        assertTrue(tracker.isConnected());
        // Then up to 12 s more for the link to close.
        assertTrue("the link stays open", SyncHost.waitFor(() -> !tracker.isConnected(), 12000));
    }

    /** Ann's dog Rex wears the tracker; she is signed in and her pack is loaded. */
    private JSONObject addRex(TrackerStub tracker, String token) throws Exception {
        server.addDevice(tracker.bluetoothId(), "fitbarkv1");
        JSONObject dog = server.addDog(token, new JSONObject().put("name", "Rex").put("bluetooth_id", tracker.bluetoothId()));
        TestSupport.signIn(token);
        DataManager.getInstance(app).fetchUserDashboard(false);
        // Waits up to 5 s for the fetched dashboard to fill the cached dog list.
        assertTrue(TestSupport.until(() -> !CacheFileUtils.getUserDogsBleList(app).isEmpty(), 5000));
        // as the pack list's row does before it opens the dog
        AppSharedPreferences.setCurrentDog(app, dog.getInt("id"));
        AppSharedPreferences.setCurrentDogSlug(app, dog.getString("slug"));
        return dog;
    }

    /** Opens the home screen and does what the layout does when the user pulls the dog's page down and lets go. */
    private HomeActivity pullToRefresh() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipe_refresh);
        refresh.setRefreshing(true);
        // The refresh listener is read from SwipeRefreshLayout's private field because no touch
        // gesture is played; setRefreshing(true) before it lets the tests poll isRefreshing for
        // the end.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        return home;
    }
}
