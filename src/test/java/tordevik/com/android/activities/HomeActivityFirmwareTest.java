/*
 * Tests the firmware update that the dog's page runs for a v1 collar. open puts in place a collar
 * on a given version, its dog and a signed-in user, sets the current dog and opens HomeActivity;
 * pullDown then starts a refresh as the gesture would. One test answers the update prompt and
 * waits for the success dialog, a full upload bar and the new version. The other stores a CRC that
 * differs from the image's and checks that no prompt appears, no file is opened on the collar and
 * its version stays the same.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice.DEV_TYPE;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.services.SyncHost;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.stub.TrackerStub;

/** Older path: the app-wide sync (TordeVikComm) fetches the v1 image, checks its CRC and writes it to the collar. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.BlePhone.class)
public class HomeActivityFirmwareTest {

    private Application app;
    private BackendStub server;
    private TrackerStub tracker;
    private SwipeRefreshLayout refresh;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        TestSupport.bluetoothOn(app);
    }

    /** A v1 collar on that version, its dog's page open after the start. */
    private void open(String version) throws Exception {
        // The collar is announced before the backend entries and the start, so the sync after the
        // pull can find it.
        tracker = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_1, "C9:4E:92:39:CD:20").firmware(version).appear();
        String token = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        server.addDevice(tracker.bluetoothId(), "fitbarkv1");
        JSONObject dog = server.addDog(token, new JSONObject().put("name", "Rex").put("bluetooth_id", tracker.bluetoothId()));
        assertTrue(FirmwareJobs.start(token));
        // Marks the dog as current, by id and by slug, before HomeActivity is built.
        AppSharedPreferences.setCurrentDog(app, dog.getInt("id"));
        AppSharedPreferences.setCurrentDogSlug(app, dog.getString("slug"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        refresh = home.findViewById(R.id.swipe_refresh);
    }

    /** What the layout does when the user pulls the dog's page down and lets go. */
    private void pullDown() throws Exception {
        // Shown as refreshing first, as the layout is when it calls its listener, so isRefreshing
        // later tells whether the app has ended the refresh.
        refresh.setRefreshing(true);
        // The listener sits in a private field of SwipeRefreshLayout; if the library renames that
        // field, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void theCheckedImageIsWrittenToAnOldCollar() throws Exception {
        open("0.6.0");
        pullDown();
        String ask = app.getString(R.string.firmware_update_start_msg);
        // Up to 100 steps of 100 ms, or 10 s, for the prompt.
        for (int i = 0; i < 100 && FirmwareJobs.shown(ask) == null; i++)
            SyncHost.advance(100);
        ((AlertDialog) FirmwareJobs.shown(ask)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String done = app.getString(R.string.firmware_update_success_msg);
        // Up to 300 steps, or 30 s, for the written image to be reported.
        for (int i = 0; i < 300 && FirmwareJobs.shown(done) == null; i++)
            SyncHost.advance(100);
        assertTrue(FirmwareJobs.shown(done) != null);
        ProgressDialog upload = null;
        // The last ProgressDialog shown is kept; if none was shown, upload stays null and
        // getProgress throws.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog)
                upload = (ProgressDialog) d;
        assertEquals(100, upload.getProgress());
        // 0.7.2 is the version the collar reports after the write.
        assertEquals("0.7.2", tracker.firmware());
    }

    @Test
    public void anImageWhoseCrcDoesNotMatchIsNotOffered() throws Exception {
        open("0.5.1");
        // the list the app holds names another CRC than the image's
        AppSharedPreferences.setFirmwareCrc(app, "0x1234");
        pullDown();
        // Up to 20 s for the app to end the refresh.
        for (int i = 0; i < 200 && refresh.isRefreshing(); i++)
            SyncHost.advance(100);
        assertFalse(refresh.isRefreshing());
        // Two more seconds, so a late prompt would have time to show.
        SyncHost.advance(2000);
        assertNull(FirmwareJobs.shown(app.getString(R.string.firmware_update_start_msg)));
        // The collar logged no file-open request, so no transfer began.
        assertFalse(tracker.requests().contains("ACP_PKT_FILE_OPEN_RQST"));
        assertEquals("0.5.1", tracker.firmware());
    }
}
