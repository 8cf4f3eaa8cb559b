/*
 * Supplies an implementation of the TordeVikComm listener in which every void callback does
 * nothing and getMsg returns null. A caller can pass an instance where a listener is required, or
 * subclass it and override only the events it needs.
 */
package com.tordevik.android.lib.ble.protocol;

import com.tordevik.android.lib.ble.model.HourlyData;

/**
 * Events that reach an instance of this class are dropped. Battery, firmware, hourly, bitmap,
 * file-transfer, burn and WIFI results are all lost unless a subclass overrides the matching
 * method.
 */
public class DefaultTordeVikCommListener implements TordeVikComm.Listener {


    @Override
    public void onException(Throwable ex) {
        
    }

    @Override
    public void onPacketReceiveFailed(AcpPacketType packetType) {

    }

    @Override
    public void onTimeSyncResult(boolean success) {

    }

    @Override
    public void onBatteryLevelResult(byte batteryLevel) {
        
    }

    @Override
    public void onFirmwareVersionResult(String version) {

    }

    @Override
    public void onQuarterHourInvalid(short inQuarterHour) {

    }

    @Override
    public void onHourIndexInvalid(short rxHourIndex) {

    }

    @Override
    public void onUtcTimeInvalid(int utcTime) {

    }

    @Override
    public void onHourlySummaryCountResult(short count) {

    }

    @Override
    public void onHourlyStatsResult(HourlyData data, boolean isLastCall) {

    }

    @Override
    public void onRecordInvalid(ByteBufReader response) {

    }

    @Override
    public void onUnsentBitmapResult(byte[] byteBankBitmap) {

    }

    @Override
    public void onUnsentBitmapResultComplete() {

    }

    @Override
    public void onSyncDoneResponse() {

    }

    @Override
    public void onGattConnected() {

    }

    @Override
    public void onRebootResponse() {

    }

    @Override
    public void onResetResponse() {

    }

    @Override
    public void onStartAccelLogResponse() {

    }

    @Override
    public void onStopAccelLogResponse() {

    }

    @Override
    public void onFileOpenedSuccess() {

    }

    @Override
    public void onFilePartUploaded() {

    }

    @Override
    public void onFileClosed() {

    }

    @Override
    public void onSuccesfullyBurn() {

    }

    /**
     * The failure code is discarded here, so an override is the only place it can be read.
     */
    @Override
    public void onBurnFailed(int code) {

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


    /**
     * Returns null instead of a message, so any caller that uses the result has to handle null.
     */
    @Override
    public String getMsg() {
        return null;
    }

    @Override
    public void onGattDisconnected() {

    }

    @Override
    public void onServicesDiscovered() {

    }
}
