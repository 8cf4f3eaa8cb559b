/*
 * Tests the per-dog tracker screen, reached from the dog's settings menu, against a backend stub
 * and a simulated v1 tracker on a phone set up by the BlePhone application with Bluetooth on.
 * Hidden maintenance actions appear after six taps on the Bluetooth id; reset and reboot then send
 * their requests over the simulated link, and SyncHost.advance moves the service's time forward
 * until the tracker reports them. Release and assign change the dog's bluetooth_id on the server
 * and in the screen's result intent, and assigning a tracker runs the real pairing screen, whose
 * result is handed back by hand.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice.DEV_TYPE;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.models.Dog;
import tordevik.com.android.services.SyncHost;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.stub.TrackerStub;
import tordevik.com.android.utils.BluetoothAddress;

/** A dog's tracker managed from its settings: release, assign a new one, reboot and factory reset. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.BlePhone.class)
public class DeviceSettingsActivityTest {

    /**
     * State rebuilt by setUp for each test: the application, the server stub, Ann's token, the
     * tracker and the dog Rex wearing it.
     */
    private Application app;
    private BackendStub server;
    private String ann;
    private TrackerStub tracker;
    private JSONObject rex;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        TestSupport.bluetoothOn(app);
        tracker = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_1, "D4:36:39:A1:0B:7E");
        // The tracker must be registered as a device on the server before a dog can be given its
        // Bluetooth id.
        server.addDevice(tracker.bluetoothId(), "fitbarkv1");
        ann = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        rex = server.addDog(ann, new JSONObject().put("name", "Rex").put("bluetooth_id", tracker.bluetoothId()));
    }

    /** The dog's settings menu, and its "manage TordeVik" item opening this screen. */
    private DeviceSettingsActivity open() throws Exception {
        // Opens the settings menu with the intent DogJobs builds for Ann's dog, then follows its
        // tracker item to this screen.
        NewEditDogActivity menu = Robolectric.buildActivity(NewEditDogActivity.class,
                DogJobs.openSettings(ann, rex.getString("slug"))).setup().get();
        menu.findViewById(R.id.new_tordevik_tv).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup().get();
    }

    /**
     * Presses the latest dialog's positive button, then runs the main looper so that the action
     * the button triggers is processed.
     */
    private static void confirm() throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.pump(0);
    }

    @Test
    public void unlockTheSettingsThenFactoryResetTheTracker() throws Exception {
        // The start of the previous full hour in epoch seconds; at 10:42 this gives 9:00.
        long hour = System.currentTimeMillis() / 1000 / 3600 * 3600 - 3600;
        tracker.addMinutes(hour, 4, 5, 6).appear();
        DeviceSettingsActivity settings = open();
        View locked = settings.findViewById(R.id.settings_rl);
        assertEquals(View.GONE, locked.getVisibility());
        // Six taps on the Bluetooth id make the hidden settings block visible.
        for (int i = 0; i < 6; i++)
            settings.findViewById(R.id.bluetooth_id_tv).performClick();
        assertEquals(View.VISIBLE, locked.getVisibility());

        settings.findViewById(R.id.reset_tv).performClick();
        // A reset needs two confirmations, one for each dialog in turn.
        confirm();
        confirm();
        // Advances up to 300 steps of 100 ms, about 30 seconds, and stops as soon as the tracker
        // records a reset.
        for (int i = 0; i < 300 && tracker.resets() == 0; i++)
            SyncHost.advance(100);
        assertEquals(1, tracker.resets());
        // The link opens with a time sync, and the reset request is the only other request.
        assertEquals(Arrays.asList("ACP_PKT_TSYNC_RQST", "ACP_PKT_RESET_RQST"), tracker.requests());
        // The hour of minutes added before the test is no longer counted as unsent.
        assertEquals(0, tracker.unsentHours());
        // Extra time lets the success toast appear after the tracker acknowledges.
        SyncHost.advance(500);
        assertEquals("Device reset successful.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void releaseTheTrackerThenAssignANewOne() throws Exception {
        DeviceSettingsActivity settings = open();
        TextView item = settings.findViewById(R.id.new_device_tv);
        assertEquals("Release this TordeVik", item.getText().toString());
        item.performClick();
        confirm();
        assertTrue(TestSupport.until(() -> "Successfully released the device".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Releasing stores BluetoothAddress.NONE on the server and in the screen's result, and the
        // item switches to assigning.
        assertEquals(BluetoothAddress.NONE, DogJobs.dog(ann, rex.getString("slug")).getString("bluetooth_id"));
        assertEquals(BluetoothAddress.NONE, shadowOf(settings).getResultIntent().getStringExtra("bluetooth_id"));
        assertEquals("Assign New TordeVik", item.getText().toString());

        // A second tracker in pairing mode, registered on the server and in range before the
        // assign item is tapped.
        TrackerStub next = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_1, "E2:17:5C:40:9A:31").pairing(true);
        server.addDevice(next.bluetoothId(), "fitbarkv1");
        next.appear();
        item.performClick();
        ShadowActivity.IntentForResult assign = shadowOf(settings).getNextStartedActivityForResult();
        CreateDogActivity pairing = Robolectric.buildActivity(CreateDogActivity.class, assign.intent).setup().get();
        AddDogJobsTest.pair(pairing);
        assertTrue(pairing.isFinishing());
        // Separately built activities do not exchange results in Robolectric, so the pairing
        // screen's result code and intent are passed to the settings screen by hand.
        shadowOf(settings).receiveResult(assign.intent, shadowOf(pairing).getResultCode(), shadowOf(pairing).getResultIntent());
        assertTrue(TestSupport.until(() -> "Successfully assigned new device".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(next.bluetoothId(), DogJobs.dog(ann, rex.getString("slug")).getString("bluetooth_id"));
        assertEquals("Release this TordeVik", item.getText().toString());
        // After assignment, the edited dog in the result carries the new tracker's id.
        assertEquals(next.bluetoothId(), ((Dog) shadowOf(settings).getResultIntent().getParcelableExtra("EDITED_DOG")).get_bluetooth_id());
    }

    @Test
    public void withBluetoothOffTheScreenAsksToTurnItOnThenRebootsTheTracker() throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // With the adapter off, opening the screen first asks for Bluetooth to be enabled.
        shadowOf(adapter).setEnabled(false);
        tracker.appear();
        DeviceSettingsActivity settings = open();
        ShadowActivity.IntentForResult ask = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // The adapter is switched on before the OK result arrives, so the screen then sees
        // Bluetooth as on.
        shadowOf(adapter).setEnabled(true);
        shadowOf(settings).receiveResult(ask.intent, Activity.RESULT_OK, null);

        for (int i = 0; i < 6; i++)
            settings.findViewById(R.id.bluetooth_id_tv).performClick();
        settings.findViewById(R.id.restart_tv).performClick();
        confirm();
        // Same bounded wait as the reset test, this time for a reboot.
        for (int i = 0; i < 300 && tracker.reboots() == 0; i++)
            SyncHost.advance(100);
        assertEquals(Arrays.asList("ACP_PKT_TSYNC_RQST", "ACP_PKT_REBOOT_RQST"), tracker.requests());
        SyncHost.advance(500);
        assertEquals("Device reboot successful.", ShadowToast.getTextOfLatestToast());
    }
}
