/*
 * Stores the app's per-account settings and caches as key-value pairs in Android
 * SharedPreferences, with static accessors that each read or write one key. getPrefs(Context)
 * opens the SETTINGS file once and caches it in sSharedPreferences, so every accessor after the
 * first reuses that handle; base-station entries use a second cached handle, and install-scoped
 * values come from a separate file opened on each call. Every write uses commit(), which blocks
 * until the file is written. Firmware lists are kept as raw JSON text and searched by version on
 * each lookup. clearData empties the main and base-station files and blanks the in-memory access
 * token, but leaves the install file alone.
 */
package tordevik.com.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;

import org.json.JSONArray;
import org.json.JSONObject;

import tordevik.com.android.utils.JournalUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class AppSharedPreferences {

    static final String TAG = AppSharedPreferences.class.getSimpleName();

    /**
     * Name of the main preferences file that getPrefs(Context) opens and clearData empties.
     */
    public static String SETTINGS = "AppSettings";
    /**
     * Name of the file holding one entry per base station, keyed by MAC address and reached only
     * through getPrefs(Context, String).
     */
    public static String BASE_STATION_SETTINGS = "BaseStationSettings";

    /**
     * Key names inside the SETTINGS file; renaming any string orphans values already stored under
     * the old name, since getters then fall back to their defaults.
     */
    private static String ACCESS_TOKEN = "AccessToken";
    private static String CURRENT_DOG = "CurrentDog";
    private static String CURRENT_DOG_SLUG = "CurrentDogSlug";
    private static String POINTS_SCALE = "points_scale";
    private static String FIRMWARE = "Firmware";
    private static String FIRMWARE_CRC = "FirmwareCRC";
    private static String FIRMWARE_CACHE_TIMESTAMP = "FirmwareTimestamp";
    private static String FIRMWARE_FILE = "FirmwareFile";
    private static String AVG_ACTIVITY = "average_activity";
    private static String GOOGLE_FIT_LAST_SYNC = "google_fit_last_sync";

    private static String LAST_CACHE_DATE = "LastCacheDate";
    private static String MANUAL_SYNC = "ManualSync";
    private static String USER_NAME = "UserName";
    private static String USER_ID = "UserIdHomeActiv";

    private static String APP_VERSION = "AppVersion";
    private static String GCM_REG_ID = "gcmRegId";
    private static String DOG_NAME = "DogName";

    private static String IS_FIRST_TIME = "isFirstTime";
    private static String FITBIT_GOAL = "fitbit_goal";

    private static String CLIENT_TOKEN = "client_token";
    /**
     * Holds an absolute deadline in epoch seconds, computed by setClientToken, not the lifetime
     * the caller passed.
     */
    private static String TOKEN_EXP = "token_exp";

    private static String BACKGROUND_SYNC = "background_sync";

    private static String USER_SLUG = "UserSlug";
    private static String USER_EMAIL = "UserEmail";
    private static String IS_PURINA_USER = "IsPurinaUser";
    private static String ENGLISH_VERSION = "EnglishVersion";
    /**
     * Prefix only: the partner name is appended, giving one boolean key per partner, e.g. partner
     * "x" is stored under "PartnerConsent_x".
     */
    private static String PARTNER_CONSENT = "PartnerConsent_";
    private static String FIREBASE_TOKEN = "FirebaseToken";

    /**
     * Written by whoever provisions the app (no setter): SQS credentials JSON, Skyhook key, payment
     * processor. They belong to the install, not the account, so they live in their own file, which
     * a log-out (clearData) leaves.
     */
    public static String INSTALL_SETTINGS = "InstallSettings";
    private static String AMAZON_SQS_CRED = "AmazonSqsCred";
    private static String SKYHOOK_CRED = "SkyhookCred";
    private static String PROCESSOR_TYPE = "ProcessorType";
    private static String PROCESSOR_TOKEN = "ProcessorToken";

    /** The latest firmware version and the whole {"fw_list":[{version, crc, is_latest, path}]} per hardware. */
    private static String FIRMWARE_V2 = "FirmwareV2";
    private static String FIRMWARE_VGPS = "FirmwareVGPS";
    private static String FIRMWARE_V4 = "FirmwareV4";
    private static String FW_LIST = "FWList";
    private static String FW_V2_LIST = "FWV2List";
    private static String FW_VGPS_LIST = "FWVGPSList";
    private static String FW_V4_LIST = "FWV4List";

    private static String DIST_UNITS_KMS = "DistUnitsKms";
    private static String WT_UNITS_KGS = "WtUnitsKgs";
    private static String START_OF_WEEK = "StartOfWeek";
    /**
     * Prefix completed with a dog slug, so each dog gets its own comma-separated target list.
     */
    private static String DOG_AGE_WT_TARGETS = "DogAgeWtTargets_";
    private static String DOG_HOME_TUTORIAL = "DogHomeTutorial";
    private static String HOME_PACK_TUTORIAL = "HomePackTutorial";
    /**
     * Prefix completed with a dog slug, giving one hide flag per dog.
     */
    private static String JOURNAL_HIDE = "JournalHide_";

    /**
     * Filled lazily by getPrefs(Context) and then shared by every accessor of the SETTINGS file;
     * setAccessToken and getAccessToken also assign it, always with the value getPrefs returns.
     */
    public static SharedPreferences sSharedPreferences = null;
    /**
     * Filled lazily by the first call to getPrefs(Context, String); all shown callers pass
     * BASE_STATION_SETTINGS.
     */
    public static SharedPreferences baseStationSharedPreferences = null;

    public AppSharedPreferences() {
    }

    /**
     * Besides storing the token, this mirrors it into Constants.access_token so code reading that
     * field sees the new value without a preferences lookup; clearData blanks the same field.
     */
    public static void setAccessToken(Context context, String access_token) {
        AppSharedPreferences.sSharedPreferences = getPrefs(context);
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putString(ACCESS_TOKEN, access_token);
        editor.commit();
        Constants.access_token = access_token;
    }

    /**
     * Returns the stored token, or the empty string when none is stored or reading the file
     * throws; the exception is only logged, never rethrown.
     */
    public static String getAccessToken(Context context) {
        String access_token = "";
        try {

            AppSharedPreferences.sSharedPreferences = getPrefs(context);

            if (sSharedPreferences != null) {
                access_token = sSharedPreferences.getString(ACCESS_TOKEN, "");
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return access_token;
    }

    /**
     * Returns -1 until a dog id has been stored.
     */
    public static int getCurrentDog(Context context) {
        return getPrefs(context).getInt(CURRENT_DOG, -1);
    }

    public static void setCurrentDog(Context context, int id) {
        getPrefs(context).edit().putInt(CURRENT_DOG, id).commit();
    }

    public static String getCurrentDogSlug(Context context) {
        return getPrefs(context).getString(CURRENT_DOG_SLUG, "");
    }

    public static void setCurrentDogSlug(Context context, String slug) {
        getPrefs(context).edit().putString(CURRENT_DOG_SLUG, slug).commit();
    }

    public static void setPointsScale(Context context, float scale) {
        getPrefs(context).edit().putFloat(POINTS_SCALE, scale).commit();
    }

    public static float getPointsScale(Context context) {
        // Returns -1 until a scale has been stored.
        return getPrefs(context).getFloat(POINTS_SCALE, -1);
    }

    public static String getFirmware(Context context) {
        return getPrefs(context).getString(FIRMWARE, "");
    }

    public static void setFirmware(Context context, String firmware) {
        getPrefs(context).edit().putString(FIRMWARE, firmware).commit();
    }

    public static String getGoogleFitLastSync(Context context) {
        return getPrefs(context).getString(GOOGLE_FIT_LAST_SYNC, "");
    }

    public static void setGoogleFitLastSync(Context context, String date) {
        getPrefs(context).edit().putString(GOOGLE_FIT_LAST_SYNC, date).commit();
    }

    public static String getFirmwareCrc(Context context) {
        return getPrefs(context).getString(FIRMWARE_CRC, "");
    }

    public static void setFirmwareCrc(Context context, String firmware) {
        getPrefs(context).edit().putString(FIRMWARE_CRC, firmware).commit();
    }

    public static String getLastCachedDate(Context context) {
        return getPrefs(context).getString(LAST_CACHE_DATE, "");
    }

    public static void setLastCachedDate(Context context, String date) {
        getPrefs(context).edit().putString(LAST_CACHE_DATE, date).commit();
    }

    public static boolean getManualSync(Context context) {
        return getPrefs(context).getBoolean(MANUAL_SYNC, false);
    }

    public static void setManualSync(Context context, boolean manual) {
        getPrefs(context).edit().putBoolean(MANUAL_SYNC, manual).commit();
    }

    public static String getUserName(Context context) {
        return getPrefs(context).getString(USER_NAME, "");
    }

    public static void setUserName(Context context, String name) {
        getPrefs(context).edit().putString(USER_NAME, name).commit();
    }

    public static String getUserID(Context context) {
        return getPrefs(context).getString(USER_ID, "");
    }

    /**
     * Parses the stored id string: the empty default maps to -1, e.g. "42" gives 42; a non-numeric
     * stored value makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public static int getUserIDInt(Context context) {

        String id = getPrefs(context).getString(USER_ID, "");
        if (id.equals(""))
            return -1;
        else
            return Integer.parseInt(id);
    }

    public static void setUserID(Context context, String id) {
        getPrefs(context).edit().putString(USER_ID, id).commit();
    }

    public static String getGcmRegId(Context context) {
        return getPrefs(context).getString(GCM_REG_ID, "");
    }

    public static void setGcmRegId(Context context, String regId) {
        getPrefs(context).edit().putString(GCM_REG_ID, regId).commit();
    }

    public static String getCurrentDogName(Context context) {
        return getPrefs(context).getString(DOG_NAME, "");
    }

    public static void setCurrentDogName(Context context, String dogName) {
        getPrefs(context).edit().putString(DOG_NAME, dogName).commit();
    }

    public static int getAppVer(Context context) {
        return getPrefs(context).getInt(APP_VERSION, -1);
    }

    public static void setAppVersion(Context context, int appVer) {
        getPrefs(context).edit().putInt(APP_VERSION, appVer).commit();
    }

    /**
     * Defaults to true, so a fresh install or a cleared file reports a first run until
     * setIsFirstTime(context, false) is called.
     */
    public static boolean isFirstTime(Context context) {
        return getPrefs(context).getBoolean(IS_FIRST_TIME, true);
    }

    public static void setIsFirstTime(Context context, boolean isFirstTime) {
        getPrefs(context).edit().putBoolean(IS_FIRST_TIME, isFirstTime).commit();
    }

    /**
     * exp is a lifetime in seconds; adding the current epoch second turns it into an absolute
     * deadline, e.g. exp 3600 at second 1000 stores 4600. Token and deadline go in two separate
     * commits, each with its own editor.
     */
    public static void setClientToken(Context context, String clientToken, long exp) {
        long currentTime = System.currentTimeMillis() / 1000;
        exp += currentTime;

        getPrefs(context).edit().putString(CLIENT_TOKEN, clientToken).commit();
        getPrefs(context).edit().putLong(TOKEN_EXP, exp).commit();
    }

    /**
     * Returns null once the current epoch second reaches the stored deadline, which also covers
     * the case where no deadline was ever stored (default 0); otherwise it returns the stored
     * token, or the empty string if only a deadline exists.
     */
    public static String getClientToken(Context context) {
        String token = null;
        long currentTime = System.currentTimeMillis() / 1000;

        long exp = getPrefs(context).getLong(TOKEN_EXP, 0);
        if (currentTime >= exp) return token;

        token = getPrefs(context).getString(CLIENT_TOKEN, "");

        return token;
    }

    /**
     * Stores the goal prefixed with today's local date in yyyy-MM-dd form and one space, so
     * getHumanGoal can drop it once the day changes.
     */
    public static void setHumanGoal(Context context, int goal) {
        Calendar todayCal = Calendar.getInstance();
        Date today = todayCal.getTime();

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayString = dateFormat.format(today);

        getPrefs(context).edit().putString(FITBIT_GOAL, todayString + " " + goal).commit();
    }

    /**
     * Rebuilds today's date in the same format and returns the goal only when the stored prefix
     * matches it; an empty value, a value from another day, or one that does not split into
     * exactly two space-separated parts yields -1.
     */
    public static int getHumanGoal(Context context) {

        Calendar todayCal = Calendar.getInstance();
        Date today = todayCal.getTime();

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayString = dateFormat.format(today);


        String goalString = getPrefs(context).getString(FITBIT_GOAL, "");
        // A goal part that is not a number makes Integer.parseInt throw to the caller.
        if (!goalString.equals("")) {
            String[] splits = goalString.split(" ");
            if (splits.length == 2) {
                if (splits[0].equals(todayString)) {
                    return Integer.parseInt(splits[1]);
                }
            }

        }

        return -1;
    }

    public static void setFirmwareCacheTime(Context context, long timestamp) {
        getPrefs(context).edit().putLong(FIRMWARE_CACHE_TIMESTAMP, timestamp).commit();
    }

    /**
     * Returns 0 until a timestamp has been stored; the unit is whatever setFirmwareCacheTime was
     * given.
     */
    public static long getFirmwareCacheTime(Context context) {
        long lastCacheTime = getPrefs(context).getLong(FIRMWARE_CACHE_TIMESTAMP, 0);
        return lastCacheTime;
    }

    public static void setCurrentActivityAvg(Context context, int avg) {
        getPrefs(context).edit().putInt(AVG_ACTIVITY, avg).commit();
    }

    public static int getCurrentActivityAvg(Context context) {
        return getPrefs(context).getInt(AVG_ACTIVITY, 0);
    }

    /**
     * Preferences hold no byte arrays, so the binary is stored as Base64 text; the line breaks
     * Base64.DEFAULT inserts are accepted by the matching decode in getFirmwareFile.
     */
    public static void setFirmwareFile(Context context, byte[] file) {
        String encoded = Base64.encodeToString(file, Base64.DEFAULT);
        getPrefs(context).edit().putString(FIRMWARE_FILE, encoded).commit();
    }

    /**
     * Returns null when nothing is stored, otherwise the decoded bytes.
     */
    public static byte[] getFirmwareFile(Context context) {
        String fileStr = getPrefs(context).getString(FIRMWARE_FILE, "");
        if (fileStr == null || fileStr.equals("")) return null;
        else {
            return Base64.decode(fileStr, Base64.DEFAULT);
        }
    }

    /**
     * Defaults to on until explicitly turned off.
     */
    public static boolean isBackgroundSyncOn(Context context) {
        return getPrefs(context).getBoolean(BACKGROUND_SYNC, true);
    }

    public static void setIsBackgroundSyncOn(Context context, boolean isOn) {
        getPrefs(context).edit().putBoolean(BACKGROUND_SYNC, isOn).commit();
    }

    public static String getUserSlug(Context context) {
        return getPrefs(context).getString(USER_SLUG, "");
    }

    public static void setUserSlug(Context context, String slug) {
        getPrefs(context).edit().putString(USER_SLUG, slug).commit();
    }

    public static String getUserEmail(Context context) {
        // Unlike most string getters here, the default is null rather than the empty string.
        return getPrefs(context).getString(USER_EMAIL, null);
    }

    public static void setUserEmail(Context context, String email) {
        getPrefs(context).edit().putString(USER_EMAIL, email).commit();
    }

    public static void setIsPurinaUser(Context context, boolean isPurinaUser) {
        getPrefs(context).edit().putBoolean(IS_PURINA_USER, isPurinaUser).commit();
    }

    public static void setEnglishVersion(Context context, boolean english) {
        getPrefs(context).edit().putBoolean(ENGLISH_VERSION, english).commit();
    }

    public static void setPartnerConsent(Context context, String partner, boolean given) {
        getPrefs(context).edit().putBoolean(PARTNER_CONSENT + partner, given).commit();
    }

    public static void setFirebaseToken(Context context, String token) {
        getPrefs(context).edit().putString(FIREBASE_TOKEN, token).commit();
    }

    /**
     * Install-scoped values come from INSTALL_SETTINGS, and the defaults differ per key: empty
     * string for this credential and the processor type, null for the other credential and the
     * processor token.
     */
    public static String getAmazonSqsCred(Context context) {
        return getInstallPrefs(context).getString(AMAZON_SQS_CRED, "");
    }

    public static String getSkyhookCred(Context context) {
        return getInstallPrefs(context).getString(SKYHOOK_CRED, null);
    }

    public static String getProcessorType(Context context) {
        return getInstallPrefs(context).getString(PROCESSOR_TYPE, "");
    }

    public static String getProcessorToken(Context context) {
        return getInstallPrefs(context).getString(PROCESSOR_TOKEN, null);
    }

    /**
     * Returns null, not the empty string, when no version is stored; the VGPS and V4 getters do
     * the same.
     */
    public static String getFirmwareV2(Context context) {
        return getPrefs(context).getString(FIRMWARE_V2, null);
    }

    public static void setFirmwareV2(Context context, String firmware) {
        getPrefs(context).edit().putString(FIRMWARE_V2, firmware).commit();
    }

    public static String getFirmwareVGPS(Context context) {
        return getPrefs(context).getString(FIRMWARE_VGPS, null);
    }

    public static void setFirmwareVGPS(Context context, String firmware) {
        getPrefs(context).edit().putString(FIRMWARE_VGPS, firmware).commit();
    }

    public static String getFirmwareV4(Context context) {
        return getPrefs(context).getString(FIRMWARE_V4, null);
    }

    public static void setFirmwareV4(Context context, String firmware) {
        getPrefs(context).edit().putString(FIRMWARE_V4, firmware).commit();
    }

    /**
     * Each list key holds raw JSON text that getSelectedFw parses on every lookup; nothing is
     * checked here, so malformed text only shows up later as a null result.
     */
    public static void setFWList(Context context, String fwList) {
        getPrefs(context).edit().putString(FW_LIST, fwList).commit();
    }

    public static void setFWV2List(Context context, String fwList) {
        getPrefs(context).edit().putString(FW_V2_LIST, fwList).commit();
    }

    public static void setFWVGPSList(Context context, String fwList) {
        getPrefs(context).edit().putString(FW_VGPS_LIST, fwList).commit();
    }

    public static void setFWV4List(Context context, String fwList) {
        getPrefs(context).edit().putString(FW_V4_LIST, fwList).commit();
    }

    /**
     * A CRC lookup exists only for the first list; it returns null if the matching entry has no
     * crc field.
     */
    public static String getSelectedFWCRC(Context context, String version) {
        return getSelectedFw(context, FW_LIST, version, "crc");
    }

    public static String getSelectedFWBinPath(Context context, String version) {
        return getSelectedFw(context, FW_LIST, version, "path");
    }

    public static String getSelectedFWV2BinPath(Context context, String version) {
        return getSelectedFw(context, FW_V2_LIST, version, "path");
    }

    public static String getSelectedFwGpsBinPath(Context context, String version) {
        return getSelectedFw(context, FW_VGPS_LIST, version, "path");
    }

    public static String getSelectedFwV4BinPath(Context context, String version) {
        return getSelectedFw(context, FW_V4_LIST, version, "path");
    }

    /**
     * Picks the firmware list that matches the device's hardware type; any other type returns
     * null. A null devType makes the enum switch throw NullPointerException.
     */
    public static String getSelectedFwPath(Context context, String version, TordeVikDevice.DEV_TYPE devType) {
        switch (devType) {
            case DEV_TYPE_TORDEVIK_1:
                return getSelectedFWBinPath(context, version);
            case DEV_TYPE_TORDEVIK_2:
                return getSelectedFWV2BinPath(context, version);
            case DEV_TYPE_TORDEVIK_GPS:
                return getSelectedFwGpsBinPath(context, version);
            case DEV_TYPE_TORDEVIK_V4:
                return getSelectedFwV4BinPath(context, version);
            default:
                return null;
        }
    }

    /**
     * Returns the field of the entry of the stored firmware list whose version is the given one, or
     * null when there is no list, no such entry or no such field.
     */
    private static String getSelectedFw(Context context, String listKey, String version, String field) {
        try {
            // A missing key yields the empty string, which JSONObject cannot parse, so the catch
            // below returns null; JSON without an fw_list array ends the same way.
            JSONArray fwList = new JSONObject(getPrefs(context).getString(listKey, "")).getJSONArray("fw_list");
            for (int i = 0; i < fwList.length(); i++) {
                JSONObject fw = fwList.getJSONObject(i);
                // The first entry whose version matches wins; an entry without a version field
                // throws JSONException and ends the whole search with null.
                if (fw.getString("version").equals(version)) {
                    return fw.has(field) ? fw.getString(field) : null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "No firmware list " + listKey);
        }
        return null;
    }

    public static boolean isDistUnitsKms(Context context) {
        return getPrefs(context).getBoolean(DIST_UNITS_KMS, false);
    }

    public static boolean isWtUnitsKgs(Context context) {
        return getPrefs(context).getBoolean(WT_UNITS_KGS, false);
    }

    public static void setWtUnitsKgs(Context context, boolean kgs) {
        getPrefs(context).edit().putBoolean(WT_UNITS_KGS, kgs).commit();
    }

    public static String getStartOfWeek(Context context) {
        // Returns "sunday" until another value has been stored.
        return getPrefs(context).getString(START_OF_WEEK, "sunday");
    }

    /**
     * Decodes what setDogAgeWtTargets wrote: null when nothing is stored for the slug, an empty
     * array for a stored empty string, and otherwise one int per part, e.g. "3,12,25" becomes {3,
     * 12, 25}.
     */
    public static int[] getDogAgeWtTargets(Context context, String slug) {
        String value = getPrefs(context).getString(DOG_AGE_WT_TARGETS + slug, null);
        if (value == null) {
            return null;
        }
        // Splitting the empty string on commas would give one empty part and make parseInt throw,
        // so that case is handled first.
        String[] parts = value.isEmpty() ? new String[0] : value.split(",");
        int[] targets = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            targets[i] = Integer.parseInt(parts[i]);
        }
        return targets;
    }

    /**
     * Joins the targets with commas and no spaces, e.g. {3, 12} becomes "3,12"; an empty array
     * stores the empty string, which reads back as an empty array.
     */
    public static void setDogAgeWtTargets(Context context, String slug, int[] targets) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < targets.length; i++) {
            value.append(i == 0 ? "" : ",").append(targets[i]);
        }
        getPrefs(context).edit().putString(DOG_AGE_WT_TARGETS + slug, value.toString()).commit();
    }

    public static boolean isDogHomeTutorialOn(Context context) {
        return getPrefs(context).getBoolean(DOG_HOME_TUTORIAL, true);
    }

    public static void setDogHomeTutorial(Context context, boolean on) {
        getPrefs(context).edit().putBoolean(DOG_HOME_TUTORIAL, on).commit();
    }

    public static void setHomePackTutorial(Context context, boolean on) {
        getPrefs(context).edit().putBoolean(HOME_PACK_TUTORIAL, on).commit();
    }

    public static boolean isJournalHide(Context context, String slug) {
        return getPrefs(context).getBoolean(JOURNAL_HIDE + slug, false);
    }

    public static void setJournalHide(Context context, String slug, boolean hide) {
        getPrefs(context).edit().putBoolean(JOURNAL_HIDE + slug, hide).commit();
    }

    /**
     * Opens the SETTINGS file on the first call and caches it; pContext is used only on that first
     * call, and later calls return the cached handle.
     */
    public static SharedPreferences getPrefs(Context pContext) {
        if (AppSharedPreferences.sSharedPreferences == null) {
            AppSharedPreferences.sSharedPreferences = pContext.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        }
        return AppSharedPreferences.sSharedPreferences;
    }

    /** The install's own settings (INSTALL_SETTINGS), which clearData leaves. */
    private static SharedPreferences getInstallPrefs(Context context) {
        return context.getSharedPreferences(INSTALL_SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Opens the named file on the first call and caches it in baseStationSharedPreferences; later
     * calls return that cached handle without opening fileName again.
     */
    public static SharedPreferences getPrefs(Context pContext, String fileName) {
        if (AppSharedPreferences.baseStationSharedPreferences == null) {
            AppSharedPreferences.baseStationSharedPreferences = pContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        }
        return AppSharedPreferences.baseStationSharedPreferences;
    }

    /**
     * Returns the raw getAll() map, whose keys are the MAC strings and values the tokens written
     * by saveBaseStation.
     */
    public static Map getAllBaseStations(Context context) {
        return getPrefs(context, BASE_STATION_SETTINGS).getAll();
    }

    /**
     * Returns commit()'s result, which is false if the write to disk failed; saving the same MAC
     * again replaces its token.
     */
    public static boolean saveBaseStation(Context context, String mac, String registeredBaseStationToken) {
        return getPrefs(context, BASE_STATION_SETTINGS).edit().putString(mac, registeredBaseStationToken).commit();
    }

    /**
     * Empties both account files and blanks Constants.access_token, then clears the journal cache
     * through JournalUtils. The cached handles stay set, so accessors called afterwards keep
     * working on the now-empty files.
     */
    public static void clearData(Context context) {
        getPrefs(context).edit().clear().commit();
        getPrefs(context, BASE_STATION_SETTINGS).edit().clear().commit();
        Constants.access_token = "";

        JournalUtils.cleatJournalCache(context);
    }
}
