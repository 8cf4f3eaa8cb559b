/*
 * Uploads sensor files stored on the device to Amazon SQS queues on a background thread and
 * deletes each file once its upload succeeds. doInBackground loads the queue configuration from
 * shared preferences, builds one SQS client and resolves the queue URLs. It then gathers files
 * from the v1 folder, the v2 folders or both, depending on the device type. Battery files are sent
 * one message per file, minute-data files are merged per bluetooth_id into contiguous runs, each
 * run also posting a sync-info message, and sync files are deleted without being sent. Background
 * mode, the finish callback and the sync log must be set before execution.
 */
package tordevik.com.android.asynctask;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.GetQueueUrlResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.util.FileLog;
import com.tordevik.android.lib.ble.util.Streams;

import tordevik.com.android.common.Constants;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.db.entities.DogEntity;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs with raw Object parameters and result; doInBackground ignores its arguments and always
 * returns null, so callers learn that a pass has ended only through OnFinish.
 */
public class AmazonSQSAsyncTask extends AsyncTask {
    /**
     * Invoked from onPostExecute after the upload pass ends, whether or not any send failed.
     */
    public interface OnFinish {
        void call();
    }

    /**
     * Receives each log line together with TAG, but only while background mode is on.
     */
    public interface SyncLog {
        void call(String tag, String text);
    }

    private static final String TAG = "AmazonSQSAsyncTask";
    private final Context context;
    /**
     * Chooses the folders scanned: null scans both the v1 and v2 locations, DEV_TYPE_TORDEVIK_1
     * only the v1 folder, and any other value only the v2 folders. It also picks the v1/v2 prefix
     * of every log line.
     */
    private final TordeVikDevice.DEV_TYPE type;
    private OnFinish onFinish = null;
    private SyncLog syncLog = null;
    /**
     * When true, minute data goes to the auxiliary queue if one is configured, sync-info messages
     * are skipped, and log lines are also passed to syncLog.
     */
    private boolean bgMode = false;

    /**
     * Filled by loadSqsCredentials from the JSON stored in shared preferences; any field it does
     * not reach stays null.
     */
    private String sqsAccessKey = null;
    private String sqsSecretKey = null;
    private String sqsRegion = null;
    /**
     * Optional; stays null when the configuration has no aux_minute_queue_name key, and background
     * runs then fall back to sqsMinuteQueue.
     */
    private String sqsBgMinuteQueue = null;
    private String sqsMinuteQueue = null;
    private String sqsSyncInfoQueue = null;
    private String sqsBatteryQueue = null;

    public AmazonSQSAsyncTask(final Context context, final TordeVikDevice.DEV_TYPE type) {
        this.context = context;
        this.type = type;
    }

    public void setBackgroundMode(boolean bgMode) {
        this.bgMode = bgMode;
    }

    public void setOnFinish(final OnFinish onFinish) {
        this.onFinish = onFinish;
    }

    public void setSyncLog(SyncLog syncLog) {
        this.syncLog = syncLog;
    }

    @Override
    protected Object doInBackground(final Object[] objects) {
        logi("Started");

        // Must run before the client is built, because the credentials, region and queue names
        // below all come from the fields it fills.
        loadSqsCredentials(context);

        if (sqsAccessKey == null) {
            logi("Amazon SQS access key is null -- TODO retrieve here from API");
        }

        try {
            // Each request is retried up to three times over HTTPS, with 50-second (50 * 1000 ms)
            // connection and socket timeouts.
            ClientConfiguration clientConfig = new ClientConfiguration();
            clientConfig.setMaxErrorRetry(3);
            clientConfig.setConnectionTimeout(50 * 1000);
            clientConfig.setSocketTimeout(50 * 1000);
            clientConfig.setProtocol(Protocol.HTTPS);

            BasicAWSCredentials credentials = new BasicAWSCredentials(sqsAccessKey, sqsSecretKey);
            AmazonSQSClient amazonSQSClient = new AmazonSQSClient(credentials, clientConfig);
            Region sqs = RegionUtils.getRegion(sqsRegion);
            amazonSQSClient.setRegion(sqs);
            if (Constants.SQS_ENDPOINT != null) amazonSQSClient.setEndpoint(Constants.SQS_ENDPOINT);

            // Example: bgMode true with an aux queue name set uses the aux queue, while bgMode
            // true without one, or bgMode false, uses the regular minute queue.
            String minuteQueue = bgMode && sqsBgMinuteQueue != null ? sqsBgMinuteQueue : sqsMinuteQueue;
            GetQueueUrlResult minuteQueueUrlResult = amazonSQSClient.getQueueUrl(minuteQueue);
            GetQueueUrlResult syncInfoQueueUrlResult = amazonSQSClient.getQueueUrl(sqsSyncInfoQueue);
            GetQueueUrlResult batteryQueueUrlResult = amazonSQSClient.getQueueUrl(sqsBatteryQueue);

            String minuteQueueUrl = minuteQueueUrlResult.getQueueUrl();
            // A null sync-info URL makes sendSyncInfoToSqsAsMessage report success without
            // sending, so in background mode deleting minute files depends only on the minute
            // queue send.
            String syncInfoQueueUrl = bgMode ? null : syncInfoQueueUrlResult.getQueueUrl();
            String batteryQueueUrl = batteryQueueUrlResult.getQueueUrl();

            // Any exception up to here, or one thrown out of groupMinuteData, ends the whole pass
            // in the catch below and leaves the remaining files on disk.
            File[] allFiles = getFilesList();
            logi("Total files found:" + allFiles.length);

            // Type 1 selects .batv1/.batv2 files, and each becomes its own message on the battery
            // queue.
            sendFilesArrayToSqsQueue(
                    filterFilesListByType(allFiles, (short) 1),
                    amazonSQSClient,
                    batteryQueueUrl);

            // Type 0 selects .json/.datav2 files, which are merged per device before sending.
            sendAggregatedDataToSqsQueue(
                    groupMinuteData(
                            filterFilesListByType(allFiles, (short) 0)),
                    amazonSQSClient,
                    minuteQueueUrl,
                    syncInfoQueueUrl);

            // Type 2 sync files are only collected and deleted; nothing is sent for them.
            AggregatedData data = new AggregatedData((short) 2);
            data.addFiles(filterFilesListByType(allFiles, (short) 2));
            data.deleteFiles();

        } catch (Exception e) {
            FileLog.getInstance(context).saveIssue(TAG, e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Groups are sent in the order groupMinuteData sorted them; a failed group keeps its files and
     * does not stop the groups after it.
     */
    private void sendAggregatedDataToSqsQueue(AggregatedData[] dataArray, AmazonSQSClient amazonSQSClient, final String queueUrl, final String syncInfoQueueUrl) {
        logi(String.format("Sending %d elements on queue: %s", dataArray.length, queueUrl));
        for (int i = 0; i < dataArray.length; ++i) {
            sendAggregatedDataToSqsAsMessage(dataArray[i], amazonSQSClient, queueUrl, syncInfoQueueUrl);
        }
    }

    private void sendFilesArrayToSqsQueue(final File[] jsonFiles, final AmazonSQSClient amazonSQSClient, final String queueUrl) {
        logi(String.format("Sending %d elements on queue: %s", jsonFiles.length, queueUrl));
        for (int i = 0; i < jsonFiles.length; ++i) {
            sendFileToSqsAsMessage(jsonFiles[i], amazonSQSClient, queueUrl);
        }

    }

    /**
     * Reads the whole file as the message body and deletes the file only when the send returns
     * true, so a failed send leaves it on disk. Read errors are logged and the file is kept.
     */
    private void sendFileToSqsAsMessage(final File jsonFile, final AmazonSQSClient amazonSQSClient, final String queueUrl) {
        try {
            InputStream in = new FileInputStream(jsonFile);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out = Streams.copyAndClose(in, out);
            String messageData = out.toString();

            if (messageData == null || messageData.equals("")) {
                logi(String.format("sendFileToSqsAsMessage(): content was empty, deleting file: %s", jsonFile.getName()));
                jsonFile.delete();
            }

            if (sendMessageDataToSqsAsMessage(messageData, amazonSQSClient, queueUrl)) {
                jsonFile.delete();
            }
        } catch (Exception e) {
            FileLog.getInstance(context).appendStackTrace(e);
            e.printStackTrace();
        }
    }

    /**
     * The group's files are deleted only when both the minute message and its sync-info message
     * succeed; the && skips the sync-info send once the minute send has failed.
     */
    private void sendAggregatedDataToSqsAsMessage(AggregatedData aggregatedData, final AmazonSQSClient amazonSQSClient, final String queueUrl, final String syncInfoQueueUrl) {
        String messageData = aggregatedData.getContent();
        logi(String.format("Sending minute_data files: %s", aggregatedData.getFileNames()));

        if (sendMessageDataToSqsAsMessage(messageData, amazonSQSClient, queueUrl) && sendSyncInfoToSqsAsMessage(messageData, amazonSQSClient, syncInfoQueueUrl)) {
            logi("Minute data sent!");
            aggregatedData.deleteFiles();
        }
    }

    /**
     * Builds a separate message from the minute payload. It reuses upload_uuid and bluetooth_id
     * and adds the user slug from preferences and the OS and app versions. When a dog with this
     * device id is found in the local database, it also adds that dog's hardware version and
     * serial number.
     */
    private boolean sendSyncInfoToSqsAsMessage(final String messageData, final AmazonSQSClient amazonSQSClient, final String syncInfoQueueUrl) {
        if (syncInfoQueueUrl == null || bgMode) {
            return true;
        }

        try {
            JSONObject messageObject = new JSONObject(messageData);
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String userSlug = AppSharedPreferences.getUserSlug(context);
            // getString throws if either key is missing, which lands in the catch and returns
            // false, so the minute files are then kept.
            String bluetoothId = messageObject.getString("bluetooth_id");
            String uploadUuid = messageObject.getString("upload_uuid");
            DogEntity dogEntity = DataManager.getInstance(context).getDogByDeviceId(bluetoothId);
            Dog dogDevice = null;
            if (dogEntity != null) {
                dogDevice = dogEntity.toDog();
            }

            messageObject.put("bluetooth_id", bluetoothId);
            messageObject.put("upload_uuid", uploadUuid);
            messageObject.put("message_version_id", 1);

            // The outgoing message holds upload_uuid, message_version_id 1 and a nested sync_info
            // object; messageObject itself is not sent.
            JSONObject messageData2 = new JSONObject();
            JSONObject messageSyncData = new JSONObject();

            messageData2.put("upload_uuid", messageObject.getString("upload_uuid"));
            messageData2.put("message_version_id", 1);
            messageSyncData.put("user_slug", userSlug);

            if (dogDevice != null) {
                messageSyncData.put("device_type", dogDevice.get_device_hardware_version());
                if (dogDevice.get_serial_number() != null && dogDevice.get_serial_number().length() >= 0)
                    messageSyncData.put("device_serial_number", dogDevice.get_serial_number());
            }

            messageSyncData.put("os_platform", "android");
            messageSyncData.put("os_version", Build.VERSION.RELEASE);
            messageSyncData.put("bluetooth_id", bluetoothId);

            messageSyncData.put("app_version", pInfo.versionName);
            messageData2.put("sync_info", messageSyncData);
            return sendMessageDataToSqsAsMessage(messageData2.toString(), amazonSQSClient, syncInfoQueueUrl);
        } catch (Exception e) {
            FileLog.getInstance(context).appendStackTrace(e);
            e.printStackTrace();
            // Returning false keeps the minute files on disk even though the minute message itself
            // was already sent.
            return false;
        }
    }

    /**
     * Returns true only when sendMessage completes without throwing; every error is logged and
     * turned into false rather than propagated.
     */
    private boolean sendMessageDataToSqsAsMessage(final String messageData, final AmazonSQSClient amazonSQSClient, final String queueUrl) {
        // A short random tag ties together the log lines of one send when they sit among other
        // lines in the log.
        String id = UUID.randomUUID().toString().substring(0, 8);
        try {
            logi(String.format("%s Sending %d bytes on queue: %s", id, messageData.length(), queueUrl));
            logi(String.format("%s \t Body: %s", id, messageData));
            SendMessageRequest sendMessageRequest = new SendMessageRequest(queueUrl, messageData);
            amazonSQSClient.sendMessage(sendMessageRequest);
            logi(String.format("%s Done!", id));
            return true;
        } catch (Exception e) {
            FileLog.getInstance(context).appendStackTrace(e);
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Merges minute frames per bluetooth_id into groups whose minute_data entries form unbroken
     * runs of minutes. Each group remembers the files it consumed so they can be deleted after a
     * successful send.
     */
    public AggregatedData[] groupMinuteData(final File[] jsonFiles) throws IOException, JSONException {
        List<AggregatedData> aggregatedData = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();
        Map<String, File[]> groupedFiles = groupMinuteDataFilesByBlId(jsonFiles);

        for (String key : groupedFiles.keySet()) {
            files.clear();
            JSONObject mergedObject = null;

            // Files are visited in descending path order, the reverse of File's natural order, and
            // the first non-empty frame seeds the merged object.
            List<File> files1 = Arrays.asList(groupedFiles.get(key));
            Collections.sort(files1, Collections.reverseOrder());

            for (File jsonFile : files1) {
                logi("groupMinuteData(): " + key + " - " + jsonFile.getName());
                InputStream in = new FileInputStream(jsonFile);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out = Streams.copyAndClose(in, out);
                String messageData = out.toString();

                // Empty files and frames with an empty minute_data array are deleted straight away
                // and never join a group.
                if (messageData == null || messageData.equals("")) {
                    logi("groupMinuteData(): Got empty frame: %s", jsonFile.getName());
                    jsonFile.delete();
                    continue;
                }

                JSONObject currentJson = new JSONObject(messageData);
                JSONArray currentMinuteData = currentJson.getJSONArray("minute_data");

                if (currentMinuteData.length() == 0) {
                    logi("groupMinuteData(): Got empty data inside frame: %s", jsonFile.getName());
                    jsonFile.delete();
                    continue;
                }

                if (mergedObject == null) {
                    files.add(jsonFile);
                    mergedObject = currentJson;
                    continue;
                }

                // prepend the activity of an entry that ends right where the last merged entry starts;
                // on a gap, close the current group and start a new one from this frame
                for (int run = 0; run < currentMinuteData.length(); ++run) {
                    // Always compares against the last entry of the merged array, whose start
                    // moves back each time an earlier entry is joined to it.
                    JSONArray mergedJsonArray = mergedObject.getJSONArray("minute_data");
                    JSONObject mergedData = mergedJsonArray.getJSONObject(mergedJsonArray.length() - 1);
                    JSONArray activity = mergedData.getJSONArray("activity");
                    JSONObject currentData = currentMinuteData.getJSONObject(run);
                    JSONArray currentActivity = currentData.getJSONArray("activity");

                    long firstTs = mergedData.getLong("epoch_timestamp");
                    long nextTs = currentData.getLong("epoch_timestamp");

                    // An entry fits when it ends exactly where the merged entry begins, with each
                    // activity value covering 60 seconds. Example: a merged entry at 10000 and a
                    // current entry at 9880 holding 2 values give 10000 - 2 * 60 = 9880, so they
                    // join.
                    if (nextTs == (firstTs - (currentActivity.length() * 60))) {
                        int currentLength = currentActivity.length();
                        // Appends the merged activity after the current activity so the earlier
                        // minutes come first; in the example the result holds the current 2 values
                        // followed by the merged values, with timestamp 9880.
                        for (int i = 0; i < activity.length(); ++i) {
                            currentActivity.put(i + currentLength, activity.getInt(i));
                        }

                        mergedData.put("activity", currentActivity);
                        mergedData.put("epoch_timestamp", nextTs);
                        // Removing and then re-adding the entry keeps it as the last element of
                        // minute_data.
                        mergedJsonArray.remove(mergedJsonArray.length() - 1);
                        mergedJsonArray.put(mergedJsonArray.length(), mergedData);
                        mergedObject.put("minute_data", mergedJsonArray);
                    } else {
                        // A gap closes the current group with the files gathered so far; the clone
                        // keeps the group's list apart from files, which is then cleared and
                        // reused.
                        AggregatedData data = new AggregatedData((short) 0);
                        data.setContent(mergedObject.toString());
                        data.setFiles((ArrayList<File>) files.clone());
                        aggregatedData.add(data);
                        files.clear();
                        // The frame that broke the run starts the next group, and the break stops
                        // comparing its remaining entries.
                        mergedObject = currentJson;
                        break;
                    }
                }
                // Reached both after a merge and after a gap, so every group holds at least the
                // file that started it.
                files.add(jsonFile);
            }

            // Emits the last open group for this device; mergedObject is null here only when every
            // file for the device was empty.
            if (mergedObject != null) {
                AggregatedData data = new AggregatedData((short) 0);
                data.setContent(mergedObject.toString());
                data.setFiles((ArrayList<File>) files.clone());
                aggregatedData.add(data);
            }
        }

        // Orders groups by the name of their first file, through AggregatedData.compareTo.
        Collections.sort(aggregatedData);
        return aggregatedData.toArray(
                new AggregatedData[aggregatedData.size()]);
    }

    /**
     * Reads each file's bluetooth_id so that frames from different devices are never merged
     * together, and deletes empty files before grouping. Within a key the files keep their input
     * order.
     */
    private Map<String, File[]> groupMinuteDataFilesByBlId(final File[] jsonFiles) throws IOException, JSONException {
        Map<String, File[]> results = new HashMap<>();

        for (File f : jsonFiles) {
            InputStream in = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out = Streams.copyAndClose(in, out);
            String messageData = out.toString();

            if (messageData == null || messageData.equals("")) {
                f.delete();
                continue;
            }

            JSONObject messageObject = new JSONObject(messageData);
            String blId = messageObject.getString("bluetooth_id");

            if (results.containsKey(blId)) {
                results.put(blId, Utils.concatenateFileArrays(results.get(blId), new File[]{f}));
            } else {
                results.put(blId, new File[]{f});
            }
        }

        return results;
    }

    /**
     * Keeps only regular files whose extension matches the type: 0 for minute data, 1 for battery,
     * 2 for sync. Any other type value just logs each file name.
     */
    private File[] filterFilesListByType(final File[] input, final short type) {
        ArrayList<File> files = new ArrayList<File>();

        for (int i = 0; i < input.length; ++i) {
            File f = input[i];

            switch (type) {
                case 0:
                    if (f.isFile() && (f.getName().endsWith(".json") || f.getName().endsWith(".datav2"))) {
                        files.add(f);
                    }
                    break;
                case 1:
                    if (f.isFile() && (f.getName().endsWith(".batv1") || f.getName().endsWith(".batv2"))) {
                        files.add(f);
                    }
                    break;
                case 2:
                    if (f.isFile() && (f.getName().endsWith(".syncv1") || f.getName().endsWith(".syncv2"))) {
                        files.add(f);
                    }
                    break;
                default:
                    logi("Uknown file extension for path: " + f.getName());
            }
        }

        return files.toArray(new File[files.size()]);
    }

    /**
     * Runs after doInBackground has returned and calls onFinish if one was set.
     */
    @Override
    protected void onPostExecute(Object obj) {
        super.onPostExecute(obj);
        if (onFinish != null)
            onFinish.call();
    }

    /**
     * Fields are filled in key order, so a JSONException from bad JSON or a missing required key
     * leaves the failing field and every one after it null. The exception is only printed, and
     * doInBackground carries on.
     */
    private void loadSqsCredentials(Context context) {
        logi("loadSqsCredentials()");
        String sqsCredentialsContent = AppSharedPreferences.getAmazonSqsCred(context);

        try {
            JSONObject sqsConfiguration = new JSONObject(sqsCredentialsContent);
            sqsAccessKey = sqsConfiguration.getString("aws_access_key_id");
            sqsSecretKey = sqsConfiguration.getString("aws_secret_access_key");
            sqsMinuteQueue = sqsConfiguration.getString("minute_queue_name");
            sqsBatteryQueue = sqsConfiguration.getString("battery_queue_name");
            sqsSyncInfoQueue = sqsConfiguration.getString("sync_info_queue_name");
            sqsBgMinuteQueue = sqsConfiguration.has("aux_minute_queue_name") ? sqsConfiguration.getString("aux_minute_queue_name") : null;
            sqsRegion = sqsConfiguration.getString("region");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: a null type concatenates the v1 list followed by the v2 list.
     */
    private File[] getFilesList() {
        return (type == null) ?
                Utils.concatenateFileArrays(getV1FileList(), getV2FileList()) :
                (type.equals(TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_1) ?
                        getV1FileList() : getV2FileList());

    }

    private File[] getV1FileList() {
        return getDeviceV1DataFilesSQS(new File(context.getFilesDir(), "deviceData"));
    }

    /**
     * First moves the .json and .syncv1 files from each subfolder up into deviceDataFolder, then
     * lists those files at the top level, sorted by name in descending order. listFiles returns
     * null for a missing or unreadable folder, which is treated as empty.
     */
    public File[] getDeviceV1DataFilesSQS(File deviceDataFolder) {
        File[] dirs = deviceDataFolder.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });

        if (dirs == null) {
            dirs = new File[0];
        }

        for (int i = 0, n = dirs.length; i < n; ++i) {
            File[] fileArray = dirs[i].listFiles(
                    new FileFilter() {
                        public boolean accept(File file) {
                            return file.isFile() && (file.getName().endsWith(".json") || file.getName().endsWith(".syncv1"));
                        }
                    });

            if (fileArray == null) {
                fileArray = new File[0];
            }

            for (int j = 0; j < fileArray.length; ++j) {
                String pathname = fileArray[j].getName();
                // The result of renameTo is not checked; a file that fails to move is not picked
                // up by the top-level listing below.
                fileArray[j].renameTo(new File(deviceDataFolder, pathname));
            }
        }

        File[] jsonFiles = deviceDataFolder.listFiles(
                new FileFilter() {
                    public boolean accept(File file) {
                        return file.isFile() && (file.getName().endsWith(".json") || file.getName().endsWith(".syncv1"));
                    }
                });

        if (jsonFiles == null) {
            jsonFiles = new File[0];
        } else {
            Arrays.sort(jsonFiles,
                    new Comparator<File>() {
                        @Override
                        public int compare(final File lhs, final File rhs) {
                            return rhs.getName().compareTo(lhs.getName());
                        }
                    });
        }

        return jsonFiles;
    }

    /**
     * mkdirs creates the folders if they are absent so listFiles has a directory to read. The
     * files are returned unfiltered and sorted into types later by extension.
     */
    private File[] getV2FileList() {
        File v2Folder = new File(context.getFilesDir(), "deviceDataV2");
        File gpsV2Folder = new File(context.getFilesDir(), "deviceDataGPS");
        File v4Folder = new File(context.getFilesDir(), "deviceDataV4");
        v2Folder.mkdirs();
        gpsV2Folder.mkdirs();
        v4Folder.mkdirs();

        return Utils.concatenateFileArrays(v2Folder.listFiles(), gpsV2Folder.listFiles(), v4Folder.listFiles());
    }

    /**
     * Prefixes the text with v1, v2 or a space, depending on the device type. The Logcat line is
     * formatted with args, while FileLog and syncLog receive the text as given.
     */
    private void logi(final String text, final Object... args) {
        String finalText = type != null ? ((type.equals(TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_1)) ? "v1 " : "v2 ") + text : " " + text;
        if (bgMode && syncLog != null) {
            syncLog.call(TAG, finalText);
        }

        FileLog.getInstance(context).appendLog(TAG + " " + finalText);
        Log.i(TAG, args != null ? String.format(finalText, args) : finalText);
    }


    // used by merge algorithm
    public class AggregatedData implements Comparable<AggregatedData> {
        /**
         * Set from the merged JSON only for minute-data groups; the group of sync files leaves it
         * null.
         */
        private String content = null;
        /**
         * 0 for minute-data groups and 2 for the group of sync files.
         */
        private final short type;
        /**
         * The files whose data makes up content; deleteFiles removes exactly these.
         */
        private ArrayList<File> files;

        private AggregatedData(short type) {
            this.type = type;
            files = new ArrayList<File>();
        }

        public String getContent() {
            return content;
        }

        private void setContent(final String content) {
            this.content = content;
        }

        public void setFiles(ArrayList<File> files) {
            this.files = files;
        }

        public void deleteFiles() {
            for (File file : files)
                file.delete();
        }

        /**
         * Joins the names as ", a, b" and strips the leading two characters. For example, a.json
         * and b.json give "a.json, b.json", and an empty list gives an empty string.
         */
        public String getFileNames() {
            String files = "";
            for (File file : this.files)
                files = String.format("%s, %s", files, file.getName());
            return files.length() >= 2 ? files.substring(2) : files;
        }

        public void addFiles(final File[] files) {
            this.files.addAll(Arrays.asList(files));
        }

        private File getFirstFile() {
            return files.get(0);
        }

        /**
         * Compares by the name of the first file. Every group built by groupMinuteData has at
         * least one file, so getFirstFile always has an element to return.
         */
        @Override
        public int compareTo(final AggregatedData another) {
            return getFirstFile().getName().compareTo(another.getFirstFile().getName());
        }
    }
}
