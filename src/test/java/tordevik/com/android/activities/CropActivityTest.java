/*
 * Follows the share flow from a dog's home: pick the camera item, grant the camera permission,
 * feed back an 800 by 600 photo, crop it in CropActivity, then choose an app from a share sheet.
 * The stub holds one hour-old batch of minutes whose points add up to the activity value the crop
 * screen receives. Robolectric neither runs other apps nor calls back on its own, so the test
 * writes the photo itself, hands each activity result back with receiveResult, and registers two
 * fake share targets in the shadow package manager.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.stub.BackendStub;

/** A photo from the camera, cropped and stamped with the day's numbers, goes to the share sheet. */
@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    @Test
    public void cameraPhotoIsCroppedStampedAndOfferedToTheShareApps() throws Exception {
        // Fresh stub, then one user with one dog wearing a collar, signed in before the dog's home
        // is opened.
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        JSONObject rex = HomeJobs.dog(stub, ann, "Rex", "C1D2E3F4A5B6", "fitbarkv2");
        // Minutes stamped an hour ago whose points sum to 150 + 50 + 5 + 80 + 80 = 365, the
        // "activity_val" the crop intent must carry.
        stub.addMinutes("C1D2E3F4A5B6", System.currentTimeMillis() / 1000 - 3600, 150, 50, 5, 80, 80);
        TestSupport.signIn(ann);
        DogHomeActivity home = HomeJobs.dogHome(rex.getString("slug"));

        home.findViewById(R.id.share_layout).performClick();
        // The first item of the chooser dialog is the one the next line expects to request the
        // camera permission.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // the camera may be used once the user allows it
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests itself, so the grant is delivered by
        // calling the callback directly with the request code 8.
        home.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // the camera app writes its 800 x 600 photo where it was told to
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = home.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Tells the home the capture succeeded; the photo is already at the output URI, so no data
        // intent is needed.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        Intent cropIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());
        assertEquals("Rex", cropIntent.getStringExtra("name"));
        assertEquals("365", cropIntent.getStringExtra("activity_val"));

        // Pressing OK on the crop screen finishes it, and its result URI holds a 600 by 600 image
        // cut from the 800 by 600 photo.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.ok_btn).performClick();
        assertTrue(crop.isFinishing());
        Intent cropped = shadowOf(crop).getResultIntent();
        try (InputStream in = crop.getContentResolver().openInputStream(cropped.getData())) {
            Bitmap stamped = BitmapFactory.decodeStream(in);
            assertEquals(600, stamped.getWidth());
            assertEquals(600, stamped.getHeight());
        }

        // two apps take pictures: the user picks one of them
        addShareApp(home, "org.example.chat", "Chat");
        addShareApp(home, "org.example.mail", "Mail");
        // Handing the crop result back to the home is what raises the share sheet, which lists the
        // two registered apps.
        shadowOf(home).receiveResult(cropIntent, Activity.RESULT_OK, cropped);
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, sheet.getListView().getAdapter().getCount());
        // Item 1 is the second app added, so the send intent must target the mail package and
        // carry the cropped image's URI as its stream.
        shadowOf(sheet).clickOnItem(1);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("org.example.mail", share.getPackage());
        assertEquals(cropped.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static void addShareApp(Activity activity, String packageName, String label) {
        ComponentName app = new ComponentName(packageName, packageName + ".Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // Turns the checked exception into an unchecked one, so the helper declares nothing.
            throw new IllegalStateException(e);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }
}
