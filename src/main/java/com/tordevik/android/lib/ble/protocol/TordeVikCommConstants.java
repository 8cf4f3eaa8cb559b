package com.tordevik.android.lib.ble.protocol;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;

import java.util.UUID;

public class TordeVikCommConstants {

	public static final int
			BT_ADDR_SIZE = 6,
			FW_FILE_SIZE = 131072,
			APPLE_ADDR_SIZE = 16,
			APPLE_ADV_PKT_SIZE = 28;

	public static final int
			ACP_DEVQ_SIZE = 5,
			ACP_SERVICE_UUID = 0xffa0,
			ACP_DATA_PORT_UUID = 0xffa3,
			ADP_PKT_SIZE = 18,
			ADP_PKTS_PER_MSG_V0_7_0 = (ADP_PKT_SIZE - 2)/2,
			ADP_PKTS_PER_MSG = 14,
			ADP_TOTAL_PKT_SIZE = ADP_PKT_SIZE * ADP_PKTS_PER_MSG,

	SYNC_SM_TIMEOUT = 5,
			MINUTES_PER_RECORD = 60,


			ACP_DEFAULT_REST_THRESHOLD = 100,
			ACP_DEFAULT_PLAY_THRESHOLD = 500;


	public static final String
			ACP_SERVICE_UUID_128   = "46697442-6172-6B21-576F-6F66576F6F66",
			ACP_SERVICE_UUID_16    = "FFA0",
			ACP_DATA_PORT_UUID_128 = "46697442-6173-6B21-576F-6F66576F6F66",
			ACP_DATA_PORT_UUID_16  = "FFA3";



	public final static UUID
			UUID_TORDEVIK_SERVICE = UUID.fromString(ACP_SERVICE_UUID_128),
			UUID_TORDEVIK_SERVICE_16BIT = UUID.fromString("0000" + ACP_SERVICE_UUID_16 + "-0000-1000-8000-00805f9b34fb"),
			UUID_TORDEVIK_CHARACTERISTIC = UUID.fromString(ACP_DATA_PORT_UUID_128),
			UUID_TORDEVIK_CHARACTERISTIC_16BIT = UUID.fromString("0000" + ACP_DATA_PORT_UUID_16 + "-0000-1000-8000-00805f9b34fb"),
			UUID_TORDEVIK_V2_SERVICE = UUID.fromString(TordeVikDevice.TORDEVIK_2_SERVICE_ID);


	/** Opens an existing file for reading. */
	public static final int FLAG_READ_ONLY = 0;
	/**
	 * Opens an existing file for writing.
	 * May be combined with other flags.
	 */
	public static final int FLAG_WRITE_ONLY = 1;
	/** Opens an existing file for reading and writing. */
	public static final int FLAG_RD_WR = 2;
	public static final int FLAG_ACCMODE = 3; // 11 binary - Used to select Access mode bits.
	/**
	 * Creates the file if it does not exist.
	 * May be combined with read and/or write mode.
	 */
	public static final int FLAG_CREAT = 0x200;
    /** Truncates the file to 0 size after opening. */
    public static final int FLAG_TRUNC = 0x400;
	/**
	 * Fails to open if the file already exists. If used with FLAG_CREAT
	 * causes file create to fail if the file already exists. If used without
	 * FLAG_CREAT, causes file open to fail if the file already exists.
	 **/
	public static final int FLAG_EXCL = 0x800;
}
