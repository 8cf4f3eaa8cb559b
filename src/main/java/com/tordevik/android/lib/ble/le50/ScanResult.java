package com.tordevik.android.lib.ble.le50;

import android.bluetooth.BluetoothDevice;

/**
 * One scanned device with its advertisement record and signal strength.
 */
public class ScanResult
{
	private final BluetoothDevice	mDevice;
	private final ScanRecord		mScanRecord;
	private final int				mRssi;
	private final long				mTimestampNanos;

	/**
	 * @param timestampNanos when the device was seen, in SystemClock.elapsedRealtimeNanos() time
	 */
	public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi, long timestampNanos)
	{
		mDevice = device;
		mScanRecord = scanRecord;
		mRssi = rssi;
		mTimestampNanos = timestampNanos;
	}

	public BluetoothDevice getDevice()
	{
		return mDevice;
	}

	public ScanRecord getScanRecord()
	{
		return mScanRecord;
	}

	public int getRssi()
	{
		return mRssi;
	}
}
