package tordevik.com.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import tordevik.com.android.TestSupport;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.services.DfuService;
import tordevik.com.android.services.SyncHost;
import tordevik.com.android.utils.CacheFileUtils;

/** What the firmware tests share: the start's data, the dialogs the screens show, and the host's part in a DFU. */
final class FirmwareJobs {

    private FirmwareJobs() {
    }

    /** Signs the user in as the start does: the dashboard and the firmware lists (DataManager's downloader). */
    static boolean start(String token) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(token);
        DataManager dataManager = DataManager.getInstance(app);
        dataManager.fetchUserDashboard(false);
        dataManager.startFwListDownloader();
        return TestSupport.until(() -> !CacheFileUtils.getUserDogsBleList(app).isEmpty()
                && app.getSharedPreferences("AppSettings", 0).contains("FWV4List"), 5000);
    }

    /** The dialog on screen that shows this message, or null. */
    static Dialog shown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.isShowing() ? d.findViewById(android.R.id.message) : null;
            if (text != null && message.contentEquals(text.getText()))
                return d;
        }
        return null;
    }

    /**
     * Lets time pass while the condition is false, for at most that many 100 ms steps, starting DfuService as Android
     * does each time the app (or the DFU library, after its jump to the bootloader) asks for it.
     */
    static boolean runDfu(BooleanSupplier done, int steps) throws InterruptedException {
        List<Service> started = new ArrayList<>();
        notificationTarget = null;
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            if (dfuStarts().size() > started.size())
                started.add(SyncHost.start(DfuService.class));
            SyncHost.advance(100);
            for (Service dfu : started) {
                Notification shown = shadowOf(dfu).getLastForegroundNotification();
                if (shown != null)
                    notificationTarget = shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName();
            }
        }
        return done.getAsBoolean();
    }

    /** The screen the notification of a running DfuService opens, as runDfu last saw it. */
    static String notificationTarget;

    /** The device addresses DfuService was asked to update, in order. */
    static List<String> dfuStarts() {
        List<String> addresses = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(DfuService.class.getName()))
                addresses.add(intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        return addresses;
    }
}
