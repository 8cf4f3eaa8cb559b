package com.tordevik.android.lib.ble.protocol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.os.Looper;

import com.tordevik.android.lib.ble.bluetooth.BluetoothLeService;
import com.tordevik.android.lib.ble.model.HourlyData;
import com.tordevik.android.lib.socketapi.SocketApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Packets the tracker notifies on its data port, in STX and 18-byte data frames, pass
 * BluetoothLeService and TordeVikHardware and reach the TordeVikComm listener.
 */
@RunWith(RobolectricTestRunner.class)
public class TordeVikCommTest {

    private static final String ADDRESS = "C9:4E:92:39:CD:20";

    private final List<String> heard = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic dataPort;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        TordeVikComm comm = new TordeVikComm(app, new DefaultTordeVikCommListener() {
            @Override
            public void onServicesDiscovered() {
                heard.add("services");
            }

            @Override
            public void onHourlyStatsResult(HourlyData hourly, boolean explicitRequest) {
                int[] activity = hourly.getActivity();
                heard.add("hour " + hourly.getTimestamp() + " " + activity.length + " " + activity[59]);
            }

            @Override
            public void onBatteryLevelResult(byte level) {
                heard.add("battery " + level);
            }

            @Override
            public void onUnsentBitmapResult(byte[] bitmap) {
                heard.add("bitmap " + bitmap.length + " " + bitmap[0]);
            }

            @Override
            public void onUnsentBitmapResultComplete() {
                heard.add("nothing unsent");
            }

            @Override
            public void onBurnFailed(int code) {
                heard.add("burn failed " + code);
            }

            @Override
            public void onWIFIConnectionFailed() {
                heard.add("wifi failed");
            }
        }, "TordeVik");
        idle();

        comm.connectTo(ADDRESS);
        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService tordevik = new BluetoothGattService(TordeVikCommConstants.UUID_TORDEVIK_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dataPort = new BluetoothGattCharacteristic(TordeVikCommConstants.UUID_TORDEVIK_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        tordevik.addCharacteristic(dataPort);
        shadowOf(gatt).addDiscoverableService(tordevik);
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        assertEquals(Arrays.asList("services"), heard);
        heard.clear();
    }

    @Test
    public void hourlyRecordSpreadOverFifteenFramesReachesTheListener() {
        ByteBuf record = new ByteBuf();
        record.append((byte) 1);          // valid
        record.append((short) 5);         // hour index
        record.append((short) 0);
        record.append(1700000000);        // timestamp
        for (int minute = 0; minute < 60; minute++) {
            record.append(minute * 10);
        }
        deviceSends(AcpPacketType.ACP_PKT_GET_HOUR_SUMMARY_NOT_SENT_RESP, 0, record.toArray());

        assertEquals(Arrays.asList("hour 1700000000 60 590"), heard);
    }

    @Test
    public void unsentBitmapIsReadWholeAfterItsHeader() {
        byte[] bitmap = new byte[21];
        bitmap[0] = (byte) 0x80;
        deviceSends(AcpPacketType.ACP_PKT_GET_HOUR_SUMMARY_BITMAP_RESP, 0, bitmap);
        deviceSends(AcpPacketType.ACP_PKT_GET_HOUR_SUMMARY_BITMAP_RESP, 0, new byte[21]);

        assertEquals(Arrays.asList("bitmap 21 -128", "nothing unsent"), heard);
    }

    @Test
    public void anEventPacketDoesNotHoldUpTheAnswersAfterIt() {
        deviceSends(AcpPacketType.ACP_PKT_ASYNC_EVT, 0, new byte[]{1});
        deviceSends(AcpPacketType.ACP_PKT_SEND_BATTERY_RESP, 0, new byte[]{87});

        assertEquals(Arrays.asList("battery 87"), heard);
    }

    @Test
    public void packetWithWrongCrcIsDropped() {
        deviceSends(AcpPacketType.ACP_PKT_SEND_BATTERY_RESP, 1, new byte[]{87});

        assertEquals(new ArrayList<String>(), heard);
    }

    @Test
    public void refusedBurnAndFailedWifiConnectionAreReported() {
        deviceSends(AcpPacketType.ACP_PKT_FW_UPGRADE_RESP, 0, new byte[]{0});
        deviceSends(AcpPacketType.ACP_PKT_SEND_WIFI_CONN_RESP, 0, new byte[]{0});

        assertEquals(Arrays.asList("burn failed 0", "wifi failed"), heard);
    }

    @Test
    public void socketFrameHeaderCarriesATwoByteSizeAndTheDataFrameEndsWithOneByte() {
        byte[] header = new TordeVikCommProtocol.FrameHeader(TordeVikCommProtocol.TORDEVIK_SYNC1, 7,
                TordeVikCommProtocol.TORDEVIK_CMD_DATA, 300).toBytes();
        assertEquals(5, header.length);
        assertEquals(300, new SocketApi.FrameHeader(header, header.length).size);

        final List<byte[]> sent = new ArrayList<>();
        TordeVikCommProtocol protocol = new TordeVikCommProtocol() {
            @Override
            public boolean sendData(byte[] dataToSend) {
                sent.add(dataToSend);
                return true;
            }
        };
        protocol.sendRemoteData(new byte[]{1, 2, 3});
        protocol.checkDataToSend();
        byte[] frame = sent.get(0);
        assertEquals(5 + 3 + 1, frame.length);
        assertEquals((byte) 0xAA, frame[frame.length - 1]);
    }

    /**
     * The tracker's side: an STX frame (marker, frame count, CRC little-endian; the CRC off by
     * crcError), then the ACP packet in data frames of 18 bytes.
     */
    private void deviceSends(AcpPacketType type, int crcError, byte[] payload) {
        ByteBuf acp = new ByteBuf();
        acp.append((byte) AcpDeviceType.BRACELET.getValue());
        acp.append((byte) 0);
        acp.append((byte) type.ordinal());
        acp.append((byte) payload.length);
        acp.append(payload);
        byte[] packet = acp.toArray();
        int frames = (packet.length + 17) / 18;

        ByteBuf stx = new ByteBuf();
        stx.append(AdpPacketType.ADP_MARK_STX.getValue());
        stx.append((byte) frames);
        stx.append((short) (CrcCalc.calc(packet) + crcError));
        notifyDataPort(stx.toArray());
        for (int i = 0; i < frames; i++) {
            ByteBuf frame = new ByteBuf();
            frame.append(AdpPacketType.ADP_MARK_DATA.getValue());
            frame.append((byte) i);
            frame.append(Arrays.copyOfRange(packet, i * 18, Math.min(packet.length, i * 18 + 18)));
            notifyDataPort(frame.toArray());
        }
        idle();
    }

    private void notifyDataPort(byte[] frame) {
        dataPort.setValue(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, dataPort);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
