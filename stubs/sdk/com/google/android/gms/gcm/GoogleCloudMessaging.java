/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves; Firebase
 * Messaging, which the app also uses, took its place. There is no GCM service here: register
 * hands this install one registration id, the same on every call, until unregister drops it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private String mRegistrationId;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (mRegistrationId == null) {
            mRegistrationId = UUID.randomUUID().toString();
        }
        return mRegistrationId;
    }

    public synchronized void unregister() throws IOException {
        mRegistrationId = null;
    }
}
