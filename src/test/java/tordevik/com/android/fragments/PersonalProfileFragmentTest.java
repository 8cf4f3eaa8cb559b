/*
 * Tests of the personal profile reached through the pack screen's drawer. setUp uploads a picture
 * for Ann through Api, signs her in, goes from splash to the pack screen, opens the drawer and the
 * profile row, and waits until the first-name field shows Ann; every test begins from that open
 * profile. Checks read the stub's account record through stored, or the shared preferences, after
 * driving the edit and done menu items, the photo dialog, activity results and check boxes. The
 * last test reaches the same profile through the trackers screen's side menu and MenuActivity.
 */
package tordevik.com.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.activities.HumanTrackersListActivity;
import tordevik.com.android.activities.MenuActivity;
import tordevik.com.android.activities.SplashActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.stub.BackendStub;

/** The personal profile, opened from the pack screen's drawer: names, leader board, photo, all-day sync. */
@RunWith(RobolectricTestRunner.class)
public class PersonalProfileFragmentTest {

    private BackendStub stub;
    private Context app;
    private Activity pack;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        stub.addDog(ann, new JSONObject().put("name", "Rex").put("gender", "male").put("birth", "2019-04-01").put("weight", 45).put("weight_unit", "lbs"));
        // Ann has a picture: the drawer shows it first, so the profile finds it cached
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 48x48 JPEG, Base64-encoded, gives Ann a picture on the server before the app
        // starts.
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        TestSupport.call(l -> Api.get(app).setUserPicture(ann, Base64.getEncoder().encodeToString(jpeg.toByteArray()), l, 35));
        TestSupport.signIn(ann);
        Intent home = TestSupport.nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get(), 5000);
        pack = Robolectric.buildActivity(HomePackActivity.class, home).setup().get();
        pack.findViewById(R.id.menu_button).performClick();
        // Lets the drawer open before its profile row is clicked.
        TestSupport.pump(500);
        pack.findViewById(R.id.profile_layout).performClick();
        // The profile loads asynchronously; the extra pump after the first name shows lets the
        // rest of it fill.
        assertTrue(TestSupport.until(() -> "Ann".equals(text(pack, R.id.fragment_personal_profile_tv_first_name)), 5000));
        TestSupport.pump(300);
    }

    private static String text(Activity screen, int id) {
        EditText field = screen.findViewById(id);
        // Gives null when the field is not on screen yet, so a poll on it keeps waiting instead of
        // throwing.
        return field == null ? null : field.getText().toString();
    }

    private boolean stored(String key, Object value) {
        try {
            // String forms are compared, so a boolean true and the text "true" match and a missing
            // key reads as "null"; any exception counts as not stored so that until keeps polling.
            return String.valueOf(value).equals(String.valueOf(stub.account("ann@example.com").opt(key)));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void editedNamesAndTheLeaderBoardChoiceAreSaved() throws Exception {
        CheckBox leaderBoard = pack.findViewById(R.id.opt_out_cb);
        // The leader board box starts checked, and the name fields stay disabled until edit is
        // chosen.
        assertTrue(leaderBoard.isChecked());
        assertFalse(pack.findViewById(R.id.fragment_personal_profile_tv_first_name).isEnabled());

        shadowOf(pack).clickMenuItem(R.id.action_edit);
        ((EditText) pack.findViewById(R.id.fragment_personal_profile_tv_first_name)).setText("Anne");
        ((EditText) pack.findViewById(R.id.fragment_personal_profile_tv_last_name)).setText("Lea");
        // The check box change is stored at once, before Done is chosen.
        leaderBoard.performClick();
        assertTrue(TestSupport.until(() -> stored("leader_board_opt_out", true), 5000));

        shadowOf(pack).clickMenuItem(R.id.action_done);
        // Names are stored only on Done, and the fields are locked again afterwards.
        assertTrue(TestSupport.until(() -> stored("first_name", "Anne") && stored("last_name", "Lea"), 5000));
        assertFalse(pack.findViewById(R.id.fragment_personal_profile_tv_first_name).isEnabled());
    }

    @Test
    public void aPhotoFromTheCameraOrTheGalleryBecomesThePicture() throws Exception {
        // A camera activity that resolves ACTION_IMAGE_CAPTURE is registered so that the camera
        // choice can start one.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(pack).clickMenuItem(R.id.action_edit);
        // The picture already stored, so a change can be detected.
        String before = stub.account("ann@example.com").getString("picture");

        pack.findViewById(R.id.fragment_personal_profile_container_rl_camera).performClick();
        // Item 0 of the photo dialog is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult shot = shadowOf(pack).getNextStartedActivityForResult();
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written into the external Pictures folder under the last path segment of
        // the output URI the app passed to the camera.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // RESULT_OK with no data: the camera result carries the photo only through the file
        // written above.
        shadowOf(pack).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertTrue(TestSupport.until(() -> !stored("picture", before), 5000));
        String fromCamera = stub.account("ann@example.com").getString("picture");

        shadowOf(pack).clickMenuItem(R.id.action_done);
        // Done and then edit again start a fresh edit for the gallery pick.
        shadowOf(pack).clickMenuItem(R.id.action_edit);
        pack.findViewById(R.id.fragment_personal_profile_container_rl_camera).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(pack).getNextStartedActivityForResult();
        // Item 1 of the dialog starts a chooser whose EXTRA_INTENT holds the ACTION_PICK request.
        Intent chosen = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, chosen.getAction());
        ContentValues image = new ContentValues();
        image.put(MediaStore.MediaColumns.DISPLAY_NAME, "gallery.png");
        image.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // A MediaStore image row is created and then filled with real PNG bytes, so the URI
        // returned as the pick can be read.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(picked)) {
            ImageIO.write(new BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        shadowOf(pack).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Compared with the camera picture, so only the gallery image can pass.
        assertTrue(TestSupport.until(() -> !stored("picture", fromCamera), 5000));
    }

    @Test
    public void theAllDaySyncSwitchIsStored() {
        CheckBox sync = pack.findViewById(R.id.background_sync_cb);
        // All-day sync starts on.
        assertTrue(sync.isChecked());
        sync.performClick();
        // Each click writes the preference at once, with no Done needed.
        assertFalse(AppSharedPreferences.isBackgroundSyncOn(app));
        sync.performClick();
        assertTrue(AppSharedPreferences.isBackgroundSyncOn(app));
    }

    @Test
    public void theOlderSideMenuOpensTheProfileOnItsOwnScreen() throws Exception {
        pack.findViewById(R.id.menu_button).performClick();
        TestSupport.pump(500);
        pack.findViewById(R.id.human_activity_monitor_layout).performClick();
        // The human activity monitor row opens HumanTrackersListActivity, built from the intent
        // the pack screen started.
        Activity trackers = Robolectric.buildActivity(HumanTrackersListActivity.class, TestSupport.nextStarted(pack, 5000)).setup().get();
        trackers.findViewById(R.id.menu_iv).performClick();
        // the screen's own menu, the last view of its layout (the Fitbit page inside holds another)
        ViewGroup screen = (ViewGroup) ((ViewGroup) trackers.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(screen.getChildCount() - 1).findViewById(R.id.profile_layout).performClick();
        Activity menu = Robolectric.buildActivity(MenuActivity.class, TestSupport.nextStarted(trackers, 2000)).setup().get();
        // MenuActivity shows the profile on its own screen; the last name is polled because it
        // loads asynchronously.
        assertTrue(TestSupport.until(() -> "Lee".equals(text(menu, R.id.fragment_personal_profile_tv_last_name)), 5000));
        assertEquals("Ann", text(menu, R.id.fragment_personal_profile_tv_first_name));
    }
}
