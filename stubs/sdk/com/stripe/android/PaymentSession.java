/*
 * Stand-in for the Stripe Android SDK (see Stripe). Billing answers unpaid: there is no payment
 * service here, so the customer has no payment method to choose. Presenting the picker reports
 * session data without a payment method, and no result from another screen is Stripe's to handle.
 */
package com.stripe.android;

import android.content.Intent;

import androidx.activity.ComponentActivity;

public class PaymentSession {

    public interface PaymentSessionListener {

        void onCommunicatingStateChanged(boolean isCommunicating);

        void onError(int errorCode, String errorMessage);

        void onPaymentSessionDataChanged(PaymentSessionData data);
    }

    private PaymentSessionListener mListener;

    public PaymentSession(ComponentActivity activity, PaymentSessionConfig config) {
    }

    public void init(PaymentSessionListener listener) {
        mListener = listener;
    }

    public void presentPaymentMethodSelection(String selectedPaymentMethodId) {
        mListener.onPaymentSessionDataChanged(new PaymentSessionData(null));
    }

    public boolean handlePaymentData(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
