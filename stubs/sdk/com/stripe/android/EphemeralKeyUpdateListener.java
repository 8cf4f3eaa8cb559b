/*
 * Stand-in for the Stripe Android SDK (see Stripe): takes the ephemeral key JSON that an
 * EphemeralKeyProvider delivers.
 */
package com.stripe.android;

public interface EphemeralKeyUpdateListener {

    void onKeyUpdate(String stripeResponseJson);
}
