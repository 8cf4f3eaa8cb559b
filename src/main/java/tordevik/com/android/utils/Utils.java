package tordevik.com.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.R;
import tordevik.com.android.activities.LeaderBoardActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.deserializers.DeserializerForDog;
import tordevik.com.android.deserializers.DeserializerForUserDogRelation;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.UserDogRelation;

import java.io.File;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Static helpers shared by the screens and services: fonts, dates, units, dialogs, keyboard,
 * analytics and a few bitmap and file helpers.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final double METERS_PER_YARD = 0.9144;

    /**
     * The app's typefaces, each one of those fonts/AppFonts loads.
     */
    public enum Fonts {
        avenir_black(AppFonts.CUSTOM_FONT_AVENIR_BLACK),
        avenir_book(AppFonts.CUSTOM_FONT_AVENIR_BOOK),
        avenir_heavy(AppFonts.CUSTOM_FONT_AVENIR_HEAVY),
        avenir_med(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM),
        avenir_roman(AppFonts.CUSTOM_FONT_AVENIR_ROMAN),
        brandon_blk(AppFonts.CUSTOM_FONT_AVENIR_BLACK),
        brandon_bold(AppFonts.CUSTOM_FONT_AVENIR_BOLD),
        brandon_light(AppFonts.CUSTOM_FONT_AVENIR_LIGHT),
        brandon_med(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM),
        brandon_reg(AppFonts.CUSTOM_FONT_AVENIR_REGULAR);

        private final int appFont;

        Fonts(int appFont) {
            this.appFont = appFont;
        }
    }

    public static Typeface getTypeFace(Context context, Fonts font) {
        return AppFonts.getTypeface(font.appFont);
    }

    public static String getString(int resId) {
        return FBApplication.get().getString(resId);
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty())
            return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static boolean isNumber(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Index of needle in haystack, as C's strstr: 0 when haystack starts with it, -1 when it is
     * not there (or either is null).
     */
    public static int strstr(String haystack, String needle) {
        if (haystack == null || needle == null)
            return -1;
        return haystack.indexOf(needle);
    }

    public static double yardsToMeters(double yards) {
        return yards * METERS_PER_YARD;
    }

    public static double metersToYards(double meters) {
        return meters / METERS_PER_YARD;
    }

    public static File[] concatenateFileArrays(File[]... arrays) {
        List<File> files = new ArrayList<>();
        for (File[] array : arrays) {
            if (array != null)
                files.addAll(Arrays.asList(array));
        }
        return files.toArray(new File[0]);
    }

    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isJapaneseUser(Context context) {
        return "ja".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    /**
     * Logs to logcat and to the app's log file.
     */
    public static void logi(Context context, String tag, String msg) {
        Log.i(tag, msg);
        FileLog.getInstance(context).appendLog(tag + " " + msg);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null)
            view = new View(activity);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * "RRGGBB", or "AARRGGBB" with the alpha, of a colour resource.
     */
    public static String getColorHex(Context context, int colorRes, boolean withAlpha) {
        int color = ContextCompat.getColor(context, colorRes);
        return withAlpha ? String.format("%08X", color) : String.format("%06X", color & 0xFFFFFF);
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        LeaderBoardActivity.setListViewHeightBasedOnChildren(listView);
    }

    /**
     * Centre square of the bitmap, as large as its shorter side.
     */
    public static Bitmap getSquareBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    // ---------------------------------------------------------------- dialogs

    public static AlertDialog createAlert(Context context, String title, String message, boolean cancelable,
                                          String positiveText, DialogInterface.OnClickListener positiveListener,
                                          String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, positiveListener);
        if (negativeText != null)
            builder.setNegativeButton(negativeText, negativeListener);
        return builder.create();
    }

    public static AlertDialog showCustomError(Context context, DialogInterface.OnClickListener listener, String message) {
        AlertDialog dialog = createAlert(context, context.getString(R.string.error), message, false,
                context.getString(R.string.ok), listener, null, null);
        dialog.show();
        return dialog;
    }

    public static void showStdError(Context context, DialogInterface.OnClickListener listener) {
        showCustomError(context, listener, context.getString(R.string.error_occurred_msg));
    }

    public static void showGenericError(Context context, DialogInterface.OnClickListener listener) {
        showCustomError(context, listener, context.getString(R.string.generic_error_msg));
    }

    // ---------------------------------------------------------------- analytics

    public static void trackScreen(Application application, String screen) {
        Tracker tracker = ((FBApplication) application).getTracker(FBApplication.TrackerName.APP_TRACKER);
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void trackScreen(Application application, String screen, String label) {
        Tracker tracker = ((FBApplication) application).getTracker(FBApplication.TrackerName.APP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder().setCategory(screen).setAction(screen).setLabel(label).build());
    }

    public static void trackScreen(Application application, String screen, int value) {
        Tracker tracker = ((FBApplication) application).getTracker(FBApplication.TrackerName.APP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder().setCategory(screen).setAction(screen).setValue(value).build());
    }

    // ---------------------------------------------------------------- dogs

    /**
     * The dog of that slug as the cached user dashboard holds it, with all its fields (the local
     * database keeps only the device ones; the setup screens read the name, gender, zip, country
     * and partner), or null.
     */
    public static Dog getDogObject(Context context, String dogSlug) {
        try {
            JSONArray relations = CacheFileUtils.getUserInfoJson(context).getJSONObject("user_dashboard").getJSONArray("relations");
            for (int i = 0; i < relations.length(); i++) {
                if (relations.getJSONObject(i).getJSONObject("dog").getString("slug").equals(dogSlug)) {
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(UserDogRelation.class, new DeserializerForUserDogRelation())
                            .registerTypeAdapter(Dog.class, new DeserializerForDog())
                            .create();
                    return gson.fromJson(relations.getJSONObject(i).toString(), UserDogRelation.class).get_dog();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The activity targets stored for the dog's age and weight group, or null when none are.
     */
    public static int[] getAgeWtMetrics(Context context, String dogSlug) {
        return AppSharedPreferences.getDogAgeWtTargets(context, dogSlug);
    }

    // ---------------------------------------------------------------- places

    /**
     * The address of the last known position of the phone, or null.
     */
    public static Address getAddressFromCurrentLocation(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (location == null || l.getTime() > location.getTime()))
                    location = l;
            }
            if (location == null)
                return null;
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (Exception e) {
            Log.e(TAG, "getAddressFromCurrentLocation", e);
            return null;
        }
    }

    public static String getLocationAddressStr(Address address) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0)
                text.append(", ");
            text.append(address.getAddressLine(i));
        }
        return text.toString();
    }

    // ---------------------------------------------------------------- dates

    /** Full month name, upper case, of a Calendar month (0 = January). */
    public static String getMonth(int month) {
        return DateFormatSymbols.getInstance().getMonths()[month].toUpperCase();
    }

    /** Short month name ("Jan") of a Calendar month. */
    public static String getMonthSmall(int month) {
        return DateFormatSymbols.getInstance().getShortMonths()[month];
    }

    /** Weekday name of a Calendar day of week (1 = Sunday). */
    public static String getWeekStr(int dayOfWeek) {
        return DateFormatSymbols.getInstance().getWeekdays()[dayOfWeek];
    }

    private static Calendar parse(String date, DateFormat format) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(format.parse(date));
            return cal;
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException("Unparsable date: " + date, e);
        }
    }

    /** The date moved by a number of Calendar fields (days, months, years), or null if unparsable. */
    private static String add(String date, int field, int amount, DateFormat format) {
        try {
            Calendar cal = parse(date, format);
            cal.add(field, amount);
            return format.format(cal.getTime());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String getNextDate(String date, int days, DateFormat format) {
        return add(date, Calendar.DAY_OF_MONTH, days, format);
    }

    public static String getNextMonth(String date, int months, DateFormat format) {
        return add(date, Calendar.MONTH, months, format);
    }

    public static String getNextYear(String date, int years, DateFormat format) {
        return add(date, Calendar.YEAR, years, format);
    }

    /** The first day of the month that lies the given months after the date. */
    public static String getNextMonthFirst(String date, int months, DateFormat format) {
        String next = getNextMonth(date, months, format);
        if (next == null)
            return null;
        Calendar cal = parse(next, format);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return format.format(cal.getTime());
    }

    /** 1 January of the year that lies the given years after the date. */
    public static String getNextYearFirst(String date, int years, DateFormat format) {
        String next = getNextYear(date, years, format);
        if (next == null)
            return null;
        Calendar cal = parse(next, format);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        return format.format(cal.getTime());
    }

    /** Whole days from the first date to the second, negative when the second is earlier. */
    public static int getDatesDiff(String from, String to, DateFormat format) {
        return getDatesDiff(parse(from, format).getTime(), parse(to, format).getTime());
    }

    /** Calendar days from the first day to the second, whatever the times of day. */
    public static int getDatesDiff(Date from, Date to) {
        return (int) (dayNumber(to) - dayNumber(from));
    }

    /** Days since 1970-01-01 of the local date, so that summer time changes count no hours. */
    private static long dayNumber(Date date) {
        long t = date.getTime();
        return Math.floorDiv(t + TimeZone.getDefault().getOffset(t), DAY_MS);
    }

    /** First and last day of the week (Sunday to Saturday) that holds the date. */
    public static String[] getStartAndEndDayOfWeek(String date, DateFormat format) {
        return getStartAndEndDayOfWeek(date, format, false);
    }

    /** As above; startOfWeek "monday" makes weeks run Monday to Sunday. */
    public static String[] getStartAndEndDayOfWeek(String date, DateFormat format, String startOfWeek) {
        return getStartAndEndDayOfWeek(date, format, "monday".equalsIgnoreCase(startOfWeek));
    }

    public static String[] getStartAndEndDayOfWeek(String date, DateFormat format, boolean startMonday) {
        Calendar cal = parse(date, format);
        int firstDay = startMonday ? Calendar.MONDAY : Calendar.SUNDAY;
        int offset = (cal.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
        cal.add(Calendar.DAY_OF_MONTH, -offset);
        String start = format.format(cal.getTime());
        cal.add(Calendar.DAY_OF_MONTH, 6);
        return new String[]{start, format.format(cal.getTime())};
    }

    public static String getEndDayOfWeek(String date, DateFormat format, boolean startMonday) {
        return getStartAndEndDayOfWeek(date, format, startMonday)[1];
    }

    public static String getCurrentMonth(String date, DateFormat format) {
        return getMonth(parse(date, format).get(Calendar.MONTH));
    }

    public static String getDayOfMonth(String date, DateFormat format) {
        return String.valueOf(parse(date, format).get(Calendar.DAY_OF_MONTH));
    }

    /** Week of the month (1 for the first), weeks starting on Sunday. */
    public static int getWeekNumber(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal.get(Calendar.WEEK_OF_MONTH);
    }

    public static int getWeekNumber(String date, DateFormat format) {
        return getWeekNumber(parse(date, format).getTime());
    }

    /** Age in whole years on today's date. */
    public static int getAge(Date birthDate) {
        return monthsBetween(birthDate, new Date()) / 12;
    }

    /** Whole months from the first date to the second. */
    public static int monthsBetween(Date from, Date to) {
        Calendar start = Calendar.getInstance();
        start.setTime(from);
        Calendar end = Calendar.getInstance();
        end.setTime(to);
        int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
                + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
        if (end.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH))
            months--;
        return months;
    }

    /** ISO-8601 UTC time of an epoch in milliseconds, e.g. 2024-05-01T10:00:00.000+0000. */
    public static String getCurrentUTCTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** A server timestamp such as 2024-05-01T10:00:00.000Z, or null when absent or unparsable. */
    public static Date getDateFromString(String timestamp) {
        if (timestamp == null)
            return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(timestamp);
        } catch (ParseException e) {
            Log.e(TAG, "getDateFromString " + timestamp, e);
            return null;
        }
    }

    /** Whether the activity date (yyyy-MM-dd…) is the phone's today. */
    public static boolean isLastSyncToday(String activityDate) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return activityDate != null && activityDate.startsWith(today);
    }

    /**
     * How long ago the dog's last minute was, from its local time (yyyy-MM-dd'T'HH:mm:ss.SSS'Z',
     * written in the dog's time zone) and that zone's offset in seconds.
     */
    public static String getTimeDiff(String lastMinTime, int tzOffset) {
        if (lastMinTime == null)
            return "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long utc = format.parse(lastMinTime).getTime() - tzOffset * 1000L;
            return getTimeAgoText(System.currentTimeMillis() - utc);
        } catch (ParseException e) {
            return "";
        }
    }

    /** How long ago a sync in the phone's local time (yyyy-MM-dd'T'HH:mm:ss or with a space) was. */
    public static String getLastSyncText(String lastSyncLocalTime) {
        if (lastSyncLocalTime == null || lastSyncLocalTime.length() < 19)
            return "";
        try {
            Date time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .parse(lastSyncLocalTime.substring(0, 19).replace('T', ' '));
            return getTimeAgoText(System.currentTimeMillis() - time.getTime());
        } catch (ParseException e) {
            return "";
        }
    }

    /** How long ago a sync at an epoch in seconds was; 0 means none is known. */
    public static String getLastSyncTextFromUTC(long epochSeconds) {
        if (epochSeconds <= 0)
            return "";
        return getTimeAgoText(System.currentTimeMillis() - epochSeconds * 1000);
    }

    private static String getTimeAgoText(long diffMs) {
        long minutes = Math.max(0, diffMs / 60000);
        if (minutes < 1)
            return "Synced just now";
        if (minutes < 60)
            return "Synced " + minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        long hours = minutes / 60;
        if (hours < 24)
            return "Synced " + hours + (hours == 1 ? " hour ago" : " hours ago");
        long days = hours / 24;
        return "Synced " + days + (days == 1 ? " day ago" : " days ago");
    }
}
