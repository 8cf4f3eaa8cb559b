package tordevik.com.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tordevik.com.android.TestSupport.call;
import static tordevik.com.android.TestSupport.text;
import static tordevik.com.android.services.SyncHost.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice.DEV_TYPE;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.activities.ExceptionActivity;
import tordevik.com.android.activities.GpsSetupActivity;
import tordevik.com.android.activities.NewEditDogActivity;
import tordevik.com.android.activities.HomeJobs;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.activities.SafeZoneSetupActivity;
import tordevik.com.android.activities.SplashActivity;
import tordevik.com.android.adapters.MapAdapter;
import tordevik.com.android.communication.Api;
import tordevik.com.android.db.entities.DogEntity;
import tordevik.com.android.models.WiFi;
import tordevik.com.android.services.SyncHost;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.stub.TrackerStub;
import tordevik.com.android.utils.Utils;

/** Safe places and the setup problems the start finds, with a GPS collar in range. */
@RunWith(RobolectricTestRunner.class)
public class SafePlaceJobsTest {

    private Application app;
    private BackendStub server;
    private TrackerStub collar;
    private String token;
    private String slug;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        TestSupport.bluetoothOn(app, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        gps(true);
        collar = new TrackerStub(DEV_TYPE.DEV_TYPE_TORDEVIK_GPS, "D4:36:39:C2:18:7A").cellular("356938035643809", "8944500102198304826")
                .wifi("HomeNet", "rex-home-42", 3, 6, "A0:63:91:2B:11:C4", -48).wifi("Cafe", "", 0, 11, "F8:1A:67:90:05:3E", -80);
        token = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        server.addDevice(collar.bluetoothId(), "fitbarkv3");
        JSONObject dog = server.addDog(token, new JSONObject().put("name", "Rex").put("gender", "M").put("country", "US")
                .put("zip", "64105").put("bluetooth_id", collar.bluetoothId()));
        slug = dog.getString("slug");
        collar.firmware(dog.getString("target_firmware_version")).appear();
        TestSupport.signIn(token);
    }

    /** The start finds that Rex has no safe place and shows the problem screen; Later goes on to the next problem. */
    @Test
    public void problemScreenForADogWithNoSafePlace() throws Exception {
        ExceptionActivity a = openProblemScreen();
        assertEquals("Rex has no safe place", text(a, R.id.title));
        assertEquals("Add the place where you live with him, so that the collar knows when your dog is safe at home.",
                text(a, R.id.msg1));
        a.findViewById(R.id.later).performClick();
        TestSupport.pump(100);
        assertEquals("Rex has no GPS subscription", text(a, R.id.title));
    }

    /**
     * Location turned off while the pack is on screen: GpsLocationReceiver hears it, the pack opens the problem
     * screen, whose button leads to the location settings; turning location on closes it.
     */
    @Test
    public void locationTurnedOffOpensTheProblemScreenUntilItIsBackOn() throws Exception {
        addPlace("[\"" + slug + "\"]");
        HomePackActivity pack = (HomePackActivity) HomeJobs.fromLauncher();
        shadowOf(app).clearNextStartedActivities();
        gps(false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        Intent problems = TestSupport.nextStarted(pack, 3000);
        assertEquals(ExceptionActivity.class.getName(), problems.getComponent().getClassName());
        ExceptionActivity a = Robolectric.buildActivity(ExceptionActivity.class, problems).setup().get();
        TestSupport.pump(100);
        assertEquals("Location is off", text(a, R.id.location_title));
        a.findViewById(R.id.setting_button).performClick();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        gps(true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertTrue(TestSupport.until(a::isFinishing, 3000));
    }

    /**
     * In the setup flow: from the problem screen a place is drawn on the map, the collar lists the Wi-Fi networks it
     * sees, the user picks the home network and types its password; the place reaches the server and the collar, which
     * joins the network; the problem screen then goes on to the next problem.
     */
    @Test
    public void placeAddedWithItsWifiReachesServerAndCollar() throws Exception {
        ExceptionActivity a = openProblemScreen();
        a.findViewById(R.id.add).performClick();
        assertTrue(TestSupport.until(() -> visible(a, R.id.empty_view), 5000));
        assertEquals("Where is Rex at home? Add the place where he is safe.", text(a, R.id.empty_tv0));

        AddPlaceFragment place = drawPlace(a, "Café", "1 Main St, Kansas City");
        ((SeekBar) a.findViewById(R.id.slider)).setProgress(120);
        a.findViewById(R.id.add_place_btn).performClick();
        assertTrue(TestSupport.until(() -> visible(a, R.id.wifi_scan_btn), 5000));

        a.findViewById(R.id.wifi_scan_btn).performClick();
        assertTrue(waitFor(() -> visible(a, R.id.wifi_list), 20000));
        ListView list = a.findViewById(R.id.wifi_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("356938035643809", call(l -> Api.get(app).getDogInfo(token, slug, l, 2)).getJSONObject("dog").getString("imei"));
        int home = ((WiFi) list.getAdapter().getItem(0)).getSsid().equals("HomeNet") ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(home, null, list), home, home);
        assertTrue(TestSupport.until(() -> visible(a, R.id.done_btn), 5000));

        ((EditText) a.findViewById(R.id.pwd1)).setText("rex-home-42");
        ((EditText) a.findViewById(R.id.pwd2)).setText("rex-home-42");
        a.findViewById(R.id.done_btn).performClick();
        assertTrue(waitFor(() -> "Rex has no GPS subscription".equals(text(a, R.id.title)), 30000));

        JSONObject saved = userPlaces().getJSONObject(0);
        assertEquals("Café", saved.getString("name"));
        assertEquals("1 Main St, Kansas City", saved.getString("address"));
        assertEquals("CIRCLE", saved.getString("type"));
        assertEquals(120, Utils.yardsToMeters(saved.getDouble("radius_in_yards")), 0.5);
        assertEquals("HomeNet", saved.getJSONObject("wifi").getString("ssid"));
        assertEquals(slug, saved.getJSONArray("dog_slugs").getString(0));
        JSONObject written = collar.safePlaces().get(0);
        // the name is wider in UTF-8 than in letters; the SSID and password still sit in their own fixed fields
        assertEquals("Café", written.getString("name"));
        assertEquals("HomeNet", written.getString("ssid"));
        assertEquals("rex-home-42", written.getString("password"));
        assertEquals("circle", written.getString("shape"));
        assertEquals(120, written.getInt("radius"));
        assertEquals(saved.getJSONArray("point").getDouble(0), written.getDouble("latitude"), 1e-4);
        assertTrue(collar.wifiJoined(0) > 0);
    }

    /**
     * The guided setup of a GPS collar (SafeZoneSetupActivity, started for the dog as the pack knows it): the
     * firmware check finds the collar up to date, the user picks the home place he already has, which is written to
     * the collar and given to the dog on the server, and the plans follow.
     */
    @Test
    public void trackerSetUpThroughItsSteps() throws Exception {
        String home = addPlace("[]");
        openProblemScreen().finish();
        Intent setup = new Intent(app, SafeZoneSetupActivity.class).putExtra("dog", Utils.getDogObject(app, slug));
        SafeZoneSetupActivity a = Robolectric.buildActivity(SafeZoneSetupActivity.class, setup).setup().get();

        assertTrue(waitFor(() -> visible(a, R.id.next), 20000));
        assertEquals(app.getString(R.string.fw_update_not_required_title).replace("%%dog_name%%", "Rex"), text(a, R.id.title_fw_upd));
        a.findViewById(R.id.next).performClick();
        MapAdapter.ViewHolder row = placeRow(a, 0);
        assertEquals("Home", row.title.getText().toString());
        row.onMapReady(MapHost.map());
        row.layout.performClick();

        assertTrue(waitFor(() -> "Monthly".equals(text(a, R.id.monthly_tv)), 20000));
        assertEquals("HomeNet", collar.safePlaces().get(0).getString("ssid"));
        assertEquals(100 * 0.9144, collar.safePlaces().get(0).getInt("radius"), 1);
        JSONObject place = userPlaces().getJSONObject(0);
        assertEquals(home, place.getString("slug"));
        assertEquals(slug, place.getJSONArray("dog_slugs").getString(0));
        assertEquals("8944500102198304826", call(l -> Api.get(app).getDogInfo(token, slug, l, 2)).getJSONObject("dog").getString("iccid"));

        // GpsSetupActivity runs the steps it is given, here the safe place alone, and ends with RESULT_OK
        Intent steps = new Intent(app, GpsSetupActivity.class).putExtra(NewEditDogActivity.ARGS_EDIT_DOG, Utils.getDogObject(app, slug))
                .putStringArrayListExtra("types", new java.util.ArrayList<>(java.util.Collections.singletonList("GPS_SETUP_TYPE_SAFE_PLACE")));
        GpsSetupActivity g = Robolectric.buildActivity(GpsSetupActivity.class, steps).setup().get();
        MapAdapter.ViewHolder again = placeRow(g, 0);
        again.onMapReady(MapHost.map());
        again.layout.performClick();
        assertTrue(waitFor(g::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
    }

    /**
     * From the pack's drawer (PlacesFragment's home mode): a new place needs at least one dog; a place Ann has is
     * opened from the list, Bella is added to it, then it is deleted.
     */
    @Test
    public void placesFromTheDrawerHoldTheirDogs() throws Exception {
        server.addDevice("5f1e0c3b2a19", "fitbarkv4");
        String bella = server.addDog(token, new JSONObject().put("name", "Bella").put("gender", "F")
                .put("bluetooth_id", "5f1e0c3b2a19")).getString("slug");
        addPlace("[\"" + slug + "\"]");
        HomePackActivity a = (HomePackActivity) HomeJobs.fromLauncher();
        a.findViewById(R.id.safe_places_layout).performClick();
        TestSupport.pump(200);
        assertEquals("Safe Places", text(a, R.id.toolbar_title));

        a.findViewById(R.id.add_place_btn).performClick();
        assertTrue(TestSupport.until(() -> dogs(a) != null && dogs(a).getCount() == 2, 5000));
        menuAction(a, R.id.action_next).performClick();
        assertEquals("Select at least one dog.", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.back).performClick();

        MapAdapter.ViewHolder row = placeRow(a, 0);
        assertEquals("Home", row.title.getText().toString());
        row.onMapReady(MapHost.map());
        row.layout.performClick();
        assertTrue(TestSupport.until(() -> dogs(a) != null && dogs(a).getCount() == 2 && visible(a, R.id.delete_btn), 5000));
        assertEquals("HomeNet", text(a, R.id.wifi_name_tv));
        assertEquals("Dogs that are safe at Home:", text(a, R.id.desc_tv));

        // the place's Wi-Fi changed to another network the collar sees: written to the collar, joined, then saved
        collar.wifi("Garden", "g4rden-net", 3, 1, "3C:84:6A:0E:5D:90", -60);
        a.findViewById(R.id.edit_wifi_icon).performClick();
        assertTrue(TestSupport.until(() -> visible(a, R.id.wifi_scan_btn), 5000));
        a.findViewById(R.id.wifi_scan_btn).performClick();
        assertTrue(waitFor(() -> visible(a, R.id.wifi_list), 20000));
        ListView networks = a.findViewById(R.id.wifi_list);
        int garden = 0;
        while (!((WiFi) networks.getAdapter().getItem(garden)).getSsid().equals("Garden"))
            garden++;
        networks.performItemClick(networks.getAdapter().getView(garden, null, networks), garden, garden);
        assertTrue(TestSupport.until(() -> visible(a, R.id.done_btn), 5000));
        ((EditText) a.findViewById(R.id.pwd1)).setText("g4rden-net");
        ((EditText) a.findViewById(R.id.pwd2)).setText("g4rden-net");
        a.findViewById(R.id.done_btn).performClick();
        assertTrue(waitFor(() -> visible(a, R.id.delete_btn), 30000));
        assertEquals("Garden", userPlaces().getJSONObject(0).getJSONObject("wifi").getString("ssid"));
        assertEquals("g4rden-net", collar.safePlaces().get(0).getString("password"));
        assertTrue(collar.wifiJoined(0) > 0);

        // the area redrawn as a rectangle
        a.findViewById(R.id.edit_place_icon).performClick();
        assertTrue(TestSupport.until(() -> visible(a, R.id.polygon_btn), 5000));
        ((AddPlaceFragment) a.getSupportFragmentManager().findFragmentById(R.id.container)).onMapReady(MapHost.map());
        a.findViewById(R.id.polygon_btn).performClick();
        a.findViewById(R.id.add_place_btn).performClick();
        assertTrue(TestSupport.until(() -> visible(a, R.id.delete_btn), 5000));
        assertEquals("POLYGON", userPlaces().getJSONObject(0).getString("type"));
        assertEquals(5, userPlaces().getJSONObject(0).getJSONArray("boundary_polygon").length());
        ListView dogs = dogs(a);
        int b = ((DogEntity) dogs.getAdapter().getItem(0)).slug.equals(bella) ? 0 : 1;
        assertTrue(((android.widget.CheckBox) dogs.getAdapter().getView(1 - b, null, dogs).findViewById(R.id.select_cb)).isChecked());
        dogs.getAdapter().getView(b, null, dogs).findViewById(R.id.select_cb).performClick();
        menuAction(a, R.id.action_save).performClick();
        assertTrue(TestSupport.until(() -> {
            try {
                return userPlaces().getJSONObject(0).getJSONArray("dog_slugs").length() == 2;
            } catch (Exception e) {
                return false;
            }
        }, 5000));

        a.findViewById(R.id.delete_btn).performClick();
        assertTrue(TestSupport.until(() -> "The safe place was deleted.".equals(dialogMessage()), 5000));
        assertEquals(0, userPlaces().length());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.pump(200);
        assertTrue(visible(a, R.id.places_list));
    }

    /**
     * The checks on what the user types (a place needs a name and an address, the password twice the same), and a
     * password the collar cannot join the network with: the place is taken back from the server and the collar.
     */
    @Test
    public void missingInputAndAWrongWifiPasswordAreRefused() throws Exception {
        ExceptionActivity a = openProblemScreen();
        a.findViewById(R.id.add).performClick();
        assertTrue(TestSupport.until(() -> visible(a, R.id.add_place_btn), 5000));
        drawPlace(a, "", "");
        a.findViewById(R.id.add_place_btn).performClick();
        assertEquals("Please enter the address of the place.", dialogMessage());
        ((EditText) a.findViewById(R.id.address_et)).setText("1 Main St");
        a.findViewById(R.id.add_place_btn).performClick();
        assertEquals("Please enter a name for the place.", dialogMessage());
        ((EditText) a.findViewById(R.id.safe_place_et)).setText("Home");
        pickHomeNet(a);

        a.findViewById(R.id.done_btn).performClick();
        assertEquals("Please enter the Wi-Fi password.", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.pwd1)).setText("rex-home-24");
        a.findViewById(R.id.done_btn).performClick();
        assertEquals("The two passwords are not the same.", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.pwd2)).setText("rex-home-24");
        a.findViewById(R.id.done_btn).performClick();
        assertTrue(waitFor(() -> "The collar could not join HomeNet. Check the password and try again.".equals(dialogMessage()), 30000));
        assertTrue(waitFor(() -> collar.requests().contains("SAFE_ZONE_REMOVE") && collar.safePlaces().isEmpty(), 5000));
        assertEquals(0, userPlaces().length());
        assertEquals(0, collar.wifiJoined(0));
    }

    /**
     * The collar out of reach when the password is sent: after 30 s the wait ends and done can be tapped again; leaving
     * the screen while the collar is still sought ends the search, and a collar coming back later changes nothing.
     */
    @Test
    public void aCollarOutOfReachFreesTheDoneButtonAndLeavingEndsTheSearch() throws Exception {
        ExceptionActivity a = openProblemScreen();
        a.findViewById(R.id.add).performClick();
        assertTrue(TestSupport.until(() -> visible(a, R.id.add_place_btn), 5000));
        drawPlace(a, "Home", "1 Main St");
        pickHomeNet(a);

        collar.leave();
        assertTrue(waitFor(() -> !collar.isConnected(), 5000));
        ((EditText) a.findViewById(R.id.pwd1)).setText("rex-home-42");
        ((EditText) a.findViewById(R.id.pwd2)).setText("rex-home-42");
        a.findViewById(R.id.done_btn).performClick();
        assertFalse(a.findViewById(R.id.done_btn).isEnabled());
        SyncHost.advance(30500);
        assertTrue("done is enabled again", a.findViewById(R.id.done_btn).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Failed connection to the device. Try later!", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.done_btn).performClick();
        a.getSupportFragmentManager().popBackStackImmediate();
        SyncHost.advance(1000);
        collar.appear();
        SyncHost.advance(35000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertTrue(shadowOf(app).getBoundServiceConnections().stream()
                .noneMatch(c -> c.getClass().getName().startsWith(PlacesWifiPwdFragment.class.getName())));
    }

    // ---- helpers

    /** The start as the launcher runs it: the splash finds the problems and opens the problem screen. */
    private ExceptionActivity openProblemScreen() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent problems = null;
        for (long end = System.currentTimeMillis() + 10000; problems == null && System.currentTimeMillis() < end; ) {
            Intent next = TestSupport.nextStarted(splash, 200);
            if (next != null && next.getComponent().getClassName().equals(ExceptionActivity.class.getName()))
                problems = next;
        }
        assertNotNull(problems);
        shadowOf(app).clearNextStartedActivities();
        // the dashboard's dogs reach the database on a worker thread, well before a phone has the next screen up
        assertTrue(TestSupport.until(() -> Utils.getDogObject(app, slug) != null, 5000));
        ExceptionActivity a = Robolectric.buildActivity(ExceptionActivity.class, problems).setup().get();
        TestSupport.pump(100);
        return a;
    }

    /** A place Ann made earlier (on another phone), for the dogs given. */
    private String addPlace(String dogSlugs) throws Exception {
        return call(l -> Api.get(app).addSafePlace(token, "{\"safe_place\":{\"name\":\"Home\",\"address\":\"1 Main St\","
                + "\"wifi\":{\"ssid\":\"HomeNet\",\"password\":\"rex-home-42\",\"mac_address\":\"A0:63:91:2B:11:C4\","
                + "\"point\":[39.09,-94.58]},\"boundary_circle\":{\"point\":[39.09,-94.58],\"radius_in_yards\":100},"
                + "\"dog_slugs\":" + dogSlugs + "}}", l, 86)).getJSONObject("safe_place").getString("slug");
    }

    /** Row i of the places list, once the list has laid it out. */
    private static MapAdapter.ViewHolder placeRow(Activity a, int i) throws Exception {
        assertTrue(TestSupport.until(() -> visible(a, R.id.places_list)
                && ((RecyclerView) a.findViewById(R.id.places_list)).findViewHolderForAdapterPosition(i) != null, 5000));
        return (MapAdapter.ViewHolder) ((RecyclerView) a.findViewById(R.id.places_list)).findViewHolderForAdapterPosition(i);
    }

    private static ListView dogs(Activity a) {
        ListView l = a.findViewById(R.id.listView);
        return l == null || l.getAdapter() == null ? null : l;
    }

    /** The action view of a toolbar menu item, as the user taps it. */
    private static View menuAction(HomePackActivity a, int id) {
        return ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.home_pack_toolbar)).getMenu().findItem(id).getActionView();
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing())
            return null;
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /** From a drawn place to its Wi-Fi password: Add, the collar's networks scanned, HomeNet picked. */
    private static void pickHomeNet(Activity a) throws Exception {
        a.findViewById(R.id.add_place_btn).performClick();
        assertTrue(TestSupport.until(() -> visible(a, R.id.wifi_scan_btn), 5000));
        a.findViewById(R.id.wifi_scan_btn).performClick();
        assertTrue(waitFor(() -> visible(a, R.id.wifi_list), 20000));
        ListView list = a.findViewById(R.id.wifi_list);
        int home = ((WiFi) list.getAdapter().getItem(0)).getSsid().equals("HomeNet") ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(home, null, list), home, home);
        assertTrue(TestSupport.until(() -> visible(a, R.id.done_btn), 5000));
    }

    /**
     * From the places list to a drawn place: Add, the phone's GPS is off and the user declines to turn it on (the map
     * starts at the dog's zip code as the Geocoder finds it), the map comes up, name and address typed.
     */
    private AddPlaceFragment drawPlace(FragmentActivity a, String name, String address) throws Exception {
        gps(false);
        a.findViewById(R.id.add_place_btn).performClick();
        TestSupport.pump(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.pump(100);
        AddPlaceFragment place = (AddPlaceFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
        place.onMapReady(MapHost.map());
        ((EditText) a.findViewById(R.id.safe_place_et)).setText(name);
        ((EditText) a.findViewById(R.id.address_et)).setText(address);
        gps(true);
        return place;
    }

    private void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private JSONArray userPlaces() throws Exception {
        return call(l -> Api.get(app).getAllUserSafePlaces(token, l, 102)).getJSONArray("user_safe_places");
    }

    private static boolean visible(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }
}
