/*
 * Walks a dog's activity screens the way a user reaches them. The day view opens from the home
 * screen's big circle, and taps on the day's hour ring open the hour detail and the goal editor.
 * Upward swipes open the week and month views, and rightward swipes turn to earlier periods. setUp
 * uploads per-minute counts for a collar to BackendStub and mirrors each day's total in points, so
 * expected numbers are derived from that map. Gestures are synthesised MotionEvents whose event
 * times rise through the shared time field. Screens whose data arrives from network threads are
 * awaited with TestSupport.until.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.components.CircularGraphView;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.utils.CacheFileUtils;

/** A dog's day, an hour, a week, a month, the trend charts and the daily goal, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityChartsTest {

    /**
     * Bluetooth id registered with the stub; the dog is created with the same id, and the minutes
     * below are uploaded for it.
     */
    private static final String COLLAR = "c1d2e3f4a5b6";
    /**
     * Daily goal in points. The day view shows it as /5000, and the week view multiplies it by the
     * number of days that have data.
     */
    private static final int GOAL = 5000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Upload timestamps and the dates compared on screen both use this zone, so a minute uploaded
     * at 01:00 local time falls on the LocalDate the test expects.
     */
    private final ZoneId zone = ZoneId.systemDefault();
    /**
     * Taken when the test instance is built; JUnit builds one instance per test, so each test has
     * its own today.
     */
    private final LocalDate today = LocalDate.now(zone);
    /** The points the collar uploaded per day. */
    private final Map<LocalDate, Integer> points = new TreeMap<>();
    private BackendStub stub;
    private String token;
    private JSONObject dog;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.freshApp();
        stub.addDevice(COLLAR, "fitbarkv3");
        token = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        dog = stub.addDog(token, new JSONObject().put("name", "Rex").put("bluetooth_id", COLLAR).put("birth", "2019-04-01")
                .put("weight", 45).put("weight_unit", "lbs").put("daily_goal", GOAL));
        // today: a night of 180 rest minutes from 01:00, then an hour of active minutes of 50 points (sleep score 75 %)
        minutes(today, 1, 180, 0);
        // Worked totals: today is 180×0 + 60×50 = 3000. The day before is 3×120 = 360, a week back
        // is 5×100 = 500, and day 2 of the previous month is 60×100 = 6000, the only day at or
        // above GOAL.
        minutes(today, 4, 60, 50);
        // Yesterday is what the rightward swipe on the day view must show as 360; unless today is
        // Sunday, it also falls in this week.
        minutes(today.minusDays(1), 10, 3, 120);
        // A week back always lies before this week's Sunday, which is at most six days back, so it
        // only ever counts in the previous week and the month views.
        minutes(today.minusWeeks(1), 9, 5, 100);
        // a day of the month before that meets the goal
        minutes(today.minusMonths(1).withDayOfMonth(2), 8, 60, 100);
        // Stores the token as a sign-in would, so every screen opened later fetches as this user.
        TestSupport.signIn(token);
    }

    /**
     * Uploads n minutes of count points each from the given hour and adds n × count to that day's
     * expected total. merge sums two uploads on the same day, as today's night and active hour
     * are.
     */
    private void minutes(LocalDate day, int hour, int n, int count) {
        int[] counts = new int[n];
        Arrays.fill(counts, count);
        stub.addMinutes(COLLAR, day.atTime(hour, 0).atZone(zone).toEpochSecond(), counts);
        points.merge(day, n * count, Integer::sum);
    }

    @Test
    public void dayFromTheDogsHomeShowsPointsSleepScoreMeetYourGoalAndThePreviousDay() throws Exception {
        DailyActivity day = openDayFromHome();
        assertEquals("/" + GOAL, text(day, R.id.score_total));
        assertEquals(today.format(DateTimeFormatter.ofPattern("dd")), text(day, R.id.day));
        assertEquals(today.format(DateTimeFormatter.ofPattern("MMM", Locale.getDefault())).toUpperCase(), text(day, R.id.month));
        assertEquals("75%", text(day, R.id.sleep_val));

        // the points-left circle of today opens "meet your goal"
        day.findViewById(DailyActivity.POINTS_LEFT_ID).performClick();
        Dialog meet = ShadowDialog.getLatestDialog();
        assertEquals("Help Rex meet today's goal", ((TextView) meet.findViewById(R.id.title_tv)).getText().toString());
        // Points left: GOAL 5000 minus today's 3000 is 2000.
        assertEquals("2000", ((TextView) meet.findViewById(R.id.points)).getText().toString());
        meet.dismiss();

        View graph = day.findViewById(R.id.graph);
        // A leftward swipe asks for tomorrow, which the view refuses with a toast.
        swipe(graph, graph.getWidth() - 10, 40, 10, 40);
        assertEquals("Future date activities are not available.", ShadowToast.getTextOfLatestToast());
        // A rightward swipe loads the previous day. until waits for its date because the data
        // comes from the network, and the score is then 3 × 120 = 360.
        swipe(graph, 10, 40, graph.getWidth() - 10, 40);
        String yesterday = today.minusDays(1).format(DateTimeFormatter.ofPattern("dd"));
        assertTrue(TestSupport.until(() -> text(day, R.id.day).equals(yesterday), 5000));
        assertEquals("360", text(day, R.id.score_val));

        // back goes to the home it came from
        day.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(day).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dayWithoutDataOpenedFromTheNewDogHomeShowsNothingAndGoesBackToIt() throws Exception {
        // as DogHomeActivity.openDailyViewActivity builds it: the dog by slug
        AppSharedPreferences.setPointsScale(app, 1);
        // Three days back has no uploads: a week back is seven days back, and day 2 of the
        // previous month is in another month.
        LocalDate empty = today.minusDays(3);
        // The extras carry the dog by slug and a point_scale of 1, matching the stored scale set
        // above.
        Intent intent = new Intent(app, DailyActivity.class).putExtra("date", empty.toString())
                .putExtra("dog_slug", dog.getString("slug")).putExtra("dogName", "Rex").putExtra("daily_goal", GOAL)
                .putExtra("similar_dogs_activity", 4000).putExtra("point_scale", 1f);
        DailyActivity day = shown(Robolectric.buildActivity(DailyActivity.class, intent).setup().get());
        assertEquals("0", text(day, R.id.score_val));
        assertEquals(empty.format(DateTimeFormatter.ofPattern("dd")), text(day, R.id.day));
        assertEquals("--%", text(day, R.id.sleep_val));
        // With no rest minutes the sleep score reads --% and its layout is gone.
        assertEquals(View.GONE, day.findViewById(R.id.sleep_layout).getVisibility());

        day.onBackPressed();
        assertTrue(day.isFinishing());
        // Not opened from HomeActivity, back only finishes and starts nothing.
        assertNull(shadowOf(day).getNextStartedActivity());
    }

    @Test
    public void hourTappedOnTheRingOpensInDetail() throws Exception {
        DailyActivity day = openDayFromHome();
        // 04:00 lies on the ring at 157.5 degrees clockwise from three o'clock (midnight is at the bottom)
        tapRing(day, 157.5, 0.88);
        DailyHourActivity hour = start(DailyHourActivity.class, TestSupport.nextStarted(day, 2000));
        assertTrue(TestSupport.until(() -> text(hour, R.id.time_tv).equals("4am-5am"), 3000));
        // The 04:00 hour holds the 60 active minutes uploaded at 04:00: 60×50 = 3000 points, one
        // active hour and no rest.
        assertEquals("3000", text(hour, R.id.points_tv));
        assertEquals("01:00", text(hour, R.id.active_tv));
        assertEquals("00:00", text(hour, R.id.rest_tv));

        hour.findViewById(R.id.close).performClick();
        assertTrue(hour.isFinishing());

        // straight down from the centre is midnight
        tapRing(day, 90, 0.88);
        DailyHourActivity midnight = start(DailyHourActivity.class, TestSupport.nextStarted(day, 2000));
        assertTrue(TestSupport.until(() -> text(midnight, R.id.time_tv).equals("12am-1am"), 3000));
    }

    @Test
    public void weekOfTheDayWithHumanVsDogStepsAndThePreviousWeek() throws Exception {
        // Links a human activity monitor account to the user and gives it steps for today, so the
        // week view has a human series to toggle to.
        String fitbitUser = stub.linkFitbit(token);
        stub.addFitbitSteps(fitbitUser, today, 7500);
        DailyActivity day = openDayFromHome();
        View graph = day.findViewById(R.id.graph);
        // An upward swipe from the graph's bottom edge to 200 px above its top opens the week
        // view.
        swipe(graph, graph.getWidth() / 2f, graph.getHeight() - 2, graph.getWidth() / 2f, -200);
        WeeklyViewActivity week = start(WeeklyViewActivity.class, TestSupport.nextStarted(day, 2000));
        // Weeks run Sunday to Saturday; previousOrSame yields today itself when today is Sunday.
        LocalDate sunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        assertWeek(week, sunday);

        // Fitbit's steps came through the stored token: the toggle shows the human-vs-dog graph
        assertTrue(TestSupport.until(() -> AppSharedPreferences.getHumanGoal(app) == 10000, 5000));
        // The toggle swaps the graphs: the human-vs-dog graph becomes VISIBLE and the week graph
        // INVISIBLE, so the hidden one still keeps its place in the layout.
        week.findViewById(R.id.man_vs_dog).performClick();
        assertEquals(View.VISIBLE, week.findViewById(R.id.graph_man_vs_dog).getVisibility());
        assertEquals(View.INVISIBLE, week.findViewById(R.id.graph).getVisibility());
        assertTrue("the human-vs-dog graph draws", drawsLines(week));
        // A second click toggles back to the week graph.
        week.findViewById(R.id.man_vs_dog).performClick();
        assertTrue("the week graph draws", drawsLines(week));

        View weekGraph = week.findViewById(R.id.graph);
        // The rightward swipe turns to the previous week, which always holds the 500 from a week
        // back, plus yesterday's 360 when today is Sunday.
        swipe(weekGraph, 10, 40, weekGraph.getWidth() - 10, 40);
        assertWeek(week, sunday.minusWeeks(1));
    }

    /** Whether the week's graph area, drawn as its window draws it, draws lines (both graphs draw their goal line). */
    private static boolean drawsLines(WeeklyViewActivity week) {
        // A one-element array lets the anonymous Canvas count calls, since a local int cannot be
        // assigned from inside it.
        int[] lines = {0};
        // Only drawLine is overridden, so the count covers lines alone; the whole graph area is
        // drawn, whichever graph is visible.
        week.findViewById(R.id.week_graphs).draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines[0]++;
            }
        });
        return lines[0] > 0;
    }

    /**
     * Expected week figures come from the days from sunday to Saturday that are not after today:
     * their points summed, and GOAL times the number of them with data. For example, a Wednesday
     * today gives 3000 + 360 = 3360 against /10000.
     */
    private void assertWeek(WeeklyViewActivity week, LocalDate sunday) throws Exception {
        int sum = 0, days = 0;
        for (LocalDate d = sunday; d.isBefore(sunday.plusDays(7)) && !d.isAfter(today); d = d.plusDays(1))
            if (points.containsKey(d)) {
                sum += points.get(d);
                days++;
            }
        String total = String.valueOf(sum);
        // The total is awaited because the week's data is fetched after the screen starts; the
        // goal and the range are read only once it has arrived.
        assertTrue(TestSupport.until(() -> text(week, R.id.src).equals(total), 5000));
        assertEquals("/" + GOAL * days, text(week, R.id.score_tot));
        // The range joins Sunday's and Saturday's day numbers, e.g. 7-13, or 28-3 across a month's
        // end.
        assertEquals(sunday.getDayOfMonth() + "-" + sunday.plusDays(6).getDayOfMonth(), text(week, R.id.day));
    }

    @Test
    public void monthOfTheWeekCountsGoalsMetAndTurnsToThePreviousMonth() throws Exception {
        DailyActivity day = openDayFromHome();
        View graph = day.findViewById(R.id.graph);
        swipe(graph, graph.getWidth() / 2f, graph.getHeight() - 2, graph.getWidth() / 2f, -200);
        WeeklyViewActivity week = start(WeeklyViewActivity.class, TestSupport.nextStarted(day, 2000));
        // Waiting for the total makes sure the week's data is in before the toggle is tried.
        assertTrue(TestSupport.until(() -> !text(week, R.id.src).isEmpty(), 5000));
        // no human activity monitor is linked
        week.findViewById(R.id.man_vs_dog).performClick();
        // No monitor is linked in this test, so the toggle shows a toast instead of switching
        // graphs.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, No Human Activity Monitor is assigned"));

        View weekGraph = week.findViewById(R.id.graph);
        // The same upward swipe on the week graph opens the month view.
        swipe(weekGraph, weekGraph.getWidth() / 2f, weekGraph.getHeight() - 2, weekGraph.getWidth() / 2f, -200);
        MonthViewActivity month = start(MonthViewActivity.class, TestSupport.nextStarted(week, 2000));
        assertMonth(month, today);

        View monthGraph = month.findViewById(R.id.graph);
        // A rightward swipe turns to the previous month, which holds the 6000-point day 2 and so
        // at least one goal met.
        swipe(monthGraph, 10, 40, monthGraph.getWidth() - 10, 40);
        assertMonth(month, today.minusMonths(1));
    }

    /**
     * Counts the month's days that have data and those reaching GOAL. With today on the 15th, this
     * month holds the 15th, 14th and 8th: /3 goals and 0 met. In the previous month, day 2 with
     * 6000 meets 5000.
     */
    private void assertMonth(MonthViewActivity month, LocalDate inMonth) throws Exception {
        int met = 0, all = 0;
        for (Map.Entry<LocalDate, Integer> e : points.entrySet())
            if (e.getKey().getMonth() == inMonth.getMonth() && e.getKey().getYear() == inMonth.getYear()) {
                all++;
                met += e.getValue() >= GOAL ? 1 : 0;
            }
        // The title is the full English month name in upper case; it is awaited together with the
        // goal count, so both must belong to the same month.
        String name = inMonth.getMonth().getDisplayName(java.time.format.TextStyle.FULL, Locale.US).toUpperCase();
        String goals = "/" + all + " goals";
        assertTrue(TestSupport.until(() -> text(month, R.id.total_goals).equals(goals) && text(month, R.id.month_but).equals(name), 5000));
        assertEquals(String.valueOf(met), text(month, R.id.goals_completed));
    }

    @Test
    public void trendChartsShowTheWeeksAverageAndCloseIntoTheWeekOfTheMonthSpan() throws Exception {
        // nothing in the app opens this screen: it is opened with the extras it reads, as closeActivity sends them
        Constants.access_token = token;
        // freshApp emptied Constants.access_token, so the user's token is set there before the
        // screen is built, along with a points scale of 1.
        AppSharedPreferences.setPointsScale(app, 1);
        Intent intent = new Intent(app, NewWeeklyActivity.class).putExtra("dog_slug", dog.getString("slug"))
                .putExtra("date", today.toString()).putExtra("dog_name", "Rex").putExtra("daily_goal", GOAL)
                .putExtra("similar_dogs_activity", 4000).putExtra("span", "week");
        NewWeeklyActivity charts = Robolectric.buildActivity(NewWeeklyActivity.class, intent).setup().get();
        LocalDate sunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        // Average over this week's days with data, by integer division: e.g. 3000 + 360 over 2
        // days is 1680, shown as 1,680. The loop runs to Saturday, but no day after today has
        // points.
        int sum = 0, days = 0;
        for (LocalDate d = sunday; d.isBefore(sunday.plusDays(7)); d = d.plusDays(1))
            if (points.containsKey(d)) {
                sum += points.get(d);
                days++;
            }
        String average = String.format(Locale.US, "%,d", sum / days);
        assertTrue(TestSupport.until(() -> text(charts, R.id.primary_avg_tv).equals(average), 5000));
        // This screen's range has spaces around the dash, unlike the week view's.
        assertEquals(sunday.getDayOfMonth() + " - " + sunday.plusDays(6).getDayOfMonth(), text(charts, R.id.date_tv2));

        // The month tab averages over this month's days with data, e.g. 3000 + 360 + 500 over 3
        // days is 1286, shown as 1,286.
        charts.findViewById(R.id.month_tv).performClick();
        int monthSum = 0, monthDays = 0;
        for (Map.Entry<LocalDate, Integer> e : points.entrySet())
            if (e.getKey().withDayOfMonth(1).equals(today.withDayOfMonth(1))) {
                monthSum += e.getValue();
                monthDays++;
            }
        String monthAverage = String.format(Locale.US, "%,d", monthSum / monthDays);
        assertTrue(TestSupport.until(() -> text(charts, R.id.primary_avg_tv).equals(monthAverage), 5000));
        // Closing finishes the charts and starts the week view, carrying the dog's slug.
        charts.findViewById(R.id.close_bone).performClick();
        assertTrue(charts.isFinishing());
        Intent next = shadowOf(charts).getNextStartedActivity();
        assertEquals(dog.getString("slug"), next.getStringExtra("dog_slug"));
        // the week opened by slug shows the dog's week, not dog "0"
        assertWeek(start(WeeklyViewActivity.class, next), sunday);
    }

    @Test
    public void goalPickedFromTheDayIsStoredAndShownOnTheDay() throws Exception {
        DailyActivity day = openDayFromHome();
        // A tap at 0.3 of the outer radius lands inside the ring, which opens EditGoalActivity
        // rather than an hour.
        tapRing(day, 90, 0.3);
        Intent intent = TestSupport.nextStarted(day, 2000);
        EditGoalActivity goal = start(EditGoalActivity.class, intent);
        // Waits for the comparison text the editor loads for the dog; the starting goal is GOAL
        // with grouping, 5,000.
        assertTrue(TestSupport.until(() -> text(goal, R.id.analytics_tv1).endsWith("dogs of medium size"), 5000));
        assertEquals("5,000", text(goal, R.id.goal_tv));
        // Choosing the active level changes the goal shown, and the level's title contains that
        // number.
        goal.findViewById(R.id.active_rl).performClick();
        String active = text(goal, R.id.goal_tv);
        assertTrue(text(goal, R.id.title_act).contains(active));

        // Saving finishes with daily_goal in the result. Commas are stripped before comparing,
        // e.g. 7,500 becomes 7500.
        goal.findViewById(R.id.save_tv).performClick();
        assertTrue(TestSupport.until(goal::isFinishing, 5000));
        int picked = Integer.parseInt(active.replace(",", ""));
        assertEquals(picked, shadowOf(goal).getResultIntent().getIntExtra("daily_goal", -1));
        // Robolectric does not deliver the result itself, so it is handed to the day view, which
        // then shows the new goal; storedGoal checks the server holds it.
        shadowOf(day).receiveResult(intent, Activity.RESULT_OK, shadowOf(goal).getResultIntent());
        assertEquals("/" + picked, text(day, R.id.score_total));
        assertEquals(picked, storedGoal());
    }

    @Test
    public void goalSetByAFriendOfTheDogIsRefused() throws Exception {
        String bob = stub.addUser("bob@example.com", "secret2", "Bob", "Ray");
        // bob joins the dog as FRIEND and becomes the signed-in user; the current dog name is
        // stored as Rex, the name the refusal toast must contain.
        DogJobs.join(token, dog.getInt("id"), "bob@example.com", bob, "FRIEND");
        TestSupport.signIn(bob);
        AppSharedPreferences.setCurrentDogName(app, "Rex");
        DailyActivity day = openDayFromHome();
        tapRing(day, 90, 0.3);
        EditGoalActivity goal = start(EditGoalActivity.class, TestSupport.nextStarted(day, 2000));
        assertTrue(TestSupport.until(() -> text(goal, R.id.analytics_tv1).endsWith("dogs of medium size"), 5000));
        goal.findViewById(R.id.hyper_rl).performClick();
        goal.findViewById(R.id.save_tv).performClick();
        // A friend's save is refused with a toast, the editor stays open, and the server still
        // holds GOAL.
        assertTrue(TestSupport.until(() -> "Sorry pal! Only Rex's owners can edit this info.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(goal.isFinishing());
        assertEquals(GOAL, storedGoal());
    }

    @Test
    public void olderGoalScreenStoresTheGoalPickedOnItsSlider() throws Exception {
        // EditDailyGoalActivity has no caller: opened with the extras it reads, after a day screen kept the scale
        AppSharedPreferences.setPointsScale(app, 1);
        EditDailyGoalActivity goal = Robolectric.buildActivity(EditDailyGoalActivity.class, new Intent(app, EditDailyGoalActivity.class)
                .putExtra("goal", GOAL).putExtra("dogId", dog.getInt("id")).putExtra("dogName", "Rex")).setup().get();
        TestSupport.pump(200);
        assertEquals("5.0k", text(goal, R.id.daily_goal_tv));
        View slider = goal.findViewById(R.id.daily_goal_slide);
        // A single ACTION_DOWN at a third of the slider's width picks a value, which the label
        // shows in thousands, e.g. 6.7k.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slider.getWidth() / 3f, 5, 0));
        String picked = text(goal, R.id.daily_goal_tv);
        goal.findViewById(R.id.set_goal).performClick();
        assertTrue(TestSupport.until(goal::isFinishing, 5000));
        // The label's value times 1000, rounded, must be what the server holds: 6.7k gives 6700.
        assertEquals(Math.round(Float.parseFloat(picked.replace("k", "")) * 1000), storedGoal());
    }

    // ---- the app's own way in, gestures, reading ----

    /** The launcher fills the dashboard cache; the pack row keeps the dog and opens HomeActivity; its big circle opens the day. */
    private DailyActivity openDayFromHome() throws Exception {
        // SplashActivity fetches the dashboard and caches it; waiting for the cache, then a short
        // pump, lets the rest of its work run.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(TestSupport.until(() -> CacheFileUtils.getUserInfoJson(app) != null, 10000));
        TestSupport.pump(300);
        // Drops whatever the splash started, so nextStarted below sees only the home screen's
        // intent.
        shadowOf(app).clearNextStartedActivities();
        // HomeActivity shows the dog whose slug is stored here.
        AppSharedPreferences.setCurrentDogSlug(app, dog.getString("slug"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.big_circle_view_view).performClick();
        DailyActivity day = shown(start(DailyActivity.class, TestSupport.nextStarted(home, 2000)));
        // Every caller relies on this check that today's 3000 points are on screen before any
        // gesture.
        assertEquals(String.valueOf(points.get(today)), text(day, R.id.score_val));
        return day;
    }

    /** Waits for the hour ring, which comes in with the day's hours. */
    private static DailyActivity shown(DailyActivity day) throws Exception {
        // The ring is awaited as the first child of activity_layout, the same place tapRing reads
        // it from.
        assertTrue(TestSupport.until(() -> ((ViewGroup) day.findViewById(R.id.activity_layout)).getChildAt(0) instanceof CircularGraphView, 5000));
        return day;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertNotNull(intent);
        // Fails the test when the previous screen started nothing or started a different screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private int storedGoal() throws Exception {
        // Reads the goal back from the server by slug with the owner's token, whoever is signed
        // in.
        return DogJobs.dog(token, dog.getString("slug")).getInt("daily_goal");
    }

    /** Taps the day's hour ring at an angle (degrees clockwise from three o'clock) and a share of its outer radius. */
    private void tapRing(DailyActivity day, double degrees, double share) {
        View ring = ((ViewGroup) day.findViewById(R.id.activity_layout)).getChildAt(0);
        Point display = new Point();
        day.getWindowManager().getDefaultDisplay().getSize(display);
        // The outer radius subtracts 1.25 × (display width / 7), with the integer division done
        // first. A 720-px display and a 600-px ring give 300 − (int)(102 × 1.25) = 300 − 127 =
        // 173.
        float outer = ring.getWidth() / 2f - (int) (display.x / 7 * 1.25);
        // Screen y grows downward, so positive angles turn clockwise and 90° is straight down,
        // midnight. With 24 hours over 360°, each hour spans 15°: 04:00–05:00 runs from 150° to
        // 165°, and 157.5° is its middle.
        float x = (float) (ring.getWidth() / 2f + share * outer * Math.cos(Math.toRadians(degrees)));
        float y = (float) (ring.getHeight() / 2f + share * outer * Math.sin(Math.toRadians(degrees)));
        // Each gesture starts 1000 ms after the previous one, so event times never go backwards
        // from one gesture to the next.
        time += 1000;
        ring.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private long time = 1000;

    /**
     * Sends DOWN at the start, MOVEs at a quarter, half and three quarters of the way, and UP at
     * the end, 20 ms apart. From x 10 to 410 the points are 10, 110, 210, 310 and 410.
     */
    private void swipe(View view, float x1, float y1, float x2, float y2) {
        time += 1000;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
    }

    /**
     * A missing view fails here with a NullPointerException, unlike TestSupport.text, which
     * returns null.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
