/*
 * Keeps connection, supervisor and transmitter state for a framed device protocol, and builds its
 * login, keepalive and data frames. sendRemoteData stores one payload in mOutputBuffer and calls
 * connect. checkDataToSend wraps that payload in a header and an end sync byte, then hands it to
 * sendData. sendData accepts a frame only when the connection is CONNECTED and the supervisor is
 * IDLE; it then advances the frame counter and moves the supervisor to WAIT_RESPONSE.
 * handleProtocol is the periodic step that sends buffered data or a keepalive. receiveData
 * validates answers, and onCurrentOpSuccess/onCurrentOpFailed report the outcome of a data command
 * to the Listener.
 */
package com.tordevik.android.lib.ble.protocol;

import android.os.SystemClock;
import android.util.Log;

import com.tordevik.android.lib.common.symbol.TordeVikConstants;

import java.io.File;

/**
 * protocols for writing data to remote device
 */

public class TordeVikCommProtocol {


	static final String TAG = TordeVikCommProtocol.class.getSimpleName();
	/**
	 * Verbose logging through logv happens only when TordeVikConstants.DEBUG is true.
	 */
	private static final boolean LOGV = TordeVikConstants.DEBUG;

	private static void logv(final String txt)
	{
		if (LOGV) {
			Log.v(TAG, txt);
		}
	}

	/**
	 * receiveData requires TORDEVIK_CMD_ANSWER in the command field of an answer header. The other
	 * values are written into outgoing headers and into mPendingCommand.
	 */
	public static final int
			TORDEVIK_CMD_AUTH = 1,
			TORDEVIK_CMD_DATA = 2,
			TORDEVIK_CMD_KEEPALIVE = 3,
			TORDEVIK_CMD_ANSWER = 0x80,
			TORDEVIK_CMD_NONE = 0;

	/**
	 * sendRemoteData rejects payloads longer than TORDEVIK_DATA_MAX_SIZE. setBluetoothId accepts
	 * only ids that encode to exactly TORDEVIK_PROT_BLUETOOTH_ID_SIZE bytes.
	 */
	public static final int
			TORDEVIK_DATA_MAX_SIZE = 8052,
			TORDEVIK_PROT_PASSWORD_SIZE = 8,
			TORDEVIK_PROT_BLUETOOTH_ID_SIZE = 6;

	/**
	 * handleProtocol compares the keepalive timeout directly with a difference of
	 * SystemClock.elapsedRealtime() values, and those values are in milliseconds.
	 */
	public static final float
			TORDEVIK_PROT_KEEPALIVE_TIMEOUT = 60.0f,
			TORDEVIK_PROT_WD_TIMEOUT = 10.0f;

	/**
	 * TORDEVIK_SYNC2 is -86 because it is compared against a signed byte value. The same bit
	 * pattern read as unsigned would be 170, and receiveData would reject it.
	 */
	public static final int
			TORDEVIK_ANS_OK = 0,
			TORDEVIK_ANS_ERR_AUTH = 1,
			TORDEVIK_ANS_ERR_DATA = 2,
			TORDEVIK_SYNC1 = 0x55,
			TORDEVIK_SYNC2 = -86;

	// Supervisor task state
	public static enum SupState {
		TORDEVIK_PROT_ST_IDLE,
		TORDEVIK_PROT_ST_WRITING_DATA,
		TORDEVIK_PROT_ST_WAIT_RESPONSE,
		TORDEVIK_PROT_ST_DISCONNECTED
	};

	// Transmitter task state
	public static enum TxState {
		WAIT_DATA,
		SEND_DATA,
		WAIT_DONE
	};

	// Connect task state
	public static enum ConnectState {
		CONNECTED,
		CONNECTING,
		NOT_CONNECTED
	};

	/**
	 * handleProtocol forces this to DISCONNECTED whenever the connection is not CONNECTED.
	 * checkDataToSend sets it to IDLE just before it calls sendData.
	 */
	private SupState mSupState = SupState.TORDEVIK_PROT_ST_DISCONNECTED;
	private TxState mTxState = TxState.WAIT_DONE;
	private final File mFilesPath = TordeVikConstants.ACCEL_LOG_DIR;
	private ConnectState mConnectState = ConnectState.NOT_CONNECTED;
	/**
	 * Records the command most recently framed, so the success and failure handlers know whether
	 * to notify the Listener. Only onCurrentOpSuccess clears it.
	 */
	private byte mPendingCommand = 0;
	private long mTxOffset;
	private String mFilename;
	private long mKeepAliveDateTime;
	/**
	 * Holds one int per byte of the id string. setBluetoothId fills it, and sendLogin sends it.
	 */
	private final int[] mBluetoothId = new int[TORDEVIK_PROT_BLUETOOTH_ID_SIZE];
	private String mBluetoothIdString;
	private final int[] mPassword = new int[TORDEVIK_PROT_PASSWORD_SIZE];
	/**
	 * Being a byte, the counter wraps from 127 to -128. FrameHeader.toBytes keeps only its low 8
	 * bits.
	 */
	private byte mFrameCounter = 0;
	/** gets flushed when txState is set to WAIT_DATA */
	private ByteBuf mOutputBuffer = new ByteBuf();
	private ByteBuf mTxBuffer;
	private Listener mListener;
	/**
	 * Notified only when the pending command is TORDEVIK_CMD_DATA.
	 */
	public interface Listener {
		void onProtocolDataTransferFailed();
		void onProtocolDataTransferSuccess();
	}
	public TordeVikCommProtocol()
	{
		mConnectState = ConnectState.NOT_CONNECTED;
		mPendingCommand = TORDEVIK_CMD_NONE;

		mTxState = TxState.WAIT_DATA;
		mPassword[0] = 0x00; mPassword[1] = 0x00;
		mPassword[2] = 0x00; mPassword[3] = 0x00; mPassword[4] = 0x00;
		mPassword[5] = 0x00; mPassword[6] = 0x00; mPassword[7] = 0x00;
	}

	/** builds a time sync buffer from the current time; the buffer is not sent */
	public void sendTimeSync()
	{
		long time = System.currentTimeMillis();

		ByteBuf buf = new ByteBuf();
		// The (int) cast keeps only the low 32 bits of the millisecond clock before the value is
		// passed to ByteBuf.unsign.
		buf.append(ByteBuf.unsign((int) time));
	}
	public void setListener(Listener l) { mListener = l; }
	/** sets the bluetooth id used for login */
	public void setBluetoothId(String btid)
	{
		// The byte count uses the platform default charset. A 6-character ASCII id passes, but
		// non-ASCII characters can encode to more bytes and the call silently returns.
		if ( btid.getBytes().length != TORDEVIK_PROT_BLUETOOTH_ID_SIZE ) {
			return;
		}
		// already set, do nothing
		if ( !btid.equals(mBluetoothIdString) ) {
			// kill connection and restart
			disconnect();
			// reset abandons previous tx when bluetooth id changes
			mTxState = TxState.WAIT_DATA;
			// clear any previous packet(s),
			// better to lose some entries on 1st connect
			// than duplicate entries for rest of operation
			mOutputBuffer.clear();
		}
		// The id is re-stored and its bytes copied on every valid call, even when it has not
		// changed.
		mBluetoothIdString = btid;

		byte[] buffer = mBluetoothIdString.getBytes();
		for (int i = 0; i < TORDEVIK_PROT_BLUETOOTH_ID_SIZE; i++) {
			// Bytes above 0x7F become negative ints here. LoginFrame casts them back to byte, so
			// the value on the wire does not change.
			mBluetoothId[i] = buffer[i];
		}
	}

	public void dogUpdate()
	{
	}

	public boolean isConnected() { return mConnectState == ConnectState.CONNECTED; }
	public boolean isConnectedOrConnecting() { return mConnectState != ConnectState.NOT_CONNECTED; }

	public void connect()
	{
		// Does nothing while already connecting or connected, or when no data is buffered.
		// Otherwise it only changes the state to CONNECTING.
		if (this.isConnectedOrConnecting()
		|| mOutputBuffer.isEmpty()) {
			return;
		}
		mConnectState = ConnectState.CONNECTING;
		logv("Connecting");
	}
	public void disconnect()
	{
		logv("Disconnecting");
		if (mConnectState == ConnectState.NOT_CONNECTED) {
			return;
		}
	}

	public boolean receiveData(final AnswerFrame answer)
	{
		// The timestamp is taken before validation, so even a malformed answer postpones the next
		// keepalive.
		mKeepAliveDateTime = SystemClock.elapsedRealtime();
		if ( answer.header.start != TORDEVIK_SYNC1 || answer.end != TORDEVIK_SYNC2 ) {
			Log.w(TAG, "Answer header start/end incorrect");
			return false;
		}
		if ( answer.header.cmd != TORDEVIK_CMD_ANSWER ) {
			Log.w(TAG, "Answer command mismatch");
			return false;
		}
		// Returns true only for an ANSWER frame with both sync bytes correct and code OK.
		if ( answer.code != TORDEVIK_ANS_OK ) {
			Log.w(TAG, "Answer code not OK");
			return false;
		}
		return true;

	}
	/** marks a frame as sent when connected and idle */
	public boolean sendData(final byte[] dataToSend)
	{
		if ( !this.isConnected() ) {
			logv("No connection, not sending data");
			return false;
		}
		else if ( mSupState != SupState.TORDEVIK_PROT_ST_IDLE ) {
			logv("Connection busy, not sending data");
			return false;
		}

		// Incremented only for accepted frames, so the next header built from mFrameCounter
		// carries the new value.
		++mFrameCounter;

		mKeepAliveDateTime = SystemClock.elapsedRealtime();
		// handleProtocol never leaves WAIT_RESPONSE, so no further frame is sent until something
		// sets IDLE again.
		mSupState = SupState.TORDEVIK_PROT_ST_WAIT_RESPONSE;
		return true;
	}
	/** sends the buffered output data, if there is any */
	public boolean checkDataToSend()
	{
		if ( mOutputBuffer.isEmpty() ) {
			return false;
		}

		ByteBuf buf = new ByteBuf();
		// The size field is the payload length, written as a short. The largest accepted payload,
		// 8052, fits in that range.
		FrameHeader hdr = new FrameHeader(TORDEVIK_SYNC1, mFrameCounter, TORDEVIK_CMD_DATA, mOutputBuffer.size());
		buf.append(hdr.toBytes());
		buf.append(mOutputBuffer);
		buf.append((byte) TORDEVIK_SYNC2);
		mSupState = SupState.TORDEVIK_PROT_ST_IDLE;
		mPendingCommand = TORDEVIK_CMD_DATA;
		boolean sentData = this.sendData(buf.toArray());

		if (sentData) {
			// flush
			mOutputBuffer.clear();
		}

		return sentData;
	}


	public void sendLogin()
	{
		// The size of 14 is 6 id bytes plus 8 password bytes. The id argument of 0 is replaced
		// with the current counter on the next line.
		FrameHeader hdr = new FrameHeader(TORDEVIK_SYNC1, 0, TORDEVIK_CMD_AUTH, 14);
		hdr.frame_id = mFrameCounter;

		// transform frame to byte buffer
		LoginFrame frame = new LoginFrame();
		frame.header = hdr;
		frame.bluetoothId = mBluetoothId;
		frame.password = mPassword;
		frame.end = TORDEVIK_SYNC2;

		// The result of sendData is ignored, so mPendingCommand becomes AUTH even when the frame
		// is refused.
		mPendingCommand = TORDEVIK_CMD_AUTH;

		logv("Protocol: send login info");

		this.sendData(frame.toBytes());
	}

	public void sendKeepAlive()
	{
		KeepAliveFrame frame = new KeepAliveFrame();
		// A size of 0 means the frame is just the header followed by the end sync byte.
		frame.header = new FrameHeader(TORDEVIK_SYNC1, mFrameCounter, TORDEVIK_CMD_KEEPALIVE, 0);
		frame.end = TORDEVIK_SYNC2;

		mPendingCommand = TORDEVIK_CMD_KEEPALIVE;

		logv("Protocol: send keepalive");

		this.sendData(frame.toBytes());
	}
	public boolean isBufferEmpty()
	{
		return mOutputBuffer.isEmpty();
	}
	/**
	 * Only one payload can be buffered at a time. The method returns true once the data is stored,
	 * even if it could not be sent immediately.
	 */
	public boolean sendRemoteData(final byte[] data)
	{
		if (data == null) return false;
		
		if ( data.length > TORDEVIK_DATA_MAX_SIZE ) {
			logv("Data is too large: " + data.length);
			return false;
		}
		// A second call made while data is still buffered returns false but still prompts connect.
		if ( !mOutputBuffer.isEmpty() ) {
			logv("Pending transfer in progress");
			connect();
			return false;
		}
		mOutputBuffer = new ByteBuf();
		mOutputBuffer.append(data);

		this.connect();

		if (mSupState == SupState.TORDEVIK_PROT_ST_IDLE) {
			logv("Try to send immediately");
			if (!this.checkDataToSend()) {
				Log.w(TAG, "checkDataToSend() failed");
			}
		}
		return true;
	}
	public void truncateFile()
	{

	}
	public boolean checkForFileToSend()
	{
		return false;
	}
	
	public void handleTransmission()
	{		
		switch (mTxState) {
		case WAIT_DATA:
			
			break;
		case SEND_DATA:
			boolean available = this.checkForFileToSend();
			if (available) {
				// start the file from the beginning
				mTxOffset = 0;
			}
			break;
			
		case WAIT_DONE:
			break;
		}

	}

	public void handleProtocol()
	{
		long now = SystemClock.elapsedRealtime();
		
		// Any state other than CONNECTED, CONNECTING included, drops the supervisor to
		// DISCONNECTED.
		if (!this.isConnected()) {
			mSupState = SupState.TORDEVIK_PROT_ST_DISCONNECTED;
		}
		
		switch (mSupState) {
		// not connected
		case TORDEVIK_PROT_ST_DISCONNECTED:
			break;
			
		case TORDEVIK_PROT_ST_IDLE:
			// check for data to send
			if ( checkDataToSend() ) {
				break;
			}

			// send keep alive packet if we haven't sent anything within timeout
			if (now - mKeepAliveDateTime > TORDEVIK_PROT_KEEPALIVE_TIMEOUT) {
				this.sendKeepAlive();
				break;
			}
			break;
			
		case TORDEVIK_PROT_ST_WAIT_RESPONSE:
		case TORDEVIK_PROT_ST_WRITING_DATA:
			break;

		default:
			mSupState = SupState.TORDEVIK_PROT_ST_IDLE;
			break;
		}
	}
	public void onCurrentOpFailed()
	{
		// An AUTH failure triggers no callback. mPendingCommand is left unchanged on failure.
		switch (mPendingCommand) {
		case TORDEVIK_CMD_AUTH:
			break;
		case TORDEVIK_CMD_DATA:
			if (mListener != null) {
				mListener.onProtocolDataTransferFailed();
			}
			break;
		}
	}
	public void onCurrentOpSuccess()
	{
		switch (mPendingCommand) {
		case TORDEVIK_CMD_AUTH:
			break;
		case TORDEVIK_CMD_DATA:
			if (mListener != null) {
				mListener.onProtocolDataTransferSuccess();
			}
			break;
		}
        
		mPendingCommand = TORDEVIK_CMD_NONE;
	}


	public static class FrameHeader {
		public
		int start,
		frame_id,
		cmd,
		size;

		FrameHeader(final int st, final int id, final int c, final int sz)
		{
			start = st;
			frame_id = id;
			cmd = c;
			size = sz;
		}

		/**
		 * Each field is cast to a byte, which drops its high bits, except size, which is appended
		 * as a short.
		 */
		public byte[] toBytes()
		{
			ByteBuf sb = new ByteBuf();
			sb.append((byte) this.start);
			sb.append((byte) this.frame_id);
			sb.append((byte) this.cmd);
			sb.append((short) this.size);

			return sb.toArray();
		}
	}

	public static class Frame {
		public FrameHeader header;
		public int end;

		public byte[] toBytes()
		{

			ByteBuf sb = new ByteBuf();
			sb.append(this.header.toBytes());
			sb.append((byte) this.end);

			return sb.toArray();
		}
	}
	public static class AnswerFrame extends Frame {
		public int code;
		@Override
		public byte[] toBytes()
		{
			ByteBuf sb = new ByteBuf();
			sb.append(this.header.toBytes());
			// The answer code sits between the header and the end byte, matching the field
			// receiveData checks.
			sb.append((byte) this.code);
			sb.append((byte) this.end);

			return sb.toArray();
		}
	}
	public static class LoginFrame extends Frame {
		public int[] bluetoothId, password;
		@Override
		public byte[] toBytes()
		{
			ByteBuf sb = new ByteBuf();
			sb.append(this.header.toBytes());
			// One byte per id and password entry, as the header's 14 payload bytes count them.
			for (int b : this.bluetoothId) sb.append((byte) b);
			for (int b : this.password) sb.append((byte) b);
			sb.append((byte) this.end);

			return sb.toArray();
		}
	}
	/**
	 * Uses Frame.toBytes, so a keepalive is serialized as the header plus the end byte.
	 */
	public static class KeepAliveFrame extends Frame {}
}
