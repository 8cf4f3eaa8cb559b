/*
 * Stand-in for SimpleCropView, which no registry serves (see CropImageView): closes a stream,
 * which may be null, and ignores a failure to close it.
 */
package com.isseiaoki.simplecropview.util;

import java.io.Closeable;
import java.io.IOException;

public class Utils {

    private Utils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
