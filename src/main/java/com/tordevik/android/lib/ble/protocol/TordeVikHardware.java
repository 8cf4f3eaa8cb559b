/*
 * Connects to a TordeVik BLE device through a bound BluetoothLeService and frames packets in both
 * directions. Binding and receiver registration start in the constructor; once GATT services are
 * discovered, the matching characteristic is stored and notifications are turned on. sendData
 * wraps a payload in an ACP header and a length byte, then writes an STX packet that announces the
 * chunk count and CRC, followed by numbered DATA chunks. Incoming STX packets queue an EventData,
 * and DATA chunks fill it until the last index arrives. After a CRC check the packet is parsed,
 * stored in mWaitingPackets and announced to the Listener, which then fetches it by type and
 * removes it.
 */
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
import com.tordevik.android.lib.ble.bluetooth.BluetoothLeService;
import com.tordevik.android.lib.ble.util.FileLog;
import com.tordevik.android.lib.ble.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class TordeVikHardware {

    static final String TAG = TordeVikHardware.class.getSimpleName()
            + "-- BluetoothLeService";
    /**
     * Held across the whole STX-plus-DATA write sequence so two threads' chunk streams cannot
     * interleave on the characteristic.
     */
    private final Object mLock = new Object(); // Lock for sendData()
    /**
     * Reassemblies in progress, in FIFO order; only the head receives DATA chunks, and every
     * access synchronizes on the queue itself.
     */
    private final Queue<EventData> mEventQueue = new LinkedList<EventData>();
    /**
     * Parsed incoming packets, each starting with the packet type's ordinal byte; guarded by
     * synchronizing on the list, and kept until a caller removes them.
     */
    private final ArrayList<ByteBuf> mWaitingPackets = new ArrayList<ByteBuf>();
    private BluetoothLeService mBleService;
    /**
     * Id placed in the header of each outgoing packet; processEventData sets it to a received id
     * plus one for some packet types.
     */
    private int mPacketId = 0x0;

    private boolean mLogging = false;

    private BluetoothGattService mGattService = null;
    private BluetoothGattCharacteristic mGattChar = null;

    private final Context mContext;
    private final Listener mListener;


    public static enum Status {
        FC_COMM_BT_HW_INIT,
        FB_COMM_BT_HW_ERROR,
        FB_COMM_BT_HW_SCANNING,
        FB_COMM_BT_HW_UPDATE,
        FB_COMM_BT_HW_UPDATE_WAIT,
        FB_COMM_BT_HW_UPDATE_RUNNING,
        FB_COMM_BT_HW_CONNECTED,
        FB_COMM_BT_BASE_STATION_PROG
    }

    /**
     * Container for a complete TordeVik packet
     */
    static class EventData {
        /**
         * Collects the payload bytes of the DATA chunks in arrival order; numPackets and crc come
         * from the preceding STX packet.
         */
        final ByteBuf buffer = new ByteBuf();
        final byte numPackets;
        final short crc;

        EventData(byte numPackets, short crc) {
            this.numPackets = numPackets;
            this.crc = crc;
        }
    }

    /**
     * Listener to Bluetooth events
     */
    interface Listener {
        void onGattConnected();

        void onGattDisconnected();

        void onIncomingPacket(AcpPacketType packetType);

        void onServicesDiscovered();
    }

    /**
     * Handles Bluetooth events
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

        // Takes the first service matching either the full or the 16-bit TordeVik UUID and stops
        // there. mGattService can be set even when no characteristic is found, but the listener is
        // told only when one is.
        @Override
        public void onServicesDiscovered() {
            List<BluetoothGattService> gattServices = mBleService.getSupportedGattServices();
            for (BluetoothGattService service : gattServices) {
                if (TordeVikCommConstants.UUID_TORDEVIK_SERVICE.equals(service.getUuid())
                        || TordeVikCommConstants.UUID_TORDEVIK_SERVICE_16BIT.equals(service.getUuid())) {
                    mGattService = service;

                    mGattChar = service
                            .getCharacteristic(TordeVikCommConstants.UUID_TORDEVIK_CHARACTERISTIC);

                    // When the direct lookup gives nothing, each characteristic's UUID string is
                    // compared with a fixed literal, and the first match is taken.
                    if (mGattChar == null) {
                        // Fall back to looking the characteristic up by its UUID string
                        List<BluetoothGattCharacteristic> gattCharacteristics = service
                                .getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            if (gattCharacteristic
                                    .getUuid()
                                    .toString()
                                    .equals("0000ffa3-0000-1000-8000-00805f9b34fb")) {
                                mGattChar = gattCharacteristic;
                                break;
                            }
                        }
                    }

                    if (mGattChar != null) {
                        // Notifications make the device's pushes arrive through
                        // onCharacteristicChanged, which is the receive path into onIncomingData.
                        mBleService.setCharacteristicNotification(mGattChar, true);
                    }

                    break;
                }
            }

            if (mGattChar != null) {
                FileLog.getInstance().appendLog(
                        "onServicesDiscovered()" + " TordeVikHardware");
                mListener.onServicesDiscovered();
            }
        }

        @Override
        public void onDataRead(UUID uuid, byte[] data) {
            // The string is only used for the log line; the raw bytes are what get parsed.
            String dataS = new String(data);
            Log.v(TAG, "onDataRead(): uuid=" + uuid + " data=" + dataS);
            onIncomingData(data);
        }

        @Override
        public void onCharacteristicChanged(UUID uuid, byte[] data) {
            Log.v(TAG, "onCharacteristicChanged(): uuid=" + uuid + " data=" + data);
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

    };

    /**
     * Code to manage Service lifecycle.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            // Only a LocalBinder from BluetoothLeService is accepted. The event listener is
            // attached even when initialize() fails, which is only logged.
            if(service instanceof BluetoothLeService.LocalBinder) {
                mBleService = ((BluetoothLeService.LocalBinder)service).getService();
                if (!mBleService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                }
                mBleService.setListener(mBleEventReceiver);

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the service gone, connectTo returns false until a new binding completes.
            mBleService = null;
        }
    };

    public TordeVikHardware(Context context, Listener listener) {
        this.mContext = context;
        this.mListener = listener;

        init();
    }

    /**
     * Re-attaches this object's event receiver as the service listener, for when another component
     * has replaced it; without a bound service it only logs a warning.
     */
    public void setBleServiceListener() {
        if (mBleService != null) {
            Log.v("FBApplication", "TordeVikHardware: ble receiver");
            mBleService.setListener(mBleEventReceiver);
        } else {
            Log.w("FBApplication", "TordeVikHardware: ble callback failed");
        }
    }

    public boolean isLogging() {
        return mLogging;
    }

    public void setLogging(boolean logging) {
        mLogging = logging;
    }

    public int getPacketId() {
        return mPacketId;
    }

    /**
     * Returns the new value, so from 0 the first call gives -1.
     */
    public synchronized int decrementPacketId() {
        return --mPacketId;
    }

    public synchronized void resetPacketId() {
        mPacketId = 0;
    }

    private void setPacketId(int id) {
        Log.w(TAG, "setPacketId(): id=" + id);
        mPacketId = id;
    }

    /** Get the first packet matching the specified type */
    public ByteBuf getFirstWaitingPacketFor(AcpPacketType type) {
        List<ByteBuf> packets = getWaitingPacketsFor(type);
        if (packets.size() > 0) {
            return packets.get(0);
        }
        return null;
    }

    /**
     * Decodes the first byte of each stored packet into a type and collects the matches in order
     * into a new list; the packets stay stored.
     */
    public List<ByteBuf> getWaitingPacketsFor(AcpPacketType type) {
        ArrayList<ByteBuf> ret = new ArrayList<ByteBuf>();
        synchronized (mWaitingPackets) {
        for (ByteBuf packet : mWaitingPackets) {
            ByteBufReader reader = ByteBufReader.attachTo(packet);
            AcpPacketType packetType = AcpPacketType.from(reader.readByte());
            if (type == packetType) {
                ret.add(packet);
            }
        }
        }
        return ret;

    }

    /**
     * ArrayList.remove(Object) removes only the first element equal to the given packet, and does
     * nothing if none is.
     */
    public void consumeWaitingPacket(ByteBuf packet) {
        synchronized (mWaitingPackets) {
            mWaitingPackets.remove(packet);
        }
    }

    public boolean connectTo(BluetoothDevice device) {
        return connectTo(device.getAddress());
    }

    /**
     * Binding is asynchronous, so a call made right after construction returns false until
     * onServiceConnected has stored the service.
     */
    public boolean connectTo(String address) {
        boolean result = false;
        if (mBleService != null) {
            result = mBleService.connect(address);

        } else {
            Log.w(TAG, "No BleService yet, initialize this properly");
        }
        return result;
    }

    public void disconnect() {
        if(mBleService != null) {
            mBleService.disconnect();
        }
    }



    /**
     * BIND_AUTO_CREATE starts the service if needed. The receiver's filter comes from
     * BluetoothLeService.populateFilter, so it gets the actions that service broadcasts. A second
     * call binds and registers again.
     */
    public void init() {

        mContext.bindService(new Intent(mContext, BluetoothLeService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);

        Log.v(TAG, "Register the bluetooth broadcast receiver");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBleEventReceiver,
                BluetoothLeService.populateFilter(new IntentFilter()));
    }

    /**
     * Each step swallows any Throwable, so a repeated call, or one after a failed bind, does not
     * throw.
     */
    public void shutdown() {
        try {
            Log.v(TAG, "unregister the bluetooth broadcast receiver");
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBleEventReceiver);

        } catch (Throwable ignored) {
        }
        try {
            mContext.unbindService(mServiceConnection);
        } catch (Throwable ignored) {
        }

    }

    /**
     * Writes two fixed byte sequences straight to the stored characteristic, skipping sendData's
     * header, CRC and STX/DATA framing; it needs a bound service.
     */
    public void test() {
        BluetoothGattCharacteristic gattChar = mGattChar;
        ByteBuf testPacket = new ByteBuf();
        testPacket.append((byte) 0x8e);
        testPacket.append((byte) 0x01);
        testPacket.append((byte) 0x12);
        testPacket.append((byte) 0x52);
        testPacket.append((byte) 0x11);
        mBleService.writeCharacteristic(gattChar, testPacket.toArray());

        testPacket = new ByteBuf();
        testPacket.append((byte) 0x6a);
        testPacket.append((byte) 0x00);
        testPacket.append((byte) 0x01);
        testPacket.append((byte) 0x00);
        testPacket.append((byte) 0x1f);
        testPacket.append((byte) 0x04);
        testPacket.append((byte) 0x00);
        testPacket.append((byte) 0x00);
        testPacket.append((byte) 0x00);
        testPacket.append((byte) 0x00);
        mBleService.writeCharacteristic(gattChar, testPacket.toArray());



    }

    /**
     * Send data to the TordeVik hardware device
     *
     * @param data       data packet
     * @param packetType Packet type
     * @return always true
     */
    public boolean sendData(byte[] data, AcpPacketType packetType) {
        // Nothing below changes this; write problems only show up in the log, so callers cannot
        // detect failure from the return value.
        boolean result = true;

        // A null payload is sent as an empty one, giving a frame of just the header and a zero
        // length byte.
        if (data == null) {
            data = new byte[0];
        }

        Log.v(TAG, "sendData(): packetType=" + packetType + " data=" + Strings.toHexString(data));

        // Set the common packet header
        AcpPacketHeader acpPacketHeader = new AcpPacketHeader(AcpDeviceType.MOBILE, mPacketId,
                packetType);

        byte[] acpPacketHeaderData = acpPacketHeader.toByteArray();
        ByteBuf fbTxData = new ByteBuf();
        fbTxData.append(acpPacketHeaderData);
        // The byte cast keeps only the low 8 bits of the payload length, so for example 300 is
        // sent as 44.
        fbTxData.append((byte) (ByteBuf.unsign((short) data.length)));
        fbTxData.append(data);
        // Equals the size of fbTxData: header bytes plus one length byte plus the payload.
        int totalDataLength = data.length + acpPacketHeaderData.length + 0x1;
        Log.v(TAG, "totalDataLength=" + totalDataLength);

        BleAdpStx stxMsg = new BleAdpStx();
        stxMsg.packetType = AdpPacketType.ADP_MARK_STX;

        // Integer division rounds down; the remainder check after the CRC rounds up. For example,
        // with ADP_PKT_SIZE 16 and 37 bytes in total, 37/16 = 2, and the remainder 5 makes it 3
        // chunks of 16, 16 and 5 bytes.
        stxMsg.numPackets = totalDataLength / TordeVikCommConstants.ADP_PKT_SIZE;
        stxMsg.packetSize = TordeVikCommConstants.ADP_PKT_SIZE;
        
        byte[] txData = fbTxData.toArray();
        // The CRC covers the full header, length and payload, truncated to 16 bits; the receive
        // path compares reassembled data the same way.
        stxMsg.crc = (short) CrcCalc.calc(txData);

        Log.v(TAG, "bytes to crc: " + Strings.toHexString(fbTxData.toArray())
                + " crc=" + Integer.toHexString(stxMsg.crc));

        if((totalDataLength % TordeVikCommConstants.ADP_PKT_SIZE) != 0) {
            stxMsg.numPackets++;
        }

        byte[] stxMsgData = stxMsg.toByteArray();

        synchronized (mLock) {
            ByteBuf stxPacket = new ByteBuf(stxMsgData);
            Log.v(TAG, "send stxPacket: " + Strings.toHexString(stxMsgData));
            // The STX packet must go first so the device knows how many DATA chunks and which CRC
            // to expect.
            writeValue(stxPacket);


            int txPtr = 0;
            ByteBufReader bufReader = ByteBufReader.attachTo(fbTxData);
            for(int i = 0; i < stxMsg.numPackets; i++) {
                ByteBuf adpPacket = new ByteBuf();
                adpPacket.append(AdpPacketType.ADP_MARK_DATA.getValue());
                // The chunk index is a single byte starting at 0; the receiver treats index
                // numPackets-1 as the last chunk.
                adpPacket.append((byte)i);
                // Only the final chunk can be shorter than ADP_PKT_SIZE, because txPtr advances by
                // full chunks until then.
                int txLen = Math.min(TordeVikCommConstants.ADP_PKT_SIZE, bufReader.size()-txPtr);
                byte[] dataRange = bufReader.readByteRange(txPtr, txPtr+txLen);
                adpPacket.append(dataRange);
                Log.v(TAG, String.format("Send ADP packet %d: txLen=%d ptr=%d range=%s",
                        i, txLen, txPtr, Strings.toHexString(dataRange)));
                writeValue(adpPacket);

                txPtr += txLen;
            }
        }

        return result;
    }

    /**
     * Write a packet to the Bluetooth device
     *
     * @param sendData Packet data
     */
    void writeValue(ByteBuf sendData) {
        BluetoothGattService gattService = mGattService;

        if (gattService == null) {
            Log.w(TAG, "No service with the required UUID!");
        } else {

            BluetoothGattCharacteristic gattChar = mGattChar;
            if (gattChar == null) {
                Log.w(TAG, "No characteristic with uuid " + TordeVikCommConstants.UUID_TORDEVIK_CHARACTERISTIC + "!");
            } else {
                mBleService.writeCharacteristic(gattChar, sendData.toArray());
            }

        }
    }


    /**
     * Process a complete TordeVik Packet
     *
     * @param evt Event data
     */
    void processEventData(EventData evt) {
        if (evt == null) {
            Log.w(TAG, "No event data");
            return;
        }

        try {
            ByteBuf remainingData = new ByteBuf();

            Log.v(TAG, "processEventData(): " + evt.numPackets + " packets");

            ByteBufReader reader = ByteBufReader.attachTo(evt.buffer);
            AcpPacketHeader packetHeader = AcpPacketHeader.from(reader);
            byte dataLen = reader.readByte();
            Log.v(TAG, "packetHeader=" + packetHeader + " dataLen=" + dataLen);

            // This is the position just after the length byte, so it counts the header plus the
            // length byte.
            int headerLen = reader.getPosition();
            Log.v(TAG, "headerLen=" + headerLen);

            // Process the packet type header; only answers move the packet id on
            switch (packetHeader.packetType) {
                // These types leave mPacketId unchanged. Any other type sets it to the received id
                // plus one; a received id of 5 makes the next sendData use 6.
                case ACP_PKT_IDENT:
                case ACP_PKT_CONN_RQST:
                case ACP_PKT_CONN_RESP:
                case ACP_PKT_SYNC_RQST:
                case ACP_PKT_SYNC_RESP:
                case ACP_PKT_ASYNC_EVT:
                    break;
                default:
                    Log.v(TAG, "packetType=" + packetHeader.packetType);
                    setPacketId(packetHeader.packetId + 1);
                    break;
            }
            // Seeking to headerLen-1 steps back onto the length byte. The stored packet therefore
            // reads: type ordinal, length byte, payload.
            reader.seekTo(headerLen-1);
            byte[] remData = reader.readRemainingBytes();
            Log.v(TAG, "remainingData=" + Strings.toHexString(remData));
            // Add the packet type
            remainingData.append((byte)packetHeader.packetType.ordinal());
            // Add the payload data
            remainingData.append(remData);

            // The packet is stored before the listener is called, so the listener can fetch it
            // straight from its callback.
            synchronized (mWaitingPackets) {
                mWaitingPackets.add(remainingData);
            }
            mListener.onIncomingPacket(packetHeader.packetType);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
    }
    /**
     * Find the first packet with the specified packet type
     *
     * @param packetType Packet type (first byte of the packet)
     * @return The matching data
     */

    ByteBuf findWaitingPacketWithType(int packetType) {
        ByteBuf data = null;
        synchronized (mWaitingPackets) {
            for (Iterator<ByteBuf> iter = mWaitingPackets.iterator(); iter.hasNext(); ) {
                ByteBuf bb = iter.next();
                byte[] bbData = bb.toArray();
                if (bbData != null && bbData[0] == packetType) {
                    data = bb;
                    iter.remove();
                    break;
                }
            }
        }
        return data;
    }

    /**
     * Process incoming data
     *
     * @param data The incoming byte data
     */
    void onIncomingData(byte[] data) {
        if (data.length < 3) {
            Log.w(TAG, "Data too short: " + Strings.toHexString(data));
            return;
        }

        Log.v(TAG, "onIncomingData(): data=" + Strings.toHexString(data));


        ByteBufReader reader = ByteBufReader.attachTo(new ByteBuf(data));
        AdpPacketType packetType = AdpPacketType.from(reader.readByte());
        Log.v(TAG, "packetType=" + packetType);
        switch (packetType) {
            case ADP_MARK_STX:
                byte numPackets = reader.readByte();
                // Short.reverseBytes swaps the two bytes that readShort returned before they are
                // stored as the expected CRC.
                short crc = Short.reverseBytes(reader.readShort());
                Log.v(TAG, "numPackets=" + numPackets + " crc=" + Integer.toHexString(crc));
                synchronized (mEventQueue) {
                    mEventQueue.add(new EventData(numPackets, crc));
                }
                break;
            // The chunk index only decides when the message is complete; payloads are appended in
            // arrival order, whatever their index.
            case ADP_MARK_DATA: {
                int packetIndex = reader.readByte();
                byte[] remainingData = reader.readRemainingBytes();
                Log.v(TAG, "packetIndex=" + packetIndex
                        + " remaining=" + Strings.toHexString(remainingData));
                synchronized (mEventQueue) {
                    EventData evt = mEventQueue.peek();
                    if (evt != null) {
                        evt.buffer.append(remainingData);
                        // Completion is reached when the index hits numPackets-1; an STX
                        // announcing 3 chunks finishes on index 2, and one announcing 1 finishes
                        // on index 0.
                        if (packetIndex >= (evt.numPackets-1)) {
                            Log.v(TAG, "Got all expected packets, processing event");
                            // The concatenated chunks rebuild what the sender's CRC covered, and
                            // only the low 16 bits are compared.
                            int localCrc = CrcCalc.calc(evt.buffer.toArray());
                            Log.v(TAG, "localCrc=" + Integer.toHexString(localCrc)
                                    + " evt.crc=" + Integer.toHexString(evt.crc));

                            // The head is removed whether or not the CRC matches, so a corrupted
                            // message does not block the ones queued after it.
                            EventData evtData = mEventQueue.poll();
                            if ((short) localCrc == evtData.crc) {
                                // Runs while the queue lock is still held, so parsing and the
                                // listener callback happen inside it.
                                processEventData(evtData);
                            } else {
                                Log.w(TAG, "CRC mismatch, dropping event: localCrc=" + Integer.toHexString(localCrc)
                                        + " evt.crc=" + Integer.toHexString(evtData.crc));
                            }
                        }
                    } else {
                        // A DATA chunk with no preceding STX has nowhere to go and is discarded.
                        Log.e(TAG, "No EventData in queue to add packet to!");
                    }
                }
                break;
            }
            // ETX packets need no handling here, since completion is detected from the chunk
            // count.
            case ADP_MARK_ETX:
                break;
            default:
                Log.w(TAG,"Unknown STX packet type");
        }
    }

    /**
     * Only when logging has been enabled through setLogging is the data passed to TordeVikLog as a
     * hex string; logReceive works the same way.
     */
    void logSend(String context, byte[] data) {
        if(mLogging) {
            TordeVikLog.get().logSend(context, Strings.toHexString(data));
        }
    }

    void logReceive(String context, byte[] data) {
        if(mLogging) {
            TordeVikLog.get().logReceive(context, Strings.toHexString(data));
        }
    }
}
