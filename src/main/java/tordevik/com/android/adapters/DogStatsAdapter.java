/*
 * Backs a ViewPager of per-day activity pages for one dog. Each page is a JSONObject entry holding
 * a "date" in yyyy-MM-dd form plus activity and target values and optional health, calorie, sleep
 * and distance values. instantiateItem inflates a page, binds its widgets into a short-lived
 * ViewHolder and fills it in one of two ways: from live Dog fields when the entry's date matches
 * the day of the dog's last sync timestamp, otherwise from the stored entry. updateViewAt repeats
 * that binding on an existing page, and getSyncText, getActivityDetails and the date getters read
 * the same list by page index. Clicks on the ring and the distance area go to the
 * ICircleClickedListener, and setDog and the single-object addAtFront change shared state without
 * refreshing any page.
 */
package tordevik.com.android.adapters;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import tordevik.com.android.R;
import tordevik.com.android.components.CircularProgressView;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.UnitLocale;
import tordevik.com.android.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DogStatsAdapter extends PagerAdapter {
    /**
     * Used for unit-locale lookup, string resources and toasts; page inflation uses the
     * container's own context instead.
     */
    private Context context;
    /**
     * Source of the live figures for the last-synced day, and of the points scale that divides
     * every activity value on every page.
     */
    private Dog mDog;
    /**
     * One entry per page, so the page index equals the list index; only the addAtFront methods
     * change it after construction.
     */
    private ArrayList<JSONObject> jsonList = new ArrayList<>();

    /**
     * May be null; every click handler checks it before calling.
     */
    private ICircleClickedListener listener;

    /**
     * Copies the array into jsonList. An element that is not a JSONObject is printed and skipped,
     * so getCount can be lower than activityArray.length() and later entries shift down. A null
     * activityArray throws here, because the loop bound is read outside the try.
     */
    public DogStatsAdapter(Context c, JSONArray activityArray, Dog dog, ICircleClickedListener l) {

        context = c;
        mDog = dog;
        listener = l;

        for (int i = 0; i < activityArray.length(); i++) {
            try {
                jsonList.add(activityArray.getJSONObject(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public int getCount() {
        return jsonList.size();
    }

    /**
     * instantiateItem returns the page View itself as its key, so an identity comparison is
     * enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    /**
     * Entries can be inserted at the front, shifting every index, so built pages are rebuilt on
     * each data change.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // attachToRoot is false because the page is added to the pager explicitly below.
        LayoutInflater inflater = (LayoutInflater) container.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.dog_activity_layout, container, false);

        ViewHolder holder = new ViewHolder();
        // Lookups and listeners come first, then fonts; initializeFonts dereferences holder fields
        // that only initializeUI fills, so this order is required.
        initializeUI(view, holder);
        initializeFonts(holder, container.getContext());

        // Outside the try, so a position outside jsonList throws IndexOutOfBoundsException to the
        // pager.
        JSONObject object = jsonList.get(position);

        TextView data = (TextView) view.findViewById(R.id.activity_val);

        try {
            String last_sync_date = mDog.get_last_min_time();
            String current_day_date = object.getString("date");
            // The miles value's tag records whether this page is today by the device clock. The
            // miles click handler unboxes it as a Boolean to allow editing only today, so it has
            // to be set on every new page.
            if (isTodayDate(current_day_date)) {
                holder.mMilesTV.setTag(true);
            } else {
                holder.mMilesTV.setTag(false);
            }

            // The day matching the dog's last sync is drawn from live Dog fields, and any other
            // day from its stored entry. shouldAnimate false resets the ring to zero first. A JSON
            // error is printed and the page is still added, with whatever fields were filled
            // before the failure.
            if (isCurrentDay(last_sync_date, current_day_date)) {
                setDataFromDog(holder, mDog, false);
            } else {
                setData(holder, position, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Tags the page with its position as a string, for example "3" for index 3, so the page
        // can be found again by that string.
        view.setTag("" + position);
        ((ViewPager) container).addView(view, 0);

        return view;
    }

    /**
     * Formats the current device time in the default time zone as yyyy-MM-dd and compares the
     * strings exactly, so an entry date in another format never counts as today.
     */
    private boolean isTodayDate(String current_day_date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date cur_date = Calendar.getInstance().getTime();
        String today = format.format(cur_date);

        if (today.equals(current_day_date)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Rebinds an existing page in place without re-inflating it: fresh widget lookups and
     * listeners, no font setup, and shouldAnimate true so the ring keeps its current progress. The
     * miles tag set in instantiateItem is left untouched. A null view is ignored, but position
     * must still be a valid index.
     */
    public void updateViewAt(View v, int position) {
        if (v == null)
            return;

        ViewHolder holder = new ViewHolder();
        initializeUI(v, holder);
        JSONObject object = jsonList.get(position);


        try {
            String last_sync_date = mDog.get_last_min_time();
            String current_day_date = object.getString("date");
            if (isCurrentDay(last_sync_date, current_day_date)) {
                setDataFromDog(holder, mDog, true);
            } else {
                setData(holder, position, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a page from live Dog fields. Activity and goal are divided by the points scale and
     * rounded: activity 4500 and goal 6000 with scale 10 show 450 and 600. The ring fraction uses
     * the raw values, 4500/6000 = 0.75, and is clamped, so 7200/6000 = 1.2 becomes 1.0. Returns
     * that clamped fraction.
     */
    private float setDataFromDog(ViewHolder holder, Dog mDog, boolean shouldAnimate) {
        int act_val = Math.round(mDog.get_activity_value() * 1.0f / mDog.getPoints_scale());
        String actualActivityValue = String.valueOf(act_val);


        int daily_goal = Math.round(mDog.get_daily_goal() * 1.0f / mDog.getPoints_scale());
        String activity_goal = String.valueOf(daily_goal);


        // A health index of -1 scales to -100, the value treated below as not available. The cast
        // truncates, so 0.876 becomes 87 rather than 88.
        int health_index = (int) (mDog.getHealth_index() * 100);
        // -1 is the not-available marker checked below, as it is for the sleep score.
        int calories = Math.round(mDog.getActivity_kcalories());
        int sleepScore = mDog.getSleep_score();
        float dist_in_miles = mDog.getDist_in_miles();
        int points_per_mile = mDog.getPoints_per_mile();

        holder.mActivityValueTV.setText(actualActivityValue);
        holder.mActivityGoalTV.setText(activity_goal);

        float completedPercetage;

        // A daily goal of 0 makes this ratio Infinity, which the clamp turns into 1.0. When
        // activity is also 0 the ratio is NaN, which passes the clamp unchanged.
        completedPercetage = 1.0f * mDog.get_activity_value() / (1.0f * mDog.get_daily_goal());
        completedPercetage = completedPercetage > 1 ? 1.0f : completedPercetage;

        // Without animation the ring starts from empty each time a page is built; updateViewAt
        // skips this reset so progress continues from where it is.
        if (!shouldAnimate) {
            holder.circularProgressView.setProgress(0.0f);
        }
        holder.circularProgressView.setmFinalProgress(completedPercetage);

        if (health_index != -100) {
            holder.mHealthIndexTV.setText(health_index + "%");
        } else {
            holder.mHealthIndexTV.setText(R.string.not_available);
        }

        if (calories != -1) {
            holder.mCaloriesTV.setText("" + calories);
        } else {
            holder.mCaloriesTV.setText(R.string.not_available);
        }

        if (sleepScore != -1) {
            holder.mSleepScoreTV.setText(sleepScore + "%");
        } else {
            holder.mSleepScoreTV.setText(R.string.not_available);
        }

        // A points_per_mile of -1 means no distance calibration: the value is hidden behind the
        // info icon and both texts turn grey. Otherwise a missing distance (-1.0) shows not
        // available, while the unit label still follows the locale.
        if (points_per_mile != -1) {
            if (dist_in_miles != -1.0f) {
                if (UnitLocale.getDefault(context) == UnitLocale.Imperial) {
                    // Imperial shows the float as it is, so 2.5 prints "2.5" and long fractions
                    // are not trimmed.
                    holder.mMilesTV.setText("" + dist_in_miles);
                    holder.mMilesLabelTV.setText(R.string.miles);
                } else {
                    DecimalFormat df = new DecimalFormat("#.##");
                    // Converts miles to kilometres with a factor of 1.609 and at most two
                    // decimals: 2.5 miles gives 4.0225, shown as "4.02". Whole results drop the
                    // decimal part.
                    String kmRange = df.format(dist_in_miles * 1.609f);
                    holder.mMilesTV.setText("" + kmRange);
                    holder.mMilesLabelTV.setText(R.string.kms);
                }
            } else {
                holder.mMilesTV.setText(R.string.not_available);
                if (UnitLocale.getDefault(context) == UnitLocale.Imperial) {
                    holder.mMilesLabelTV.setText(R.string.miles);
                } else {
                    holder.mMilesLabelTV.setText(R.string.kms);
                }
            }

            holder.mMilesTV.setTextColor(Color.WHITE);
            holder.mMilesLabelTV.setTextColor(Color.WHITE);

            holder.mMilesTV.setVisibility(View.VISIBLE);
            holder.mInfoIV.setVisibility(View.INVISIBLE);
        } else {
            // The "?" text is hidden; the info icon takes the visible slot, and its click goes to
            // the same listener callback.
            holder.mMilesTV.setText("?");
            holder.mMilesTV.setVisibility(View.INVISIBLE);
            holder.mInfoIV.setVisibility(View.VISIBLE);

            if (UnitLocale.getDefault(context) == UnitLocale.Imperial) {
                holder.mMilesLabelTV.setText(R.string.miles);
            } else {
                holder.mMilesLabelTV.setText(R.string.kms);
            }
            holder.mMilesTV.setTextColor(Color.parseColor("#AAAAAA"));
            holder.mMilesLabelTV.setTextColor(Color.parseColor("#AAAAAA"));
        }

        return completedPercetage;

    }

    /**
     * True only when the sync timestamp is non-empty and its part before the first "T" equals the
     * entry date exactly; a timestamp without a "T" is compared whole. Null or empty sync times
     * always fall back to the stored entry data.
     */
    private boolean isCurrentDay(String last_sync_date, String current_day_date) {
        if (last_sync_date != null && !last_sync_date.equals("")) {
            String lastsyncdate = last_sync_date.split("T")[0];

            if (lastsyncdate.equals(current_day_date)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * Same layout logic as setDataFromDog but reads the stored entry. activity_value and
     * daily_target are required and throw JSONException when absent or non-numeric. The other keys
     * are optional and get the same sentinels as the Dog path (-100, -1, -1.0f) when they are null
     * or missing.
     */
    private float setData(ViewHolder holder, int position, boolean shouldAnimate) throws Exception {
        JSONObject object = jsonList.get(position);

        int act_val = Math.round(object.getInt("activity_value") * 1.0f / mDog.getPoints_scale());
        String actualActivityValue = String.valueOf(act_val);


        int daily_goal = Math.round(object.getInt("daily_target") * 1.0f / mDog.getPoints_scale());
        String activity_goal = String.valueOf(daily_goal);


        int health_index = -100;
        if (!object.isNull("health_index")) {
            // Truncates, so 0.876 becomes 87.
            health_index = (int) (object.getDouble("health_index") * 100);
        }

        int calories = -1;
        if (!object.isNull("activity_kcalories")) {
            calories = (int) Math.round(object.getDouble("activity_kcalories"));
        }

        int sleepScore = -1;
        if (!object.isNull("sleep_score")) {
            sleepScore = object.getInt("sleep_score");
        }

        float dist_in_miles = -1.0f;
        if (!object.isNull("distance_in_miles")) {
            dist_in_miles = (float) object.getDouble("distance_in_miles");
        }

        int points_per_mile = -1;
        if (!object.isNull("points_per_mile")) {
            points_per_mile = object.getInt("points_per_mile");
        }

        holder.mActivityValueTV.setText(actualActivityValue);
        holder.mActivityGoalTV.setText(activity_goal);

        float completedPercetage;

        // The ring ratio uses raw values read again with getInt, so the points scale never affects
        // the ring.
        completedPercetage = object.getInt("activity_value") * 1.0f / (object.getInt("daily_target") * 1.0f);
        completedPercetage = completedPercetage > 1 ? 1.0f : completedPercetage;

        if (!shouldAnimate) {
            holder.circularProgressView.setProgress(0.0f);
        }
        holder.circularProgressView.setmFinalProgress(completedPercetage);

        if (health_index != -100) {
            holder.mHealthIndexTV.setText(health_index + "%");
        } else {
            holder.mHealthIndexTV.setText(R.string.not_available);
        }

        if (calories != -1) {
            holder.mCaloriesTV.setText("" + calories);
        } else {
            holder.mCaloriesTV.setText(R.string.not_available);
        }

        if (sleepScore != -1) {
            holder.mSleepScoreTV.setText(sleepScore + "%");
        } else {
            holder.mSleepScoreTV.setText(R.string.not_available);
        }


        if (points_per_mile != -1) {
            if (dist_in_miles != -1.0f) {
                if (UnitLocale.getDefault(context) == UnitLocale.Imperial) {
                    holder.mMilesTV.setText("" + dist_in_miles);
                    holder.mMilesLabelTV.setText(R.string.miles);
                } else {
                    DecimalFormat df = new DecimalFormat("#.##");
                    String kmRange = df.format(dist_in_miles * 1.609f);
                    holder.mMilesTV.setText("" + kmRange);
                    holder.mMilesLabelTV.setText(R.string.kms);
                }
            } else {
                holder.mMilesTV.setText(R.string.not_available);
                if (UnitLocale.getDefault(context) == UnitLocale.Imperial) {
                    holder.mMilesLabelTV.setText(R.string.miles);
                } else {
                    holder.mMilesLabelTV.setText(R.string.kms);
                }
            }

            holder.mMilesTV.setTextColor(Color.WHITE);
            holder.mMilesLabelTV.setTextColor(Color.WHITE);
            holder.mMilesTV.setVisibility(View.VISIBLE);
            holder.mInfoIV.setVisibility(View.INVISIBLE);
        } else {
            holder.mMilesTV.setText("?");
            holder.mMilesTV.setVisibility(View.INVISIBLE);
            holder.mInfoIV.setVisibility(View.VISIBLE);

            if (UnitLocale.getDefault(context) == UnitLocale.Imperial) {
                holder.mMilesLabelTV.setText(R.string.miles);
            } else {
                holder.mMilesLabelTV.setText(R.string.kms);
            }

            holder.mMilesTV.setTextColor(Color.parseColor("#AAAAAA"));
            holder.mMilesLabelTV.setTextColor(Color.parseColor("#AAAAAA"));
        }

        return completedPercetage;

    }

    /**
     * Value text uses the bold face and every other text the regular one; this must run after
     * initializeUI because it reads the holder fields.
     */
    private void initializeFonts(ViewHolder holder, Context c) {
        holder.mActivityValueTV.setTypeface(Utils.getTypeFace(c, Utils.Fonts.brandon_bold));
        holder.mActivityGoalTV.setTypeface(Utils.getTypeFace(c, Utils.Fonts.brandon_reg));
        holder.mHealthIndexTV.setTypeface(Utils.getTypeFace(c, Utils.Fonts.brandon_reg));
        holder.mHealthIndexLabelTV.setTypeface(Utils.getTypeFace(c, Utils.Fonts.brandon_reg));
        holder.mSleepScoreTV.setTypeface(Utils.getTypeFace(c, Utils.Fonts.brandon_reg));
        holder.mSleepScoreLabelTV.setTypeface(Utils.getTypeFace(c, Utils.Fonts.brandon_reg));
        holder.mCaloriesTV.setTypeface(Utils.getTypeFace(c, Utils.Fonts.brandon_reg));
        holder.mCaloriesLabelTV.setTypeface(Utils.getTypeFace(c, Utils.Fonts.brandon_reg));
        holder.mMilesTV.setTypeface(Utils.getTypeFace(c, Utils.Fonts.brandon_reg));
        holder.mMilesLabelTV.setTypeface(Utils.getTypeFace(c, Utils.Fonts.brandon_reg));

    }

    /**
     * Lives for one bind call only and is never stored on the view, so every bind repeats the
     * findViewById lookups.
     */
    private class ViewHolder {
        private TextView mActivityValueTV;
        private TextView mActivityGoalTV;
        private TextView mHealthIndexTV;
        private TextView mHealthIndexLabelTV;
        private TextView mMilesTV;
        private ImageView mInfoIV;
        private TextView mMilesLabelTV;
        private CircularProgressView circularProgressView;

        private TextView mSleepScoreTV;
        private TextView mSleepScoreLabelTV;

        private TextView mCaloriesTV;
        private TextView mCaloriesLabelTV;
    }

    /**
     * Removes the View that instantiateItem returned as the key.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);

    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty, as getLastValue does.
     */
    public JSONObject getFirstValue() {
        return jsonList.get(0);
    }

    public JSONObject getLastValue() {
        return jsonList.get(jsonList.size() - 1);
    }

    /**
     * Inserts one page at index 0 without notifying the pager, so the caller must call
     * notifyDataSetChanged. Every existing index shifts up by one.
     */
    public void addAtFront(JSONObject object) {
        jsonList.add(0, object);
    }

    /**
     * Walks the array backwards, inserting each element at index 0, so the array keeps its order
     * at the front: [a, b, c] added before [x] gives [a, b, c, x]. A non-object element throws
     * ClassCastException midway, leaving the later elements already inserted and skipping
     * notification.
     */
    public void addAtFront(JSONArray arr) throws Exception {
        for (int i = arr.length() - 1; i >= 0; i--) {
            jsonList.add(0, (JSONObject) arr.get(i));
        }
        notifyDataSetChanged();
    }

    /**
     * Date of the first page, or null if that entry has no date string; an empty list throws.
     */
    public String getStartDate() {
        JSONObject object = jsonList.get(0);

        try {
            String date = object.getString("date");
            return date;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the heading for a page: the sync time for the last-synced day, otherwise only the
     * day. Returns null if any parsing fails.
     */
    public String getSyncText(int currentItem) {
        JSONObject object = jsonList.get(currentItem);

        try {
            String last_sync_date = mDog.get_last_min_time();
            String current_day_date = object.getString("date");
            if (isCurrentDay(last_sync_date, current_day_date)) {
                // Parses the sync timestamp in the default time zone; DateFormat.parse(String)
                // ignores any text after the matched pattern.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                Date date = format.parse(last_sync_date);
                // Adds one minute to the parsed sync time before display, so a sync at 10:15 shows
                // as 10:16.
                Date date1 = new Date(date.getTime() + 60 * 1000);

                Calendar c = Calendar.getInstance();
                Date today = c.getTime();
                // The Calendar steps back one day and then six more, so aWeekBefore is seven days
                // before now at the current time of day.
                c.add(Calendar.DAY_OF_YEAR, -1);
                Date yesterday = c.getTime();
                c.add(Calendar.DAY_OF_YEAR, -6);
                Date aWeekBefore = c.getTime();


                // Today and yesterday are matched by date string. Older syncs within seven days
                // show the weekday and time, for example "Monday, 10:16 AM", and anything earlier
                // adds the month and day.
                if (dateFormat.format(today).equals(current_day_date)) {
                    format.applyPattern("hh:mm a");
                    return context.getString(R.string.today) + ", " + format.format(date1);
                } else if (dateFormat.format(yesterday).equals(current_day_date)) {
                    format.applyPattern("hh:mm a");
                    return context.getString(R.string.yesterday) + ", " + format.format(date1);
                } else if (aWeekBefore.compareTo(date1) <= 0) {
                    format.applyPattern("EEEE, hh:mm a");
                    return format.format(date1);
                } else {
                    format.applyPattern("EEEE, MMM dd hh:mm a");
                    return format.format(date1);
                }
            } else {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                // Parses the entry date as midnight in the default time zone.
                Date date = format.parse(current_day_date);

                Calendar c = Calendar.getInstance();
                Date today = c.getTime();
                c.add(Calendar.DAY_OF_YEAR, -1);
                Date yesterday = c.getTime();
                c.add(Calendar.DAY_OF_YEAR, -6);
                Date aWeekBefore = c.getTime();

                if (format.format(today).equals(current_day_date)) {
                    return context.getString(R.string.today);
                } else if (format.format(yesterday).equals(current_day_date)) {
                    return context.getString(R.string.yesterday);
                } else if (aWeekBefore.compareTo(date) <= 0) {
                    format.applyPattern("EEEE");
                    return format.format(date);
                } else {
                    format.applyPattern("EEEE, MMM dd");
                    return format.format(date);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Looks up every page widget and attaches listeners. It runs on each bind, and
     * setOnClickListener replaces any earlier listener rather than stacking them.
     */
    private void initializeUI(View v, ViewHolder holder) {
        holder.circularProgressView = (CircularProgressView) v.findViewById(R.id.circular_progress_bar);
        holder.mActivityGoalTV = (TextView) v.findViewById(R.id.goal_val);
        holder.mActivityValueTV = (TextView) v.findViewById(R.id.activity_val);
        holder.mHealthIndexTV = (TextView) v.findViewById(R.id.health_index_val);
        holder.mHealthIndexLabelTV = (TextView) v.findViewById(R.id.health_index_label);
        holder.mCaloriesTV = (TextView) v.findViewById(R.id.calories_index_val);
        holder.mCaloriesLabelTV = (TextView) v.findViewById(R.id.calories_index_label);
        holder.mSleepScoreTV = (TextView) v.findViewById(R.id.sleep_val);
        holder.mSleepScoreLabelTV = (TextView) v.findViewById(R.id.sleep_score_lb);
        holder.mMilesTV = (TextView) v.findViewById(R.id.miles_val);
        holder.mInfoIV = (ImageView) v.findViewById(R.id.info_iv);
        holder.mMilesLabelTV = (TextView) v.findViewById(R.id.miles_label);


        holder.circularProgressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCircleClicked();
                }
            }
        });

        holder.mMilesTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the Boolean tag set by instantiateItem: only today's page forwards the
                // click, and older days show a toast instead.
                if ((Boolean) v.getTag()) {
                    if (listener != null) {
                        listener.onMilesClicked();
                    }
                } else {
                    Toast.makeText(context, R.string.cannot_modify_previous_days, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The info icon, visible only when distance is uncalibrated, always forwards to
        // onMilesClicked without the today check.
        holder.mInfoIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMilesClicked();
                }
            }
        });

        // Keeps the health label in the selected state; clicking it sets the state again.
        holder.mHealthIndexLabelTV.setSelected(true);

        holder.mHealthIndexLabelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
            }
        });
    }


    /**
     * Colours the ring by whether the goal is met, then animates the "progress" property from
     * start to the target over one second with an accelerating curve. The update listener also
     * passes each animated value to setProgress.
     */
    private void animateCircularProgress(float start, float completedPercetage, final CircularProgressView circularProgressView) {
        Log.i("Progress", "" + completedPercetage);
        if (completedPercetage >= 1.0f) {
            circularProgressView.setProgressColor(Color.parseColor("#1E8C82"));
        } else {
            circularProgressView.setProgressColor(Color.parseColor("#30cdd7"));
        }

        ObjectAnimator animation = ObjectAnimator.ofFloat(circularProgressView, "progress",
                start, completedPercetage);
        animation.setDuration(1000);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator animator) {
                circularProgressView.setProgress((Float) animator.getAnimatedValue());
            }
        });

        animation.setInterpolator(new AccelerateInterpolator());
        animation.start();
    }

    /**
     * Replaces the source of live figures for later binds, getSyncText and getActivityDetails.
     * Pages already built keep their old values until updateViewAt runs.
     */
    public void setDog(Dog mDog) {
        this.mDog = mDog;
    }

    /**
     * Receives clicks from the pages; within this class only onCircleClicked and onMilesClicked
     * are ever called.
     */
    public interface ICircleClickedListener {
        void onCircleClicked();

        void onMilesClicked();

        void onSleepIndexClicked();


        void onHealthIndexClicked();

    }

    /**
     * Returns the page's date string exactly as stored, unformatted, or null when it is absent.
     */
    public String getFormattedDate(int currentItem) {
        JSONObject object = jsonList.get(currentItem);

        try {
            String current_day_date = object.getString("date");
            return current_day_date;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Reformats the stored yyyy-MM-dd date as the full month name, a two-digit day, a comma and
     * the year with no space after the comma. Returns null if the date is missing or unparseable.
     */
    public String getDate(int currentItem) {
        JSONObject object = jsonList.get(currentItem);

        try {
            String current_day_date = object.getString("date");

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date date = format.parse(current_day_date);

            format.applyPattern("MMMM dd,yyyy");
            return format.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Returns the figures a page shows, as strings keyed activity_val, goal, health_index,
     * calories, sleep_score and dist. It picks live Dog fields or the stored entry by the same
     * last-sync rule. dist is "?" when points_per_mile is unknown, and the map carries no unit
     * label. On a JSON error, the entries put so far are returned rather than null.
     */
    public HashMap<String, String> getActivityDetails(int currentItem) {
        HashMap<String, String> data = new HashMap<>();
        JSONObject object = jsonList.get(currentItem);
        // Read before the try, so a null mDog throws to the caller.
        String last_sync_date = mDog.get_last_min_time();

        try {
            String current_day_date = object.getString("date");
            if (isCurrentDay(last_sync_date, current_day_date)) {
                int act_val = Math.round(mDog.get_activity_value() * 1.0f / mDog.getPoints_scale());
                String actualActivityValue = String.valueOf(act_val);
                float actual = mDog.get_activity_value() * 1.0f;


                int daily_goal = Math.round(mDog.get_daily_goal() * 1.0f / mDog.getPoints_scale());
                String activity_goal = String.valueOf(daily_goal);
                float goal = mDog.get_daily_goal() * 1.0f;


                int health_index = (int) (mDog.getHealth_index() * 100);
                int calories = Math.round(mDog.getActivity_kcalories());
                int sleepScore = mDog.getSleep_score();
                float dist_in_miles = mDog.getDist_in_miles();
                int points_per_mile = mDog.getPoints_per_mile();

                data.put("activity_val", actualActivityValue);
                data.put("goal", activity_goal);

                float completedPercentage = actual / (goal * 1.0f);
                completedPercentage = completedPercentage > 1 ? 1.0f : completedPercentage;

                if (health_index != -100) {
                    data.put("health_index", health_index + "%");
                } else {
                    data.put("health_index", context.getString(R.string.not_available));
                }

                if (calories != -1) {
                    data.put("calories", "" + calories);
                } else {
                    data.put("calories", context.getString(R.string.not_available));
                }

                if (sleepScore != -1) {
                    data.put("sleep_score", sleepScore + "%");
                } else {
                    data.put("sleep_score", context.getString(R.string.not_available));
                }

                if (points_per_mile != -1) {
                    if (dist_in_miles != -1.0f) {
                        if (UnitLocale.getDefault(context) == UnitLocale.Imperial) {
                            data.put("dist", "" + dist_in_miles);
                        } else {
                            DecimalFormat df = new DecimalFormat("#.##");
                            String kmRange = df.format(dist_in_miles * 1.609f);
                            data.put("dist", "" + kmRange);
                        }
                    } else {
                        data.put("dist", context.getString(R.string.not_available));
                    }
                } else {
                    data.put("dist", "?");
                }


            } else {

                // activity_value and daily_target are required here; a missing one ends the method
                // with an empty map, since nothing has been put yet.
                int act_val = Math.round(object.getInt("activity_value") * 1.0f / mDog.getPoints_scale());
                String actualActivityValue = String.valueOf(act_val);


                int daily_goal = Math.round(object.getInt("daily_target") * 1.0f / mDog.getPoints_scale());
                String activity_goal = String.valueOf(daily_goal);


                int health_index = -100;
                if (!object.isNull("health_index")) {
                    health_index = (int) (object.getDouble("health_index") * 100);
                }

                int calories = -1;
                if (!object.isNull("activity_kcalories")) {
                    calories = (int) Math.round(object.getDouble("activity_kcalories"));
                }

                int sleepScore = -1;
                if (!object.isNull("sleep_score")) {
                    sleepScore = object.getInt("sleep_score");
                }

                float dist_in_miles = -1;
                if (!object.isNull("distance_in_miles")) {
                    dist_in_miles = (float) object.getDouble("distance_in_miles");
                }

                int points_per_mile = -1;
                if (!object.isNull("points_per_mile")) {
                    points_per_mile = object.getInt("points_per_mile");
                }

                data.put("activity_val", actualActivityValue);
                data.put("goal", activity_goal);

                float completedPercentage = object.getInt("activity_value") * 1.0f / (object.getInt("daily_target") * 1.0f);
                completedPercentage = completedPercentage > 1 ? 1.0f : completedPercentage;

                if (health_index != -100) {
                    data.put("health_index", health_index + "%");
                } else {
                    data.put("health_index", context.getString(R.string.not_available));
                }

                if (calories != -1) {
                    data.put("calories", "" + calories);
                } else {
                    data.put("calories", context.getString(R.string.not_available));
                }

                if (sleepScore != -1) {
                    data.put("sleep_score", sleepScore + "%");
                } else {
                    data.put("sleep_score", context.getString(R.string.not_available));
                }

                if (points_per_mile != -1) {
                    if (dist_in_miles != -1.0f) {
                        if (UnitLocale.getDefault(context) == UnitLocale.Imperial) {
                            data.put("dist", "" + dist_in_miles);
                        } else {
                            DecimalFormat df = new DecimalFormat("#.##");
                            String kmRange = df.format(dist_in_miles * 1.609f);
                            data.put("dist", "" + kmRange);
                        }
                    } else {
                        data.put("dist", context.getString(R.string.not_available));
                    }
                } else {
                    data.put("dist", "?");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

}
