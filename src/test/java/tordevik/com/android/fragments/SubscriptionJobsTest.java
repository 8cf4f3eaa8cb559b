/*
 * Drives the GPS subscription screens end to end under Robolectric, talking to a BackendStub. Each
 * test starts from a signed-in user whose dog has a tracker and a safe place but no subscription.
 * Tests move through screens by clicking views and hand back results that other activities would
 * return, such as a card from the Stripe picker or an invitation code, through receiveResult. They
 * wait on asynchronous work with TestSupport.until and pump. Outcomes are checked both on screen
 * and in server state read back through Api. Static state, AppDatabase.INSTANCE and
 * BackendStub.paymentsAccepted, is reset in setUp, and the payments flag again in tearDown.
 */
package tordevik.com.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tordevik.com.android.TestSupport.call;
import static tordevik.com.android.TestSupport.text;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.GsonBuilder;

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
import org.robolectric.shadows.ShadowToast;


import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.activities.ExceptionActivity;
import tordevik.com.android.activities.SplashActivity;
import tordevik.com.android.activities.StripePaymentActivity;
import tordevik.com.android.activities.SubscriptionInvitationCodeActivity;
import tordevik.com.android.activities.SubscriptionStatusActivity;
import tordevik.com.android.communication.Api;
import tordevik.com.android.db.AppDatabase;
import tordevik.com.android.deserializers.DeserializerForDog;
import tordevik.com.android.models.Dog;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.utils.Utils;

/** The GPS subscription jobs, from the start (a GPS dog with no subscription) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobsTest {

    /**
     * The BackendStub that freshApp installs; tests add invitation codes and partners to it.
     */
    private BackendStub stub;
    /**
     * Session token of the user added in setUp; signIn and every Api call and status check below
     * use it.
     */
    private String token;
    /**
     * Slug the BackendStub gave the dog; server-side checks and database lookups of the dog key on
     * it.
     */
    private String slug;

    /**
     * Builds the state every test starts from: one user signed in, one registered device, a dog
     * bound to it through bluetooth_id, location granted and a safe place added.
     */
    @Before
    public void setUp() throws Exception {
        // Dropping the Room singleton makes the next use open a database for this test's
        // application; a leftover instance would carry another test's dogs.
        AppDatabase.INSTANCE = null;
        // paymentsAccepted is static on BackendStub: while it is false card charges are declined,
        // so each test opts in to paying.
        BackendStub.paymentsAccepted = false;
        stub = TestSupport.freshApp();
        // addUser returns the session token that signIn and the Api calls take.
        token = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        // The device must exist before addDog, whose bluetooth_id refers to it.
        stub.addDevice("a1b2c3d4e5f6", "fitbarkv3");
        slug = stub.addDog(token, new JSONObject().put("name", "Rex").put("bluetooth_id", "a1b2c3d4e5f6")).getString("slug");
        TestSupport.signIn(token);
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric denies permissions until they are granted; fine, coarse and background
        // location are granted here, together with an enabled GPS provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the dog has a safe place, so that the only problem the start finds is the missing subscription
        call(l -> Api.get(app).addSafePlace(token, "{\"safe_place\":{\"name\":\"Home\",\"wifi\":{\"ssid\":\"HomeNet\"},"
                + "\"boundary_polygon\":[[45,9],[45,10],[46,10],[45,9]],\"dog_slugs\":[\"" + slug + "\"]}}", l, 1));
    }

    /**
     * Resets the static flag again so a test that ended with payments accepted cannot leak that
     * into a later test in the same JVM.
     */
    @After
    public void tearDown() {
        BackendStub.paymentsAccepted = false;
    }

    /** The plans listed, one chosen, paid by a card and reviewed; the payment refused as unpaid, then (paid) accepted. */
    @Test
    public void planChosenReviewedRefusedThenPaid() throws Exception {
        ExceptionActivity home = openProblemScreen();
        assertEquals("Rex has no GPS subscription", text(home, R.id.title));
        // Add opens the status list, whose first row reads No subscription before anything is
        // bought.
        home.findViewById(R.id.add).performClick();
        assertTrue(TestSupport.until(() -> visible(home, R.id.add_btn), 5000));
        assertEquals("No subscription", statusRow(home, 0));
        home.findViewById(R.id.add_btn).performClick();
        // Plans load asynchronously; until polls for up to five seconds and returns false on
        // timeout, which fails the assertion.
        assertTrue(TestSupport.until(() -> "Monthly".equals(text(home, R.id.monthly_tv)), 5000));
        assertEquals("1 year", text(home, R.id.year_tv));
        // The year plan shows its monthly rate; the review later charges 12 × $7.95 = $95.40 up
        // front.
        assertEquals("$7.95/month", text(home, R.id.one_year_btn));
        assertEquals("Save 20%", text(home, R.id.year_sub_saving));
        assertEquals("NO COMMITMENT", text(home, R.id.monthly_sub_saving));
        // The select button stays hidden until a plan has been tapped.
        assertFalse(visible(home, R.id.select_btn));

        home.findViewById(R.id.one_year_btn).performClick();
        assertEquals("Choose the 1 year plan", text(home, R.id.select_btn));
        home.findViewById(R.id.select_btn).performClick();
        // nextStarted waits up to three seconds for the activity the screen starts; its intent is
        // reused to address the result below.
        Intent payment = TestSupport.nextStarted(home, 3000);
        assertEquals(StripePaymentActivity.class.getName(), payment.getComponent().getClassName());
        // a card chosen in Stripe's picker (the stand-in has none: the test hands one back as Stripe would)
        shadowOf(home).receiveResult(payment, Activity.RESULT_OK, new Intent().putExtra("source_id", "pm_card_visa"));
        // The review appears once the card result is handled, showing service, dog, total and a
        // renewal date.
        assertTrue(TestSupport.until(() -> "$95.40".equals(text(home, R.id.total_desc_tv)), 5000));
        assertEquals("1 year GPS service", text(home, R.id.service_desc_tv));
        assertEquals("GPS subscription for Rex", text(home, R.id.review_title_tv));
        assertTrue(text(home, R.id.renew_tv).startsWith("Renews on "));

        home.findViewById(R.id.confirm_btn).performClick();
        // With payments refused, the decline shows in a dialog and the server still reports no
        // subscription.
        assertTrue(TestSupport.until(() -> "Your card was declined.".equals(dialogMessage()), 5000));
        assertEquals("SUBSCRIPTION_STATUS_NONE", status().getString("status"));

        // Flip the flag before retrying; confirmDialog closes the decline dialog so confirm can be
        // pressed again on the same review.
        BackendStub.paymentsAccepted = true;
        confirmDialog();
        home.findViewById(R.id.confirm_btn).performClick();
        // Success finishes the problem screen, and the server now reports the subscription active.
        assertTrue(TestSupport.until(home::isFinishing, 5000));
        assertEquals("SUBSCRIPTION_STATUS_ACTIVE", status().getString("status"));
    }

    /** The saved-card picker gets its key from the stand-in; Stripe's stand-in offers no card, so leaving returns none. */
    @Test
    public void cardPickerOffersNoCardAndClosesOnARefusedKey() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Built with the signed-in token, the picker asks the BackendStub for its key; after 1.5 s
        // it must still be open.
        ActivityController<StripePaymentActivity> picker = Robolectric.buildActivity(StripePaymentActivity.class,
                new Intent(app, StripePaymentActivity.class)).setup();
        TestSupport.pump(1500);
        assertFalse(picker.get().isFinishing());
        // Going back without choosing a card leaves RESULT_CANCELED, so a caller gets no
        // source_id.
        picker.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker.get()).getResultCode());

        // a session the server no longer knows gets no key: the message shows and the screen closes
        TestSupport.signIn("revoked-session");
        // Same screen, built after the session swap; until waits for it to finish with no input at
        // all.
        ActivityController<StripePaymentActivity> refused = Robolectric.buildActivity(StripePaymentActivity.class,
                new Intent(app, StripePaymentActivity.class)).setup();
        assertTrue(TestSupport.until(() -> refused.get().isFinishing(), 5000));
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast());
    }

    /** An active subscription shown; its renewal cancelled and re-enabled; a new card refused as unpaid; the plan changed. */
    @Test
    public void statusShownAndChanged() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Subscribe on the server directly with payments on, then turn them off so the card update
        // later in the test is declined.
        BackendStub.paymentsAccepted = true;
        call(l -> Api.get(app).setupPaymentSubscription(token, slug, "SUBSCRIPTION_TYPE_ONE_YEAR", "pm_card_visa", null, false, l, 84));
        BackendStub.paymentsAccepted = false;
        // the start fetches the dashboard; the status screen gets the dog as the app reads it from the server
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash stores the dashboard's dogs on a worker thread, so this waits up to ten
        // seconds for the splash to finish and the dog to be readable.
        assertTrue(TestSupport.until(() -> splash.get().isFinishing() && Utils.getDogObject(app, slug) != null, 10000));
        // Clears the launches the splash queued so nextStarted below only sees what the status
        // screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        JSONObject dogJson = call(l -> Api.get(app).getDogInfo(token, slug, l, 2)).getJSONObject("dog");
        // DeserializerForDog turns the server's dog JSON into the Dog the screen receives as its
        // dog extra.
        Dog dog = new GsonBuilder().registerTypeAdapter(Dog.class, new DeserializerForDog()).create().fromJson(dogJson.toString(), Dog.class);

        SubscriptionStatusActivity screen = Robolectric.buildActivity(SubscriptionStatusActivity.class,
                new Intent(app, SubscriptionStatusActivity.class).putExtra("dog", dog)).setup().get();
        // Cancel renewal appears once the status has loaded; rows 0, 3 and 5 carry the status, the
        // year price and an id built from the upper-cased slug.
        assertTrue(TestSupport.until(() -> visible(screen, R.id.disable_btn), 5000));
        assertEquals("Active", statusRow(screen, 0));
        assertEquals("$95.40", statusValue(screen, 3));
        assertEquals("PACK-" + slug.toUpperCase(), statusValue(screen, 5));
        assertTrue(visible(screen, R.id.edit_btn) && visible(screen, R.id.update_btn));
        // An active subscription offers plan edit and card update, but neither Add nor Renew.
        assertFalse(visible(screen, R.id.add_btn) || visible(screen, R.id.renew_btn));

        // Cancelling renewal needs a confirmation; afterwards the status reads Expiring both on
        // screen and on the server.
        screen.findViewById(R.id.disable_btn).performClick();
        confirmDialog();
        assertTrue(TestSupport.until(() -> visible(screen, R.id.renew_btn), 5000));
        assertEquals("Expiring", statusRow(screen, 0));
        assertEquals("SUBSCRIPTION_STATUS_EXPIRING", status().getString("status"));
        // Renew undoes the cancellation, again behind a confirmation dialog.
        screen.findViewById(R.id.renew_btn).performClick();
        confirmDialog();
        assertTrue(TestSupport.until(() -> visible(screen, R.id.disable_btn), 5000));
        assertEquals("SUBSCRIPTION_STATUS_ACTIVE", status().getString("status"));

        // Update card goes through the card picker; with payments off the new card is refused, and
        // the error dialog is dismissed before the next step.
        screen.findViewById(R.id.update_btn).performClick();
        Intent payment = TestSupport.nextStarted(screen, 3000);
        assertEquals(StripePaymentActivity.class.getName(), payment.getComponent().getClassName());
        shadowOf(screen).receiveResult(payment, Activity.RESULT_OK, new Intent().putExtra("source_id", "pm_card_mastercard"));
        assertTrue(TestSupport.until(() -> "The card could not be updated. Please try another card.".equals(dialogMessage()), 5000));
        confirmDialog();

        // Edit opens the plan list in change mode: the current year plan is ticked, no invitation
        // code is offered, and Save shows only once a different plan is picked.
        screen.findViewById(R.id.edit_btn).performClick();
        assertTrue(TestSupport.until(() -> "Monthly".equals(text(screen, R.id.monthly_tv)), 5000));
        assertEquals("Change the plan", text(screen, R.id.title_tv));
        assertTrue(((CheckBox) screen.findViewById(R.id.year_cb)).isChecked());
        assertFalse(visible(screen, R.id.invitation_code_layout) || visible(screen, R.id.save));
        screen.findViewById(R.id.monthly_btn).performClick();
        assertTrue(visible(screen, R.id.save));
        screen.findViewById(R.id.save).performClick();
        confirmDialog();
        assertTrue(TestSupport.until(() -> visible(screen, R.id.disable_btn), 5000));
        // the new plan starts at the next renewal
        assertEquals("$9.95", statusValue(screen, 4));
        // The server keeps the change as pending_type, not as the current type.
        assertEquals("SUBSCRIPTION_TYPE_MONTHLY", call(l -> Api.get(app).getDogInfo(token, slug, l, 2))
                .getJSONObject("dog").getJSONObject("gps_subscription").getString("pending_type"));
    }

    /** A code checked on its screen; a gift code makes the service complimentary, so no card is asked for. */
    @Test
    public void invitationCodeChecked() throws Exception {
        // A code worth 12 months of complimentary service.
        stub.addInvitationCode("GIFT-YEAR", "COMPLIMENTARY_DEFAULT", 12);
        ExceptionActivity home = openPlans();
        // The code row opens its own screen, built here from the intent the plans screen started.
        home.findViewById(R.id.invitation_code_layout).performClick();
        Intent codeIntent = TestSupport.nextStarted(home, 3000);
        SubscriptionInvitationCodeActivity code = Robolectric.buildActivity(SubscriptionInvitationCodeActivity.class, codeIntent).setup().get();
        code.findViewById(R.id.verify_btn).performClick();
        // An empty field is answered at once, with no until, so this check happens before any
        // request.
        assertEquals("Please enter a code.", text(code, R.id.response_tv));
        ((EditText) code.findViewById(R.id.code_et)).setText("NO-SUCH-CODE");
        code.findViewById(R.id.verify_btn).performClick();
        // An unknown code is refused by the BackendStub.
        assertTrue(TestSupport.until(() -> "This invitation code is not valid.".equals(text(code, R.id.response_tv)), 5000));
        ((EditText) code.findViewById(R.id.code_et)).setText("GIFT-YEAR");
        code.findViewById(R.id.verify_btn).performClick();
        assertTrue(TestSupport.until(() -> "This code gives you 12 months of service.".equals(text(code, R.id.response_tv)), 5000));
        code.findViewById(R.id.close_btn).performClick();
        // Closing after a valid code returns RESULT_OK; its result intent is handed back to the
        // plans screen as the system would do.
        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());

        shadowOf(home).receiveResult(codeIntent, Activity.RESULT_OK, shadowOf(code).getResultIntent());
        // The review shows a zero total, the code and the 12 months; confirming finishes without a
        // card ever being picked.
        assertTrue(TestSupport.until(() -> "$0.00".equals(text(home, R.id.total_desc_tv)), 5000));
        assertEquals("GIFT-YEAR", text(home, R.id.invitation_desc_tv));
        assertEquals("Complimentary GPS service, 12 months", text(home, R.id.service_desc_tv));
        home.findViewById(R.id.confirm_btn).performClick();
        assertTrue(TestSupport.until(home::isFinishing, 5000));
        assertEquals("SUBSCRIPTION_STATUS_ACTIVE", status().getString("status"));
    }

    /** A partner's dog: its intro before the plans, and after paying its consent page, whose answer the server keeps. */
    @Test
    public void partnerIntroAndConsent() throws Exception {
        // Marks the user as belonging to a partner program under this key.
        stub.setPartner(token, "ELANCO");
        ExceptionActivity home = openProblemScreen();
        home.findViewById(R.id.add).performClick();
        assertTrue(TestSupport.until(() -> visible(home, R.id.add_btn), 5000));
        home.findViewById(R.id.add_btn).performClick();
        // For a partner user an intro page comes before the plans; its button continues to them.
        assertTrue(TestSupport.until(() -> visible(home, R.id.sse_btn), 5000));
        assertTrue(text(home, R.id.sse_tv).startsWith("Your collar subscription includes a partner program."));
        home.findViewById(R.id.sse_btn).performClick();
        assertTrue(TestSupport.until(() -> "Monthly".equals(text(home, R.id.monthly_tv)), 5000));
        // the dog's partner flag reaches the screen through Room's LiveData, on its own thread
        assertTrue(TestSupport.until(() -> !visible(home, R.id.invitation_code_layout), 5000));

        // Monthly plan at $9.95, paid with a card; payments are accepted this time.
        home.findViewById(R.id.monthly_btn).performClick();
        home.findViewById(R.id.select_btn).performClick();
        Intent payment = TestSupport.nextStarted(home, 3000);
        shadowOf(home).receiveResult(payment, Activity.RESULT_OK, new Intent().putExtra("source_id", "pm_card_visa"));
        assertTrue(TestSupport.until(() -> "$9.95".equals(text(home, R.id.total_desc_tv)), 5000));
        BackendStub.paymentsAccepted = true;
        home.findViewById(R.id.confirm_btn).performClick();
        // After payment the consent page appears; agreeing finishes the screen.
        assertTrue(TestSupport.until(() -> visible(home, R.id.sse_ootv), 5000));
        assertEquals("I agree that my dog's activity and health data are shared with the partner program.", text(home, R.id.sse_tv));
        home.findViewById(R.id.sse_btn).performClick();
        assertTrue(TestSupport.until(home::isFinishing, 5000));
        // The agreement is kept in two places: locally as a boolean preference named after the
        // partner key, and on the server, where the dashboard's partner_agreements maps the key to
        // the accepted agreement.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                .getBoolean("PartnerConsent_ELANCO", false));
        assertEquals("ELANCO_DATA_SHARING_V1", call(l -> Api.get(RuntimeEnvironment.getApplication()).getUserDashboardInfo(token, l, 34))
                .getJSONObject("user_dashboard").getJSONObject("partner_agreements").getString("ELANCO"));
    }

    /**
     * A refusal of the partner page's text (a session the server no longer knows) that comes after the user went back
     * shows nothing; the page left open asks for the text four times in all.
     */
    @Test
    public void partnerTextRefusedIsAskedForFourTimesAtMost() throws Exception {
        // The problem screen is opened first, then the session is swapped so the fragment's
        // request for the partner text is refused.
        ExceptionActivity home = openProblemScreen();
        TestSupport.signIn("expired-session");
        // Baseline toast count, so toasts shown while opening are not counted.
        int shown = ShadowToast.shownToastCount();
        // the user goes back before the answer comes
        home.getSupportFragmentManager().beginTransaction().replace(R.id.container,
                SubscriptionStatusPartnerElancoAgreementFragment.newInstance()).addToBackStack("billingFragment").commit();
        // The fragment is added and popped at once, so it is gone before the refused answer
        // arrives; 1.5 s later no toast has been added.
        home.getSupportFragmentManager().executePendingTransactions();
        home.getSupportFragmentManager().popBackStackImmediate();
        TestSupport.pump(1500);
        assertEquals(shown, ShadowToast.shownToastCount());

        home.getSupportFragmentManager().beginTransaction().replace(R.id.container,
                SubscriptionStatusPartnerElancoAgreementFragment.newInstance()).addToBackStack("billingFragment").commit();
        // Left open, the fragment shows one network error toast per refused attempt; waiting a
        // further 1.5 s after the fourth proves no fifth attempt is made.
        assertTrue(TestSupport.until(() -> ShadowToast.shownToastCount() - shown >= 4, 5000));
        TestSupport.pump(1500);
        assertEquals(4, ShadowToast.shownToastCount() - shown);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_connection_err), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers

    /** The start as the launcher runs it: the splash finds the missing subscription and opens the problem screen. */
    private ExceptionActivity openProblemScreen() throws Exception {
        // Runs the real splash, which decides which screen to start.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent problems = null;
        // Polls started intents in 200 ms slices for up to ten seconds, skipping any not aimed at
        // ExceptionActivity; a null from nextStarted only means nothing arrived in that slice.
        for (long end = System.currentTimeMillis() + 10000; problems == null && System.currentTimeMillis() < end; ) {
            Intent next = TestSupport.nextStarted(splash.get(), 200);
            if (next != null && next.getComponent().getClassName().equals(ExceptionActivity.class.getName()))
                problems = next;
        }
        assertNotNull(problems);
        // Clears the queue so later nextStarted calls in a test see only the problem screen's own
        // launches.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // the dashboard's dogs reach the database on a worker thread, well before a phone has the next screen up
        assertTrue(TestSupport.until(() -> Utils.getDogObject(RuntimeEnvironment.getApplication(), slug) != null, 5000));
        // Built from the splash's own intent so the screen gets the same extras; the short pump
        // lets its first posted work run.
        ExceptionActivity a = Robolectric.buildActivity(ExceptionActivity.class, problems).setup().get();
        TestSupport.pump(100);
        return a;
    }

    /** From the start to the plan list: the problem screen, the status, Add. */
    private ExceptionActivity openPlans() throws Exception {
        ExceptionActivity home = openProblemScreen();
        home.findViewById(R.id.add).performClick();
        assertTrue(TestSupport.until(() -> visible(home, R.id.add_btn), 5000));
        home.findViewById(R.id.add_btn).performClick();
        assertTrue(TestSupport.until(() -> "Monthly".equals(text(home, R.id.monthly_tv)), 5000));
        return home;
    }

    /** The value of row i of the status list. */
    private static String statusValue(Activity a, int i) {
        // getView with a null convertView inflates a fresh row, so the value can be read even when
        // the list has not been laid out.
        android.widget.ListView list = a.findViewById(R.id.status_list);
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.cell_value)).getText().toString();
    }

    /**
     * Presses the positive button of the newest dialog; that dialog must exist and be an appcompat
     * AlertDialog, or the cast or call throws.
     */
    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Subscription status as the server reports it, read through Api with the test user's token.
     */
    private JSONObject status() throws Exception {
        return call(l -> Api.get(RuntimeEnvironment.getApplication()).getSubscriptionStatus(token, slug, l, 91));
    }

    /**
     * False for a view missing from the current layout, as well as for one that is invisible or
     * gone.
     */
    private static boolean visible(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** The description of row i of the status list, as its adapter draws it. */
    private static String statusRow(Activity a, int i) {
        // Same adapter read as statusValue, taking the description cell instead of the value.
        android.widget.ListView list = a.findViewById(R.id.status_list);
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.cell_description)).getText().toString();
    }

    /**
     * Null unless the newest dialog is a showing AlertDialog with a message view, so until keeps
     * polling instead of reading an old or closed dialog.
     */
    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing())
            return null;
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }
}
