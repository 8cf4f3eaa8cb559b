/*
 * Opens the map screen from the dog's home through its expand icon and checks the extras it
 * carries. It then turns live tracking on and sends location pushes through the messaging service,
 * to check what the map returns and what the home passes on the next time the map opens. Every
 * test rebuilds the stub backend with TestSupport.freshApp, so no state is shared between tests.
 * The order of lifecycle steps matters: the home is paused while the map runs, gets the map's
 * result, and is resumed before the next push.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.DogLocation;
import tordevik.com.android.services.FirebaseMessageReceiverService;
import tordevik.com.android.stub.BackendStub;

/**
 * The GPS dog's home opens the map screen with the dog, where it was last seen, its tracking
 * and its safe places; live tracking follows the location pushes and hands the latest place back.
 * (Google Maps never calls back under Robolectric, so markers and shapes are not drawn here.)
 */
@RunWith(RobolectricTestRunner.class)
public class MapTrackingActivityTest {

    /**
     * The one collar id used for setup, tracking points and pushes; moved always writes its point
     * to this collar, whatever dog it is given.
     */
    private static final String REX_COLLAR = "C1D2E3F4A5B6";

    @Test
    public void mapOpensWithTheDogsPlaceAndLiveTrackingHandsBackWhereItWent() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        JSONObject rex = HomeJobs.dog(stub, ann, "Rex", REX_COLLAR, "fitbarkv3");
        // One safe place, Home, with a 50-yard circle and linked to Rex by slug; the map intent
        // later carries it as a JSON string in safe_places.
        stub.call(ann, "POST", "safe_place", new JSONObject().put("safe_place", new JSONObject().put("name", "Home")
                .put("wifi", new JSONObject().put("ssid", "HomeNet").put("mac_address", "AA:BB:CC:DD:EE:FF"))
                .put("boundary_circle", new JSONObject().put("point", new JSONArray().put(45.0).put(9.0)).put("radius_in_yards", 50))
                .put("dog_slugs", new JSONArray().put(rex.getString("slug")))));
        // A point one minute old at latitude 45.1 is the place the dog_location extra must carry
        // when the map first opens.
        stub.addTrackingPoint(REX_COLLAR, 45.1, 9.1, 12, System.currentTimeMillis() - 60000, null);
        TestSupport.signIn(ann);
        ActivityController<DogHomeActivity> homeLife = HomeJobs.openDogHome(rex.getString("slug"));
        DogHomeActivity home = homeLife.get();

        home.findViewById(R.id.expand_icon).performClick();
        Intent open = opened(home);
        // The home is paused while the map is in front, so the resume later is what makes it look
        // for pushes again.
        homeLife.pause();
        assertEquals(MapTrackingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Rex", ((Dog) open.getParcelableExtra("dog")).get_name());
        DogLocation seen = open.getParcelableExtra("dog_location");
        assertEquals(45.1, seen.getLat(), 1e-9);
        assertEquals("On its own", seen.getMsg());
        // A default of true makes this fail if the extra is missing, so tracking must be sent as
        // explicitly off.
        assertFalse(open.getBooleanExtra("tracking_status", true));
        assertEquals("Home", new JSONArray(open.getStringExtra("safe_places")).getJSONObject(0).getString("name"));

        // setup runs create, start and resume on the map, with the home's intent as its own.
        MapTrackingActivity map = Robolectric.buildActivity(MapTrackingActivity.class, open).setup().get();
        assertEquals("Rex", map.getSupportActionBar().getTitle().toString());
        Switch live = map.findViewById(R.id.map_tracking_switch);
        assertFalse(live.isChecked());
        // The switch was just seen unchecked, so this click turns live tracking on before the push
        // arrives.
        live.performClick();
        // the collar's new place reaches the server, which tells the app in a silent push
        moved(stub, rex, 45.2);
        // Back must finish the map with a result instead of just closing it.
        map.onBackPressed();
        assertTrue(map.isFinishing());
        Intent back = shadowOf(map).getResultIntent();
        // A default of false means the result must explicitly say tracking is on.
        assertTrue(back.getBooleanExtra("tracking_status", false));
        // 45.2 comes from the push and not from the 45.1 the map was opened with, which shows the
        // map follows live pushes.
        assertEquals(45.2, back.getDoubleExtra("latitude", 0), 1e-9);

        // back home, which asks where the dog is and listens to the pushes again
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, back);
        homeLife.resume();
        // Gives the resumed home time to ask for the dog's place before the next push arrives.
        TestSupport.pump(1000);
        // A push at 45.3 sent after resume must reach the home; the next map intent proves it did.
        moved(stub, rex, 45.3);
        home.findViewById(R.id.expand_icon).performClick();
        Intent again = opened(home);
        // Tracking stays on, because the home kept the state that the map handed back.
        assertTrue(again.getBooleanExtra("tracking_status", false));
        assertEquals(45.3, ((DogLocation) again.getParcelableExtra("dog_location")).getLat(), 1e-9);
    }

    @Test
    public void withNoKnownPlaceTheMapDoesNotOpen() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        JSONObject rex = HomeJobs.dog(stub, ann, "Rex", REX_COLLAR, "fitbarkv3");
        TestSupport.signIn(ann);
        // No tracking point is added, so the dog has no known place when the home opens.
        DogHomeActivity home = HomeJobs.dogHome(rex.getString("slug"));

        home.findViewById(R.id.expand_icon).performClick();
        // No map intent is started; the home shows a warning dialog instead.
        assertNull(opened(home));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
    }

    /** The map screen the dog's home started, if any (the home also asks for location permissions). */
    private static Intent opened(Activity home) throws Exception {
        // Runs queued work first, so any start the click posted has been recorded before the
        // intents are read.
        TestSupport.pump(100);
        // Each getNextStartedActivity call removes an intent, so intents before the map one are
        // dropped and a later call never sees the same map intent twice.
        for (Intent next = shadowOf(home).getNextStartedActivity(); next != null; next = shadowOf(home).getNextStartedActivity()) {
            // Intents with no component, such as implicit requests, are skipped along with those
            // for other screens.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MapTrackingActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    /** The dog is somewhere else: the server stores the collar's point and pushes it to the app. */
    private static void moved(BackendStub stub, JSONObject dog, double latitude) throws Exception {
        long now = System.currentTimeMillis();
        // The stored point and the pushed data share latitude, longitude 9.2, accuracy 10 and the
        // same moment, so the server and the push agree.
        stub.addTrackingPoint(REX_COLLAR, latitude, 9.2, 10, now, null);
        // A new service instance for each push, built through Robolectric so it has an attached
        // context before onMessageReceived runs.
        FirebaseMessageReceiverService push = Robolectric.buildService(FirebaseMessageReceiverService.class).create().get();
        // push_location goes as a JSON string inside the data map, next to the silent flag; its
        // timestamp is in seconds (now / 1000), while the stub point takes milliseconds.
        push.onMessageReceived(new RemoteMessage.Builder("tordevik@fcm").addData("silent", "true").addData("push_location",
                new JSONObject().put("dog_slug", dog.getString("slug")).put("location_data", new JSONObject().put("latitude", latitude)
                        .put("longitude", 9.2).put("timestamp", now / 1000).put("accuracy", 10)
                        .put("last_known_location", new JSONObject().put("ui", new JSONObject().put("state", "STATE_DOG_SOLO_RECENT_GPS")
                                .put("message", "On its own").put("color", "hilight")))).toString()).build());
        // Lets the work posted by the service reach the open screen before the caller checks
        // anything.
        TestSupport.pump(100);
    }
}
