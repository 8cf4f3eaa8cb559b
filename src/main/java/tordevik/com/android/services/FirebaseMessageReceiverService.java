/*
 * Handles Firebase token refreshes and incoming data messages. A new token is stored with the
 * current app version and forwarded to Intercom. Intercom pushes are handed to its client. Silent
 * messages relay one JSON payload as an in-process broadcast whose action is chosen by the payload
 * key. Other messages become a system notification that opens PushNotificationsActivity with all
 * the data fields as extras.
 */
package tordevik.com.android.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tordevik.android.lib.ble.util.FileLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import tordevik.com.android.R;
import tordevik.com.android.activities.PushNotificationsActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.utils.Utils;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FirebaseMessageReceiverService extends FirebaseMessagingService {

    static final String TAG = "FirebaseMessageReceiver";
    /**
     * Extra name under which sendSilentNotification puts the JSON payload.
     */
    public static final String SILENT_DATA = "silent_data";

    /**
     * Data keys recognized in silent messages, each mapped to its own broadcast action.
     */
    private static final String PUSH_DOG_UPDATE = "push_dog_update";
    private static final String PUSH_LOCATION = "push_location";
    private static final String PUSH_BATTERY = "push_battery";

    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        logi("onNewToken() token received");
        // The version is saved together with the token.
        int appVersion = Utils.getAppVersion(getApplicationContext());
        logi("onNewToken() appVersion:" + appVersion);
        AppSharedPreferences.setFirebaseToken(getApplicationContext(), token);
        AppSharedPreferences.setAppVersion(getApplicationContext(), appVersion);
        intercomPushClient.sendTokenToIntercom(getApplication(), token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> raw = remoteMessage.getData();
        // Intercom pushes are fully handled by its client and skip all handling below.
        if (intercomPushClient.isIntercomPush(raw)) {
            intercomPushClient.handlePush(getApplication(), raw);
            return;
        }

        Map<String, String> data = remoteMessage.getData();
        String title = data.get("Title");
        String msg = data.get("Message");

        // A missing or empty Title falls back to a fixed default.
        if (title == null || title.equals("")) {
            title = "TordeVik";
        }

        String silent = data.get("silent");
        // Boolean.valueOf is true only for "true" in any letter case; a missing key or a value
        // like "1" counts as not silent.
        boolean isSilent = Boolean.valueOf(silent);

        if (isSilent) {
            String json = null;
            String action = null;
            List<String> keys = new ArrayList<>(data.keySet());
            // If several recognized keys are present, the one iterated last decides both json and
            // action.
            for (final String key: keys) {
                switch (key) {
                    case PUSH_DOG_UPDATE:
                        json = data.get(key);
                        action = "tordevik.com.android.DOG_UPDATE_NOTIFICATION";
                        break;

                    case PUSH_LOCATION:
                        json = data.get(PUSH_LOCATION);
                        action = "tordevik.com.android.LOCATION_NOTIFICATION";
                        break;

                    case PUSH_BATTERY:
                        json = data.get(PUSH_BATTERY);
                        action = "tordevik.com.android.BATTERY_NOTIFICATION";
                        break;
                }
            }

            // A missing or empty payload is only logged and nothing is broadcast.
            if(json != null && !json.equals("")) {
                logi(String.format("onMessageReceived() Got silent push: %s=%s", action, json));
                sendSilentNotification(json, action);
            } else {
                logi("onMessageReceived() Error json received - data:" + data.toString());
            }
        }
        else {
            // Non-silent messages without a Message body show nothing.
            if (msg == null || msg.equals("")) {
                return;
            }

            logi("onMessageReceived() title:" + title + " msg:" + msg);

            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Bundle bundle = new Bundle();
            // Every data field, including Title and Message, becomes a string extra for the
            // activity.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
                logi("onMessageReceived() key:" + entry.getKey() + " data:" + entry.getValue());
            }

            Intent notificationIntent = new Intent(this, PushNotificationsActivity.class);
            notificationIntent.putExtras(bundle);
            // PendingIntent matching ignores extras, so a time-based action keeps each
            // notification's intent distinct despite the shared request code 0.
            notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

            // Bundle the info into the PendingIntent
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this, "tordevik.com.android.GENERAL_NOTIFICATION_ID")
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.bone_week)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSound(defaultSoundUri)
                    .setLights(Color.CYAN, 5000, 5000)
                    .setVibrate(new long[]{0, 250, 250, 250})
                    .setGroup("tordevik.com.android.GENERAL_NOTIFICATION")
                    .setAutoCancel(true);
            // A random id below 60000 usually keeps notifications from replacing one another; an
            // equal id replaces the earlier one.
            notificationManager.notify(new Random().nextInt(60000), notifyBuilder.build());
        }
    }

    private void sendSilentNotification(String json, String action) {
        Intent intent = new Intent();
        intent.putExtra(SILENT_DATA, json);
        intent.setAction(action);
        // LocalBroadcastManager delivers only to receivers registered inside this app process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void logi(String msg) {
        // Writes to the library file log as well as logcat.
        FileLog.getInstance(getApplicationContext()).appendLog(TAG + " " + msg);
        Log.i(TAG, msg);
    }
}
