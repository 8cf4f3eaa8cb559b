/*
 * Stand-in for SimpleCropView, which no registry serves (see CropImageView): its error log.
 */
package com.isseiaoki.simplecropview.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "SimpleCropView";

    private Logger() {
    }

    public static void e(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
}
