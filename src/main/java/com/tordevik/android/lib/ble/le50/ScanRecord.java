package com.tordevik.android.lib.ble.le50;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The advertisement of a scanned device, as the raw bytes of onLeScan: a run of AD structures
 * [length][type][data], length counting the type byte and the data. The service UUID lists among
 * them are decoded; the bytes are kept as they came.
 */
public class ScanRecord
{
	private static final int	DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL		= 0x02;
	private static final int	DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE		= 0x03;
	private static final int	DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL		= 0x04;
	private static final int	DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE		= 0x05;
	private static final int	DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL		= 0x06;
	private static final int	DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE	= 0x07;

	// Bluetooth base UUID 00000000-0000-1000-8000-00805f9b34fb; 16- and 32-bit UUIDs fill its first 32 bits
	private static final long	BASE_UUID_MSB	= 0x0000000000001000L;
	private static final long	BASE_UUID_LSB	= 0x800000805f9b34fbL;

	private final List<ParcelUuid>	mServiceUuids;
	private final byte[]			mBytes;

	private ScanRecord(List<ParcelUuid> serviceUuids, byte[] bytes)
	{
		mServiceUuids = serviceUuids;
		mBytes = bytes;
	}

	/**
	 * @return the advertised service UUIDs, or null when the advertisement lists none
	 */
	public List<ParcelUuid> getServiceUuids()
	{
		return mServiceUuids;
	}

	/**
	 * @return the advertisement bytes, unchanged
	 */
	public byte[] getBytes()
	{
		return mBytes;
	}

	public static ScanRecord parseFromBytes(byte[] scanRecord)
	{
		if (scanRecord == null)
			return null;

		List<ParcelUuid> uuids = new ArrayList<ParcelUuid>();
		int pos = 0;
		while (pos < scanRecord.length)
		{
			int length = scanRecord[pos] & 0xff;
			// a zero length ends the advertisement (the rest is padding), as does a structure cut short
			if (length == 0 || pos + length >= scanRecord.length)
				break;

			int type = scanRecord[pos + 1] & 0xff;
			switch (type)
			{
				case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
				case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
					addUuids(uuids, scanRecord, pos + 2, length - 1, 2);
					break;
				case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
				case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
					addUuids(uuids, scanRecord, pos + 2, length - 1, 4);
					break;
				case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
				case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
					addUuids(uuids, scanRecord, pos + 2, length - 1, 16);
					break;
				default:
					break;
			}
			pos += length + 1;
		}

		return new ScanRecord(uuids.isEmpty() ? null : uuids, scanRecord);
	}

	private static void addUuids(List<ParcelUuid> uuids, byte[] data, int start, int length, int uuidSize)
	{
		for (int i = start; i + uuidSize <= start + length; i += uuidSize)
			uuids.add(new ParcelUuid(toUuid(data, i, uuidSize)));
	}

	// UUIDs are sent least significant byte first
	private static UUID toUuid(byte[] data, int offset, int size)
	{
		if (size == 16)
		{
			long msb = 0;
			long lsb = 0;
			for (int i = 15; i >= 8; i--)
				msb = (msb << 8) | (data[offset + i] & 0xff);
			for (int i = 7; i >= 0; i--)
				lsb = (lsb << 8) | (data[offset + i] & 0xff);
			return new UUID(msb, lsb);
		}

		long value = 0;
		for (int i = size - 1; i >= 0; i--)
			value = (value << 8) | (data[offset + i] & 0xff);
		return new UUID(BASE_UUID_MSB | (value << 32), BASE_UUID_LSB);
	}
}
