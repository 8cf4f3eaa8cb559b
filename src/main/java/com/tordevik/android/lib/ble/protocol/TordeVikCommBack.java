/*
 * Turns app requests into request packets for a BLE device and turns its response packets into
 * Listener callbacks. Outgoing calls encode a payload and pass it, with a request packet type, to
 * a TordeVikHardwareBack. When the hardware layer signals an incoming packet, mHwListener takes
 * the first queued packet of that type. The LocalCallback registered for that type in
 * mLocalCallbacks then checks the type and status bytes, and a handle method parses the rest.
 * Hourly-summary queries store their query value as Bundle arguments on the matching response
 * callback before sending. Shared state holds the MTU learned from the firmware version, whether
 * an accelerometer-log sync is running, and a self-repeating ping restarted after each time-sync
 * response.
 */
package com.tordevik.android.lib.ble.protocol;

import static com.tordevik.android.lib.ble.protocol.AcpPacketType.*;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.tordevik.android.lib.ble.le50.ScanRecord;
import com.tordevik.android.lib.ble.le50.ScanResult;
import com.tordevik.android.lib.ble.model.HourlyData;
import com.tordevik.android.lib.ble.util.Logger;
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

/**
 * Each instance owns one hardware layer and one callback table. It must be constructed on a thread
 * with a Looper, because the no-argument Handler is created during field initialisation.
 */
public class TordeVikCommBack {
	public static final String BASE_URL = "http://app.petsync.example";
	/**
	 * When true, extra verbose logs are written, including a hex dump of every packet handed to a
	 * callback.
	 */
	static final boolean V = true;
	static final String TAG = TordeVikCommBack.class.getSimpleName();
	
	/**
	 * Label given to the constructor; it only appears in connection log lines.
	 */
	public String msg = "";
	
	/**
	 * Services are checked in advertised order. The first recognised UUID whose raw advertisement
	 * bytes are long enough decides the result and stops the loop. A recognised service with a
	 * too-short record lets later UUIDs still be tried. Returns false when there is no scan record
	 * or no match.
	 */
	public static boolean isDeviceInPairingMode(ScanResult aResult)
	{
		boolean deviceInPairingMode = false;
		final ScanRecord lRec = aResult.getScanRecord();
		
		if (lRec != null) {
			final List<ParcelUuid> lUuids = lRec.getServiceUuids();
			final byte[] bArray = lRec.getBytes();
			
			// The packet type byte sits at a different advertisement offset for each service
			for (ParcelUuid u : lUuids) {
				if (u.getUuid().toString().equals("6f66576f-6f66-576f-6b21-617274424669")) {
					if (bArray != null && bArray.length > 25) {
						// The raw byte is mapped to a packet type; pairing mode means that type is
						// the pair request.
						deviceInPairingMode = AcpPacketType.from(bArray[25]) == ACP_PKT_PAIR_RQST;
						break;
					}
				}
				else if (u.getUuid().toString().equals("0000ffa0-0000-1000-8000-00805f9b34fb")
						&& bArray != null && bArray.length > 26) {
					deviceInPairingMode = AcpPacketType.from(bArray[26]) == ACP_PKT_PAIR_RQST;
					break;
				}
			}
		}
		
		return deviceInPairingMode;
	}

	/**
	 * Receives every result decoded by the handle methods, which call the current mListener
	 * directly, so a listener must be set before responses arrive.
	 */
	public interface Listener {
		
		String getMsg();
		
		void onGattConnected();

		void onGattDisconnected();

		void onException(Throwable e);

		void onServicesDiscovered();

		void onPacketReceiveFailed(AcpPacketType type);

		void onTimeSyncResult(boolean success);

		void onBatteryLevelResult(byte batteryStatus);

		void onFirmwareVersionResult(String version);
		
		void onWriteSSIDSuccess();
		
		void onWriteWIFIPasswordSuccess();
		
		void onWIFIConnectionSuccess();

		/**
		 * jsonNeeded is true for replies to explicit hourly queries and false for the not-yet-sent
		 * record that ends a sync.
		 */
		void onHourlyStatsResult(HourlyData hourly, boolean jsonNeeded);

		void onUnsentBitmapResult(byte[] bm);
		
		void onUnsentBitmapResultComplete();

		void onHourIndexInvalid(short hourIndex);

		void onQuarterHourInvalid(short quarterHour);

		void onUtcTimeInvalid(int utcTime);

		/**
		 * Receives the reader already positioned after the validity byte, so the rest of the
		 * packet is still unread.
		 */
		void onRecordInvalid(ByteBufReader response);
		
		void onHourlySummaryCountResult(short count);
		
		void onSyncDoneResponse();
		
		void onRebootResponse();
		
		void onResetResponse();
		
		void onStartAccelLogResponse();
		
		void onStopAccelLogResponse();
		
		void onFileOpenedSuccess();
		
		void onFilePartUploaded();
		
		void onFileClosed();
		
		void onSuccessfullyBurn();
		
		void onBurnFailed(int code);
		
	}

	private static final String HTTP_TIMESTAMP_SERVER = "https://app.petsync.example/timestamp";

	private final Context mContext;
	private final TordeVikHardwareBack mHardware;

	private Listener mListener;
	/**
	 * One handler per response packet type, filled once by initCallbacks; the first registration
	 * for a type wins.
	 */
	private final HashMap<AcpPacketType, LocalCallback> mLocalCallbacks = new HashMap<AcpPacketType, LocalCallback>();
	/**
	 * Forwards GATT events to the Listener unchanged, while packet notifications go through the
	 * callback table.
	 */
	private final TordeVikHardwareBack.Listener mHwListener = new TordeVikHardwareBack.Listener() {

		@Override
		public void onGattConnected() {
			if (V)
				Log.v(TAG, "onGattConnected(): " + msg + " " + mListener.getMsg());
			mListener.onGattConnected();
		}

		@Override
		public void onGattDisconnected() {
			mListener.onGattDisconnected();
		}

		@Override
		public void onServicesDiscovered() {
			if (V)
				Log.v(TAG, "onGattConnected(): " + msg + " " + mListener.getMsg());
			Log.i(TAG, "onServicesDiscovered() TordeVikComm");
			mListener.onServicesDiscovered();
		}

		@Override
		public void onIncomingPacket(AcpPacketType noticeType) {
			
			Logger.getInstance().appendLog("onIncomingPacket() ->" + noticeType);
			
			ByteBuf packetData = null;

			// The packet is consumed from the hardware queue before its handler runs, and each
			// notification handles at most one queued packet of that type.
			if ((packetData = mHardware.getFirstWaitingPacketFor(noticeType)) != null) {
				mHardware.consumeWaitingPacket(packetData);

				LocalCallback lcb = findLocalCallbackFor(noticeType);
				Log.v(TAG, "Hex dump for packet " + noticeType);

				if (lcb != null) {
					Log.v(TAG, "Hex dump for packet " + noticeType);
					if (V)
						Log.v(TAG, ByteBuf.dumpHex(packetData));
					lcb.process(packetData);
				} else
					Log.w(TAG, "No local callback found for " + noticeType);
				// Every time-sync response restarts the ping chain. Removing pending posts first
				// keeps a single chain, which runs one second later and then every 20 seconds.
				if (noticeType == ACP_PKT_TSYNC_RESP){
					mHandler.removeCallbacks(mPing);
					mHandler.postDelayed(mPing, 1000);
				}
			} else
				Log.w(TAG, "Got incoming packet notification, but no packet?");
		}
	};

	/**
	 * Bound to the Looper of the constructing thread; ping posts run there.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * A fresh buffer is created each time requestAccelLog starts a sync.
	 */
	private ByteBuf mSyncData = null;
	private boolean mLogging = false;
	/**
	 * Largest payload openFirmwareFile will send in one request. It starts at 248 and is reset by
	 * each firmware version response.
	 */
	private int mMaxMtu = 248; 
	/**
	 * Set by requestAccelLog and cleared only when a valid not-yet-sent hourly record arrives;
	 * while it is set, further requestAccelLog calls are ignored.
	 */
	private boolean mSyncRunning = false;
	
	/**
	 * Handler bound to one response packet type: process validates the header, and match parses
	 * the body.
	 */
	abstract class LocalCallback {

		private Bundle mArgs;
		
		final AcpPacketType mPacketType;
		/**
		 * Listener captured at registration. It is null when the object was built without one;
		 * failures then fall back to the outer listener current at that moment.
		 */
		final Listener mListener;

		LocalCallback(AcpPacketType packetType, Listener listener) {
			mPacketType = packetType;
			mListener = listener;
		}

		void setArguments(Bundle args) {
			mArgs = args;
		}

		/**
		 * Creates an empty Bundle on first use, so handlers reading unset keys get Bundle's zero
		 * defaults rather than a null Bundle.
		 */
		Bundle getArguments() {
			if (mArgs == null) {
				mArgs = new Bundle();
			}
			return mArgs;
		}
		
		/**
		 * checkResponse reads the type and status bytes on its own reader, and match gets a new
		 * reader attached from the start. That is why every handler skips the two header bytes
		 * itself. Status values other than -1 and -2 are passed on to match.
		 */
		void process(ByteBuf response) {
			
			int status = checkResponse(response, mPacketType);
			
			// -1: no response, -2: response for another packet type
			if (status == -1 || status == -2) {
				Listener listener = mListener != null ? mListener : TordeVikCommBack.this.mListener; 
						
				if (listener != null) {
					listener.onPacketReceiveFailed(mPacketType);
				}
				return;
			}

			ByteBufReader r = ByteBufReader.attachTo(response);

			match(r);
		}

		abstract void match(ByteBufReader response);
	}
	
	/**
	 * Returns -1 for a null packet and -2 when the first byte is not the ordinal of checkType.
	 * Otherwise it returns the second byte sign-extended, so a header of {type, 0x01} gives 1. The
	 * wire byte must equal the constant's position in AcpPacketType.
	 */
	static int checkResponse(ByteBuf response, AcpPacketType checkType) {
		byte packetType;
		byte retStatus;
		
		if (response == null) {
			Log.w(TAG, "error, response is null");
			retStatus = -1;
		}
		else {
			ByteBufReader rdr = ByteBufReader.attachTo(response);
			packetType = rdr.readByte();

			if (packetType != checkType.ordinal()) {
				retStatus = -2;
			}
			else {
				retStatus = rdr.readByte();
			}			
		}
		
		return retStatus;
	}

	private LocalCallback findLocalCallbackFor(AcpPacketType type) {
		return mLocalCallbacks.get(type);
	}

	/**
	 * Attaches request context to the response handler before the request goes out, and the Bundle
	 * stays until the next call replaces it. Returns false when no handler is registered for the
	 * type.
	 */
	private boolean setCallbackArgs(AcpPacketType respPacketType, Bundle args) {
		LocalCallback cb = mLocalCallbacks.get(respPacketType);
		if (cb != null)
			cb.setArguments(args);
		return cb != null;
	}

	/**
	 * Null callbacks are ignored, and so is any callback for a type that is already registered.
	 */
	private void addLocalCallback(LocalCallback lcb) {
		if (lcb != null) {
			AcpPacketType t = lcb.mPacketType;
			if (mLocalCallbacks.get(t) == null)
				mLocalCallbacks.put(t, lcb);
		}
	}

	public int getmMaxMtu() {
		return mMaxMtu;
	}

	/**
	 * Callbacks registered here capture a null listener, so setListener must be called before any
	 * response arrives.
	 */
	public TordeVikCommBack(Context context, String msg) {
		this(context, null, msg);
	}

	/**
	 * Keeps the application context so this object does not hold the caller's component.
	 * initCallbacks runs after mListener is set, because each callback captures the listener
	 * present at that moment.
	 */
	public TordeVikCommBack(Context context, Listener listener, String msg) {
		this.msg = msg;
		mContext = context.getApplicationContext();
		mListener = listener;
		mHardware = new TordeVikHardwareBack(mContext, mHwListener);
		initCallbacks();
	}

	/**
	 * Replaces only the outer listener; callbacks already built keep the listener they captured.
	 */
	public TordeVikCommBack setListener(Listener listener) {
		mListener = listener;
		return this;
	}
	
	public TordeVikCommBack setBleServiceListener(Listener listener) {
			mListener = listener;
			if(mHardware != null)
				mHardware.setBleServiceListener();
		return this;
	}
	

	public boolean connectTo(BluetoothDevice device) {
		return mHardware.connectTo(device);
	}

	public boolean isLogging() {
		return mLogging;
	}

	public void setLogging(boolean l) {
		mLogging = l;
		mHardware.setLogging(l);
	}

	public boolean isSyncRunning() { return mSyncRunning; }
	
	/**
	 * Also cancels the ping chain; shutdown does not touch it.
	 */
	public void disconnect() {
		if (mHardware != null)
			mHardware.disconnect();
		mHandler.removeCallbacks(mPing);
	}

	public void shutdown() {
		if (mHardware != null)
			mHardware.shutdown();
	}

	public void test() {
		mHardware.test();
	}
	
	/**
	 * Runs on a new thread because the HTTP request blocks. The device clock in whole seconds is
	 * the fallback, and the server body replaces it only if the request succeeds and parses as an
	 * int. For example, a body of 12345 is sent as is, while a timeout keeps the local value. The
	 * finally block always sends, so the device gets a time sync even when the server cannot be
	 * reached.
	 */
	public void sendTimeSync() {
		Thread t = new Thread() {

			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
		        HttpGet httpget = new HttpGet(HTTP_TIMESTAMP_SERVER);
		        
		        int nowSeconds = (int) (System.currentTimeMillis() / 1000L);
		        try {
		            ResponseHandler<String> responseHandler = new BasicResponseHandler();
		            String response = client.execute(httpget, responseHandler);
		            Log.w(TAG, "server timestamp is " + response);
		            nowSeconds = Integer.parseInt(response);
		        } catch (Exception e) {
		            e.printStackTrace();
		        } finally {
		        	client.getConnectionManager().shutdown();
		        	Logger.getInstance().appendLog("Send time sync with timestamp " + nowSeconds);
		        	ByteBuf buf = new ByteBuf();
		    		buf.append(nowSeconds);
		    		mHardware.resetPacketId();
		    		mHardware.sendData(buf.toArray(), ACP_PKT_TSYNC_RQST);
		        }
			}

		};

		t.start();
	}
	public void decrementPacketId(){
		mHardware.decrementPacketId();
	}
	public void requestBatteryLevel() {
		mHardware.sendData(new byte[0], ACP_PKT_SEND_BATTERY_RQST);
	}

	public void requestFirmwareVersion() {
		mHardware.sendData(new byte[0], ACP_PKT_FW_VER_RQST);
	}
	
	/**
	 * The payload is a one-byte length followed by the SSID bytes, built by endcodeString.
	 */
	public void requestWriteSSID(String SSID) {
		byte[] SSIDBytes = endcodeString(SSID);
		mHardware.sendData(SSIDBytes, ACP_PKT_SEND_WR_SSID_RQST);
	}
	/**
	 * An empty password is sent as a zero-length payload instead of the single length byte {0}
	 * that endcodeString gives. A null password throws in endcodeString before the check runs.
	 */
	public void requestWifiPasswordWrite(String password) {
		byte[] passwordBytes = endcodeString(password);
		if (password.equals(""))
			passwordBytes = new byte[] {};

		mHardware.sendData(passwordBytes, ACP_PKT_SEND_WR_WIFI_PWD_RQST);
	}

	public void requestConnectWifi() {
		mHardware.sendData(new byte[0], ACP_PKT_SEND_WIFI_CONN_RQST);
	}

	/**
	 * The payload is the length-prefixed file name followed by the flag as two little-endian
	 * bytes. The request is sent only when the whole payload fits within mMaxMtu, which depends on
	 * a firmware version response having arrived.
	 */
	public void openFirmwareFile(){
		String filename = "Amico2_Prod.bin";
		int flag = 0x602;
		byte[] fileNameBytes = endcodeString(filename);
		byte[] flagBytes = endcodeWord(flag);
		ByteBuf buff = new ByteBuf();
		buff.append(fileNameBytes);
		buff.append(flagBytes);
		if(buff.toArray().length<=mMaxMtu){
			Log.v(TAG, "less than single MaxMtu file");
			mHardware.sendData(buff.toArray(), ACP_PKT_FILE_OPEN_RQST);
		}else{
			Log.v(TAG, "greater than single MaxMtu file need to split");
		}
	}
	
	/**
	 * Sends the array as one request with no size check against mMaxMtu, so chunking is left to
	 * the caller.
	 */
	public void uploadFirmwareFile(byte[] firmwareBinary){
		mHardware.sendData(firmwareBinary, ACP_PKT_FDATA_WR_RQST);
	}
	
	public void closeFirmwareFile(){
		mHardware.sendData(new byte[0], ACP_PKT_FILE_CLOSE_RQST);
	}
	
	/**
	 * The payload is the length-prefixed file name followed by the low 16 bits of crcCheck, low
	 * byte first.
	 */
	public void burnFirmwareFile(String fileName,int crcCheck){
		ByteBuf buff = new ByteBuf();
		buff.append(endcodeString(fileName));
		buff.append(endcodeWord(crcCheck));
		mHardware.sendData(buff.toArray(), ACP_PKT_FW_UPGRADE_RQST);
	}
	
	/**
	 * Little-endian 16-bit encoding in which higher bits are dropped; for example, 0x12345 gives
	 * {0x45, 0x23}.
	 */
	public static byte[] endcodeWord(int flag){
		return new byte[]{(byte) flag, (byte) (flag>>>8)};
	}
	
	/**
	 * The prefix counts encoded bytes, not characters, using the platform default charset; "abc"
	 * gives {3, 'a', 'b', 'c'}. The prefix is a single byte, so a 300-byte name is announced as
	 * 44.
	 */
	public static byte[] endcodeString(String filename) {
		byte[] strBytes = filename.getBytes();
		int len = strBytes.length;
		ByteBuf buf = new ByteBuf();
		buf.append((byte)len);
		buf.append(strBytes);
		return buf.toArray();
	}

	public void requestUnsentRecordBitmap() {
		mHardware.sendData(new byte[0], ACP_PKT_GET_HOUR_SUMMARY_BITMAP_RQST);
	}

	/**
	 * Starts a sync with a new mSyncData buffer and a bitmap request. Calls made while
	 * mSyncRunning is set are ignored until a valid not-yet-sent record clears it.
	 */
	public void requestAccelLog() {
		if (mSyncRunning) {
			Log.w(TAG, "Sync is already running, taking no action");
			return;
		}
		
		mSyncRunning = true;
		mSyncData = new ByteBuf();
		requestUnsentRecordBitmap();
	}
	
	public void sendStartAccelLog() {
		mHardware.sendData(new byte[0], ACP_PKT_START_ACCEL_LOG_RQST);
	}
	
	public void sendStopAccelLog() {
		mHardware.sendData(new byte[0], ACP_PKT_STOP_ACCEL_LOG_RQST);
	}

	public void sendRebootRequest() {
		mHardware.sendData(new byte[0], ACP_PKT_REBOOT_RQST);
	}
	
	public void sendResetRequest() {
		mHardware.sendData(new byte[0], ACP_PKT_RESET_RQST);
	}
	
	public void sendSyncDone() {
		mHardware.sendData(new byte[0], ACP_PKT_FAN_SYNC_DONE_RQST);
	}
	
	/**
	 * Calls sendPing and reposts itself every 20 seconds until disconnect or the next time-sync
	 * response removes it.
	 */
	private final Runnable mPing = new Runnable() {

		@Override
		public void run() {
			sendPing();
			
			mHandler.postDelayed(this, 20000);
		}
	};
	public void sendPing() {
		if (mSyncRunning) {
		}
	}
	/**
	 * The overload is chosen by argument type: an int literal selects the UTC-time version, so
	 * quarter-hour indexes must be passed as short. The index is stored on the response callback
	 * so the handler can compare it with the echoed index.
	 */
	public void requestHourlyStats(short quarterHour) {
		Bundle b = new Bundle();
		b.putShort("quarterHour", quarterHour);
		setCallbackArgs(AcpPacketType.ACP_PKT_GET_HOUR_SUMMARY_RESP, b);
		ByteBuf bb = new ByteBuf();
		bb.append(quarterHour);
		mHardware.sendData(bb.toArray(), ACP_PKT_GET_HOUR_SUMMARY_RQST);
	}
	

	/**
	 * utcTime is stored so the handler can report which time had no summary.
	 */
	public void requestHourlyStats(int utcTime) {
		Bundle b = new Bundle();
		b.putInt("utcTime", utcTime);
		setCallbackArgs(AcpPacketType.ACP_PKT_GET_HOUR_SUMMARY_BY_TIME_RESP, b);
		ByteBuf bb = new ByteBuf();
		bb.append(utcTime);
		mHardware.sendData(bb.toArray(), ACP_PKT_GET_HOUR_SUMMARY_BY_TIME_RQST);
	}
	

	public void requestHourlySummariesNotYetSent() {
		mHardware.sendData(new byte[0], ACP_PKT_GET_HOUR_SUMMARY_NOT_SENT_RQST);
	}
	

	public void requestHourlySummaryCount() {
		mHardware.sendData(new byte[0], ACP_PKT_GET_NUM_HOUR_SUMMARIES_RQST);
	}
	
	/**
	 * Skips type and status, then copies at most 84 bitmap bytes, stopping early at the end of the
	 * packet. A first byte of zero is reported as completion; anything else passes the copied
	 * bytes on.
	 */
	private void handleReceivedSummaryBitmapResponse(ByteBufReader response) {
		Log.v(TAG, "Retrieved unsent message bitmap");
		
		ByteBuf buf = new ByteBuf();
		response.readBytes(2);
        for (int i = 0; i < 84; i++) {
	        if (response.atEnd()) {
	        	break;
	        }
	        
	        byte bitmapByte = response.readByte();
			buf.append(bitmapByte);
        }
        
        if (buf.toArray()[0] == 0) {
        	mListener.onUnsentBitmapResultComplete();
        } else {
        	mListener.onUnsentBitmapResult(buf.toArray());
        }
	}
	/**
	 * A 3-byte reply carries only a result byte, and success is reported only when that byte
	 * equals 1; otherwise nothing is reported. Longer replies skip three bytes, read the received
	 * timestamp, the previously set time and a flash error byte, and always report success.
	 */
	private void handleTimeSyncResponse(ByteBufReader response) {
		if(response.size() == 3){
			response.readBytes(2);
	        int resp = response.readByte();
	        if (resp == 1) {
	        	mListener.onTimeSyncResult(true);
	        }
		}else{
			response.readBytes(3);
	         long timestampReceived = (long)response.readInt();
	         long previousSetTime = (long)response.readInt();
	         byte writingFlashError = response.readByte();
	         Log.v(TAG, "timestamp previous " +  previousSetTime + " timestamp received " + timestampReceived + " Error flash reading " + writingFlashError);
	         
	         Logger.getInstance().appendLog("previous set time was equal to: " + previousSetTime);
	         Logger.getInstance().appendLog("time sync return OK for timestamp: " + timestampReceived);
	         Logger.getInstance().appendLog("time sync Any Error writing Flash: " + writingFlashError);
	         mListener.onTimeSyncResult(true);
		}
	}

	/**
	 * Skips three header bytes and decodes the rest as the version string with the platform
	 * default charset. The version also sets mMaxMtu: exactly "0.6.0" or "0.7.0" gives 140, and
	 * any other string gives 248.
	 */
	private void handleFirmwareVersionResponse(ByteBufReader response) {
        response.readBytes(3);
		byte[] rem = response.readRemainingBytes();
        Log.v(TAG,"rem=" + Strings.toHexString(rem));
        String version = new String(rem);
		Log.v(TAG,"version=" + version);
		if("0.6.0".equals(version)||"0.7.0".equals(version)){
			mMaxMtu =  140;
		}else{
			mMaxMtu =  248;
		}
		mListener.onFirmwareVersionResult(version);
	}
	
	/**
	 * Like the other Wi-Fi handlers, only a result byte of 1 produces a callback, and other values
	 * are silent.
	 */
	private void handleWriteWifiSSIDResponse(ByteBufReader response) {
		response.readBytes(2);
    	int success = response.readByte();
    	if (success==1){
    		mListener.onWriteSSIDSuccess();
    	}
	}
	

	private void handleWriteWifiPasswordResponse(ByteBufReader response) {
		response.readBytes(2);
    	int success = response.readByte();
    	if (success==1){
    		mListener.onWriteWIFIPasswordSuccess();
    	}
	}
	
	private void handleWifiConnectionResponse(ByteBufReader response) {
		response.readBytes(2);
    	int success = response.readByte();
    	if (success==1){
    		mListener.onWIFIConnectionSuccess();
    	}
	}

	/**
	 * The battery byte is passed on as read, so values above 127 arrive negative.
	 */
	private void handleBatteryLevelResponse(ByteBufReader response) {
		response.readBytes(2);
		byte batteryStatus = response.readByte();
		mListener.onBatteryLevelResult(batteryStatus);
	}
	
	/**
	 * After type and status, the expected layout is a validity byte, the echoed quarter-hour
	 * index, a skipped 2-byte field, a 4-byte little-endian timestamp and 60 four-byte activity
	 * values. A read past the end, or any other throwable, goes to onException instead of escaping
	 * the callback.
	 */
	private void handleHourlySummaryResponse(ByteBufReader response,
			Bundle args) {
		try {
			short quarterHour = args.getShort("quarterHour");
	        response.readBytes(2);
			
			//Byte number 3 states whether or not a summary exists for a given hour
	        byte valid = response.readByte();
			
	        if (valid == 0) {
	    		Log.w(TAG, "Specified quarter hour not valid");
	    		mListener.onQuarterHourInvalid(quarterHour);
	    	} else {
	    		HourlyData hourly = new HourlyData();
	    		
				short rxHourIndex = response.readShort();
				// A mismatched index is reported and the body is not parsed.
				if (rxHourIndex != quarterHour) {
					Log.w(TAG, "Wrong hour index returned");
					mListener.onHourIndexInvalid(rxHourIndex);
				} else {
					response.readShort();
					hourly.timestampBytes = response.readBytes(4);
					
					//Convert these bytes into an integer
					ByteBuffer buf = ByteBuffer.wrap(hourly.timestampBytes, 0, 4);
				    buf.order(ByteOrder.LITTLE_ENDIAN);
					int utcTimestamp = buf.getInt();	
					Log.v(TAG, "time stamp =" + utcTimestamp);
					
					// 60 values of 4 bytes each, 240 bytes in all.
					for (int i = 0; i < 60; i++) {
						int axisAccelData = response.readInt();
						hourly.addActivity(axisAccelData);
					}
					
					mListener.onHourlyStatsResult(hourly, true);
				}
	    	}
		} catch (Throwable ex) {
			Log.e(TAG, ex.getMessage(), ex);
			mListener.onException(ex);
		}
	}

	/**
	 * Same layout as the quarter-hour reply, but the echoed index is skipped unchecked and the
	 * timestamp is kept only as raw bytes.
	 */
	private void handleHourlySummaryByTimeResponse(ByteBufReader response,
			Bundle args) {
		try {
			int utcTime = args.getInt("utcTime");
	        response.readBytes(2);
	        
	        int valid = response.readByte();
			
	        if (valid == 0) {
	    		mListener.onUtcTimeInvalid(utcTime);
	    	} else {
	    		HourlyData hourly = new HourlyData();
				
				response.readShort();
				response.readShort();
				hourly.timestampBytes = response.readBytes(4);
				
				Log.v(TAG, "handleHourlySummaryByTimeResponse byteBuffResponse size = " + response.size());
				
				for (int i = 0; i < 60; i++) {
					int axisAccelData = response.readInt();
						
					hourly.addActivity(axisAccelData);
				}
				mListener.onHourlyStatsResult(hourly, true);
	    	}
		} catch (Throwable ex) {
			Log.e(TAG, ex.getMessage(), ex);
			mListener.onException(ex);
		}
	}
		
	
	/**
	 * A validity byte of zero hands the reader, now past three bytes, to onRecordInvalid. A valid
	 * record ends the sync by clearing mSyncRunning and is reported with jsonNeeded false.
	 */
	private void handleHourlySummaryNotSentResponse(ByteBufReader response) {
		try {
    		response.readByte();
    		response.readByte();
			
			//Byte number 3 states whether or not a summary exists for a given hour
	        byte valid = response.readByte();
			
	        if (valid == 0) {
	    		mListener.onRecordInvalid(response);
	    	} else {
	    		HourlyData hourly = new HourlyData();
	    				
				response.readShort();
				
				response.readShort();
				
				hourly.timestampBytes = response.readBytes(4);
				
				for (int i = 0; i < 60; i++ ) {
					int axisAccelData = response.readInt();
					hourly.addActivity(axisAccelData);
				}
				
				mSyncRunning = false;
				mListener.onHourlyStatsResult(hourly, false);
	    	}
		} catch (Throwable ex) {
			Log.e(TAG, ex.getMessage(), ex);
			mListener.onException(ex);
		}
	}

	
	/**
	 * The count follows the two header bytes and is read as a short in ByteBufReader's byte order.
	 */
	private void handleNumHourSummariesResponse(ByteBufReader response) {
		response.readBytes(2);
		short count = response.readShort();
		mListener.onHourlySummaryCountResult(count);
	}
	
	/**
	 * This handler and the four after it ignore the body; reaching them means checkResponse
	 * matched the packet type.
	 */
	private void handleSyncDoneResponse(ByteBufReader response) {
		mListener.onSyncDoneResponse();
	}
	
	private void handleRebootResponse(ByteBufReader response) {
		mListener.onRebootResponse();
	}
	
	private void handleResetResponse(ByteBufReader response) {
		mListener.onResetResponse();
	}
	
	private void handleStartAccelLogResponse(ByteBufReader response) {
		mListener.onStartAccelLogResponse();
	}
	
	private void handleStopAccelLogResponse(ByteBufReader response) {
		mListener.onStopAccelLogResponse();
	}
	
	/**
	 * Result byte 1 reports success; 0 and any other value are only logged.
	 */
	private void handleFileOpenResponse(ByteBufReader response){
		response.readByte();
		response.readByte();
        byte valid = response.readByte();
        if(valid == 0){
        	Log.w(TAG, "Not successful in opening the file");
        }else if(valid == 1 ){
        	Log.v(TAG,"Successfully opened the file");
        	mListener.onFileOpenedSuccess();
        }else{
        	Log.v(TAG,"Don't know what to do??");
        }
	}
	
	/**
	 * Any nonzero result counts as success, and the log shows it as unsigned. For example, byte
	 * 0xF0 is sign-extended to 0xFFFFFFF0, shifted left 24 to 0xF0000000, then shifted right 24
	 * unsigned to 240.
	 */
	private void handleFileUploadResponse(ByteBufReader response){
		response.readByte();
		response.readByte();
        byte valid = response.readByte();
        if(valid==0){
        	Log.w(TAG,"Not successfull in sending this block of fileData");
        }else{
            Log.v(TAG,"Succesfully uploaded a block of size " + ((valid <<24)>>>24));        
            mListener.onFilePartUploaded();
        }
	}
	
	/**
	 * Only result 2 means the file is closed; 0, 1 and any other value produce no callback.
	 */
	private void handleFileCloseResponse(ByteBufReader response){
		response.readByte();
		response.readByte();
		byte valid = response.readByte();
		if(valid==0){
			Log.w(TAG,"File not opened ");
		}
		else if (valid==1){
			Log.w(TAG,"Fail to close the File");
		}
		else if(valid==2){
			Log.w(TAG,"Succesfully closed the file");
			mListener.onFileClosed();
		}
	}
	
	/**
	 * Result 1 reports success. Every other value goes to onBurnFailed with the code sign-extended
	 * to int, so 0xFE arrives as -2.
	 */
	private void handleFirmwareBurnResponse(ByteBufReader response){
		response.readByte();
		response.readByte();
		byte valid = response.readByte();
		
		if(valid==0){
			Log.v(TAG,"Crc check has failed");
			mListener.onBurnFailed(valid);
		}
		else if(valid==1){
			Log.v(TAG,"Crc check has matched and ready to burn");
			mListener.onSuccessfullyBurn();
		}
		else{
			Log.v(TAG," ???");
			mListener.onBurnFailed(valid);
		}
	}
	
	/**
	 * Registers one handler per response type. Each one captures mListener as it was when the
	 * constructor ran, and the argument-carrying handlers read the Bundle set by the matching
	 * request method.
	 */
	private void initCallbacks() {
		
		addLocalCallback(new LocalCallback(ACP_PKT_TSYNC_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleTimeSyncResponse(response);
			}
		});

		addLocalCallback(new LocalCallback(ACP_PKT_SEND_BATTERY_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleBatteryLevelResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_FW_VER_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleFirmwareVersionResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_SEND_WR_SSID_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleWriteWifiSSIDResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_SEND_WR_WIFI_PWD_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleWriteWifiPasswordResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_SEND_WIFI_CONN_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleWifiConnectionResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_GET_HOUR_SUMMARY_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleHourlySummaryResponse(response, getArguments());
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_GET_HOUR_SUMMARY_BY_TIME_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleHourlySummaryByTimeResponse(response, getArguments());
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_GET_HOUR_SUMMARY_NOT_SENT_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleHourlySummaryNotSentResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_GET_NUM_HOUR_SUMMARIES_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleNumHourSummariesResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_GET_HOUR_SUMMARY_BITMAP_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleReceivedSummaryBitmapResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_FAN_SYNC_DONE_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleSyncDoneResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_REBOOT_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleRebootResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_RESET_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleResetResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_START_ACCEL_LOG_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleStartAccelLogResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_STOP_ACCEL_LOG_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleStopAccelLogResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_FILE_OPEN_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleFileOpenResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_FDATA_WR_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleFileUploadResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_FILE_CLOSE_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleFileCloseResponse(response);
			}
		});
		
		addLocalCallback(new LocalCallback(ACP_PKT_FW_UPGRADE_RESP, mListener) {
			@Override
			void match(ByteBufReader response) {
				handleFirmwareBurnResponse(response);
			}
		});
	}
}
