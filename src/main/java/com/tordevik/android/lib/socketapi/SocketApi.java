/*
 * Runs a framed binary protocol with one host and port over a plain TCP socket. Outgoing frames
 * are a FrameHeader (sync byte 0x55, frame id from a counter bumped per frame, command, payload
 * size), then the payload, then the end byte 0xAA; sendCometData alone writes raw bytes. connect()
 * opens the socket and starts ReadThread, which parses each chunk read into an AnswerFrame for the
 * Listener, while the send methods write on the caller's thread. login, sendLogin and
 * sendKeepAlive do not check isConnected(), so they need a successful connect() first.
 */
package com.tordevik.android.lib.socketapi;

import android.util.Log;

import com.tordevik.android.lib.ble.protocol.ByteBuf;
import com.tordevik.android.lib.ble.util.Strings;
import com.tordevik.android.lib.svc.FileSendService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SocketApi
{

	/**
	 * Evaluates to "FileSendService SocApi".
	 */
	final static String TAG = FileSendService.class.getSimpleName() + " SocApi";

	public static SocketApi.AnswerFrame toAnswerFrame( byte[] buf, int len )
	{
		return new AnswerFrame( buf, len );
	}

	/**
	 * Swaps pairs from both ends inward, in place; null is ignored, e.g. {1,2,3} becomes {3,2,1}
	 * with the middle left alone.
	 */
	public static void reverse( byte[] array )
	{
		if( array == null )
			return;

		int i = 0;
		int j = array.length - 1;
		byte tmp;
		while( j > i )
		{
			tmp = array[j];
			array[j] = array[i];
			array[i] = tmp;
			j--;
			i++;
		}
	}

	private final void log( String str )
	{
		Log.v( TAG, str );

	}

	private final void log( Throwable ex )
	{
		Log.e( TAG, ex.getMessage(), ex );

	}

	public static interface Listener
	{
		void onConnected();

		void onDisconnected();

		void onDataSent();

		void onIncomingAnswer( AnswerFrame answer );

		void onDataTransferFailed( Throwable ex );
	}

	public static final String CRYPT_KEY = "CRYPT_KEY_PLACEHOLDER";
	public static final int TORDEVIK_SYNC1 = 0x55;
	public static final int TORDEVIK_SYNC2 = 0xaa;

	public static final float TORDEVIK_PROT_KEEPALIVE_TIMEOUT = 60.0f; // 60sec
	public static final float TORDEVIK_PROT_WD_TIMEOUT = 10.0f; // 10sec
	public static final int TORDEVIK_PROT_BLUETOOTH_ID_SIZE = 6; // bytes
	public static final int TORDEVIK_PROT_PASSWORD_SIZE = 8;// bytes

	public static final int TORDEVIK_CMD_NONE = 0x00; // Nothing
	public static final int TORDEVIK_CMD_AUTH = 0x01; // Auth phase
	public static final int TORDEVIK_CMD_DATA = 0x02; // Send data
	public static final int TORDEVIK_CMD_KEEPALIVE = 0x03; // Keep alive
	public static final int TORDEVIK_CMD_BATTERY_LEVEL = 0x04; // Battery level
	public static final int TORDEVIK_CMD_SYNC_INFO = 0x05; // Sync info

	public static final int TORDEVIK_CMD_ANSWER = 0x80; // Server response
	public static final int TORDEVIK_ANS_OK = 0x00; // ok
	public static final int TORDEVIK_ANS_ERR_AUTH = 0x01; // auth error
	public static final int TORDEVIK_ANS_ERR_DATA = 0x02; // data error

	public static final int TORDEVIK_DATA_MAX_SIZE = 2684 * 3; // bytes

	/**
	 * Passed to Socket.setSoTimeout, which counts milliseconds, so a blocking read times out after
	 * 90 ms.
	 */
	public static final int DEFAULT_TIMEOUT = 90;

	public static enum SupervisionState
	{
		IDLE, WRITING_DATA, WAIT_RESPONSE, DISCONNECTED
	};

	public static enum TxState
	{
		WAIT_DATA, SEND_DATA, WAIT_DONE
	}

	private final Listener mListener;
	private final String mHost;
	private final int mPort;
	private Socket mSocket;
	/**
	 * Set to WAIT_RESPONSE by sendUserInfo, sendData and sendCometData.
	 */
	private SocketApi.SupervisionState mSupState = SupervisionState.DISCONNECTED;
	private SocketApi.TxState mTxState = TxState.WAIT_DATA;
	public enum ConnectState
	{
		CONNECTED, CONNECTING, DISCONNECTED
	};
	private ConnectState mConnectState = ConnectState.DISCONNECTED;

	private long mLastKeepAliveTime;

	/**
	 * Post-incremented for every frame built; FrameHeader keeps only its low 8 bits on the wire,
	 * so ids repeat every 256 frames.
	 */
	private short mFrameCounter;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private ReadThread mThread;

	private File mFile;
	private final ByteBuf mBuffer = new ByteBuf();
	private int mPendingCommand = TORDEVIK_CMD_NONE;
	private final ByteBuf mTxBuffer = new ByteBuf();

	public String getHost()
	{
		return mHost;
	}

	public int getPort()
	{
		return mPort;
	}

	public SocketApi( String host, int port, Listener l )
	{
		this.mHost = host;
		this.mPort = port;
		this.mListener = l;
		mBuffer.clear();
	}

	/**
	 * Returns true only when this call opens the socket; an already open one logs and returns
	 * false. Failures during setup are logged, state and streams are reset, and false is returned
	 * instead of an exception.
	 */
	public boolean connect() throws Exception
	{
		boolean ok = false;

		if( isConnected() )
		{
			log( this + "Already connected" );
		}
		else
		{
			try
			{
				log( this + "Creating new connection for " );
				mConnectState = ConnectState.CONNECTING;
				mSocket = new Socket( mHost, mPort );

				mInputStream = mSocket.getInputStream();
				mOutputStream = mSocket.getOutputStream();
				mSocket.setSoTimeout( DEFAULT_TIMEOUT );
				// The reader starts only after both streams exist, and onConnected fires once it
				// is running.
				mThread = new ReadThread( mInputStream );
				mThread.start();
				mConnectState = ConnectState.CONNECTED;
				mListener.onConnected();
				ok = true;
			}
			catch( Throwable ex )
			{
				log( ex );
				mConnectState = ConnectState.DISCONNECTED;
				mSocket = null;
				mInputStream = null;
				mOutputStream = null;
			}
		}
		return ok;
	}

	/**
	 * Stops the reader first, which closes the input stream, then the socket; clearing mSocket is
	 * what turns isConnected() false.
	 */
	public void disconnect() throws Exception
	{
		if( mThread != null )
			mThread.cancel();

		if( mSocket != null )
			mSocket.close();

		mSocket = null;
		mListener.onDisconnected();
	}

	public boolean sendUserInfo( byte[] bid, byte[] userID, byte[] osVersion, byte[] macBytes ) throws Exception
	{
		boolean ok = false;

		if( isConnected() )
		{
			FrameHeader header;

			log( "Sending 20 bytes of sync info data" );
			// The size field is fixed at 20, so userID, bid, the flag byte 1, osVersion and
			// macBytes need to total 20 bytes to match the payload written.
			header = new FrameHeader( TORDEVIK_SYNC1, mFrameCounter++, TORDEVIK_CMD_SYNC_INFO, 20 );

			log( "sendData(): header=" + Strings.toHexString( header.toByteArray() ) );

			ByteBuf send = new ByteBuf( header.toByteArray() );
			send.append( userID );

			send.append( bid );

			send.append( (byte) 1 );
			
			send.append( osVersion );
			send.append( macBytes );

			send.append( (byte) ByteBuf.unsign( TORDEVIK_SYNC2 ) );

			log( "Sending " + send.size() + " total bytes" );

			log( "Sending sync info " + Strings.toHexString( send.toArray() ) );
			mOutputStream.write( send.toArray() );
			mOutputStream.flush();
			mLastKeepAliveTime = System.currentTimeMillis();
			mSupState = SupervisionState.WAIT_RESPONSE;
			mListener.onDataSent();
			ok = true;
		}
		return ok;
	}

	public boolean sendData( ByteBuf data ) throws Exception
	{
		boolean ok = false;

		if( isConnected() )
		{
			log( "Sending " + data.size() + " data bytes" );

			FrameHeader header;


			// A one-byte payload goes out as a battery-level frame (0x04), any other size as a
			// data frame (0x02).
			if( data.size() == 1 )
			{
				log( "Sending Battery level " + data.toArray()[0] );
				header = new FrameHeader( TORDEVIK_SYNC1, mFrameCounter++, TORDEVIK_CMD_BATTERY_LEVEL, data.size() );
			}
			else
				header = new FrameHeader( TORDEVIK_SYNC1, mFrameCounter++, TORDEVIK_CMD_DATA, data.size() );

			log( "sendData(): header=" + Strings.toHexString( header.toByteArray() ) );

			ByteBuf send = new ByteBuf( header.toByteArray() );
			send.append( data );
			send.append( (byte) ByteBuf.unsign( TORDEVIK_SYNC2 ) );

			log( "Sending " + send.size() + " total bytes" );
			mOutputStream.write( send.toArray() );
			mOutputStream.flush();
			mLastKeepAliveTime = System.currentTimeMillis();
			mSupState = SupervisionState.WAIT_RESPONSE;
			mListener.onDataSent();
			ok = true;
		}
		return ok;
	}

	public boolean sendCometData( byte[] data ) throws Exception
	{
		boolean ok = false;

		if( isConnected() )
		{
			mOutputStream.write( data );
			mOutputStream.flush();
			mLastKeepAliveTime = System.currentTimeMillis();
			mSupState = SupervisionState.WAIT_RESPONSE;
			mListener.onDataSent();
			ok = true;
		}
		return ok;
	}

	public boolean isConnected()
	{
		return mSocket != null;
	}

	/**
	 * Reverses btid in place, so the caller's array changes; the reversed id is both sent and used
	 * to derive the password.
	 */
	public boolean login( byte[] btid ) throws Exception
	{
		// the password is derived from the reversed bluetooth id
		reverse( btid );
		byte[] pwd = encryptBluetoothId( btid );
		log( "bluetoothId=" + Strings.toHexString( btid ) );
		log( "password=" + Strings.toHexString( pwd ) );
		return sendLogin( btid, pwd );
	}

	public boolean sendLogin( byte[] bid, byte[] pwd ) throws Exception
	{
		// Size 14 is the 6-byte bluetooth id plus the 8-byte password; bid and pwd should have
		// those lengths for the frame to match.
		LoginFrame frame = new LoginFrame( new FrameHeader( TORDEVIK_SYNC1, mFrameCounter++, TORDEVIK_CMD_AUTH, 14 ),
				bid, pwd, TORDEVIK_SYNC2 );

		mPendingCommand = TORDEVIK_CMD_AUTH;
		log( "header=" + Strings.toHexString( frame.header.toByteArray() ) );
		log( " login=" + Strings.toHexString( frame.toByteArray() ) );
		mOutputStream.write( frame.toByteArray() );
		mOutputStream.flush();
		return true;
	}

	public boolean sendKeepAlive() throws Exception
	{
		KeepAliveFrame frame = new KeepAliveFrame( new FrameHeader( TORDEVIK_SYNC1, mFrameCounter++,
				TORDEVIK_CMD_KEEPALIVE, 0 ), TORDEVIK_SYNC2 );
		log( "header=" + Strings.toHexString( frame.header.toByteArray() ) );
		log( "keepAlive=" + Strings.toHexString( frame.toByteArray() ) );
		mOutputStream.write( frame.toByteArray() );
		mOutputStream.flush();
		return true;
	}

	/**
	 * Refreshes mLastKeepAliveTime for every answer, valid or not. Java bytes are signed, so end
	 * and cmd are masked with 0xff before comparing with 0xAA and 0x80; start needs no mask since
	 * 0x55 stays positive.
	 */
	protected boolean validateAnswer( SocketApi.AnswerFrame answer )
	{
		boolean result = false;
		mLastKeepAliveTime = System.currentTimeMillis();
		if( ( answer.header.start == TORDEVIK_SYNC1 ) && ( ( answer.end & 0xff ) == TORDEVIK_SYNC2 )
				&& ( ( answer.header.cmd & 0xff ) == TORDEVIK_CMD_ANSWER ) && ( answer.code == TORDEVIK_ANS_OK ) )
		{
			result = true;
		}
		return result;
	}

	public static class FrameHeader
	{
		public short start;
		public short frameId;
		public short cmd;
		public short size;

		/**
		 * start, id and command are taken as signed bytes; size is then read from buf[3] and
		 * buf[4] little-endian, e.g. 0x02 0x01 gives 0x0102 = 258.
		 */
		public FrameHeader( byte[] buf, int len )
		{
			start = buf[0];
			frameId = buf[1];
			cmd = buf[2];
			size = buf[3];
			ByteBuffer bb = ByteBuffer.wrap( new byte[] { buf[3], buf[4] } ).order( ByteOrder.LITTLE_ENDIAN );
			size = bb.getShort();
		}

		public FrameHeader( int s, int f, int c, int sz )
		{
			start = (short) s;
			frameId = (short) f;
			cmd = (short) c;
			size = (short) sz;
		}

		public byte[] toByteArray()
		{
			ByteBuf b = new ByteBuf();
			b.append( (byte) ByteBuf.unsign( start ) );
			b.append( (byte) ByteBuf.unsign( frameId ) );
			b.append( (byte) ByteBuf.unsign( cmd ) );
			b.append( (short) ByteBuf.unsign( size ) );
			return b.toArray();
		}
	}

	public static class LoginFrame extends SocketApi.HasHeader
	{
		public byte[] bluetoothId;
		public byte[] password;
		public short end;

		public LoginFrame( SocketApi.FrameHeader h, byte[] btid, byte[] pwd, int e )
		{
			super( h );
			bluetoothId = btid;
			password = pwd;
			end = (short) e;
		}

		public byte[] toByteArray()
		{
			ByteBuf b = new ByteBuf( header.toByteArray() );
			b.append( bluetoothId );
			b.append( password );
			b.append( (byte) ByteBuf.unsign( end ) );
			return b.toArray();
		}
	}

	public static class KeepAliveFrame extends SocketApi.HasHeader
	{
		public short end;

		public KeepAliveFrame( SocketApi.FrameHeader h, int e )
		{
			super( h );
			end = (short) e;
		}

		public byte[] toByteArray()
		{
			ByteBuf b = new ByteBuf();
			b.append( header.toByteArray() );
			b.append( (byte) ByteBuf.unsign( end ) );
			return b.toArray();
		}
	}

	public static class AnswerFrame extends SocketApi.HasHeader
	{
		public byte code;
		public byte end;

		public byte[] data;

		/**
		 * Copies header.size bytes from index 4 into data, then reads the answer code and end byte
		 * just after them; with size 0, data is empty, code = buf[4] and end = buf[5]. A buffer
		 * shorter than that throws ArrayIndexOutOfBoundsException, which ReadThread reports
		 * through onDataTransferFailed.
		 */
		public AnswerFrame( byte[] buf, int len )
		{
			super( buf, len );
			data = new byte[header.size];
			int i = 4;
			for( int j = 0; i < header.size + 4; i++, j++ )
			{
				data[j] = buf[i];
			}
			code = buf[4 + header.size];
			end = buf[5 + header.size];
		}

		public AnswerFrame( FrameHeader h, byte c, byte e )
		{
			super( h );
			code = c;
			end = e;
		}

		public byte[] toByteArray()
		{
			ByteBuf bb = new ByteBuf( header.toByteArray() );
			bb.append( code );
			bb.append( end );
			return bb.toArray();
		}
	}

	public static class HasHeader
	{
		public FrameHeader header;

		public HasHeader( byte[] buf, int len )
		{
			header = new FrameHeader( buf, len );
		}

		public HasHeader( FrameHeader h )
		{
			header = h;
		}
	}

	/**
	 * Password byte i pairs key character i mod key length with id byte (7 - i) mod 6, so i = 0..7
	 * read id indices 1, 0, 5, 4, 3, 2, 1, 0; the result is the key character plus (sign-extended
	 * id byte XOR key character), cast to a byte. bluetoothId needs at least 6 bytes.
	 */
	static byte[] encryptBluetoothId( byte[] bluetoothId )
	{
		final int keyLen = CRYPT_KEY.length();
		final byte[] password = new byte[TORDEVIK_PROT_PASSWORD_SIZE];
		for( int i = 0; i < TORDEVIK_PROT_PASSWORD_SIZE; i++ )
		{
			char k = CRYPT_KEY.charAt( i % keyLen );
			password[i] = (byte) ( (int) k + ( (int) bluetoothId[( TORDEVIK_PROT_PASSWORD_SIZE - 1 - i )
					% TORDEVIK_PROT_BLUETOOTH_ID_SIZE] ^ k ) );
		}
		return password;
	}

	private class ReadThread extends Thread
	{
		private final InputStream mInputStream;
		private volatile boolean mRun = true;

		public ReadThread( InputStream in )
		{
			super( "ReadThread" );
			mInputStream = in;
		}

		@Override
		public void run()
		{
			// Each read() result, up to 8192 bytes, is parsed as one whole answer frame.
			byte[] buf = new byte[8192];
			InputStream in = mInputStream;
			while( mRun )
			{
				try
				{
					// read() is called only when available() reports waiting bytes; otherwise the
					// loop checks again at once.
					int n = in.available();
					if( n > 0 )
					{
						log( "Reading: " );
						int len = mInputStream.read( buf );
						log( "read " + len + " bytes" );
						try
						{
							AnswerFrame answer = toAnswerFrame( buf, len );
							mListener.onIncomingAnswer( answer );
						}
						catch( Throwable ex )
						{
							log( ex );
							mListener.onDataTransferFailed( ex );
						}
						try
						{
							sleep( 300 );
						}
						catch( InterruptedException e )
						{
							log( "Interrupted" );
							break;
						}
					}
				}
				catch( IOException ex )
				{
					// IO errors are logged and the loop carries on while mRun is set; once
					// cancel() has cleared it and closed the stream, the loop ends.
					log( ex );
				}
			}
			log( getName() + " done" );
		}

		public void cancel()
		{
			mRun = false;
			try
			{
				mInputStream.close();
			}
			catch( IOException ex )
			{
				log( ex );
			}
		}
	}
}
