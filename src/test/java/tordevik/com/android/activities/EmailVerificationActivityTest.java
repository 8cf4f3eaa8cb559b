/*
 * Runs EmailVerificationActivity against a fresh BackendStub. The first test fetches the dashboard
 * so the user's e-mail is stored, then taps resend and checks both the toast and the stub's count
 * of sent e-mails. It then picks Done and sees the dashboard fetched again. The second test signs
 * in with a token the stub doesn't hold and expects the error toast.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.stub.BackendStub;

/** Verify the e-mail address: the screen of a signed-in user whose dashboard was fetched (nothing in the app starts it). */
@RunWith(RobolectricTestRunner.class)
public class EmailVerificationActivityTest {

    @Test
    public void resendingSendsTheVerificationEmailAndDoneRefreshesTheDashboard() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(stub.addUser("ann@example.com", "secret1", "Ann", "Lee"));
        // The dashboard fetch stores the user's e-mail in AppSharedPreferences, where the screen
        // reads it.
        DataManager.getInstance(app).fetchUserDashboard(false);
        assertTrue(TestSupport.until(() -> AppSharedPreferences.getUserEmail(app) != null, 5000));

        Activity screen = Robolectric.buildActivity(EmailVerificationActivity.class).setup().get();
        assertEquals("ann@example.com", ((TextView) screen.findViewById(R.id.email_tv)).getText().toString());
        screen.findViewById(R.id.resend_btn).performClick();
        assertTrue(TestSupport.until(() -> app.getString(R.string.resent_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // One tap, one e-mail counted on the account.
        assertEquals(1, stub.account("ann@example.com").getInt("verification_emails_sent"));

        // A different address goes in first, so only a fresh dashboard fetch can bring back Ann's.
        AppSharedPreferences.setUserEmail(app, "old@example.com");
        // Calls the menu handler directly with an item carrying the Done id.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(screen.isFinishing());
        assertTrue(TestSupport.until(() -> "ann@example.com".equals(AppSharedPreferences.getUserEmail(app)), 5000));
    }

    @Test
    public void anExpiredSessionReportsTheFailure() throws Exception {
        TestSupport.freshApp();
        // A token the stub never issued, so the resend call fails.
        TestSupport.signIn("expired");
        Activity screen = Robolectric.buildActivity(EmailVerificationActivity.class).setup().get();
        screen.findViewById(R.id.resend_btn).performClick();
        assertTrue(TestSupport.until(() -> RuntimeEnvironment.getApplication().getString(R.string.resent_error)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
