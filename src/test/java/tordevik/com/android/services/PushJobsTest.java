/*
 * Feeds FirebaseMessageReceiverService the RemoteMessages Firebase delivers and follows what each
 * one leads to, under Robolectric against the BackendStub server. For notification pushes, notify
 * checks the posted notification and returns the Intent behind its tap. open then starts each
 * screen with the Intent it was given and returns the next one it launches, so a test walks the
 * chain PushNotificationsActivity, HomeActivity and the target screen. Silent pushes are checked
 * on an open DogHomeActivity instead, through its view pager and the map it opens. setUp gives
 * every test a signed-in user with two dogs, Rex and Bella, with Rex as the current dog after the
 * splash screen has run.
 */
package tordevik.com.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tordevik.com.android.TestSupport.call;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.activities.DogHomeActivity;
import tordevik.com.android.activities.HomeActivity;
import tordevik.com.android.activities.MapTrackingActivity;
import tordevik.com.android.activities.PostViewPushActivity;
import tordevik.com.android.activities.PushNotificationsActivity;
import tordevik.com.android.activities.SplashActivity;
import tordevik.com.android.activities.WeeklyViewActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.db.AppDatabase;
import tordevik.com.android.models.DogLocation;
import tordevik.com.android.stub.BackendStub;

/** Pushes handed to the app's messaging service as the platform hands them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private BackendStub stub;
    private String token;
    private JSONObject rex;
    private JSONObject bella;

    @Before
    public void setUp() throws Exception {
        // Drops the cached database instance before the app is reset for this test.
        AppDatabase.INSTANCE = null;
        stub = TestSupport.freshApp();
        token = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        // Rex becomes the current dog below while most pushes name Bella, so a tap that switches
        // dogs is visible.
        rex = stub.addDog(token, new JSONObject().put("name", "Rex").put("weight", 20).put("weight_unit", "kg"));
        bella = stub.addDog(token, new JSONObject().put("name", "Bella").put("weight", 8).put("weight_unit", "kg"));
        TestSupport.signIn(token);
        // the app has run before: the launcher fetched the dashboard, Rex is the current dog
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash screen finishes once it has done its start-up work; up to 10 s are allowed.
        assertTrue(TestSupport.until(() -> splash.get().isFinishing(), 10000));
        // Set after the splash, so whatever current dog it chose is replaced by Rex.
        AppSharedPreferences.setCurrentDogSlug(app, rex.getString("slug"));
    }

    /** I1, post: the notification's tap fetches the post from the server and opens it over the dog's home. */
    @Test
    public void postPushOpensThePost() throws Exception {
        String bellaSlug = bella.getString("slug");
        // call runs the Api request with its listener l and returns the reply; the post is created
        // on the server so the tap can fetch it by id.
        JSONObject post = call(l -> Api.get(app).createJournalEntryV2(token, bellaSlug, "PLAY", "Long walk by the river",
                "public", true, null, null, l, 1)).getJSONObject("post");
        // The push_post key and the payload's dog and post ids are what the service turns into the
        // notification's intent.
        Intent tap = notify("Bella", "Ann wrote about Bella", "push_post", new JSONObject().put("dog_id", bella.getInt("id"))
                .put("dog_slug", bella.getString("slug")).put("post_id", post.getInt("id")));

        Intent home = open(PushNotificationsActivity.class, tap);
        // The tap goes through HomeActivity, and the navigation extra tells it which screen to
        // open next.
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Post View", home.getStringExtra("navigation"));
        Intent postView = open(HomeActivity.class, home);
        assertEquals(PostViewPushActivity.class.getName(), postView.getComponent().getClassName());
        // The note and author checked next come from the server's copy of the post, fetched by the
        // id the push carried.
        assertEquals(post.getInt("id"), postView.getIntExtra("postId", -1));
        assertEquals("Long walk by the river", postView.getStringExtra("note"));
        assertEquals("Ann Lee", postView.getStringExtra("userName"));
        // Opening Bella's post makes Bella the current dog in place of Rex.
        assertEquals(bella.getString("slug"), AppSharedPreferences.getCurrentDogSlug(app));
    }

    /** A post reached by swiping from another carries its author's id, so the author's picture loads. */
    @Test
    public void swipedToPostCarriesItsAuthor() throws Exception {
        String rexSlug = rex.getString("slug"), rexId = rex.getString("id");
        JSONArray posts = new JSONArray();
        for (String note : new String[]{"Morning walk", "Evening walk"}) {
            // Each note is posted, then read back as a journal post, so the JSON array holds the
            // fields the viewer shows, user_id among them.
            int id = call(l -> Api.get(app).createJournalEntryV2(token, rexSlug, "PLAY", note,
                    "public", true, null, null, l, 1)).getJSONObject("post").getInt("id");
            posts.put(call(l -> Api.get(app).getJournalPost(token, rexId, id, l, 46)).getJSONObject("journal_post"));
        }
        JSONObject p1 = posts.getJSONObject(0);
        String annId = p1.getString("user_id");
        // as the home screen opens a post from a push
        Intent first = new Intent(app, PostViewPushActivity.class).putExtra("postOrigin", 0).putExtra("postId", p1.getInt("id"))
                .putExtra("activity", p1.getString("activity")).putExtra("userName", p1.getString("user_name")).putExtra("date", p1.getString("date"))
                .putExtra("note", p1.getString("note")).putExtra("jsonArray", posts.toString()).putExtra("index", 0).putExtra("user_id", annId);
        // Starts at index 0 of the two-post array, so a swipe has a next post to go to.
        PostViewPushActivity screen = Robolectric.buildActivity(PostViewPushActivity.class, first).setup().get();
        // Clears what setup launched, so the next started activity is the one the swipe opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        View scroll = screen.findViewById(R.id.scroll_view);
        // Down at x 600 and up at x 100, 50 ms later: a 500 px move to the left, read as a swipe
        // to the next post.
        screen.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 100, 0));
        screen.onTouch(scroll, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The next screen shows post 1 of the array and carries the same author's id.
        assertEquals(posts.getJSONObject(1).getInt("id"), next.getIntExtra("postId", -1));
        assertEquals(annId, next.getStringExtra("user_id"));
    }

    /** I1, day and dog: the tap opens the home of the dog the push names. */
    @Test
    public void dayAndDogPushesOpenThatDogsHome() throws Exception {
        for (String kind : new String[]{"push_day", "push_dog"}) {
            // Rex is made current again for each kind, so the check below sees a switch to Bella.
            AppSharedPreferences.setCurrentDogSlug(app, rex.getString("slug"));
            Intent tap = notify("Bella", "Bella met her goal", kind,
                    new JSONObject().put("dog_id", bella.getInt("id")).put("dog_slug", bella.getString("slug")));
            Intent home = open(PushNotificationsActivity.class, tap);
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
            HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
            // Gives the home screen time to load the dog before the picker label is read.
            TestSupport.pump(300);
            assertEquals("Bella", ((TextView) screen.findViewById(R.id.fragment_home_tv_pick_dog)).getText().toString());
        }
    }

    /** I1, week: the tap fetches the dog and opens its week with the server's goal and the similar dogs' activity. */
    @Test
    public void weekPushOpensTheWeek() throws Exception {
        String bellaSlug = bella.getString("slug");
        // The server's view of Bella, fetched here to compute the figures the week screen should
        // receive.
        JSONObject dog = call(l -> Api.get(app).getDogInfo(token, bellaSlug, l, 2)).getJSONObject("dog");
        Intent tap = notify("Bella", "Bella's week", "push_week",
                new JSONObject().put("dog_id", bella.getInt("id")).put("dog_slug", bella.getString("slug")));
        Intent home = open(PushNotificationsActivity.class, tap);
        assertEquals("Weekly View", home.getStringExtra("navigation"));
        Intent week = open(HomeActivity.class, home);
        assertEquals(WeeklyViewActivity.class.getName(), week.getComponent().getClassName());
        assertEquals(bella.getInt("id"), week.getIntExtra("dog_id", 0));
        // The goal in points divided by the dog's points_scale, rounded: a goal of 1000 with a
        // scale of 8 gives 125.
        assertEquals(Math.round(dog.getInt("daily_goal") / (float) dog.getDouble("points_scale")), week.getIntExtra("daily_goal", -1));
        assertEquals(Math.round(dog.getJSONObject("analytics").getInt("median_same_age_weight_daily_activity") / (float) dog.getDouble("points_scale")),
                week.getIntExtra("similar_dogs_activity", -1));
        // The week screen starts on the date the home intent carried.
        assertEquals(home.getStringExtra("startDate"), week.getStringExtra("startDate"));
    }

    /** Signed out, a tap goes to the start; a message without text, or one for Intercom, shows nothing; a new token is kept. */
    @Test
    public void signedOutTapGoesToTheStartAndOtherMessagesShowNothing() throws Exception {
        TestSupport.signIn("");
        Intent tap = notify("Rex", "Rex's new post", "push_post",
                new JSONObject().put("dog_id", rex.getInt("id")).put("dog_slug", rex.getString("slug")).put("post_id", 1));
        // Without a session, the tap leads to SplashActivity instead of HomeActivity.
        assertEquals(SplashActivity.class.getName(), open(PushNotificationsActivity.class, tap).getComponent().getClassName());

        FirebaseMessageReceiverService service = Robolectric.buildService(FirebaseMessageReceiverService.class).create().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts the notifications already shown, so the check below proves the two messages add
        // none.
        int shown = shadowOf(nm).size();
        // A title with no Message text.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("Title", "Rex").build());
        // A message whose receiver is intercom_sdk, even though it has text.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("receiver", "intercom_sdk")
                .addData("Message", "Support answered").build());
        assertEquals(shown, shadowOf(nm).size());

        service.onNewToken("fcm-token-2");
        // The new token is stored under FirebaseToken in the AppSettings preferences.
        assertEquals("fcm-token-2", app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString("FirebaseToken", null));
    }

    /** I2: silent pushes for the open dog: its new numbers show at once, its new place goes with it to the map. */
    @Test
    public void silentPushesRefreshTheOpenDogScreen() throws Exception {
        stub.addDevice("a1b2c3d4e5f6", "fitbarkv3");
        JSONObject max = stub.addDog(token, new JSONObject().put("name", "Max").put("bluetooth_id", "a1b2c3d4e5f6")
                .put("weight", 30).put("weight_unit", "kg"));
        // Minutes starting an hour ago: 150 + 50 + 5 + 80 + 80 = 365 points today.
        stub.addMinutes("a1b2c3d4e5f6", System.currentTimeMillis() / 1000 - 3600, 150, 50, 5, 80, 80);
        // A second splash run fetches the dashboard again, so that it includes Max.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(TestSupport.until(() -> splash.get().isFinishing(), 10000));
        DogActivityService dogService = Robolectric.buildService(DogActivityService.class).create().get();
        // Routes the app's bindService for DogActivityService to this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, DogActivityService.class), new ComponentName(app, DogActivityService.class), dogService.onBind(null));
        DogHomeActivity home = Robolectric.buildActivity(DogHomeActivity.class,
                new Intent(app, DogHomeActivity.class).putExtra("dog_slug", max.getString("slug"))).setup().get();
        // Time for the dog screen to load its numbers through the bound service.
        TestSupport.pump(1500);
        ViewPager pager = home.findViewById(R.id.view_pager);
        assertEquals("365", todaysPoints(pager));

        String maxSlug = max.getString("slug");
        // the server's numbers for today, as the collar's minutes made them (365 points so far)
        JSONObject fresh = call(l -> Api.get(app).getDogInfo(token, maxSlug, l, 2)).getJSONObject("dog");
        // 100 more than the server holds, so the screen shows 465 only if it took the value from
        // the push; a refresh from the server would still show 365.
        int points = fresh.getInt("activity_value") + 100;
        FirebaseMessageReceiverService service = Robolectric.buildService(FirebaseMessageReceiverService.class).create().get();
        // The payload follows the server's dog JSON, nested under dog_data and dog, with the slug
        // of the open dog.
        JSONObject update = new JSONObject().put("slug", maxSlug).put("activity_value", points).put("last_min_time", fresh.getString("last_min_time"));
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("silent", "true")
                .addData("push_dog_update", new JSONObject().put("dog_data", new JSONObject().put("dog", update)).toString()).build());
        TestSupport.pump(300);
        // The page shows the pushed value with no further fetch.
        assertEquals(String.valueOf(points), todaysPoints(pager));

        // A location push with coordinates, time, accuracy and the last-known-location UI block.
        JSONObject location = new JSONObject().put("dog_slug", maxSlug).put("location_data", new JSONObject().put("latitude", 45.07)
                .put("longitude", 7.68).put("timestamp", System.currentTimeMillis() / 1000).put("accuracy", 12)
                .put("last_known_location", new JSONObject().put("ui", new JSONObject().put("state", "AWAY")
                        .put("message", "Away from home\nseen just now").put("color", "hilight"))));
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("silent", "true")
                .addData("push_location", location.toString()).build());
        TestSupport.pump(300);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        home.findViewById(R.id.expand_icon).performClick();
        // The expand icon launches the map, waited for up to 2 s; the DogLocation it carries must
        // hold the pushed coordinates.
        Intent map = TestSupport.nextStarted(home, 2000);
        assertEquals(MapTrackingActivity.class.getName(), map.getComponent().getClassName());
        DogLocation shown = map.getParcelableExtra("dog_location");
        assertEquals(45.07, shown.getLatLng().latitude, 1e-9);
        assertEquals(7.68, shown.getLatLng().longitude, 1e-9);
    }

    private static String todaysPoints(ViewPager pager) {
        // Pages are tagged with their index as a string, so the current page is found by the
        // current item's tag.
        return ((TextView) pager.findViewWithTag("" + pager.getCurrentItem()).findViewById(R.id.activity_val)).getText().toString();
    }

    // ---- helpers

    /** Hands the service a message as Firebase delivers it; returns the intent of the notification it posts. */
    private Intent notify(String title, String message, String key, JSONObject payload) {
        // A new service per message, created as the platform would before handing it a message.
        FirebaseMessageReceiverService service = Robolectric.buildService(FirebaseMessageReceiverService.class).create().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counting before and after checks that this message posts exactly one notification.
        int before = shadowOf(nm).size();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("Title", title)
                .addData("Message", message).addData(key, payload.toString()).build());
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(before + 1, all.size());
        // The newest notification is the last one in the list.
        Notification n = all.get(all.size() - 1);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message, n.extras.getString(Notification.EXTRA_TEXT));
        // Every push in these tests must land on the general notification channel.
        assertEquals("tordevik.com.android.GENERAL_NOTIFICATION_ID", n.getChannelId());
        // The PendingIntent's saved Intent is what a tap on the notification would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Starts the screen with the intent it was given and returns the next screen it starts. */
    private static Intent open(Class<? extends Activity> screen, Intent intent) throws Exception {
        // Without this, an activity started earlier could be returned as the next one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        // Waits up to 5 s, since a screen may start the next one only after a server reply.
        Intent next = TestSupport.nextStarted(a, 5000);
        assertTrue(next != null);
        return next;
    }

}
