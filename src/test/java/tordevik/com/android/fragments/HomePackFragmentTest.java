/*
 * Robolectric scenarios for the pack screen that HomeJobs.fromLauncher reaches. Each one starts
 * from TestSupport.freshApp, with a BackendStub seeded with users, collared dogs and follow
 * relations before sign-in. The first scenario walks the own and followed lists, the debug-log
 * upload, the repeating sync alarm and the tap into a dog's home. The second has Ann own no dog.
 * The third stops the stub before launch. stored wraps the stub's account read for use inside
 * polling lambdas, and tap sends raw touch events to a row.
 */
package tordevik.com.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.activities.CreateDogActivity;
import tordevik.com.android.activities.HomeActivity;
import tordevik.com.android.activities.HomeJobs;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.receivers.Alarm;
import tordevik.com.android.stub.BackendStub;

/** The pack screen the launcher opens lists my dogs and the dogs I follow, and starts its side jobs. */
@RunWith(RobolectricTestRunner.class)
public class HomePackFragmentTest {

    @Test
    public void packListsMyDogsAndTheDogsIFollowSendsTheAskedLogAndOpensADogsHome() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        // The returned JSON keeps Rex's slug and id, which are compared with the current-dog
        // preferences after the tap at the end.
        JSONObject rex = HomeJobs.dog(stub, ann, "Rex", "C1D2E3F4A5B6", "fitbarkv2");
        String bob = stub.addUser("bob@example.com", "secret2", "Bob", "Ray");
        JSONObject bella = HomeJobs.dog(stub, bob, "Bella", "A1B2C3D4E5F6", "fitbarkv2");
        // Bob's Bella becomes a dog Ann follows, which fills the second list.
        HomeJobs.befriend(stub, bob, bella, "ann@example.com", ann);
        // The log is requested before sign-in, so the dashboard Ann's launch loads already carries
        // the request.
        stub.requestDebugLog(ann);
        TestSupport.signIn(ann);

        Activity pack = HomeJobs.fromLauncher();
        assertTrue(pack instanceof HomePackActivity);
        ListView mine = pack.findViewById(R.id.dog_list_view);
        // The list fills from the stub asynchronously, so the row count is polled; names are shown
        // in capitals.
        assertTrue(TestSupport.until(() -> mine.getChildCount() == 1, 5000));
        assertEquals("REX", ((TextView) mine.getChildAt(0).findViewById(R.id.dog_name_tv)).getText().toString());

        pack.findViewById(R.id.followed_dogs_tv).performClick();
        // The pump lets the flipper switch before its displayed child is read; child 1 is the
        // followed list.
        TestSupport.pump(100);
        assertEquals(1, ((ViewFlipper) pack.findViewById(R.id.view_flipper)).getDisplayedChild());
        ListView followed = pack.findViewById(R.id.dog_list_view_followed);
        assertEquals("BELLA", ((TextView) followed.getChildAt(0).findViewById(R.id.dog_name_tv)).getText().toString());

        // the dashboard asked for the log: the stand-in has it, and asks no more
        assertTrue(TestSupport.until(() -> stored(stub, ann).has("debug_logs"), 5000));
        assertEquals("TordeVikLogs.zip", stored(stub, ann).getJSONArray("debug_logs").getJSONObject(0).getString("file_name"));
        // Once the upload is stored, the account no longer holds the required flag, so a later
        // dashboard would not ask again.
        assertFalse(stored(stub, ann).has("debug_log_required"));

        // the legacy collar sync runs every 20 minutes
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) pack.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // 20 minutes is 20 × 60 × 1000 = 1,200,000 ms.
        assertEquals(20 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(Alarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Switching back to my dogs brings the first list forward, because the row tapped next is
        // in it.
        pack.findViewById(R.id.my_dogs_tv).performClick();
        tap(mine.getChildAt(0));
        Intent next = TestSupport.nextStarted(pack, 1000);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The tapped dog becomes the current dog, saved both by slug and by numeric id.
        assertEquals(rex.getString("slug"), AppSharedPreferences.getCurrentDogSlug(pack));
        assertEquals(rex.getInt("id"), AppSharedPreferences.getCurrentDog(pack));
    }

    @Test
    public void withOnlyFollowedDogsMyListOffersToSetUpACollar() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        String bob = stub.addUser("bob@example.com", "secret2", "Bob", "Ray");
        // Ann owns no dog and only follows Bella.
        HomeJobs.befriend(stub, bob, HomeJobs.dog(stub, bob, "Bella", "A1B2C3D4E5F6", "fitbarkv2"), "ann@example.com", ann);
        TestSupport.signIn(ann);

        Activity pack = HomeJobs.fromLauncher();
        ListView mine = pack.findViewById(R.id.dog_list_view);
        // The own list still shows one row: a placeholder whose description is the new-collar text
        // and whose action button leads to CreateDogActivity.
        assertTrue(TestSupport.until(() -> mine.getChildCount() == 1, 5000));
        assertEquals(pack.getString(R.string.new_tordevik_txt),
                ((TextView) mine.getChildAt(0).findViewById(R.id.desp_tv)).getText().toString());
        mine.getChildAt(0).findViewById(R.id.action_btn_iv).performClick();
        assertEquals(CreateDogActivity.class.getName(), TestSupport.nextStarted(pack, 1000).getComponent().getClassName());
    }

    @Test
    public void withTheServerDownThePackSaysItCouldNotLoad() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        HomeJobs.dog(stub, ann, "Rex", "C1D2E3F4A5B6", "fitbarkv2");
        TestSupport.signIn(ann);
        // Stopping the stub after sign-in makes the pack screen's user load fail.
        stub.stop();

        Activity pack = HomeJobs.fromLauncher();
        assertTrue(pack instanceof HomePackActivity);
        assertTrue(TestSupport.until(() -> "Unable to get user Information. Please try again".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // After the failure the own list has no rows.
        assertEquals(0, ((ListView) pack.findViewById(R.id.dog_list_view)).getChildCount());
    }

    private static JSONObject stored(BackendStub stub, String token) {
        // Checked exceptions are rethrown unchecked so that stored can be used inside the lambdas
        // given to until.
        try {
            return stub.storedUser(token);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void tap(View row) {
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point (10, 10) make a tap delivered through the
        // row's own touch handling rather than performClick.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
