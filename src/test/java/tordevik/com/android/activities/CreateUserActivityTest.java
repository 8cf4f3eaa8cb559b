/*
 * Drives the sign-up screen end to end under Robolectric against a fresh backend stub that already
 * holds one account, so a taken address can be tried. Each test reaches the screen through the
 * login screen's footer link, fills the four fields through the shared create helper, and inspects
 * the intent the screen starts next, along with the stub's stored accounts and the saved user
 * name. The taken-address test then continues into the screen that offers to resend a password.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.stub.BackendStub;

/** Create an account with e-mail, from the login screen's sign-up link; a new password from "user already exists". */
@RunWith(RobolectricTestRunner.class)
public class CreateUserActivityTest {

    /**
     * Backend stub rebuilt for every test by setUp, so accounts made in one test never leak into
     * the next.
     */
    private BackendStub stub;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.freshApp();
        // The pre-existing account whose address the taken-address test reuses.
        stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
    }

    /**
     * Clicks the sign-up link on a freshly set-up login screen, checks that the started intent
     * targets CreateUserActivity, and builds that screen from the same intent so it gets whatever
     * extras login passed.
     */
    private static Activity openCreateUser() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_footer_text1_2).performClick();
        Intent create = TestSupport.nextStarted(login, 1000);
        assertEquals(CreateUserActivity.class.getName(), create.getComponent().getClassName());
        return Robolectric.buildActivity(CreateUserActivity.class, create).setup().get();
    }

    /**
     * Returns the next activity intent started within five seconds, or null when none is started,
     * which the empty-field test relies on.
     */
    private static Intent create(Activity screen, String first, String last, String email, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.create_user_first_name_field)).setText(first);
        ((EditText) screen.findViewById(R.id.create_user_last_name_field)).setText(last);
        ((EditText) screen.findViewById(R.id.create_user_email_field)).setText(email);
        ((EditText) screen.findViewById(R.id.create_user_password_field)).setText(password);
        screen.findViewById(R.id.create_user_button).performClick();
        return TestSupport.nextStarted(screen, 5000);
    }

    @Test
    public void aNewAccountIsCreatedAndSignedInWithoutDogs() throws Exception {
        // The new user owns no dogs, so after the splash the flow lands on adding a device rather
        // than on a dog's page.
        Intent next = TestSupport.throughSplash(create(openCreateUser(), "Cy", "Moss", "cy@example.com", "pass99"));
        assertEquals(AddDeviceActivity.class.getName(), next.getComponent().getClassName());
        JSONObject account = stub.account("cy@example.com");
        assertEquals("Moss", account.getString("last_name"));
        assertEquals("pass99", account.getString("password"));
        // The stored user name is the e-mail address typed at sign-up.
        assertEquals("cy@example.com", AppSharedPreferences.getUserName(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void anEmptyFieldSendsNothing() throws Exception {
        // The last name is empty, so no screen is started, a toast names the required fields, and
        // the stub never receives the account.
        assertNull(create(openCreateUser(), "Cy", "", "cy@example.com", "pass99"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.create_user_fields_required), ShadowToast.getTextOfLatestToast());
        assertNull(stub.account("cy@example.com"));
    }

    @Test
    public void aTakenAddressOffersANewPassword() throws Exception {
        Intent next = create(openCreateUser(), "Ann", "Lee", "ann@example.com", "other");
        assertEquals(UserAlreadyExistsActivity.class.getName(), next.getComponent().getClassName());
        Activity exists = Robolectric.buildActivity(UserAlreadyExistsActivity.class, next).setup().get();
        assertEquals("ann@example.com", ((TextView) exists.findViewById(R.id.user_exists_tv2)).getText().toString());
        // A second instance built from the same intent checks the close button, while the first
        // one stays open for the resend flow.
        Activity closed = Robolectric.buildActivity(UserAlreadyExistsActivity.class, next).setup().get();
        closed.findViewById(R.id.close_iv).performClick();
        assertTrue(closed.isFinishing());

        exists.findViewById(R.id.resend_pwd).performClick();
        String sent = RuntimeEnvironment.getApplication().getString(R.string.password_reset__success_msg);
        // Waits up to five seconds for the dialog carrying the reset-success message.
        assertTrue(TestSupport.until(() -> sent.equals(SigninActivityTest.dialogMessage()), 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.until(exists::isFinishing, 1000));
    }
}
