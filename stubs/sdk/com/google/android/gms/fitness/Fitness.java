/*
 * Stand-in for Google Fit (play-services-fitness), which no registry serves. The Fit service is
 * not on this device: HISTORY_API is a real Api for GoogleApiClient.Builder.addApi, but its client
 * builder makes no client, so GoogleApiClient.Builder.build() fails with
 * UnsupportedOperationException ("buildClient must be implemented"), which the app's callers catch.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public class Fitness {

    public static final Api<Api.ApiOptions.NoOptions> HISTORY_API = new Api<>("Fitness.HISTORY_API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
            }, new Api.ClientKey<Api.Client>());

    private Fitness() {
    }
}
