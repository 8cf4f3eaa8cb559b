/*
 * Stand-in for the Intercom chat SDK: no served version has setSecureMode and setupGCM, which the
 * app calls, and the newer ones need Compose libraries that no registry serves. There is no chat
 * service here: the client takes the app's calls (sign-in of the user, push set-up, visibility of
 * in-app messages, log-out) and does nothing with them; the conversation list has nothing to show.
 */
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {

    public enum Visibility {
        VISIBLE
    }

    private static final Intercom sClient = new Intercom();

    private Intercom() {
    }

    public static void initialize(Application application, String apiKey, String appId) {
    }

    public static Intercom client() {
        return sClient;
    }

    public void reset() {
    }

    public void displayConversationsList() {
    }

    public void registerIdentifiedUser(Registration registration) {
    }

    public void setInAppMessageVisibility(Visibility visibility) {
    }

    public void setSecureMode(String hmac, String data) {
    }

    public void setupGCM(String registrationId, int notificationIconRes) {
    }
}
