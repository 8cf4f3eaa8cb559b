/*
 * Drives a background sync of a first-generation collar and the upload that follows, end to end
 * under Robolectric with the BackendStub server and a TrackerStub collar. The first test fires the
 * scheduled alarm, runs the scanner service it starts, waits for the collar to be drained into
 * .data files, then runs the upload service and checks the server's hourly points. The second test
 * writes .data files directly and checks that the file the server does not take stays on disk.
 * dataFiles walks the storage folder to count what is left between steps.
 */
package tordevik.com.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice.DEV_TYPE;
import com.tordevik.android.lib.svc.FileSendService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.localdata.LocalData;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.receivers.Alarm;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.stub.TrackerStub;
import tordevik.com.android.utils.CacheFileUtils;

/** The 20-minute alarm syncs a v1 collar into .data files, which the socket upload sends and deletes. */
@RunWith(RobolectricTestRunner.class)
public class BleScannerServiceTest {

    private Application app;
    private BackendStub server;

    @Before
    public void setUp() throws Exception {
        // freshApp resets the app and returns the server on which the test registers users,
        // devices and dogs.
        server = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        TestSupport.bluetoothOn(app);
    }

    @Test
    public void theAlarmSyncsTheCollarAndTheUploadDeletesWhatWasSent() throws Exception {
        // Seconds are floored to the hour, then three hours are taken off: at 10:25 the first
        // record starts at 07:00 and the second at 08:00.
        long hour = System.currentTimeMillis() / 1000 / 3600 * 3600 - 3 * 3600;
        int[] counts = new int[60];
        Arrays.fill(counts, 5);
        TrackerStub tracker = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_1, "C9:4E:92:39:CD:20").battery(77);
        // A full hour at 5 per minute, then three minutes of 1, 2 and 3 in the following hour.
        tracker.addMinutes(hour, counts).addMinutes(hour + 3600, 1, 2, 3).appear();
        String token = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        server.addDevice(tracker.bluetoothId(), "fitbarkv1");
        JSONObject dog = server.addDog(token, new JSONObject().put("name", "Rex").put("bluetooth_id", tracker.bluetoothId()));
        TestSupport.signIn(token);
        AppSharedPreferences.setIsBackgroundSyncOn(app, true);
        DataManager.getInstance(app).fetchUserDashboard(false);
        // The dashboard fetch fills the cached list of the user's dogs' bluetooth ids; the alarm
        // is set only once that list is non-empty.
        assertTrue(TestSupport.until(() -> !CacheFileUtils.getUserDogsBleList(app).isEmpty(), 5000));

        new Alarm().setAlarm(app);
        // Fires the alarm that setAlarm scheduled by sending its PendingIntent, as the platform
        // does when the alarm goes off.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        TestSupport.pump(100);
        // The alarm must have asked for BleScannerService; start returns null otherwise.
        assertTrue(SyncHost.start(BleScannerService.class) != null);
        SyncHost.advance(3000);
        // The sync is done when the collar has no unsent hour left and the app has disconnected
        // from it.
        assertTrue(TestSupport.until(() -> tracker.unsentHours() == 0 && !tracker.isConnected(), 10000));
        assertEquals(2, dataFiles().size());

        // the sync ends by starting the upload
        assertTrue(SyncHost.start(FileSendService.class) != null);
        assertTrue(TestSupport.until(() -> dataFiles().isEmpty(), 10000));
        // 60 minutes × 5 = 300 points for the full hour; 1 + 2 + 3 = 6 for the next one.
        assertEquals(300, SyncHost.hourPoints(token, dog.getInt("id"), hour));
        assertEquals(6, SyncHost.hourPoints(token, dog.getInt("id"), hour + 3600));
    }

    @Test
    public void aFileTheServerRefusesIsKeptForTheNextUpload() throws Exception {
        String token = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        // The bluetooth_id is the collar address with its bytes in reverse order, in lower case
        // and without colons.
        JSONObject dog = server.addDog(token, new JSONObject().put("name", "Rex").put("bluetooth_id", "20cd39924ec9"));
        TestSupport.signIn(token);
        long hour = System.currentTimeMillis() / 1000 / 3600 * 3600 - 3600;
        // 4 bytes for the hour's start in seconds plus 60 little-endian ints of 7, one per minute:
        // 4 + 240 = 244 bytes.
        ByteBuffer block = ByteBuffer.allocate(244).order(ByteOrder.LITTLE_ENDIAN).putInt((int) hour);
        for (int m = 0; m < 60; m++)
            block.putInt(7);
        LocalData.get().saveDeviceData("C9:4E:92:39:CD:20", block.array());
        Thread.sleep(5); // the files are named by the millisecond
        // an hour cut short, as a sync that stopped while writing leaves it
        LocalData.get().saveDeviceData("C9:4E:92:39:CD:20", Arrays.copyOf(block.array(), 100));
        List<File> stored = dataFiles();
        assertEquals(2, stored.size());

        FBApplication.get().startFileUploadService();
        SyncHost.start(FileSendService.class);
        // Exactly one of the two files must go once the server accepts it.
        assertTrue(TestSupport.until(() -> dataFiles().size() == 1, 10000));
        // Extra time lets any late deletion happen before the remaining file is checked.
        TestSupport.pump(500);
        // The remaining file is the cut-short one, not the full hour.
        assertEquals(100 + 18, dataFiles().get(0).length());
        // The full hour reached the server: 60 × 7 = 420.
        assertEquals(420, SyncHost.hourPoints(token, dog.getInt("id"), hour));
    }

    /** The .data files the syncs stored, in deviceData and its per-collar folders. */
    private List<File> dataFiles() {
        List<File> files = new ArrayList<>();
        // Depth-first walk with a stack, starting at deviceData under the app's external files
        // folder.
        Deque<File> dirs = new ArrayDeque<>(Collections.singleton(new File(app.getExternalFilesDir(null), "deviceData")));
        while (!dirs.isEmpty()) {
            File[] in = dirs.pop().listFiles();
            // listFiles gives null for a missing folder, so a missing deviceData yields an empty
            // list.
            for (File f : in == null ? new File[0] : in) {
                if (f.isDirectory())
                    dirs.push(f);
                else if (f.getName().endsWith(".data"))
                    files.add(f);
            }
        }
        return files;
    }
}
