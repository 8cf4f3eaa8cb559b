/*
 * Exercises CreatePostActivity against a BackendStub server. The first test opens it from
 * DogHomeActivity, attaches a gallery photo, picks the play activity, writes a note and posts,
 * then hands the result back to the home screen and checks the journal and read flags. The second
 * builds it straight from an intent and checks the toast for an empty post and the error toast
 * when the server is stopped. HomeJobs creates Ann's dog and reads the journal; results are passed
 * between screens by hand with receiveResult.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.stub.BackendStub;

/** A post written from the dog's home, with a tag, a note and a photo from the gallery, goes to the journal. */
@RunWith(RobolectricTestRunner.class)
public class CreatePostActivityTest {

    @Test
    public void postWithAPhotoGoesToTheServerAndIntoTheJournalAsRead() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        JSONObject rex = HomeJobs.dog(stub, ann, "Rex", "C1D2E3F4A5B6", "fitbarkv2");
        TestSupport.signIn(ann);
        DogHomeActivity home = HomeJobs.dogHome(rex.getString("slug"));

        home.findViewById(R.id.add_post_tv).performClick();
        // Waits up to 1000 ms for the add-post tap to start the next activity.
        Intent open = TestSupport.nextStarted(home, 1000);
        assertEquals(CreatePostActivity.class.getName(), open.getComponent().getClassName());
        CreatePostActivity create = Robolectric.buildActivity(CreatePostActivity.class, open).setup().get();
        assertEquals("Posting as Ann Lee", ((TextView) create.findViewById(R.id.create_post_user_tv)).getText().toString());

        // the gallery, once reading pictures is allowed, hands back a photo
        shadowOf(create.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        create.findViewById(R.id.create_post_add_photo_btn).performClick();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a 40 by 30 bitmap as PNG; the supplier below returns these bytes whenever the
        // photo's uri is read.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(create.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        // The gallery result carries the photo uri as its data, as ACTION_PICK returns it.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        // The play button sets the post's activity, checked later as "PLAY".
        create.findViewById(R.id.create_post_play_iv).performClick();
        ((EditText) create.findViewById(R.id.create_post_note_et)).setText("Fetch at the park");
        // meanwhile a friend of Rex posts too
        String bob = stub.addUser("bob@example.com", "secret2", "Bob", "Ray");
        // Bob becomes Rex's friend and posts while Ann's screen is open, so the journal ends with
        // two entries.
        HomeJobs.befriend(stub, ann, rex, "bob@example.com", bob);
        stub.call(bob, "POST", "add_entry_v2", new JSONObject().put("add-entry", new JSONObject()
                .put("dog_slug", rex.getString("slug")).put("note", "Rex says hi").put("activity", "GENERAL")));
        create.findViewById(R.id.create_post_button).performClick();
        // Posting finishes the activity; waits up to 5000 ms.
        assertTrue(TestSupport.until(create::isFinishing, 5000));

        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The result intent carries the new post's slug in post_slug.
        Intent result = shadowOf(create).getResultIntent();
        // Handing the result back makes the home screen reload its journal, which should then hold
        // both posts.
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, result);
        RecyclerView journal = home.findViewById(R.id.recycle_view);
        assertTrue(TestSupport.until(() -> journal.getAdapter() != null && journal.getAdapter().getItemCount() == 2, 5000));
        // the journal keeps what it showed once the last page is in
        assertTrue(TestSupport.until(() -> HomeJobs.journal(home, rex).length() == 2, 5000));

        JSONArray posts = HomeJobs.journal(home, rex);
        JSONObject mine = posts.getJSONObject(0).getJSONObject("post"), bobs = posts.getJSONObject(1).getJSONObject("post");
        // The journal's order isn't fixed, so the two posts are swapped when the first is not
        // Ann's.
        if (!mine.getString("note").equals("Fetch at the park")) {
            JSONObject t = mine;
            mine = bobs;
            bobs = t;
        }
        assertEquals(result.getStringExtra("post_slug"), mine.getString("slug"));
        assertEquals("PLAY", mine.getString("activity"));
        assertTrue(mine.getBoolean("has_picture"));
        // optBoolean reads a missing unread flag as false, so Ann's own post counts as read while
        // Bob's is unread.
        assertFalse(mine.optBoolean("unread"));
        assertTrue(bobs.getBoolean("unread"));
    }

    @Test
    public void anEmptyPostIsRefusedAndAFailedOneStaysOpen() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        JSONObject rex = HomeJobs.dog(stub, ann, "Rex", "C1D2E3F4A5B6", "fitbarkv2");
        TestSupport.signIn(ann);
        // Built directly with the extras the home screen would pass, skipping the home screen.
        Intent open = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CreatePostActivity.class).putExtra("dogSlug", rex.getString("slug"))
                .putExtra("dogName", "Rex").putExtra("userName", "Ann Lee");
        CreatePostActivity create = Robolectric.buildActivity(CreatePostActivity.class, open).setup().get();

        // With no note and no photo the post is refused with the create_post_empty toast.
        create.findViewById(R.id.create_post_button).performClick();
        assertEquals(create.getString(R.string.create_post_empty), ShadowToast.getTextOfLatestToast());

        // Stopping the server makes the next post request fail.
        stub.stop();
        ((EditText) create.findViewById(R.id.create_post_note_et)).setText("Fetch at the park");
        create.findViewById(R.id.create_post_button).performClick();
        assertTrue(TestSupport.until(() -> "An error has occurred.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // A failed post shows the error toast and leaves the screen open so the note is not lost.
        assertFalse(create.isFinishing());
    }
}
