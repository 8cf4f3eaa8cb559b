/*
 * Checks that the firmware list stored by each per-hardware setter in AppSharedPreferences is the
 * one its getters search by version. setUp clears the static preferences field so each test starts
 * from the current application. Each stored list holds an old entry as well as the requested
 * version, so a lookup has to match by version.
 */
package tordevik.com.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What one part of the app stores in the preferences, the others read. */
@RunWith(RobolectricTestRunner.class)
public class AppSharedPreferencesTest {

    private Context context;

    @Before
    public void setUp() {
        // The static field outlives a single test in the same process; nulling it keeps a test
        // from seeing an earlier test's instance.
        AppSharedPreferences.sSharedPreferences = null;
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void eachHardwaresFirmwareIsLookedUpInTheListItsSetterStored() {
        AppSharedPreferences.setFWList(context, list("1.5.0", "0x1A2B", "fw_1.5.0.bin"));
        AppSharedPreferences.setFWV2List(context, list("2.5.0", "0x2B", "fw_2.5.0.zip"));
        AppSharedPreferences.setFWVGPSList(context, list("3.5.0", "0x3B", "fw_3.5.0.zip"));
        AppSharedPreferences.setFWV4List(context, list("4.5.0", "0x4B", "fw_4.5.0.zip"));

        assertEquals("0x1A2B", AppSharedPreferences.getSelectedFWCRC(context, "1.5.0"));
        assertEquals("fw_1.5.0.bin", AppSharedPreferences.getSelectedFWBinPath(context, "1.5.0"));
        assertEquals("fw_2.5.0.zip", AppSharedPreferences.getSelectedFWV2BinPath(context, "2.5.0"));
        assertEquals("fw_3.5.0.zip", AppSharedPreferences.getSelectedFwGpsBinPath(context, "3.5.0"));
        assertEquals("fw_4.5.0.zip", AppSharedPreferences.getSelectedFwV4BinPath(context, "4.5.0"));
        // The device type picks the list that is searched: the GPS type reads the list stored by
        // setFWVGPSList.
        assertEquals("fw_3.5.0.zip", AppSharedPreferences.getSelectedFwPath(context, "3.5.0", TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_GPS));
        // a version of another hardware is not in this one's list
        assertNull(AppSharedPreferences.getSelectedFwPath(context, "4.5.0", TordeVikDevice.DEV_TYPE.DEV_TYPE_TORDEVIK_2));
    }

    private static String list(String version, String crc, String path) {
        // Each list starts with a 0.1.0 entry that is not latest, followed by the requested
        // version marked latest.
        return "{\"fw_list\":[{\"version\":\"0.1.0\",\"crc\":\"0x1\",\"is_latest\":false,\"path\":\"old\"},"
                + "{\"version\":\"" + version + "\",\"crc\":\"" + crc + "\",\"is_latest\":true,\"path\":\"" + path + "\"}]}";
    }
}
