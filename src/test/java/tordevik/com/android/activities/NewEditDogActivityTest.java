/*
 * Builds the dog settings menu from the intent that DogJobs.openSettings returns, clicks its
 * entries and checks the screen each one starts, or the refusal toast shown instead. setUp seeds a
 * fresh stub for every test, with Ann as the owner of Rex. The owner test turns discovery off and
 * checks both the backend record and the result the menu hands back. The friend test checks that
 * every restricted entry is refused and the backend record stays unchanged.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.models.Dog;
import tordevik.com.android.stub.BackendStub;

/** A dog's settings menu, opened from the dog's home by a tap on its name. */
@RunWith(RobolectricTestRunner.class)
public class NewEditDogActivityTest {

    /**
     * Replaced for every test in setUp, so one test never sees another's users or dogs.
     */
    private BackendStub stub;
    private String ann;
    private JSONObject rex;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.freshApp();
        ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        // Rex is created with no collar, and discovery_opt_out starts false, as the friend test
        // confirms.
        rex = stub.addDog(ann, new JSONObject().put("name", "Rex").put("birth", "2019-04-01").put("gender", "M")
                .put("weight", 45).put("weight_unit", "lbs").put("country", "US").put("zip", "10001"));
    }

    @Test
    public void ownerOpensEachSettingAndHidesTheDogFromDiscovery() throws Exception {
        NewEditDogActivity menu = Robolectric.buildActivity(NewEditDogActivity.class,
                DogJobs.openSettings(ann, rex.getString("slug"))).setup().get();
        // The toolbar shows the dog's name in upper case.
        assertEquals("REX", ((TextView) menu.findViewById(R.id.toolbar_title)).getText().toString());

        menu.findViewById(R.id.set_goal_tv).performClick();
        // The goal screen is given the numeric dog id, while the next entry is given the slug.
        assertEquals(rex.getInt("id"), shadowOf(menu).getNextStartedActivity().getIntExtra("dogId", -1));
        menu.findViewById(R.id.new_tordevik_tv).performClick();
        assertEquals(rex.getString("slug"), shadowOf(menu).getNextStartedActivity().getStringExtra("dog_slug"));
        menu.findViewById(R.id.dog_profile_tv).performClick();
        assertEquals(DogProfileActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.users_tv).performClick();
        assertEquals(UsersActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        CheckBox discoverable = menu.findViewById(R.id.privacy_cb);
        // Tapping the privacy row shows the checkbox; it starts checked, and unchecking it is what
        // sets discovery_opt_out to true.
        menu.findViewById(R.id.privacy_tv).performClick();
        assertEquals(View.VISIBLE, discoverable.getVisibility());
        assertTrue(discoverable.isChecked());
        discoverable.performClick();

        // The privacy update is asynchronous, so the test waits up to five seconds for the success
        // toast before reading the backend.
        assertTrue(TestSupport.until(() -> "Successfully updated the privacy of the dog".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(DogJobs.dog(ann, rex.getString("slug")).getBoolean("discovery_opt_out"));
        // The menu records RESULT_OK and the edited dog, so the screen that opened it can update
        // its own copy.
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        assertTrue(((Dog) shadowOf(menu).getResultIntent().getParcelableExtra("EDITED_DOG")).is_discovery_opt_out());
    }

    @Test
    public void aFriendOpensOnlyTheUsersAndCannotChangeGoalProfileTrackerOrPrivacy() throws Exception {
        String bob = stub.addUser("bob@example.com", "secret2", "Bob", "Ray");
        // Bob joins Rex with FRIEND status, which grants access to the users entry only.
        DogJobs.join(ann, rex.getInt("id"), "bob@example.com", bob, "FRIEND");
        NewEditDogActivity menu = Robolectric.buildActivity(NewEditDogActivity.class,
                DogJobs.openSettings(bob, rex.getString("slug"))).setup().get();

        // refused[i] is the toast expected for items[i]; both arrays must stay in the same order.
        String[] refused = {"Only Owners and Vets can Edit the goal", "Only Owners and Vets can Edit the dog profile",
                "Only owners and vets can manage TordeVik options", "Only owners can edit privacy options"};
        int[] items = {R.id.set_goal_tv, R.id.dog_profile_tv, R.id.new_tordevik_tv, R.id.privacy_tv};
        for (int i = 0; i < items.length; i++) {
            menu.findViewById(items[i]).performClick();
            assertEquals(refused[i], ShadowToast.getTextOfLatestToast());
            // A null start after every refusal shows that no screen was opened, and it also clears
            // the queue before the next item is clicked.
            assertNull(shadowOf(menu).getNextStartedActivity());
        }
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.privacy_cb).getVisibility());
        // Read with Ann's token, so the check sees the stored record no matter what Bob is allowed
        // to read.
        assertFalse(DogJobs.dog(ann, rex.getString("slug")).getBoolean("discovery_opt_out"));

        menu.findViewById(R.id.users_tv).performClick();
        Intent users = shadowOf(menu).getNextStartedActivity();
        // The users screen is given the viewer's status, here FRIEND.
        assertEquals("FRIEND", users.getStringExtra("status"));
    }
}
