/*
 * Seeds Ann, her dog Rex and a befriended Bob, posts notes to Rex's journal, opens one from the
 * home's journal list and works its options menu. Each action is checked against the stub backend,
 * and the journal is checked after the post view's result is handed back by hand. seed must run
 * first, since post, likers and the tests use the fields it sets.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.stub.BackendStub;

/** A post of the dog's journal opens from the journal; like, comment, hide, share and delete it. */
@RunWith(RobolectricTestRunner.class)
public class PostViewActivityTest {

    /**
     * Set by seed at the start of every test.
     */
    private BackendStub stub;
    private String ann, bob;
    private JSONObject rex;

    @Test
    public void friendsPostIsLikedCommentedAndHiddenFromMyJournal() throws Exception {
        seed();
        // Bob's post is created first and gets one comment from him; Ann's post follows, so the
        // journal holds two cards.
        int bobsPost = post(bob, "Rex says hi");
        stub.call(bob, "POST", "comment", new JSONObject().put("comment", new JSONObject().put("journal_id", bobsPost).put("comment", "First!")));
        post(ann, "Fetch at the park");
        DogHomeActivity home = HomeJobs.dogHome(rex.getString("slug"));
        RecyclerView journal = home.findViewById(R.id.recycle_view);
        assertEquals(2, journal.getAdapter().getItemCount());

        card(journal, "Rex says hi").performClick();
        Intent open = TestSupport.nextStarted(home, 1000);
        // The journal passes the post's id as postId.
        assertEquals(bobsPost, open.getIntExtra("postId", -1));
        PostViewActivity view = Robolectric.buildActivity(PostViewActivity.class, open).setup().get();
        assertEquals("Bob Ray", ((TextView) view.findViewById(R.id.user_name)).getText().toString());
        LinearLayout comments = view.findViewById(R.id.comments_holder);
        // Comments are loaded after the screen opens, so the test waits for the single comment Bob
        // left.
        assertTrue(TestSupport.until(() -> comments.getChildCount() == 1, 5000));
        assertEquals("First!", ((TextView) comments.getChildAt(0).findViewById(R.id.comment_text)).getText().toString());

        view.findViewById(R.id.heart).performClick();
        // The like reaches the backend, where Ann's name appears in the list of likers.
        assertTrue(TestSupport.until(() -> likers(bobsPost).contains("Ann Lee"), 5000));

        ((EditText) view.findViewById(R.id.post_et)).setText("Good boy");
        view.findViewById(R.id.post_but).performClick();
        assertTrue(TestSupport.until(() -> comments.getChildCount() == 2, 5000));
        JSONArray stored = stub.call(ann, "GET", "comments/" + bobsPost, null).getJSONArray("comments");
        // Index 1, because Bob's "First!" comment is at index 0.
        assertEquals("Good boy", stored.getJSONObject(1).getString("comment"));

        // Rex is Ann's: she may hide it or delete it for all
        view.findViewById(R.id.options).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Ann owns Rex, so the menu offers four options; item 1 hides the post and closes the
        // view.
        assertEquals(4, options.getListView().getAdapter().getCount());
        shadowOf(options).clickOnItem(1);
        assertTrue(TestSupport.until(view::isFinishing, 5000));
        // Robolectric does not pass results between activities that are built separately, so the
        // view's result is handed to the home by hand.
        shadowOf(home).receiveResult(open, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        // the journal asks what changed since it last looked: the hidden post goes
        assertTrue(TestSupport.until(() -> journal.getAdapter().getItemCount() == 1, 5000));
        assertNotNull(card(journal, "Fetch at the park"));
    }

    @Test
    public void myPostIsSharedAndDeletedForAllAndADeleteThatFailsSaysSo() throws Exception {
        seed();
        // Created before "Fetch at the park", so it is the older of the two posts.
        int gone = post(ann, "Already gone");
        post(ann, "Fetch at the park");
        DogHomeActivity home = HomeJobs.dogHome(rex.getString("slug"));
        RecyclerView journal = home.findViewById(R.id.recycle_view);
        card(journal, "Fetch at the park").performClick();
        Intent open = TestSupport.nextStarted(home, 1000);
        PostViewActivity view = Robolectric.buildActivity(PostViewActivity.class, open).setup().get();

        // a messaging app can take the note
        ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.Send");
        // A made-up activity that takes plain text through ACTION_SEND, so the share has an app to
        // pick.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(view.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(view.getPackageManager()).addIntentFilterForActivity(chat, send);
        view.findViewById(R.id.options).performClick();
        // The first click picks share from the options; the second picks the first entry of the
        // dialog that share opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent shared = shadowOf(view).getNextStartedActivity();
        // The share intent goes straight to the chosen app's package and carries the post's note
        // as its text.
        assertEquals("org.example.chat", shared.getPackage());
        assertEquals("Fetch at the park", shared.getStringExtra(Intent.EXTRA_TEXT));

        view.findViewById(R.id.options).performClick();
        // Item 2 deletes the post for everyone and closes the view.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(TestSupport.until(view::isFinishing, 5000));
        // No data is sent back; RESULT_OK alone is enough for the journal to reload.
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, null);
        // Only "Already gone" is left.
        assertTrue(TestSupport.until(() -> journal.getAdapter().getItemCount() == 1, 5000));

        // deleted meanwhile from another phone: this one's delete fails
        card(journal, "Already gone").performClick();
        open = TestSupport.nextStarted(home, 1000);
        view = Robolectric.buildActivity(PostViewActivity.class, open).setup().get();
        // The post is deleted on the backend after the view has opened, so the view's own delete
        // then fails.
        stub.call(ann, "DELETE", "journal_post/" + gone, null);
        view.findViewById(R.id.options).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(TestSupport.until(() -> "Sorry, Unable to Delete the Post.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // A failed delete keeps the view open.
        assertTrue(!view.isFinishing());
        // a swipe to the left looks for an older post of the journal: there is none left
        View page = view.findViewById(R.id.scroll_view);
        long now = SystemClock.uptimeMillis();
        // A press at x 600 and a release at x 100 a tenth of a second later make a leftward swipe
        // of 500 pixels.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        // Both of the journal's posts are gone, so no older post is found.
        assertEquals("There are no old posts", ShadowToast.getTextOfLatestToast());
    }

    private void seed() throws Exception {
        stub = TestSupport.freshApp();
        ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        rex = HomeJobs.dog(stub, ann, "Rex", "C1D2E3F4A5B6", "fitbarkv2");
        bob = stub.addUser("bob@example.com", "secret2", "Bob", "Ray");
        // Makes Bob a friend on Rex, so he can post and comment in Rex's journal.
        HomeJobs.befriend(stub, ann, rex, "bob@example.com", bob);
        TestSupport.signIn(ann);
    }

    private int post(String token, String note) throws Exception {
        // Returns the id the backend gave the new post, read from post.id in the response.
        return stub.call(token, "POST", "add_entry_v2", new JSONObject().put("add-entry", new JSONObject()
                .put("dog_slug", rex.getString("slug")).put("note", note).put("activity", "GENERAL"))).getJSONObject("post").getInt("id");
    }

    /**
     * Wraps checked exceptions, so the method can be used inside the lambdas passed to
     * TestSupport.until.
     */
    private String likers(int post) {
        try {
            return stub.call(ann, "GET", "journal_post/like/" + post, null).getJSONArray("journal_likes").toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Searches only the cards laid out as children, for an exact match of the note text; returns
     * null when none matches.
     */
    private static View card(RecyclerView journal, String note) {
        for (int i = 0; i < journal.getChildCount(); i++) {
            if (((TextView) journal.getChildAt(i).findViewById(R.id.note_tv)).getText().toString().equals(note)) {
                return journal.getChildAt(i);
            }
        }
        return null;
    }
}
