/*
 * Stand-in for the Stripe Android SDK (see Stripe): keeps the publishable key the app sets.
 */
package com.stripe.android;

import android.content.Context;

public class PaymentConfiguration {

    private static String sPublishableKey;

    private PaymentConfiguration() {
    }

    public static void init(Context context, String publishableKey) {
        sPublishableKey = publishableKey;
    }
}
