/*
 * Robolectric tests for the social pages in the pack screen's drawer: the top dog board pager, dog
 * discovery and the pack requests list. setUp gives Ann's Rex and Bob's Luna fitbarkv2 collars in
 * a fresh BackendStub. Each test then seeds more data (activity minutes, an invitation, an
 * opted-out user), and openPack signs in, runs the splash screen and builds the pack activity from
 * the intent splash started. Pages are reached by clicking drawer rows or by calling onIdSelected,
 * and the tests poll until adapters fill. Server state is checked with ApiCall requests made
 * straight to the API, not through the screens.
 */
package tordevik.com.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import tordevik.com.android.ApiCall;
import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.activities.DogHomeActivity;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.activities.SplashActivity;
import tordevik.com.android.stub.BackendStub;

/** The social pages of the pack screen's drawer: the top dog board, discovering dogs, the pack requests. */
@RunWith(RobolectricTestRunner.class)
public class PackSocialPagesTest {

    /**
     * Two collar ids that differ only in the last digit, registered as devices in setUp before the
     * dogs name them as bluetooth_id.
     */
    private static final String REX_COLLAR = "a1b2c3d4e5f6", LUNA_COLLAR = "a1b2c3d4e5f7";

    private BackendStub stub;
    private String ann, bob;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.freshApp();
        stub.addDevice(REX_COLLAR, "fitbarkv2");
        stub.addDevice(LUNA_COLLAR, "fitbarkv2");
        ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        bob = stub.addUser("bob@example.com", "secret2", "Bob", "Ray");
        // Each dog points at a collar registered above, so minutes added to that collar later
        // count for that dog.
        stub.addDog(ann, dog("Rex").put("bluetooth_id", REX_COLLAR));
        stub.addDog(bob, dog("Luna").put("bluetooth_id", LUNA_COLLAR));
    }

    private static JSONObject dog(String name) throws Exception {
        // Profile fields shared by every dog here; callers add the collar or the privacy flag.
        return new JSONObject().put("name", name).put("birth", "2020-03-01").put("weight", 40).put("weight_unit", "lbs")
                .put("country", "IT").put("gender", "F").put("breed1_id", 1);
    }

    /** Starts the app signed in as the user, as the launcher would, and opens the pack screen it goes to. */
    private HomePackActivity openPack(String token) throws Exception {
        // Sign-in comes first so that splash starts the pack screen, which is asserted before the
        // pack is built from that same intent.
        TestSupport.signIn(token);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = TestSupport.nextStarted(splash, 10000);
        assertEquals(HomePackActivity.class.getName(), next.getComponent().getClassName());
        HomePackActivity pack = Robolectric.buildActivity(HomePackActivity.class, next).setup().get();
        // Lets the pack screen's first loads run before the caller acts on it.
        TestSupport.pump(300);
        return pack;
    }

    /** The page the pager has laid out at this position (pages sit side by side, one pager width apart). */
    private static View page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The child index need not match the pager position, so the page is found by its left
            // edge: position 2 in a 1080-wide pager with no margin sits at 2 × 1080 = 2160. While
            // the width is still zero nothing matches and null comes back, which keeps until
            // polling.
            if (pager.getWidth() > 0 && child.getLeft() == position * (pager.getWidth() + pager.getPageMargin()))
                return child;
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void topDogBoardRanksThePackWithDiscoveredDogsAndOpensEachKindOfCard() throws Exception {
        // Epoch seconds; both collars get minutes from an hour ago, Luna's (400, 400) against
        // Rex's (100), and the board below puts Luna first.
        long now = System.currentTimeMillis() / 1000;
        stub.addMinutes(LUNA_COLLAR, now - 3600, 400, 400);
        stub.addMinutes(REX_COLLAR, now - 3600, 100);
        HomePackActivity pack = openPack(ann);

        pack.findViewById(R.id.leader_board_layout).performClick();
        TestSupport.pump(100);
        ViewPager pager = pack.findViewById(R.id.top_dog_pager);
        // The adapter and a laid-out first page both arrive asynchronously, so both are polled.
        assertTrue(TestSupport.until(() -> pager.getAdapter() != null && page(pager, 0) != null, 10000));
        View weekly = page(pager, 0);
        assertEquals("#1 LUNA", text(weekly, R.id.dog_name_1));
        assertEquals("#2 REX", text(weekly, R.id.dog_name_2));
        assertEquals("Top Dog Board", ((TextView) pack.findViewById(R.id.toolbar_title)).getText().toString());

        // all time is the third page: the first one is let go on the way
        pack.findViewById(R.id.alltime_tv).performClick();
        // the frames of the slide (nothing draws them here): once it is over, the pager lets the first page go
        for (int frame = 0; frame < 3; frame++) {
            // Each idle second moves the clocks on, and computeScroll then moves the pager one
            // step as a drawn frame would; three steps plus one more idle let the slide end on
            // item 2.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pager.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, pager.getCurrentItem());

        // Rex is Ann's: its card opens the dog's home
        page(pager, 2).findViewById(R.id.dog_iv2).performClick();
        // Rex is Ann's own dog, so its card starts DogHomeActivity with the dog's slug, which
        // begins with its lower-case name.
        Intent home = shadowOf(pack).getNextStartedActivity();
        assertEquals(DogHomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getStringExtra("dog_slug").startsWith("rex-"));

        // Luna is only discovered: her card shows her profile
        page(pager, 2).findViewById(R.id.dog_iv1).performClick();
        // Luna's card opens a dialog instead, polled because the profile it shows loads
        // asynchronously.
        assertTrue(TestSupport.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog profile = ShadowDialog.getLatestDialog();
        assertEquals("LUNA", ((TextView) profile.findViewById(R.id.dog_name_tv)).getText().toString());
        // No activity is started for a discovered dog; Rex's intent was already taken from the
        // queue above, so null means nothing new.
        assertEquals(null, shadowOf(pack).getNextStartedActivity());
    }

    /** The dogs of the pending follow requests the stand-in holds for this user. */
    private static JSONArray pendingFor(String token) throws Exception {
        // Asked with the owner's token, since pending requests are listed for the owner of the
        // requested dog.
        return ApiCall.of((api, l) -> api.getAllInvitations(token, l, 1)).getJSONObject("invitations").getJSONArray("pending");
    }

    @Test
    public void discoveredDogIsAskedToJoinThePack() throws Exception {
        HomePackActivity pack = openPack(ann);
        View discoverRow = pack.findViewById(R.id.discover_dog_layout);
        // Ann's Rex does not opt out of discovery, so the discover row is shown.
        assertEquals(View.VISIBLE, discoverRow.getVisibility());

        discoverRow.performClick();
        TestSupport.pump(100);
        ViewPager pager = pack.findViewById(R.id.view_pager);
        assertTrue(TestSupport.until(() -> pager.getAdapter() != null && pager.getChildCount() > 0, 10000));
        // Luna is Ann's only card: her own Rex is not offered to her.
        assertEquals(1, pager.getAdapter().getCount());
        View card = pager.getChildAt(0);
        assertEquals("LUNA", text(card, R.id.dog_name_tv));

        card.findViewById(R.id.request_invite_rl).performClick();
        // The label changes only after the stub answers, so it is polled.
        assertTrue(TestSupport.until(() -> text(card, R.id.request_invite_tv).equals("Request Sent"), 10000));
        JSONArray pending = pendingFor(bob);
        assertEquals(1, pending.length());
        assertEquals("Luna", pending.getJSONObject(0).getString("dog_name"));
        // The pending request names the dog asked for and the full name of the user who asked.
        assertEquals("Ann Lee", pending.getJSONObject(0).getString("owner_name"));

        // asked once: the card says so and nothing more reaches the server
        card.findViewById(R.id.request_invite_rl).performClick();
        TestSupport.pump(300);
        // After the pump, Bob still has one pending request, so the second tap sent nothing.
        assertEquals(1, pendingFor(bob).length());
    }

    @Test
    public void discoveryWaitsForAnOwnDogOpenToIt() throws Exception {
        String cy = stub.addUser("cy@example.com", "secret3", "Cy", "Doe");
        // Cy's only dog opts out of discovery.
        stub.addDog(cy, dog("Pip").put("discovery_opt_out", true));
        HomePackActivity pack = openPack(cy);
        // Called directly instead of clicking the drawer row.
        pack.onIdSelected(R.id.discover_dog_layout);
        TestSupport.pump(300);
        assertEquals("Edit your dogs\u2019 privacy options to enable this feature", text(pack.findViewById(R.id.container), R.id.header_tv));
        // Instead of cards, the header asks Cy to change the privacy options, and the pager stays
        // hidden.
        assertEquals(View.INVISIBLE, pack.findViewById(R.id.view_pager).getVisibility());
    }

    @Test
    public void followRequestIsAcceptedFromThePackRequests() throws Exception {
        // Luna is Bob's first relation; her slug lets Ann ask to follow through the API before Bob
        // opens the app.
        String lunaSlug = ApiCall.of((api, l) -> api.getUserDashboardInfo(bob, l, 1)).getJSONObject("user_dashboard")
                .getJSONArray("relations").getJSONObject(0).getJSONObject("dog").getString("slug");
        ApiCall.of((api, l) -> api.requestInvite(ann, lunaSlug, l, 1));
        HomePackActivity pack = openPack(bob);

        pack.findViewById(R.id.follow_request_layout).performClick();
        TestSupport.pump(100);
        ListView list = pack.findViewById(R.id.pending_list);
        assertTrue(TestSupport.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
        assertEquals("Pack Requests", ((TextView) pack.findViewById(R.id.toolbar_title)).getText().toString());
        // getView builds a row from the adapter, whatever the list itself has laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann Lee", text(row, R.id.name_tv));
        assertEquals("wants to follow Luna", text(row, R.id.info_tv));

        row.findViewById(R.id.accept_button).performClick();
        // Accepting takes the request out of the pending list both on screen and on the server.
        assertTrue(TestSupport.until(() -> list.getAdapter().getCount() == 0, 10000));
        assertEquals(0, pendingFor(bob).length());
        // Index 1 is Luna, after Ann's own dog; her status there shows the follow was granted.
        JSONObject annsLuna = ApiCall.of((api, l) -> api.getUserDashboardInfo(ann, l, 1)).getJSONObject("user_dashboard")
                .getJSONArray("relations").getJSONObject(1);
        assertEquals("FOLLOWER", annsLuna.getString("status"));
        assertEquals("Luna", annsLuna.getJSONObject("dog").getString("name"));

        // The accepted tab lists the same request with its button relabelled.
        pack.findViewById(R.id.accepted_tv).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Accepted", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.accept_button)).getText().toString());
    }

    @Test
    public void dismissedInvitationLeavesTheList() throws Exception {
        String lunaSlug = ApiCall.of((api, l) -> api.getUserDashboardInfo(bob, l, 1)).getJSONObject("user_dashboard")
                .getJSONArray("relations").getJSONObject(0).getJSONObject("dog").getString("slug");
        ApiCall.of((api, l) -> api.requestInvite(ann, lunaSlug, l, 1));
        HomePackActivity pack = openPack(bob);
        pack.onIdSelected(R.id.follow_request_layout);
        TestSupport.pump(100);
        ListView list = pack.findViewById(R.id.pending_list);
        assertTrue(TestSupport.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));

        // Dismissing goes through the same row built from the adapter.
        list.getAdapter().getView(0, null, list).findViewById(R.id.dismiss_button).performClick();
        assertTrue(TestSupport.until(() -> list.getAdapter().getCount() == 0, 10000));
        assertEquals(0, pendingFor(bob).length());
        // Ann keeps her single relation, her own dog, so dismissing adds no follower.
        assertEquals(1, ApiCall.of((api, l) -> api.getUserDashboardInfo(ann, l, 1)).getJSONObject("user_dashboard")
                .getJSONArray("relations").length());
    }
}
