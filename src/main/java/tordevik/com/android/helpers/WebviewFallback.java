package tordevik.com.android.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the page in whatever app views web links, for phones without a Custom Tabs browser.
 */
public class WebviewFallback implements CustomTabActivityHelper.CustomTabFallback {

    @Override
    public void openUri(Activity activity, Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
