/*
 * Tests UsersActivity, the list of people linked to a dog, reached the way the app reaches it:
 * through the dog's settings screen opened with DogJobs.openSettings. setUp creates two users and
 * one dog owned by the first. Tests link the second user with DogJobs.join where needed and open
 * the list as either user with openUsers. They act on rows and confirm dialogs, then check the
 * dog's relations through DogJobs.call. The invite test follows AddUsersActivity through to the
 * pending invitation the invitee sees.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.stub.BackendStub;

/** Who can see a dog: the list of its users, removing one, removing oneself, inviting someone. */
@RunWith(RobolectricTestRunner.class)
public class UsersActivityTest {

    private BackendStub stub;
    /**
     * Session tokens from addUser: the first user owns the dog, and the second is linked only in
     * tests that call join.
     */
    private String ann;
    private String bob;
    /**
     * The dog record returned by addDog; its slug opens the settings screen and its numeric id
     * keys the relation and join calls.
     */
    private JSONObject rex;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.freshApp();
        ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        bob = stub.addUser("bob@example.com", "secret2", "Bob", "Ray");
        rex = stub.addDog(ann, new JSONObject().put("name", "Rex").put("birth", "2019-04-01").put("gender", "M")
                .put("weight", 45).put("weight_unit", "lbs").put("country", "US").put("zip", "10001"));
    }

    /** The users screen as the dog's settings menu opens it, once the list has loaded. */
    private UsersActivity openUsers(String token) throws Exception {
        NewEditDogActivity menu = Robolectric.buildActivity(NewEditDogActivity.class,
                DogJobs.openSettings(token, rex.getString("slug"))).setup().get();
        menu.findViewById(R.id.users_tv).performClick();
        // The settings screen only records the intent it started, so the test builds UsersActivity
        // from that intent itself.
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView list = users.findViewById(R.id.users_list);
        // Waits up to 5000 for the list's adapter; callers then read the adapter directly.
        TestSupport.until(() -> list.getAdapter() != null, 5000);
        return users;
    }

    private JSONArray relations() throws Exception {
        // Read with the owner's token, so the count can still be taken after the second user has
        // removed themselves.
        return DogJobs.call("GET", "user_relations/" + rex.getInt("id"), ann, null).optJSONArray("user_relation");
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void ownerSeesTheOtherUsersAndRemovesOne() throws Exception {
        // The owner links the second user with the FRIEND role, which the list shows as FOLLOWER.
        DogJobs.join(ann, rex.getInt("id"), "bob@example.com", bob, "FRIEND");
        UsersActivity users = openUsers(ann);
        ListView list = users.findViewById(R.id.users_list);
        assertEquals(1, list.getAdapter().getCount());   // everyone but me
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob Ray", ((TextView) row.findViewById(R.id.friend_name)).getText().toString());
        assertEquals("FOLLOWER", ((TextView) row.findViewById(R.id.friend_status)).getText().toString());
        // On the owner's list, rows for other users carry a visible delete control.
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete).getVisibility());

        row.findViewById(R.id.delete).performClick();
        confirm();
        // The deletion finishes asynchronously, so the test waits for its success toast before
        // checking that the list is empty and only the OWNER relation is left.
        assertTrue(TestSupport.until(() -> "Successfully deleted the user".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(0, list.getAdapter().getCount());
        JSONArray left = relations();
        assertEquals(1, left.length());
        assertEquals("OWNER", left.getJSONObject(0).getString("status"));
    }

    @Test
    public void aFollowerCannotAddUsersButRemovesThemselvesAndIsBackOnThePack() throws Exception {
        DogJobs.join(ann, rex.getInt("id"), "bob@example.com", bob, "FRIEND");
        UsersActivity users = openUsers(bob);
        ListView list = users.findViewById(R.id.users_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("OWNER", ((TextView) row.findViewById(R.id.friend_status)).getText().toString());
        // A follower's rows have no delete control, and pressing add is refused with a toast and
        // starts no screen.
        assertEquals(View.GONE, row.findViewById(R.id.delete).getVisibility());
        users.findViewById(R.id.add_user).performClick();
        assertEquals("Only owners can add other users.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(users).getNextStartedActivity());

        users.findViewById(R.id.remove_myself).performClick();
        confirm();
        // Removing oneself starts the pack with CLEAR_TOP, which drops the dog's screens stacked
        // above it; the relation count falls from two to one.
        Intent pack = TestSupport.nextStarted(users, 5000);
        assertEquals(HomePackActivity.class.getName(), pack.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, pack.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals(1, relations().length());
    }

    @Test
    public void theLastOwnerCannotRemoveThemselves() throws Exception {
        UsersActivity users = openUsers(ann);
        users.findViewById(R.id.remove_myself).performClick();
        // With no other owner, the removal is refused before any confirm dialog appears, and the
        // single relation stays.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are the last owner of Rex."));
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(1, relations().length());
    }

    @Test
    public void ownerInvitesAVetWhoFindsTheInvitationWaiting() throws Exception {
        UsersActivity users = openUsers(ann);
        users.findViewById(R.id.add_user).performClick();
        AddUsersActivity add = Robolectric.buildActivity(AddUsersActivity.class, shadowOf(users).getNextStartedActivity()).setup().get();
        Button send = add.findViewById(R.id.frag_add_friends_btn_send_invite);
        // The send label follows the role chosen on the three-way switch and starts at friend.
        assertEquals("Add as friend", send.getText().toString());

        ((EditText) add.findViewById(R.id.frag_add_friends_et_email)).setText("carl@example.com");
        send.performClick();
        // An email alone is refused: both the email and the name are required.
        assertEquals("Please provide the email id and name of the caretaker", ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.frag_add_friends_et_name)).setText("Carl");
        // The switch's third label selects the vet role, as the changed send label confirms.
        add.findViewById(R.id.tri_switch).findViewById(R.id.third_label).performClick();
        assertEquals("Add as vet", send.getText().toString());
        send.performClick();
        // The screen finishes itself once the invitation has gone through.
        assertTrue(TestSupport.until(add::isFinishing, 5000));
        assertEquals("Invitation sent to carl@example.com", ShadowToast.getTextOfLatestToast());

        // The invitee registers only after the invitation was sent, yet finds it pending under
        // that email, with role VET, the dog's name and the owner's full name.
        String carl = stub.addUser("carl@example.com", "secret3", "Carl", "Hale");
        JSONArray pending = DogJobs.call("GET", "invitations_v2/pending", carl, null).getJSONObject("invitations").getJSONArray("pending");
        assertEquals(1, pending.length());
        assertEquals("VET", pending.getJSONObject(0).getString("as_a"));
        assertEquals("Rex", pending.getJSONObject(0).getString("dog_name"));
        assertEquals("Ann Lee", pending.getJSONObject(0).getString("owner_name"));
    }
}
