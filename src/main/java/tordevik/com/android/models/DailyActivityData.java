/*
 * Holds one day of a dog's activity: the date string, points and goal, rest, active and play
 * durations shown as "HH:MM", and per-hour arrays of minutes and points. These arrays set each
 * hour's bar height and colour. Sunrise and sunset hours are kept both per instance and in static
 * fields. The setters write through to the statics, and updateSunriseSunset copies the statics
 * back, so a value set on one instance becomes the default for instances created or refreshed
 * later. The hour arrays stay null until they are set or generateRandomInput fills them.
 */
package tordevik.com.android.models;

import android.graphics.Color;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class DailyActivityData {

    /**
     * Shared by all instances. The instance fields below copy these values when each object is
     * constructed.
     */
    private static int SUNRISE = 13;
    private static int SUNSET = 23;
    private int sunSet = SUNSET;
    private int sunRise = SUNRISE;
    private String date;
    private int totalPoint;
    private int daily_goal;
    private int points_left;
    private String rest_score;
    private String active_score;
    private String play_score;
    private int[] restValues;
    private int[] activeValues;
    private int[] playValues;
    private int[] hourPoints;
    /**
     * Both stay -1 when the seven-argument constructor is used.
     */
    private int sleepScore = -1;
    private int activityAverage = -1;

    public DailyActivityData(String date, int play_score, int active_score, int rest_score,
                             int points_left, int totalPoint, int daily_goal) {
        this.date = date;
        this.play_score = getStringFromMins(play_score);
        this.active_score = getStringFromMins(active_score);
        this.rest_score = getStringFromMins(rest_score);
        this.points_left = points_left;
        this.totalPoint = totalPoint;
        this.daily_goal = daily_goal;
    }

    public DailyActivityData(String date, int play_score, int active_score, int rest_score,
                             int points_left, int totalPoint, int daily_goal, int sleepScore, int activityAverage) {
        this(date, play_score, active_score, rest_score, points_left, totalPoint, daily_goal);
        this.sleepScore = sleepScore;
        this.activityAverage = activityAverage;
    }

    /**
     * Splits minutes into hours and minutes, each zero-padded to two digits. Example: 125 gives
     * "02:05", and 6000 gives "100:00" because the hours are not truncated.
     */
    private String getStringFromMins(int mins) {

        String scoreString = (mins / 60) + ":";

        if (mins / 60 <= 9) {
            scoreString = "0" + scoreString;
        }
        if (mins % 60 <= 9) {
            scoreString += "0" + (mins % 60);
        } else {
            scoreString += "" + (mins % 60);
        }

        return scoreString;
    }

    public int getTotalPoint() {
        return totalPoint;
    }

    public void setTotalPoint(int totalPoint) {
        this.totalPoint = totalPoint;
    }

    public int getSunSet() {
        return sunSet;
    }

    public void setSunSet(int sunSet) {
        this.sunSet = sunSet;
        // Also changes the shared default that new or refreshed instances pick up.
        SUNSET = sunSet;
    }

    public int getSunRise() {
        return sunRise;
    }

    public void setSunRise(int sunRise) {
        this.sunRise = sunRise;
        SUNRISE = sunRise;
    }

    public int[] getRestValues() {
        return restValues;
    }

    public int getRestMins(int hour) {
        // An hour past the end of the array gives 0; a negative hour or an array that was never
        // set throws.
        return hour < restValues.length ? restValues[hour] : 0;
    }

    public void setRestValues(int[] restValues) {
        this.restValues = restValues;
    }

    public int[] getActiveValues() {
        return activeValues;
    }

    public int getActiveMins(int hour) {
        return hour < activeValues.length ? activeValues[hour] : 0;
    }

    public void setActiveValues(int[] activeValues) {
        this.activeValues = activeValues;
    }

    public int[] getPlayValues() {
        return playValues;
    }

    public int getPlayMins(int hour) {
        return hour < playValues.length ? playValues[hour] : 0;
    }

    public void setPlayValues(int[] playValues) {
        this.playValues = playValues;
    }

    public int getDaily_goal() {
        return daily_goal;
    }

    public void setDaily_goal(int daily_goal) {
        this.daily_goal = daily_goal;
    }

    public int getPoints_left() {
        return points_left;
    }

    public void setPoints_left(int points_left) {
        this.points_left = points_left;
    }

    public String getRest_score() {
        return rest_score;
    }

    public void setRest_score(String rest_score) {
        this.rest_score = rest_score;
    }

    public String getActive_score() {
        return active_score;
    }

    public void setActive_score(String active_score) {
        this.active_score = active_score;
    }

    public String getPlay_score() {
        return play_score;
    }

    public void setPlay_score(String play_score) {
        this.play_score = play_score;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int[] getHourPoints() {
        return hourPoints;
    }

    public void setHourPoints(int[] hourPoints) {
        this.hourPoints = hourPoints;
    }

    /**
     * Fills the day with random demo values: minutes 0 to 99 and points 0 to 999 for each of 24
     * hours. Sunrise is 11 to 14, and sunset is 9 to 12 hours later (20 to 26). The static
     * defaults are left unchanged.
     */
    public void generateRandomInput() {
        restValues = new int[24];
        playValues = new int[24];
        activeValues = new int[24];
        hourPoints = new int[24];
        Random random = new Random();
        for (int i = 0; i < 24; i++) {
            restValues[i] = random.nextInt(100);
            playValues[i] = random.nextInt(100);
            activeValues[i] = random.nextInt(100);
            hourPoints[i] = random.nextInt(1000);
        }
        sunRise = random.nextInt(4) + 11;
        sunSet = sunRise + 9 + random.nextInt(4);
        totalPoint = 1000;
    }

    public int getHourScore(int hour) {
        // Any hour at or past the end of hourPoints scores 0.
        return hour > hourPoints.length - 1 ? 0 : hourPoints[hour];
    }

    public int getHourColor(int hour) {
        // Picks the colour of the largest category, with ties going to play first, then rest.
        // Example: play 30, active 30, rest 10 gives the play colour. Hours past hourPoints get
        // the active colour. The bounds check uses hourPoints, so the other three arrays need at
        // least as many entries.
        return hour > hourPoints.length - 1 ? Color.parseColor("#8A67B9") : playValues[hour] >= activeValues[hour] && playValues[hour] >= restValues[hour] ? Color.parseColor("#9D4285") : restValues[hour] >= activeValues[hour] && restValues[hour] >= playValues[hour] ? Color.parseColor("#6ECACD") : Color.parseColor("#8A67B9");
    }

    public int getMax() {
        // Starting at 0 means an empty array, or one with no positive values, gives 0.
        int max = 0;
        for (int i = 0; i < hourPoints.length; i++) {
            if (hourPoints[i] > max) {
                max = hourPoints[i];
            }
        }
        return max;
    }

    public int getSunHours() {
        // Sunset minus sunrise; the defaults 13 and 23 give 10.
        return sunSet - sunRise;
    }

    /**
     * Parses the date as yyyy-MM-dd in the default time zone and returns -1 if parsing fails.
     */
    public int getDay() {

        int day = -1;

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date d = dateFormat.parse(date);

            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            day =  cal.get(Calendar.DAY_OF_MONTH);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return day;
    }

    public int getMonth() {

        int month = -1;

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date d = dateFormat.parse(date);

            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            // Calendar.MONTH counts from 0, so March gives 2.
            month =  cal.get(Calendar.MONTH);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return month;
    }

    /**
     * Copies the shared defaults, last set through any instance's setters, into this instance.
     */
    public void updateSunriseSunset() {
        this.sunRise = SUNRISE;
        this.sunSet = SUNSET;
    }
}
