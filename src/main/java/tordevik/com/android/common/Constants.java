package tordevik.com.android.common;

import android.content.Context;

import java.net.URI;

/**
 * Hosts, keys and build switches of the app.
 *
 * The hosts are settings, read once from system properties when this class loads:
 * <ul>
 * <li>{@code tordevik.baseUrl}: the server root, ending in "/" (default https://app.dogtracker.example/).
 * The REST API is its "api/", the OAuth token, the time sync ("timestamp") and the firmware files
 * ("firmware/...") lie under it.</li>
 * <li>{@code tordevik.fileHost}: host of the raw-socket upload server (default: the host of the
 * server root); its port is the resource socket_server_port.</li>
 * <li>{@code tordevik.fitbitApiUrl}: the Fitbit web API, ending in "/" (default https://api.fitbit.com/).</li>
 * <li>{@code tordevik.fitbitWebUrl}: Fitbit's sign-in pages, ending in "/" (default https://www.fitbit.com/).</li>
 * <li>{@code tordevik.sqsEndpoint}: the Amazon SQS endpoint (default: none, the region's own).</li>
 * <li>{@code tordevik.skyhookUrl}: Skyhook's location service (default its wps2 location URL).</li>
 * <li>{@code tordevik.facebookGraphUrl}: Facebook's Graph host, ending in "/" (default https://graph.facebook.com/).</li>
 * <li>{@code tordevik.collarVideoUrl}: where the collar setup videos lie, ending in "/" (default
 * https://media.example/assets/collar_setup/).</li>
 * </ul>
 */
public class Constants {

    private static final String BASE_URL = System.getProperty("tordevik.baseUrl", "https://app.dogtracker.example/");

    public static final String BASE_API_URL = BASE_URL + "api/";

    /** Firmware of the v1 collar: the list, the latest version, its CRC and the image of a version (%s). */
    public static final String FIRMWARE_LIST_URL = BASE_URL + "firmware/v1/list.json";
    public static final String FIRMWARE_VERSION_URL = BASE_URL + "firmware/v1/version.txt";
    public static final String FIRMWARE_CRC_URL = BASE_URL + "firmware/v1/crc.txt";
    public static final String FIRMWARE_BIN_URL = BASE_URL + "firmware/v1/%s.bin";

    /** Firmware lists of the v2, GPS and v4 collars, and their files (%s: the path a list entry gives). */
    public static final String FIRMWARE_V2_LIST_URL = BASE_URL + "firmware/v2/list.json";
    public static final String FIRMWARE_GPS_LIST_URL = BASE_URL + "firmware/gps/list.json";
    public static final String FIRMWARE_V4_LIST_URL = BASE_URL + "firmware/v4/list.json";
    public static final String FIRMWARE_V2_BIN_URL = BASE_URL + "firmware/v2/%s";
    public static final String FIRMWARE_GPS_BIN_URL = BASE_URL + "firmware/gps/%s";
    public static final String FIRMWARE_V4_BIN_URL = BASE_URL + "firmware/v4/%s";

    public static final String CLIENT_ID = "tordevik_android";
    public static final String SECRET_ID = "tordevik_android_secret";

    public static final String FITBIT_API_URL = System.getProperty("tordevik.fitbitApiUrl", "https://api.fitbit.com/");
    public static final String FITBIT_WEB_URL = System.getProperty("tordevik.fitbitWebUrl", "https://www.fitbit.com/");

    public static final String SQS_ENDPOINT = System.getProperty("tordevik.sqsEndpoint");
    public static final String SKYHOOK_URL = System.getProperty("tordevik.skyhookUrl", "https://global.skyhookwireless.com/wps2/location");
    public static final String FACEBOOK_GRAPH_URL = System.getProperty("tordevik.facebookGraphUrl", "https://graph.facebook.com/");
    public static final String COLLAR_VIDEO_URL = System.getProperty("tordevik.collarVideoUrl", "https://media.example/assets/collar_setup/");

    public static final String FIT_BIT_CLIENT_ID = "22TDVK";
    /** Base64 of FIT_BIT_CLIENT_ID + ":" + the Fitbit client secret. */
    public static final String FIT_BIT_BASIC_HEADER_TOKEN = "MjJURFZLOnRvcmRldmlrLWZpdGJpdC1zZWNyZXQ=";

    public static final String INTERCOM_API_KEY = "android_sdk-tordevik";
    public static final String INTERCOM_APP_ID = "tordevik";
    public static final String INTERCOM_SECURE_SECRET = "tordevik-intercom-secret";

    public static final String GCM_SENDER_ID = "100000000000";
    public static final String PUSHAPPS_API_TOKEN = "tordevik-pushapps-token";

    /** The session token; AppSharedPreferences keeps it in step with the stored "AccessToken". */
    public static String access_token = "";

    public enum Release {
        DEVELOPMENT,
        STAGING,
        PRODUCTION
    }

    public static Release release = Release.PRODUCTION;

    public enum PaymentGateway {
        STRIPE,
        BRAINTREE
    }

    public static boolean debugShowHints = false;
    public static boolean debugSkipFirmwareUpdate = false;
    public static boolean debugWizardSkipVideo = false;
    public static boolean isFalseLogin = false;

    public static String getBaseUrl() {
        return BASE_URL;
    }

    public static String getFileHost(Context context) {
        return System.getProperty("tordevik.fileHost", URI.create(BASE_URL).getHost());
    }
}
