/*
 * Exercises base-station setup from the pack screen's drawer against a backend stub and a
 * simulated Bluetooth base station. setUp enables Bluetooth LE and location permissions, creates a
 * station that knows one Wi-Fi network and its password, and signs in a user with one dog. Each
 * test reaches the Base Stations screen through the splash screen and the pack screen, fills the
 * settings form, then calls program, which steps through the menu's Done action while making the
 * station advertise. A good password stores and lists the station, deleting it empties the list,
 * and missing fields or a wrong password leave nothing stored.
 */
package tordevik.com.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tordevik.com.android.TestSupport.text;
import static tordevik.com.android.services.SyncHost.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice.DEV_TYPE;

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
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.activities.SplashActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.stub.TrackerStub;

/** A base station programmed with the home Wi-Fi over Bluetooth, listed and deleted, from the pack's drawer. */
@RunWith(RobolectricTestRunner.class)
public class BaseStationJobsTest {

    private Application app;
    private TrackerStub station;

    @Before
    public void setUp() throws Exception {
        BackendStub server = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        // Robolectric's package manager reports a feature only once it is set, so Bluetooth LE is
        // declared present here.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        TestSupport.bluetoothOn(app, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The station knows the network HomeNet with this password; the second test shows that any
        // other password makes programming fail.
        station = new TrackerStub(DEV_TYPE.DEV_TYPE_BASE_STATION_1, "C0:4A:10:5E:77:21").wifi("HomeNet", "rex-home-42", 3, 6,
                "A0:63:91:2B:11:C4", -48);
        String token = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        server.addDevice("9cbb1c7832e1", "fitbarkv2");
        // The dog and its collar give the user a pack, so the splash screen leads to the pack
        // screen.
        server.addDog(token, new JSONObject().put("name", "Rex").put("gender", "M").put("bluetooth_id", "9cbb1c7832e1"));
        TestSupport.signIn(token);
    }

    /** The drawer's Base Stations, a new one named and given the Wi-Fi, programmed, listed, then deleted. */
    @Test
    public void baseStationProgrammedListedAndDeleted() throws Exception {
        HomePackActivity a = openBaseStations();
        // With no stations saved, the placeholder text shows, and clicking it opens the form for a
        // new one.
        assertEquals(app.getString(R.string.base_stations_empty), text(a, R.id.empty));
        a.findViewById(R.id.empty).performClick();
        // Lets the main looper run the fragment change before its fields are looked up.
        TestSupport.pump(100);
        ((EditText) a.findViewById(R.id.fragment_base_station_et)).setText("Kitchen");
        ((EditText) a.findViewById(R.id.fragment_wifi_name)).setText("HomeNet");
        ((EditText) a.findViewById(R.id.fragment_wifi_pass)).setText("rex-home-42");
        program(a);

        // The success dialog can take up to 30 s and is matched on its exact message.
        assertTrue(waitFor(() -> "Successfully able to program the Base Station.".equals(dialogMessage()), 30000));
        assertEquals("HomeNet", station.wifiSsid());
        // The station received exactly the SSID and password typed into the form.
        assertEquals("rex-home-42", station.wifiPassword());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.pump(200);
        ListView list = a.findViewById(R.id.base_stations_list);
        // After the dialog is dismissed, the list holds the one station, shown under the name
        // given.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Kitchen", ((TextView) row.findViewById(R.id.base_station_tv)).getText().toString());

        row.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.pump(200);
        assertEquals(0, list.getAdapter().getCount());
        // Deleting removes the station from the stored preferences as well as from the list.
        assertTrue(AppSharedPreferences.getAllBaseStations(app).isEmpty());
    }

    /** The settings' checks, then a base station that cannot join the network with the password given. */
    @Test
    public void missingSettingsAndAWrongPasswordAreRefused() throws Exception {
        HomePackActivity a = openBaseStations();
        a.findViewById(R.id.empty).performClick();
        TestSupport.pump(100);
        // Done with an empty name is refused with a toast; the next Done, with a name but no
        // password, is refused with another.
        shadowOf(a).clickMenuItem(R.id.action_done);
        assertEquals("Please write the Name of the Base Station", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.fragment_base_station_et)).setText("Kitchen");
        ((EditText) a.findViewById(R.id.fragment_wifi_name)).setText("HomeNet");
        shadowOf(a).clickMenuItem(R.id.action_done);
        assertEquals("Please enter the password for the wifi network", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.fragment_wifi_pass)).setText("wrong-one");
        program(a);
        assertTrue(waitFor(() -> "Unable to program the base station. Check your Wi-Fi settings and try again."
                .equals(dialogMessage()), 60000));
        // The wrong password still reaches the station, so the refusal comes from the station
        // failing to join the network.
        assertEquals("wrong-one", station.wifiPassword());
        assertTrue(AppSharedPreferences.getAllBaseStations(app).isEmpty());
    }

    // ---- helpers

    /** The launcher, then the pack's drawer entry Base Stations. */
    private HomePackActivity openBaseStations() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = TestSupport.nextStarted(splash, 10000);
        assertNotNull(next);
        HomePackActivity a = Robolectric.buildActivity(HomePackActivity.class, next).setup().get();
        TestSupport.pump(200);
        a.findViewById(R.id.wifi_basestation_layout).performClick();
        TestSupport.pump(200);
        return a;
    }

    /** Next on the settings, then Next on the programming steps with the base station plugged in (advertising). */
    private void program(HomePackActivity a) throws Exception {
        // The first Done leaves the settings for the programming steps, whose first step must be
        // showing.
        shadowOf(a).clickMenuItem(R.id.action_done);
        TestSupport.pump(100);
        assertNotNull(a.findViewById(R.id.step1));
        // The station starts advertising only now, at the step where it is plugged in, before the
        // second Done.
        station.appear();
        shadowOf(a).clickMenuItem(R.id.action_done);
    }

    private static String dialogMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no alert is showing, so waitFor keeps polling instead of matching a
        // dismissed dialog's message.
        if (!(d instanceof AlertDialog) || !d.isShowing())
            return null;
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

}
