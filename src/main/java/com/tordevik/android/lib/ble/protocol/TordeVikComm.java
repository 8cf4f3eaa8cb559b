/*
 * Turns a BLE hardware link into a request and response protocol. The public request methods
 * encode a payload and pass it, with a packet type, to the hardware object's sendData. Replies
 * come back through the hardware listener's onIncomingPacket, which takes the waiting packet and
 * finds the LocalCallback registered for that response type. The callback checks the header and
 * calls a handle method, which parses the fields and reports to the Listener. Requests that need
 * to check a reply store their arguments in that callback's Bundle before sending. Shared state
 * covers the max MTU (set from the firmware version), the sync-running flag and the ping runnable
 * restarted by time-sync replies.
 */
package com.tordevik.android.lib.ble.protocol;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.tordevik.android.lib.ble.le50.ScanRecord;
import com.tordevik.android.lib.ble.le50.ScanResult;
import com.tordevik.android.lib.ble.model.HourlyData;
import com.tordevik.android.lib.ble.util.FileLog;
import com.tordevik.android.lib.ble.util.Strings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import tordevik.com.android.common.Constants;

public class TordeVikComm
{

	static final boolean						V				= true;
	static final String							TAG				= TordeVikComm.class.getSimpleName();
	public String								msg				= "";
	/**
	 * Maps each response packet type to one callback; addLocalCallback keeps the first one
	 * registered for a type and ignores any later one for the same type.
	 */
	private final HashMap<AcpPacketType, LocalCallback>	mLocalCallbacks	= new HashMap<AcpPacketType, LocalCallback>();
	private final Context			mContext;
	private Listener								mListener;
	private final TordeVikHardware					mHardware;
	/**
	 * Passes hardware events on to mListener without a null check, so a listener must be set
	 * before any connection event or packet arrives.
	 */
	private final TordeVikHardware.Listener			mHwListener		= new TordeVikHardware.Listener()
																	{


																		@Override
																		public void onGattConnected()
																		{
																			Log.v("FBApplication", "onGattConnected(): " + TordeVikComm.this.msg + " " + TordeVikComm.this.mListener.getMsg());
																			TordeVikComm.this.mListener.onGattConnected();

																		}

																		@Override
																		public void onGattDisconnected()
																		{
																			TordeVikComm.this.mListener.onGattDisconnected();

																		}

																		@Override
																		public void onServicesDiscovered()
																		{
																			Log.v("FBApplication", "onGattConnected(): " + TordeVikComm.this.msg + " " + TordeVikComm.this.mListener.getMsg());
																			Log.i("FBApplication", "onServicesDiscovered() TordeVikComm");
																			TordeVikComm.this.mListener.onServicesDiscovered();
																		}

																		@Override
																		public void onIncomingPacket(AcpPacketType packetType)
																		{
																			// The notification carries only the type, so the
																			// packet is fetched from the hardware queue and
																			// consumed before dispatch; it leaves the queue even
																			// when no callback exists for it.
																			ByteBuf waiting = mHardware.getFirstWaitingPacketFor(packetType);
																			if (waiting != null) {
																				mHardware.consumeWaitingPacket(waiting);
																				LocalCallback lcb = findLocalCallbackFor(packetType);
																				Log.v("BaseStationProgramming", "Hex dump for packet " + packetType);
																				if (lcb != null) {
																					if (V)
																						Log.v(TAG, "Hex dump for packet " + packetType);
																					if (V)
																						Log.v(TAG, ByteBuf.dumpHex(waiting));
																					lcb.process(waiting);
																				}
																				else {
																					Log.w(TAG, "No local callback found for " + packetType);
																				}
																				// Each time-sync reply restarts the ping cycle.
																				// Removing any pending ping first keeps a single one
																				// scheduled; the first runs after 1000 ms, and mPing
																				// then reposts itself every 20000 ms.
																				if (packetType == AcpPacketType.ACP_PKT_TSYNC_RESP)
																				{
																					mHandler.removeCallbacks(mPing);
																					mHandler.postDelayed(mPing, 1000);
																				}
																			}
																			else {
																				Log.w(TAG, "Got incoming packet notification, but no packet?");
																			}

																		}


																	};
	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper, so this object
	 * must be created on a thread that has one; mPing runs on that thread.
	 */
	private final Handler							mHandler		= new Handler();
	private ByteBuf mSyncData = null;

	private boolean mLogging = false;
	/**
	 * Starts at 248 and is lowered to 140 by handleFirmwareVersionResponse for two specific
	 * versions; openFirmwareFile compares its payload size against it.
	 */
	private int mMaxMtu = 248;

	public int getmMaxMtu() {
		return mMaxMtu;
	}

	/**
	 * Set by requestAccelLog to block a second start; cleared only when a valid not-yet-sent
	 * summary record arrives.
	 */
	private boolean								mSyncRunning	= false;
	/**
	 * Keeps reposting itself until disconnect removes it or a time-sync reply reschedules it.
	 */
	private final Runnable							mPing			= new Runnable()
																	{
																		@Override
																		public void run()
																		{
																			sendPing();
																			mHandler.postDelayed(this, 20000);
																		}
																	};

	public TordeVikComm(Context context, String msg)
	{
        this(context, null, msg);
    }

    /**
     * The listener may be null here, since the two-argument constructor passes null. initCallbacks
     * runs last, so each callback captures the listener given here; field initializers have
     * already run, so mHwListener exists when the hardware is built.
     */
    public TordeVikComm(Context context, Listener listener, String msg)
	{
		this.msg = msg;
        mContext = context.getApplicationContext();
        mListener = listener;
        mHardware = new TordeVikHardware(mContext, mHwListener);
        initCallbacks();
	}

	/**
	 * Checks the advertised service UUIDs in order. For the first recognised UUID whose raw record
	 * is long enough, it returns whether the byte at offset 25 or 26 maps to a pair request. A
	 * recognised UUID with too short a record does not end the loop, and a null record gives
	 * false.
	 */
	public static boolean isDeviceInPairingMode(ScanResult result) {

		ScanRecord record = result.getScanRecord();

		if (record != null) {

				List<ParcelUuid> uuids = record.getServiceUuids();
				byte[] data = record.getBytes();

				// the packet type byte sits at a different offset depending on the advertised service
				for (ParcelUuid uuid : uuids) {
					if (uuid.getUuid().toString().equals("6f66576f-6f66-576f-6b21-617274424669")) {

						// Length must exceed 25 so that index 25 exists; the other branch needs
						// more than 26 for the same reason.
						if (data != null && data.length > 25) {
							return AcpPacketType.from(data[25]) == AcpPacketType.ACP_PKT_PAIR_RQST;
						}

					} else if (uuid.getUuid().toString().equals("0000ffa0-0000-1000-8000-00805f9b34fb")) {

						if (data != null && data.length > 26) {
							return AcpPacketType.from(data[26]) == AcpPacketType.ACP_PKT_PAIR_RQST;
						}

					}
				}
		}

		return false;

	}

	/**
	 * Returns -1 for a null packet and -2 when the first byte is not the expected type's ordinal;
	 * otherwise it returns the second byte as the status. The check depends on enum ordinals
	 * matching the wire codes, so reordering AcpPacketType constants would break every match.
	 */
	static int checkResponse(ByteBuf response, AcpPacketType packetType)
	{
		int result;
		if (response == null) {
			if (V)
				Log.w(TAG, "error, response is null");
			result = -1;
		}
		else {
			ByteBufReader rdr = ByteBufReader.attachTo(response);
			int type = rdr.readByte();
			if (type != packetType.ordinal()) {
				result = -2;
			}
			else {
				result = rdr.readByte();
			}
		}
		return result;
	}

	private LocalCallback findLocalCallbackFor(AcpPacketType packetType)
	{
		return mLocalCallbacks.get(packetType);
	}

	/**
	 * Replaces the Bundle on the callback for the given response type and returns false if none is
	 * registered. Each type holds only one Bundle, so a second request sent before the first reply
	 * overwrites the value the handler will check.
	 */
	private boolean setCallbackArgs(AcpPacketType respPacketType, Bundle args)
	{
		LocalCallback cb = mLocalCallbacks.get(respPacketType);
		if (cb != null)
			cb.setArguments(args);
		return cb != null;
	}

	private void addLocalCallback(LocalCallback lcb)
	{
		if (lcb != null) {
			AcpPacketType t = lcb.mPacketType;
			if (mLocalCallbacks.get(t) == null)
				mLocalCallbacks.put(t, lcb);
		}
	}

	public void test()
	{
		mHardware.test();
	}

	/**
	 * Unlike setListener, this also tells the hardware object about the change.
	 */
	public TordeVikComm setBleServiceListener(Listener listener){
		this.mListener = listener;
		if (mHardware!=null){
			mHardware.setBleServiceListener();
		}
		return this;
	}

	public TordeVikComm setListener(Listener listener)
	{
		this.mListener = listener;
		return this;
	}

	public boolean connectTo(BluetoothDevice device)
	{
		return mHardware.connectTo(device);
	}

	public boolean connectTo(String address)
	{
		return mHardware.connectTo(address);
	}

	public boolean isLogging(){
		return mLogging;
	}

	public void setLogging(boolean l)
	{
		mLogging = l;
		mHardware.setLogging(l);
	}

	public boolean isSyncRunning()
	{
		return mSyncRunning;
	}

	public void disconnect()
	{
		if (mHardware != null)
			mHardware.disconnect();
		// Stops the ping cycle as well as the link, so no ping runs after a disconnect.
		mHandler.removeCallbacks(mPing);
	}

	public void shutdown()
	{
		if (mHardware != null)
			mHardware.shutdown();
	}

	public void sendTimeSync()
	{

		// The HTTP call runs on a new thread so the caller is not blocked. The server body must
		// parse as a decimal integer of seconds; any failure leaves the local value, e.g. 5000999
		// ms gives 5000. The finally block sends the request in every case, from this background
		// thread.
		Thread t = new Thread() {
			@Override
			public void run() {
				HttpClient Client = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(Constants.getBaseUrl() + "timestamp");
				int nowSeconds = (int) (System.currentTimeMillis() / 1000);

				try {

					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String response = Client.execute(httpget, responseHandler);

					Log.w(TAG, "server timestamp is " + response);

					nowSeconds = Integer.parseInt(response);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Client.getConnectionManager().shutdown();

					// falls back to the local clock when the server time is unavailable
					FileLog.getInstance().appendLog("Send time sync with timestamp " + nowSeconds);

					ByteBuf buf = new ByteBuf();
					buf.append(nowSeconds);

					// The hardware's packet id counter is reset just before this request is sent.
					mHardware.resetPacketId();
					mHardware.sendData(buf.toArray(), AcpPacketType.ACP_PKT_TSYNC_RQST);

				}


			}

		};

		t.start();


	}

	public void decrementPacketId()
	{
		mHardware.decrementPacketId();
	}

	/**
	 * Sent with an empty payload; the matching callback reads one level byte after the type and
	 * status header.
	 */
	public void requestBatteryLevel()
	{
		mHardware.sendData(new byte[0], AcpPacketType.ACP_PKT_SEND_BATTERY_RQST);
	}

	public void requestFirmwareVersion()
	{
		mHardware.sendData(new byte[0], AcpPacketType.ACP_PKT_FW_VER_RQST);
	}

	public void requestWriteSSID(String SSID)
	{
		byte[] SSIDBytes = endcodeString(SSID);
		mHardware.sendData(SSIDBytes, AcpPacketType.ACP_PKT_SEND_WR_SSID_RQST);
	}

	public void requestWifiPasswordWrite(String password)
	{
		byte[] passwordBytes = endcodeString(password);
		// An empty password would encode as a single length byte of 0; it is replaced by a payload
		// of zero bytes.
		if (password.equals(""))
		{
			passwordBytes = new byte[0];
		}
		mHardware.sendData(passwordBytes, AcpPacketType.ACP_PKT_SEND_WR_WIFI_PWD_RQST);
	}

    public void requestConnectWifi()
    {
		mHardware.sendData(new byte[0], AcpPacketType.ACP_PKT_SEND_WIFI_CONN_RQST);
    }

    public void openFirmwareFile(){

		String filename = "Amico2_Prod.bin";
		// The open flags are combined with bitwise OR into one value, sent below as a 16-bit
		// little-endian word.
		int flag = TordeVikCommConstants.FLAG_RD_WR | TordeVikCommConstants.FLAG_CREAT | TordeVikCommConstants.FLAG_TRUNC;

		byte[] fileNameBytes = endcodeString(filename);
		byte[] flagBytes = endcodeWord(flag);

		ByteBuf buff = new ByteBuf();
		buff.append(fileNameBytes);
		buff.append(flagBytes);
		// The payload is one length byte, the name bytes and two flag bytes; the 15-character name
		// gives 1 + 15 + 2 = 18 bytes, within either MTU value. The request is sent only when this
		// check passes.
		if (buff.toArray().length <= mMaxMtu)
		{
			Log.v(TAG,"less than single MaxMtu file");
			mHardware.sendData(buff.toArray(),AcpPacketType.ACP_PKT_FILE_OPEN_RQST);
		}
		else
		{
			Log.v(TAG,"greater than single MaxMtu file need to split");
		}
	}

	public void uploadFirmwareFile(byte[] firmwareBinary)
	{
		mHardware.sendData(firmwareBinary,AcpPacketType.ACP_PKT_FDATA_WR_RQST);
	}

	public void closeFirmwareFile()
	{
		mHardware.sendData(new byte[0],AcpPacketType.ACP_PKT_FILE_CLOSE_RQST);
	}

	public void burnFirmwareFile(String fileName, int crcCheck)
	{
		// The payload is the length-prefixed file name followed by the CRC as a word, so only its
		// low 16 bits are sent.
		ByteBuf buff = new ByteBuf();
		buff.append(endcodeString(fileName));
		buff.append(endcodeWord(crcCheck));
		mHardware.sendData(buff.toArray(),AcpPacketType.ACP_PKT_FW_UPGRADE_RQST);
	}

	// little-endian 16-bit value
	public static byte[] endcodeWord(int flag)
	{
		// For example, 0x1234 becomes {0x34, 0x12}; any bits above 16 are dropped.
		byte[] word = { (byte) flag, (byte) (flag >>> 8) };
		return word;
	}

	// one length byte followed by the string bytes
	public static byte[] endcodeString(String filename)
	{
		// Uses the platform default charset. The single length byte holds the count modulo 256,
		// e.g. 300 bytes gives a length byte of 44, so strings must stay within 255 bytes.
		byte[] strBytes = filename.getBytes();
		int len = strBytes.length;

		ByteBuf buf = new ByteBuf();
		buf.append((byte) len);
		buf.append(strBytes);

		return buf.toArray();
	}

	public void requestUnsentRecordBitmap()
	{
		mHardware.sendData(new byte[0], AcpPacketType.ACP_PKT_GET_HOUR_SUMMARY_BITMAP_RQST);
	}

	public void requestAccelLog()
	{
		// Guards against overlapping syncs; the flag is cleared in
		// handleHourlySummaryNotSentResponse.
		if (mSyncRunning) {
			Log.w(TAG, "Sync is already running, taking no action");
			return;
		}
		mSyncRunning = true;
		mSyncData = new ByteBuf();
		requestUnsentRecordBitmap();
	}

	public void sendStartAccelLog()
	{
		mHardware.sendData(new byte[0], AcpPacketType.ACP_PKT_START_ACCEL_LOG_RQST);
	}

	public void sendStopAccelLog()
	{
		mHardware.sendData(new byte[0], AcpPacketType.ACP_PKT_STOP_ACCEL_LOG_RQST);
	}

	public void sendRebootRequest(){
        mHardware.sendData(new byte[0], AcpPacketType.ACP_PKT_REBOOT_RQST);
    }

	public  void sendResetRequest(){
        mHardware.sendData(new byte[0], AcpPacketType.ACP_PKT_RESET_RQST);
    }

	public void sendSyncDone()
	{
		mHardware.sendData(new byte[0], AcpPacketType.ACP_PKT_FAN_SYNC_DONE_RQST);
	}

	public void sendPing()
	{
		if (mSyncRunning) {
		}
	}

	/**
	 * Stores the expected quarter hour before sending so the handler can compare it with the
	 * echoed index. Overload choice depends on the argument's static type: an int argument selects
	 * the UTC-time variant below.
	 */
	public void requestHourlyStats(short quarterHour)
	{
		Bundle b = new Bundle();
		b.putShort("quarterHour", quarterHour);
		setCallbackArgs(AcpPacketType.ACP_PKT_GET_HOUR_SUMMARY_RESP, b);

		ByteBuf bb = new ByteBuf();
		bb.append(quarterHour);
		mHardware.sendData(bb.toArray(), AcpPacketType.ACP_PKT_GET_HOUR_SUMMARY_RQST);
	}

	/**
	 * Stores utcTime for the by-time handler, which reports it back through onUtcTimeInvalid when
	 * the record is invalid.
	 */
	public void requestHourlyStats(int utcTime)
	{
		Bundle b = new Bundle();
		b.putInt("utcTime", utcTime);
		setCallbackArgs(AcpPacketType.ACP_PKT_GET_HOUR_SUMMARY_BY_TIME_RESP, b);

		ByteBuf bb = new ByteBuf();
		bb.append(utcTime);
		mHardware.sendData(bb.toArray(), AcpPacketType.ACP_PKT_GET_HOUR_SUMMARY_BY_TIME_RQST);
	}

	public void requestHourlySummariesNotYetSent()
	{
		mHardware.sendData(new byte[0], AcpPacketType.ACP_PKT_GET_HOUR_SUMMARY_NOT_SENT_RQST);
	}

	public void requestHourlySummaryCount()
	{
		mHardware.sendData(new byte[0], AcpPacketType.ACP_PKT_GET_NUM_HOUR_SUMMARIES_RQST);
	}

	private void handleReceivedSummaryBitmapResponse(ByteBufReader response)
	{
		Log.v(TAG, "Retrieved unsent message bitmap");
		ByteBuf buf = new ByteBuf();
		// Skips the two header bytes (type and status) checked in process, then copies at most 84
		// bitmap bytes, stopping early at the end of the packet.
		response.readBytes(2);
		for (int i = 0; i < 84; i++) {
			if (response.atEnd())
				break;
			byte bitmapByte = response.readByte();
			buf.append(bitmapByte);
		}

		// A first bitmap byte of 0 signals completion; otherwise the whole copied bitmap goes to
		// the listener.
		if (buf.toArray()[0] == 0)
			mListener.onUnsentBitmapResultComplete();
		else
			mListener.onUnsentBitmapResult(buf.toArray());
	}

	private void handleTimeSyncResponse(ByteBufReader response)
	{
		// A 3-byte reply is header plus status, and only a status of 1 is reported. A longer reply
		// skips three bytes and reads two 4-byte times and a flash-error byte; those values are
		// only logged, and success is reported whatever their content.
		if (response.size() == 3) {
			response.readBytes(2);
			int resp = response.readByte();
			if (resp == 1) {
				mListener.onTimeSyncResult(true);
			}

		}
		else {
			response.readBytes(3);
			long timestampReceived = response.readInt();
			long previousSetTime = response.readInt();
			byte writingFlashError = response.readByte();

			Log.v(TAG,"timestamp previous "+previousSetTime+" timestamp received "+timestampReceived+" Error flash reading "+writingFlashError);

			FileLog.getInstance().appendLog("previous set time was equal to: "+previousSetTime);
			FileLog.getInstance().appendLog("time sync return OK for timestamp: "+timestampReceived);
			FileLog.getInstance().appendLog("time sync Any Error writing Flash: "+writingFlashError);

			mListener.onTimeSyncResult(true);
		}

	}

	private void handleFirmwareVersionResponse(ByteBufReader response)
	{
		// Skips three bytes; the rest is decoded as the version string with the default charset.
		response.readBytes(3);
		byte[] rem = response.readRemainingBytes();
		if (V)
			Log.v(TAG, "rem=" + Strings.toHexString(rem));
		String version = new String(rem);
		if (V)
			Log.v(TAG, "version=" + version);

		// These two versions get the smaller MTU of 140, and every other version resets it to 248,
		// so a later version reply can raise it again.
		if( "0.6.0".equals(version) || "0.7.0".equals(version) )
		{
			mMaxMtu = 140;
		}
		else{
			mMaxMtu = 248;
		}
		mListener.onFirmwareVersionResult(version);
	}

	private void handleWriteWifiSSIDResponse(ByteBufReader response){
		response.readBytes(2);
		int resp = response.readByte();
		if(resp== 1)
		{
			mListener.onWriteSSIDSuccess();
		}
	}

	private void handleWriteWifiPasswordResponse(ByteBufReader response){
		response.readBytes(2);
		int resp = response.readByte();
		if(resp== 1)
		{
			mListener.onWriteWIFIPasswordSuccess();
		}
	}

	private void handleWifiConnectionResponse(ByteBufReader response){
		response.readBytes(2);
		int resp = response.readByte();
		if(resp== 1) {
			mListener.onWIFIConnectionSuccess();
		}
		else {
			mListener.onWIFIConnectionFailed();
		}
	}

	private void handleBatteryLevelResponse(ByteBufReader response)
	{
		response.readBytes(2);
		byte level = response.readByte();
		mListener.onBatteryLevelResult(level);
	}

	/**
	 * Layout after the header: valid byte, echoed index (short), a skipped short, four timestamp
	 * bytes, then MINUTES_PER_RECORD ints. A reply that is too short fails while reading and is
	 * reported through onException. Without stored arguments, the Bundle's default of 0 becomes
	 * the expected quarter hour.
	 */
	private void handleHourlySummaryResponse(ByteBufReader response, Bundle args)
	{
		try {
			short quarterHour = args.getShort("quarterHour");

			response.readBytes(2);

			byte valid = response.readByte();
			if (valid == 0) {

				Log.w(TAG, "Specified quarter hour not valid");
				mListener.onQuarterHourInvalid(quarterHour);
			}
			else {
				HourlyData hourly = new HourlyData();
				short rxHourIndex = response.readShort();
				if (rxHourIndex != quarterHour) {
					Log.w(TAG, "Wrong hour index returned");
					mListener.onHourIndexInvalid(rxHourIndex);
				}
				else {
					response.readShort();

					hourly.timestampBytes = response.readBytes(4);

					// The timestamp bytes are read little-endian, e.g. {0x10, 0x00, 0x00, 0x00}
					// gives 16.
					ByteBuffer buf = ByteBuffer.wrap(hourly.timestampBytes, 0, 4);
					buf.order( ByteOrder.LITTLE_ENDIAN );
					int utcTimestamp = buf.getInt();

					if (V)
						Log.v(TAG, "time stamp =" + utcTimestamp);
					for (int i = 0; i < TordeVikCommConstants.MINUTES_PER_RECORD; i++) {
						hourly.addActivity(response.readInt());
					}
					mListener.onHourlyStatsResult(hourly, true);
				}
			}
		}
		catch (Throwable ex) {
			Log.e(TAG, ex.getMessage(), ex);
			mListener.onException(ex);
		}
	}

	/**
	 * Same layout as the quarter-hour reply, but the echoed index is not compared and the
	 * timestamp stays as raw bytes.
	 */
	private void handleHourlySummaryByTimeResponse(ByteBufReader response, Bundle args)
	{
		try {
			int utcTime = args.getInt("utcTime");

			response.readBytes(2);

			byte valid = response.readByte();
			if (valid == 0) {

				mListener.onUtcTimeInvalid(utcTime);
			}
			else {
				HourlyData hourly = new HourlyData();
				response.readShort();

				response.readShort();

				hourly.timestampBytes = response.readBytes(4);

				if (V) {
					Log.v(TAG, "handleHourlySummaryByTimeResponse byteBuffResponse size = " + response.size());

				}

				for (int i = 0; i < TordeVikCommConstants.MINUTES_PER_RECORD; i++) {
					hourly.addActivity(response.readInt());
				}
				mListener.onHourlyStatsResult(hourly, true);
			}
		}
		catch (Throwable ex) {
			Log.e(TAG, ex.getMessage(), ex);
			mListener.onException(ex);
		}

	}

	/**
	 * When the valid byte is 0, the reader goes to the listener positioned just after that byte. A
	 * valid record ends the sync and is reported with explicitRequest false.
	 */
	private void handleHourlySummaryNotSentResponse(ByteBufReader response)
	{
		try {
			response.readByte();
			response.readByte();

			byte valid = response.readByte();
			if (valid == 0) {
				mListener.onRecordInvalid(response);
			}
			else {
				HourlyData hourly = new HourlyData();
				response.readShort();
				response.readShort();
				hourly.timestampBytes = response.readBytes(4);
				for (int i = 0; i < TordeVikCommConstants.MINUTES_PER_RECORD; i++) {
					hourly.addActivity(response.readInt());
				}
				mSyncRunning = false;
				mListener.onHourlyStatsResult(hourly, false);
			}
		}
		catch (Throwable ex) {
			Log.e(TAG, ex.getMessage(), ex);
			mListener.onException(ex);
		}
	}

	/**
	 * The count is a single short read right after the type and status header.
	 */
	private void handleNumHourSummariesResponse(ByteBufReader response)
	{
		response.readBytes(2);
		short count = response.readShort();
		mListener.onHourlySummaryCountResult(count);
	}

	private void handleSyncDoneResponse(ByteBufReader response){
        mListener.onSyncDoneResponse();
    }

    private void handleRebootResponse(ByteBufReader response){
        mListener.onRebootResponse();
    }

    private void handleResetResponse(ByteBufReader response){
        mListener.onResetResponse();
    }

	private void handleStartAccelLogResponse(ByteBufReader response)
	{
		mListener.onStartAccelLogResponse();
	}
	private void handleStopAccelLogResponse(ByteBufReader response)
	{
		mListener.onStopAccelLogResponse();
	}


	/**
	 * Only a status of 1 reaches the listener; 0 and any other value are just logged.
	 */
	private void handleFileOpenResponse(ByteBufReader response)
	{
		response.readByte();
		response.readByte();

		byte valid = response.readByte();
		if (valid == 0) {
			Log.w(TAG, "Not successful in opening the file");
		} else if ( valid == 1 ){
			Log.v(TAG,"Successfully opened the file");
			mListener.onFileOpenedSuccess();
		}
		else {
			Log.v(TAG, "Don't know what to do??");
		}
	}

	private void handleFileUploadResponse(ByteBufReader response){
        response.readByte();
        response.readByte();

        byte valid = response.readByte();
        if(valid == 0)
        {
			Log.w(TAG,"Not successfull in sending this block of fileData");
		}
        else
		{
			// The byte widens to an int; shifting left then unsigned-right by 24 keeps its low 8
			// bits, so byte -16 (0xF0) logs as 240. Any nonzero value counts as a successful
			// block.
			Log.v(TAG,"Succesfully uploaded a block of size "+(valid << 24 >>> 24));
			mListener.onFilePartUploaded();
        }
	}

	/**
	 * Here 2 means closed; 0 and 1 are only logged, and only status 2 notifies the listener.
	 */
	private void handleFileCloseResponse(ByteBufReader response){
		response.readByte();
		response.readByte();

		byte valid = response.readByte();
		if (valid == 0) {
			Log.w(TAG, "File not opened ");
		}
		else if ( valid == 1)
		{
			Log.w(TAG,"Fail to close the File");
		}
		else if ( valid == 2){
			Log.w(TAG,"Succesfully closed the file");
			mListener.onFileClosed();
		}
	}

	/**
	 * Only 1 is success; 0 and every other value go to onBurnFailed with the raw code.
	 */
	private void handleFirmwareBurnResponse(ByteBufReader response){
		response.readByte();
		response.readByte();

		byte valid = response.readByte();
		if(valid == 0){
			Log.v(TAG,"Crc check has failed");
			mListener.onBurnFailed(valid);
		}
		else if ( valid == 1) {
			Log.v(TAG, "Crc check has matched and ready to burn");
			mListener.onSuccesfullyBurn();
		}
		else{
			Log.v(TAG," ???");
			mListener.onBurnFailed(valid);
		}
	}


	/**
	 * Registers one handler per response type. Each callback captures mListener as it was during
	 * construction, but the handle methods use the current outer mListener.
	 */
	private void initCallbacks()
	{
		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_TSYNC_RESP, mListener)
		{
			@Override
			void match(ByteBufReader response)
			{
				handleTimeSyncResponse(response);
			}
		});
		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_SEND_BATTERY_RESP, mListener)
		{
			@Override
			void match(ByteBufReader response)
			{
				handleBatteryLevelResponse(response);
			}
		});
		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_FW_VER_RESP, mListener)
		{
			@Override
			void match(ByteBufReader response)
			{
				handleFirmwareVersionResponse(response);
			}
		});
		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_SEND_WR_SSID_RESP, mListener)
		{
			@Override
			void match(ByteBufReader response)
			{
				handleWriteWifiSSIDResponse(response);
			}
		});
		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_SEND_WR_WIFI_PWD_RESP, mListener)
		{
			@Override
			void match(ByteBufReader response)
			{
				handleWriteWifiPasswordResponse(response);
			}
		});
		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_SEND_WIFI_CONN_RESP, mListener)
		{
			@Override
			void match(ByteBufReader response)
			{
				handleWifiConnectionResponse(response);
			}
		});
		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_GET_HOUR_SUMMARY_RESP, mListener)
		{
			@Override
			void match(ByteBufReader response)
			{
				handleHourlySummaryResponse(response, getArguments());
			}
		});
		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_GET_HOUR_SUMMARY_BY_TIME_RESP, mListener)
		{
			@Override
			void match(ByteBufReader response)
			{
				handleHourlySummaryByTimeResponse(response, getArguments());
			}
		});
		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_GET_HOUR_SUMMARY_NOT_SENT_RESP, mListener)
		{
			@Override
			void match(ByteBufReader response)
			{
				handleHourlySummaryNotSentResponse(response);
			}
		});

		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_GET_NUM_HOUR_SUMMARIES_RESP, mListener)
		{
			@Override
			void match(ByteBufReader response)
			{
				handleNumHourSummariesResponse(response);
			}
		});
		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_GET_HOUR_SUMMARY_BITMAP_RESP, mListener)
		{
			@Override
			void match(ByteBufReader response)
			{
				handleReceivedSummaryBitmapResponse(response);
			}
		});
		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_FAN_SYNC_DONE_RESP, mListener)
		{
			@Override
			void match(ByteBufReader response)
			{
				handleSyncDoneResponse(response);
			}
		});

        addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_REBOOT_RESP, mListener) {
            @Override
            void match(ByteBufReader response) {
                handleRebootResponse(response);
            }
        });

        addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_RESET_RESP, mListener) {
            @Override
            void match(ByteBufReader response) {
                handleResetResponse(response);
            }
        });

		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_START_ACCEL_LOG_RESP, mListener)
		{
			@Override
			void match(ByteBufReader response)
			{
				handleStartAccelLogResponse(response);
			}
		});

		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_STOP_ACCEL_LOG_RESP, mListener)
		{
			@Override
			void match(ByteBufReader response)
			{
				handleStopAccelLogResponse(response);
			}
		});



		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_FILE_OPEN_RESP,mListener)
		{
            @Override
            void match(ByteBufReader response){
				handleFileOpenResponse(response);
			}
		});

        addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_FDATA_WR_RESP,mListener)
        {
            @Override
            void match(ByteBufReader response) {
                handleFileUploadResponse(response);
            }
        });

		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_FILE_CLOSE_RESP,mListener)
		{
			@Override
			void match(ByteBufReader response) {
				handleFileCloseResponse(response);
			}
		});

		addLocalCallback(new LocalCallback(AcpPacketType.ACP_PKT_FW_UPGRADE_RESP,mListener)
		{
			@Override
			void match(ByteBufReader response){
				handleFirmwareBurnResponse(response);
			}
		});

	}

	/**
	 * Non-static so that match can call the outer handle methods and process can fall back to the
	 * outer listener.
	 */
	abstract class LocalCallback
	{
		final AcpPacketType								mPacketType;
		final Listener									mListener;
		private Bundle									mArgs;

		LocalCallback(AcpPacketType type, Listener listener)
		{
			this.mPacketType = type;
			this.mListener = listener;
		}

		void setArguments(Bundle args)
		{
			this.mArgs = args;
		}

		/**
		 * Lazily creates an empty Bundle so handlers never get null; lookups on it return defaults
		 * such as 0.
		 */
		Bundle getArguments()
		{
			if (mArgs == null)
				mArgs = new Bundle();
			return mArgs;
		}

		/**
		 * A failed header check (-1 or -2) goes to the captured listener, or to the current outer
		 * one if none was captured. Otherwise a new reader is attached, and each handler skips the
		 * type and status bytes itself.
		 */
		void process(ByteBuf response)
		{
			int check = checkResponse(response, mPacketType);
			if ((check == -1) || (check == -2)) {
				Listener listener = mListener != null ? mListener : TordeVikComm.this.mListener;
				if (listener != null)
					listener.onPacketReceiveFailed(mPacketType);
			}
			else {
				ByteBufReader r = ByteBufReader.attachTo(response);

				match(r);
			}
		}

		abstract void match(ByteBufReader bb);
	}

	/**
	 * onHourlyStatsResult gets explicitRequest true for the by-index and by-time replies and false
	 * for the not-yet-sent reply.
	 */
	public interface Listener
	{

		public void onGattConnected();

		public void onGattDisconnected();

		public void onServicesDiscovered();

		public void onException(Throwable ex);

		public void onPacketReceiveFailed(AcpPacketType packetType);

		public void onBatteryLevelResult(byte level);

		public void onFirmwareVersionResult(String version);

		public void onWriteSSIDSuccess();

		public void onWriteWIFIPasswordSuccess();

		public void onWIFIConnectionSuccess();

		public void onWIFIConnectionFailed();

		public void onTimeSyncResult(boolean success);

		public void onHourlyStatsResult(HourlyData hourly, boolean explicitRequest);

		public void onHourIndexInvalid(short hourIndex);

		public void onQuarterHourInvalid(short quarterHour);

		public void onUtcTimeInvalid(int utcTime);

		public void onHourlySummaryCountResult(short count);

		public void onRecordInvalid(ByteBufReader response);

		public void onUnsentBitmapResult(byte[] bitmapValues);

        public void onSyncDoneResponse();

        /**
         * Read only for log lines in the connection callbacks.
         */
        public String getMsg();

        public void onResetResponse();

        public void onRebootResponse();

		public void onFileOpenedSuccess();

		public void onFilePartUploaded();

		public void onFileClosed();

		public void onSuccesfullyBurn();

		public void onBurnFailed(int code);

		public void onUnsentBitmapResultComplete();

		public void onStartAccelLogResponse();

		public void onStopAccelLogResponse();

	}

}
