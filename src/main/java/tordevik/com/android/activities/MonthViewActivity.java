/*
 * Shows one dog's activity for a calendar month: it builds the first and last date strings of a
 * month, fetches the daily activity series from the Api when online or from CacheReader when
 * offline, and turns the records into per-day goal markers for the calendar and per-week sums for
 * the graph. The fields startDate and daysRequested describe the month last requested, and each
 * fetch sets them first because both the request listener and updateMonthData read them. Replies
 * pass through requestListener, then mDailyTaskListener, into updateMonthData and getMonthData.
 * Gestures from the calendar and the graph change the month, and tapping a day or a week opens
 * DailyActivity or WeeklyViewActivity with the dog and goal extras.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.ExtendedCalendarView;
import tordevik.com.android.components.MonthGraphView;
import tordevik.com.android.models.Day;
import tordevik.com.android.storage.CacheReader;
import tordevik.com.android.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthViewActivity extends Activity implements View.OnClickListener,
        ExtendedCalendarView.OnCalendarGestureClickListener, MonthGraphView.IMonthGraphGestureListner {

    private ExtendedCalendarView calendarView;
    private MonthGraphView monthGraphView;
    private TextView goalsCompleted, monthlyTV, totalGoals;
    private ImageView mHomeButton;
    private Button mMonthButton;
    private String mAccessToken;
    private int mDogId;
    /**
     * Number of days in the requested month; getMonthData fills exactly this many slots.
     */
    private int daysRequested = 0;
    /**
     * First day of the requested month as a yyyy-MM-dd string, empty until onCreate sets it;
     * replies for any other start date are ignored.
     */
    private String startDate = "";
    private int dailyGoal;

    /**
     * Parses and formats the zero-padded strings built by getStartAndEndDates, e.g. month index 2
     * becomes year-03-01.
     */
    private DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    private int similar_dogs_activity;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Handles request code 8, the activity-series request every fetch here uses. On success it
     * reads dog_id back from the response into mDogId, so later month requests use the id the
     * server returned. Any cast or JSON failure ends in a toast, and the screen keeps its previous
     * data.
     */
    private final AsyncTaskCompleteListener mDailyTaskListener = new AsyncTaskCompleteListener() {

        private final Context mContext = MonthViewActivity.this;

        @Override
        public void onTaskCompleted(int requestCode, List result) {
            switch (requestCode) {
                case 8: {
                    try {
                        ServiceResponse response = (ServiceResponse) result.get(0);
                        JSONObject activityJson = (JSONObject) response.get_extras();
                        // Reading dog_id before updating the view means a reply without
                        // activity_series fails here and nothing is redrawn.
                        mDogId = activityJson.getJSONObject("activity_series").getInt("dog_id");
                        updateMonthData(activityJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Unable to load monthly data", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }

        @Override
        public void onTaskError(int requestCode, ServiceResponse error) {
            switch (requestCode) {
                case 8: {
                    // The service's own error text is shown as it is.
                    Toast.makeText(mContext, error.get_message(), Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }

    };

    /**
     * Captures the start date a request was sent for. Navigation can change startDate before an
     * older reply arrives, so only a reply whose captured start still equals startDate is
     * forwarded. For example, if the user moves from March to February and the March reply arrives
     * afterwards, that reply is dropped.
     */
    private AsyncTaskCompleteListener requestListener(final String requestedStart) {
        return new AsyncTaskCompleteListener() {
            @Override
            public void onTaskCompleted(int requestCode, List result) {
                if (requestedStart.equals(startDate)) {
                    mDailyTaskListener.onTaskCompleted(requestCode, result);
                }
            }

            @Override
            public void onTaskError(int requestCode, ServiceResponse error) {
                if (requestedStart.equals(startDate)) {
                    mDailyTaskListener.onTaskError(requestCode, error);
                }
            }
        };
    }

    /**
     * Counts the week rows of the requested month with getActualMaximum(WEEK_OF_MONTH), typically
     * 5 or 6, fills the calendar with the per-day markers from getMonthData and sets the button
     * text to the month name derived from startDate.
     */
    private void updateMonthData(JSONObject activityJson) throws Exception {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(format.parse(startDate));
        int num_of_weeks = cal.getActualMaximum(Calendar.WEEK_OF_MONTH);
        int i;
        // A month starting after the current month's first day gets its full week count. The
        // current or an earlier month instead gets the week number Utils.getWeekNumber returns for
        // the current month's first day.
        if (format.parse(startDate).compareTo(format.parse(getCurrentStartAndEndDates()[0])) > 0) {
            i = num_of_weeks;
        } else {
            i = Utils.getWeekNumber(format.parse(getCurrentStartAndEndDates()[0]));
        }
        int[] monthData = getMonthData(activityJson, daysRequested, startDate, num_of_weeks, i);
        calendarView.setDailyGoals(monthData);
        String month = Utils.getCurrentMonth(startDate, format);
        mMonthButton.setText(month);
    }

    // Per day: 1 goal reached, -1 goal missed, 2 trophy, 0 no record.
    private int[] getMonthData(JSONObject activityJson, int days, String date, int num_of_weeks, int displayWeeks)
            throws Exception {

        // Walks the month one day at a time with i and the records with j, so records must be in
        // ascending date order with at most one per day. A day matches only when its string equals
        // the record's trimmed date. Unmatched days get 0, and j stays put.
        String startDate = date;
        // Per-week sums of scaled targets and values, indexed by the week number minus one.
        int[] week_goals = new int[num_of_weeks];
        int[] week_values = new int[num_of_weeks];
        JSONObject activitySeries = activityJson.getJSONObject("activity_series");
        JSONArray records = activitySeries.getJSONArray("records");
        int[] dailyTargets = new int[days];
        int achived_goals = 0;
        int total_goals = 0;
        for (int i = 0, j = 0; i < days; i++) {
            if (j < records.length()) {
                JSONObject record = records.getJSONObject(j);
                if (startDate.equals(record.getString("date").trim())) {
                    // Raw points are divided by the stored scale and rounded, e.g. a target of
                    // 1500 with scale 10 gives 150.
                    float points_scale = AppSharedPreferences.getPointsScale(this);
                    int daily_target = Math.round(record.getInt("daily_target") * 1f
                            / points_scale);
                    int activity_value = Math.round(record.getInt("activity_value") * 1f
                            / points_scale);
                    int week_num = Utils.getWeekNumber(startDate, format);

                    week_goals[week_num - 1] = week_goals[week_num - 1] + daily_target;
                    week_values[week_num - 1] = week_values[week_num - 1] + activity_value;

                    // Meeting the target exactly counts as reached. A trophy then overrides the
                    // marker with 2, but achived_goals only grows when the target was met.
                    if (activity_value >= daily_target) {
                        dailyTargets[i] = 1;
                        achived_goals++;
                    } else {
                        dailyTargets[i] = -1;
                    }
                    if (record.getInt("has_trophy") == 1) {
                        dailyTargets[i] = 2;
                    }
                    // Every day that has a record counts toward the total, whether its goal was
                    // met or not.
                    total_goals++;
                    j++;
                } else {
                    // for none dates.
                    dailyTargets[i] = 0;
                }
            } else {
                // for none dates.
                dailyTargets[i] = 0;
            }
            // Advances the date string in step with i, so slot i always stands for the first day
            // plus i days.
            startDate = Utils.getNextDate(startDate, 1, format);
        }
        // Passes the last week index as the third argument, e.g. 4 for a five-week month.
        monthGraphView.setWeekData(week_values, week_goals, week_values.length - 1);
        // The header reads as a fraction, e.g. "12" next to "/20 goals".
        totalGoals.setText("/" + total_goals + " goals");
        goalsCompleted.setText(achived_goals + "");
        return dailyTargets;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month);

        // Defaults are dogId 0, and -1 for daily_goal and similar_dogs_activity; those two are
        // only forwarded to the daily and weekly screens.
        Intent intent = getIntent();
        mDogId = intent.getIntExtra("dogId", 0);
        // The first request uses the slug when one is given, otherwise the numeric id as text.
        // Later month requests use mDogId.
        String dogSlug = intent.hasExtra("dog_slug") ? intent.getStringExtra("dog_slug") : String.valueOf(mDogId);
        dailyGoal = intent.getIntExtra("daily_goal", -1);
        similar_dogs_activity = intent.getIntExtra("similar_dogs_activity", -1);

        mAccessToken = AppSharedPreferences.getAccessToken(this);

        calendarView = (ExtendedCalendarView) findViewById(R.id.calendar);
        totalGoals = (TextView) findViewById(R.id.total_goals);
        monthlyTV = (TextView) findViewById(R.id.monthly_tv);
        mHomeButton = (ImageView) findViewById(R.id.home_button);
        goalsCompleted = (TextView) findViewById(R.id.goals_completed);
        mMonthButton = (Button) findViewById(R.id.month_but);
        monthGraphView = (MonthGraphView) findViewById(R.id.graph);
        monthGraphView.setMonthGestureListner(this);

        calendarView.setOnDayClickListener(this);
        mHomeButton.setOnClickListener(this);

        setFontsAndColors();

        // The screen always opens on the current month.
        Calendar call = Calendar.getInstance(Locale.US);
        int month = call.get(Calendar.MONTH);
        int year = call.get(Calendar.YEAR);
        int maxDay = call.getActualMaximum(Calendar.DAY_OF_MONTH);
        String monthStr = Utils.getMonth(month);
        mMonthButton.setText(monthStr);
        String[] dates = getStartAndEndDates(month, year, maxDay);
        // Both fields are set before the request, so the listener's start-date check and
        // updateMonthData see this month.
        daysRequested = maxDay;
        startDate = dates[0];
        // The offline path reads cached JSON keyed by the date range and numeric id, then parses
        // it at once, with no request code or listener involved.
        if (!HomeActivity.offline) {
            Api.get(this).getActivitySeries(mAccessToken, dogSlug, dates[0], dates[1],
                    "DAILY", "SUM", requestListener(dates[0]),
                    8);
        } else {
            try {
                String json = CacheReader.getInstance().getWeeklyData(dates[0], dates[1], mDogId + "");
                JSONObject jsonObject = new JSONObject(json);
                updateMonthData(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Unable to load monthly data", Toast.LENGTH_SHORT).show();
            }
        }
        Utils.trackScreen(getApplication(), "Monthly View");
    }

    private void setFontsAndColors() {
        mMonthButton.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_bold));
        mMonthButton.setTextColor(Color.parseColor("#464646"));
        goalsCompleted.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_bold));
        goalsCompleted.setTextColor(Color.parseColor("#464646"));
        totalGoals.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_reg));
        totalGoals.setTextColor(Color.parseColor("#656565"));
        monthlyTV.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_med));
        monthlyTV.setTextColor(Color.parseColor("#464646"));
    }

    /**
     * The current month's range; updateMonthData compares its start with the requested start.
     */
    private String[] getCurrentStartAndEndDates() {
        Calendar cal = Calendar.getInstance(Locale.US);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        return getStartAndEndDates(month, year, maxDay);
    }

    /**
     * month is the zero-based Calendar.MONTH. Indexes 0 to 8 get a leading zero, so index 2 gives
     * year-03-01 to year-03-31. maxDay is at least 28, so the end day never needs padding.
     */
    private String[] getStartAndEndDates(int month, int year, int maxDay) {
        String[] dates = new String[2];
        if (month >= 9) {
            dates[0] = year + "-" + (month + 1) + "-01";
            dates[1] = year + "-" + (month + 1) + "-" + maxDay;
        } else {
            dates[0] = year + "-0" + (month + 1) + "-01";
            dates[1] = year + "-0" + (month + 1) + "-" + maxDay;
        }
        return dates;
    }

    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves the Calendar returned by calendarView.getCal() back one month, then fetches that month
     * the same way onCreate does, but by mDogId.
     */
    public void prevMonth() {
        Calendar cal = calendarView.getCal();
        // Setting day 1 first keeps a month change from rolling over, e.g. from the 31st into a
        // 30-day month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // In the first month of the year, the calendar wraps to the last month of the previous
        // year.
        if (cal.get(Calendar.MONTH) == cal.getActualMinimum(Calendar.MONTH)) {
            cal.set((cal.get(Calendar.YEAR) - 1), cal.getActualMaximum(Calendar.MONTH), 1);
        } else {
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
        }
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        String[] dates = getStartAndEndDates(month, year, maxDay);
        daysRequested = maxDay;
        startDate = dates[0];
        if (!HomeActivity.offline) {
            Api.get(this).getActivitySeries(mAccessToken, mDogId, dates[0], dates[1],
                    "DAILY", "SUM", requestListener(dates[0]),
                    8);
        } else {
            try {
                String json = CacheReader.getInstance().getWeeklyData(dates[0], dates[1], mDogId + "");
                JSONObject jsonObject = new JSONObject(json);
                updateMonthData(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Unable to load monthly data", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Moves forward a month unless the shown calendar's year and month are both at or past
     * today's. For example, when the current month is shown, only the toast appears and nothing is
     * fetched.
     */
    public void nextMonth() {
        Calendar calender = Calendar.getInstance(Locale.US);
        Calendar cal = calendarView.getCal();
        if ((cal.get(Calendar.YEAR) >= calender.get(Calendar.YEAR))
                && (cal.get(Calendar.MONTH) >= calender.get(Calendar.MONTH))) {
            Toast.makeText(this, "Future data cannot be seen", Toast.LENGTH_SHORT).show();
        } else {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // In the last month of the year, the calendar wraps to the first month of the next
            // year, with day 1 set first as in prevMonth.
            if (cal.get(Calendar.MONTH) == cal.getActualMaximum(Calendar.MONTH)) {
                cal.set((cal.get(Calendar.YEAR) + 1), cal.getActualMinimum(Calendar.MONTH), 1);
            } else {
                cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
            }
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            String[] dates = getStartAndEndDates(month, year, maxDay);
            daysRequested = maxDay;
            startDate = dates[0];
            if (!HomeActivity.offline) {
                Api.get(this).getActivitySeries(mAccessToken, mDogId, dates[0], dates[1],
                        "DAILY", "SUM", requestListener(dates[0]),
                        8);
            } else {
                try {
                    String json = CacheReader.getInstance().getWeeklyData(dates[0], dates[1], mDogId + "");
                    JSONObject jsonObject = new JSONObject(json);
                    updateMonthData(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Unable to load monthly data", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Records the weekly screen as the one being returned to, then slides the view out downward.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Utils.trackScreen(getApplication(), "Weekly View");
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * A day counts as past when its year, month and day are each no later than today's, or its
     * year is earlier, or its year is not later and its month is earlier. Its month is compared
     * with Calendar.MONTH, so it is treated as zero-based. Days not counted as past are ignored.
     */
    @Override
    public void onDayClicked(AdapterView<?> adapter, View view, int position, long id, Day day) {
        boolean isPastDate = false;
        Calendar cTemp = Calendar.getInstance(Locale.US);
        if ((day.getYear() <= cTemp.get(Calendar.YEAR))
                && (day.getMonth() <= cTemp.get(Calendar.MONTH))
                && (day.getDay() <= cTemp.get(Calendar.DAY_OF_MONTH))) {
            isPastDate = true;
        } else if (day.getYear() < cTemp.get(Calendar.YEAR)) {
            isPastDate = true;
        } else if (day.getYear() <= cTemp.get(Calendar.YEAR)
                && (day.getMonth() < cTemp.get(Calendar.MONTH))) {
            isPastDate = true;
        }
        if (isPastDate) {
            // Reuses today's calendar set to the tapped date, so only the yyyy-MM-dd part of the
            // formatted result matters.
            cTemp.set(day.getYear(), day.getMonth(), day.getDay());
            Date date = cTemp.getTime();
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String dateStr = format.format(date);
            Intent dailyActivityIntent = new Intent(this, DailyActivity.class);
            // CLEAR_TOP reuses an existing DailyActivity in the task instead of stacking another
            // one.
            dailyActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dailyActivityIntent.putExtra("date", dateStr);
            dailyActivityIntent.putExtra("dog_id", mDogId);
            dailyActivityIntent.putExtra("daily_goal", dailyGoal);
            dailyActivityIntent.putExtra("similar_dogs_activity", similar_dogs_activity);

            startActivity(dailyActivityIntent);
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

        }

    }

    /**
     * Calendar arrows and graph gestures both go through the same month methods, so every path
     * applies the same future-month check.
     */
    @Override
    public void nextMonthSelected(Calendar cal) {
        nextMonth();
    }

    @Override
    public void previousMonthSelected(Calendar cal) {
        prevMonth();
    }

    /**
     * A downward swipe on the calendar behaves like the back button.
     */
    @Override
    public void onSwipeDown() {
        onBackPressed();
    }

    /**
     * Copies the time of the calendar view's Calendar into a new instance, so setting
     * WEEK_OF_MONTH does not move the view. The formatted date of the chosen week is then expanded
     * by Utils into that week's start and end dates for WeeklyViewActivity.
     */
    @Override
    public void onWeekSelected(int week) {
        Calendar c = calendarView.getCal();
        Date d = c.getTime();

        c = Calendar.getInstance(Locale.US);
        c.setTime(d);
        format.format(c.getTime());
        c.set(Calendar.WEEK_OF_MONTH, week);
        String str = format.format(c.getTime());
        String[] dates = Utils.getStartAndEndDayOfWeek(str, format);
        Intent weeklyActivityIntent = new Intent(this, WeeklyViewActivity.class);
        weeklyActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        weeklyActivityIntent.putExtra("startDate", dates[0]);
        weeklyActivityIntent.putExtra("endDate", dates[1]);
        weeklyActivityIntent.putExtra("dog_id", mDogId);
        weeklyActivityIntent.putExtra("daily_goal", dailyGoal);
        weeklyActivityIntent.putExtra("similar_dogs_activity", similar_dogs_activity);

        startActivity(weeklyActivityIntent);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    public void onNextMonth() {
        nextMonth();
    }

    @Override
    public void onPreviousMonth() {
        prevMonth();
    }

    @Override
    public void onSlideUp() {
    }

    /**
     * A downward slide on the graph also behaves like the back button.
     */
    @Override
    public void onSlideDown() {
        onBackPressed();
    }

    /**
     * Only the home button is handled. It returns to HomeActivity with CLEAR_TOP and a sideways
     * slide.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.home_button:
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            break;
        }
    }

}
