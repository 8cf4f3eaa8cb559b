/*
 * Stand-in for the PushApps SDK, which no registry serves: the listener that PushManager tells
 * when this install's registration id is handed out or dropped.
 */
package com.groboot.pushapps;

import android.content.Context;

public interface PushAppsRegistrationInterface {

    void onRegistered(Context context, String registrationId);

    void onUnregistered(Context context, String registrationId);

    void onError(Context context, String message);
}
