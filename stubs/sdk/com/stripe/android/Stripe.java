/*
 * Stand-in for the Stripe Android SDK: the versions that have the API the app calls (16.0.0 and
 * later) need libraries that no registry serves. Billing answers unpaid here (see PaymentSession).
 * API_VERSION is the Stripe API version the app asks its backend to make an ephemeral key for.
 */
package com.stripe.android;

public class Stripe {

    public static final String API_VERSION = "2020-03-02";

    private Stripe() {
    }
}
