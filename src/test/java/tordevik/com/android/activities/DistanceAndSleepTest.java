/*
 * Covers two per-dog editors, one for distance calibration in points per mile and one for the
 * sleep window, each saving to the backend stub and handing the edited value back in its result.
 * The distance test goes the way a user would, through the dog's home, after caching the dashboard
 * and binding DogActivityService by hand; the other tests open the editors directly with a Dog
 * built from the stub's JSON. On a phone set to British English the distance editor shows and
 * accepts points per kilometre but saves points per mile.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.GsonBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.deserializers.DeserializerForDog;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.models.Dog;
import tordevik.com.android.services.DogActivityService;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.utils.CacheFileUtils;

/**
 * A dog's distance calibration, opened by a tap on today's distance on the dog's home (DogHomeActivity's
 * onMilesClicked), and its sleep interval, which nothing in the app opens (the intent carries the dog under the
 * screen's key).
 */
@RunWith(RobolectricTestRunner.class)
public class DistanceAndSleepTest {

    /**
     * Collar id registered on the server as a v3 device and worn by Rex in every test.
     */
    private static final String COLLAR = "c1d2e3f4a5b6";

    private BackendStub stub;
    private String ann;
    private String slug;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.freshApp();
        stub.addDevice(COLLAR, "fitbarkv3");
        ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        // The dog carries birth, gender, weight and location fields as well as its collar.
        slug = stub.addDog(ann, new JSONObject().put("name", "Rex").put("bluetooth_id", COLLAR).put("birth", "2019-04-01").put("gender", "M")
                .put("weight", 45).put("weight_unit", "lbs").put("country", "US").put("zip", "10001")).getString("slug");
        TestSupport.signIn(ann);
    }

    /**
     * Reads Rex back from the server and deserializes the JSON into a Dog with DeserializerForDog.
     */
    private Dog dog() {
        return new GsonBuilder().registerTypeAdapter(Dog.class, new DeserializerForDog()).create()
                .fromJson(DogJobs.dog(ann, slug).toString(), Dog.class);
    }

    /** The screen with the extras the dog's home gives it. */
    private EditDistanceSettingsActivity openDistance() {
        Dog dog = dog();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditDistanceSettingsActivity.class);
        intent.putExtra(EditDistanceSettingsActivity.ARGS_EDIT_DOG, dog);
        // The default extra is points_per_mile divided by points_scale, rounded to a whole number.
        intent.putExtra(EditDistanceSettingsActivity.ARGS_DEFAULT_PTS_MILE, Math.round(dog.getPoints_per_mile() / dog.getPoints_scale()));
        return Robolectric.buildActivity(EditDistanceSettingsActivity.class, intent).setup().get();
    }

    @Test
    public void ownerTapsTodaysDistanceAndSetsThePointsPerMile() throws Exception {
        // Local midnight today in epoch seconds, so minutes at this time fall on today's page.
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        stub.addMinutes(COLLAR, today - 3 * 86400, 30, 40, 50);   // days with activity, so the home has pages
        stub.addMinutes(COLLAR, today, 30, 40);
        Application app = RuntimeEnvironment.getApplication();
        // The dashboard fetch fills the cache that the dog's home reads; the wait gives it up to
        // ten seconds.
        DataManager.getInstance(app).setApplication(app).fetchUserDashboard(true);
        TestSupport.until(() -> CacheFileUtils.getUserInfoJson(app) != null, 10000);
        // the host's part: the dog's home binds the app's DogActivityService, which Robolectric answers only when told
        DogActivityService service = Robolectric.setupService(DogActivityService.class);
        // The binder from this service instance is registered so that the home's bind call
        // succeeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DogActivityService.class), service.new LocalBinder());
        AppSharedPreferences.setCurrentDogSlug(app, slug);   // as the leader board opens a dog of mine
        Intent home = new Intent(app, DogHomeActivity.class).putExtra("dog_slug", slug);
        DogHomeActivity dogHome = Robolectric.buildActivity(DogHomeActivity.class, home).setup().get();
        ViewPager days = dogHome.findViewById(R.id.view_pager);
        // The pager builds its pages asynchronously, so the test waits until it has at least one
        // child.
        assertTrue(TestSupport.until(() -> days.getChildCount() > 0, 10000));
        View distance = null;
        // Today's page is the one whose distance view is tagged TRUE; if no page is tagged,
        // distance stays null and the test fails on the next line.
        for (int i = 0; i < days.getChildCount(); i++)
            if (Boolean.TRUE.equals(days.getChildAt(i).findViewById(R.id.miles_val).getTag()))
                distance = days.getChildAt(i).findViewById(R.id.miles_val);   // today's page
        // today's 30 + 40 points at the default 1200 points per mile, in miles to two decimals
        assertEquals(String.valueOf(Math.round((30 + 40) * 100f / 1200) / 100f), ((TextView) distance).getText().toString());
        // With 70 points at 1200 per mile, 70 * 100 / 1200 is about 5.83, which rounds to 6, so
        // the view reads "0.06".
        distance.performClick();

        EditDistanceSettingsActivity screen = Robolectric.buildActivity(EditDistanceSettingsActivity.class,
                TestSupport.nextStarted(dogHome, 3000)).setup().get();
        assertEquals("How many points does Rex earn per mile? The default is 1200.",
                ((TextView) screen.findViewById(R.id.edit_dist_header_tv)).getText().toString());
        EditText points = screen.findViewById(R.id.pts_to_miles_et);
        assertEquals("1200", points.getText().toString());

        // The saved value reaches the server, and the screen returns it as the "ptsPerMile" extra
        // with RESULT_OK.
        points.setText("1500");
        screen.findViewById(R.id.save_tv).performClick();
        assertTrue(TestSupport.until(screen::isFinishing, 5000));
        assertEquals(1500, DogJobs.dog(ann, slug).getInt("points_per_mile"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1500, shadowOf(screen).getResultIntent().getIntExtra("ptsPerMile", -1));
    }

    @Test
    public void noNumberIsNotSentAndResetAsksFirst() throws Exception {
        // Sets 1500 on the server first, so the field starts away from the default and the reset
        // has something to change.
        DogJobs.call("PUT", "dog/" + slug, ann, new JSONObject().put("dog", new JSONObject().put("points_per_mile", 1500)));
        EditDistanceSettingsActivity screen = openDistance();
        EditText points = screen.findViewById(R.id.pts_to_miles_et);
        assertEquals("1500", points.getText().toString());

        points.setText("");
        screen.findViewById(R.id.save_tv).performClick();
        assertEquals("Please enter a valid number", ShadowToast.getTextOfLatestToast());
        // Runs the looper for half a second to show that an empty field neither saves nor closes
        // the screen.
        TestSupport.pump(500);
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.reset_default_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Cancelling the reset dialog leaves the stored 1500 untouched.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.pump(500);
        assertEquals(1500, DogJobs.dog(ann, slug).getInt("points_per_mile"));

        screen.findViewById(R.id.reset_default_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.until(screen::isFinishing, 5000));
        // Confirming the reset saves the default 1200 and closes the screen.
        assertEquals(1200, DogJobs.dog(ann, slug).getInt("points_per_mile"));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void aMetricPhoneShowsAndSavesPointsPerKilometre() throws Exception {
        EditDistanceSettingsActivity screen = openDistance();
        EditText points = screen.findViewById(R.id.pts_to_miles_et);
        // 1200 points per mile divided by about 1.609 kilometres per mile is a little over 745.
        assertEquals("745", points.getText().toString());   // 1200 per mile

        points.setText("1000");
        screen.findViewById(R.id.save_tv).performClick();
        assertTrue(TestSupport.until(screen::isFinishing, 5000));
        // 1000 per kilometre times about 1.609 kilometres per mile gives the 1609 per mile stored
        // on the server.
        assertEquals(1609, DogJobs.dog(ann, slug).getInt("points_per_mile"));
    }

    @Test
    public void ownerMovesTheSleepIntervalAndItEndsFourHoursLater() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditSleepIntervalActivity.class);
        intent.putExtra(EditSleepIntervalActivity.ARGS_DOG, dog());
        // The sleep editor is opened directly, with the Dog from the server under its own key.
        EditSleepIntervalActivity screen = Robolectric.buildActivity(EditSleepIntervalActivity.class, intent).setup().get();
        Spinner start = screen.findViewById(R.id.start_spinner);
        Spinner end = screen.findViewById(R.id.end_spinner);
        assertEquals("10:00 PM", start.getSelectedItem());
        // The end spinner is disabled and shows the start time plus four hours.
        assertFalse(end.isEnabled());

        // Selecting index 20 makes the start hour 20; the end follows at 20 + 4 = 24, which wraps
        // to 0 and reads "0:00 AM".
        start.setSelection(20);
        TestSupport.pump(200);
        assertEquals("0:00 AM", end.getSelectedItem());
        screen.findViewById(R.id.save_tv).performClick();

        // Both hours are checked on the server and on the Dog returned as "EDITED_DOG".
        assertTrue(TestSupport.until(screen::isFinishing, 5000));
        JSONObject saved = DogJobs.dog(ann, slug);
        assertEquals(20, saved.getInt("sleep_score_start_hour"));
        assertEquals(0, saved.getInt("sleep_score_end_hour"));
        Dog edited = shadowOf(screen).getResultIntent().getParcelableExtra("EDITED_DOG");
        assertEquals(20, edited.getSleep_score_start_hour());
        assertEquals(0, edited.getSleep_score_end_hour());
    }
}
