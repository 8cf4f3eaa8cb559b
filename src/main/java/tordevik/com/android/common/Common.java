/*
 * Holds the comet server base URL and port as shared constants.
 */
package tordevik.com.android.common;

public class Common {
    public static final String TORDEVIK_COMET_SERVER = "http://comet.example";

	public static final int    TORDEVIK_COMET_SERVER_PORT = 8080;
}
