/*
 * Stand-in for the Stripe Android SDK (see Stripe): the state of a payment session, with the
 * payment method chosen so far, or null while none is.
 */
package com.stripe.android;

import com.stripe.android.model.PaymentMethod;

public class PaymentSessionData {

    private final PaymentMethod paymentMethod;

    PaymentSessionData(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }
}
