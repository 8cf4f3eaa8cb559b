/*
 * Splits the points still needed, scaled by a multiplier, into minutes of play, active time and
 * rest for what remains of the day, and picks one random activity label for each of the three
 * kinds.
 */
package tordevik.com.android.utils;

import java.util.Calendar;
import java.util.Random;

public class MeetYourGoals {
    /**
     * Points per minute: a play minute is worth seven active minutes, so equal points need seven
     * times as many active minutes.
     */
    private final static int ONE_MIN_OF_PLAY = 350;
    private final static int ONE_MIN_OF_ACTIVE = 50;

    private static String[] restArray = {"Sleeping", "Spooning", "Snoozing", "Hugging you", "Resting", "Lazing around"};
    private static String[] activeArray = {"Walking slowly", "Doga (dog yoga)", "Sniffing butts",
            "Licking your face", "Sniffing for treats", "Scratching the ear", "Howling at the moon"};
    private static String[] playArray = {"Running", "Walking really fast", "Playing fetch", "Chasing the mailman", "Chasing the tail",
            "Digging holes", "Tug-of-war", "Chasing squirrels", "Chasing birds"};
    public static int[] calculatePointsDistribution(int pointsLeft, double goalPremiumMultiplier) {
        double ptsLeft = pointsLeft * goalPremiumMultiplier;

        // Play takes at least half of the points, the rest goes to active time
        double ratio = new Random().nextFloat();
        // Maps the [0,1) draw to [0.5,1.0). Example: 1000 points at multiplier 1 with ratio 0.7
        // gives 700 play points (2 min) and 300 active points (6 min).
        ratio = 0.5 + (0.5 * ratio);
        double pts_play = ptsLeft * ratio;
        double min_play = pts_play / (double) ONE_MIN_OF_PLAY;
        ptsLeft -= pts_play;

        double pts_active = ptsLeft;
        double min_active = pts_active / (double) ONE_MIN_OF_ACTIVE;

        Calendar rightNow = Calendar.getInstance();
        int hr = rightNow.get(Calendar.HOUR_OF_DAY);
        int min = rightNow.get(Calendar.MINUTE);
        // Minutes left until midnight, e.g. at 22:15 this is 60*1 + 45 = 105.
        int total_min = 60 * (23 - hr) + (60 - min);

        double min_rest = total_min - min_active - min_play;

        if (min_rest < 0) min_rest = 0;

        // Casts drop fractions, and the order play, active, rest matches getActivities.
        return new int[]{(int) min_play, (int) min_active, (int) min_rest};
    }

    public static String[] getActivities() {
        String[] list = {playArray[new Random().nextInt(playArray.length)], activeArray[new Random().nextInt(activeArray.length)], restArray[new Random().nextInt(restArray.length)]};
        return list;
    }

}
