/*
 * Picks the payment processor, Stripe or Braintree, from stored preferences and maps it to the
 * checkout intent, request code and result parsing. init reads the processor type and token, and
 * getIntent and getRequestCode start the flow. The static result helpers build a new manager to
 * re-read the processor, pull the payment source from the returned intent and set it on a
 * SubscriptionPlan as its nonce.
 */
package tordevik.com.android.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import tordevik.com.android.activities.StripePaymentActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.models.SubscriptionPlan;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentGatewayManager {
    private static final String TAG = "PaymentGatewayManager";
    /**
     * Stripe flows use StripePaymentActivity.STRIPE_PAYMENT_INTENT (1134) in getRequestCode and
     * getNonceObjFromActivityResult; the two codes must stay distinct so results can be told apart.
     */
    public static final int BRAINTREE_PAYMENT_INTENT = 1132;

    private Constants.PaymentGateway paymentGateway;
    private String paymentGatewayToken;
    private Context context;

    /**
     * Calls init without a callback, so construction never fetches a token over the network.
     */
    public PaymentGatewayManager(Context context) {
        this.context = context;
        this.init(null);
    }

    /**
     * Holds either an object or a string nonce; getNonceObjFromActivityResult only ever fills str.
     */
    public static class NonceObj {
        public Object obj;
        public String str;

        public NonceObj() {}

        public void log() {
            Log.i(TAG, str);
        }
    }

    /**
     * Any processor type other than the two known strings falls back to BRAINTREE. If Braintree
     * has no stored token and a callback is given, the token is fetched asynchronously and the
     * callback hears later; otherwise the callback completes at once. The return value is computed
     * before any fetch finishes, so it is false while fetching even if the fetch later succeeds.
     */
    public boolean init(AsyncTaskCompleteListener callback) {

        Log.i(TAG, "init()");

        this.paymentGatewayToken = AppSharedPreferences.getProcessorToken(this.context);
        String paymentGatewayStringType = AppSharedPreferences.getProcessorType(this.context);

        if (paymentGatewayStringType.equalsIgnoreCase("TORDEVIK_STRIPE")) {
            this.paymentGateway = Constants.PaymentGateway.STRIPE;
        } else if (paymentGatewayStringType.equalsIgnoreCase("TORDEVIK_BRAINTREE")) {
            this.paymentGateway = Constants.PaymentGateway.BRAINTREE;
        } else
            this.paymentGateway = Constants.PaymentGateway.BRAINTREE;  // coerce old braintree setting


        Log.i(TAG, "Type " + paymentGatewayStringType + ":" + this.paymentGateway);

        if (this.paymentGateway == Constants.PaymentGateway.BRAINTREE && this.paymentGatewayToken == null && callback != null) {
            // get the token from the old apis
            Log.i(TAG, "Getting braintree token from old apis..");

            final AsyncTaskCompleteListener taskCallback = callback;
            Api.get(context).getBrainTreeClientToken(AppSharedPreferences.getAccessToken(this.context), new AsyncTaskCompleteListener() {
                @Override
                public void onTaskCompleted(int code, List response) {
                    switch (code) {
                        // 85 matches the request code passed to getBrainTreeClientToken below; any
                        // other code gets no callback.
                        case 85: {
                            ServiceResponse serviceResponse = (ServiceResponse) response.get(0);
                            JSONObject resp = (JSONObject) serviceResponse.get_extras();
                            try {
                                // The fetched token is kept only in this instance and is not
                                // written back to preferences.
                                paymentGatewayToken = resp.getString("client_token");
                                taskCallback.onTaskCompleted(0, null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // not interested in why, its not valid
                                taskCallback.onTaskError(0, null);
                            }
                        }
                        break;
                    }
                }

                @Override
                public void onTaskError(int code, ServiceResponse errors) {
                    taskCallback.onTaskError(0, errors);
                }
            }, 85);
        } else if (callback != null) callback.onTaskCompleted(0, null);

        return this.paymentGatewayToken != null && this.paymentGateway != null;
    }

    public Intent getIntent() {
        Log.i(TAG, "getIntent()");

        // Only Stripe yields an intent; Braintree and any other value return null, so callers must
        // handle a null intent.
        Intent paymentIntent = this.paymentGateway == Constants.PaymentGateway.STRIPE ? new Intent(this.context, StripePaymentActivity.class) :
                this.paymentGateway == Constants.PaymentGateway.BRAINTREE ? null : null;

        return paymentIntent;
    }
    public int getRequestCode() {
        int result = this.paymentGateway == Constants.PaymentGateway.STRIPE ? StripePaymentActivity.STRIPE_PAYMENT_INTENT :
                this.paymentGateway == Constants.PaymentGateway.BRAINTREE ? BRAINTREE_PAYMENT_INTENT : BRAINTREE_PAYMENT_INTENT;

        return result;
    }
    /**
     * Returns false for a null plan or when no nonce was produced, and true after storing a string
     * nonce on the plan. For example, a Stripe result with source_id set calls plan.setNonce and
     * returns true.
     */
    public static boolean setNonceFromActivityResultToPlan(Context context,int requestCode, int resultCode, Intent data,SubscriptionPlan plan) {
        if (plan == null) return false;

        Log.i(TAG,"setNonceFromActivityResultToPlan()" + plan.getName());

        PaymentGatewayManager.NonceObj usableNonce =
                getNonceObjFromActivityResult(context,requestCode,resultCode,data);

        if (usableNonce != null && usableNonce.obj != null) {

        } else if (usableNonce != null && usableNonce.str != null) {
            plan.setNonce(usableNonce.str);
        } else {
            return false;
        }
        return true;
    }

    public static NonceObj getNonceObjFromActivityResult(Context context,int requestCode, int resultCode, Intent data) {
        Log.i(TAG,"getNonceObjFromActivityResult()");

        // A cancelled result, or one without data, yields null.
        if (resultCode != Activity.RESULT_OK || data == null) return null;

        // The new manager re-reads the processor from preferences, so the request code must match
        // the processor in effect when the result arrives.
        PaymentGatewayManager paymentGatewayManager = new PaymentGatewayManager(context);

        NonceObj nonceObj = new NonceObj();

        // With Braintree and code 1132, str stays null and the method returns null. With Stripe
        // and code 1134, it returns the "source_id" extra.
        if (requestCode == BRAINTREE_PAYMENT_INTENT && paymentGatewayManager.paymentGateway == Constants.PaymentGateway.BRAINTREE) {
            // no nonce is read for braintree
        }
        else if (requestCode == StripePaymentActivity.STRIPE_PAYMENT_INTENT && paymentGatewayManager.paymentGateway == Constants.PaymentGateway.STRIPE) {
            nonceObj.str = data.getStringExtra("source_id");
        }

        // at this point nonce can only be a string
        if (nonceObj.str != null) return nonceObj;

        return null;
    }
}
