/*
 * Stand-in for SimpleCropView, which no registry serves (see CropImageView): told whether
 * startLoad could read and show the image.
 */
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {

    void onSuccess();

    void onError();
}
