/*
 * Returns the app-specific external "device" directory, creating it if needed; ensureExists only
 * logs a warning when mkdirs fails and still returns the File.
 */
package tordevik.com.android.storage;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class Storage {

    static final String TAG = Storage.class.getSimpleName();

    public static File getDeviceDir(Context context) {
        return ensureExists(new File(context.getExternalFilesDir(null), "device"));
    }

    public static File ensureExists(File dir) {
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.w(TAG, "Unable to create directory " + dir.toString());
            }
        }
        return dir;
    }
}
