/*
 * Sets up a v2 collar that appears in its bootloader on firmware 2.0.4, assigned to Rex, and opens
 * the dog's page with Bluetooth and location permissions on. Simulated time then moves forward in
 * steps until the firmware-update prompt shows. After the prompt is confirmed, the test runs the
 * DFU to completion and checks the address it targeted and the collar's resulting version.
 * FirmwareJobs carries the firmware-specific work: starting the job, finding shown dialogs,
 * running the DFU and recording its start addresses.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice.DEV_TYPE;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.services.SyncHost;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.stub.TrackerStub;

/** Inside a dog's page: a collar found in its bootloader gets the dog's target firmware by Nordic DFU. */
@RunWith(RobolectricTestRunner.class)
public class DogHomeActivityFirmwareTest {

    /**
     * Application and server stub, rebuilt for each test by setUp.
     */
    private Application app;
    private BackendStub server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        // Location permissions are granted together with Bluetooth, alongside the Bluetooth scan.
        TestSupport.bluetoothOn(app, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void aCollarInItsBootloaderIsUpdated() throws Exception {
        // The collar reports itself in its bootloader, at a version that the update is expected to
        // replace.
        TrackerStub tracker = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_2, "D4:22:6B:10:5E:3A").firmware("2.0.4").bootloader(true);
        String token = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        server.addDevice(tracker.bluetoothId(), "fitbarkv2");
        JSONObject dog = server.addDog(token, new JSONObject().put("name", "Rex").put("bluetooth_id", tracker.bluetoothId()));
        tracker.appear();
        // The firmware job must report a successful start before the dog's page is opened.
        assertTrue(FirmwareJobs.start(token));

        // The current dog slug is stored before the page opens, as it is when the page is opened
        // from the leader board.
        AppSharedPreferences.setCurrentDogSlug(app, dog.getString("slug"));
        Robolectric.buildActivity(DogHomeActivity.class,
                new Intent(app, DogHomeActivity.class).putExtra("dog_slug", dog.getString("slug"))).setup();
        // the scan finds the bootloader, the dog's target firmware is downloaded, the user is asked
        String ask = app.getString(R.string.firmware_update_start_msg);
        // Advances up to 40 steps of 250 ms, ten seconds in all, until the start prompt shows.
        for (int i = 0; i < 40 && FirmwareJobs.shown(ask) == null; i++)
            SyncHost.advance(250);
        assertNotNull(FirmwareJobs.shown(ask));
        ((AlertDialog) FirmwareJobs.shown(ask)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so that the confirmation is handled before the DFU is driven.
        TestSupport.pump(100);

        // the DFU goes to the bootloader's address, and the collar restarts with the target version
        assertTrue(FirmwareJobs.runDfu(() -> FirmwareJobs.shown(app.getString(R.string.firmware_update_success_msg)) != null, 200));
        // The DFU is started once, at the collar's address with its last byte one higher, 3A
        // becoming 3B.
        assertEquals(Collections.singletonList("D4:22:6B:10:5E:3B"), FirmwareJobs.dfuStarts());
        // The collar ends on the dog's target firmware version from the server.
        assertEquals(dog.getString("target_firmware_version"), tracker.firmware());
    }
}
