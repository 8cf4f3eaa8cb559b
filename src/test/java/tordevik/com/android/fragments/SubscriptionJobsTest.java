package tordevik.com.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.activities.ExceptionActivity;
import tordevik.com.android.activities.SplashActivity;
import tordevik.com.android.activities.StripePaymentActivity;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.db.AppDatabase;
import tordevik.com.android.stub.BackendStub;

/** Issue 19: the GPS subscription jobs, from the start (a GPS dog with no subscription) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobsTest {

    private BackendStub stub;
    private String token;
    private String slug;

    @Before
    public void setUp() throws Exception {
        AppDatabase.INSTANCE = null;
        BackendStub.paymentsAccepted = false;
        stub = TestSupport.freshApp();
        token = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        stub.addDevice("a1b2c3d4e5f6", "fitbarkv3");
        slug = stub.addDog(token, new JSONObject().put("name", "Rex").put("bluetooth_id", "a1b2c3d4e5f6")).getString("slug");
        TestSupport.signIn(token);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the dog has a safe place, so that the only problem the start finds is the missing subscription
        call(l -> Api.get(app).addSafePlace(token, "{\"safe_place\":{\"name\":\"Home\",\"wifi\":{\"ssid\":\"HomeNet\"},"
                + "\"boundary_polygon\":[[45,9],[45,10],[46,10],[45,9]],\"dog_slugs\":[\"" + slug + "\"]}}", l, 1));
    }

    @After
    public void tearDown() {
        BackendStub.paymentsAccepted = false;
    }

    /** G1: the plans listed, one chosen, paid by a card and reviewed; the payment refused as unpaid, then (paid) accepted. */
    @Test
    public void planChosenReviewedRefusedThenPaid() throws Exception {
        ExceptionActivity home = openProblemScreen();
        assertEquals("Rex has no GPS subscription", text(home, R.id.title));
        home.findViewById(R.id.add).performClick();
        assertTrue(TestSupport.until(() -> visible(home, R.id.add_btn), 5000));
        assertEquals("No subscription", statusRow(home, 0));
        home.findViewById(R.id.add_btn).performClick();
        assertTrue(TestSupport.until(() -> "Monthly".equals(text(home, R.id.monthly_tv)), 5000));
        assertEquals("1 year", text(home, R.id.year_tv));
        assertEquals("$7.95/month", text(home, R.id.one_year_btn));
        assertEquals("Save 20%", text(home, R.id.year_sub_saving));
        assertEquals("NO COMMITMENT", text(home, R.id.monthly_sub_saving));
        assertFalse(visible(home, R.id.select_btn));

        home.findViewById(R.id.one_year_btn).performClick();
        assertEquals("Choose the 1 year plan", text(home, R.id.select_btn));
        home.findViewById(R.id.select_btn).performClick();
        Intent payment = TestSupport.nextStarted(home, 3000);
        assertEquals(StripePaymentActivity.class.getName(), payment.getComponent().getClassName());
        // a card chosen in Stripe's picker (the stand-in has none: the test hands one back as Stripe would)
        shadowOf(home).receiveResult(payment, Activity.RESULT_OK, new Intent().putExtra("source_id", "pm_card_visa"));
        assertTrue(TestSupport.until(() -> "$95.40".equals(text(home, R.id.total_desc_tv)), 5000));
        assertEquals("1 year GPS service", text(home, R.id.service_desc_tv));
        assertEquals("GPS subscription for Rex", text(home, R.id.review_title_tv));
        assertTrue(text(home, R.id.renew_tv).startsWith("Renews on "));

        home.findViewById(R.id.confirm_btn).performClick();
        assertTrue(TestSupport.until(() -> "Your card was declined.".equals(dialogMessage()), 5000));
        assertEquals("SUBSCRIPTION_STATUS_NONE", status().getString("status"));

        BackendStub.paymentsAccepted = true;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        home.findViewById(R.id.confirm_btn).performClick();
        assertTrue(TestSupport.until(home::isFinishing, 5000));
        assertEquals("SUBSCRIPTION_STATUS_ACTIVE", status().getString("status"));
    }

    // ---- helpers

    /** The start as the launcher runs it: the splash finds the missing subscription and opens the problem screen. */
    private ExceptionActivity openProblemScreen() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent problems = null;
        for (long end = System.currentTimeMillis() + 10000; problems == null && System.currentTimeMillis() < end; ) {
            Intent next = TestSupport.nextStarted(splash.get(), 200);
            if (next != null && next.getComponent().getClassName().equals(ExceptionActivity.class.getName()))
                problems = next;
        }
        assertNotNull(problems);
        ExceptionActivity a = Robolectric.buildActivity(ExceptionActivity.class, problems).setup().get();
        TestSupport.pump(100);
        return a;
    }

    private JSONObject status() throws Exception {
        JSONObject[] out = new JSONObject[1];
        call(l -> Api.get(RuntimeEnvironment.getApplication()).getSubscriptionStatus(token, slug, new AsyncTaskCompleteListener() {
            public void onTaskCompleted(int code, List result) {
                out[0] = (JSONObject) ((ServiceResponse) result.get(0)).get_extras();
                l.onTaskCompleted(code, result);
            }
            public void onTaskError(int code, ServiceResponse e) { l.onTaskError(code, e); }
        }, 91));
        return out[0];
    }

    private interface Call { void run(AsyncTaskCompleteListener l); }

    /** Runs one call of the app's Api and waits for its answer, which must be a success. */
    private static void call(Call c) throws Exception {
        boolean[] done = {false};
        c.run(new AsyncTaskCompleteListener() {
            public void onTaskCompleted(int code, List result) { done[0] = true; }
            public void onTaskError(int code, ServiceResponse e) { throw new AssertionError(String.valueOf(e.get_extras())); }
        });
        assertTrue(TestSupport.until(() -> done[0], 5000));
    }

    private static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private static boolean visible(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** The description of row i of the status list, as its adapter draws it. */
    private static String statusRow(Activity a, int i) {
        android.widget.ListView list = a.findViewById(R.id.status_list);
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.cell_description)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing())
            return null;
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }
}
