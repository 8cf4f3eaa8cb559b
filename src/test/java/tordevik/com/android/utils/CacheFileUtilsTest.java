/*
 * Checks that a dashboard cached with a Context is read by the context-free readers, and that
 * BluetoothAddress adds to an address with carry.
 */
package tordevik.com.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The cached dashboard: what the newer code writes with a Context, the older callers read. */
@RunWith(RobolectricTestRunner.class)
public class CacheFileUtilsTest {

    @Test
    public void dashboardWrittenByTheNewerCodeIsReadByTheOlderCallers() {
        Context context = RuntimeEnvironment.getApplication();
        CacheFileUtils.writeToFile(context, "userInfo", "{\"user_dashboard\":{\"id\":7,\"name\":\"Ann\",\"relations\":["
                + "{\"status\":\"OWNER\",\"dog\":{\"slug\":\"rex-1\",\"bluetooth_id\":\"A3D1DF5010EF\",\"device_hardware_version\":\"fitbarkv4\"}},"
                + "{\"status\":\"FOLLOWER\",\"dog\":{\"slug\":\"bella-2\",\"bluetooth_id\":\"B1B2B3B4B5B6\",\"device_hardware_version\":\"fitbarkv2\"}}]}}");

        assertEquals(2, CacheFileUtils.getUserDogsList().size());
        // The stored hex id comes back with its six bytes in reverse order, colon-separated and in
        // upper case.
        assertTrue(CacheFileUtils.getUserDogsBleList().contains("EF:10:50:DF:D1:A3"));
        assertEquals("Ann", CacheFileUtils.getUserDetails()[0]);
        // True only for the hardware version of a dog whose relation is OWNER; the FOLLOWER dog's
        // version gives false.
        assertTrue(CacheFileUtils.isOwnerOf(context, "fitbarkv4"));
        assertFalse(CacheFileUtils.isOwnerOf(context, "fitbarkv2"));
    }

    @Test
    public void bootloaderAddressIsTheDeviceAddressPlusOne() {
        // upper case, as BluetoothAdapter.getRemoteDevice takes it (the DFU connects to this address)
        assertEquals("EF:10:50:DF:D1:A4", BluetoothAddress.getIncrementedDeviceAddress("EF:10:50:DF:D1:A3", 1));
        // Adding one to a last byte of FF wraps it to 00 and carries one into the byte before it;
        // lower-case input comes back in upper case.
        assertEquals("EF:10:50:DF:D2:00", BluetoothAddress.getIncrementedDeviceAddress("ef:10:50:df:d1:ff", 1));
    }
}
