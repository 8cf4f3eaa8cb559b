/*
 * Receives a downloaded Bitmap or an error message, each matched to its request by tag.
 */
package tordevik.com.android.communication;

import android.graphics.Bitmap;

public interface NetworkImageDownloadListener {
    public void onDownloadSuccess(Integer tag, Bitmap bitmap);

    public void onDownloadError(Integer tag, String message);
}
