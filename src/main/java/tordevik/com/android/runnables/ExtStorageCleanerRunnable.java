/*
 * Moves data from a hidden .Tordevik folder on external storage into the app's internal files
 * directory, then removes the external folder. run walks the folder's top level: each subdirectory
 * goes to moveChildrenFiles with a destination chosen by its name, and loose files are deleted
 * outright rather than moved. Every step is logged to the file log and logcat.
 */
package tordevik.com.android.runnables;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.tordevik.android.lib.ble.util.FileLog;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ExtStorageCleanerRunnable implements Runnable {

    private static String TAG = "ExtStorageCleaner";
    private static final String BASE_DIR_PATH = "TordeVik";
    private static final String SLASH = "/";
    private Context context;

    public ExtStorageCleanerRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        logi("Run cleaner");
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + SLASH
                + ".Tordevik"
                + SLASH);
        // With no folder there is nothing to move, so the job ends without touching internal
        // storage.
        if (!folder.exists()) {
            logi("The folder already does not exist - kill the job");
            return;
        }
        try {
            for (File file : folder.listFiles()) {
                String name = file.getName();
                if (file.isDirectory()) {
                    logi("run() Found directory:" + name);
                    File dest;
                    // The three device data folders land directly under the files directory, e.g.
                    // files/deviceData, while any other folder, say logs, goes to
                    // files/TordeVik/logs.
                    switch (name) {
                        case "deviceDataV2":
                        case "deviceDataGPS":
                        case "deviceData":
                            dest = new File(context.getFilesDir(), name);
                            break;
                        default:
                            dest = new File(context.getFilesDir(), BASE_DIR_PATH + SLASH + name);
                            break;
                    }
                    if (!dest.exists()) {
                        dest.mkdirs();
                    }
                    moveChildrenFiles(file, dest);
                } else {
                    file.delete();
                    Log.d(TAG, "run() file:" + name);
                }
            }
            // File.delete removes only an empty directory, so this logs true only when every child
            // was moved or deleted above.
            logi("run() deleteExternalFolder:" + folder.delete());
        } catch (Exception e) {
            e.printStackTrace();
            logi(e.getMessage());
        }
    }

    /**
     * Copies each child of directory into dest and deletes the source only after the copy is seen
     * to exist, so a failed copy leaves the original in place. For a subdirectory its children are
     * deleted with their contents before the subdirectory itself, and directory is removed last.
     */
    private void moveChildrenFiles(File directory, File dest) {
        for (File f : directory.listFiles()) {
            File new_path = new File(dest, f.getName());
            try {
                if (f.isDirectory()) {
                    FileUtils.copyDirectory(f, new_path);
                } else {
                    FileUtils.copyFile(f, new_path);
                }
                logi("moveChildrenFiles() from:" + f.getAbsolutePath() + " to:" + new_path.getAbsolutePath() + " exists:" + new_path.exists());
                if (new_path.exists()) {
                    logi("moveChildrenFiles() Start delete children files");
                    if (f.isDirectory()) {
                        logi("moveChildrenFiles() Child file is a directory");
                        File[] children = f.listFiles();
                        for (File child : children) {
                            FileUtils.deleteQuietly(child);
                        }
                    }
                    f.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
                logi(e.getMessage());
            }
        }
        directory.delete();
    }

    private void logi(String msg) {
        FileLog.getInstance(context).appendLog(TAG + " " + msg);
        Log.i(TAG, msg);
    }
}
