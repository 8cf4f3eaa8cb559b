package tordevik.com.android.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app-side name of the library's stream helper, com.tordevik.android.lib.ble.util.Streams.
 */
public class Streams {

    public static <T extends OutputStream> T copyAndClose(InputStream in, T out) throws IOException {
        return com.tordevik.android.lib.ble.util.Streams.copyAndClose(in, out);
    }
}
