/*
 * Stand-in for the Stripe Android SDK (see Stripe): what the app implements to hand the customer
 * session an ephemeral key made by its backend.
 */
package com.stripe.android;

public interface EphemeralKeyProvider {

    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
