/*
 * Keeps a TCP connection to a comet server, sending framed binary commands and passing the
 * server's replies to a Listener. connect opens the socket and starts a ReadThread that polls the
 * input stream, gathers bytes in an 8 KB buffer, cuts out the JSON body found between blank-line
 * separators and hands it to onIncomingJson; disconnect cancels that thread and closes the socket.
 * Outgoing frames are a header of sync byte, frame counter, command and size, then a body and an
 * end byte. login reverses the device id in place, derives an 8-byte password from it and sends an
 * auth frame. isConnected depends only on whether mSocket is set.
 */
package tordevik.com.android.common;

import android.util.Log;

import com.tordevik.android.lib.ble.protocol.ByteBuf;
import com.tordevik.android.lib.ble.util.FileLog;
import com.tordevik.android.lib.ble.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class CometSocketApi
{
    static final String TAG = CometSocketApi.class.getSimpleName();

    /**
     * onIncomingJson and onDataTransferFailed are called on ReadThread, not on the thread that
     * called connect.
     */
    public interface Listener
    {
        public void onDataSent();
        public void onDataTransferFailed(Throwable ex);
        public void onConnected();
        public void onDisconnected();
        public void onIncomingPacket(byte[] data);

        public void onIncomingJson(String json, String rawString);
    }

    public enum SupervisionState
    {
        IDLE,
        WRITING_DATA,
        WAIT_RESPONSE,
        DISCONNECTED;
    }

    public enum TxState
    {
        WAIT_DATA,
        SEND_DATA,
        WAIT_DONE;
    }

    public enum ConnectState
    {
        CONNECTED,
        CONNECTING,
        DISCONNECTED;
    }

	/**
	 * Key characters mixed into the password by encryptBluetoothId; its length sets how often the
	 * key index cycles.
	 */
	public static final String CRYPT_KEY = "sD?$dD!x";
	public static final int TORDEVIK_DATA_MAX_SIZE = 8052;
	public static final float TORDEVIK_PROT_WD_TIMEOUT = 10;
	public static final int TORDEVIK_PROT_PASSWORD_SIZE = 8;
	public static final int TORDEVIK_PROT_BLUETOOTH_ID_SIZE = 6;

    /**
     * Frames start with SYNC1 and end with SYNC2; validateAnswer compares an answer's start and
     * end against these.
     */
    public static final int TORDEVIK_SYNC1 = 0x55;
    public static final int TORDEVIK_SYNC2 = 0xaa;

    public static final int TORDEVIK_CMD_NONE      = 0x00;
    public static final int TORDEVIK_CMD_AUTH      = 0x01;
    public static final int TORDEVIK_CMD_DATA      = 0x02;
    public static final int TORDEVIK_CMD_KEEPALIVE = 0x03;

    /**
     * Command code expected in the header of a server answer.
     */
    public static final int TORDEVIK_CMD_ANSWER    = 0x80;

    public static final int TORDEVIK_ANS_OK       = 0x00;
    public static final int TORDEVIK_ANS_ERR_AUTH = 0x01;
    public static final int TORDEVIK_ANS_ERR_DATA = 0x02;
    public static final float TORDEVIK_PROT_KEEPALIVE_TIMEOUT = 60;
    public static final int DEFAULT_TIMEOUT = 90;

    /**
     * Copies buf from start up to but not including end into a new array, e.g. start 10 and end 14
     * give 4 bytes; it returns null when end precedes start or runs past the buffer.
     */
    private byte[] getBytesBetween(byte[] buf, int start, int end) {
        if (end < start) return null;
        if (end > buf.length) return null;

        byte[] result = new byte[end - start];
        int counter = 0;
        for (int i = start; i < end; i++) {
            result[counter] = buf[i];
            counter++;
        }

        return result;
    }

	public static class HasHeader
	{
		public FrameHeader header;

		public HasHeader(byte buf[], int len)
		{
			header = new FrameHeader(buf, len);
		}
		public HasHeader(FrameHeader h)
		{
			header = h;
		}
	}

	/**
	 * The byte-parsing constructor takes start, frameId and cmd from the first three bytes and
	 * size as a little-endian 16-bit value from bytes 3 and 4, e.g. bytes 0x0E, 0x00 give 14.
	 */
	public static class FrameHeader
	{
        public short start;
        public short  frameId;
        public short  cmd;
        public short  size;

		public FrameHeader(byte b[], int len) {
            start = b[0];
            frameId = b[1];
            cmd = b[2];
            size = b[3];

            size = ByteBuffer.wrap(new byte[]{b[3], b[4]}).order(ByteOrder.LITTLE_ENDIAN).getShort();
        }

		public FrameHeader(int sync, int id, int cmd, int size) {
			this.start = (short)sync;
			this.frameId = (short)id;
			this.cmd = (short)cmd;
			this.size = (short)size;
		}

		/**
		 * Each field goes through ByteBuf.unsign before being narrowed back to its wire width.
		 */
		public byte[] toByteArray()
		{
            ByteBuf b = new ByteBuf();
			b.append((byte)ByteBuf.unsign(start));
			b.append((byte)ByteBuf.unsign(frameId));
			b.append((byte)ByteBuf.unsign(cmd));
			b.append((short)ByteBuf.unsign(size));

			return b.toArray();
		}
	}

	/**
	 * Wire order is header, Bluetooth id, password, then the end byte.
	 */
	public static class LoginFrame extends HasHeader
	{
        public byte[] bluetoothId;
        public byte[] password;
        public short  end;

		public LoginFrame(FrameHeader h, byte[] btid, byte[] pwd, int end) {
			super(h);
			this.bluetoothId = btid;
			this.password = pwd;
			this.end = (short)end;
        }

		public byte[] toByteArray() {
            ByteBuf b = new ByteBuf(header.toByteArray());
			b.append(bluetoothId);
			b.append(password);
			b.append((byte)ByteBuf.unsign(end));
            return b.toArray();
		}
	}

	public static class KeepAliveFrame extends HasHeader {
        public short  end;

		public KeepAliveFrame(FrameHeader h, int end) {
			super(h);
			this.end = (short)end;
        }

		public byte[] toByteArray() {
            ByteBuf b = new ByteBuf();
            b.append(header.toByteArray());
			b.append((byte)ByteBuf.unsign(end));
            return b.toArray();
		}
	}

	public static class AnswerFrame extends HasHeader {
        public byte   code;
        public byte   end;
        public byte[] data;

		/**
		 * Copies header.size bytes from index 4 into data, then takes the result code and end byte
		 * straight after them, e.g. size 0 reads code from buf[4] and end from buf[5]; buf must
		 * hold at least size + 6 bytes or indexing throws.
		 */
		public AnswerFrame(byte buf[], int len) {
			super(buf, len);
			int i = 4;

			data = new byte[header.size];
			for (int j = 0; i < header.size+4; i++, j++)
				data[j] = buf[i];

			code = buf[i];
			end = buf[i+1];
        }

		public AnswerFrame(FrameHeader h, byte code, byte end) {
			super(h);
			this.code = code;
			this.end = end;
        }

		public byte[] toByteArray() {
            ByteBuf bb = new ByteBuf(header.toByteArray());
			bb.append(code);
			bb.append(end);
			return bb.toArray();
		}
	}

    /**
     * mConnectState follows connect's progress, but isConnected checks only mSocket.
     */
    private SupervisionState mSupState = SupervisionState.DISCONNECTED;
    private TxState mTxState = TxState.WAIT_DATA;
    private ConnectState mConnectState = ConnectState.DISCONNECTED;

 
    private final String     mHost;
    private final int        mPort;
	private final Listener   mListener;
	private final ByteBuf    mBuffer = new ByteBuf();

    public static AnswerFrame toAnswerFrame(byte[] buf, int len) {
    	return new AnswerFrame(buf, len);
    }

	private int   mPendingCommand = 0;
	/**
	 * Post-incremented for every login and keep-alive frame and written as the frame id; being a
	 * short, it wraps to negative after 32767.
	 */
	private short mFrameCounter;
	/**
	 * Epoch milliseconds of the last sendCometData or validateAnswer call.
	 */
	private long  mLastKeepAliveTime;
	private final ByteBuf   mTxBuffer = new ByteBuf();
	private File mFile;
	
    private ReadThread mThread;
    private Socket mSocket;

	private InputStream  mInputStream;
	private OutputStream mOutputStream;
		
    public CometSocketApi(String host, int port, Listener listener)
    {
        mHost = host;
        mPort = port;
        mListener = listener;
		mBuffer.clear();
    }
    
	public String getHost() {
		return mHost;
	}
	public int getPort()
	{
		return mPort;
	}
	
    /**
     * Does nothing when a socket already exists. Creating the Socket blocks on the network, so
     * Android requires this off the main thread. Failures are logged and swallowed: the state goes
     * back to DISCONNECTED, onConnected is not called, and callers learn of the failure through
     * isConnected.
     */
    public void connect() throws Exception
    {
    	if (isConnected()) {
    		log("Already connected");
    		return;
    	}

    	try {
            mConnectState = ConnectState.CONNECTING;

            mSocket = new Socket(mHost, mPort);

            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();

            // Timeout 0 means reads never time out; the read thread checks available() before each
            // read.
            mSocket.setSoTimeout(0);

            // The reader starts before the state turns CONNECTED and before onConnected, so
            // incoming data can reach the listener before onConnected runs.
            mThread = new ReadThread(mInputStream);
            mThread.start();

            mConnectState = ConnectState.CONNECTED;
            mListener.onConnected();
            
    	} catch (Throwable ex) {
    		log(ex);
    		mConnectState = ConnectState.DISCONNECTED;
    		mSocket = null;
    		mInputStream  = null;
    		mOutputStream = null;
    	}
    }

    /**
     * Cancels the reader, closes the socket and clears mSocket so isConnected turns false, then
     * calls onDisconnected even if nothing was connected. If close throws, mSocket stays set and
     * onDisconnected is not called.
     */
    public void disconnect() throws Exception {
    	if (mThread != null) {
    		mThread.cancel();
    	}
    	if (mSocket != null) {
    		mSocket.close();
    	}
    	mSocket = null;
    	mListener.onDisconnected();
    }

	/**
	 * Writes data unchanged, with no framing added; when not connected it writes nothing and
	 * returns false.
	 */
	public boolean sendCometData(byte[] data) throws Exception
	{
		boolean ok = false;
		
        if (isConnected()) {
        	mOutputStream.write(data);
        	mOutputStream.flush();

            mLastKeepAliveTime = System.currentTimeMillis();

            // wait for the server's response
        	mSupState = SupervisionState.WAIT_RESPONSE;

        	mListener.onDataSent();
        	
        	ok = true;
        }

        return ok;
	}

    public boolean isConnected() {
    	return mSocket != null;
    }

	/**
	 * Reverses bid in place before deriving the password, so the reversed id is what gets sent and
	 * the caller's array is left reversed; with a 6-byte id the body matches the size 14 that
	 * sendLogin declares.
	 */
	public boolean login(byte[] bid) throws Exception
	{
        reverse(bid);

        byte[] password = encryptBluetoothId(bid);

		log("bluetoothId="+Strings.toHexString(bid));
		log("password="+Strings.toHexString(password));

		return sendLogin(bid, password);
	}
	
	/**
	 * The body size 14 is the 6-byte id plus the 8-byte password. connect must have succeeded
	 * first, since the frame goes straight to mOutputStream; errors come out as exceptions, and
	 * otherwise the result is true.
	 */
	public boolean sendLogin(byte[] bid, byte[] pwd) throws Exception
	{
		LoginFrame frame = new LoginFrame(new FrameHeader(TORDEVIK_SYNC1, mFrameCounter++, TORDEVIK_CMD_AUTH, 14), bid, pwd, TORDEVIK_SYNC2);
		mPendingCommand = CometSocketApi.TORDEVIK_CMD_AUTH;
		log("header="+Strings.toHexString(frame.header.toByteArray()));
		log(" login="+Strings.toHexString(frame.toByteArray()));
		mOutputStream.write(frame.toByteArray());
		mOutputStream.flush();
		return true;
    }

	public boolean sendKeepAlive() throws Exception
	{
		
		// Size 0: a keep-alive frame has no body between header and end byte.
		KeepAliveFrame frame = new KeepAliveFrame(new FrameHeader(TORDEVIK_SYNC1, mFrameCounter++, TORDEVIK_CMD_KEEPALIVE, 0), TORDEVIK_SYNC2);
		log("header="+Strings.toHexString(frame.header.toByteArray()));
		log("keepAlive="+Strings.toHexString(frame.toByteArray()));
		mOutputStream.write(frame.toByteArray());
		mOutputStream.flush();
		return true;
    }

    /**
     * Refreshes mLastKeepAliveTime on every call, whatever the outcome, then compares the start,
     * end, command and result code against the protocol constants.
     */
    protected boolean validateAnswer(AnswerFrame answer) {
    	mLastKeepAliveTime = System.currentTimeMillis();
    	
    	boolean ok = false;
    	if (answer.header.start == TORDEVIK_SYNC1) {
    		if (answer.end == TORDEVIK_SYNC2) {
    			if (answer.header.cmd == TORDEVIK_CMD_ANSWER) {
    				ok = answer.code == TORDEVIK_ANS_OK;
    			}
    		}
    	}
    	return ok;
    }

    private void log(String message) {
    	Log.v(TAG, message);
    }
	private void log(Throwable ex) {
		Log.e(TAG, ex.getMessage(), ex);
	}

	/**
	 * Loops while mRun is set, calling read only after available() reports data, so cancel can
	 * stop it by clearing the flag and closing the stream.
	 */
	private class ReadThread extends Thread
    {
        private boolean mRun = true;
        private final InputStream mInputStream;

        public ReadThread(InputStream in)
        {
            super("ReadThread");
            mInputStream = in;
        }

        public void run()
        {
        	byte buf[] = new byte[1024*8];
        	int read = 0;

        	InputStream in = mInputStream;

        	while (mRun)
            {
                try
                {
                    int avail = in.available();
                    if (avail > 0) {
                    	log("Reading: ");

                    	// read adds up across passes, so a message that arrives in pieces is
                    	// appended behind the earlier bytes until both separators are present.
                    	read += mInputStream.read(buf, read, buf.length-read);
                        log("read "+read+" bytes");

                        try {
                            // the JSON body sits between the first two blank-line separators
                            byte[] pattern = "\r\n\r\n".getBytes("UTF-8");
                            int offset1 = indexOf(buf, pattern, 0);
                            // Searching from offset1 + 1 finds the next separator after the first
                            // one.
                            int offset2 = indexOf(buf, pattern, offset1 + 1);

                            Log.d(TAG, "offset1 -->" + offset1);
                            Log.d(TAG, "offset2 -->" + offset2);

                            // The body starts four bytes past the end of the first separator and
                            // stops at the second, e.g. separators at 100 and 200 give
                            // buf[108..199]. If either separator is missing, getBytesBetween
                            // returns null and the bytes stay buffered for the next read.
                            byte[] localBuf = getBytesBetween(buf, offset1 + pattern.length + 4, offset2);

                            if (localBuf != null) {
                                String rawString = new String(buf, 0, read);
                                String json = new String(localBuf);

                                // Zeroes the used part and resets read so the next message is
                                // collected from index 0; without this the old separators would be
                                // found again.
                                Arrays.fill(buf, 0, read, (byte) 0);
                                read = 0;

                                mListener.onIncomingJson(json, rawString);
                            }
                        } catch (Throwable ex) {
                            log(ex);

                            mListener.onDataTransferFailed(ex);
                                
                        }

                        try {
                        	// Waits 300 ms after each chunk so more of a message can arrive before
                        	// the next read; an interrupt ends the thread.
                        	Thread.sleep(300);
                        } catch (InterruptedException ex) {
                        	log("Interrupted");
                            FileLog.getInstance().appendStackTrace(ex);
                        	break;
                        }
                    }
                }
                catch (IOException ex)
                {
                	// An I/O error clears mRun, so the loop ends and the thread finishes.
                	log(ex);
                    mRun = false;
                    FileLog.getInstance().appendStackTrace(ex);
                }
            }

            log(getName()+" done");
        }

        /**
         * Clearing mRun stops the loop at its next check; closing the stream makes any later read
         * fail with IOException, which also ends the loop.
         */
        public void cancel()
        {
            mRun = false;
            
            try
            {
            	mInputStream.close();
            }
            catch (IOException ex)
            {
                log(ex);
            }
        }
    }
    /**
     * Swaps from both ends toward the middle in place, e.g. {1, 2, 3} becomes {3, 2, 1}; a null
     * array is ignored.
     */
    public static void reverse(byte[] array) {
    	if (array == null)
    		return;
    	for (int i = 0, j = array.length - 1; j > i; i++, j--) {
    	  byte tmp = array[j];
    	  array[j] = array[i];
    	  array[i] = tmp;
    	}
	}
    
	/**
	 * Byte i of the 8-byte result takes id byte (7 - i) mod 6, which is the index order 1, 0, 5,
	 * 4, 3, 2, 1, 0, XORs it with key character i mod key length, adds that same character and
	 * keeps the low byte. bluetoothId must have at least 6 bytes.
	 */
	static byte[] encryptBluetoothId(byte[] bluetoothId)
	{
		int keyLen = CRYPT_KEY.length();
		byte[] password = new byte[TORDEVIK_PROT_PASSWORD_SIZE];

		for (int i = 0; i < TORDEVIK_PROT_PASSWORD_SIZE; i++) {
			char k = CRYPT_KEY.charAt(i % keyLen);
			password[i] = (byte)((bluetoothId[(TORDEVIK_PROT_PASSWORD_SIZE-1-i) % TORDEVIK_PROT_BLUETOOTH_ID_SIZE] ^ k) + k);
		}
		return password;
	}

    /**
     * Scans from offset and returns the first index where every pattern byte matches, or -1 if
     * none does, e.g. the four separator bytes stored at 100 to 103 give 100.
     */
    public static int indexOf(byte[] data, byte[] pattern, int offset) {
        for (int i = offset; i <= data.length - pattern.length; i++) {
            if (data[i] == pattern[0]) {
                int j = 0;
                while (j < pattern.length) {
                    if (data[i + j] != pattern[j]) break;
                    j++;
                }
                if (j == pattern.length) return i;
            }
        }
        return -1;
    }
}
