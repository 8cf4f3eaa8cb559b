/*
 * Stand-in for the Intercom chat SDK's push client (see Intercom). A data message is the chat
 * service's when its "receiver" field names it; such a message has nothing to show here, since
 * there is no chat service, and the push token is not sent anywhere.
 */
package io.intercom.android.sdk.push;

import android.app.Application;

import java.util.Map;

public class IntercomPushClient {

    private static final String RECEIVER_KEY = "receiver";
    private static final String RECEIVER = "intercom_sdk";

    public boolean isIntercomPush(Map<String, String> data) {
        return RECEIVER.equals(data.get(RECEIVER_KEY));
    }

    public void handlePush(Application application, Map<String, String> data) {
    }

    public void sendTokenToIntercom(Application application, String token) {
    }
}
