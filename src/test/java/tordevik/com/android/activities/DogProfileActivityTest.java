/*
 * Exercises DogProfileActivity as the dog's settings menu reaches it, with every test starting
 * from the owner and dog made in setUp. openProfile walks through DogJobs.openSettings, the
 * NewEditDogActivity menu and its profile entry; click taps a view and gives the screen a short
 * pause. Tests then edit fields, move the container between the profile, breed and medical
 * condition fragments, and save. Each save is checked by reading the dog back from the server
 * through DogJobs. That read is polled with TestSupport.until, because the save is not finished
 * when the click returns.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.fragments.DogProfileFragment;
import tordevik.com.android.fragments.EditDogBreedFragment;
import tordevik.com.android.fragments.EditDogMedicalConditionsFragment;
import tordevik.com.android.models.Dog;
import tordevik.com.android.stub.BackendStub;

/** Editing a dog's profile from its settings menu: name, details, breeds, medical conditions, photo. */
@RunWith(RobolectricTestRunner.class)
public class DogProfileActivityTest {

    /**
     * Refilled by setUp before every test, so no test sees another's dog.
     */
    private BackendStub stub;
    private String ann;
    private JSONObject rex;
    private String slug;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.freshApp();
        ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        // Weight 45 lbs, male, not neutered: the starting values the tests check as kept or
        // changed.
        rex = stub.addDog(ann, new JSONObject().put("name", "Rex").put("birth", "2019-04-01").put("gender", "M").put("neutered", false)
                .put("weight", 45).put("weight_unit", "lbs").put("country", "US").put("zip", "10001"));
        slug = rex.getString("slug");
    }

    /** The profile screen as the settings menu opens it, once its breeds and medical conditions have loaded. */
    private DogProfileActivity openProfile(String token) throws Exception {
        // The intent openSettings returns, the one the tap on the dog's name starts, opens the
        // settings menu.
        NewEditDogActivity menu = Robolectric.buildActivity(NewEditDogActivity.class, DogJobs.openSettings(token, slug)).setup().get();
        menu.findViewById(R.id.dog_profile_tv).performClick();
        // The screen the menu tap started is taken from the menu's shadow and built with setup, so
        // it runs through create, start and resume.
        DogProfileActivity profile = Robolectric.buildActivity(DogProfileActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // Gives the breed and medical condition lists time to load before a test reads them.
        TestSupport.pump(1500);
        return profile;
    }

    private static void click(Activity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        // The condition never holds, so this call only lets up to 300 ms pass for the work the
        // click starts.
        TestSupport.until(() -> false, 300);
    }

    @Test
    public void ownerEditsTheDetailsThenRenamesTheDog() throws Exception {
        DogProfileActivity profile = openProfile(ann);
        click(profile, R.id.general_tv);
        ((EditText) profile.findViewById(R.id.weight_et)).setText("300");
        // In the gender switch the second label is female, and in the neutered switch the first is
        // yes, as the checks on "F" and on neutered true show.
        profile.findViewById(R.id.gender_switch).findViewById(R.id.second_label).performClick();
        profile.findViewById(R.id.neutered_switch).findViewById(R.id.first_label).performClick();
        ((EditText) profile.findViewById(R.id.zip_et)).setText("94110");
        click(profile, R.id.save_tv);

        // saved, and back on the profile, where the name is changed and the screen closes
        assertTrue(TestSupport.until(() -> "F".equals(DogJobs.dog(ann, slug).optString("gender")), 5000));
        ((EditText) profile.findViewById(R.id.dog_name_et)).setText("Max");
        // A save after the name change closes the screen, unlike the details save before it.
        click(profile, R.id.save_tv);
        assertTrue(profile.isFinishing());
        assertTrue(TestSupport.until(() -> "Max".equals(DogJobs.dog(ann, slug).optString("name")), 5000));

        JSONObject saved = DogJobs.dog(ann, slug);
        // Typed as 300, stored as 240.
        assertEquals(240, saved.getDouble("weight"), 0);   // more than 240 lbs is taken as 240
        assertEquals("lbs", saved.getString("weight_unit"));
        assertTrue(saved.getBoolean("neutered"));
        assertEquals("94110", saved.getString("zip"));
        // Birth was never touched and comes back in the form it was created with.
        assertEquals("2019-04-01", saved.getString("birth"));
        // The edited Dog goes back to the caller under EDITED_DOG in the result intent.
        Dog edited = shadowOf(profile).getResultIntent().getParcelableExtra("EDITED_DOG");
        assertEquals("Max", edited.get_name());
    }

    @Test
    public void ownerPicksABreedAndAMedicalCondition() throws Exception {
        DogProfileActivity profile = openProfile(ann);
        click(profile, R.id.breeds_tv);
        // The breeds entry swaps the container's fragment instead of opening a new screen.
        assertTrue(profile.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EditDogBreedFragment);
        click(profile, R.id.primary_breed_tv);
        Dialog breeds = ShadowDialog.getLatestDialog();
        ((EditText) breeds.findViewById(R.id.search_box)).setText("Beagle");
        ListView list = breeds.findViewById(R.id.lv);
        // Lets the search text filter the list, so its first row is the Beagle entry.
        TestSupport.pump(200);
        list.performItemClick(list.getChildAt(0), 0, 0);
        breeds.findViewById(R.id.done).performClick();
        assertEquals("Beagle", ((TextView) profile.findViewById(R.id.primary_breed_tv)).getText().toString());
        click(profile, R.id.save_tv);
        // breed1 is null on the server until the save lands, so its presence marks the save.
        assertTrue(TestSupport.until(() -> !DogJobs.dog(ann, slug).isNull("breed1"), 5000));
        assertEquals("Beagle", DogJobs.dog(ann, slug).getJSONObject("breed1").getString("name"));

        // After the breed save the container is back on the profile fragment, where the medical
        // conditions entry is.
        assertTrue(profile.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DogProfileFragment);
        click(profile, R.id.medical_conditions_tv);
        assertTrue(profile.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EditDogMedicalConditionsFragment);
        ListView conditions = profile.findViewById(R.id.wizard_medical_conditions_list);
        // Row 1 is used, and the next line checks that it is Arthritis.
        CheckBox arthritis = conditions.getChildAt(1).findViewById(R.id.medical_condition_checkbox);
        assertEquals("Arthritis", ((TextView) conditions.getChildAt(1).findViewById(R.id.medical_condition_name)).getText().toString());
        arthritis.performClick();
        click(profile, R.id.save_tv);
        // One box ticked, so exactly one condition is saved.
        assertTrue(TestSupport.until(() -> DogJobs.dog(ann, slug).optJSONArray("medical_conditions").length() == 1, 5000));
        JSONObject saved = DogJobs.dog(ann, slug);
        assertEquals("Arthritis", saved.getJSONArray("medical_conditions").getJSONObject(0).getString("name"));
        // Saving the conditions keeps the breed chosen earlier.
        assertEquals("Beagle", saved.getJSONObject("breed1").getString("name"));
    }

    @Test
    public void ownerTakesANewPhotoOfTheDog() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        DogProfileActivity profile = openProfile(ann);
        // With this camera registered for ACTION_IMAGE_CAPTURE, the package manager reports a
        // handler for the capture intent the screen sends.
        shadowOf(profile.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The hash before the change, to tell when the new photo has been stored.
        String before = DogJobs.dog(ann, slug).getString("picture_hash");

        click(profile, R.id.dog_iv);
        // Item 0 of the photo dialog is Take Photo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Take Photo
        Intent capture = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its picture where the screen asked
        File[] pictures = profile.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file: the screen created the file the camera is to fill, and the test writes
        // it in the camera's place.
        assertEquals(1, pictures.length);
        // A 200 by 200 bitmap in one colour, compressed to JPEG at quality 90, serves as the taken
        // picture.
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff884422);
        try (FileOutputStream out = new FileOutputStream(pictures[0])) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data intent, since the picture travels by the file and not by the
        // result.
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, null);

        // A changed hash on the server marks the upload.
        assertTrue(TestSupport.until(() -> !before.equals(DogJobs.dog(ann, slug).optString("picture_hash")), 5000));
        JSONObject picture = DogJobs.call("GET", "picture/dog/" + rex.getInt("id"), ann, null);
        assertFalse(picture.getJSONObject("image").getString("data").isEmpty());
        // Success reaches the caller only after the upload.
        assertTrue(TestSupport.until(() -> shadowOf(profile).getResultCode() == Activity.RESULT_OK, 5000));
    }

    @Test
    public void aClearedWeightKeepsTheDogsWeight() throws Exception {
        DogProfileActivity profile = openProfile(ann);
        click(profile, R.id.general_tv);
        ((EditText) profile.findViewById(R.id.weight_et)).setText("");
        profile.findViewById(R.id.gender_switch).findViewById(R.id.second_label).performClick();
        click(profile, R.id.save_tv);
        assertTrue(TestSupport.until(() -> "F".equals(DogJobs.dog(ann, slug).optString("gender")), 5000));
        // The gender change shows that the save landed; the weight stays 45 although its field was
        // emptied.
        assertEquals(45, DogJobs.dog(ann, slug).getDouble("weight"), 0);
    }

    @Test
    public void aVetEditsTheDetailsButNotTheNameOrPhoto() throws Exception {
        String carl = stub.addUser("carl@example.com", "secret3", "Carl", "Hale");
        // Ann invites Carl to Rex with the VET role and Carl accepts.
        DogJobs.join(ann, rex.getInt("id"), "carl@example.com", carl, "VET");
        DogProfileActivity profile = openProfile(carl);
        // A vet can't edit the name field.
        assertFalse(profile.findViewById(R.id.dog_name_et).isEnabled());
        click(profile, R.id.dog_iv);
        // For a vet, tapping the photo opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(profile, R.id.general_tv);
        ((EditText) profile.findViewById(R.id.weight_et)).setText("50");
        click(profile, R.id.save_tv);
        // A vet's detail edits are still saved: weight 45 becomes 50.
        assertTrue(TestSupport.until(() -> DogJobs.dog(ann, slug).optDouble("weight") == 50, 5000));
        // The name stays Rex.
        assertEquals("Rex", DogJobs.dog(ann, slug).getString("name"));
    }
}
