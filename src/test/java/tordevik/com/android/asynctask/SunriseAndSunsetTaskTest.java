/*
 * Runs SunriseAndSunsetTask for fixed places and dates and checks the two ring hours it hands its
 * callback, with the default time zone forced per test and restored afterwards.
 */
package tordevik.com.android.asynctask;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The day ring's sun arc: hours on the ring are the local hour + 6 (midnight at the bottom). */
@RunWith(RobolectricTestRunner.class)
public class SunriseAndSunsetTaskTest {

    /**
     * Captured when the test instance is made, so restoreZone can put back the process-wide
     * default that the test changes.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void londonMidsummerSunRisesAtFiveAndSetsAtNineAndTromsoHasNoSunset() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        // London, 21 June: sunrise 04:43, sunset 21:21 (BST)
        assertArrayEquals(new int[]{5 + 6, 21 + 6}, run(51.5074, -0.1278, 21, Calendar.JUNE));
        // Tromsø, 21 June: midnight sun
        assertArrayEquals(new int[]{-1, -1}, run(69.6492, 18.9553, 21, Calendar.JUNE));
    }

    /**
     * get blocks until the background work ends, and the main looper is then idled so the
     * callback, posted there, has written both hours into the array before it is returned; -1 in
     * both slots is how the midnight-sun case comes back.
     */
    private static int[] run(double lat, double lng, int day, int month) throws Exception {
        int[] result = new int[2];
        SunriseAndSunsetTask task = new SunriseAndSunsetTask(lat, lng, day, month, (sunrise, sunset) -> {
            result[0] = sunrise;
            result[1] = sunset;
        });
        task.execute();
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }
}
