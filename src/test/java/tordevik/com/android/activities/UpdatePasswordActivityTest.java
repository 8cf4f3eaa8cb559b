/*
 * Exercises UpdatePasswordActivity against the backend stub. setUp creates a user with one dog,
 * stores the session and opens the screen with that token. update fills the old, new and confirm
 * fields, presses the button and returns the screen started next, or null if none was. The tests
 * cover a successful change, two rejected ones and the live strength label.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.stub.BackendStub;

/** Change the password: the screen gets the session token as its "access_token" extra (nothing in the app starts it). */
@RunWith(RobolectricTestRunner.class)
public class UpdatePasswordActivityTest {

    private BackendStub stub;
    private Context app;
    /**
     * Rebuilt in setUp with the session token in its access_token extra.
     */
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        String token = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        stub.addDog(token, new JSONObject().put("name", "Rex").put("birth", "2019-04-01").put("weight", 45).put("weight_unit", "lbs"));
        TestSupport.signIn(token);
        screen = Robolectric.buildActivity(UpdatePasswordActivity.class,
                new Intent(app, UpdatePasswordActivity.class).putExtra("access_token", token)).setup().get();
    }

    private Intent update(String old, String password, String confirm) throws Exception {
        ((EditText) screen.findViewById(R.id.old_pass_et)).setText(old);
        ((EditText) screen.findViewById(R.id.new_pass_et)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_pass_et)).setText(confirm);
        screen.findViewById(R.id.update_pass_btn).performClick();
        // Null here means no screen was started, which the failure test relies on.
        return TestSupport.nextStarted(screen, 5000);
    }

    @Test
    public void theNewPasswordIsStoredWithANewSessionAndThePackOpens() throws Exception {
        // The token from before the change; it is compared afterwards to show that a new session
        // replaced it.
        String before = AppSharedPreferences.getAccessToken(app);
        Intent next = update("secret1", "Better2!x", "Better2!x");
        assertEquals(HomePackActivity.class.getName(), next.getComponent().getClassName());
        // The stub's account record holds the password as stored, so the change is read back from
        // it directly.
        assertEquals("Better2!x", stub.account("ann@example.com").getString("password"));
        assertNotEquals(before, AppSharedPreferences.getAccessToken(app));
    }

    @Test
    public void differentConfirmationOrAWrongCurrentPasswordChangesNothing() throws Exception {
        // A mismatched confirmation is refused with the password_not_match toast, while a wrong
        // current password produces the "Wrong login" message as the toast text; neither starts a
        // screen.
        assertNull(update("secret1", "Better2!x", "Better2!y"));
        assertEquals(app.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
        assertNull(update("secret9", "Better2!x", "Better2!x"));
        assertEquals("Wrong login", ShadowToast.getTextOfLatestToast());
        // After both refusals the stored password is still the original.
        assertEquals("secret1", stub.account("ann@example.com").getString("password"));
    }

    @Test
    public void theStrengthLabelFollowsTheNewPassword() {
        EditText field = screen.findViewById(R.id.new_pass_et);
        Button label = screen.findViewById(R.id.pwd_strength_btn);
        assertEquals(View.INVISIBLE, label.getVisibility());
        // Each pair is an input and the name of the string resource for the label it should get,
        // from very_poor up to strong; the resource id is looked up by name at runtime.
        String[][] rated = {{"abc12", "very_poor"}, {"abcdef1", "poor"}, {"abcdefgh1", "poor"}, {"Abcdefg1", "good"},
                {"Abcdefghi1", "good"}, {"xY3!abcdef", "strong"}};
        for (String[] r : rated) {
            field.setText(r[0]);
            assertEquals(r[0], app.getString(app.getResources().getIdentifier(r[1], "string", app.getPackageName())), label.getText().toString());
        }
        // Clearing the field hides the label again, as it was before any input.
        field.setText("");
        assertEquals(View.INVISIBLE, label.getVisibility());
    }
}
