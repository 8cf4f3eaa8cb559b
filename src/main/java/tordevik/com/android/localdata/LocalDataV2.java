/*
 * Buffers raw per-device activity lines in app-private temp directories, then turns them into
 * timestamped JSON upload files in per-device-type data directories. A single shared instance must
 * get a Context through init before any file method runs. appendDeviceData adds one JSON line per
 * record to <bluetoothId>.raw. moveDataFiles renames each .raw file to .temp, merges its lines
 * into a sorted minute_data array wrapped with upload metadata, writes the result through
 * saveDeviceData as a .datav2 file named by the current millisecond time, and then deletes the
 * .temp file. Battery payloads are written the same way as .batv2 files.
 */
package tordevik.com.android.localdata;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.common.AppSharedPreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for managing back-up files for TordeVik devices
 */
public class LocalDataV2 {
    static final String TAG = "LocalDataV2";
    public static final String DEVICE_DATA = "deviceDataV2";
    public static final String TEMP_DATA = "deviceTempV2";
    public static final String DEVICE_DATA_GPS = "deviceDataGPS";
    public static final String TEMP_DATA_GPS = "deviceTempGPS";
    public static final String DEVICE_DATA_V4 = "deviceDataV4";
    public static final String TEMP_DATA_V4 = "deviceTempV4";

    /**
     * Created eagerly; mContext stays null until init is called, so any file method called before
     * then throws a NullPointerException at mContext.
     */
    static final LocalDataV2 sInstance = new LocalDataV2();

    public static LocalDataV2 get() {
        return sInstance;
    }

    private Context mContext;

    private LocalDataV2() {
    }

    public void init(Context context) {
        mContext = context;
    }

    /**
     * Maps a device type to its temp directory name; any type other than the three listed yields
     * null.
     */
    private String devTypeToTempDirName(TordeVikDevice.DEV_TYPE devType) {
        switch (devType) {
            case DEV_TYPE_TORDEVIK_2:
                return TEMP_DATA;
            case DEV_TYPE_TORDEVIK_GPS:
                return TEMP_DATA_GPS;
            case DEV_TYPE_TORDEVIK_V4:
                return TEMP_DATA_V4;
            default:
                return null;
        }
    }


    /**
     * Inverse of devTypeToTempDirName; moveDataFilesFromDir uses it to give each upload the device
     * type of the directory being drained.
     */
    private TordeVikDevice.DEV_TYPE tempDirNameToDevType(String dirName) {
        switch (dirName) {
            case TEMP_DATA:
                return TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_2;

            case TEMP_DATA_GPS:
                return TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_GPS;

            case TEMP_DATA_V4:
                return TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_V4;
        }
        return null;
    }

    private String devTypeToDataDirName(TordeVikDevice.DEV_TYPE devType) {
        switch (devType) {
            case DEV_TYPE_TORDEVIK_2:
                return DEVICE_DATA;
            case DEV_TYPE_TORDEVIK_GPS:
                return DEVICE_DATA_GPS;
            case DEV_TYPE_TORDEVIK_V4:
                return DEVICE_DATA_V4;
            default:
                return null;
        }
    }

    /**
     * Appends one line to the device's .raw file, creating the directory and file when they are
     * missing. Opening the FileWriter in append mode keeps earlier lines, and the finally block
     * closes the writer even if the write fails. moveDataFilesFromDir later parses each line as a
     * JSON object with epoch_timestamp and activity.
     */
    public LocalDataV2 appendDeviceData(String data, String bluetoothId, TordeVikDevice.DEV_TYPE devType) throws Exception {

        File deviceRawDataDir = new File(mContext.getFilesDir(), devTypeToTempDirName(devType));

        if (!deviceRawDataDir.exists() && !deviceRawDataDir.mkdirs()) {
            //TODO maybe signal up that we couldn't save data?
            throw new Exception("Unable to create directory " + deviceRawDataDir);
        }

        File deviceDataFile = new File(deviceRawDataDir, bluetoothId + ".raw");

        if (!deviceDataFile.exists()) {
            deviceDataFile.createNewFile();
        }

        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(deviceDataFile, true));
        try {
            bufferedWriter.append(data);
            bufferedWriter.newLine();
        } finally {
            bufferedWriter.flush();
            bufferedWriter.close();
        }

        return this;
    }

    /**
     * Renaming each .raw file to .temp before reading it means appends made during the conversion
     * start a fresh .raw file instead of mixing into the batch being processed. A missing
     * directory is treated as nothing to do.
     */
    public synchronized LocalDataV2 moveDataFilesFromDir(String dir) throws Exception {

        File tempData2Dir = new File(mContext.getFilesDir(), dir);

        if (!tempData2Dir.exists()) return this;

        File[] files = tempData2Dir.listFiles((file) -> {
            if (file.getName().endsWith(".raw"))
                return true;
            else
                return false;

        });

        // listFiles returns null when the path cannot be listed as a directory; an empty array
        // turns the loop into a no-op.
        if (files == null)
            files = new File[0];

        logi("moveDataFiles: total files to be moved " + files.length);

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            final String name = file.getName();
            logi("moveDataFiles: moving file:" + name + " size:" + file.length());
            // Strips the four-character .raw suffix, so abc.raw yields the device id abc.
            String deviceId = name.substring(0, name.length() - 4);
            File temp = new File(tempData2Dir, deviceId + ".temp");
            // A .temp file left by an earlier call is converted first; the .raw file waits for a later call.
            boolean r = temp.exists() || file.renameTo(temp);

            logi("moveDataFiles: renaming:" + r + " exists:" + temp.exists());
            // A failed rename leaves the .raw file in place, so a later call tries it again.
            if (!r || !temp.exists()) {
                logi("unable to rename file " + file.getName() + " size " + file.length() + " temp " + temp.getName() + " " + temp.length());
                continue;
            }

            Scanner sc = new Scanner(temp);
            try {

            // getEmptyJSON supplies bluetooth_id, a fresh upload_uuid and message_version_id;
            // minute_data is attached next.
            JSONObject emptyJSON = getEmptyJSON(deviceId, tempDirNameToDevType(dir));

            //creating json file for sending minute data
            JSONArray minute_data = new JSONArray();
            emptyJSON.put("minute_data", minute_data);
            // The TreeMap sorts records by epoch_timestamp, and a later line with the same
            // timestamp replaces the activity list of the earlier one.
            TreeMap<Integer, ArrayList> timestamps = new TreeMap<>();

            //Reading lines from file for parsing into json
            while (sc.hasNext()) {
                // Lines that fail to parse as JSON are skipped without notice.
                JSONObject json = getJSONObj(sc.nextLine());
                if (json != null) {
                    timestamps.put(json.getInt("epoch_timestamp"), getList(json.getJSONArray("activity")));
                }
            }

            Set<Integer> time = timestamps.keySet();

            logi("Timestamps size --> " + time.size());

            JSONObject obj = new JSONObject();
            JSONArray activity = new JSONArray();

            obj.put("activity", activity);

            // After each record, lastTime holds the timestamp at which the current block would
            // continue, taking one activity value per 60 seconds.
            int lastTime = -1;

            // Example: records at 1000 with 2 values and at 1120 with 1 value. After the first,
            // lastTime = 1000 + 2*60 = 1120, which equals the next key, so its value joins the
            // same block and gives one entry {epoch_timestamp:1000, activity:[a,b,c]}. A record at
            // 1200 instead would start a new entry.
            for (int timestamp : time) {

                if (lastTime == -1) {
                    obj.put("epoch_timestamp", timestamp);
                    minute_data.put(obj);
                } else if (lastTime != timestamp) {
                    obj = new JSONObject();
                    activity = new JSONArray();
                    obj.put("activity", activity);
                    obj.put("epoch_timestamp", timestamp);
                    minute_data.put(obj);
                }

                ArrayList<Integer> intList = timestamps.get(timestamp);
                for (int j = 0; j < intList.size(); j++) {
                    activity.put(intList.get(j));
                }

                lastTime = timestamp + (intList.size() * 60);

            }

            sc.close();

            // The upload is written even when no line parsed, in which case minute_data is an
            // empty array.
            saveDeviceData(emptyJSON.toString(), tempDirNameToDevType(dir));

            // The .temp file is deleted only after the upload file is written; if saveDeviceData
            // throws, the .temp file stays.
            if (!temp.delete()) {
                logi("Temporary file deletion failed -> " + temp.getName());
            }
            } finally {
                sc.close();
            }
        }
        return this;
    }

    /**
     * Drains the three temp directories in order. An exception from one directory skips the
     * directories after it for this call and is only printed.
     */
    public synchronized LocalDataV2 moveDataFiles() {
        try {
            moveDataFilesFromDir(TEMP_DATA);
            moveDataFilesFromDir(TEMP_DATA_GPS);
            moveDataFilesFromDir(TEMP_DATA_V4);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }


    /**
     * Copies the activity values as ints; a value getInt cannot convert throws a JSONException.
     */
    private ArrayList<Integer> getList(JSONArray activity) throws Exception {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < activity.length(); i++) {
            list.add(activity.getInt(i));
        }
        return list;
    }

    private JSONObject getJSONObj(String jsonStr) {
        try {

            return new JSONObject(jsonStr);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Writes data unchanged as a new <millis>.datav2 file in the device type's data directory. A
     * failure to create the directory throws, write errors are logged and rethrown, and the finally
     * block still closes the stream.
     */
    public LocalDataV2 saveDeviceData(String data, TordeVikDevice.DEV_TYPE devType) throws Exception {

        logi("saving File -->" + data);

        File deviceDataDir = new File(mContext.getFilesDir(), devTypeToDataDirName(devType));

        if (!deviceDataDir.exists() && !deviceDataDir.mkdirs()) {
            //TODO maybe signal up that we couldn't save data?
            throw new Exception("Unable to create directory " + deviceDataDir);
        }

        long millis = System.currentTimeMillis();
        File deviceDataFile = new File(deviceDataDir, String.format("%d.datav2", millis));
        while (!deviceDataFile.createNewFile()) {
            deviceDataFile = new File(deviceDataDir, String.format("%d.datav2", ++millis));
        }

        FileOutputStream fos = new FileOutputStream(deviceDataFile);
        try {
            fos.write(data.getBytes());
            Log.i(TAG, "created file " + deviceDataFile.getName());
            Log.i(TAG, "writing data to file - " + data);
        } catch (Exception e) {
            e.printStackTrace();
            logi("Unable to create a file");
            throw e;
        } finally {
            fos.flush();
            fos.close();
        }
        return this;
    }

    public LocalDataV2 saveSyncInfoData(String data, TordeVikDevice.DEV_TYPE devType) throws Exception {


        return this;
    }


    /**
     * Same layout as saveDeviceData but with a .batv2 suffix; here write failures reach the caller
     * after the stream is closed.
     */
    public LocalDataV2 saveBatteryData(String data, TordeVikDevice.DEV_TYPE devType) throws Exception {

        Log.i(TAG, "Saving File --> " + data);

        File deviceDataDir = new File(mContext.getFilesDir(), devTypeToDataDirName(devType));

        if (!deviceDataDir.exists() && !deviceDataDir.mkdirs()) {
            //TODO maybe signal up that we couldn't save data?
            throw new Exception("Unable to create directory " + deviceDataDir);
        }

        File deviceDataFile = new File(deviceDataDir, String.format("%d.batv2", System.currentTimeMillis()));
        FileOutputStream fos = new FileOutputStream(deviceDataFile);
        try {
            fos.write(data.getBytes());
            Log.v(TAG, "Created file " + deviceDataFile.getName());
            Log.v(TAG, "Writing data to file - " + data);
        } finally {
            fos.flush();
            fos.close();
        }

        return this;
    }

    /**
     * Builds the upload header around a new random upload_uuid. A second message with the same
     * uuid and a sync_info block (user slug, API device type, OS, bluetooth id, app version) is
     * built and passed to saveSyncInfoData.
     */
    private JSONObject getEmptyJSON(String bluetoothId, TordeVikDevice.DEV_TYPE devType) throws Exception {
        String slug = AppSharedPreferences.getUserSlug(mContext);

        PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

        String appVersion = pkgInfo.versionName;

        JSONObject json = new JSONObject();
        json.put("bluetooth_id", bluetoothId);
        String uuid = UUID.randomUUID().toString();
        json.put("upload_uuid", uuid);
        json.put("message_version_id", 1);

        JSONObject json2 = new JSONObject();
        JSONObject sync_info = new JSONObject();
        json2.put("upload_uuid", uuid);
        json2.put("message_version_id", 1);
        sync_info.put("user_slug", slug);
        sync_info.put("device_type", TordeVikDevice.devTypeToAPIstring(devType));
        sync_info.put("os_platform", "android");
        sync_info.put("os_version", Build.VERSION.RELEASE);
        sync_info.put("bluetooth_id", bluetoothId);
        sync_info.put("app_version", appVersion);
        json2.put("sync_info", sync_info);

        get().saveSyncInfoData(json2.toString(), devType);

        return json;
    }

    /**
     * Sends each message both to the file log and to logcat under TAG.
     */
    private void logi(String finalLog) {
        FileLog.getInstance(mContext).appendLog(TAG + " " + finalLog);
        Log.i(TAG, " " + finalLog);
    }
}
