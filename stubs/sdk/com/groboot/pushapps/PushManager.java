/*
 * Stand-in for the PushApps SDK, which no registry serves. There is no PushApps server here:
 * init hands this install a registration id and tells the registered listener, unregister drops
 * it and tells the listener again. No PushApps message ever arrives, so the notification settings
 * (icon, stacking, activity to open) have nothing to apply to. The extra keys are the data fields
 * that FirebaseMessageReceiverService puts on the intent of PushNotificationsActivity.
 */
package com.groboot.pushapps;

import android.content.Context;

import java.util.UUID;

public class PushManager {

    public static final String NOTIFICATION_MESSAGE_KEY = "Message";
    public static final String NOTIFICATION_TITLE_KEY = "Title";
    public static final String NOTIFICATION_LINK_KEY = "Link";
    public static final String EXTRA_DATA = "ExtraData";

    private static PushManager sInstance;

    private final Context mContext;
    private String mCustomId;
    private String mRegistrationId;
    private PushAppsRegistrationInterface mListener;

    private PushManager(Context context) {
        mContext = context;
    }

    public static synchronized PushManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public static void init(Context context, String senderId, String apiToken) {
        PushManager manager = getInstance(context);
        if (manager.mRegistrationId == null) {
            manager.mRegistrationId = UUID.randomUUID().toString();
        }
        if (manager.mListener != null) {
            manager.mListener.onRegistered(context, manager.mRegistrationId);
        }
    }

    /** Only custom ids (set with setCustomId) are used here, whatever the type. */
    public void setDeviceIDType(int type) {
    }

    public void setCustomId(String customId) {
        mCustomId = customId;
    }

    public String getDeviceId() {
        return mCustomId;
    }

    public String getDeviceRegistrationId() {
        return mRegistrationId;
    }

    public void registerForRegistrationEvents(PushAppsRegistrationInterface listener) {
        mListener = listener;
    }

    public void setShouldStackNotifications(boolean stack) {
    }

    public void setNotificationIcon(int iconRes) {
    }

    public void setIntentNameToLaunch(String activityClassName) {
    }

    public void unregister() {
        String registrationId = mRegistrationId;
        mRegistrationId = null;
        if (registrationId != null && mListener != null) {
            mListener.onUnregistered(mContext, registrationId);
        }
    }
}
