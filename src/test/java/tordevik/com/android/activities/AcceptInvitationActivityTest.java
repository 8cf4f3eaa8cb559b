/*
 * Drives AcceptInvitationActivity as a mail app would. Each test builds an ACTION_VIEW intent for
 * a link, checks that the manifest resolves it to this screen, then follows the dialogs, toasts
 * and started activities that result. setUp gives every test a fresh app and BackendStub with two
 * users and a dog owned by the second, and signs in the first, so every link is opened as ann.
 * Server state is read back through the app's own Api via ApiCall, so results are checked as the
 * app itself sees them.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tordevik.com.android.ApiCall;
import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.fragments.FollowRequestFragment;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.utils.CacheFileUtils;

/** The links of the server's e-mails, opened from the mail app: invitations, follow requests, password resets. */
@RunWith(RobolectricTestRunner.class)
public class AcceptInvitationActivityTest {

    private BackendStub stub;
    private String ann, bob;
    private int lunaId;

    @Before
    public void setUp() throws Exception {
        // freshApp must run first: it clears the app's singletons and starts the server before any
        // user or dog is added to it.
        stub = TestSupport.freshApp();
        ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        bob = stub.addUser("bob@example.com", "secret2", "Bob", "Ray");
        // The dog is added with bob's token, and invite sends every invitation with that same
        // token.
        lunaId = stub.addDog(bob, new JSONObject().put("name", "Luna")).getInt("id");
        TestSupport.signIn(ann);
    }

    /** Bob invites someone by e-mail to Luna; returns the invitation's secure id. */
    private String invite(String email) throws Exception {
        // ApiCall.of returns null when the call fails, so a refused invitation shows up here as a
        // NullPointerException rather than as an assertion.
        return ApiCall.of((api, l) -> api.sendInvitation(bob, String.valueOf(lunaId), email, "", "FRIEND", l, 1))
                .getJSONObject("invitation").getString("secure_id");
    }

    /** Opens the link as the mail app would: the manifest picks the screen. */
    private AcceptInvitationActivity open(String link) {
        // The BROWSABLE category matches a link opened from another app. resolveActivity must then
        // pick this screen from the manifest's filters, or the assertion fails before the activity
        // is built.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(AcceptInvitationActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(AcceptInvitationActivity.class, view).setup().get();
    }

    private static JSONArray relations(String token) throws Exception {
        // Reads the given user's relations from the dashboard; an empty array means the user
        // belongs to no pack.
        return ApiCall.of((api, l) -> api.getUserDashboardInfo(token, l, 1)).getJSONObject("user_dashboard").getJSONArray("relations");
    }

    @Test
    public void invitationLinkJoinsThePackAndRestartsTheApp() throws Exception {
        AcceptInvitationActivity screen = open("tordevik://invitation/" + invite("ann@example.com") + "/Luna");

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You were invited to join Luna's pack. Accept the invitation?", shadowOf(confirm).getMessage().toString());
        // After acceptance the screen starts SplashActivity and finishes itself, and the server
        // lists Luna among ann's relations as FRIEND.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = TestSupport.nextStarted(screen, 10000);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        JSONObject luna = relations(ann).getJSONObject(0);
        assertEquals("FRIEND", luna.getString("status"));
        assertEquals("Luna", luna.getJSONObject("dog").getString("name"));
    }

    @Test
    public void invitationMeantForSomeoneElseOffersToLogOut() throws Exception {
        AcceptInvitationActivity screen = open("tordevik://invitation/" + invite("cy@example.com") + "/Luna");
        // The invitation went to another address than the signed-in user's, so acceptance is
        // refused and a dialog titled Warning: follows. until waits for it because the reply comes
        // from a network thread.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(TestSupport.until(() -> "Warning:".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000));
        assertEquals(0, relations(ann).length());
        // Confirming the warning logs out: LoginActivity is started and the stored access token
        // becomes empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(screen, 5000).getComponent().getClassName());
        assertEquals("", AppSharedPreferences.getAccessToken(screen));
    }

    @Test
    public void invitationAlreadyAcceptedSaysSo() throws Exception {
        String secure = invite("ann@example.com");
        // Accepts once through the API, so the link then meets an invitation that is already used.
        ApiCall.of((api, l) -> api.acceptInvitation(ann, secure, l, 1));
        AcceptInvitationActivity screen = open("tordevik://invitation/" + secure + "/Luna");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = TestSupport.nextStarted(screen, 10000);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invitation_error_already_accepted),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followLinkOpensThePackRequests() throws Exception {
        JSONObject dashboard = ApiCall.of((api, l) -> api.getUserDashboardInfo(ann, l, 1));
        // The dashboard is cached under userInfo before the link is opened; the drawer's user name
        // checked below is expected to come from it.
        CacheFileUtils.writeToFile(RuntimeEnvironment.getApplication(), "userInfo", dashboard.toString());
        AcceptInvitationActivity screen = open("tordevik://follow/luna");

        // Read without running the looper, so the screen must start HomePackActivity during its
        // own setup.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomePackActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("PACK_REQUEST", next.getStringExtra("navigate_to"));
        HomePackActivity pack = Robolectric.buildActivity(HomePackActivity.class, next).setup().get();
        // A short pump lets the fragment transaction to FollowRequestFragment run.
        TestSupport.pump(200);
        assertTrue(pack.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FollowRequestFragment);
        assertEquals("Ann Lee", ((android.widget.TextView) pack.findViewById(R.id.drawer_menu).findViewById(R.id.user_name_tv)).getText().toString());
    }

    @Test
    public void passwordResetLinkGoesToTheBrowser() {
        String link = "https://app.dogtracker.example/password_resets/abc123/edit";
        AcceptInvitationActivity screen = open(link);
        // The screen forwards the same URL in a new ACTION_VIEW and shows no dialog.
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
