/*
 * Callback pair that reports when a Custom Tabs client connects or disconnects.
 */
package tordevik.com.android.helpers;

import androidx.browser.customtabs.CustomTabsClient;

public interface ServiceConnectionCallback {
    void onServiceConnected(CustomTabsClient client);

    void onServiceDisconnected();
}
