/*
 * Drives the app from the splash screen to the pack screen for a user whose linked service name
 * carries this phone's ANDROID_ID, and checks the daily step totals the backend stub receives.
 * Steps are put into HistoryApi at times spread over two days. The test first waits for today's
 * total and for the stored last-sync day, then adds more steps and picks Home Pack in the drawer
 * again to bring a second sync. The private steps helper reads the stub's per-day data for that
 * service.
 */
package tordevik.com.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.google.android.gms.fitness.HistoryApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.activities.SplashActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.stub.BackendStub;

/**
 * The pack screen syncs the phone's Google Fit steps, from the day of the last sync on, when the user's linked
 * tracker is this phone's Google Fit; choosing Home Pack in the drawer again syncs again.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitSyncTest {

    @Test
    public void stepsOfThisPhonesGoogleFitArePostedWhenThePackOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        stub.addDog(ann, new JSONObject().put("name", "Rex").put("gender", "M"));
        // The service linked on the next line ends in this same id, which ties Ann's tracker to
        // this phone.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed1d");
        stub.linkService(ann, "google_fit_5eed1d");
        long now = System.currentTimeMillis();
        // These 999 steps fall two days back, so a first sync that reads today only leaves them
        // out; the two recent entries give 1200 + 345 = 1545.
        HistoryApi.insertSteps(now - TimeUnit.DAYS.toMillis(2), 999);
        HistoryApi.insertSteps(now - 2000, 1200);
        HistoryApi.insertSteps(now - 1000, 345);
        TestSupport.signIn(ann);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        HomePackActivity pack = Robolectric.buildActivity(HomePackActivity.class, TestSupport.nextStarted(splash, 10000)).setup().get();

        String today = LocalDate.now().toString();
        // the server has the steps before the app has its answer and notes the day synced
        assertTrue(TestSupport.until(() -> steps(stub, ann, today) == 1545 && today.equals(AppSharedPreferences.getGoogleFitLastSync(app)), 20000));
        // A single entry means only today's key was sent, not the day that holds the 999 steps.
        assertEquals("a first sync reads today only", 1, stub.externalData(ann, "google_fit_5eed1d").length());

        // These 55 steps raise today's total to 1545 + 55 = 1600, which only a second sync can
        // deliver.
        HistoryApi.insertSteps(System.currentTimeMillis() - 1, 55);
        // Opening the drawer and choosing Home Pack again is the action that brings the second
        // sync.
        pack.findViewById(R.id.menu_button).performClick();
        pack.findViewById(R.id.home_pack_layout).performClick();
        assertTrue(TestSupport.until(() -> steps(stub, ann, today) == 1600, 20000));
    }

    /**
     * Gives -1 both when the stub holds no data for the service and when the day is missing, so
     * waits on a positive total cannot pass early.
     */
    private static int steps(BackendStub stub, String token, String day) {
        JSONObject data = stub.externalData(token, "google_fit_5eed1d");
        return data == null ? -1 : data.optInt(day, -1);
    }
}
