/*
 * Stand-in for the Stripe Android SDK (see com.stripe.android.Stripe): a saved payment method.
 */
package com.stripe.android.model;

public class PaymentMethod {

    public final String id;

    public PaymentMethod(String id) {
        this.id = id;
    }
}
