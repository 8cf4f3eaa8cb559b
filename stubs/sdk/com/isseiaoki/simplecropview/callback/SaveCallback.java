/*
 * Stand-in for SimpleCropView, which no registry serves (see CropImageView): told whether
 * startCrop could write the cropped image to its Uri.
 */
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {

    void onSuccess(Uri outputUri);

    void onError();
}
