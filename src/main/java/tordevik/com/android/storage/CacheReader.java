/*
 * Caches activity-series JSON per dog on external storage under .Tordevik/Data/<dog_id>, as one
 * weeklyData.json plus one <date>.json per day. writeJson works on a background thread. It
 * compares the newest record's date with the last cached date kept in shared preferences, rewrites
 * the weekly file and stores the new date. It then requests hourly data, and the listener splits
 * that data by day through saveDayJson. getWeeklyData and getDailyData read these files back and
 * fall back to the empty structure from getEmptyJsonObject when the file is absent or reading
 * fails.
 */
package tordevik.com.android.storage;

import android.os.Environment;

import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton class responsible for reading and writing cached activity data
 */
public class CacheReader {


    /**
     * Shared instance, created on the first getInstance call.
     */
    public static CacheReader INSTANCE = null;
    /**
     * Pattern used by getWeeklyData to compare each record's date with the requested range.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Receives the hourly series requested by writeJson; request code 8 here matches the code
     * passed in that call, and other codes are ignored.
     */
    private final AsyncTaskCompleteListener mHourlyTaskListner = new AsyncTaskCompleteListener() {

        @Override
        public void onTaskCompleted(int reqCode, List responses) {

            switch (reqCode) {
                case 8:
                    try {
                        // The first response carries the series JSON in its extras.
                        ServiceResponse mResponse = (ServiceResponse) responses.get(0);

                        JSONObject mJsonObject = (JSONObject) mResponse.get_extras();
                        JSONObject mJsonSeries = mJsonObject.getJSONObject("activity_series");
                        int dog_id = mJsonSeries.getInt("dog_id");
                        JSONArray records = mJsonSeries.getJSONArray("records");

                        // Holds the records of one day at a time. A day is flushed only when the
                        // date changes, so the input must be grouped by date. For example, records
                        // at D1 10:00, D1 11:00 and D2 00:00 write the first two to D1.json when
                        // the third is reached.
                        JSONObject finalJsonObject = getEmptyJsonObject(dog_id);
                        JSONArray finalRecords = finalJsonObject.getJSONObject("activity_series").getJSONArray("records");
                        // An empty value means no record has been seen yet; it stays empty for an
                        // empty array, so nothing is saved.
                        String oldDate = "";
                        for (int i = 0; i < records.length(); i++) {

                            JSONObject hourlyJsonObject = (JSONObject) records.get(i);
                            if (i == 0) {
                                // The day key is the text before the first space, so a "day hour"
                                // value yields just the day.
                                oldDate = hourlyJsonObject.getString("date").split(" ")[0].trim();
                            }
                            String date = hourlyJsonObject.getString("date").split(" ")[0].trim();
                            if (date.equals(oldDate)) {
                                finalRecords.put(hourlyJsonObject);
                            } else {
                                // Flushes the finished day; a later, non-adjacent group with the
                                // same day would overwrite that file, since saveDayJson truncates
                                // it.
                                saveDayJson(finalJsonObject.toString(), dog_id + "", oldDate);
                                finalJsonObject = getEmptyJsonObject(mJsonSeries.getInt("dog_id"));
                                finalRecords = finalJsonObject.getJSONObject("activity_series").getJSONArray("records");
                                finalRecords.put(hourlyJsonObject);
                                oldDate = date;
                            }
                        }
                        // The loop saves only on a date change, so the last day's bucket is
                        // written here.
                        if (!oldDate.equals("")) {
                            saveDayJson(finalJsonObject.toString(), dog_id + "", oldDate);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }

        }

        @Override
        public void onTaskError(int reqCode, ServiceResponse error) {

        }
    };

    /**
     * Private so that instances come only through getInstance.
     */
    private CacheReader() {

    }

    public static CacheReader getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CacheReader();
        }

        return INSTANCE;
    }

    /**
     * parse weekly cached data json object, keeps only records between start and end date
     * and returns its JSON string if exists, otherwise returns empty JSON structure.
     *
     * @param startDate
     *         start date of the weekly data
     * @param endDate
     *         end date of the weekly data
     */
    public String getWeeklyData(String startDate, String endDate, String dog_id) {
        String weeklyJsonString = "";

        File appDirectory = Environment.getExternalStorageDirectory();
        // The directory is created even on a read, as a side effect.
        File dir = new File(appDirectory.getAbsolutePath() + "/.Tordevik/Data/" + dog_id);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File file = new File(dir, "weeklyData.json");
        if (file.exists()) {
            Scanner scanner = null;
            String dataString = "";
            try {
                try {
                    scanner = new Scanner(file);
                    while (scanner.hasNext()) {
                        // Lines are joined without separators, which is harmless for JSON.
                        dataString += scanner.nextLine();
                    }
                    JSONObject jsonObject = new JSONObject(dataString);
                    JSONObject jsonSeries = jsonObject.getJSONObject("activity_series");
                    JSONArray records = jsonSeries.getJSONArray("records");

                    // index counts removed records. The bound records.length() + index therefore
                    // stays at the original length, and i - index is the current position. For
                    // example, with 5 records, removing the one at i=1 makes index 1, so i=2 reads
                    // position 1, the original third record.
                    int index = 0;
                    for (int i = 0; i < records.length() + index; i++) {

                        JSONObject hourlyJsonObject = records.getJSONObject(i - index);
                        String dateString = hourlyJsonObject.getString("date");
                        // A record is dropped when getDatesDiff is negative from startDate to its
                        // date, or from its date to endDate, with both dates parsed as yyyy-MM-dd.
                        if (Utils.getDatesDiff(startDate, dateString, dateFormat) < 0
                                || Utils.getDatesDiff(dateString, endDate, dateFormat) < 0) {
                            records.remove(i - index);
                            index++;
                        }
                    }

                    // The whole file is kept and only out-of-range records are removed; the early
                    // return still runs the finally block that closes the scanner.
                    weeklyJsonString = jsonObject.toString();
                    return weeklyJsonString;
                } catch (Exception e) {
                    // Unreadable or malformed content falls through to the empty structure below.
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (scanner != null) {
                        scanner.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs outside the try, so dog_id must be numeric text or parseInt throws to the caller.
        JSONObject emptyJsonObject = getEmptyJsonObject(Integer.parseInt(dog_id));
        weeklyJsonString = emptyJsonObject.toString();
        return weeklyJsonString;
    }

    /**
     * read daily cached data json object and returns its JSON string if exists
     * otherwise returns empty JSON structure.
     *
     * @param date
     *         daily data date
     */
    public String getDailyData(String date, String dog_id) {
        String dailyJsonveString = "";

        File appDirectory = Environment.getExternalStorageDirectory();
        File dir = new File(appDirectory.getAbsolutePath() + "/.Tordevik/Data/" + dog_id);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File file = new File(dir, date + ".json");
        if (file.exists()) {
            Scanner scanner = null;
            String dataString = "";
            try {
                try {
                    scanner = new Scanner(file);
                    while (scanner.hasNext()) {
                        dataString += scanner.nextLine();
                    }
                    // Returned as read, without JSON parsing; an existing but empty file yields an
                    // empty string rather than the empty structure.
                    dailyJsonveString = dataString;
                    return dailyJsonveString;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (scanner != null) {
                        scanner.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject emptyJsonObject = getEmptyJsonObject(Integer.parseInt(dog_id));
        dailyJsonveString = emptyJsonObject.toString();
        return dailyJsonveString;
    }

    /**
     * checks latest cached data and creates/updates cache files in {@code .Tordevik/Data/}.
     * Each day data resides in a cache file with YYYY-MM-DD as file name.
     * <p>
     * <br />
     * When new data obtains, system finds last cached date and
     * if new data ends on or after the last cached date,
     * the weekly cache is rewritten and hourly data for the range is fetched and saved per day.
     *
     * @param jsonObject
     *         activity series json object
     */
    public void writeJson(final JSONObject jsonObject) {
        // File I/O and the network request run on a new thread, so the method returns at once and
        // gives the caller no result or error.
        Thread writeJsonThread = new Thread() {
            @Override
            public void run() {
                super.run();
                String lastCachedDate = AppSharedPreferences.getLastCachedDate(FBApplication.get());
                try {
                    JSONObject jsonSeries = jsonObject.getJSONObject("activity_series");
                    int dog_id = jsonSeries.getInt("dog_id");
                    JSONArray records = jsonSeries.getJSONArray("records");
                    if (records.length() > 0) {
                        JSONObject lastJsonObject = (JSONObject) records.get(records.length() - 1);
                        JSONObject firstJsonobject = (JSONObject) records.get(0);
                        // With more than seven records, the range starts seven from the end. For
                        // example, 10 records give index 3, so the range spans records 3 to 9.
                        if (records.length() > 7) {
                            firstJsonobject = (JSONObject) records.get(records.length() - 7);
                        }
                        String startDate = firstJsonobject.getString("date");
                        String lastDate = lastJsonObject.getString("date");
                        // Proceeds when nothing has been cached yet, or when getDatesDiff from the
                        // cached date to the newest date is not negative, so an equal date
                        // rewrites the cache too.
                        if (lastCachedDate.equals("") || Utils.getDatesDiff(lastCachedDate, lastDate, new SimpleDateFormat("yyyy-MM-dd")) >= 0) {
                            // Writes the full series; trimming to the range happens later in
                            // getWeeklyData.
                            writeWeeklyJson(jsonObject.toString(), dog_id + "", startDate, lastDate);
                            // The cached date is stored before the hourly request completes, so a
                            // failed request does not reset it.
                            AppSharedPreferences.setLastCachedDate(FBApplication.get(), lastDate);
                            String mAccessToken = AppSharedPreferences.getAccessToken(FBApplication.get());
                            // Code 8 routes the response to mHourlyTaskListner, which writes the
                            // per-day files.
                            Api.get(FBApplication.get()).getActivitySeries(mAccessToken, dog_id, startDate, lastDate, "HOURLY", "SUM", mHourlyTaskListner, 8);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        writeJsonThread.start();
    }

    /**
     * Overwrites weeklyData.json with the string's bytes in the platform default charset; errors
     * are printed, not thrown.
     */
    public void writeWeeklyJson(String jsonObject, String dog_id, String startDate, String endDate) {

        File appDirectory = Environment.getExternalStorageDirectory();
        File dir = new File(appDirectory.getAbsolutePath() + "/.Tordevik/Data/" + dog_id);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        final File file = new File(dir, "weeklyData.json");
        FileOutputStream fileOutputStream = null;
        try {
            try {
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(jsonObject.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Writes one day's JSON to <date>.json, the same name getDailyData looks up, replacing any
     * earlier content.
     */
    public void saveDayJson(String jsonObject, String dog_id, String date) {

        File appDirectory = Environment.getExternalStorageDirectory();
        File dir = new File(appDirectory.getAbsolutePath() + "/.Tordevik/Data/" + dog_id);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        final File file = new File(dir, date + ".json");
        FileOutputStream fileOutputStream = null;
        try {
            try {
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(jsonObject.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds {"activity_series":{"dog_id":id,"records":[]}}, the fallback for the readers and the
     * per-day bucket in the listener.
     */
    private JSONObject getEmptyJsonObject(int dog_id) {

        JSONObject finalJsonObject = new JSONObject();
        JSONArray mJsonArray = new JSONArray();
        JSONObject jsonSeries = new JSONObject();
        try {
            jsonSeries.put("dog_id", dog_id);
            jsonSeries.put("records", mJsonArray);
            finalJsonObject.put("activity_series", jsonSeries);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return finalJsonObject;
    }
}
