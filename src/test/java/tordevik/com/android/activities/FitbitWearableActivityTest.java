/*
 * Follows a Fitbit link from the launcher through to the unlink. The splash screen opens the pack,
 * the human tracker row opens the trackers list, and its sync banner starts the browser.
 * signInAtFitbit plays the browser's part by reading the redirect. The redirect intent is resolved
 * through the manifest into FitbitReturnActivity, which sends the pack on to the Fitbit screen,
 * and each next screen is built from the intent the last one started. The backend's external token
 * is checked after linking and again after the confirmed unlink.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import tordevik.com.android.ApiCall;
import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.stub.BackendStub;

/** Linking a Fitbit account ("human vs dog") through Fitbit's sign-in in the browser, and unlinking it. */
@RunWith(RobolectricTestRunner.class)
public class FitbitWearableActivityTest {

    /** What the browser does with Fitbit's sign-in page: the user consents and is sent on to the redirect. */
    private static Uri signInAtFitbit(Uri authorize) throws Exception {
        // Redirects are not followed, so the 302 and its Location header, which carries the app's
        // callback, come back to the test as they are.
        HttpURLConnection c = (HttpURLConnection) new URL(authorize.toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return Uri.parse(c.getHeaderField("Location"));
    }

    /** Whether the view is laid out inside the window, where a finger can reach it. */
    private static boolean onScreen(View v) {
        Rect r = new Rect();
        // getGlobalVisibleRect returns false when the view is wholly clipped; the height check
        // also rejects a view laid out with zero height.
        return v.getGlobalVisibleRect(r) && r.height() > 0;
    }

    @Test
    public void fitbitIsLinkedThroughTheBrowserAndUnlinked() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        stub.addDog(ann, new JSONObject().put("name", "Rex").put("gender", "M"));
        TestSupport.signIn(ann);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        HomePackActivity pack = Robolectric.buildActivity(HomePackActivity.class, TestSupport.nextStarted(splash, 10000)).setup().get();
        TestSupport.pump(300);

        pack.findViewById(R.id.human_activity_monitor_layout).performClick();
        Intent trackersIntent = TestSupport.nextStarted(pack, 5000);
        HumanTrackersListActivity trackers = Robolectric.buildActivity(HumanTrackersListActivity.class, trackersIntent).setup().get();
        TestSupport.pump(100);
        assertEquals("No activity tracker linked yet", ((TextView) trackers.findViewById(R.id.human_tracker_service_tv)).getText().toString());
        assertTrue("Sync shows below the toolbar", onScreen(trackers.findViewById(R.id.sync_banner)));

        trackers.findViewById(R.id.sync_banner).performClick();
        Intent browser = TestSupport.nextStarted(trackers, 10000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri callback = signInAtFitbit(browser.getData());
        // Compares the URI only up to its query; a callback without '?' would make indexOf return
        // -1 and substring throw.
        assertEquals("tordevik://fitbit/auth/callback", callback.toString().substring(0, callback.toString().indexOf('?')));

        // the redirect comes back into the app through the manifest's deep link
        Intent link = new Intent(Intent.ACTION_VIEW, callback).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the intent as the system would proves that the manifest routes the callback to
        // FitbitReturnActivity before that activity is built from it.
        assertEquals(FitbitReturnActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        FitbitReturnActivity back = Robolectric.buildActivity(FitbitReturnActivity.class, link).setup().get();
        Intent packAgain = TestSupport.nextStarted(back, 5000);
        // This extra tells the pack to open the Fitbit screen, whose intent is taken next.
        assertEquals("fitbit", packAgain.getStringExtra("navigate_to"));
        HomePackActivity pack2 = Robolectric.buildActivity(HomePackActivity.class, packAgain).setup().get();
        Intent fitbitIntent = TestSupport.nextStarted(pack2, 5000);
        FitbitWearableActivity fitbit = Robolectric.buildActivity(FitbitWearableActivity.class, fitbitIntent).setup().get();

        View unsync = fitbit.findViewById(R.id.unsync_banner);
        // Up to 15 s for the screen to learn of the link and show its unsync banner.
        assertTrue(TestSupport.until(() -> unsync.getVisibility() == View.VISIBLE, 15000));
        assertEquals(View.INVISIBLE, fitbit.findViewById(R.id.sync_banner).getVisibility());
        assertTrue("Unsync shows below the toolbar", onScreen(unsync));
        // Asks the backend directly, so the link is checked where it is stored and not only on
        // screen.
        JSONObject linked = ApiCall.of((api, l) -> api.getUserExternalToken(ann, l, 1));
        assertEquals("fitbit_oauth2", linked.getString("service_name"));

        unsync.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the unlink in the dialog that the banner click opened.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.until(() -> fitbit.findViewById(R.id.sync_banner).getVisibility() == View.VISIBLE, 10000));
        // Null once the backend no longer holds the token.
        assertNull(ApiCall.of((api, l) -> api.getUserExternalToken(ann, l, 1)));
    }
}
