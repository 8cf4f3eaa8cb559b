/*
 * Signs up with Facebook and then signs in again, starting from SplashActivity and LoginActivity
 * against a fresh BackendStub. signInWithFacebook taps the button and takes the login request the
 * SDK put in its started intent. It builds an AccessToken for the stub's Facebook user and hands
 * it back as the SDK's login result. TestSupport.throughSplash then gives the screen the app opens
 * next. The test checks the account the stub made and its stored picture. It also checks that a
 * second sign-in, after the session token is cleared, gets a new token for the same account.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Arrays;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.stub.FacebookGraphShadow;

/**
 * "Continue with Facebook" on the login screen. Facebook's login dialog is played by the test: it hands
 * LoginActivity the result the SDK's FacebookActivity returns; the SDK's Graph "me" request reaches the
 * stand-in's Facebook Graph host (FacebookGraphShadow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookGraphShadow.class, instrumentedPackages = "com.facebook")
public class FacebookSignInTest {

    @Test
    public void facebookSignUpCreatesTheAccountWithItsPictureAndASecondSignInReachesTheSameAccount() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        // Facebook id 1017 is the user id placed in the AccessToken that signInWithFacebook
        // builds.
        String facebookToken = stub.addFacebookUser("1017", "joe@example.com", "Joe", "Fox");

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent login = TestSupport.nextStarted(splash, 5000);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // throughSplash yields the screen opened once the sign-in has passed the splash.
        Intent next = TestSupport.throughSplash(signInWithFacebook(Robolectric.buildActivity(LoginActivity.class, login).setup().get(), facebookToken));

        // a new account has no dog yet: the start opens the tracker setup
        assertEquals(AddDeviceActivity.class.getName(), next.getComponent().getClassName());
        JSONObject account = stub.account("joe@example.com");
        assertEquals("Fox", account.getString("last_name"));
        assertEquals(facebookToken, account.getString("facebook_token"));
        // A lookup that throws counts as not yet stored, so the polling goes on.
        assertTrue("Facebook's picture is stored", TestSupport.until(() -> {
            try {
                return stub.account("joe@example.com").has("picture");
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        String first = AppSharedPreferences.getAccessToken(RuntimeEnvironment.getApplication());

        // after a log-out, the login screen again: the client token is kept, the same account signs in
        AppSharedPreferences.setAccessToken(RuntimeEnvironment.getApplication(), "");
        next = TestSupport.throughSplash(signInWithFacebook(Robolectric.buildActivity(LoginActivity.class).setup().get(), facebookToken));
        assertEquals(AddDeviceActivity.class.getName(), next.getComponent().getClassName());
        String second = AppSharedPreferences.getAccessToken(RuntimeEnvironment.getApplication());
        // The session token is new, yet account id 1 is still the only account.
        assertNotEquals(first, second);
        assertEquals(1, stub.account("joe@example.com").getInt("id"));
    }

    /** Presses the Facebook button and answers as Facebook's login dialog does when the person accepts. */
    private static Intent signInWithFacebook(Activity login, String facebookToken) throws Exception {
        ((Button) login.findViewById(R.id.button_facebook_login)).performClick();
        // The SDK starts its login activity for a result, and that intent carries the login
        // request.
        ShadowActivity.IntentForResult dialog = shadowOf(login).getNextStartedActivityForResult();
        // Drops the next plain started intent, so the later nextStarted call looks past it.
        shadowOf(login).getNextStartedActivity();
        // The result must answer the very request the SDK made, so it is read back from the
        // intent.
        Parcelable request = dialog.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // Granted public_profile and email, with the remaining fields left null.
        AccessToken token = new AccessToken(facebookToken, FacebookSdk.getApplicationId(), "1017",
                Arrays.asList("public_profile", "email"), null, null, null, null, null, null);
        // The result factory is reached by reflection with setAccessible, because the test can't
        // call it directly.
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        // Answers as the SDK's login activity would: RESULT_OK with the result under the key the
        // login code reads.
        shadowOf(login).receiveResult(dialog.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
        // Allows up to 10000 for the next screen, since the stub calls come first.
        return TestSupport.nextStarted(login, 10000);
    }
}
