/*
 * Checks three things: Utils' meter and yard conversion, UnitLocale's choice of imperial or metric
 * by the configured country, and Utils' week, day and month arithmetic on yyyy-MM-dd strings.
 */
package tordevik.com.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;

/** The unit, week and date rules the safe places, distance settings and activity views rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    @Test
    public void safePlaceRadiusConvertsBetweenMetersAndYardsBothWays() {
        // 100 yd × 0.9144 m/yd = 91.44 m; the 1e-9 delta absorbs floating-point rounding in both
        // directions.
        assertEquals(91.44, Utils.yardsToMeters(100), 1e-9);
        assertEquals(100, Utils.metersToYards(91.44), 1e-9);
        assertEquals(250, Utils.yardsToMeters(Utils.metersToYards(250)), 1e-9);
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void unitSystemFollowsThePhonesCountry() {
        assertSame(UnitLocale.Imperial, UnitLocale.getDefault(RuntimeEnvironment.getApplication()));
        assertSame(UnitLocale.LOCALE.IMPERIAL, UnitLocale.getDefaultLocale(RuntimeEnvironment.getApplication()));

        // Changing the qualifiers mid-test switches the configuration, and both getters follow the
        // new country.
        RuntimeEnvironment.setQualifiers("de-rDE");
        assertSame(UnitLocale.Metric, UnitLocale.getDefault(RuntimeEnvironment.getApplication()));
        assertSame(UnitLocale.LOCALE.METRIC, UnitLocale.getDefaultLocale(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void weeksDaysAndMonthsAreCountedAcrossMonthAndYearEnds() throws Exception {
        // 2024-01-03 is a Wednesday
        assertArrayEquals(new String[]{"2023-12-31", "2024-01-06"}, Utils.getStartAndEndDayOfWeek("2024-01-03", format));
        assertArrayEquals(new String[]{"2024-01-01", "2024-01-07"}, Utils.getStartAndEndDayOfWeek("2024-01-03", format, "monday"));
        assertEquals("2024-01-07", Utils.getEndDayOfWeek("2024-01-07", format, true));

        // Two days after February 28 is March 1 only because this leap year has a February 29.
        assertEquals("2024-03-01", Utils.getNextDate("2024-02-28", 2, format));
        // The result is the second date minus the first, so an earlier second date gives a
        // negative count.
        assertEquals(-7, Utils.getDatesDiff("2024-01-06", "2023-12-30", format));
        assertEquals(31, Utils.getDatesDiff("2024-03-01", "2024-04-01", format));
        // the daily view's "is this today": any time of the same day is 0 days on
        assertEquals(0, Utils.getDatesDiff(format.parse("2024-03-31"),
                new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-31 23:30")));
        assertEquals("2024-02-01", Utils.getNextMonthFirst("2024-01-31", 1, format));
        // An unparseable date gives null instead of throwing an exception.
        assertNull(Utils.getNextDate("not a date", 1, format));
    }
}
