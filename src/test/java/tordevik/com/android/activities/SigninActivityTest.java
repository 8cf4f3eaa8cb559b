/*
 * Opens the sign-in screen the way the app does (splash, then login, then the e-mail sign-in
 * button) and fills in its fields. It checks what a good sign-in stores and starts, that a wrong
 * password leaves no token, and both answers to a forgotten-password request. setUp gives Ann a
 * dog with a registered collar and no safe place, which leads to the problem screen after sign-in.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.managers.ExceptionManager;
import tordevik.com.android.stub.BackendStub;

/** Sign in with e-mail and password, a forgotten password, from the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {

    private BackendStub stub;
    private Context app;
    private String rexSlug;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        // The device must be registered before Rex is created with its id.
        stub.addDevice("7a18c23936d4", "fitbarkv3");
        rexSlug = stub.addDog(ann, new JSONObject().put("name", "Rex").put("birth", "2019-04-01").put("weight", 45).put("weight_unit", "lbs")
                .put("bluetooth_id", "7a18c23936d4")).getString("slug");
    }

    /** The sign-in screen as the app reaches it: launcher, login screen, "Sign in with e-mail". */
    private Activity openSignin() throws Exception {
        // With no one signed in, the splash screen leads to the login screen.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity login = Robolectric.buildActivity(LoginActivity.class, TestSupport.nextStarted(splash, 5000)).setup().get();
        // This button's click leads to SigninActivity, as the next assertion checks.
        login.findViewById(R.id.button_signup).performClick();
        Intent signin = TestSupport.nextStarted(login, 1000);
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        return Robolectric.buildActivity(SigninActivity.class, signin).setup().get();
    }

    private static Intent signIn(Activity signin, String user, String password) throws Exception {
        ((EditText) signin.findViewById(R.id.signin_user_name_field)).setText(user);
        ((EditText) signin.findViewById(R.id.signin_password_field)).setText(password);
        signin.findViewById(R.id.signin_button).performClick();
        // Returns the next started intent, or null if none starts within five seconds; the
        // wrong-password test depends on the null.
        return TestSupport.nextStarted(signin, 5000);
    }

    /**
     * A sign-in starts the app's work as the launcher does. Ann's GPS dog has no safe place: the pack
     * opens with the problem screen on top, and the firmware lists are downloaded.
     */
    @Test
    public void signInStartsTheAppsWorkAndOpensThePackWithItsProblems() throws Exception {
        // A good sign-in returns to the splash screen after storing the user name and a non-empty
        // access token.
        Intent splash = signIn(openSignin(), "ann@example.com", "secret1");
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("ann@example.com", AppSharedPreferences.getUserName(app));
        assertTrue(AppSharedPreferences.getAccessToken(app).length() > 0);
        Activity start = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // The problem screen is started before the pack screen, and the two waits read them in
        // that order.
        Intent problems = TestSupport.nextStarted(start, 10000);
        Intent pack = TestSupport.nextStarted(start, 1000);
        assertEquals(ExceptionActivity.class.getName(), problems.getComponent().getClassName());
        assertEquals(HomePackActivity.class.getName(), pack.getComponent().getClassName());
        // Maps each dog's slug to its list of problems; Rex's list must include the missing safe
        // place.
        Map<?, ?> exceptions = (Map<?, ?>) problems.getSerializableExtra(ExceptionManager.EXCEPTIONS);
        assertTrue(((List<?>) exceptions.get(rexSlug)).contains(ExceptionManager.EXCEPTION.SAFE_PLACE_MISSING));
        assertTrue("the firmware lists are downloaded", TestSupport.until(() -> AppSharedPreferences.getFirmwareVGPS(app) != null, 5000));
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndStays() throws Exception {
        Activity signin = openSignin();
        // No screen starts, so the helper times out and returns null.
        assertNull(signIn(signin, "ann@example.com", "secret2"));
        assertEquals("Wrong login", ShadowToast.getTextOfLatestToast());
        // With no sign-in, the stored token is the empty string.
        assertEquals("", AppSharedPreferences.getAccessToken(app));
        assertTrue(!signin.isFinishing());
    }

    @Test
    public void forgotPasswordSendsTheResetOrShowsTheServersError() throws Exception {
        Activity signin = openSignin();
        ((EditText) signin.findViewById(R.id.signin_user_name_field)).setText("ann@example.com");
        // Sends a reset request for the e-mail in the user field; the answer comes back in an
        // alert dialog.
        signin.findViewById(R.id.signin_footer_text1).performClick();
        assertTrue(TestSupport.until(() -> app.getString(R.string.password_reset__success_msg).equals(dialogMessage()), 5000));
        // Closes the success dialog before the second request is sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ((EditText) signin.findViewById(R.id.signin_user_name_field)).setText("nobody@example.com");
        signin.findViewById(R.id.signin_footer_text1).performClick();
        assertTrue(TestSupport.until(() -> "No account with this email".equals(dialogMessage()), 5000));
    }

    /**
     * Returns null while no dialog is showing, so a wait keeps polling until the server's answer
     * is shown.
     */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }
}
