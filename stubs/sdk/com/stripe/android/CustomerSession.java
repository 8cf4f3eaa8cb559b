/*
 * Stand-in for the Stripe Android SDK (see Stripe): the customer session asks the app's provider
 * for an ephemeral key and keeps it; there is no payment service here to use it with.
 */
package com.stripe.android;

import android.content.Context;

public class CustomerSession {

    private static CustomerSession sInstance;

    private String mEphemeralKeyJson;

    private CustomerSession() {
    }

    public static void initCustomerSession(Context context, EphemeralKeyProvider keyProvider) {
        final CustomerSession session = new CustomerSession();
        sInstance = session;
        keyProvider.createEphemeralKey(Stripe.API_VERSION, json -> session.mEphemeralKeyJson = json);
    }

    public static void endCustomerSession() {
        sInstance = null;
    }
}
