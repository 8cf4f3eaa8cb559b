/*
 * Runs a full log out against the in-process backend stub. One user signs in, registers a push
 * token and reaches the pack screen from the splash screen; logging out is then confirmed from the
 * drawer. The assertions check that the login screen starts, the open screens finish, the stored
 * access token and firmware list are cleared, and the stub's push token list empties. A second
 * user without dogs then signs in, and the splash screen sends them to the add-device screen.
 */
package tordevik.com.android.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.activities.AddDeviceActivity;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.activities.LoginActivity;
import tordevik.com.android.activities.SplashActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.stub.BackendStub;

/** Log out from the pack screen's drawer menu (MenuViewTest). */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {

    @Test
    public void logOutClearsTheSessionAndThePushTokenAndTheNextUserGetsTheirOwnDashboard() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        Context app = RuntimeEnvironment.getApplication();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        stub.addDog(ann, new JSONObject().put("name", "Rex").put("gender", "male").put("birth", "2019-04-01").put("weight", 45).put("weight_unit", "lbs"));
        String bob = stub.addUser("bob@example.com", "secret2", "Bob", "Day");
        // the login screen that a first sign-in without dogs leaves under the tracker setup
        Activity earlierLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.signIn(ann);

        // the push token as the pack screen registers it where Play services run (Robolectric has none)
        AppSharedPreferences.setGcmRegId(app, "gcm-ann");
        // The listener is empty because the test polls the stub's account for the token instead;
        // 60 is the request code handed back.
        Api.get(app).registerPushToken(ann, "gcm-ann", new AsyncTaskCompleteListener() {
            public void onTaskCompleted(int requestCode, List result) {
            }

            public void onTaskError(int requestCode, ServiceResponse error) {
            }
        }, 60);
        assertTrue(TestSupport.until(() -> pushTokens(stub) == 1, 5000));

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The firmware list must be stored before going on, so the null check after log out shows
        // that logging out removed it.
        assertTrue(TestSupport.until(() -> AppSharedPreferences.getFirmwareVGPS(app) != null, 5000));
        Intent home = TestSupport.nextStarted(splash, 5000);
        assertEquals(HomePackActivity.class.getName(), home.getComponent().getClassName());
        Activity pack = Robolectric.buildActivity(HomePackActivity.class, home).setup().get();
        pack.findViewById(R.id.menu_button).performClick();
        pack.findViewById(R.id.logout_layout).performClick();
        // Confirms the log-out dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = TestSupport.nextStarted(pack, 2000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(pack.isFinishing());
        assertTrue(TestSupport.until(earlierLogin::isFinishing, 2000));
        // The cleared access token reads as an empty string, not null.
        assertEquals("", AppSharedPreferences.getAccessToken(app));
        assertNull(AppSharedPreferences.getFirmwareVGPS(app));
        // The backend drops the token asynchronously, so its removal is polled for up to five
        // seconds.
        assertTrue("the push token is logged out", TestSupport.until(() -> pushTokens(stub) == 0, 5000));

        // the next user signs in (as SigninActivity stores the token) and starts the app: their dashboard, no dog
        TestSupport.signIn(bob);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The second user owns no dog, so the splash screen goes to the add-device screen and not
        // the pack screen.
        assertEquals(AddDeviceActivity.class.getName(), TestSupport.nextStarted(splash, 5000).getComponent().getClassName());
        assertTrue("the firmware lists are downloaded again", TestSupport.until(() -> AppSharedPreferences.getFirmwareVGPS(app) != null, 5000));
    }

    private static int pushTokens(BackendStub stub) {
        try {
            // Returns -1 when the account or its push_tokens field is missing or the lookup
            // throws, so a broken lookup never counts as zero tokens.
            JSONArray tokens = stub.account("ann@example.com").optJSONArray("push_tokens");
            return tokens == null ? -1 : tokens.length();
        } catch (Exception e) {
            return -1;
        }
    }
}
