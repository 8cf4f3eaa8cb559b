package tordevik.com.android.utils;

import android.content.Context;
import android.os.Environment;

import tordevik.com.android.common.FBApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the app's log files (FileLog's Logs and Logger's BLE_TordeVik_Logs folders, in the
 * app's files and, from older versions, on the external storage) into one zip for the feedback
 * e-mail.
 */
public class ZipCompressor {

    private static final String[] LOG_FOLDERS = {"Logs", "BLE_TordeVik_Logs"};
    private static final String ZIP_NAME = "TordeVikLogs.zip";

    private final Context context;

    public ZipCompressor() {
        context = FBApplication.get();
    }

    /**
     * Writes the zip, each file under its path below the files dir ("TordeVik/Logs/...") or the
     * external storage (".Tordevik/Logs/..."), and returns it (null if it failed).
     */
    public File zip() {
        File outDir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File zipFile = new File(outDir, ZIP_NAME);
        File[] roots = {
                new File(context.getFilesDir(), "TordeVik"),
                new File(Environment.getExternalStorageDirectory(), ".Tordevik")
        };

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File root : roots) {
                for (String folder : LOG_FOLDERS) {
                    File[] files = new File(root, folder).listFiles();
                    if (files == null)
                        continue;
                    for (File file : files) {
                        if (file.isFile())
                            addFile(out, root.getName() + "/" + folder + "/" + file.getName(), file);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return zipFile;
    }

    private void addFile(ZipOutputStream out, String name, File file) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        out.closeEntry();
    }
}
