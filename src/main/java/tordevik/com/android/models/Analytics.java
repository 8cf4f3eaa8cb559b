/*
 * Holds a dog's activity statistics as ints. Gson fills them from the JSON keys named in
 * @SerializedName, and Android passes them between components as a Parcelable. The Parcel
 * constructor and writeToParcel move the nine fields in one fixed order, and the two must stay
 * identical or values shift into the wrong fields. equals, hashCode and toString all use only
 * this_best_daily_activity.
 */
package tordevik.com.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Analytics implements Parcelable {

    /**
     * The default is -1, while every other field defaults to 0. Gson calls the no-arg constructor
     * when one exists, so a missing key leaves -1 here.
     */
    @SerializedName("this_best_daily_activity") private int this_best_daily_activity = -1;
    @SerializedName("this_best_week_activity") private int this_best_week_activity;
    @SerializedName("this_current_goals_streak") private int this_current_goals_streak;
    @SerializedName("this_best_goals_streak") private int this_best_goals_streak;
    @SerializedName("this_average_daily_activity") private int this_average_daily_activity;
    @SerializedName("median_same_age_weight_daily_activity") private int median_same_age_weight_daily_activity;
    @SerializedName("this_average_daily_rest_minutes") private int this_average_daily_rest_minutes;
    @SerializedName("median_same_age_weight_range_dogs_daily_rest_minutes") private int median_same_age_weight_range_dogs_daily_rest_minutes;
    @SerializedName("median_all_dogs_daily_activity") private int median_all_dogs_daily_activity;

    public Analytics() {
    }

    /**
     * Arguments are in field order, the same order used for the Parcel.
     */
    public Analytics(int this_best_daily_activity, int this_best_week_activity,
                     int this_current_goals_streak, int this_best_goals_streak,
                     int this_average_daily_activity, int median_same_age_weight_daily_activity,
                     int this_average_daily_rest_minutes, int median_same_age_weight_range_dogs_daily_rest_minutes,
                     int median_all_dogs_daily_activity) {
        this.this_best_daily_activity = this_best_daily_activity;
        this.this_best_week_activity = this_best_week_activity;
        this.this_current_goals_streak = this_current_goals_streak;
        this.this_best_goals_streak = this_best_goals_streak;
        this.this_average_daily_activity = this_average_daily_activity;
        this.median_same_age_weight_daily_activity = median_same_age_weight_daily_activity;
        this.this_average_daily_rest_minutes = this_average_daily_rest_minutes;
        this.median_same_age_weight_range_dogs_daily_rest_minutes =
                median_same_age_weight_range_dogs_daily_rest_minutes;
        this.median_all_dogs_daily_activity = median_all_dogs_daily_activity;
    }

    /**
     * Must read in exactly the order writeToParcel writes. Swapping two readInt calls would, for
     * example, put the best week value into the current streak field.
     */
    public Analytics(Parcel parcel) {
        this_best_daily_activity = parcel.readInt();
        this_best_week_activity = parcel.readInt();
        this_current_goals_streak = parcel.readInt();
        this_best_goals_streak = parcel.readInt();
        this_average_daily_activity = parcel.readInt();
        median_same_age_weight_daily_activity = parcel.readInt();
        this_average_daily_rest_minutes = parcel.readInt();
        median_same_age_weight_range_dogs_daily_rest_minutes = parcel.readInt();
        median_all_dogs_daily_activity = parcel.readInt();
    }

    /**
     * Getters and setters keep the JSON key names and do no validation.
     */
    public int getThis_best_daily_activity() {
        return this_best_daily_activity;
    }

    public void setThis_best_daily_activity(int this_best_daily_activity) {
        this.this_best_daily_activity = this_best_daily_activity;
    }

    public int getThis_best_week_activity() {
        return this_best_week_activity;
    }

    public void setThis_best_week_activity(int this_best_week_activity) {
        this.this_best_week_activity = this_best_week_activity;
    }

    public int getThis_current_goals_streak() {
        return this_current_goals_streak;
    }

    public void setThis_current_goals_streak(int this_current_goals_streak) {
        this.this_current_goals_streak = this_current_goals_streak;
    }

    public int getThis_best_goals_streak() {
        return this_best_goals_streak;
    }

    public void setThis_best_goals_streak(int this_best_goals_streak) {
        this.this_best_goals_streak = this_best_goals_streak;
    }

    public int getThis_average_daily_activity() {
        return this_average_daily_activity;
    }

    public void setThis_average_daily_activity(int this_average_daily_activity) {
        this.this_average_daily_activity = this_average_daily_activity;
    }

    public int getMedian_same_age_weight_daily_activity() {
        return median_same_age_weight_daily_activity;
    }

    public void setMedian_same_age_weight_daily_activity(int median_same_age_weight_daily_activity) {
        this.median_same_age_weight_daily_activity = median_same_age_weight_daily_activity;
    }

    public int getThis_average_daily_rest_minutes() {
        return this_average_daily_rest_minutes;
    }

    public void setThis_average_daily_rest_minutes(int this_average_daily_rest_minutes) {
        this.this_average_daily_rest_minutes = this_average_daily_rest_minutes;
    }

    public int getMedian_same_age_weight_range_dogs_daily_rest_minutes() {
        return median_same_age_weight_range_dogs_daily_rest_minutes;
    }

    public void setMedian_same_age_weight_range_dogs_daily_rest_minutes(int median_same_age_weight_range_dogs_daily_rest_minutes) {
        this.median_same_age_weight_range_dogs_daily_rest_minutes = median_same_age_weight_range_dogs_daily_rest_minutes;
    }

    public int getMedian_all_dogs_daily_activity() {
        return median_all_dogs_daily_activity;
    }

    public void setMedian_all_dogs_daily_activity(int median_all_dogs_daily_activity) {
        this.median_all_dogs_daily_activity = median_all_dogs_daily_activity;
    }

    @Override
    public int describeContents() {
        // 0 because only ints are written and there are no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this_best_daily_activity);
        parcel.writeInt(this_best_week_activity);
        parcel.writeInt(this_current_goals_streak);
        parcel.writeInt(this_best_goals_streak);
        parcel.writeInt(this_average_daily_activity);
        parcel.writeInt(median_same_age_weight_daily_activity);
        parcel.writeInt(this_average_daily_rest_minutes);
        parcel.writeInt(median_same_age_weight_range_dogs_daily_rest_minutes);
        parcel.writeInt(median_all_dogs_daily_activity);
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel, and newArray to make typed arrays.
     */
    public static final Creator<Analytics> CREATOR = new Creator<Analytics>() {
        @Override
        public Analytics createFromParcel(Parcel parcel) {
            return new Analytics(parcel);
        }

        @Override
        public Analytics[] newArray(int i) {
            return new Analytics[i];
        }
    };

    @Override
    public String toString() {
        // Gives only the best daily activity as a decimal string; for example, 42 gives "42".
        return "" + this_best_daily_activity;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on one field only. Two objects with best daily activity 500 but
        // different streaks are equal, and null fails the instanceof test.
        return o instanceof Analytics && ((Analytics)o).this_best_daily_activity == this_best_daily_activity;
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal objects always share a hash.
        return this_best_daily_activity;
    }
}
