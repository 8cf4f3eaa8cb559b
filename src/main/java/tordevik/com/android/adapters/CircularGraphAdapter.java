/*
 * Pages through daily activity records held as JSON objects, building one CircularGraphView for
 * each day shown by a ViewPager. The list is read oldest first: getOldestDate uses the first entry
 * and getLatestDate the last. addAtFront and addAtEnd extend it in either direction and then
 * refresh the pager. The adapter listens to each graph's swipe and hour-click events and passes
 * the vertical swipes and hour clicks on to the listener it was given. Helper methods derive
 * scaled daily figures, the weekday, and the points of the week around a position, using the
 * stored points scale and start-of-week preference.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.components.CircularGraphView;
import tordevik.com.android.models.DailyActivityData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircularGraphAdapter extends PagerAdapter implements CircularGraphView.ISwipeListenerInterface
{
    private Context context;

    private CircularGraphView.ISwipeListenerInterface listener;

    /**
     * Positions in this list are pager positions. Inserting at the front shifts every later
     * position.
     */
    private ArrayList<JSONObject> jsonList = new ArrayList<>();

    /**
     * Parses the "date" field, for example "2020-03-04", which the weekday and week helpers depend
     * on.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private String dog_slug;

    private int gap;
    private int width;
    private int height;

    public CircularGraphAdapter(Context context, CircularGraphView.ISwipeListenerInterface listener,
                                String dog_slug, int width, int height, int gap, JSONArray list)
    {
        this.context = context;
        this.dog_slug = dog_slug;
        this.listener = listener;
        this.width = width;
        this.height = height;
        this.gap = gap;
        // Elements that fail with JSONException are skipped, so the list can be shorter than the
        // input array.
        for(int i = 0; i < list.length(); i++){

            try {
                jsonList.add((JSONObject) list.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return jsonList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the view itself, because instantiateItem returns the graph view it
        // adds.
        return view == ((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        JSONObject jsonObject = jsonList.get(position);

        CircularGraphView circularGraphView = null;
        Log.d("CircularGraphView", "instantiateItem() " + position);

        try {

            String date = jsonObject.getString("date");

            // The graph is 50 pixels shorter than the page, and its gap is scaled by 1.25; for
            // example, a gap of 40 becomes 50.
            circularGraphView = new CircularGraphView(context, width, height - 50, jsonObject, dog_slug, this, (int) (gap*1.25));
            circularGraphView.setBackgroundColor(Color.WHITE);

            new ViewHolder();

            // The tag is the position as a string, so other code can find this page's view by
            // position.
            circularGraphView.setTag(position+"");

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((ViewPager) container).addView(circularGraphView, 0, params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If building the view failed, null is returned and no view was added for this position.
        return circularGraphView;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        Log.d("CircularGraphView", "destroyItem() " + position);

        CircularGraphView circularGraphView = (CircularGraphView) object;
        // clearMemory is called before the view is removed from the pager.
        circularGraphView.clearMemory();

        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void onSwipeTop() {
        // Vertical swipes are passed on only when a listener was given.
        if(listener != null){
            listener.onSwipeTop();
        }
    }

    @Override
    public void onSwipeBottom() {
        if(listener != null){
            listener.onSwipeBottom();
        }
    }

    /**
     * Horizontal swipes are ignored here; the pager handles paging.
     */
    @Override
    public void onSwipeLeft() {

    }

    @Override
    public void onSwipeRight() {

    }

    @Override
    public void onHourClicked(int hourNumber, int points, int playTime, int activeTime, int restTime) {
        if(listener != null){
            listener.onHourClicked(hourNumber, points, playTime, activeTime, restTime);
        }
    }

    // add item at front in circular graph array
    public void addAtFront(JSONArray jsonArray){

        ArrayList<JSONObject> newJsonObject = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++){

            try {
                newJsonObject.add((JSONObject) jsonArray.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // New records keep the order of the given array and go before all existing ones, so the
        // caller must pass them oldest first to keep the list in date order.
        jsonList.addAll(0, newJsonObject);
        notifyDataSetChanged();
    }

    // add items at the end of circular graph array list
    public void addAtEnd(JSONArray jsonArray){

        // Records are appended in the order given, so newer days must come after existing ones.
        for(int i = 0; i < jsonArray.length(); i++){

            try {
                jsonList.add((JSONObject) jsonArray.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }

    // get the oldest date
    public String getOldestDate(){

        String newDate = null;

        // Requires a non-empty list, or get throws IndexOutOfBoundsException. The same holds for
        // getLatestDate.
        JSONObject jsonObject = jsonList.get(0);

        try {
            newDate = jsonObject.getString("date");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newDate;
    }

    // get the latest date which is saved
    public String getLatestDate(){

        String newDate = null;

        JSONObject jsonObject = jsonList.get(jsonList.size() - 1);

        try {
            newDate = jsonObject.getString("date");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newDate;
    }

    // getting the daily data at the given position
    public DailyActivityData getDailyData(int pos){

        DailyActivityData dailyActivityData = null;
        JSONObject object = jsonList.get(pos);

        try {

            // Stored values are divided by the points scale. For example, an activity_value of
            // 1200 with a scale of 2 gives 600.
            final float pointScale = AppSharedPreferences.getPointsScale(context);
            final int activity_value = Math.round(object.getInt("activity_value") * 1.0f / pointScale);
            final String date = object.getString("date");
            final int rawDailyTarget = object.getInt("daily_target");
            final int daily_target = rawDailyTarget == -1 ? -1 : Math.round(rawDailyTarget * 1.0f / pointScale);
            final int min_active = object.getInt("min_active");
            final int min_play = object.getInt("min_play");
            final int min_rest = object.getInt("min_rest");

            // A null sleep_score or activity_average becomes -1, meaning no value.
            final int sleepScore = !object.isNull("sleep_score") ? object.getInt("sleep_score") : -1;
            final int activityAverage = !object.isNull("activity_average") ? Math.round(object.getInt("activity_average") * 1.0f / pointScale) : -1;

            int deltaPoints = 0;

            // deltaPoints is the points still needed; for example, a target of 100 with a value of
            // 60 gives 40. It stays 0 once the target is reached. A target of -1 also takes the
            // difference, which is then negative.
            if((daily_target > activity_value) || (daily_target == -1)){
                deltaPoints = daily_target - activity_value;
            }

            dailyActivityData = new DailyActivityData(date, min_play, min_active, min_rest, deltaPoints, activity_value, daily_target, sleepScore, activityAverage);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns null if any required field is missing or not a number.
        return dailyActivityData;

    }

    // getting the day of week of the date at the given position
    public int getCurrentWeekDay(int position)throws Exception{

        int currentDay;

        String dateStr = jsonList.get(position).getString("date");

        Date date = dateFormat.parse(dateStr);

        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);

        // Calendar numbers days from 1 for Sunday to 7 for Saturday. The start-of-week preference
        // is not applied here.
        currentDay = cal.get(Calendar.DAY_OF_WEEK);

        return currentDay;
    }

    // getting points of the week containing the date at the given position
    public int[] getCurrentWeeksData(int position) throws Exception{

        String dateStr = jsonList.get(position).getString("date");

        Date date = dateFormat.parse(dateStr);

        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);

        int currentDay = cal.get(Calendar.DAY_OF_WEEK); // day = 1, if sunday
        int dataLength = 7;

        // if week start day is monday
        if(AppSharedPreferences.getStartOfWeek(context).equals("monday")){

            // This maps the day to its 1-based place in a Monday-first week. Monday (2) gives
            // ((0)+7)%7+1 = 1, and Sunday (1) gives (6)%7+1 = 7.
            currentDay = ((currentDay - 2) + 7) % 7 + 1;

        }

        // Each entry is treated as one consecutive day, so the week starts currentDay-1 entries
        // before position. For example, a Wednesday at position 1 in a Sunday-first week gives
        // start -2 and end 5.
        int start = (position + 1) - currentDay;
        int end = start + dataLength;

        // The week is cut off at the newest record. For example, start 7 with 12 records gives end
        // 12 and length 5.
        if(end > getCount()){

            end = getCount();

        }

        int length = end - start;


        int[] weekArray = new int[length];

        final float pointScale = AppSharedPreferences.getPointsScale(context);

        for(int i = start, j = 0; i < end; i++, j++){

            // Days before the first record are filled with 0, so the array always begins on the
            // week's first day.
            if(i < 0){

               weekArray[j] = 0;

            }else {

                weekArray[j] = Math.round(jsonList.get(i).getInt("activity_value") * 1.0f / pointScale);
            }
        }

        return weekArray;
    }

    // getting JSON object
    public JSONObject getJsonObjectAt(int location){

        // Returns the stored object itself, not a copy.
        return jsonList.get(location);
    }

    private class ViewHolder {

        private CircularGraphView circularGraphView;
    }
}
