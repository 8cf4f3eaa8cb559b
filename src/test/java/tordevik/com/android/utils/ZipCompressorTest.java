/*
 * Checks that ZipCompressor.zip packs the log files from both log folders under the app's files
 * directory into one archive. Entry names are paths relative to that directory, and contents come
 * through unchanged.
 */
package tordevik.com.android.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipCompressorTest {

    @Test
    public void feedbackZipHoldsEveryLogFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        write(new File(context.getFilesDir(), "TordeVik/Logs/2024-05-01.log"), "app log");
        write(new File(context.getFilesDir(), "TordeVik/BLE_TordeVik_Logs/2024-05-01-bg.txt"), "ble log");

        Map<String, String> entries = new HashMap<>();
        // zip() takes no arguments; its result names the archive on disk, which is read back entry
        // by entry.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new ZipCompressor().zip()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                // Reads each entry to its end, where read gives -1. The bytes are decoded as UTF-8
                // and stored under the entry's name.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                entries.put(e.getName(), out.toString("UTF-8"));
            }
        }

        // the app may have logged its own start as well
        assertEquals("app log", entries.get("TordeVik/Logs/2024-05-01.log"));
        assertEquals("ble log", entries.get("TordeVik/BLE_TordeVik_Logs/2024-05-01-bg.txt"));
    }

    private static void write(File file, String text) throws Exception {
        // Creates the missing folders first, because FileWriter cannot create parent directories.
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }
}
