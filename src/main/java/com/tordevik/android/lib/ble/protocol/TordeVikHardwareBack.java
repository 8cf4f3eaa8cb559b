package com.tordevik.android.lib.ble.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.tordevik.android.lib.ble.bluetooth.BleEventReceiver;
import com.tordevik.android.lib.ble.bluetooth.BluetoothLeServiceBack;
import com.tordevik.android.lib.ble.util.Logger;
import com.tordevik.android.lib.ble.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Packs and unpacks TordeVik packets and exchanges them with the device through the BLE service.
 */
public class TordeVikHardwareBack {

	interface Listener {
		/**
		 * callback for when services have been discovered
		 */
		public void onServicesDiscovered();

		/**
		 * callback for whenever incoming data has been discovered 
		 */
		public void onIncomingPacket(AcpPacketType packetType);
		public void onGattConnected();
		public void onGattDisconnected();
	}
	
	/**
	 * class to hold status of the hw
	 *
	 */
	public enum Status {
    	FC_COMM_BT_HW_INIT,
    	FB_COMM_BT_HW_ERROR, 
    	FB_COMM_BT_HW_SCANNING, 
    	FB_COMM_BT_HW_UPDATE,
    	FB_COMM_BT_HW_UPDATE_WAIT, 
    	FB_COMM_BT_HW_UPDATE_RUNNING,
    	FB_COMM_BT_HW_CONNECTED,
    	FB_COMM_BT_BASE_STATION_PROG, 
	}
	
    /*
     * internal event data structure 
     */
    static class EventData {
    	EventData(byte np, short crc) {
    		this.numPackets = np;
    		this.crc = crc;
    	}
        final ByteBuf buffer = new ByteBuf();
        final byte numPackets; 
        final short crc; 		
	}

    // the BleService class is used for communication
    private BluetoothLeServiceBack mBleService;
    
    // application context (for BLE)
	private final Context mContext;
    
    // listener interface
	private final Listener mListener;
	
    // id of the next outgoing packet
    private int mPacketId; 
    
    // private queue for incoming event data
    private final Queue<EventData> mEventQueue = new LinkedList<EventData>();
    
    // lock for sending a packet series
    private final Object mLock = new Object();
	
	// a list of waiting TordeVik packets
	private final ArrayList<ByteBuf> mWaitingPackets = new ArrayList<ByteBuf>();
	
	// tag
	static final String TAG = TordeVikHardwareBack.class.getSimpleName() + "-- BluetoothLeServiceBack";
	
	// logging
	private boolean mLogging = false;

	// the TordeVik GATT service and characteristic
	private BluetoothGattService mGattService = null;
	private BluetoothGattCharacteristic mGattChar = null;
	
    public boolean isLogging() {
        return mLogging;
    }

    public void setLogging(boolean logging) {
        mLogging = logging;

    }

    /**
     * constructor
     */
    public TordeVikHardwareBack(Context context, Listener listener) {
    	this.mContext = context;
    	this.mListener = listener;
        this.mPacketId = 0;		//<< this is the usual starting value
    	
    	init();
    }

    /**
     * re-attach the event receiver to the BLE service, if it is bound
     */
    public void setBleServiceListener() {
    	if (mBleService != null) {
    		Log.v("FBApplication", "TordeVikHardwareBack: ble receiver");
    		mBleService.setListener(mBleEventReceiver);
    	} else {
    		Log.w("FBApplication", "TordeVikHardwareBack: ble callback failed");
    	}
    }
    
    /**
     * get the packetid
     */
    public int getPacketId() {
    	return this.mPacketId;
    }

    /**
     * synchronized 'decrement' of packetid ...
     * @return
     */
    synchronized public int decrementPacketId() {
    	return --this.mPacketId;
    }

    /**
     * synchronized 'reset' of packetid ...
     */
    synchronized public void resetPacketId() {
    	this.mPacketId = 0;
    }
    
    /**
     * set the packetid
     * @param packetId  the value
     */
    private void setPacketId(int packetId) {
    	Log.w(TAG, "setPacketId(): id=" + packetId);
    	this.mPacketId = packetId;
    }
    
    /**
     * get the first waiting packet of the given type, or null if there is none.
     * 
     * @param packetType the AcpPacketType
     * 
     */
    public ByteBuf getFirstWaitingPacketFor(AcpPacketType packetType) {
    	List<ByteBuf> list = getWaitingPacketsFor(packetType);
    	// return first packet in list
    	return (list.size() > 0 ? list.get(0) : null);
    }

    /**
     * get the list of packets of the given type that are currently waiting, 
     * or the empty list in case there are none.
     * 
     * @param packetType: the packettype to look for
     * @return The requested list, possibly empty
     */
    public List<ByteBuf> getWaitingPacketsFor(AcpPacketType packetType) {
    	ArrayList<ByteBuf> list = new ArrayList<ByteBuf>();
    	
    	
    	synchronized (mWaitingPackets) {
    	for (ByteBuf b : mWaitingPackets) {
    		ByteBufReader r = ByteBufReader.attachTo(b); 
    		AcpPacketType type = AcpPacketType.from(r.readByte()); 
    		if (packetType == type) {
    			list.add(b);
    		}
    	}
    	}

    	return list;
    }
    
    /**
     * the consumer informs us that s/he has taken that packet
     * @param packet 	the packet to consume
     */
    public void consumeWaitingPacket(ByteBuf packet) {
    	synchronized (mWaitingPackets) {
    		mWaitingPackets.remove(packet);
    	}
    }
	
	/**
	 * connect BLE device to base station
	 * @param device  the bluetooth device
	 * @return 	true if the operation was successfully performed, false if not
	 */
	public boolean connectTo(BluetoothDevice device) {
		if (mBleService != null ) {
			return mBleService.connect(device.getAddress());
		} else {
			Log.w(TAG, "No BleService yet, initialize this properly");
			return false;
		}
	}

	/**
	 * disconnects BLE base station
	 */
	public void disconnect() {
		if (mBleService != null) {
			mBleService.disconnect();
		}
	}

	/**
	 * receiver for the BLE service events
	 */
	private final BleEventReceiver mBleEventReceiver = new BleEventReceiver() {
		@Override
		public void onGattConnected() {
		    mListener.onGattConnected();
		}

		@Override
		public void onGattDisconnected() {
		    mListener.onGattDisconnected();
		}
		
		@Override
		public void onServicesDiscovered() {
    		// handle service retrieval
    		for (BluetoothGattService service : mBleService.getSupportedGattServices()) {
    			if (TordeVikCommConstants.UUID_TORDEVIK_SERVICE.equals(service.getUuid()) 
    					|| TordeVikCommConstants.UUID_TORDEVIK_SERVICE_16BIT.equals(service.getUuid())) {
    				mGattService = service;
    				mGattChar = service.getCharacteristic(TordeVikCommConstants.UUID_TORDEVIK_CHARACTERISTIC);
    				if (mGattChar == null) {
    			    	List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
    			    	for (BluetoothGattCharacteristic c : characteristics) {
    			    		if (c.getUuid().toString().equals("0000ffa3-0000-1000-8000-00805f9b34fb")) {
    			    			mGattChar = c;
    			    			break;
    			    		}
    			    	}
    				}
    				if (mGattChar != null) {
    					mBleService.setCharacteristicNotification(mGattChar, true);
    				}
    				break;
    			}
    		}
    		
    		if (mGattChar != null) {
    			Logger.getInstance().appendLog("onServicesDiscovered() TordeVikHardwareBack");
        		// notify the listener that we have found the right service ...
        		mListener.onServicesDiscovered();
    		}
		}
		
		@Override
        public void onDataRead(UUID uuid, byte[] data) {
        	String strVal = new String(data);
        	Log.v(TAG, "onDataRead(): uuid=" + uuid + 
        			" data=" + strVal);
        	onIncomingData(data);
        	
        }
        
		@Override
        public void onCharacteristicChanged( UUID uuid, byte[] data ) {
        	Log.v(TAG, "onCharacteristicChanged(): uuid=" + uuid + 
        			" data=" + data);
        	onIncomingData(data);
        }
		
		@Override
		public void onDataWrite(byte[] data) {
			Log.v(TAG, "wrote data: " + Strings.toHexString(data));
		}
		
		@Override
		public void onActionReceived(Context context, String action, Intent intent) {
			Log.w(TAG, "Unknown action: " + action);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	};	
	
	/**
	 * Code to manage Service lifecycle.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBleService = ((BluetoothLeServiceBack.LocalBinder) service).getService();
			if (!mBleService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
			mBleService.setListener(mBleEventReceiver);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBleService = null;
		}
	};
	
	/**
	 * initialise the BLE service
	 */
	public void init() {

		// setup the intent to start the BleService
    	mContext.bindService(new Intent(mContext, BluetoothLeServiceBack.class),  
    								mServiceConnection, Context.BIND_AUTO_CREATE);
		
		// register BLE receiver
		Log.v(TAG, "Register the bluetooth broadcast receiver");
		LocalBroadcastManager.getInstance(mContext)
				.registerReceiver(mBleEventReceiver, BluetoothLeServiceBack.populateFilter(new IntentFilter()));

	}
	
    /**
     * unregisters the bluetooth broadcast receiver
     */
    public void shutdown() {
		try {
			// unregister the bluetooth broadcast receiver
			Log.v(TAG, "unregister the bluetooth broadcast receiver");
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBleEventReceiver);
			mContext.unbindService(mServiceConnection);
        } catch (Throwable e) {
        	// ignore ...
        }
    }
    
    /* ************************************************************************************
     * DEBUG functions ....
     * ***********************************************************************************/

    /**
     * testing ble data sends ...
     */
    public void test() {

    	BluetoothGattCharacteristic c = mGattChar;
    	
		ByteBuf b = new ByteBuf();
		b.append((byte)0x8E);
		b.append((byte)0x01);
		b.append((byte)0x12);
		b.append((byte)0x52);
		b.append((byte)0x11);
		mBleService.writeCharacteristic(c, b.toArray());
		
		b = new ByteBuf();
		b.append((byte)0x6A);
		b.append((byte)0x00);
		b.append((byte)0x01);
		b.append((byte)0x00);
		b.append((byte)0x1F);
		b.append((byte)0x04);
		b.append((byte)0x00);
		b.append((byte)0x00);
		b.append((byte)0x00);
		b.append((byte)0x00);
		mBleService.writeCharacteristic(c, b.toArray());
    	
    }

	/**
	 * the heart and soul of this class: SENDING through the BLE queue
	 * @param sendBytes   -> the data bytes to send
	 * @param packetType -> the packet type to use for this packet series
	 * @return true if okay
	 */
	public boolean sendData(byte[] sendBytes, AcpPacketType packetType) {
		
		// sanity check
		if (sendBytes == null) {
			sendBytes = new byte[0];
		}
		Log.v(TAG, "sendData(): packetType=" + packetType + " data=" + Strings.toHexString(sendBytes));

		// send packet header
		AcpPacketHeader header = new AcpPacketHeader(AcpDeviceType.MOBILE, mPacketId, packetType);
		byte[] headerBytes = header.toByteArray();
		
		// put header + data together
		ByteBuf sendBuf = new ByteBuf();
		sendBuf.append(headerBytes);
		sendBuf.append((byte)ByteBuf.unsign((short)sendBytes.length));
		sendBuf.append(sendBytes);
		
		// now this is the total packet length
		int totalLength = headerBytes.length + 1 + sendBytes.length; 
		Log.v(TAG, "totalDataLength=" + totalLength);
		
		BleAdpStx stxMsg = new BleAdpStx();
		
		// setup stx message
		stxMsg.packetType = AdpPacketType.ADP_MARK_STX;
		stxMsg.numPackets = totalLength / 18;
		stxMsg.packetSize = 18;
		stxMsg.crc = (short)CrcCalc.calc(sendBuf.toArray());
		Log.v(TAG, "bytes to crc: " + Strings.toHexString(sendBuf.toArray()) +
				" crc=" + Integer.toHexString((int)stxMsg.crc));
		
		// round up numPackets ...
		if ((totalLength % 18) != 0) {
			stxMsg.numPackets++;
		}

		byte[] stxMsgBytes = stxMsg.toByteArray();
		
		synchronized (mLock) {
			ByteBuf stxPacketBuf = new ByteBuf(stxMsgBytes);
			Log.v(TAG, "send stxPacket: " + Strings.toHexString(stxMsgBytes));
			writeValue(stxPacketBuf);
			// now use a buffer for the data to send
			int txRxPtr = 0;
			ByteBufReader r = ByteBufReader.attachTo(sendBuf);
			for (int packetIdx = 0; packetIdx < stxMsg.numPackets; packetIdx++) {
				// setup transmit packet
				ByteBuf txBuf = new ByteBuf();
				txBuf.append(AdpPacketType.ADP_MARK_DATA.getValue());
				txBuf.append((byte)packetIdx);
				int txLen = Math.min(18, r.size() - txRxPtr);
				byte[] txData = r.readByteRange(txRxPtr, txRxPtr + txLen);
				txBuf.append(txData);
				Log.v(TAG, String.format("Send ADP packet %d: txLen=%d ptr=%d range=%s",
						packetIdx, txLen, txRxPtr, Strings.toHexString(txData)));
				writeValue(txBuf);
				// update buffer pointer
				txRxPtr += txLen;
			}
			// and that should be it
		}

		return true;
		
	}

	void writeValue(ByteBuf buf) {
		if (mGattService == null) {
			Log.w(TAG, "No service with the required UUID!");
		} else if (mGattChar == null) {
			Log.w(TAG, "No characteristic with uuid " + 
					TordeVikCommConstants.UUID_TORDEVIK_CHARACTERISTIC + "!");
		} else {
			mBleService.writeCharacteristic(mGattChar, buf.toArray());
		}
	}

	/**
	 * process a fully acquired event 
	 */
	void processEventData(EventData evt) {
		if (evt == null) {
			Log.w(TAG, "No event data");
			return;
		}
		try {
			ByteBuf eventPacket = new ByteBuf();
			// now process all data packets
			Log.v(TAG, "processEventData(): " + evt.numPackets + " packets");
			ByteBufReader r = ByteBufReader.attachTo(evt.buffer); 
			/*
			 * now we start analyzing the combined packet. 
			 */
			AcpPacketHeader packetHeader = AcpPacketHeader.from(r);
			int dataLen = r.readByte();
			Log.v(TAG, "packetHeader=" + packetHeader + " dataLen=" + dataLen);
			int headerLen = r.getPosition();
			Log.v(TAG, "headerLen=" + headerLen);
			// get the packet type
			switch (packetHeader.packetType) {
            case ACP_PKT_IDENT:  
            case ACP_PKT_CONN_RQST:  
            case ACP_PKT_CONN_RESP:  
            case ACP_PKT_SYNC_RQST:  
            case ACP_PKT_SYNC_RESP:  
            case ACP_PKT_ASYNC_EVT:
            	break;
			default: {
				Log.v(TAG, "packetType=" + packetHeader.packetType);
				setPacketId(packetHeader.packetId + 1);
				// now go back before dataLen
				r.seekTo(headerLen-1);
				// now get all remaining bytes	
				byte[] remainingData = r.readRemainingBytes();
				Log.v(TAG, "remainingData=" + Strings.toHexString(remainingData));
				// add a byte with the packet type
				eventPacket.append((byte)packetHeader.packetType.ordinal());
				// now add the remaining data into the queue again
				eventPacket.append(remainingData);
				break;
			}
			} 
		    if (eventPacket.toArray().length > 0) {
		    	synchronized (mWaitingPackets) {
		    		mWaitingPackets.add(eventPacket);
		    	}
		    }
		    mListener.onIncomingPacket(packetHeader.packetType);
		} catch (Throwable x) {
			Log.e(TAG, x.getMessage(), x);
		}
	}
	
	ByteBuf findWaitingPacketWithType(int packetType) {
		ByteBuf result = null;
		synchronized (mWaitingPackets) {
			for (Iterator<ByteBuf> i = mWaitingPackets.iterator(); i.hasNext();) {
				ByteBuf v = i.next();
				byte[] bytes = v.toArray();
			    if (bytes != null && bytes[0] == packetType) {
			    	result = v;
			    	// remove from list
			    	i.remove();
			    	break;
			    }
			}
	    }
		return result;
	}
	
	void onIncomingData(byte[] data) {

		if (data.length < 3) {
			Log.w(TAG, "Data too short: " + Strings.toHexString(data));
			return;
		}
		// analyze incoming data
		Log.v(TAG, "onIncomingData(): data=" + Strings.toHexString(data));
		ByteBufReader r = ByteBufReader.attachTo(new ByteBuf(data));
		AdpPacketType packetType = AdpPacketType.from(r.readByte());
		Log.v(TAG, "packetType=" + packetType);
		switch (packetType) {
		case ADP_MARK_STX: {
			// this is an STX packet
			byte numPackets = r.readByte();
			short receivedCrc = r.readShort();
			// NOTE this, because we need a swap here ...
			receivedCrc = Short.reverseBytes(receivedCrc);
			Log.v(TAG, "numPackets=" + numPackets + " crc=" + Integer.toHexString((int)receivedCrc));
			synchronized (mEventQueue) {
				mEventQueue.add(new EventData(numPackets, receivedCrc));
			}
			break;
		}
		case ADP_MARK_ETX: {
			// ignore this for now
			break;
		}
		case ADP_MARK_DATA: {
			// packet number
			int packetIdx = r.readByte();
			// now get all remaining bytes
			byte[] remaining = r.readRemainingBytes();
			Log.v(TAG, "packetIdx=" + packetIdx + " remaining=" + Strings.toHexString(remaining));
			synchronized (mEventQueue)  {
				EventData evt = mEventQueue.peek();
				if (evt != null) {
					evt.buffer.append(remaining);
					// check whether we are done
					if (packetIdx >= evt.numPackets-1) {
						Log.v(TAG, "Got all expected packets, processing event");
						int localCrc = CrcCalc.calc(evt.buffer.toArray());
						Log.v(TAG, "localCrc=" + Integer.toHexString(localCrc) + 
								" evt.crc=" + Integer.toHexString((int)evt.crc));
						// the event is only processed if the CRCs match
						EventData evtData = mEventQueue.poll();
						if ((short) localCrc == evtData.crc) {
							processEventData(evtData);
						} else {
							Log.w(TAG, "CRC mismatch, dropping event: localCrc=" + Integer.toHexString(localCrc) +
									" evt.crc=" + Integer.toHexString((int)evtData.crc));
						}
					}
				} else {
					Log.e(TAG, "No EventData in queue to add packet to!");
				}
			}
			// that should be it
			break;
		}
		default: 
			Log.w(TAG, "Unknown STX packet type");
			return;
		}
	}
	
	/**
	 * log SEND BLE packet, if logging is enabled
	 * TODO -- Document log format
	 */
	void logSend(String methodName, byte[] data) {
	    if (mLogging) {
            TordeVikLog.get().logSend(methodName, Strings.toHexString(data));
	    }
	}

    /**
     * log RECEIVED BLE packet, if logging is enabled
     * TODO -- Document log format
     */
    void logReceive(String methodName, byte[] data) {
        if (mLogging) {
            TordeVikLog.get().logReceive(methodName, Strings.toHexString(data));
        }
    }
}
