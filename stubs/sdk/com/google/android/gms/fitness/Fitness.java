/*
 * Stand-in for Google Fit (play-services-fitness), which no registry serves. There is no Fit
 * service on this device: HISTORY_API gives GoogleApiClient a client that needs no Play services
 * and connects whenever asked, and HistoryApi answers reads from the step points stored in it.
 */
package com.google.android.gms.fitness;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public class Fitness {

    /**
     * Unlike play-services-fitness, whose client binds to the Fit service in Google Play services,
     * this builder ignores the context, settings, options and failure listener, so a connection
     * cannot fail.
     */
    public static final Api<Api.ApiOptions.NoOptions> HISTORY_API = new Api<>("Fitness.HISTORY_API",
            new Api.AbstractClientBuilder<FitClient, Api.ApiOptions.NoOptions>() {
                @Override
                public FitClient buildClient(Context context, Looper looper, ClientSettings settings,
                                             Api.ApiOptions.NoOptions options,
                                             GoogleApiClient.ConnectionCallbacks callbacks,
                                             GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new FitClient(looper, callbacks);
                }
            }, new Api.ClientKey<FitClient>());

    public static final HistoryApi HistoryApi = new HistoryApi();

    private Fitness() {
    }

    /** The client of the local Fit service: connecting always succeeds. */
    static class FitClient implements Api.Client {

        private final Handler mHandler;
        private final GoogleApiClient.ConnectionCallbacks mCallbacks;
        private boolean mConnected;

        FitClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            mHandler = new Handler(looper);
            mCallbacks = callbacks;
        }

        /** Reports the binding, then the connection, on the client's looper, as the service would. */
        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            // Marks the client connected at once, and isConnecting always gives false, whereas a
            // real client reports connecting until the service binds.
            mConnected = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                    mCallbacks.onConnected(null);
                }
            });
        }

        @Override
        public void disconnect() {
            mConnected = false;
        }

        @Override
        public void disconnect(String reason) {
            mConnected = false;
        }

        @Override
        public boolean isConnected() {
            return mConnected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        @Override
        public String getLastDisconnectMessage() {
            return null;
        }

        @Override
        public Set<Scope> getScopesForConnectionlessNonSignIn() {
            return Collections.emptySet();
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            // Gives false, whereas the real Fit client, a Play services client, requires Google
            // Play services.
            return false;
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }
    }
}
