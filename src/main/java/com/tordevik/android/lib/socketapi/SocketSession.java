/*
 * Drives one upload over SocketApi as a small state machine. start() connects, the connect
 * callback sends a login with the Bluetooth id, and each zero answer code moves on to the next
 * step: user info, then the buffered data. The SocketApi callbacks and start() share mState, and
 * every answer is read according to its current value. setParams must be called before start(),
 * because the login and data steps read mBluetoothId, user_id and mBuffer. Outcomes go to the
 * owner's Listener, and exceptions from a send are routed to onError instead of being thrown.
 */
package com.tordevik.android.lib.socketapi;

import android.os.Build;
import android.util.Log;

import com.tordevik.android.lib.ble.protocol.ByteBuf;
import com.tordevik.android.lib.ble.util.Strings;
import com.tordevik.android.lib.svc.FileSendService;

public class SocketSession
{
    /**
     * Built from FileSendService's simple name plus a suffix, so log lines from both classes share
     * one prefix.
     */
    static final String TAG = FileSendService.class.getSimpleName() + "SocSession";

    private final SocketApi mApi;
    private final Listener mListener;
    /**
     * The same answer code means a login, user-info or data acknowledgement depending on mState
     * when the answer arrives.
     */
    private final SocketApi.Listener mApiListener = new SocketApi.Listener()
    {
        @Override
        public void onIncomingAnswer(SocketApi.AnswerFrame answer)
        {
            Log.v(TAG, "onIncomingAnswer(): state=" + mState + " frame=" + Strings.toHexString(answer.toByteArray()));
            switch (mState)
            {
                case LOGGING_IN:
                    // Code 0 accepts the login, and the state is advanced before sending so the
                    // next answer is read as the user-info reply; any other code only reports
                    // onLoginFailed and leaves the state at LOGGING_IN.
                    if (answer.code == 0)
                    {
                        mState = State.SENDING_USER_INFO;
                        try
                        {
                            Log.v(TAG,"send data");
                            byte[] bid = toMac(mBluetoothId);
                            // Sends the Bluetooth id bytes, the 4-byte little-endian user id, the
                            // 3-byte OS version and the 6 bytes from getMACBytes.
                            mApi.sendUserInfo(bid, getUseId(user_id), getOSVersionBytes(), getMACBytes());
                        }
                        catch (Throwable ex)
                        {
                            mListener.onError(ex);
                        }
                    }
                    else if(answer.code == 1)
                    {
                        Log.w(TAG, "Login failed.");
                        mListener.onLoginFailed();

                    }
                    else
                    {
                        Log.w(TAG, "Login failed.");
                        mListener.onLoginFailed();
                    }
                    break;
                case SENDING_USER_INFO:
                    // Every answer code moves on to sending the data; only code 0 also reports
                    // onUserInfoSendConfirmed, so a refused user-info step does not stop the
                    // upload.
                    if (answer.code == 0)
                    {
                        mState = State.SENDING_DATA;
                        mListener.onUserInfoSendConfirmed();
                        try
                        {
                            Log.v(TAG,"send data");
                            mApi.sendData(mBuffer);
                        }
                        catch (Throwable ex)
                        {
                            mListener.onError(ex);
                        }
                    }
                    else if(answer.code == 1)
                    {
                        Log.w(TAG, "Sync info failed. with answer code" + answer.code);
                        mState = State.SENDING_DATA;
                        try
                        {
                            Log.v(TAG,"send data");
                            mApi.sendData(mBuffer);
                        }
                        catch (Throwable ex)
                        {
                            mListener.onError(ex);
                        }

                    }
                    else
                    {
                        Log.w(TAG, "Sync info failed. with answer code" + answer.code);
                        mState = State.SENDING_DATA;
                        try
                        {
                            Log.v(TAG,"send data");
                            mApi.sendData(mBuffer);
                        }
                        catch (Throwable ex)
                        {
                            mListener.onError(ex);
                        }
                    }
                    break;
                case SENDING_DATA:
                    // Code 0 ends the exchange in IDLE; any other code reports onDataRejected and
                    // leaves mState at SENDING_DATA.
                    if (answer.code == 0)
                    {
                        mState = State.IDLE;
                        mListener.onDataSendConfirmed();
                    }
                    else
                    {
                        Log.w(TAG, "Sent data was rejected by the server.");
                        Log.v(TAG, Strings.toHexString(answer.toByteArray()));
                        mListener.onDataRejected();
                    }
                    break;
                default:
                    Log.w(TAG, "Unknown state " + mState);
                    break;
            }
        }

        @Override
        public void onDisconnected()
        {
            // Only the state is reset here; the listener is not told about the disconnect.
            mState = State.IDLE;
        }

        @Override
        public void onDataTransferFailed(Throwable error) {
            // mState is left unchanged; only the listener is notified.
            mListener.onDataSendFailed();
        }

        @Override
        public void onDataSent() {
            mListener.onDataSent();
        }

        @Override
        public void onConnected()
        {
            // Only a connection begun by start(), seen as state CONNECTING, triggers the login;
            // connect callbacks in any other state are ignored.
            switch (mState)
            {
                case CONNECTING:
                    mState = State.LOGGING_IN;
                    byte[] bid = toMac(mBluetoothId);
                    try
                    {
                        mApi.login(bid);
                    }
                    catch (Throwable ex)
                    {
                        mListener.onError(ex);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public interface Listener
    {
        void onLoginFailed();

        void onUserInfoFailed();

        void onDataRejected();

        void onUserInfoSendConfirmed();

        void onDataSendConfirmed();

        void onDataSendFailed();

        void onDataSent();

        void onError(Throwable ex);
    }

    /**
     * A successful run goes IDLE, CONNECTING, LOGGING_IN, SENDING_USER_INFO, SENDING_DATA, then
     * back to IDLE on a confirmed upload or a disconnect.
     */
    enum State
    {
        IDLE, CONNECTING, CONNECTED, LOGGING_IN, SENDING_USER_INFO, SENDING_DATA
    }

    State mState = State.IDLE;

    /**
     * Holds the payload for sendData; setParams clears it before appending, so each call replaces
     * the earlier data.
     */
    final ByteBuf mBuffer = new ByteBuf();

    String mBluetoothId;
    int user_id;

    public SocketSession(String host, int port, Listener listener)
    {
        mListener = listener;
        mApi = new SocketApi(host, port, mApiListener);
    }

    public SocketSession setParams(String bluetoothId, byte[] data, int user_id)
    {
        this.mBluetoothId = bluetoothId;
        this.user_id = user_id;
        this.mBuffer.clear();
        this.mBuffer.append(data);
        return this;
    }

    public SocketSession start()
    {
        State previousState = mState;

        // Set before connect() so the onConnected callback finds CONNECTING and starts the login.
        // If connect() returns false the previous state is restored, while an exception leaves
        // CONNECTING and reports onError.
        mState = State.CONNECTING;
        try
        {
            Log.v(TAG, "Connect to " + mApi.getHost() + ":" + mApi.getPort());
            boolean status =  mApi.connect();
            if (!status)
            {
                mState = previousState;
            }
        }
        catch (Throwable ex)
        {
            mListener.onError(ex);
        }
        return this;
    }

    public SocketSession end()
    {
        if (mApi != null)
        {
            try
            {
                mApi.disconnect();
            }
            catch (Throwable ex)
            {
                mListener.onError(ex);
            }
        }
        return this;
    }

    public boolean isConnected()
    {
        return mApi.isConnected();
    }

    /**
     * Parses colon-separated hex groups into one byte each, e.g. "AA:0B:10" gives {0xAA, 0x0B,
     * 0x10}. The array length equals the group count, and a non-hex group throws
     * NumberFormatException.
     */
    static byte[] toMac(String bluetoothId)
    {
        String[] nums = bluetoothId.split("\\:");
        byte[] bytes = new byte[nums.length];
        for (int i = 0; i < nums.length; i++)
        {
            int val = (Integer.valueOf(nums[i], 16));
            bytes[i] = (byte) val;
        }
        return bytes;
    }

    /**
     * Packs the first three dot-separated parts of Build.VERSION.RELEASE into bytes, each cast
     * keeping its low 8 bits; missing or non-digit parts stay 0, so "8.1" gives {8, 1, 0} and
     * "7.1.2" gives {7, 1, 2}.
     */
    static byte[] getOSVersionBytes()
    {
        String os = Build.VERSION.RELEASE;
        byte[] bytes = new byte[3];

        String[] codes = os.split("\\.");
        for (int i = 0; i < bytes.length; i++)
        {
            if (i < codes.length && isNumeric(codes[i]))
            {
                int val = (Integer.valueOf(codes[i]));
                bytes[i] = (byte) val;
            }
        }
        return bytes;
    }

    /**
     * Returns a new six-byte array with every byte left at zero.
     */
    static byte[] getMACBytes()
    {
        byte[] mac = new byte[6];
        for (int i = 0; i < mac.length; i++)
        {
            mac[i] = 0;
        }
        return mac;
    }

    static byte[] getUseId(int user_id)
    {
        // little-endian encoding of the user id
        byte[] bytes = new byte[4];
        // Example: 258 (0x00000102) gives {0x02, 0x01, 0x00, 0x00}, and -1 gives four 0xFF bytes.
        bytes[0] = (byte) user_id;
        bytes[1] = (byte) (user_id >>> 8);
        bytes[2] = (byte) (user_id >>> 16);
        bytes[3] = (byte) (user_id >>> 24);

        return bytes;
    }

    public static boolean isNumeric(String str)
    {
        // Character.isDigit also accepts non-ASCII digit characters.
        for (char c : str.toCharArray())
        {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }
}
