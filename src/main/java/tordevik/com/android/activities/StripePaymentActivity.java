/*
 * Lets the user pick a saved Stripe payment method and returns its id to the fragment that started
 * the activity. onCreate calls init(), which asks the backend for an ephemeral key (task code 108)
 * and reads the publishable key from shared preferences. Until both keys are stored, init()
 * returns early. StripeCallbackListener stores the key and calls init() again, which then sets up
 * Stripe and opens the payment-method picker. The chosen method comes back through
 * StripePaymentSessionListener to onUserConfirm. That method puts it under "source_id", sets
 * RESULT_OK and finishes.
 */
package tordevik.com.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.stripe.android.CustomerSession;
import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionConfig;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.Stripe;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;

import java.util.List;

import org.json.JSONObject;

public class StripePaymentActivity extends AppCompatActivity {

    /**
     * Request code for go(). Because go() starts the activity from the fragment, the result
     * reaches that fragment's onActivityResult, which has to compare against this constant.
     */
    public static final int STRIPE_PAYMENT_INTENT = 1134;

    private static final String TAG = StripePaymentActivity.class.getSimpleName();

    private PaymentSession paymentSession;

    private Api _api;
    private StripeCallbackListener _api_listener;

    /**
     * Set by onCaptureStripeEphemeralKey to the full JSON of the backend response, and later
     * handed to Stripe by StripeStaticEphemeralKeyProvider.
     */
    private String stripe_ephemeral = null;
    private String stripe_public = null;

    /**
     * Set once a method is chosen; if init() runs again after that, it returns this id instead of
     * reopening the picker.
     */
    private String stripe_selected_source = null;


    public static void go(Context context, Fragment fragment) {
        fragment.startActivityForResult(new Intent(context, StripePaymentActivity.class),
                STRIPE_PAYMENT_INTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe_payment);
        init();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (paymentSession != null) {
            CustomerSession.endCustomerSession();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG,
                "onActivityResult(" +
                        requestCode + ", " +
                        resultCode + ", " +
                        (data == null ? "null" : "notnull") + ")"
        );

        // Any result without data, any cancel, or a result arriving before the session exists ends
        // the whole activity as RESULT_CANCELED, whatever the request code was.
        if (data != null && paymentSession != null && resultCode != RESULT_CANCELED) {
            paymentSession.handlePaymentData(requestCode, resultCode, data);
        } else {
            onUserCancelled();
        }
    }


    private void init() {
        Log.i(TAG, "init()");

        // init() runs once from onCreate and again from every backend callback, so each setup step
        // is guarded to happen only once.
        if (this._api == null) {
            this._api = Api.get(getApplicationContext());
        }

        // A non-null listener marks that the key request was already sent, so re-entering init()
        // from the callback does not request it again.
        if (this._api_listener == null) {
            Log.d(TAG, "Loading configuration from tordevik's backend...");
            this._api_listener = new StripeCallbackListener(this);
            this._api
                    .stripeGetEphimeralKey(_api_listener, Stripe.API_VERSION, 108);

            // The publishable key is read from preferences here, inside the one-time block; the
            // backend callback does not replace it unless the response has task code 107.
            onCaptureStripePublicKey(AppSharedPreferences.getProcessorToken(getApplicationContext()));
        }

        // On the first pass the ephemeral key has not arrived yet, so init() stops here and waits
        // for StripeCallbackListener to call it again.
        if (this.stripe_ephemeral == null || this.stripe_public == null) {
            return;
        }
        Log.d(TAG, "Got configuration, starting payment gateway");

        // A source was already selected: return it without prompting the user again
        if (this.stripe_selected_source != null) {
            this.onUserConfirm(this.stripe_selected_source);
            Log.d(TAG, "calling onUserConfirm()");
            return;
        }


        // Configure the publishable key
        PaymentConfiguration.init(
                this,
                stripe_public
        );
        // Configure the customer session with the ephemeral key provided by the backend
        CustomerSession.initCustomerSession(
                getApplicationContext(),
                getEphemeralKeyProvider()
        );
        // Create the payment session
        paymentSession = new PaymentSession(this, getPaymentSessionConfig());
        // Initialize the payment session to handle callbacks
        paymentSession.init(getPaymentSessionListener());

        // Show the available payment methods
        paymentSession.presentPaymentMethodSelection(null);
    }

    /**
     * Ends the flow with RESULT_OK and the chosen id under "source_id". It also records the id, so
     * a later init() call returns the same id.
     */
    private void onUserConfirm(String sourceId) {
        Log.d(TAG, String.format("Returning intent with selected sourceId [%s]", sourceId));
        Intent response = new Intent();
        this.stripe_selected_source = sourceId;
        response.putExtra("source_id", sourceId);
        setResult(RESULT_OK, response);
        finish();
    }

    private void onUserCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onCaptureStripePublicKey(String v) {
        this.stripe_public = v;
    }

    private void onCaptureStripeEphemeralKey(String v) {
        this.stripe_ephemeral = v;
    }

    private String getEphemeralKey() {
        return this.stripe_ephemeral;
    }


    /**
     * No shipping details are asked for and saved methods can't be deleted, so the picker only
     * selects an existing or new payment method.
     */
    private PaymentSessionConfig getPaymentSessionConfig() {
        PaymentSessionConfig.Builder builder =
                new PaymentSessionConfig.Builder()
                        .setShippingMethodsRequired(false)
                        .setShippingInfoRequired(false)
                        .setCanDeletePaymentMethods(false);

        return builder.build();
    }

    private StripePaymentSessionListener getPaymentSessionListener() {
        return new StripePaymentSessionListener(this);
    }

    private StripeStaticEphemeralKeyProvider getEphemeralKeyProvider() {
        return new StripeStaticEphemeralKeyProvider(this);
    }

    private class StripePaymentSessionListener implements PaymentSession.PaymentSessionListener {
        private final StripePaymentActivity activity;

        StripePaymentSessionListener(StripePaymentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCommunicatingStateChanged(boolean isCommunicating) {

        }

        @Override
        public void onError(
                int errorCode,
                @NonNull String errorMessage
        ) {

        }

        /**
         * Stripe can report session data that has no payment method yet; such calls are ignored,
         * so the activity stays open until a method is chosen.
         */
        @Override
        public void onPaymentSessionDataChanged(@NonNull PaymentSessionData data) {
            Log.i(TAG, "onPaymentSessionDataChanged()");
            if (data.getPaymentMethod() != null) {
                // Return the selected payment method to the caller
                activity.onUserConfirm(data.getPaymentMethod().id);
            }
        }
    }

    private class StripeStaticEphemeralKeyProvider implements EphemeralKeyProvider {

        private final StripePaymentActivity activity;

        /**
         * A Handler created with no arguments posts to the looper of the thread that builds the
         * provider, so the key is delivered on that thread.
         */
        private final Handler handler = new Handler();

        StripeStaticEphemeralKeyProvider(StripePaymentActivity activity) {
            this.activity = activity;
        }

        /**
         * Ignores the requested API version and, after a 2000 ms delay, passes Stripe whatever
         * ephemeral JSON is stored at that moment.
         */
        @Override
        public void createEphemeralKey(
                @NonNull String apiVersion,
                @NonNull final EphemeralKeyUpdateListener keyUpdateListener
        ) {
            handler.postDelayed(
                    () -> keyUpdateListener.onKeyUpdate(activity.getEphemeralKey()),
                    2000
            );
        }
    }

    private class StripeCallbackListener implements AsyncTaskCompleteListener<ServiceResponse> {

        private final StripePaymentActivity activity;

        StripeCallbackListener(StripePaymentActivity activity) {
            this.activity = activity;
        }

        /**
         * Only the first response in the list is read. Task code 107 stores "publishable_key", and
         * task code 108 stores the whole response as compact JSON. Either way init() then runs
         * again to move the setup forward.
         */
        @Override
        public void onTaskCompleted(int taskCode, List<ServiceResponse> resourcesList) {
            JSONObject responseData =
                    (JSONObject) resourcesList.get(0).get_extras();

            try {
                if (taskCode == 107) {
                    activity.onCaptureStripePublicKey(responseData.getString("publishable_key"));
                }
                if (taskCode == 108) {
                    activity.onCaptureStripeEphemeralKey(responseData.toString(0));
                }
                activity.init();

            } catch (Exception e) {
                // A missing field or a JSON error closes the activity without setResult, so the
                // caller gets Android's default RESULT_CANCELED.
                activity.finish();
            }
        }

        /**
         * A backend failure shows the server's message in a short toast and closes the activity
         * with no result set, which again reaches the caller as cancelled.
         */
        @Override
        public void onTaskError(int taskCode, ServiceResponse serviceResponse) {

            Toast.makeText(
                    getApplicationContext(), serviceResponse.get_message(),
                    Toast.LENGTH_SHORT
            ).show();
            activity.finish();
        }
    }
}
