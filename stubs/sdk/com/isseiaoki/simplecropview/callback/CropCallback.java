/*
 * Stand-in for SimpleCropView, which no registry serves (see CropImageView): gets the cropped
 * image from startCrop, or an error when there is no image to crop.
 */
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {

    void onSuccess(Bitmap cropped);

    void onError();
}
