/*
 * Seeds Ann with two collared dogs and Bob with Luna, then opens the leader board, discovery and
 * pack request screens with the intent MenuView builds. The screens load their data
 * asynchronously, so each check waits with TestSupport.until. ApiCall.of calls the app's API
 * against the stub, either to set up state (a dashboard cache, a follow request) or to read the
 * outcome (pending invitations).
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tordevik.com.android.ApiCall;
import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.utils.CacheFileUtils;

/** The social screens of the older slide-in menu (MenuView): the leader board, discovering dogs, the pack requests. */
@RunWith(RobolectricTestRunner.class)
public class OlderMenuSocialScreensTest {

    /**
     * Collar ids registered in setUp and attached to Ann's two dogs, so activity minutes can be
     * recorded against them.
     */
    private static final String REX = "a1b2c3d4e5f6", MAX = "a1b2c3d4e5f7";

    private BackendStub stub;
    private String ann, bob;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.freshApp();
        stub.addDevice(REX, "fitbarkv2");
        stub.addDevice(MAX, "fitbarkv2");
        ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        bob = stub.addUser("bob@example.com", "secret2", "Bob", "Ray");
        stub.addDog(ann, dog("Rex").put("bluetooth_id", REX));
        stub.addDog(ann, dog("Max").put("bluetooth_id", MAX));
        // Luna has no collar and is Bob's only dog; Ann discovers her in one test and asks to
        // follow her in the other.
        stub.addDog(bob, dog("Luna"));
    }

    /**
     * Profile fields shared by all three dogs; callers add bluetooth_id where a collar is needed.
     */
    private static JSONObject dog(String name) throws Exception {
        return new JSONObject().put("name", name).put("birth", "2020-03-01").put("weight", 40).put("weight_unit", "lbs")
                .put("country", "IT").put("gender", "F").put("breed1_id", 1);
    }

    /** The intent MenuView builds for its entries. */
    private static Intent fromMenu(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("userName", "Ann Lee").putExtra("user_id", 1)
                .putExtra("show_discovery", true);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void leaderBoardRanksByThePeriodChosenAndLeadsOnToDiscovery() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Rex gets 100 in a sample from an hour ago.
        stub.addMinutes(REX, now - 3600, 100);
        // Max gets three samples of 400 from about 400 days ago, so Rex leads the board when it
        // opens, while Max leads once the all-time period is chosen.
        stub.addMinutes(MAX, now - 400L * 24 * 3600, 400, 400, 400);
        TestSupport.signIn(ann);
        // the pack screen, where the menu was opened, has cached the user's dashboard
        CacheFileUtils.writeToFile(RuntimeEnvironment.getApplication(), "userInfo",
                ApiCall.of((api, l) -> api.getUserDashboardInfo(ann, l, 1)).toString());
        LeaderBoardActivity screen = Robolectric.buildActivity(LeaderBoardActivity.class, fromMenu(LeaderBoardActivity.class)).setup().get();
        View board = screen.getWindow().getDecorView();
        // Waits until the first row has text, which means the ranking has loaded.
        assertTrue(TestSupport.until(() -> text(board, R.id.dog_name_1).length() > 0, 10000));
        assertEquals("#1 REX", text(board, R.id.dog_name_1));

        // The all-time ranking is checked right after the click, with no wait.
        board.findViewById(R.id.alltime_tv).performClick();
        assertEquals("#1 MAX", text(board, R.id.dog_name_1));
        assertEquals("#2 REX", text(board, R.id.dog_name_2));

        board.findViewById(R.id.request_invite).performClick();
        Intent discover = TestSupport.nextStarted(screen, 5000);
        assertEquals(DiscoverDogsActivity.class.getName(), discover.getComponent().getClassName());
        DiscoverDogsActivity dogs = Robolectric.buildActivity(DiscoverDogsActivity.class, discover).setup().get();
        ViewPager pager = dogs.findViewById(R.id.view_pager);
        // The pager is filled asynchronously, so the wait needs both an adapter and at least one
        // laid-out page.
        assertTrue(TestSupport.until(() -> pager.getAdapter() != null && pager.getChildCount() > 0, 10000));
        View card = pager.getChildAt(0);
        assertEquals("LUNA", text(card, R.id.dog_name_tv));
        card.findViewById(R.id.request_invite_rl).performClick();
        assertTrue(TestSupport.until(() -> text(card, R.id.request_invite_tv).equals("Request Sent"), 10000));
        // The request shows up as one pending invitation on Bob's side, the owner of Luna.
        assertEquals(1, ApiCall.of((api, l) -> api.getAllInvitations(bob, l, 1)).getJSONObject("invitations").getJSONArray("pending").length());
    }

    @Test
    public void packRequestsListTheFollowRequests() throws Exception {
        // Luna's slug is read from Bob's dashboard, where she is the first relation.
        String lunaSlug = ApiCall.of((api, l) -> api.getUserDashboardInfo(bob, l, 1)).getJSONObject("user_dashboard")
                .getJSONArray("relations").getJSONObject(0).getJSONObject("dog").getString("slug");
        // Ann asks to follow Luna, which gives Bob exactly one pending request.
        ApiCall.of((api, l) -> api.requestInvite(ann, lunaSlug, l, 1));
        TestSupport.signIn(bob);
        RequestInvitesActivity requests = Robolectric.buildActivity(RequestInvitesActivity.class, fromMenu(RequestInvitesActivity.class)).setup().get();
        ListView list = requests.findViewById(R.id.pending_list);
        assertTrue(TestSupport.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
        // The row is built straight from the adapter, so its text can be read without the list
        // laying it out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("wants to follow Luna", text(row, R.id.info_tv));
        row.findViewById(R.id.accept_button).performClick();
        assertTrue(TestSupport.until(() -> list.getAdapter().getCount() == 0, 10000));
        // Accepting clears the request both from the list and from the backend's pending
        // invitations.
        assertEquals(0, ApiCall.of((api, l) -> api.getAllInvitations(bob, l, 1)).getJSONObject("invitations").getJSONArray("pending").length());
    }
}
