/*
 * Calls the app's Api against a BackendStub started in setUp, which holds one collar, one user and
 * one dog on that collar, and checks replies in the shape the screens parse them. Each Api call
 * gets a fresh Call listener; Call.await idles the main looper until Volley delivers a result or
 * an error. json or first then unwraps the first ServiceResponse. The helper status fetches the
 * subscription status for a given session, and latest picks the firmware entry flagged as latest.
 */
package tordevik.com.android.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tordevik.android.lib.ble.protocol.CrcCalc;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import tordevik.com.android.models.SafePlace;
import tordevik.com.android.stub.BackendStub;

/** The app's Api against the backend stand-in: one call per group whose reply a screen reads, and the error branches. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * Registered as a device in setUp and set as the dog's bluetooth_id, so uploaded minutes and
     * tracking points belong to that dog.
     */
    private static final String COLLAR = "c1d2e3f4a5b6";

    private BackendStub stub;
    private Context app;
    private Api api;
    private String token;
    private String slug;
    /**
     * The dog's own time zone as the stub reports it, used to place day boundaries in the chart
     * test.
     */
    private ZoneId zone;

    @Before
    public void setUp() throws Exception {
        stub = BackendStub.start();
        stub.addDevice(COLLAR, "fitbarkv3");
        token = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        JSONObject dog = stub.addDog(token, new JSONObject().put("name", "Rex").put("bluetooth_id", COLLAR)
                .put("birth", "2019-04-01").put("weight", 45).put("weight_unit", "lbs"));
        slug = dog.getString("slug");
        zone = ZoneId.of(dog.getString("tzname"));
        app = RuntimeEnvironment.getApplication();
        api = Api.get(app);
    }

    @Test
    public void addedSafePlaceComesBackInTheDogsListAsThePlacesScreenReadsIt() throws Exception {
        // the body as PlacesWifiPwdFragment builds it: no type, a closed polygon, a Wi-Fi without password
        JSONObject place = new JSONObject().put("name", "Home").put("address", "1 Elm St")
                .put("wifi", new JSONObject().put("point", new JSONArray("[45.5,9.5]")).put("ssid", "HomeNet")
                        .put("password", JSONObject.NULL).put("mac_address", "AA:BB:CC:DD:EE:FF"))
                .put("dog_slugs", new JSONArray().put(slug))
                .put("boundary_polygon", new JSONArray("[[45,9],[45,10],[46,10],[46,9],[45,9]]"));
        // The trailing integer on each Api call is a task id; Call ignores the id it gets back.
        Call add = new Call();
        api.addSafePlace(token, new JSONObject().put("safe_place", place).toString(), add, 86);
        String placeSlug = add.await().json().getJSONObject("safe_place").getString("slug");

        Call list = new Call();
        api.getSafePlacesForDog(token, slug, list, 82);
        JSONObject reply = list.await().json();
        assertEquals(slug, reply.getString("slug"));
        // Parsed with SafePlace as the places screen does: the five closed polygon points come
        // back as four boundary points, the center latitude is 45.5, and a JSON null password
        // reads as null.
        SafePlace read = new SafePlace(reply.getJSONArray("dog_safe_places").getJSONObject(0));
        assertEquals(placeSlug, read.getSlug());
        assertEquals(SafePlace.TYPE.POLYGON, read.getType());
        assertEquals(4, read.getBoundaryPts().length);
        assertEquals(45.5, read.getCenter().latitude, 1e-9);
        assertNull(read.getPassword());
    }

    @Test
    public void billingReviewsThePlanAndADeclinedCardReachesTheErrorBranch() throws Exception {
        Call review = new Call();
        // With the true argument the call returns the review info, whose ui block shows the
        // one-year charge.
        api.setupPaymentSubscription(token, slug, "SUBSCRIPTION_TYPE_ONE_YEAR", "nonce-1", null, true, review, 90);
        JSONObject ui = review.await().json().getJSONObject("result").getJSONObject("review_info").getJSONObject("ui");
        assertEquals("$95.40", ui.getString("charge_amount"));

        // the billing stand-in answers unpaid: BillingReviewFragment reads extended.type and ui.message
        Call pay = new Call();
        api.setupPaymentSubscription(token, slug, "SUBSCRIPTION_TYPE_ONE_YEAR", "nonce-1", null, false, pay, 84);
        // A decline arrives through onTaskError with status 402, and the subscription afterwards
        // is still NONE.
        JSONObject declined = new JSONObject(pay.await().error.get_extras().toString());
        assertEquals(402, pay.error.get_errorCode());
        assertEquals("card_declined", declined.getJSONObject("extended").getString("type"));
        assertEquals("SUBSCRIPTION_STATUS_NONE", status(token).getString("status"));

        // paymentsAccepted is static on BackendStub, so it is reset in finally; otherwise a
        // failure here would leave later tests paying.
        BackendStub.paymentsAccepted = true;
        try {
            Call paid = new Call();
            api.setupPaymentSubscription(token, slug, "SUBSCRIPTION_TYPE_ONE_YEAR", "nonce-1", null, false, paid, 84);
            paid.await().json();
        } finally {
            BackendStub.paymentsAccepted = false;
        }
        // After a paid call the status is active, the caller is the subscription owner, and the
        // next bill shows the same amount as the review.
        JSONObject status = status(token);
        assertEquals("SUBSCRIPTION_STATUS_ACTIVE", status.getString("status"));
        assertTrue(status.getBoolean("caller_is_subscription_owner"));
        assertEquals("$95.40", status.getJSONObject("ui").getString("next_bill_amount"));
    }

    @Test
    public void weekChartShowsTheUploadedMinutesOnTheirDayAndTheGoalLine() throws Exception {
        // the dog's days are its own time zone's
        LocalDate today = LocalDate.now(zone);
        // Start of today in the dog's zone; one upload lands a minute after it and another two
        // minutes before it, which falls on yesterday.
        long midnight = today.atStartOfDay(zone).toEpochSecond();
        // The three values 150, 50 and 5 add up to the 205 asserted for today, and the single 7 is
        // expected on yesterday's point.
        stub.addMinutes(COLLAR, midnight + 60, 150, 50, 5);
        stub.addMinutes(COLLAR, midnight - 120, 7);

        Call chart = new Call();
        api.getChartSeries(token, slug, today.toString(), "week", new String[]{"activity", "activity_goal"}, chart, 79);
        JSONObject data = chart.await().json().getJSONObject("chart_series_data");
        JSONArray activity = data.getJSONObject("activity").getJSONArray("series_data");
        // A week series has seven dated points; days without uploads have a null value rather than
        // 0.
        assertEquals(7, activity.length());
        // Only the first point of the goal series is read, and it must be positive.
        int goal = data.getJSONObject("activity_goal").getJSONArray("series_data").getJSONObject(0).getInt("value");
        assertTrue(goal > 0);
        for (int i = 0; i < activity.length(); i++) {
            JSONObject point = activity.getJSONObject(i);
            if (point.getString("date").equals(today.toString()))
                assertEquals(205, point.getInt("value"));
            else if (point.getString("date").equals(today.minusDays(1).toString()))
                assertEquals(7, point.getInt("value"));
            else
                assertTrue(point.isNull("value"));
        }
    }

    @Test
    public void firmwareListsNameImagesWhoseCrcTheCollarUpdateAccepts() throws Exception {
        Call list = new Call();
        api.getFirmwareVersionList(list, 64);
        // fw_list entries carry version, crc and path; latest picks the entry flagged is_latest.
        JSONObject latest = latest(list.await().json());
        Call bin = new Call();
        api.getFirmwareBin(app, latest.getString("version"), bin, 38);
        byte[] image = (byte[]) bin.await().first().get_extras();
        // what BleScannerService checks before it flashes a v1 collar
        assertEquals(131072, image.length);
        // The list's crc is a 0x-prefixed hex string, which Integer.decode parses before it is
        // compared with CrcCalc over the whole image.
        assertEquals(Integer.decode(latest.getString("crc")).intValue(), CrcCalc.calc(image));

        Call v4 = new Call();
        api.getFirmwareV4VersionList(v4, 114);
        String path = latest(v4.await().json()).getString("path");
        Call zip = new Call();
        // The v4 image is fetched by path rather than version, and the response's message echoes
        // that path.
        api.getFirmwareV4Bin(app, path, zip, 115);
        ServiceResponse file = zip.await().first();
        assertEquals(path, file.get_message());
        // A zip archive begins with the bytes P and K; these two bytes are all that is checked of
        // the v4 file.
        assertEquals('P', ((byte[]) file.get_extras())[0]);
        assertEquals('K', ((byte[]) file.get_extras())[1]);
    }

    @Test
    public void passwordUpdateRotatesTheSessionAndAWrongOrExpiredOneTakesTheErrorBranch() throws Exception {
        Call wrong = new Call();
        api.updatePassword("not-it", "secret2", token, wrong, 69);
        // A wrong current password comes back as error code 1 with "Wrong login", the same text
        // the password screen shows as a toast.
        assertEquals(1, wrong.await().error.get_errorCode());
        assertEquals("Wrong login", wrong.error.get_message());

        Call right = new Call();
        api.updatePassword("secret1", "secret2", token, right, 69);
        // Success returns a new session whose access_token differs from the old one; the renewed
        // token is accepted below, and the old one is then refused with code 2, "Session expired".
        JSONObject session = right.await().json().getJSONObject("session");
        String renewed = session.getString("access_token");
        assertNotEquals(token, renewed);
        assertFalse(session.getString("associated_partner").equals("PURINA"));
        assertEquals("SUBSCRIPTION_STATUS_NONE", status(renewed).getString("status"));

        Call expired = new Call();
        api.getSubscriptionStatus(token, slug, expired, 91);
        assertEquals(2, expired.await().error.get_errorCode());
        assertEquals("Session expired", expired.error.get_message());
    }

    @Test
    public void lastKnownLocationIsTheCollarsLatestPointAsTheDogMapReadsIt() throws Exception {
        // Two collar points an hour apart; the later one, at 45.5 with accuracy 12.4, must be
        // reported, and its accuracy reads back through getInt as 12.
        long now = System.currentTimeMillis();
        stub.addTrackingPoint(COLLAR, 45.1, 9.1, 30, now - 3600000, null);
        stub.addTrackingPoint(COLLAR, 45.5, 9.5, 12.4, now, null);
        ArrayList<String> slugs = new ArrayList<>();
        slugs.add(slug);
        Call locations = new Call();
        api.getLastKnownDogLocations(token, slugs, locations, 88);
        JSONObject last = locations.await().json().getJSONArray("last_known_locations").getJSONObject(0).getJSONObject("last_known_location");
        JSONObject point = last.getJSONObject("point");
        assertEquals(45.5, point.getDouble("latitude"), 1e-9);
        assertEquals(12, point.getInt("accuracy"));
        // DogHomeActivity parses the time with this pattern
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
        // The parsed time and the time the point was added are compared to the whole second.
        assertEquals(now / 1000, format.parse(point.getString("datetime_local")).getTime() / 1000);
        // A point this recent puts the ui into the solo recent-GPS state with the hilight colour.
        assertEquals("STATE_DOG_SOLO_RECENT_GPS", last.getJSONObject("ui").getString("state"));
        assertEquals("hilight", last.getJSONObject("ui").getString("color"));
    }

    /**
     * Uses the session passed in, so it also shows whether that token is still accepted.
     */
    private JSONObject status(String session) throws Exception {
        Call status = new Call();
        api.getSubscriptionStatus(session, slug, status, 91);
        return status.await().json();
    }

    /**
     * Returns the first entry flagged is_latest and fails the test if there is none.
     */
    private static JSONObject latest(JSONObject list) throws Exception {
        JSONArray entries = list.getJSONArray("fw_list");
        for (int i = 0; i < entries.length(); i++)
            if (entries.getJSONObject(i).getBoolean("is_latest"))
                return entries.getJSONObject(i);
        throw new AssertionError("no latest firmware in " + list);
    }

    /** A listener that keeps what Volley delivers on the main looper. */
    private static final class Call implements AsyncTaskCompleteListener<Object> {
        /**
         * Both stay null until Volley answers; await stops as soon as either one is set.
         */
        List<Object> result;
        ServiceResponse error;

        @Override
        public void onTaskCompleted(int taskID, List<Object> listData) {
            result = listData;
        }

        @Override
        public void onTaskError(int taskID, ServiceResponse serviceResponse) {
            error = serviceResponse;
        }

        /**
         * Volley posts its replies to the main looper, which runs here only when idled, so the
         * loop idles it every 5 ms for up to 10 s, and the assert fails if nothing arrived.
         */
        Call await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (result == null && error == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("no reply", result != null || error != null);
            return this;
        }

        /**
         * An error becomes an assertion failure carrying its message and extras, so a test that
         * expects success fails with the backend's reason.
         */
        ServiceResponse first() {
            if (error != null)
                throw new AssertionError(error.get_message() + " " + error.get_extras());
            return (ServiceResponse) result.get(0);
        }

        JSONObject json() {
            // Success replies carry their parsed JSON body in the first response's extras.
            return (JSONObject) first().get_extras();
        }
    }
}
