/*
 * Feeds hourly records for one v1 collar into LocalData, one hour of them twice. It then asks
 * AmazonSQSAsyncTask for the upload files under deviceData and checks that exactly one message
 * holds the collar's id and two minute_data entries. The hour helper builds HourlyData from an
 * epoch second count and per-minute activity values.
 */
package tordevik.com.android.localdata;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.model.HourlyData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import tordevik.com.android.asynctask.AmazonSQSAsyncTask;

/** The hours a v1 collar hands over become the minute message the SQS upload sends. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    @Test
    public void hoursOfOneCollarGoOnceIntoOneUploadMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // LocalData is a singleton; init hands it the context whose files directory the upload
        // later scans.
        LocalData.get().init(context);

        // The same hour is appended twice, to check that it lands in the message only once.
        LocalData.get().appendDeviceDataSQS("EF:10:50:DF:D1:A3", hour(1700000000, 3, 0, 7));
        LocalData.get().appendDeviceDataSQS("EF:10:50:DF:D1:A3", hour(1700000000, 3, 0, 7));
        // A second hour, 3600 seconds later, with a single minute value.
        LocalData.get().appendDeviceDataSQS("EF:10:50:DF:D1:A3", hour(1700003600, 5));

        File[] files = new AmazonSQSAsyncTask(context, TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_1)
                .getDeviceV1DataFilesSQS(new File(context.getFilesDir(), "deviceData"));
        // One collar yields one message file; its id is the address's six bytes in reverse order
        // without colons, so EF:10:50:DF:D1:A3 reads A3D1DF5010EF.
        assertEquals(1, files.length);
        JSONObject message = new JSONObject(new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
        assertEquals("A3D1DF5010EF", message.getString("bluetooth_id").toUpperCase());
        JSONArray minuteData = message.getJSONArray("minute_data");
        // Three appends leave two hours; the first keeps its timestamp and its three minute values
        // in order.
        assertEquals(2, minuteData.length());
        assertEquals(1700000000L, minuteData.getJSONObject(0).getLong("epoch_timestamp"));
        assertEquals("[3,0,7]", minuteData.getJSONObject(0).getJSONArray("activity").toString());
    }

    /**
     * Packs the low 32 bits of the epoch seconds into four bytes, lowest byte first, so times must
     * fit in 32 bits; each int becomes one minute of activity, in order.
     */
    private static HourlyData hour(long epochSeconds, int... minutes) {
        HourlyData data = new HourlyData();
        data.timestampBytes = new byte[]{(byte) epochSeconds, (byte) (epochSeconds >> 8), (byte) (epochSeconds >> 16), (byte) (epochSeconds >> 24)};
        for (int minute : minutes) {
            data.addActivity(minute);
        }
        return data;
    }
}
