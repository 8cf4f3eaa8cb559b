package tordevik.com.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

import tordevik.com.android.TestSupport;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.activities.SplashActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.stub.BackendStub;

/** The pack screen syncs the phone's Google Fit steps when the user's linked tracker is this phone's Google Fit. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitSyncTest {

    @Test
    public void stepsOfThisPhonesGoogleFitArePostedWhenThePackOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        stub.addDog(ann, new JSONObject().put("name", "Rex").put("gender", "M"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed1d");
        stub.linkService(ann, "google_fit_5eed1d");
        TestSupport.signIn(ann);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Robolectric.buildActivity(HomePackActivity.class, TestSupport.nextStarted(splash, 10000)).setup();

        assertTrue(TestSupport.until(() -> !AppSharedPreferences.getGoogleFitLastSync(app).isEmpty(), 20000));
        assertEquals(LocalDate.now().toString(), AppSharedPreferences.getGoogleFitLastSync(app));
        assertNotNull(stub.externalData(ann, "google_fit_5eed1d"));
    }
}
