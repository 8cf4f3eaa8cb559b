/*
 * Drives the add-a-dog flows under Robolectric against a BackendStub server and a TrackerStub
 * tracker. setUp creates Ann, registers the tracker's Bluetooth id as a device, signs her in and
 * waits for her cached dashboard. Each test builds every screen by hand from the intent the
 * previous screen started, acts on it, then hands its result code and intent back to the caller
 * with receiveResult, so that order has to be kept. showsWithin moves the clock through SyncHost
 * in 100 ms steps, so timed work such as scanning only runs while it loops. Server state is
 * checked afterwards through DogJobs.call on user_dashboard_v2.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice.DEV_TYPE;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.fragments.WizardBreedFragment;
import tordevik.com.android.fragments.WizardDoneV2Fragment;
import tordevik.com.android.fragments.WizardFBPairingDoneFragment;
import tordevik.com.android.fragments.WizardGeneralInfoFragment1;
import tordevik.com.android.fragments.WizardMedicalConditionFragment;
import tordevik.com.android.fragments.WizardSetGoalFragment;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.services.SyncHost;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.stub.TrackerStub;
import tordevik.com.android.utils.CacheFileUtils;

/** A signed-in user without dogs adds one with a new tracker, accepts invitations, watches the collar video. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.BlePhone.class)
public class AddDogJobsTest {

    /**
     * Application Robolectric runs; used to build intents and to reach the Bluetooth manager.
     */
    private Application app;
    /**
     * Server returned by freshApp; tests add users, dogs and devices to it directly, without going
     * through the screens.
     */
    private BackendStub server;
    /**
     * Value addUser returned for Ann; signIn and DogJobs.call take it to act as her.
     */
    private String ann;
    /**
     * Tracker shared by all tests; each test that pairs calls appear() before building the screens
     * that scan for it.
     */
    private TrackerStub tracker;

    @Before
    public void setUp() throws Exception {
        // freshApp has to come first because it supplies the server that every line below
        // registers with.
        server = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        TestSupport.bluetoothOn(app);
        ann = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        tracker = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_1, "C5:91:7F:78:F8:CE").pairing(true);
        // Registering the tracker's id on the server lets pairing recognise it; the taken test
        // puts the same id on Bob's dog.
        server.addDevice(tracker.bluetoothId(), "fitbarkv1");
        // signed in as SigninActivity leaves it: the token and the dashboard cached
        TestSupport.signIn(ann);
        // The forced dashboard fetch fills the cache the screens read, and the next line polls up
        // to 10000 ms for the cached user info so no test starts before it exists.
        DataManager.getInstance(app).setApplication(app).fetchUserDashboard(true);
        TestSupport.until(() -> CacheFileUtils.getUserInfoJson(app) != null, 10000);
    }

    /** Runs the pairing screen the caller started for a result until it shows the found tracker free, then Next. */
    static void pair(Activity caller) throws Exception {
        // Consumes the pairing request the caller queued, so it must be read before anything else
        // is started from the caller.
        ShadowActivity.IntentForResult pairing = shadowOf(caller).getNextStartedActivityForResult();
        // Setup runs the screen through its lifecycle, which starts the search; the found tracker
        // is shown as free once the pairing-done fragment appears, given up to 20000 ms of
        // advanced clock.
        DeviceSetUpActivity setUp = Robolectric.buildActivity(DeviceSetUpActivity.class, pairing.intent).setup().get();
        assertTrue(showsWithin(setUp, WizardFBPairingDoneFragment.FRAGMENT_TAG, 20000));
        // Next on the done screen sets the result; passing that code and intent back is what lets
        // AddDeviceActivity go on and start the dog wizard.
        shadowOf(setUp).clickMenuItem(R.id.action_next);
        shadowOf(caller).receiveResult(pairing.intent, shadowOf(setUp).getResultCode(), shadowOf(setUp).getResultIntent());
    }

    /** Lets the main looper's clock run until the activity shows the fragment. */
    static boolean showsWithin(FragmentActivity activity, String tag, long millis) throws InterruptedException {
        // Each pass advances 100 ms, so 5000 allows at most 50 steps; the loop stops early as soon
        // as the tag is found.
        for (long t = 0; t < millis && activity.getSupportFragmentManager().findFragmentByTag(tag) == null; t += 100)
            SyncHost.advance(100);
        // Checked once more after the loop so a fragment that shows on the final step still
        // counts.
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    private AddDeviceActivity addDevice() {
        // setup() takes the activity to resumed with its views laid out; the invitation test
        // relies on this to get the pending-invitations dialog.
        return Robolectric.buildActivity(AddDeviceActivity.class, new Intent(app, AddDeviceActivity.class)).setup().get();
    }

    /** The general-info step: born 1 April 2020, 45 lb, zip 02138, neutered. */
    private static void fillGeneralInfo(FragmentActivity wizard) throws InterruptedException {
        wizard.findViewById(R.id.month_btn).performClick();
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 3 is April; the server later stores this as
        // "2020-4-1".
        birthday.updateDate(2020, 3, 1);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets queued work run so the chosen date is applied before the remaining fields are
        // filled.
        TestSupport.pump(0);
        ((EditText) wizard.findViewById(R.id.weight_et)).setText("45");
        ((EditText) wizard.findViewById(R.id.zip_code_et)).setText("02138");
        // Clicking the first_label inside the neutered switch selects its first option.
        wizard.findViewById(R.id.dog_info_info_neutered_switch).findViewById(R.id.first_label).performClick();
    }

    private static void next(FragmentActivity wizard, String step) throws InterruptedException {
        // The assertion message is the expected tag, so a failure names the step that did not show
        // within 5000 ms.
        shadowOf(wizard).clickMenuItem(R.id.action_next);
        assertTrue(step, showsWithin(wizard, step, 5000));
    }

    @Test
    public void pairANewTrackerFillTheWizardWatchTheVideoAndTheDogIsOnTheServer() throws Exception {
        tracker.appear();
        AddDeviceActivity add = addDevice();
        // The set-up button starts DeviceSetUpActivity for a result, which pair then consumes.
        add.findViewById(R.id.set_up_iv).performClick();
        pair(add);
        // Once pairing returns, AddDeviceActivity starts the wizard with the paired tracker's id
        // in the bluetooth_id extra.
        Intent wizardIntent = shadowOf(add).getNextStartedActivity();
        assertEquals(tracker.bluetoothId(), wizardIntent.getStringExtra("bluetooth_id"));

        CreateDogActivity wizard = Robolectric.buildActivity(CreateDogActivity.class, wizardIntent).setup().get();
        ((EditText) wizard.findViewById(R.id.wizard_dog_name_et)).setText("Rex");
        next(wizard, WizardGeneralInfoFragment1.FRAGMENT_TAG);
        fillGeneralInfo(wizard);
        next(wizard, WizardBreedFragment.FRAGMENT_TAG);
        ((Spinner) wizard.findViewById(R.id.wizard_breed_primary_spinner)).setSelection(2);
        // Lets the selection be processed before Next moves past the breed step.
        TestSupport.pump(0);
        next(wizard, WizardMedicalConditionFragment.FRAGMENT_TAG);
        next(wizard, WizardSetGoalFragment.FRAGMENT_TAG);
        // The title is read before choosing the goal so it can be matched against the daily_goal
        // the server stored.
        String active = ((TextView) wizard.findViewById(R.id.title_act)).getText().toString();
        assertNotEquals("the stand-in's targets, not the defaults", "Active: 6,500 BarkPoints", active);
        wizard.findViewById(R.id.active_rl).performClick();
        next(wizard, WizardDoneV2Fragment.FRAGMENT_TAG);

        // Ann had no dogs, so the dog the wizard created is relations[0].
        JSONArray relations = DogJobs.call("GET", "user_dashboard_v2", ann, null).getJSONObject("user_dashboard").getJSONArray("relations");
        JSONObject rex = relations.getJSONObject(0).getJSONObject("dog");
        assertEquals("Rex", rex.getString("name"));
        assertEquals(tracker.bluetoothId(), rex.getString("bluetooth_id"));
        assertEquals("2020-4-1", rex.getString("birth"));
        assertEquals("Australian Shepherd", rex.getJSONObject("breed1").getString("name"));
        // The goal is formatted with US grouping, so a daily_goal of 7200 must appear as "7,200"
        // in the title read earlier.
        assertEquals(active, "Active: " + NumberFormat.getNumberInstance(Locale.US).format(rex.getInt("daily_goal")) + " BarkPoints");

        // the wizard ends once a collar video was watched to its end, streamed from the stand-in
        assertFalse(((Toolbar) wizard.findViewById(R.id.wizard_toolbar)).getMenu().findItem(R.id.action_next).isVisible());
        // Next is hidden at this point; the small collar button starts VideoViewActivity for a
        // result.
        wizard.findViewById(R.id.small_collar_btn).performClick();
        ShadowActivity.IntentForResult watch = shadowOf(wizard).getNextStartedActivityForResult();
        VideoViewActivity video = Robolectric.buildActivity(VideoViewActivity.class, watch.intent).setup().get();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video_view));
        // The player's path is an http URL served by the BackendStub; opening it proves the stream
        // answers 200 with an mp4 type.
        HttpURLConnection stream = (HttpURLConnection) new URL(player.getVideoPath()).openConnection();
        assertEquals(200, stream.getResponseCode());
        assertEquals("video/mp4", stream.getContentType());
        // Robolectric does not prepare media itself, so the prepared listener is called by hand,
        // which starts playback.
        player.getOnPreparedListener().onPrepared(null);
        assertTrue(((VideoView) video.findViewById(R.id.video_view)).isPlaying());
        // Back while the first video is unfinished leaves the activity open.
        video.onBackPressed();
        assertFalse("the first video must be watched to its end", video.isFinishing());
        // Only completion finishes the video screen; its result, handed back, makes Next visible
        // in the wizard.
        player.getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        shadowOf(wizard).receiveResult(watch.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        assertTrue(((Toolbar) wizard.findViewById(R.id.wizard_toolbar)).getMenu().findItem(R.id.action_next).isVisible());
        shadowOf(wizard).clickMenuItem(R.id.action_next);
        // After Next, 100 ms of pumping is enough for the wizard to close AddDeviceActivity.
        TestSupport.pump(100);
        assertTrue(add.isFinishing());

        // Next offers to invite the phone's contacts to follow Rex, then the pack opens
        Intent invite = shadowOf(wizard).getNextStartedActivity();
        assertEquals(InviteContactsActivity.class.getName(), invite.getComponent().getClassName());
        // The invite screen gets the server's numeric dog id as a string extra.
        assertEquals(String.valueOf(rex.getInt("id")), invite.getStringExtra("dog_id"));
        // The rest of the invite flow is checked by the shared helper against the same server.
        InviteContactsActivityTest.checkedContactIsInvitedToFollowTheDog(server, invite);
    }

    /**
     * The wizard opened from the menu pairs its tracker, and a rotation keeps the step and the tracker without pairing
     * again; a country tapped in the dialog but closed with its X is not taken.
     */
    @Test
    public void wizardFromTheMenuKeepsItsTrackerWhenRecreatedAndAClosedCountryDialogChangesNothing() throws Exception {
        tracker.appear();
        // Opened from the menu without a bluetooth_id extra, so the wizard starts pairing itself,
        // which pair consumes.
        ActivityController<CreateDogActivity> c = Robolectric.buildActivity(CreateDogActivity.class,
                new Intent(app, CreateDogActivity.class)).setup();
        pair(c.get());
        ((EditText) c.get().findViewById(R.id.wizard_dog_name_et)).setText("Rex");
        next(c.get(), WizardGeneralInfoFragment1.FRAGMENT_TAG);
        // recreate() replaces the activity as a configuration change would; c.get() then returns
        // the new instance.
        c.recreate();
        CreateDogActivity wizard = c.get();
        // Null means the recreated wizard did not queue another pairing request.
        assertNull("no second pairing", shadowOf(wizard).getNextStartedActivityForResult());
        // The name field stays hidden, showing the new instance resumed past the name step.
        assertEquals(View.GONE, wizard.findViewById(R.id.wizard_name_layout).getVisibility());

        fillGeneralInfo(wizard);
        wizard.findViewById(R.id.location_btn).performClick();
        Dialog countries = ShadowDialog.getLatestDialog();
        ListView rows = countries.findViewById(R.id.lv);
        // Finds the CA row by scanning the adapter's items in order.
        int ca = 0;
        while (!"CA".equals(rows.getAdapter().getItem(ca)))
            ca++;
        rows.performItemClick(null, ca, ca);
        // Closing with the X after tapping CA must discard the tap, so the server keeps country
        // "US" below.
        countries.findViewById(R.id.close_iv).performClick();
        next(wizard, WizardBreedFragment.FRAGMENT_TAG);
        ((Spinner) wizard.findViewById(R.id.wizard_breed_primary_spinner)).setSelection(2);
        TestSupport.pump(0);
        next(wizard, WizardMedicalConditionFragment.FRAGMENT_TAG);
        next(wizard, WizardSetGoalFragment.FRAGMENT_TAG);
        next(wizard, WizardDoneV2Fragment.FRAGMENT_TAG);

        JSONObject rex = DogJobs.call("GET", "user_dashboard_v2", ann, null).getJSONObject("user_dashboard")
                .getJSONArray("relations").getJSONObject(0).getJSONObject("dog");
        assertEquals("Rex", rex.getString("name"));
        assertEquals(tracker.bluetoothId(), rex.getString("bluetooth_id"));
        assertEquals("US", rex.getString("country"));
    }

    @Test
    public void aTrackerAnotherDogWearsIsReportedTaken() throws Exception {
        String bob = server.addUser("bob@example.com", "secret2", "Bob", "Ray");
        // Bob's dog Max already carries the tracker's Bluetooth id, so the server treats it as
        // taken.
        server.addDog(bob, new JSONObject().put("name", "Max").put("bluetooth_id", tracker.bluetoothId()));
        tracker.appear();
        AddDeviceActivity add = addDevice();
        add.findViewById(R.id.set_up_iv).performClick();
        ShadowActivity.IntentForResult pairing = shadowOf(add).getNextStartedActivityForResult();
        DeviceSetUpActivity setUp = Robolectric.buildActivity(DeviceSetUpActivity.class, pairing.intent).setup().get();
        // Up to 200 steps of 100 ms, 20000 ms in all, until the set-up screen finishes by itself;
        // no done fragment is expected here.
        for (int i = 0; i < 200 && !setUp.isFinishing(); i++)
            SyncHost.advance(100);
        // The taken flag travels back in the isTaken extra.
        assertTrue(shadowOf(setUp).getResultIntent().getBooleanExtra("isTaken", false));
        shadowOf(add).receiveResult(pairing.intent, shadowOf(setUp).getResultCode(), shadowOf(setUp).getResultIntent());
        // On that result AddDeviceActivity routes to DeviceAlreadyTakenActivity instead of the
        // wizard.
        assertEquals(DeviceAlreadyTakenActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withBluetoothOffPairingAsksToTurnItOnThenFindsTheTracker() throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // setUp turned Bluetooth on, so it is switched off again before any screen starts.
        shadowOf(adapter).setEnabled(false);
        tracker.appear();
        AddDeviceActivity add = addDevice();
        add.findViewById(R.id.set_up_iv).performClick();
        ShadowActivity.IntentForResult pairing = shadowOf(add).getNextStartedActivityForResult();
        DeviceSetUpActivity setUp = Robolectric.buildActivity(DeviceSetUpActivity.class, pairing.intent).setup().get();
        // With the adapter off, the set-up screen asks the system to enable Bluetooth.
        ShadowActivity.IntentForResult ask = shadowOf(setUp).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // 12000 ms of clock pass without the done fragment: no pairing happens while Bluetooth is
        // off.
        assertFalse(showsWithin(setUp, WizardFBPairingDoneFragment.FRAGMENT_TAG, 12000));

        // the user lets the system turn Bluetooth on
        shadowOf(adapter).setEnabled(true);
        // The adapter is enabled before the result is delivered so the screen sees it on when it
        // handles RESULT_OK.
        shadowOf(setUp).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(showsWithin(setUp, WizardFBPairingDoneFragment.FRAGMENT_TAG, 20000));
    }

    @Test
    public void seeAndAcceptAPendingInvitationWhileSettingUp() throws Exception {
        String bob = server.addUser("bob@example.com", "secret2", "Bob", "Ray");
        JSONObject max = server.addDog(bob, new JSONObject().put("name", "Max"));
        JSONObject invite = new JSONObject().put("dog_id", max.getInt("id")).put("username", "ann@example.com").put("profile", "FRIEND");
        // Bob invites Ann to Max before the add screen opens, so the screen finds one pending
        // invitation.
        DogJobs.call("POST", "invitation", bob, new JSONObject().put("invitation", invite));
        AddDeviceActivity add = addDevice();
        // The dialog appears once the add screen has loaded the pending invitations; waits up to
        // 5000 ms.
        assertTrue(TestSupport.until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("1", ((TextView) dialog.findViewById(R.id.invitation_count_tv)).getText().toString());
        dialog.findViewById(R.id.see_invites_btn).performClick();

        InvitationsListActivity list = Robolectric.buildActivity(InvitationsListActivity.class,
                shadowOf(add).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.invitations_lv);
        // populateItems lays out the rows so getChildAt(0) returns a view.
        shadowOf(rows).populateItems();
        assertEquals("Max", ((TextView) rows.getChildAt(0).findViewById(R.id.dog_name_tv)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.accept_invitation).performClick();
        assertTrue(TestSupport.until(() -> "Successfully accepted the invitation.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        JSONArray relations = DogJobs.call("GET", "user_dashboard_v2", ann, null).getJSONObject("user_dashboard").getJSONArray("relations");
        assertEquals("Max", relations.getJSONObject(0).getJSONObject("dog").getString("name"));
        // After acceptance Ann's pending list is empty and Max is her first relation.
        assertEquals(0, DogJobs.call("GET", "invitations_v2/pending", ann, null).getJSONObject("invitations").getJSONArray("pending").length());

        // Rows are laid out again because the accepted row now shows a different button text.
        shadowOf(rows).populateItems();
        TextView goHome = rows.getChildAt(0).findViewById(R.id.accept_invitation);
        assertEquals("Go to Home Pack", goHome.getText().toString());
        goHome.performClick();
        TestSupport.pump(100);
        assertEquals(HomePackActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Going to the home pack also closes AddDeviceActivity.
        assertTrue(add.isFinishing());
    }
}
