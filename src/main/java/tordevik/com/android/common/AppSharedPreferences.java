package tordevik.com.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import tordevik.com.android.utils.JournalUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class AppSharedPreferences {

    static final String TAG = AppSharedPreferences.class.getSimpleName();

    public static String SETTINGS = "AppSettings";
    public static String BASE_STATION_SETTINGS = "BaseStationSettings";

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
    private static String TOKEN_EXP = "token_exp";

    private static String BACKGROUND_SYNC = "background_sync";

    public static SharedPreferences sSharedPreferences = null;
    public static SharedPreferences baseStationSharedPreferences = null;

    public AppSharedPreferences() {
    }

    public static void setAccessToken(Context context, String access_token) {
        AppSharedPreferences.sSharedPreferences = getPrefs(context);
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putString(ACCESS_TOKEN, access_token);
        editor.commit();
    }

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

    public static boolean isFirstTime(Context context) {
        return getPrefs(context).getBoolean(IS_FIRST_TIME, true);
    }

    public static void setIsFirstTime(Context context, boolean isFirstTime) {
        getPrefs(context).edit().putBoolean(IS_FIRST_TIME, isFirstTime).commit();
    }

    public static void setClientToken(Context context, String clientToken, long exp) {
        long currentTime = System.currentTimeMillis() / 1000;
        exp += currentTime;

        getPrefs(context).edit().putString(CLIENT_TOKEN, clientToken).commit();
        getPrefs(context).edit().putLong(TOKEN_EXP, exp).commit();
    }

    public static String getClientToken(Context context) {
        String token = null;
        long currentTime = System.currentTimeMillis() / 1000;

        long exp = getPrefs(context).getLong(TOKEN_EXP, 0);
        if (currentTime >= exp) return token;

        token = getPrefs(context).getString(CLIENT_TOKEN, "");

        return token;
    }

    public static void setHumanGoal(Context context, int goal) {
        Calendar todayCal = Calendar.getInstance();
        Date today = todayCal.getTime();

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayString = dateFormat.format(today);

        getPrefs(context).edit().putString(FITBIT_GOAL, todayString + " " + goal).commit();
    }

    public static int getHumanGoal(Context context) {

        Calendar todayCal = Calendar.getInstance();
        Date today = todayCal.getTime();

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayString = dateFormat.format(today);


        String goalString = getPrefs(context).getString(FITBIT_GOAL, "");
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

    public static void setFirmwareFile(Context context, byte[] file) {
        String encoded = Base64.encodeToString(file, Base64.DEFAULT);
        getPrefs(context).edit().putString(FIRMWARE_FILE, encoded).commit();
    }

    public static byte[] getFirmwareFile(Context context) {
        String fileStr = getPrefs(context).getString(FIRMWARE_FILE, "");
        if (fileStr == null || fileStr.equals("")) return null;
        else {
            return Base64.decode(fileStr, Base64.DEFAULT);
        }
    }

    public static boolean isBackgroundSyncOn(Context context) {
        return getPrefs(context).getBoolean(BACKGROUND_SYNC, true);
    }

    public static void setIsBackgroundSyncOn(Context context, boolean isOn) {
        getPrefs(context).edit().putBoolean(BACKGROUND_SYNC, isOn).commit();
    }

    public static SharedPreferences getPrefs(Context pContext) {
        if (AppSharedPreferences.sSharedPreferences == null) {
            AppSharedPreferences.sSharedPreferences = pContext.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        }
        return AppSharedPreferences.sSharedPreferences;
    }

    public static SharedPreferences getPrefs(Context pContext, String fileName) {
        if (AppSharedPreferences.baseStationSharedPreferences == null) {
            AppSharedPreferences.baseStationSharedPreferences = pContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        }
        return AppSharedPreferences.baseStationSharedPreferences;
    }

    public static Map getAllBaseStations(Context context) {
        return getPrefs(context, BASE_STATION_SETTINGS).getAll();
    }

    public static boolean saveBaseStation(Context context, String mac, String registeredBaseStationToken) {
        return getPrefs(context, BASE_STATION_SETTINGS).edit().putString(mac, registeredBaseStationToken).commit();
    }

    public static void clearData(Context context) {
        getPrefs(context).edit().clear().commit();
        getPrefs(context, BASE_STATION_SETTINGS).edit().clear().commit();

        JournalUtils.cleatJournalCache();
    }
}
