package tordevik.com.android.utils;

import android.app.Application;
import android.content.Context;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;

/**
 * Starts the Intercom support chat for the signed-in user.
 */
public class IntercomUtils {

    /** Boots the SDK and registers the current user in secure mode. */
    public static void initIntercom(Context context, Application application) {
        Intercom.initialize(application, Constants.INTERCOM_API_KEY, Constants.INTERCOM_APP_ID);
        String userID = AppSharedPreferences.getUserID(context);
        Intercom.client().setSecureMode(HMAC.getHMAC_SHA256(Constants.INTERCOM_SECURE_SECRET, userID), userID);
        Intercom.client().registerIdentifiedUser(new Registration().withUserId(userID));
    }

    public static void makeIntercomVisible() {
        Intercom.client().setInAppMessageVisibility(Intercom.Visibility.VISIBLE);
    }
}
