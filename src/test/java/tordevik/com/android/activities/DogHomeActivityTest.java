/*
 * Drives a dog's home screens through Robolectric against a fresh BackendStub. Each test creates
 * an account and a dog with a collar, feeds the collar's minutes and other records into the stub,
 * signs in and opens a home screen, then reads its views. The first test checks DogHomeActivity's
 * pager, journal list and journal cache, then moves the main looper's clock forward to see a
 * refresh. The second sets the current dog in AppSharedPreferences before opening HomeActivity,
 * then taps the battery. todaysPoints reads the figure on whichever pager page is current.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.stub.BackendStub;

/** One dog's home (DogHomeActivity, and the older HomeActivity) shows the dog, its activity, its journal and its battery. */
@RunWith(RobolectricTestRunner.class)
public class DogHomeActivityTest {

    /**
     * Collar serial given to Rex, used again each time minutes are added for him.
     */
    private static final String REX_COLLAR = "C1D2E3F4A5B6";

    @Test
    public void dogHomeShowsTheDogItsDaysAndItsJournalAndFollowsNewMinutes() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        JSONObject rex = HomeJobs.dog(stub, ann, "Rex", REX_COLLAR, "fitbarkv2");
        long now = System.currentTimeMillis() / 1000;
        // These 20 and 30 fall a full day before now, so they must stay out of the figure read
        // below.
        stub.addMinutes(REX_COLLAR, now - 86400, 20, 30);
        stub.addMinutes(REX_COLLAR, now - 3600, 150, 50, 5, 80, 80);
        stub.call(ann, "POST", "add_entry_v2", new JSONObject().put("add-entry", new JSONObject()
                .put("dog_slug", rex.getString("slug")).put("note", "Long walk by the river").put("activity", "PLAY")));
        TestSupport.signIn(ann);

        DogHomeActivity home = HomeJobs.dogHome(rex.getString("slug"));
        assertEquals("Rex", ((TextView) home.findViewById(R.id.fragment_home_tv_pick_dog)).getText().toString());
        ViewPager pager = home.findViewById(R.id.view_pager);
        // Two pages, with the second (index 1) current; that is the page todaysPoints reads.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // 150 + 50 + 5 + 80 + 80 = 365: only the minutes from an hour ago count, not the 50 from a
        // day earlier.
        assertEquals("365", todaysPoints(pager));

        RecyclerView journal = home.findViewById(R.id.recycle_view);
        assertEquals(1, journal.getAdapter().getItemCount());
        assertEquals("Long walk by the river", ((TextView) journal.getChildAt(0).findViewById(R.id.note_tv)).getText().toString());
        // a post that came since the last look is new: the journal kept it marked unread
        assertTrue(TestSupport.until(() -> HomeJobs.journal(home, rex).length() == 1, 5000));
        JSONObject cached = HomeJobs.journal(home, rex).getJSONObject(0);
        assertTrue(cached.getJSONObject("post").getBoolean("unread"));

        // the collar's new minutes reach the server; the home asks for the dog again each minute
        stub.addMinutes(REX_COLLAR, now - 3300, 100);
        // Sixty-one seconds carries the clock just past a full minute, so a once-a-minute request
        // has had its turn.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // The extra 100 from 55 minutes ago join the day's total: 365 + 100 = 465.
        assertTrue(TestSupport.until(() -> "465".equals(todaysPoints(pager)), 5000));
    }

    @Test
    public void olderHomeFromThePackListShowsTheDogItsPointsAndItsBattery() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        JSONObject rex = HomeJobs.dog(stub, ann, "Rex", REX_COLLAR, "fitbarkv2");
        stub.addMinutes(REX_COLLAR, System.currentTimeMillis() / 1000 - 3600, 150, 50, 5, 80, 80);
        // The battery level is set on the server so the toast below can report 80%.
        stub.call(ann, "PUT", "dog/" + rex.getInt("id"), new JSONObject().put("dog", new JSONObject().put("battery_level", 80)));
        TestSupport.signIn(ann);
        HomeJobs.fromLauncher();

        // as the pack list's row opens it
        AppSharedPreferences.setCurrentDog(RuntimeEnvironment.getApplication(), rex.getInt("id"));
        AppSharedPreferences.setCurrentDogSlug(RuntimeEnvironment.getApplication(), rex.getString("slug"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class))
                .setup().get();
        // Lets the screen's loads finish before its views are read.
        TestSupport.pump(1000);
        assertEquals("Rex", ((TextView) home.findViewById(R.id.fragment_home_tv_pick_dog)).getText().toString());
        assertEquals("365", ((TextView) home.findViewById(R.id.big_circle_view_main_data)).getText().toString());
        home.findViewById(R.id.battery).performClick();
        assertEquals("Battery status is 80%", ShadowToast.getTextOfLatestToast());
    }

    private static String todaysPoints(ViewPager pager) {
        // Pages are tagged with their index as a string, so current item 1 is found under tag "1".
        return ((TextView) pager.findViewWithTag("" + pager.getCurrentItem()).findViewById(R.id.activity_val)).getText().toString();
    }
}
