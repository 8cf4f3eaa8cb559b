package tordevik.com.android.asynctask;

import android.os.AsyncTask;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Works out sunrise and sunset at a place on a day of the current year, in the phone's time
 * zone, with the sunrise equation of the Almanac for Computers (zenith 90°50'). The listener gets
 * them as hours on the day ring of DailyActivityData: the local hour, rounded, plus 6 (the ring
 * has midnight at the bottom; its defaults 13 and 23 are 7:00 and 17:00). It gets -1, -1 where
 * the sun does not rise or does not set that day.
 */
public class SunriseAndSunsetTask extends AsyncTask<Void, Void, int[]> {

    public interface ISunriseSunsetListener {
        void onSunriseSunset(int sunrise, int sunset);
    }

    private static final double ZENITH = 90.833;
    private static final int RING_OFFSET_HOURS = 6;

    private final double latitude;
    private final double longitude;
    private final int day;
    private final int month;
    private final ISunriseSunsetListener listener;

    /**
     * @param day   day of the month
     * @param month Calendar month (0 = January)
     */
    public SunriseAndSunsetTask(double latitude, double longitude, int day, int month, ISunriseSunsetListener listener) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.day = day;
        this.month = month;
        this.listener = listener;
    }

    @Override
    protected int[] doInBackground(Void... params) {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);
        date.set(Calendar.HOUR_OF_DAY, 12);
        double zoneHours = TimeZone.getDefault().getOffset(date.getTimeInMillis()) / 3600000.0;
        int dayOfYear = date.get(Calendar.DAY_OF_YEAR);

        double sunrise = utcHour(dayOfYear, true);
        double sunset = utcHour(dayOfYear, false);
        if (Double.isNaN(sunrise) || Double.isNaN(sunset))
            return new int[]{-1, -1};
        return new int[]{ringHour(sunrise + zoneHours), ringHour(sunset + zoneHours)};
    }

    @Override
    protected void onPostExecute(int[] result) {
        listener.onSunriseSunset(result[0], result[1]);
    }

    private static int ringHour(double localHour) {
        return (int) Math.round(normalize(localHour, 24)) + RING_OFFSET_HOURS;
    }

    /** UTC hour of sunrise (or sunset), NaN when the sun stays up or down all day. */
    private double utcHour(int dayOfYear, boolean rising) {
        double lngHour = longitude / 15;
        double t = dayOfYear + ((rising ? 6 : 18) - lngHour) / 24;

        // the sun's mean anomaly and true longitude
        double m = 0.9856 * t - 3.289;
        double l = normalize(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360);

        // right ascension, in the same quadrant as the longitude, in hours
        double ra = normalize(Math.toDegrees(Math.atan(0.91764 * tan(l))), 360);
        ra += Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90;
        ra /= 15;

        double sinDec = 0.39782 * sin(l);
        double cosDec = Math.cos(Math.asin(sinDec));
        double cosH = (cos(ZENITH) - sinDec * sin(latitude)) / (cosDec * cos(latitude));
        if (cosH > 1 || cosH < -1)
            return Double.NaN;

        double h = Math.toDegrees(Math.acos(cosH));
        if (rising)
            h = 360 - h;
        h /= 15;

        double localMeanTime = h + ra - 0.06571 * t - 6.622;
        return normalize(localMeanTime - lngHour, 24);
    }

    private static double normalize(double value, double range) {
        double v = value % range;
        return v < 0 ? v + range : v;
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    private static double tan(double degrees) {
        return Math.tan(Math.toRadians(degrees));
    }
}
