/*
 * Runs one sync session with a first-generation TordeVik over BLE as a callback-driven state
 * machine. run() connects, and each listener callback checks the shared state field, advances it,
 * and sends the next request on the TordeVikComm. The order is connect, discover services, time
 * sync, firmware version, battery level, unsent-record bitmap, then repeated hourly-summary
 * requests until the device marks the last record, after which it disconnects. Each hourly record
 * goes to LocalData, keyed by the device's Bluetooth address. Callbacks that arrive in an
 * unexpected state are logged and ignored, and any GATT disconnect resets the state to START.
 */
package tordevik.com.android.services.alldaysync;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.model.HourlyData;
import com.tordevik.android.lib.ble.protocol.AcpPacketType;
import com.tordevik.android.lib.ble.protocol.ByteBuf;
import com.tordevik.android.lib.ble.protocol.ByteBufReader;
import com.tordevik.android.lib.ble.protocol.TordeVikComm;
import com.tordevik.android.lib.ble.util.Strings;

import tordevik.com.android.localdata.LocalData;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * A runnable for syncing TordeVik 1 devices; sends no open file/close file/write file packets.
 */
public class TordeVikV1Runnable implements SyncRunnable {

    private static String TAG = "FitBarkV1Runnable";
    private BluetoothDevice device;
    private TordeVikV1Runnable runnable;
    /**
     * Carries all BLE traffic; it is built in the constructor with the listener below, so every
     * response comes back through that listener's callbacks.
     */
    private TordeVikComm comm;
    private TordeVikDevice tordeVikDevice;
    private SyncLog syncLog = null;
    private SyncLogException syncLogException = null;
    /**
     * Shared by run() and every listener callback; each callback acts only when this holds the
     * value its predecessor set, which is what enforces the request order.
     */
    private CONNECTION_STATE state;

    public TordeVikV1Runnable(Context context, TordeVikDevice device) {

        this.tordeVikDevice = device;
        this.runnable = this;
        this.device = this.tordeVikDevice.getDevice();
        // listener is an instance field whose initializer runs before the constructor body, so it
        // is already non-null when passed here.
        this.comm = new TordeVikComm(context, listener, "TordeVik");
    }


    @Override
    public void run() {
        // Set before connecting because onGattConnected only moves on from START, so this is what
        // lets the chain begin.
        state = CONNECTION_STATE.START;
        logi("Connecting to device:" + this.device.getAddress() + " version:" + 0);
        this.comm.connectTo(device);
    }

    private TordeVikComm.Listener listener = new TordeVikComm.Listener() {

        // Scratch buffer that is cleared on each use: it holds the battery byte after
        // onBatteryLevelResult, then the timestamp bytes followed by the activity values of the
        // latest hourly record.
        private final ByteBuf mFileBuffer = new ByteBuf();

        @Override
        public void onTimeSyncResult(boolean result) {
            // The result flag is only logged; the chain moves to the firmware request on any
            // time-sync reply as long as the state is SERVICES_DISCOVERED.
            logi("onTimeSyncResult() " + result + " " + state);
            logi("Time sync success");

            if (state == TordeVikV1Runnable.CONNECTION_STATE.SERVICES_DISCOVERED) {
                logi("Request Firmware Version");
                state = TordeVikV1Runnable.CONNECTION_STATE.TIME_SYNCED;
                comm.requestFirmwareVersion();
            }
        }

        @Override
        public void onBatteryLevelResult(byte percent) {
            logi("onBatteryLevelResult() " + percent + " " + state);
            // A battery reading is acted on only in FIRMWARE_VERSION, which is the normal path, or
            // in FILE_CLOSED; in any other state it is logged and ignored.
            if ((state == TordeVikV1Runnable.CONNECTION_STATE.FILE_CLOSED) ||
                    state == TordeVikV1Runnable.CONNECTION_STATE.FIRMWARE_VERSION) {

                logi("Request for Unsent Record Bitmap");
                this.mFileBuffer.clear();
                this.mFileBuffer.append(percent);
                state = TordeVikV1Runnable.CONNECTION_STATE.BATTERY_UPDATED;
                comm.requestUnsentRecordBitmap();
            }
        }

        @Override
        public void onFirmwareVersionResult(String version) {
            logi("onFirmwareVersionResult() " + version + state);
            if (state == TordeVikV1Runnable.CONNECTION_STATE.TIME_SYNCED) {
                state = TordeVikV1Runnable.CONNECTION_STATE.FIRMWARE_VERSION;
                logi("Request for Battery Level");
                comm.requestBatteryLevel();
            }
        }

        @Override
        public void onHourlySummaryCountResult(short countNotSent) {
        }

        @Override
        public void onHourlyStatsResult(HourlyData stats, boolean isLastCall) {
            // The record timestamp is multiplied by 1000 to give the milliseconds that Date
            // expects, so a value of 1,000 becomes 1,000,000.
            long timeMillis = stats.getTimestamp() * 1000L;
            getHumanizedTimestamp(timeMillis);
            logi("OnHourlyStatResult for Hour " + getHumanizedTimestamp(timeMillis));
            logi(Arrays.toString(stats.getActivity()));

            // Records are accepted right after the bitmap request (BATTERY_UPDATED) or during the
            // fetch loop (FETCHING). Each record is saved before the code decides whether to ask
            // for more.
            if ((state == TordeVikV1Runnable.CONNECTION_STATE.BATTERY_UPDATED) || (state == TordeVikV1Runnable.CONNECTION_STATE.FETCHING)) {
                this.mFileBuffer.clear();
                this.mFileBuffer.append(stats.timestampBytes);
                this.mFileBuffer.append(stats.getActivity());

                saveFile(device, stats);

                // If last call then close the connection
                if (isLastCall) {
                    logi("Request for disconnect");
                    // FETCHED is set before disconnecting; the disconnect callback then puts the
                    // state back to START.
                    state = TordeVikV1Runnable.CONNECTION_STATE.FETCHED;
                    comm.disconnect();
                } else {
                    logi("Request for Hourly summaries not yet sent ");
                    state = TordeVikV1Runnable.CONNECTION_STATE.FETCHING;
                    // Each reply triggers exactly one further request, so records are pulled one
                    // at a time until isLastCall is true.
                    comm.requestHourlySummariesNotYetSent();
                }
            }
        }

        @Override
        public void onResetResponse() {
            // Nothing to do here
        }

        @Override
        public void onStartAccelLogResponse() {
        }

        @Override
        public void onStopAccelLogResponse() {
        }

        @Override
        public void onUnsentBitmapResult(byte[] unsentBitmap) {
            logi("Result for Unsent Bitmap " + Strings.toHexString(unsentBitmap));
            // Only in BATTERY_UPDATED does the bitmap reply start the hourly fetch. The state
            // stays BATTERY_UPDATED, so both the first hourly record and onRecordInvalid pass
            // their guards.
            if (state == TordeVikV1Runnable.CONNECTION_STATE.BATTERY_UPDATED) {
                state = TordeVikV1Runnable.CONNECTION_STATE.BATTERY_UPDATED;
                comm.requestHourlySummariesNotYetSent();
            }
        }

        @Override
        public void onUnsentBitmapResultComplete() {
        }

        @Override
        public void onFileOpenedSuccess() {
        }

        @Override
        public void onFileClosed() {
        }

        @Override
        public void onFilePartUploaded() {
        }

        @Override
        public void onGattConnected() {
            logi("onGattConnected() -> " + state);
            // Only the first connect after run() moves to CONNECTED; a connect event in any later
            // state is logged and otherwise ignored.
            if (state == TordeVikV1Runnable.CONNECTION_STATE.START) {
                state = TordeVikV1Runnable.CONNECTION_STATE.CONNECTED;
            }
        }

        @Override
        public void onGattDisconnected() {
            logi("onGattDisconnected() -> " + state);
            // Any disconnect, including the one requested after the last record, returns to START,
            // so late replies match none of the guards.
            state = TordeVikV1Runnable.CONNECTION_STATE.START;
        }


        @Override
        public void onServicesDiscovered() {
            logi("onServicesDiscovered() -> " + state);
            if (state == TordeVikV1Runnable.CONNECTION_STATE.CONNECTED) {
                logi("Send time sync");
                state = TordeVikV1Runnable.CONNECTION_STATE.SERVICES_DISCOVERED;
                // Time sync is the first request once services are available, and its reply drives
                // the firmware-version step.
                comm.sendTimeSync();
            }
        }

        @Override
        public void onRecordInvalid(ByteBufReader rxPacketBuffer) {
            logi("onRecordInvalid() No more unsent hours " + state);
            // When the device reports no more unsent hours, hour index 0 is requested instead. Its
            // reply arrives through onHourlyStatsResult with the state now FETCHING, so it is
            // saved like any other record.
            if (state == TordeVikV1Runnable.CONNECTION_STATE.BATTERY_UPDATED || state == TordeVikV1Runnable.CONNECTION_STATE.FETCHING) {
                logi("Request current hour");
                state = TordeVikV1Runnable.CONNECTION_STATE.FETCHING;
                comm.requestHourlyStats((short) 0);
            }
        }

        @Override
        public void onUtcTimeInvalid(int timeSeconds) {
        }

        @Override
        public void onQuarterHourInvalid(short quarterHourIndex) {
        }

        @Override
        public void onHourIndexInvalid(short hourIndex) {
        }

        // Exceptions are only logged here and in onPacketReceiveFailed; the state is left
        // unchanged and no further request is sent from these callbacks.
        @Override
        public void onException(Throwable e) {
            logi("onException()");
        }

        @Override
        public void onRebootResponse() {
            // Nothing to do here
        }

        @Override
        public void onPacketReceiveFailed(AcpPacketType type) {
            logi("onPacketReceiveFailed()");
        }

        @Override
        public void onSyncDoneResponse() {
        }

        @Override
        public void onBurnFailed(int fileCRC) {
            // nothing to do
        }

        @Override
        public void onSuccesfullyBurn() {
            // nothing to do
        }

        @Override
        public void onWriteSSIDSuccess() {
        }

        @Override
        public void onWriteWIFIPasswordSuccess() {
        }

        @Override
        public void onWIFIConnectionSuccess() {
        }

        @Override
        public void onWIFIConnectionFailed() {
        }

        @Override
        public String getMsg() {
            return null;
        }

    };


    /**
     * Session states that the listener callbacks check and advance.
     */
    private enum CONNECTION_STATE {
        START,
        CONNECTED,
        SERVICES_DISCOVERED,
        TIME_SYNCED,
        FIRMWARE_VERSION,
        FILE_OPENED,
        FIRMWARE_UPDATING,
        FIRMWARE_UPDATED,
        FILE_CLOSED,
        BATTERY_UPDATED,
        FETCHING,
        FETCHED;
    }

    /**
     * The argument is treated as milliseconds since the epoch and passed straight to Date. Output
     * is fixed to UTC, so log lines do not depend on the phone's time zone.
     */
    private String getHumanizedTimestamp(long timeMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss LLL d yyyy zzz");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(timeMillis));
    }

    /**
     * Stores one hourly record under the device's Bluetooth address. appendDeviceDataSQS is tried
     * first, and if it throws, saveDeviceDataSQS is tried with the same data; a second failure is
     * only logged, so no exception ever reaches the caller.
     */
    private void saveFile(BluetoothDevice device, HourlyData fileData) {
        String deviceName = device.getAddress();
        try {
            LocalData.get().appendDeviceDataSQS(deviceName, fileData);
            logi("saveFile()");
        } catch (Exception e) {
            logi("Error in saving file ***");
            logStackTrace(e);
            try {
                LocalData.get().saveDeviceDataSQS(deviceName, fileData);
            } catch (Exception exx) {
                exx.printStackTrace();
                logStackTrace(exx);
            }
            e.printStackTrace();
        }
    }

    private void logStackTrace(Exception e) {
        // The loggers are never assigned, so they may be null
        if (this.syncLogException != null) {
            this.syncLogException.call(this.device.getAddress(), e);
        }
    }

    /**
     * Logs only when a SyncLog is present, and prefixes every line with the device address.
     */
    private void logi(String msg) {
        if (this.syncLog != null) {
            this.syncLog.call(this.device.getAddress(), TAG, msg);
        }
    }
}
