package tordevik.com.android.models;

/**
 * A day of the calendar: year, month (0-based, as Calendar.MONTH) and day of the month.
 */
public class Day {

    private int year;
    private int month;
    private int day;

    public Day(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
