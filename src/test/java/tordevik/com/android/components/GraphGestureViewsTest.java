/*
 * Drives the custom chart and calendar views with synthetic touch events and checks which listener
 * callbacks fire, how the chart views scale bar heights, and how the progress ring measures
 * itself. Each test builds a view on a Robolectric activity and sizes it with layout, so its width
 * splits into fixed columns, then replays taps and four-step swipes. Callbacks append short labels
 * to the shared calls list, so one assertEquals on the whole list checks both which events fired
 * and their order. tap and swipe share the time field, so every gesture starts later than the one
 * before.
 */
package tordevik.com.android.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tordevik.com.android.adapters.MonthPageAdapter;
import tordevik.com.android.adapters.QuarterPageAdapter;
import tordevik.com.android.adapters.WeekPageAdapter;
import tordevik.com.android.models.Day;

/** What the day graph, month graph and month calendar report for a tap or a swipe. */
@RunWith(RobolectricTestRunner.class)
public class GraphGestureViewsTest {

    private Activity activity;
    /**
     * Collects callback labels in firing order; JUnit 4 creates a new instance for each test
     * method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the views get a resumed
        // activity as their context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void dayGraphTapSelectsTheDayOfItsColumnAndSwipesMoveDayOrOpenWeek() {
        DayGraphView graph = new DayGraphView(activity, null);
        // Sizing comes before the gestures: 700 px over seven values gives 100 px columns, which
        // the tap x coordinates below rely on.
        layout(graph, 700, 300);
        // The zero at index 2 makes the first tap land on a column with no bar at all.
        graph.setDayValues(new int[]{500, 1200, 0, 800, 1500, 300, 900}, 1000, 6);
        graph.setDaySelectedListner(new DayGraphView.IDaySelectedListner() {
            public void onDaySelected(int day) { calls.add("day " + day); }
            public void onWeekSelected() { calls.add("week"); }
            public void onNextDay() { calls.add("next"); }
            public void onPreviousDay() { calls.add("previous"); }
        });

        // 250 / 100 falls in zero-based column 2, so "day 2" is expected: selection follows the
        // column, not a hit on the bar.
        tap(graph, 250, 280);   // 3rd of 7 columns of 100 px, whose bar is zero high
        tap(graph, 5, 10);      // 1st column, above its bar
        // x = 699 is the last pixel inside the 700 px width, so it must map to column 6 and not
        // past the last day.
        tap(graph, 699, 150);   // last column
        // A 500 px right-to-left drag is expected to report the next day, and the reverse drag
        // below the previous day.
        swipe(graph, 600, 150, 100, 150);
        swipe(graph, 100, 150, 600, 150);
        // A drag from near the bottom to near the top is expected to open the week.
        swipe(graph, 350, 290, 350, 10);

        assertEquals(List.of("day 2", "day 0", "day 6", "next", "previous", "week"), calls);
    }

    @Test
    public void monthGraphTapReportsWeekOfMonthFromOneAndSwipesTurnMonthOrSlide() {
        MonthGraphView graph = new MonthGraphView(activity, null);
        // 500 px over the five weeks of data gives 100 px columns.
        layout(graph, 500, 300);
        graph.setWeekData(new int[]{7000, 8000, 6500, 9000, 1200}, new int[]{7000, 7000, 7000, 7000, 7000}, 4);
        graph.setMonthGestureListner(new MonthGraphView.IMonthGraphGestureListner() {
            public void onWeekSelected(int week) { calls.add("week " + week); }
            public void onNextMonth() { calls.add("next"); }
            public void onPreviousMonth() { calls.add("previous"); }
            public void onSlideUp() { calls.add("up"); }
            public void onSlideDown() { calls.add("down"); }
        });

        // x = 250 is zero-based column 2, reported one-based as week 3; x = 10 below gives week 1.
        tap(graph, 250, 200);   // 3rd of 5 columns of 100 px
        tap(graph, 10, 200);
        // Right to left turns to the next month, left to right to the previous one; the vertical
        // drags after them report up and down.
        swipe(graph, 450, 150, 50, 150);
        swipe(graph, 50, 150, 450, 150);
        swipe(graph, 250, 290, 250, 10);
        swipe(graph, 250, 10, 250, 290);

        assertEquals(List.of("week 3", "week 1", "next", "previous", "up", "down"), calls);
    }

    @Test
    public void calendarCellsStartOnTheWeekdayOfTheFirstAndSwipesAskForOtherMonths() {
        ExtendedCalendarView calendar = new ExtendedCalendarView(activity, null);
        // February 2024 starts on a Thursday: four blank cells, Sunday to Wednesday, come first.
        calendar.getCal().set(2024, Calendar.FEBRUARY, 1);
        // Twenty-nine goals, one for each day of February 2024, a leap year.
        calendar.setDailyGoals(new int[29]);
        final List<Day> days = new ArrayList<>();
        calendar.setOnDayClickListener(new ExtendedCalendarView.OnCalendarGestureClickListener() {
            public void onDayClicked(AdapterView<?> adapter, View view, int position, long id, Day day) { days.add(day); }
            public void nextMonthSelected(Calendar cal) { calls.add("next " + cal.get(Calendar.MONTH)); }
            public void previousMonthSelected(Calendar cal) { calls.add("previous " + cal.get(Calendar.MONTH)); }
            public void onSwipeDown() { calls.add("down"); }
        });
        // The day grid is the calendar's second child; it is taken before layout so its item
        // clicks can be driven directly.
        GridView grid = (GridView) calendar.getChildAt(1);
        layout(calendar, 700, 600);

        // Four blank cells plus 29 days make 33, rounded up to five full weeks of seven: 35 cells.
        assertEquals(35, grid.getCount());
        // Position 3 is the last blank cell, so no Day reaches the listener and days.size() stays
        // at three.
        grid.performItemClick(null, 3, 3);     // the Wednesday before the 1st: blank
        grid.performItemClick(null, 4, 4);
        // Cell 21 minus the four blanks is day index 17, so the 18th.
        grid.performItemClick(null, 21, 21);
        // Cell 32 minus four blanks is index 28, the 29th and last day of the month.
        grid.performItemClick(null, 32, 32);
        assertEquals(3, days.size());
        // The month prints as 1 because Day keeps the zero-based month of Calendar, where February
        // is 1.
        assertEquals("2024-1-1", date(days.get(0)));
        assertEquals("2024-1-18", date(days.get(1)));
        assertEquals("2024-1-29", date(days.get(2)));

        swipe(grid, 600, 100, 100, 100);
        swipe(grid, 100, 100, 600, 100);
        swipe(grid, 300, 10, 300, 400);
        // Both month callbacks are expected to receive a calendar whose MONTH is still 1,
        // February, the month set above.
        assertEquals(List.of("next 1", "previous 1", "down"), calls);
    }

    @Test
    public void weightBarsStayInsideTheChartAndTheTopScaleLineReadsTheMaxOnceANeighbourPageSetIt() {
        // Every day weighed 145..155 and a neighbour page already raised the shared max to 155.
        WeekPageAdapter week = new WeekPageAdapter(activity, "rex", "weight_in_lbs", "activity", new ArrayList<>(), 1f, null);
        // All three adapters get the same max of 155 so each chart view is checked against the
        // same top value.
        MonthPageAdapter month = new MonthPageAdapter(activity, "rex", "weight_in_lbs", "activity", new ArrayList<>(), 1f, null);
        QuarterPageAdapter quarter = new QuarterPageAdapter(activity, "rex", "weight_in_lbs", "activity", new ArrayList<>(), 1f, null);
        week.setPrimaryMax(155);
        month.setPrimaryMax(155);
        quarter.setPrimaryMax(155);
        WeeklyChartsView weekly = new WeeklyChartsView(activity, null);
        WeeklyChartsSingleView weeklySingle = new WeeklyChartsSingleView(activity, null);
        MonthlyChartView monthly = new MonthlyChartView(activity, null);
        QuarterlyChartView quarterly = new QuarterlyChartView(activity, null);
        // The adapters and data arrays are assigned straight to fields, which this package-level
        // test can reach.
        weekly.weekPageAdapter = week;
        weeklySingle.weekPageAdapter = week;
        monthly.monthPageAdapter = month;
        quarterly.quarterPageAdapter = quarter;
        ChartView[] views = {weekly, weeklySingle, monthly, quarterly};
        for (ChartView view : views) {
            layout(view, 1000, 500);
            view.primaryFactor = "weight_in_lbs";
            view.secondaryFactor = "activity";
            // Thirteen weights from 145 to 155; the largest, 155, sits at index 4.
            view.primaryArray = new double[]{145, 147, 150, 152, 155, 148, 146, 151, 153, 149, 145, 154, 150};
            view.secondaryArray = new double[13];
            // The normalized arrays are given at length 13 so normalizeData has room for one bar
            // per value.
            view.normalizePrimaryArray = new double[13];
            view.normalizeSecondaryArray = new double[13];
        }
        weekly.normalizeData();
        weeklySingle.normalizeData();
        monthly.normalizeData();
        quarterly.normalizeData();

        for (ChartView view : views) {
            String name = view.getClass().getSimpleName();
            // 0.5 px of slack above 400 allows rounding; no bar may rise past the full height that
            // the max gets.
            for (double bar : view.normalizePrimaryArray) assertTrue(name + " bar " + bar, bar <= 400.5);
            // The max value at index 4 is expected to map to a 400 px bar in every view when the
            // view is 500 px tall.
            assertEquals(name, 400, view.normalizePrimaryArray[4], 0.5);
            assertEquals(name, "0.0", view.primaryScaleArray[0].scaleUnit);
            // The ninth scale entry is expected to read exactly the shared max of 155, and the
            // first to read zero.
            assertEquals(name, "155.0", view.primaryScaleArray[8].scaleUnit);
        }
    }

    @Test
    public void progressRingKeepsAnExactNonSquareSizeAndTakesItsWidthWhenTheHeightIsUnspecified() {
        CircularProgressView ring = new CircularProgressView(activity);
        // With both sizes EXACTLY, the ring must keep the 300 by 200 given to it even though it is
        // not square.
        ring.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(300, ring.getMeasuredWidth());
        assertEquals(200, ring.getMeasuredHeight());

        // An unspecified height that carries a size hint, as a scrolling parent passes.
        ring.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.UNSPECIFIED));
        // With an UNSPECIFIED height, the 500 px hint is ignored and the height copies the 300 px
        // width.
        assertEquals(300, ring.getMeasuredWidth());
        assertEquals(300, ring.getMeasuredHeight());
    }

    private static String date(Day day) {
        // No zero padding and a zero-based month, so February 1 of 2024 prints as 2024-1-1.
        return day.getYear() + "-" + day.getMonth() + "-" + day.getDay();
    }

    private static void layout(View view, int width, int height) {
        // EXACTLY specs force the given size; layout at the origin then sets getWidth and
        // getHeight without a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * Shared gesture clock in milliseconds, advanced by tap and swipe.
     */
    private long time = 1000;

    private void tap(View view, float x, float y) {
        // Each gesture starts one second after the last, so the event times of one gesture never
        // overlap those of another.
        time += 1000;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP 50 ms after DOWN at the same point is a short press with no movement, which the views
        // treat as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void swipe(View view, float x1, float y1, float x2, float y2) {
        time += 1000;
        long down = time;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Steps 1 to 3 send MOVE and step 4 sends UP at the end point, 20 ms apart; for 600 to 100
        // the x values are 475, 350, 225 and then 100.
        for (int i = 1; i <= 4; i++) {
            float f = i / 4f;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    x1 + (x2 - x1) * f, y1 + (y2 - y1) * f, 0));
        }
    }
}
