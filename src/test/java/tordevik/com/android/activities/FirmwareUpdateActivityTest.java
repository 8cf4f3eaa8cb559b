/*
 * Drives the firmware screen end to end under Robolectric. The backend holds a user, a registered
 * collar and a dog wearing it, and the collar appears on an old version. FirmwareJobs.start caches
 * the dog list and the firmware list before the screen is built. Simulated time is then advanced
 * in fixed steps until the title changes, the user's clicks go through the dialogs, and runDfu
 * plays the service starts a DFU needs. The test then checks both DFU targets, the notification's
 * screen, the collar's new version and the title after the recheck.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice.DEV_TYPE;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.services.SyncHost;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.stub.TrackerStub;
import tordevik.com.android.utils.Utils;

/** Newer path: the firmware screen finds the dog's collar on an old version and updates it by Nordic DFU. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateActivityTest {

    private Application app;
    private BackendStub server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        TestSupport.bluetoothOn(app);
    }

    @Test
    public void anOldCollarIsFoundAndUpdated() throws Exception {
        TrackerStub tracker = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_2, "E8:31:CD:4A:90:17").firmware("2.0.4");
        String token = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        server.addDevice(tracker.bluetoothId(), "fitbarkv2");
        JSONObject dog = server.addDog(token, new JSONObject().put("name", "Rex").put("bluetooth_id", tracker.bluetoothId()));
        tracker.appear();
        // Waits up to 5 s for the cached dog list and the stored FWV4List entry; the screen is
        // built only once both are in.
        assertTrue(FirmwareJobs.start(token));

        FirmwareUpdateActivity screen = Robolectric.buildActivity(FirmwareUpdateActivity.class, new Intent(app, FirmwareUpdateActivity.class)
                .putExtra("dog", Utils.getDogObject(app, dog.getString("slug")))).setup().get();
        // At most 40 steps of 250 ms, or 10 s of simulated time, for the check to name the collar
        // as outdated; the assertion after the loop reports the last title if that never happens.
        for (int i = 0; i < 40 && !title(screen).equals("Rex's collar needs a firmware update"); i++)
            SyncHost.advance(250);
        assertEquals("Rex's collar needs a firmware update", title(screen));

        // Next opens the update page, Next there asks, OK downloads the package and starts the DFU
        screen.findViewById(R.id.next).performClick();
        TestSupport.pump(100);
        // The first Next must have put the first update page in place before the second Next is
        // clicked.
        assertNotNull(screen.findViewById(R.id.fw_update_step_1));
        screen.findViewById(R.id.next).performClick();
        TestSupport.pump(100);
        ((AlertDialog) FirmwareJobs.shown(app.getString(R.string.firmware_update_start_msg))).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the collar jumps to its bootloader (its address + 1), which takes the image; it restarts on the new version
        String done = app.getString(R.string.firmware_update_success_msg);
        // Up to 300 steps of 100 ms, or 30 s, for the success dialog; runDfu starts one DfuService
        // for each start request it sees.
        assertTrue(FirmwareJobs.runDfu(() -> FirmwareJobs.shown(done) != null, 300));
        // Two starts in order: the app's, for the collar, then the one made after the jump, for
        // the bootloader.
        assertEquals(Arrays.asList("E8:31:CD:4A:90:17", "E8:31:CD:4A:90:18"), FirmwareJobs.dfuStarts());
        // Holds the screen named by the last foreground notification runDfu saw.
        assertEquals(HomePackActivity.class.getName(), FirmwareJobs.notificationTarget);
        // The collar now reports the version the backend set as the dog's target.
        assertEquals(dog.getString("target_firmware_version"), tracker.firmware());

        // OK goes back to the check, which reads the new version from the collar
        ((AlertDialog) FirmwareJobs.shown(done)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Another 10 s at most, in 250 ms steps, for the recheck to read the new version.
        for (int i = 0; i < 40 && !title(screen).equals("Rex's collar is up to date"); i++)
            SyncHost.advance(250);
        assertEquals("Rex's collar is up to date", title(screen));
    }

    private static String title(FirmwareUpdateActivity screen) {
        return ((TextView) screen.findViewById(R.id.title_fw_upd)).getText().toString();
    }
}
