/*
 * Singleton file store for the app. It keeps JSON per access token (dashboard, relations,
 * device-to-dog links), raw device byte packets, PNG bitmaps in the external cache, and JSON
 * upload messages of hourly activity. init must be given a Context before any method that uses
 * mContext; the bitmap methods take their own Context instead. JSON objects are written whole
 * through saveInfo and read back through getInfo, and both go through Streams.copyAndClose. Raw
 * packets are added to per-device files that take new packets while under 6100 bytes, with a
 * duplicate check on each append.
 */
package tordevik.com.android.localdata;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tordevik.android.lib.ble.model.HourlyData;
import com.tordevik.android.lib.ble.util.Strings;

import tordevik.com.android.utils.BluetoothAddress;
import tordevik.com.android.utils.Streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalData {

    static final String TAG = LocalData.class.getSimpleName();
    public static final String DEVICE_DATA = "deviceData";
    public static final String DEVICES = "devices";
    public static final String DASHBOARD = "dashboard";
    public static final String BREEDS = "breeds";
    public static final String RELATIONS = "relations";

    /**
     * Created eagerly; mContext stays null until init is called.
     */
    static final LocalData sInstance = new LocalData();
    private Context mContext;

    public static LocalData get() {
        return sInstance;
    }

    private LocalData() {
    }

    public void init(Context c) {
        mContext = c;
    }

    /**
     * fullpath is relative to the "pic" folder in the external cache and may include subfolders.
     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
     */
    public Bitmap getBitmapFromPath(Context context, String fullpath) {

        File picDir = new File(context.getExternalCacheDir(), "pic");
        File file = new File(picDir, fullpath);

        Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());

        return b;
    }

    public void deleteBitmapFromPath(Context context, String fullpath) {

        File picDir = new File(context.getExternalCacheDir(), "pic");
        File file = new File(picDir, fullpath);

        if (file.exists()) {
            file.delete();
        }
    }

    public void saveBitmapInPath(Context context, String fullpath, Bitmap bitmap) {
        File picDir = new File(context.getExternalCacheDir(), "pic");
        File file = new File(picDir, fullpath);

        // The parent is created because fullpath may include subfolders. A mkdirs failure is only
        // logged; the FileOutputStream then throws, and the catch below logs that error.
        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            if (!parentDir.mkdirs())
                Log.w(TAG, "Unable to create " + parentDir);
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.flush();
                out.close();
            }
        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    public LocalData saveUserDashboard(String accessToken, JSONObject dashboard) throws Exception {

        return saveInfo(accessToken, new File(getLocalDataDir(accessToken), DASHBOARD), dashboard);
    }

    /**
     * The array is wrapped under "data" because saveInfo and getInfo handle only JSONObject;
     * getRelations unwraps the same key.
     */
    public LocalData saveRelations(String accessToken, JSONArray relations) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("data", relations);
        return saveInfo(accessToken, new File(getLocalDataDir(accessToken), RELATIONS), jo);
    }

    /**
     * Each call creates a new file in external deviceData, named by the current millisecond. It
     * holds the device name bytes, a "|" separator, then the payload.
     */
    public LocalData saveDeviceData(String deviceName, byte[] data) throws Exception {
        File deviceDir = new File(mContext.getExternalFilesDir(null), DEVICE_DATA);
        if (!deviceDir.exists() && !deviceDir.mkdirs())
            throw new Exception("Unable to create directory " + deviceDir);

        File file = new File(deviceDir, String.format("%d.data", System.currentTimeMillis()));

        FileOutputStream out = new FileOutputStream(file, false);
        try {
            out.write(deviceName.getBytes());
            out.write("|".getBytes());
            out.write(data);

            Log.v(TAG, "created file " + file.getName());
            Log.v(TAG, "writing data to file for device- " + deviceName + " - " + Strings.toHexString(deviceName.getBytes()));
            Log.v(TAG, "data length " + data.length);
            Log.v(TAG, Strings.toHexString(data));
        } finally {
            out.flush();
            out.close();
        }

        return this;
    }

    /**
     * Looks in the external deviceData/<deviceName> folder for the first file listed that is under
     * 6100 bytes and appends the packet to it unless isDuplicate finds it there already. If no
     * such file exists, a new file is started with the name-and-"|" header. File.listFiles gives
     * no guaranteed order.
     */
    public LocalData appendDeviceData(String deviceName, byte[] data) throws Exception {
        File deviceDir = new File(mContext.getExternalFilesDir(null), DEVICE_DATA);
        boolean isNewFileCreated = true;

        if (!deviceDir.exists() && !deviceDir.mkdirs())
            throw new Exception("Unable to create directory " + deviceDir);
        File subdir = new File(deviceDir, deviceName);
        subdir.mkdirs();
        //iterate through all files
        File file = null;
        for (File f : subdir.listFiles()) {
            long f_size = f.length();
            int fileHeaderLength = (deviceName.getBytes()).length + ("|".getBytes()).length;
            if (f_size < 6100) {
                //then this file can be used to this packet
                try {
                    if (!isDuplicate(f, data)) {
                        FileOutputStream fo = new FileOutputStream(f, true);
                        fo.write(data);
                        fo.flush();
                        fo.close();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Once a file under the limit is chosen, no new file is created, even when the
                // packet was a duplicate or the write threw. Example: with files of 6100 and 3000
                // bytes, the 3000-byte file receives the packet.
                isNewFileCreated = false;
                break;


            } else {
                //this file can't be used, need to create new file
                isNewFileCreated = true;
            }

        }

        // Still true when the folder is empty (the loop never runs) or when every file is at least
        // 6100 bytes.
        if (isNewFileCreated) {
            file = new File(subdir, String.format("%d.data", System.currentTimeMillis()));
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(deviceName.getBytes());
                out.write("|".getBytes());
                out.write(data);

                Log.v(TAG, "created file " + file.getName());
                Log.v(TAG, "writing data to file for device- " + deviceName + " - " + Strings.toHexString(deviceName.getBytes()));
                Log.v(TAG, "data length " + data.length);
                Log.v(TAG, Strings.toHexString(data));
            } finally {
                out.flush();
                out.close();
            }
        }
        return this;
    }

    /**
     * Adds an hour of minute data to the device's open upload file in filesDir/deviceData/<device>/,
     * the JSON message AmazonSQSAsyncTask sends. A file takes a day of hours, then a new one starts;
     * an hour already in the file is not added again.
     */
    public LocalData appendDeviceDataSQS(String deviceName, HourlyData data) throws Exception {
        // Uses internal filesDir, unlike appendDeviceData, which uses external storage.
        File subdir = new File(new File(mContext.getFilesDir(), DEVICE_DATA), deviceName);
        if (!subdir.exists() && !subdir.mkdirs())
            throw new Exception("Unable to create directory " + subdir);

        File file = null;
        JSONObject json = null;
        for (File f : subdir.listFiles()) {
            if (f.getName().endsWith(".json")) {
                json = getInfo(null, f);
                // A parse failure in getInfo throws out of this method before any file is chosen.
                if (json.getJSONArray("minute_data").length() < 24) {
                    file = f;
                    break;
                }
            }
        }
        // A new file gets a fresh upload_uuid from getEmptySQSJson.
        if (file == null) {
            file = new File(subdir, String.format("%d.json", System.currentTimeMillis()));
            json = getEmptySQSJson(deviceName);
        }

        JSONArray minuteData = json.getJSONArray("minute_data");
        // Entries are matched on epoch_timestamp, so an hour that is already stored returns
        // without writing anything.
        for (int i = 0; i < minuteData.length(); i++) {
            if (minuteData.getJSONObject(i).getLong("epoch_timestamp") == data.getTimestamp())
                return this;
        }
        minuteData.put(getSQSMinuteData(data));
        // The whole JSON document is rewritten to the file on every append.
        return saveInfo(null, file, json);
    }

    /**
     * Writes an hour of minute data as an upload file of its own in filesDir/deviceData.
     */
    public LocalData saveDeviceDataSQS(String deviceName, HourlyData data) throws Exception {
        // The file goes straight into deviceData, not into a per-device subfolder, so
        // appendDeviceDataSQS never reopens it.
        File deviceDir = new File(mContext.getFilesDir(), DEVICE_DATA);
        if (!deviceDir.exists() && !deviceDir.mkdirs())
            throw new Exception("Unable to create directory " + deviceDir);

        JSONObject json = getEmptySQSJson(deviceName);
        json.getJSONArray("minute_data").put(getSQSMinuteData(data));
        return saveInfo(null, new File(deviceDir, String.format("%d.json", System.currentTimeMillis())), json);
    }

    /**
     * Message shape: bluetooth_id from BluetoothAddress.toBluetoothId, a random upload_uuid,
     * message_version_id 1, and an empty minute_data array.
     */
    private JSONObject getEmptySQSJson(String deviceName) throws Exception {
        JSONObject json = new JSONObject();
        json.put("bluetooth_id", BluetoothAddress.toBluetoothId(deviceName));
        json.put("upload_uuid", UUID.randomUUID().toString());
        json.put("message_version_id", 1);
        json.put("minute_data", new JSONArray());
        return json;
    }

    /**
     * One entry per hour: epoch_timestamp, plus the activity values copied in order from
     * getActivity.
     */
    private JSONObject getSQSMinuteData(HourlyData data) throws Exception {
        JSONArray activity = new JSONArray();
        for (int value : data.getActivity())
            activity.put(value);
        JSONObject minuteData = new JSONObject();
        minuteData.put("epoch_timestamp", data.getTimestamp());
        minuteData.put("activity", activity);
        return minuteData;
    }

    /**
     * Treats the first 18 bytes as a header, then reads whole 244-byte packets and compares each
     * one with data. Example: a 6000-byte file gives (6000-18)/244 = 24 packets, and the trailing
     * partial packet is ignored. Any exception is printed and the result falls back to the last
     * comparison.
     */
    private boolean isDuplicate(File f, byte[] data) {
        int length;
        boolean isDataSame = false;
        RandomAccessFile raf = null;
        byte[] byteArr;
        int offset = 18;
        int packetLength = 244;
        try {
            raf = new RandomAccessFile(f, "r");
            raf.seek(offset);
            length = (int) f.length();
            int len = length - offset;
            int packetcount = len / packetLength;
            while (packetcount != 0) {
                byteArr = new byte[packetLength];
                raf.read(byteArr);
                isDataSame = areEqual(byteArr, data);
                if (isDataSame) {
                    return true;
                }

                packetcount--;
            }

        } catch (Exception fnf) {

            fnf.printStackTrace();

        } finally {

            try {
                raf.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return isDataSame;
    }

    /**
     * Compares only the first byte1.length bytes, so any extra bytes in byte2 are ignored. A
     * shorter byte2 throws ArrayIndexOutOfBoundsException, which isDuplicate catches.
     */
    private boolean areEqual(byte[] byte1, byte[]byte2) {
        boolean isEqual;
        for (int i = 0; i < byte1.length; ++i) {
            if (byte1[i] != byte2[i]) {
                isEqual = false;
                return isEqual;
            }
        }

        isEqual = true;
        return isEqual;
    }

    /**
     * Links a device to a dog by writing the dogId bytes into a file named bluetoothId in the
     * token's devices folder. Nothing happens when the token or bluetoothId is null.
     */
    public LocalData saveDevice(String accessToken, String dogId, String bluetoothId) throws Exception {
        if (accessToken != null && bluetoothId != null) {
            File deviceDir = new File(getLocalDataDir(accessToken), DEVICES);
            if (!deviceDir.exists() && !deviceDir.mkdirs())
                throw new Exception("Unable to create directory " + deviceDir.toString());

            File file = new File(deviceDir, bluetoothId);
            Streams.copyAndClose(new ByteArrayInputStream(dogId.getBytes()), new FileOutputStream(file));
        }
        return this;
    }


    /**
     * Returns the file names written by saveDevice. getLocalDataDir creates the token folder but
     * not devices, so listFiles can return null, and the null check turns that into an empty list.
     */
    public List<String> getDeviceIdsFor(String accessToken) throws Exception {
        File deviceDir = new File(getLocalDataDir(accessToken), DEVICES);
        File[] dids = deviceDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });

        List<String> deviceIds = new ArrayList<String>();
        if (dids != null)
            for (File did : dids)
                deviceIds.add(did.getName());

        return deviceIds;
    }

    public JSONObject getUserDashboard(String accessToken) throws Exception {
        return getInfo(accessToken, new File(getLocalDataDir(accessToken), DASHBOARD));
    }

    public JSONArray getRelations(String accessToken) throws Exception {
        // Throws when relations were never saved, because FileInputStream cannot open the missing
        // file.
        return getInfo(accessToken, new File(getLocalDataDir(accessToken), RELATIONS)).getJSONArray("data");
    }

    /**
     * The token is used directly as a path segment under external files, and the folder is created
     * on demand.
     */
    private File getLocalDataDir(String accessToken) throws Exception {
        File working = new File(mContext.getExternalFilesDir(null), "TordeVik/LocalData/" + accessToken);
        if (!working.exists() && !working.mkdirs())
            throw new Exception("Unable to create directory " + working);
        return working;
    }

    /**
     * accessToken is not used; FileOutputStream truncates any existing file before the JSON is
     * written.
     */
    private LocalData saveInfo(String accessToken, File file, JSONObject json) throws Exception {
        Streams.copyAndClose(new ByteArrayInputStream(json.toString().getBytes()), new FileOutputStream(file));
        return this;
    }

    /**
     * Reads the whole file into memory, then parses it; a missing file or invalid JSON throws.
     */
    private JSONObject getInfo(String accessToken, File file) throws Exception {
        String j = Streams.copyAndClose(new FileInputStream(file), new ByteArrayOutputStream()).toString();
        JSONObject obj = new JSONObject(j);
        return obj;
    }
}
