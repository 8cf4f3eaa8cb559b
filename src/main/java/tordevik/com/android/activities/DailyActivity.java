/*
 * Shows one dog's activity for a single day within a window of up to a week, with a circular
 * graph, four stat bubbles, a bar graph of the days, and sleep and activity percentages. onCreate
 * works out the Sunday-to-Saturday window around the intent's date and requests daily totals, or
 * reads them from the cache when offline. mDailyTaskListener turns that reply into weekDaysData
 * through getDaily and then requests the selected day's hours, which mHourlyTaskListner merges
 * with getHourlyData before UpdateUI redraws. Swipes, bar-graph taps and the next/previous
 * callbacks move currentDay inside weekDaysData or, past either end, load a new window. startDate,
 * daysRequested, currentDay and mDailyData are shared state that each request sets before its
 * reply arrives and reads back.
 */
package tordevik.com.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.CircleView;
import tordevik.com.android.components.CircularGraphView;
import tordevik.com.android.components.DayGraphView;
import tordevik.com.android.models.DailyActivityData;
import tordevik.com.android.storage.CacheReader;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.MeetYourGoals;
import tordevik.com.android.utils.Utils;
import tordevik.com.android.utils.Utils.Fonts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the listener for graph swipes, view clicks, bar-graph day taps and
 * location updates, so each of those callbacks is implemented below.
 */
public class DailyActivity extends TordeVikActivity implements CircularGraphView.ISwipeListenerInterface, OnClickListener, DayGraphView.IDaySelectedListner, LocationListener{

	private String TAG = DailyActivity.class.getSimpleName();

	/**
	 * Fraction of the bubble ring's diameter (2 times X in drawChildView) used as each bubble's
	 * width and height.
	 */
	public static final float BUBBLE_FACTOR = 0.3f;
	/**
	 * Request code for the goal editor, matched in onActivityResult.
	 */
	private static final int REQUEST_DAILY_GOAL = 1;
	/**
	 * View id given to the points-left bubble so onClick can tell it apart from the layout views
	 * that share the listener.
	 */
	public static final int POINTS_LEFT_ID = 3;
	private static final String SLEEP_SCORE_URL = "http://www.activitytracker.example/sleep-score";
	/**
	 * Only gates the debug toasts in the location callbacks.
	 */
	private static boolean DEBUG = false;

	private FrameLayout main;
	private RelativeLayout score;
	private TextView monthTV;
	private TextView activityScoreTV;	
	private TextView activityTargetTV;

	private Button dayButton;
	private TextView sleep_value;
	private TextView activity_value;
	private DayGraphView daysGraph;
	private TextView middle_line;

	private RelativeLayout active_layout;
	private RelativeLayout sleep_layout;

	private TextView sleep_lable;
	private TextView activity_lable;

	private int width;
	private int height;
	private int gap;

	private CircularGraphView  circularGraphView;

	/**
	 * Index into weekDaysData of the day on screen; -1 means none chosen yet, and getDaily then
	 * falls back to the last day of the window.
	 */
	private int currentDay = -1;
	/**
	 * One entry per day of the loaded window, rebuilt by getDaily; entries are changed in place by
	 * getHourlyData and onActivityResult.
	 */
	private DailyActivityData[] weekDaysData;
	/**
	 * Set from the intent and cleared after the first hourly load has shown the meet-goals dialog
	 * once.
	 */
	private boolean showMeetGoals = false;
	/**
	 * -1 means no goal came from the intent or the goal editor; getDaily then uses each record's
	 * daily_target to work out points left.
	 */
	private int dailyGoal = -1;
	private int similar_dogs_activity = -1;
	/**
	 * Scale handed to the goal editor and to the meet-goals split; getDaily and getHourlyData
	 * divide by the stored preference scale instead.
	 */
	private float dogPointScale = -1;
	private ProgressDialog mProgressDlg;
	private int mDogId;
	private String mDogName;
	private String mAccessToken;
	/**
	 * The day being shown; once getDaily returns it is the same object as
	 * weekDaysData[currentDay].
	 */
	private DailyActivityData mDailyData;
	/**
	 * Number of days getDaily fills, counted from startDate; written just before each daily
	 * request because the reply handler reads it.
	 */
	private int daysRequested = 0;
	/**
	 * First day (yyyy-MM-dd) that getDaily fills; it is not always the first date sent to the
	 * server.
	 */
	private String startDate = "";
	/**
	 * true when moving to an earlier day; UpdateUI then slides the old graph out to the right and
	 * the new one in from the left.
	 */
	private boolean direction = false;
	private ImageView loadingWheel;

	/**
	 * Every date string this class parses or builds uses this pattern.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private LocationManager mLocationManager;
	/**
	 * Last known network location, or the first update received; passed to each new
	 * CircularGraphView.
	 */
	private Location location;

	private ImageView home;

	/**
	 * Handles the daily-series reply. 8 is the request code passed with every getActivitySeries
	 * call here, and only that code is handled. It stores the dog id from the payload, caches the
	 * JSON, rebuilds the week and then chains an hourly request for the selected day.
	 */
	private final AsyncTaskCompleteListener mDailyTaskListener = new AsyncTaskCompleteListener()
	{	
		private final Context mContext = DailyActivity.this;	

		@Override
		public void onTaskCompleted(int key, List result)
		{
			switch (key)
			{
			case 8:
				ServiceResponse response = (ServiceResponse) result.get(0);

				JSONObject jsonObject = (JSONObject) response.get_extras();

				try
				{
					FileLog.getInstance().appendLog("Daily Activity: mDailyTaskListener response success!");
					// The first request may have used the dog slug, so the numeric id from the
					// reply replaces it for all later requests.
					mDogId = jsonObject.getJSONObject("activity_series").getInt("dog_id");
					CacheReader.getInstance().writeJson(jsonObject);
					// Reads startDate and daysRequested as they were set by whichever call issued
					// this request.
					mDailyData = getDaily(jsonObject, startDate, daysRequested);
					if(mDailyData != null)
					{
						// The wheel keeps spinning until UpdateUI's slide-in animation ends, after
						// the hourly data has arrived.
						loadingWheel.setVisibility(ImageView.VISIBLE);
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation);
						loadingWheel.startAnimation(anim);

						activityScoreTV.setText(""+mDailyData.getTotalPoint());
						activityTargetTV.setText("/"+dailyGoal);
						FileLog.getInstance().appendLog("Daily Activity: mHourlyTaskListner from " + mDailyData.getDate() + " to " + mDailyData.getDate());
						// Asks only for the one selected day, in hourly buckets; the reply lands
						// in mHourlyTaskListner.
						Api.get(DailyActivity.this).getActivitySeries(mAccessToken , mDogId,  mDailyData.getDate(), mDailyData.getDate(),
								"HOURLY", "SUM", mHourlyTaskListner, 8);
					}
					else
					{
						if(mProgressDlg != null && mProgressDlg.isShowing()){
							mProgressDlg.dismiss();
						}
						Toast.makeText(DailyActivity.this, "Failed to load daily data. Please try again later", Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e)
				{
					// On any parse failure the raw JSON and the requested window are logged for
					// diagnosis, and the user gets a toast instead of a redraw.
					FileLog.getInstance().appendLog("DailyTaskListener Exception " + jsonObject);
					FileLog.getInstance().appendLog("StartDate " + startDate);
					FileLog.getInstance().appendLog("Days requested " + daysRequested);
					FileLog.getInstance().appendStackTrace(e);
					e.printStackTrace();
					if(mProgressDlg != null && mProgressDlg.isShowing()){
						mProgressDlg.dismiss();
					}
					Toast.makeText(DailyActivity.this, "Failed to load daily data. Please try again later", Toast.LENGTH_SHORT).show();
				}
				break;
			}


		}

		@Override
		public void onTaskError(int key, ServiceResponse error)
		{
			switch (key)
			{
			case 8:
				Toast.makeText(mContext, error.get_message(), Toast.LENGTH_SHORT).show();
				if(mProgressDlg != null && mProgressDlg.isShowing()){
					mProgressDlg.dismiss();
				}

				FileLog.getInstance().appendLog("Network error(DailyViewActivity) for request code" +key+ " mDailyTaskListener");
				break;
			}
		}
	};

	/**
	 * Handles the hourly reply for the selected day, merges it into mDailyData and redraws.
	 */
	private final AsyncTaskCompleteListener mHourlyTaskListner = new AsyncTaskCompleteListener()
	{	
		private final Context mContext = DailyActivity.this;	

		@Override
		public void onTaskCompleted(int key, List result)
		{
			switch (key)
			{
			case 8:
				ServiceResponse response = (ServiceResponse) result.get(0);

				JSONObject activityJson = (JSONObject) response.get_extras();
				try
				{
					FileLog.getInstance().appendLog("Daily activity mHourlyTaskListener Success " + mDailyData.getDate());
					// A reply for a day the user has already moved away from is dropped here, so a
					// late answer cannot overwrite the newer day.
					if(mDailyData != null && isForDay(activityJson, mDailyData.getDate())){
						mDailyData = getHourlyData(mDailyData , activityJson);
						UpdateUI(direction);
						// The meet-goals dialog requested through the intent is shown once, after
						// the first successful hourly load.
						if(showMeetGoals){
							showMeetGoals = false;
							showMeetGoalsDialog(mDailyData.getPoints_left());
						}
					}

					if(mProgressDlg != null && mProgressDlg.isShowing()){
						mProgressDlg.dismiss();
					}

				}
				catch (Exception e)
				{
					FileLog.getInstance().appendLog("mHourlyTaskListener Exception " + activityJson);
					FileLog.getInstance().appendStackTrace(e);
					e.printStackTrace();
					if(mProgressDlg != null && mProgressDlg.isShowing()){
						mProgressDlg.dismiss();
					}
					Toast.makeText(DailyActivity.this, "Failed to load daily data. Please try again later", Toast.LENGTH_SHORT).show();
				}
				break;
			}		
		}

		@Override
		public void onTaskError(int key, ServiceResponse error)
		{
			switch (key)
			{
			case 8:
				Toast.makeText(mContext, error.get_message(), Toast.LENGTH_SHORT).show();
				if(mProgressDlg != null && mProgressDlg.isShowing()){
					mProgressDlg.dismiss();
				}

				FileLog.getInstance().appendLog("Network error(DailyViewActivity) for request code" +key+ " mHourlyTaskListner");
				break;
			}
		}
	};

	/**
	 * Builds weekDaysData for daysRequested days from startDate by walking the day index i and the
	 * record index j together, assuming records come in ascending date order. A record dated on
	 * the current day fills it; a later record leaves that day empty with 0 points; an earlier
	 * record is skipped. Days past the last record are empty too. Example: three days starting at
	 * day 0 with one record, for day 1: day 0 empty, day 1 filled, day 2 empty.
	 */
	private DailyActivityData getDaily(JSONObject activityJson, String startDate , int daysRequested) throws Exception
	{
		JSONObject activitySeries = activityJson.getJSONObject("activity_series");
		JSONArray records = activitySeries.getJSONArray("records");

		Log.d(TAG, records.toString());

		DailyActivityData data = null;

		// dayValues feeds the bar graph; empty days stay at 0.
		int[] dayValues = new int[daysRequested];
		weekDaysData = new DailyActivityData[daysRequested];

		int j = 0;
		for(int i= 0; i < daysRequested; i++)
		{
			if(j < records.length())
			{
				JSONObject record = records.getJSONObject(j);

				String date = record.getString("date");
				date=date.trim();
				if(startDate.equals(date))
				{
					// Server values are divided by the stored points scale and rounded; for
					// example 1250 with a scale of 2.5 becomes 500.
					float points_scale = AppSharedPreferences.getPointsScale(DailyActivity.this);
					int activity_value = Math.round(record.getInt("activity_value")*1.0f/points_scale);
					String current_date = record.getString("date");
					int daily_target = Math.round(record.getInt("daily_target")*1.0f/points_scale);
					int min_activity = record.getInt("min_active");
					int min_play = record.getInt("min_play");
					int min_rest = record.getInt("min_rest");	

					// Points left is goal minus points while the goal is above them, 0 once it is
					// met, and with no goal (-1) the record's own daily_target minus points, which
					// can go negative. Example: goal 600 and 450 points give 150.
					int pointsLeft = 0;
					if(dailyGoal > activity_value){
						pointsLeft = dailyGoal - activity_value;
					}else if(dailyGoal == -1){
						pointsLeft = daily_target - activity_value;
					}

					dayValues[i] = activity_value;
					data = new DailyActivityData(current_date, min_play, min_activity, min_rest, pointsLeft, activity_value, daily_target);
					weekDaysData[i] = data;
					j++;
				}else{
					date = record.getString("date");
					// As in onCreate, a positive difference means the record lies after the day
					// being filled.
					int daysDiff = Utils.getDatesDiff(startDate, date, dateFormat);
					if(daysDiff>0){
						// An empty day carries the goal itself as points left, which is -1 when
						// there is no goal.
						data = getEmptyData(startDate, dailyGoal);
						weekDaysData[i] = data;
						dayValues[i] = 0;
					}else{
						i--;	//record is not after the requested day; skip it and retry the same day
						j++;
						continue;
					}
				}
			}
			else
			{
				data = getEmptyData(startDate, dailyGoal);
				weekDaysData[i] = data;
				dayValues[i] = 0;
			}
			// Advances only the local copy of startDate; the skip branch's continue jumps past
			// this line so the same day is tried again with the next record.
			startDate = Utils.getNextDate(startDate, 1, dateFormat);
		}

		// A window of zero days returns null with no day selected.
		if(weekDaysData.length>0){
			// An index left over from a longer earlier window, or -1, is clamped to the last day.
			if(currentDay == -1 || currentDay >= weekDaysData.length){
				currentDay = weekDaysData.length-1;
			}
			daysGraph.setDayValues(dayValues,dailyGoal,currentDay);
			data = weekDaysData[currentDay];
		}else{
			data = null;
			currentDay = -1;		
		}

		return data;
	}

	/**
	 * Accepts an empty record list; otherwise the first record's date must begin with the
	 * yyyy-MM-dd day string of the day being shown.
	 */
	private boolean isForDay(JSONObject activityJson, String day) throws Exception
	{
		JSONArray records = activityJson.getJSONObject("activity_series").getJSONArray("records");
		return records.length() == 0 || records.getJSONObject(0).getString("date").trim().startsWith(day);
	}

	/**
	 * The second argument lands in the points-left slot of the DailyActivityData constructor, the
	 * same slot getDaily fills.
	 */
	private DailyActivityData getEmptyData(String date, int points_left)
	{
		return new DailyActivityData(date, 0, 0, 0, points_left, 0, 0);
	}

	/**
	 * Replaces the circular graph: the old view slides out and is removed after its animation, and
	 * a new one for mDailyData slides in. The bubbles, sleep and activity figures, bar-graph
	 * selection and date labels are refreshed too. Call it only after getHourlyData has filled
	 * mDailyData.
	 */
	private void UpdateUI(boolean direction)
	{
		if(circularGraphView != null)
		{
			// Kept in a final local because circularGraphView is reassigned below, before the old
			// view's animation ends.
			final CircularGraphView tempView = circularGraphView;
			Animation anim;
			if(direction)
				anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
			else
				anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);

			anim.setDuration(500);

			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {

				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					// Removal is posted to run after the animation callback returns rather than
					// changing the FrameLayout's children from inside it.
					main.post(new Runnable() {

						@Override
						public void run() {
							main.removeView(tempView);	
							tempView.clearMemory();
						}
					});
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}
			});

			tempView.startAnimation(anim);
		}

		// Added at index 0 so it sits beneath the bubbles and score; the graph is 50 px shorter
		// than the screen and pushed down by two gaps.
		circularGraphView = new CircularGraphView(this, width, height-50, mDailyData, this, (int) (gap*1.25));
		circularGraphView.setLocation(location);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(0, gap*2, 0, 0);
		main.addView(circularGraphView, 0, layoutParams);

		Animation anim;
		if(direction)
			anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_left_slow);
		else
			anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_slow);

		anim.setDuration(500);

		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {				
				loadingWheel.clearAnimation();
				loadingWheel.setVisibility(ImageView.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}
		});

		circularGraphView.startAnimation(anim);
		updateChildView(main, mDailyData);
		updateSleepMonitor(mDailyData);
		daysGraph.setCurrentDay(currentDay);
		// Keeps the score block above the graph that was just added.
		main.bringChildToFront(score);
		dayButton.setText(getDay(mDailyData.getDate()));
		monthTV.setText(getMonth(mDailyData.getDate()).toUpperCase());
	}

	/**
	 * Derives two percentages from the per-hour minutes: a sleep figure from hours 1 to 4, and an
	 * activity figure comparing the day's points with a stored average. The sleep block and middle
	 * line show only when there is a sleep figure. When there is none, the activity block is GONE
	 * rather than INVISIBLE so the row collapses.
	 */
	private void updateSleepMonitor(DailyActivityData mDailyData)
	{
		int total_sleepMins = 0;

		for(int i=1;i<=4;i++)
		{
			total_sleepMins +=  mDailyData.getPlayMins(i) + mDailyData.getRestMins(i) + mDailyData.getActiveMins(i);
		}

		middle_line.setVisibility(TextView.VISIBLE);

		// At least 216 of the 240 minutes in hours 1 to 4 must be recorded; otherwise the sleep
		// figure is hidden.
		if(total_sleepMins>=216)
		{
			int actual_sleep = 0;

			for(int i=1;i<=4;i++)
			{
				actual_sleep +=  mDailyData.getRestMins(i);
			}

			// Share of rest minutes in those hours, rounded down; for example 200 rest minutes out
			// of 230 recorded gives 86%.
			int sleep_percent = (actual_sleep*100)/total_sleepMins;

			// Exactly 100% hides the sleep figure and the divider as well.
			if(sleep_percent!=100)
			{
				sleep_value.setText(""+sleep_percent+"%");
				sleep_layout.setVisibility(RelativeLayout.VISIBLE);
				middle_line.setVisibility(TextView.VISIBLE);
			}
			else
			{
				sleep_layout.setVisibility(RelativeLayout.GONE);
				middle_line.setVisibility(TextView.GONE);
			}
		}
		else
		{
			sleep_layout.setVisibility(RelativeLayout.GONE);
			middle_line.setVisibility(TextView.GONE);
			sleep_value.setText("--%");
		}

		total_sleepMins = 0;

		for(int i=0;i<24;i++)
		{
			total_sleepMins +=  mDailyData.getPlayMins(i) + mDailyData.getRestMins(i) + mDailyData.getActiveMins(i);
		}

		// More than 1374 of the day's 1440 minutes must be recorded before the activity ratio is
		// shown.
		if(total_sleepMins > 1374)
		{
			int total_points = mDailyData.getTotalPoint();
			int avgPoints = AppSharedPreferences.getCurrentActivityAvg(getApplicationContext());
			if(0 != avgPoints && 0 != total_points)
			{
				// Points as a percentage of the stored average; for example 450 against an average
				// of 300 gives 150%. Requiring both to be non-zero also keeps this from dividing
				// by zero.
				int ratio = (total_points*100)/avgPoints;
				activity_value.setText(ratio+"%");
				active_layout.setVisibility(RelativeLayout.VISIBLE);
			}
			else
			{
				activity_value.setText("--%");
				// The middle line is still VISIBLE here only when a sleep figure is shown; the
				// activity block then turns INVISIBLE to keep the spacing, otherwise both
				// collapse.
				if(middle_line.getVisibility() != TextView.VISIBLE)
				{
					active_layout.setVisibility(RelativeLayout.GONE);
					middle_line.setVisibility(TextView.GONE);
				}
				else
				{
					active_layout.setVisibility(RelativeLayout.INVISIBLE);
					middle_line.setVisibility(TextView.INVISIBLE);
				}
			}
		}
		else
		{
			activity_value.setText("--%");
			if(middle_line.getVisibility() != TextView.VISIBLE)
			{
				active_layout.setVisibility(RelativeLayout.GONE);
				middle_line.setVisibility(TextView.GONE);
			}
			else
			{
				active_layout.setVisibility(RelativeLayout.INVISIBLE);
				middle_line.setVisibility(TextView.INVISIBLE);
			}
		}
	}

	/**
	 * Returns the short month name for a yyyy-MM-dd string, or null when it cannot be parsed; the
	 * failure is logged, not thrown.
	 */
	private String getMonth(String date)
	{
		String month = null ;
		try
		{
			Date date2 = dateFormat.parse(date);
			month = (String) android.text.format.DateFormat.format("MMM", date2);

		}catch(Exception e)
		{
			FileLog.getInstance().appendStackTrace(e);
			e.printStackTrace();
		}
		return month;
	}

	/**
	 * Like getMonth, but returns the two-digit day of the month.
	 */
	private String getDay(String date)
	{
		String day = null ;
		try
		{
			Date date2 = dateFormat.parse(date);
			day = (String) android.text.format.DateFormat.format("dd", date2);
		}catch(Exception e)
		{
			FileLog.getInstance().appendStackTrace(e);
			e.printStackTrace();
		}
		return day;
	}


	/**
	 * Adds the four stat bubbles (play, active, rest, points left) to main in that order, which
	 * updateChildView depends on. Each sits on an arc around the layout's centre, at a radius of X
	 * plus half the bubble's height.
	 */
	private void drawChildView(FrameLayout main, int width, int gap)
	{
		// Example: a 1080 px wide screen gives gap 154, X 386 and bubbles 231 px across.
		int X = (width/2) - gap;
		CircleView cv = null;
		int numViews = 4;
		int i = 180 / 5;
		for(int n = 0; n <numViews; n++)
		{
			switch (n)
			{
			case 0:
				cv = new CircleView(this, "00:00", "PLAY", getResources().getColor(R.color.play_activity), 
						getResources().getColor(R.color.white));
				break;
			case 1:
				cv = new CircleView(this, "00:00", "ACTIVE", getResources().getColor(R.color.active_activity), 
						getResources().getColor(R.color.white));
				break;

			case 2:
				cv = new CircleView(this, "00:00", "REST", getResources().getColor(R.color.rest_activity), 
						getResources().getColor(R.color.white));
				break;
			case 3:
				cv = new CircleView(this, "0", "PTS LEFT", getResources().getColor(R.color.pts_left_activity), 
						getResources().getColor(R.color.pts_left_circle), Color.parseColor("#464646"));

				cv.setId(POINTS_LEFT_ID);
				cv.setOnClickListener(this);
				break;
			default:
				cv = new CircleView(this, "", "", getResources().getColor(R.color.white), 
						getResources().getColor(R.color.black));
				break;
			}

			int w = (int)(X*2*BUBBLE_FACTOR);
			LayoutParams lp = new LayoutParams(w, w);
			lp.gravity = Gravity.CENTER;
			cv.setLayoutParams(lp);	

			// Measured here only to get half its height, which pushes the bubble outward from the
			// arc.
			cv.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			int x = cv.getMeasuredHeight() / 2;

			cv.setFontSizeInSP(getResources().getDimension(R.dimen.points_left), 12);;

			// Bubbles sit at 36, 72, 108 and 144 degrees; negating the offsets below puts them
			// above the centre, going from left to right.
			double radian = Math.toRadians((n+1)*36);

			// The vertical offset is squeezed to 90% of the radius.
			int _y = (int) ((X + x) * 0.9 * (Math.sin(radian)));
			int _x = (int) ((X + x) * Math.cos(radian));

			Log.d("circleLayout", "radian "+radian+" X -->"+X+" x-->"+x+" _x-->"+_x+" _y-->"+_y);

			float angle = (float) ((((n*180f/numViews) + 202.5f)*Math.PI)/180);
			cv.setTranslationY(_y * -1);
			cv.setTranslationX(_x * -1);
			main.addView(cv);
		}
	}

	/**
	 * Pushes one day's values into the bubbles by counting only CircleView children. The first
	 * four found get play, active, rest and points left, in the order drawChildView added them;
	 * any other child is skipped.
	 */
	private void updateChildView(FrameLayout main, DailyActivityData data)
	{
		if(main != null)
		{
			int size = main.getChildCount();
			int j = 0;
			for(int i = 0; i < size; i++)
			{
				View v = main.getChildAt(i);
				if(v instanceof CircleView)
				{
					switch (j) {
					case 0:
						((CircleView)v).setData(data.getPlay_score());
						break;
					case 1:
						((CircleView)v).setData(data.getActive_score());
						break;
					case 2:
						((CircleView)v).setData(data.getRest_score());
						break;
					case 3:
						((CircleView)v).setData(""+data.getPoints_left());
						break;
					default:
						break;
					}
					j++;
				}

			}
		}
	}

	/**
	 * Fills the 24-slot hourly arrays of the given day and returns the same object, so the
	 * matching weekDaysData entry changes too. The hour is the text between the first space and
	 * the first colon of each record's date. Hours with no record stay 0, and an hour outside 0 to
	 * 23 throws, which every caller catches. Points are scaled as in getDaily.
	 */
	private DailyActivityData getHourlyData(DailyActivityData mDailyData,JSONObject activityJson) throws Exception
	{
		JSONObject activitySeries = activityJson.getJSONObject("activity_series");
		JSONArray records = activitySeries.getJSONArray("records");

		int[] hourVals = new int[24];
		int[] activeMins = new int[24];
		int[] restMins = new int[24];
		int[] playMins = new int[24];

		for(int i= 0; i < records.length(); i++){
			JSONObject record = records.getJSONObject(i);
			String date = record.getString("date");
			int hr = Integer.parseInt(date.split(" ")[1].split(":")[0]);
			float points_scale = AppSharedPreferences.getPointsScale(DailyActivity.this);
			int point_value = Math.round(record.getInt("activity_value")*1.0f/points_scale);
			hourVals[hr] = point_value;
			activeMins[hr] = record.getInt("min_active");
			playMins[hr] = record.getInt("min_play");
			restMins[hr] = record.getInt("min_rest");		
		}
		mDailyData.setHourPoints(hourVals);
		mDailyData.setActiveValues(activeMins);
		mDailyData.setPlayValues(playMins);
		mDailyData.setRestValues(restMins);
		return mDailyData;
	}

	/**
	 * Reads the dog, date, goal and scales from the intent and sizes the layout from the screen
	 * width. It then works out the Sunday-to-Saturday window holding the given date and starts
	 * loading it. The "date" extra is expected in yyyy-MM-dd form.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily);
		
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		height = size.y;

		// One seventh of the screen width; it sets the bubble ring's size, the graph's top margin
		// and the score block's padding.
		gap = width/7;

		Intent mIntent = getIntent();
		mDogId = mIntent.getIntExtra("dog_id", 0);
		// Without a slug the numeric id is sent as text; onBackPressed also checks for this extra.
		String dogSlug = mIntent.hasExtra("dog_slug") ? mIntent.getStringExtra("dog_slug") : String.valueOf(mDogId);
		showMeetGoals = mIntent.getBooleanExtra("show_meet_goals", false);
		mDogName = mIntent.getStringExtra("dogName");
		String todayAsString = mIntent.getStringExtra("date");
		dailyGoal = mIntent.getIntExtra("daily_goal", -1);
		dogPointScale = mIntent.getFloatExtra("point_scale", AppSharedPreferences.getPointsScale(DailyActivity.this));
		similar_dogs_activity = mIntent.getIntExtra("similar_dogs_activity", -1);
		mAccessToken = AppSharedPreferences.getAccessToken(DailyActivity.this);

		dayButton = (Button) findViewById(R.id.day);
		home = (ImageView) findViewById(R.id.home_button);
		monthTV = (TextView) findViewById(R.id.month);
		main = (FrameLayout) findViewById(R.id.activity_layout);
		score = (RelativeLayout) findViewById(R.id.score);
		loadingWheel = (ImageView) findViewById(R.id.loading_wheel);
		activityScoreTV = (TextView) findViewById(R.id.score_val);
		activityTargetTV = (TextView) findViewById(R.id.score_total);
		daysGraph = (DayGraphView) findViewById(R.id.graph);
		daysGraph.setDaySelectedListner(this);

		sleep_value = (TextView) findViewById(R.id.sleep_val);
		activity_value = (TextView) findViewById(R.id.activity_val);

		sleep_lable = (TextView) findViewById(R.id.sleep_label);
		activity_lable = (TextView) findViewById(R.id.active_label);

		middle_line = (TextView) findViewById(R.id.middle_line);

		sleep_layout = (RelativeLayout) findViewById(R.id.sleep_layout);
		active_layout = (RelativeLayout) findViewById(R.id.active_layout);

		sleep_layout.setOnClickListener(this);
		active_layout.setOnClickListener(this);

		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setTitle("Loading...");
		mProgressDlg.setMessage("Please wait...");
		adjustFonts();

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		Date yesterday = calendar.getTime();
		
		String yesterdayAsString = dateFormat.format(yesterday);
		String nextdayAsString = todayAsString;
		FileLog.getInstance().appendLog("Daily Activity: OnCreate()");
		try
		{
			Date dateObj = dateFormat.parse(todayAsString);

			String week = (String) android.text.format.DateFormat.format("EEEE", dateObj);
			// 0 for Sunday up to 6 for Saturday, which is also the index of the given date within
			// its week. Example: a Wednesday gives 3, a window from three days before to three
			// days after it, and currentDay 3.
			int day_of_week = getDayOfWeek(week, dateObj);
			yesterdayAsString = Utils.getNextDate(todayAsString, -day_of_week, dateFormat);	//get last sunday
			nextdayAsString = Utils.getNextDate(todayAsString, 6-day_of_week, dateFormat);
			currentDay = day_of_week;		

		}catch(Exception e){FileLog.getInstance().appendStackTrace(e);e.printStackTrace();}

		String type = "SUM";
		score.setPadding(0, gap*2, 0, 0);
		home.setOnClickListener(this);

		// getDaily starts filling at the Sunday, while the request below reaches back 30 days;
		// getDaily skips those earlier records.
		startDate = yesterdayAsString;
		yesterdayAsString = Utils.getNextDate(todayAsString, -30, dateFormat);			//30 days before the given date
		daysRequested = 7;

		try
		{
			Date d = Calendar.getInstance().getTime();
			String currentDate = dateFormat.format(d);
			// Example: the given date is today and a Wednesday. The Saturday end is 3 days ahead,
			// so the difference is -3, the end becomes today and daysRequested drops to 4.
			int daysDiffCurrentDay = Utils.getDatesDiff(nextdayAsString, currentDate, dateFormat);

			if(daysDiffCurrentDay<0)
			{
				nextdayAsString = currentDate;	//last date is current date if nextdayAsString is a future date
				daysRequested+=daysDiffCurrentDay;
			}

		}catch(Exception e){FileLog.getInstance().appendStackTrace(e);e.printStackTrace();return;}


		// The bubbles must exist before any data arrives, because updateChildView only fills views
		// that are already there.
		drawChildView(main, width, gap);

		// Offline, both the week and the selected day's hours are read from CacheReader right away
		// instead of through the listeners.
		if(HomeActivity.offline)
		{
			readFromCache(mDogId, startDate, nextdayAsString);
			FileLog.getInstance().appendLog("Daily Activity: readFromCache() from" + startDate + " to " + nextdayAsString);
		}else
		{		
			FileLog.getInstance().appendLog("Daily Activity: mDailyTaskListner from"+ yesterdayAsString + " to "+nextdayAsString);
			Api.get(DailyActivity.this).getActivitySeries(mAccessToken , dogSlug,  yesterdayAsString, nextdayAsString,
					"DAILY", type, mDailyTaskListener, 8);
		}

		Utils.trackScreen(getApplication(), "Daily View");
		try
		{
			// Uses the last known network fix when there is one; otherwise it registers for
			// updates, which onLocationChanged stops after the first fix.
			location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(location == null)
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}catch(Exception e){FileLog.getInstance().appendStackTrace(e);e.printStackTrace();}
	}

	/**
	 * Offline counterpart of the two network listeners: it reads the window's daily JSON and then
	 * the selected day's hourly JSON from CacheReader, and redraws. getDaily gets the field
	 * this.startDate; the parameter only picks the cached range. Any lookup or parse failure is
	 * logged and leaves the screen unchanged.
	 */
	private void readFromCache(int mDogId, String startDate, String nextdayAsString)
	{
		CacheReader reader = CacheReader.getInstance();
		String json = reader.getWeeklyData(startDate, nextdayAsString, mDogId+"");
		try {
			JSONObject jsonObject = new JSONObject(json);
			mDailyData = getDaily(jsonObject, this.startDate, daysRequested);
			if(mDailyData != null)
			{
				loadingWheel.setVisibility(ImageView.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
				loadingWheel.startAnimation(anim);

				activityScoreTV.setText(""+mDailyData.getTotalPoint());
				activityTargetTV.setText("/"+dailyGoal);

				String activityJsonStr = reader.getDailyData(mDailyData.getDate(), mDogId+"");
				JSONObject activityJson = new JSONObject(activityJsonStr);
				mDailyData = getHourlyData(mDailyData , activityJson);

				UpdateUI(direction);
			}
		} catch (Exception e) {
			FileLog.getInstance().appendLog("readFromCache Exception " + json);
			FileLog.getInstance().appendLog("StartDate " + this.startDate);
			FileLog.getInstance().appendLog("Days requested " + daysRequested);
			FileLog.getInstance().appendStackTrace(e);
			e.printStackTrace();
		}
	}

	private void adjustFonts()
	{
		monthTV.setTypeface(Utils.getTypeFace(this,Fonts.brandon_med));
		monthTV.setTextColor(Color.parseColor("#464646"));
		dayButton.setTypeface(Utils.getTypeFace(this,Fonts.brandon_bold));
		dayButton.setTextColor(Color.parseColor("#464646"));
		activityScoreTV.setTypeface(Utils.getTypeFace(this,Fonts.brandon_bold));
		activityScoreTV.setTextColor(Color.parseColor("#464646"));
		activityTargetTV.setTypeface(Utils.getTypeFace(this,Fonts.brandon_reg));
		activityTargetTV.setTextColor(Color.parseColor("#656565"));
		sleep_value.setTypeface(Utils.getTypeFace(this,Fonts.brandon_bold));
		activity_value.setTypeface(Utils.getTypeFace(this,Fonts.brandon_bold));
		sleep_lable.setTypeface(Utils.getTypeFace(this,Fonts.brandon_med));
		activity_lable.setTypeface(Utils.getTypeFace(this,Fonts.brandon_med));
	}

	/**
	 * A daily view opened without a dog slug returns to HomeActivity with FLAG_ACTIVITY_CLEAR_TOP,
	 * dropping activities above it; with a slug the previous screen is simply shown again.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (!getIntent().hasExtra("dog_slug")) {	// DogHomeActivity's daily view goes back to it
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Only the date is used: Calendar numbers Sunday 1 to Saturday 7, so the result runs from 0 to
	 * 6.
	 */
	private int getDayOfWeek(String week, Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		int day = cal.get(Calendar.DAY_OF_WEEK);


		return (day-1);
	}

	/**
	 * When the goal editor returns a new goal, this recomputes points left for every day in the
	 * window, floors it at 0, and refreshes the bubbles, the bar graph and the target label.
	 * Hourly data is not fetched again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode != RESULT_OK)
			return;

		switch (requestCode) 
		{
		case REQUEST_DAILY_GOAL:
			int goal = data.getIntExtra("daily_goal", -1);
			if(goal != -1)
			{
				dailyGoal = goal;
				for(int i = 0; i < weekDaysData.length; i++)
				{
					int points = weekDaysData[i].getTotalPoint();
					if(dailyGoal > points)
					{
						weekDaysData[i].setPoints_left(dailyGoal - points);
					}else
					{
						weekDaysData[i].setPoints_left(0);
					}
				}
				// mDailyData is one of the weekDaysData entries, so its points left were already
				// updated by the loop.
				updateChildView(main, mDailyData);
				daysGraph.setDailyGoal(dailyGoal);
				activityTargetTV.setText("/"+dailyGoal);
			}
			break;
		}
	}

	/**
	 * Moves one day later. Inside the window it shows the next entry and loads its hours. At the
	 * last entry it starts a new window from the next date. This is refused when the shown day is
	 * today; the new window ends at today when today is at most 7 days away, and otherwise spans a
	 * full 7 days. currentDay 0 selects the new window's first day.
	 */
	@Override
	public void onSwipeLeft() {

		direction = false;
		if(weekDaysData != null && currentDay < weekDaysData.length-1)
		{
			if(weekDaysData != null && weekDaysData.length > currentDay )
			{
				mDailyData = weekDaysData[currentDay+1];
				currentDay = currentDay+1;
			}

			if(mDailyData != null)
			{
				loadingWheel.setVisibility(ImageView.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
				loadingWheel.startAnimation(anim);

				activityScoreTV.setText(""+mDailyData.getTotalPoint());
				activityTargetTV.setText("/"+dailyGoal);

				if(!HomeActivity.offline)
				{
					Api.get(DailyActivity.this).getActivitySeries(mAccessToken , mDogId,  mDailyData.getDate(), mDailyData.getDate(),
							"HOURLY", "SUM", mHourlyTaskListner, 8);
				}
				else
				{
					CacheReader reader = CacheReader.getInstance();
					try {
						String activityJsonStr = reader.getDailyData(mDailyData.getDate(), mDogId+"");
						JSONObject activityJson = new JSONObject(activityJsonStr);
						mDailyData = getHourlyData(mDailyData , activityJson);					

						UpdateUI(direction);
					} catch (Exception e) {
						FileLog.getInstance().appendStackTrace(e);
						e.printStackTrace();
					}
				}
			}


		}else
		{
			if(mDailyData != null)
			{
				String currentDate = mDailyData.getDate();

				try 
				{
					Date date = dateFormat.parse(currentDate);
					Date today = Calendar.getInstance().getTime();
					String d = dateFormat.format(today);
					int dateComparison = today.compareTo(date);
					// Example: the shown day is 3 days before today, so diffDays is 3. The new
					// window runs from 2 days before today to today, with daysRequested 3.
					int diffDays = Utils.getDatesDiff(date, today);

					String nextDate = Utils.getNextDate(currentDate,1, dateFormat);

					if(diffDays == 0)
					{
						Toast.makeText(this, "Future date activities are not available.", Toast.LENGTH_SHORT).show();
					}else if(diffDays<=7)
					{
						//Create a new call for next date
						currentDay = 0;
						startDate = nextDate;	//next date to today
						daysRequested = Utils.getDatesDiff(nextDate, d, dateFormat)+1;

						if(!HomeActivity.offline)
						{
							Api.get(DailyActivity.this).getActivitySeries(mAccessToken , mDogId,  nextDate,
									d, "DAILY", "SUM", mDailyTaskListener, 8);
						}else
						{
							readFromCache(mDogId, nextDate, d);
						}

					}else{

						currentDay = 0;
						// A full week: the end date is six days after nextDate.
						d = Utils.getNextDate(nextDate, 6, dateFormat);
						startDate = nextDate;
						daysRequested = 7;

						if(!HomeActivity.offline)
						{
							Api.get(DailyActivity.this).getActivitySeries(mAccessToken , mDogId,  nextDate,
									d, "DAILY", "SUM", mDailyTaskListener, 8);
						}else
						{
							readFromCache(mDogId, nextDate, d);
						}
					}

				} catch (Exception e) 
				{
					FileLog.getInstance().appendStackTrace(e);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Moves one day earlier. Inside the window it shows the previous entry and loads its hours. At
	 * index 0 it loads the week that ends the day before the shown date, starting from that day's
	 * Sunday, and selects index 6.
	 */
	@Override
	public void onSwipeRight() {

		direction = true;
		if(currentDay > 0)
		{
			if(weekDaysData != null && weekDaysData.length >= currentDay )
			{
				mDailyData = weekDaysData[currentDay-1];
				currentDay = currentDay-1;
			}

			if(mDailyData != null)
			{
				loadingWheel.setVisibility(ImageView.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
				loadingWheel.startAnimation(anim);

				activityScoreTV.setText(""+mDailyData.getTotalPoint());
				activityTargetTV.setText("/"+dailyGoal);

				if(!HomeActivity.offline)
				{
					Api.get(DailyActivity.this).getActivitySeries(mAccessToken , mDogId,  mDailyData.getDate(), mDailyData.getDate(),
							"HOURLY", "SUM", mHourlyTaskListner, 8);	
				}
				else
				{
					CacheReader reader = CacheReader.getInstance();
					try {
						String activityJsonStr = reader.getDailyData(mDailyData.getDate(), mDogId+"");
						JSONObject activityJson = new JSONObject(activityJsonStr);
						mDailyData = getHourlyData(mDailyData , activityJson);					

						UpdateUI(direction);
					} catch (Exception e) {
						FileLog.getInstance().appendStackTrace(e);
						e.printStackTrace();
					}
				}
			}


		}else
		{
			if(mDailyData != null)
			{
				String date = mDailyData.getDate();
				String yesterdayAsString;
				Calendar calendar = Calendar.getInstance();

				try
				{
					calendar.setTime(dateFormat.parse(date));
					// Example: showing a Sunday, the day before is a Saturday with day_of_week 6,
					// so the window runs from the Sunday six days earlier to that Saturday.
					calendar.add(Calendar.DAY_OF_YEAR, -1);
					Date dateObj = calendar.getTime();
					String todayAsString = dateFormat.format(dateObj);

					String week = (String) android.text.format.DateFormat.format("EEEE", dateObj);
					int day_of_week = getDayOfWeek(week, dateObj);

					calendar.setTime(dateObj);
					calendar.add(Calendar.DAY_OF_YEAR, -(day_of_week));	//Get last sunday
					dateObj = calendar.getTime();
					yesterdayAsString = dateFormat.format(dateObj);

					// getDaily pads any days after the last record with empty entries, so index 6
					// exists in a 7-day window.
					currentDay = 6;
					startDate = yesterdayAsString;	//week starts on last sunday
					daysRequested = 7;

					if(!HomeActivity.offline)
					{
						Api.get(DailyActivity.this).getActivitySeries(mAccessToken , mDogId,  yesterdayAsString,
								todayAsString, "DAILY", "SUM", mDailyTaskListener, 8);
					}else
					{
						readFromCache(mDogId, yesterdayAsString, todayAsString);
					}

				}catch(Exception e)
				{
					FileLog.getInstance().appendStackTrace(e);
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Opens the weekly view for the week holding the shown day, passing the goal and comparison
	 * value along; nothing happens before a day is loaded.
	 */
	@Override
	public void onSwipeTop() {

		Intent weeklyActivityIntent = new Intent(this,WeeklyViewActivity.class);
		if(mDailyData != null){
			String day = mDailyData.getDate();
			String[] dates = Utils.getStartAndEndDayOfWeek(day, dateFormat);
			weeklyActivityIntent.putExtra("startDate", dates[0]);
			weeklyActivityIntent.putExtra("endDate", dates[1]);
			weeklyActivityIntent.putExtra("dog_id", mDogId);
			weeklyActivityIntent.putExtra("daily_goal", dailyGoal);
			weeklyActivityIntent.putExtra("similar_dogs_activity", similar_dogs_activity);
			startActivity(weeklyActivityIntent);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		}
	}

	@Override
	public void onSwipeBottom() {

	}

	/**
	 * hour -1 asks to edit the goal, -2 is ignored, and any other value opens the detail screen
	 * for that hour.
	 */
	@Override
	public void onHourClicked(int hour, int points, int play_mins,
			int active_mins, int rest_mins) {
		if(hour == -1)
		{
			if(HomeActivity.offline)
			{
				Toast.makeText(this, getString(R.string.offline_msg), Toast.LENGTH_SHORT).show();
			}else
			{
				// Stays -1 when the date cannot be parsed, which keeps the goal editor closed.
				int diff = -1;
				try {
					diff = Utils.getDatesDiff(dateFormat.parse(mDailyData.getDate()), 
							Calendar.getInstance().getTime());
				} catch (Exception e) {
					FileLog.getInstance().appendStackTrace(e);
					e.printStackTrace();
				}

				if(diff == 0)	//goal can only be edited for today
				{
					// The new goal comes back through onActivityResult under REQUEST_DAILY_GOAL.
					Intent dailyGoalActivityIntent = new Intent(this,EditGoalActivity.class);
					dailyGoalActivityIntent.putExtra("goal",dailyGoal);
					dailyGoalActivityIntent.putExtra("dogId",mDogId);
					dailyGoalActivityIntent.putExtra("dogName",mDogName);
					dailyGoalActivityIntent.putExtra("scale_factor",dogPointScale);
					startActivityForResult(dailyGoalActivityIntent,REQUEST_DAILY_GOAL);
				}
			}
		}else if(hour == -2)
		{
			//IGNORE ANY ACTION
		}
		else
		{
			// The shown day's hourly arrays, sun times and totals are passed along as extras, so
			// the detail screen needs no request of its own.
			if(CacheFileUtils.isDogOwner(mDogId))
			{
				Intent dailyActivityIntent = new Intent(this,DailyHourActivity.class);
				dailyActivityIntent.putExtra("hourClicked", hour);
				dailyActivityIntent.putExtra("date", mDailyData.getDate());
				dailyActivityIntent.putExtra("dailyGoal", mDailyData.getDaily_goal());
				dailyActivityIntent.putExtra("hourPoints", mDailyData.getHourPoints());
				dailyActivityIntent.putExtra("playValues", mDailyData.getPlayValues());
				dailyActivityIntent.putExtra("activeValues", mDailyData.getActiveValues());
				dailyActivityIntent.putExtra("restValues", mDailyData.getRestValues());
				dailyActivityIntent.putExtra("sunRise", mDailyData.getSunRise());
				dailyActivityIntent.putExtra("sunSet", mDailyData.getSunSet());
				dailyActivityIntent.putExtra("totalPoints", mDailyData.getTotalPoint());
				startActivity(dailyActivityIntent);	
			}else
			{
				Toast.makeText(this, "Only owners of the Dog can see the hourly details", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Tapping the points-left bubble shows the meet-goals dialog only when the shown day is today;
	 * the sleep and activity blocks both open the same page.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()){
		case POINTS_LEFT_ID:

			if(v instanceof CircleView){
				CircleView view = (CircleView) v;

				try {
					if(Utils.getDatesDiff(mDailyData.getDate(), dateFormat.format(Calendar.getInstance().getTime()), dateFormat) ==0)
						showMeetGoalsDialog(mDailyData.getPoints_left());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			break;
		case R.id.home_button:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

			break;
		case R.id.sleep_layout:
			openBrowser(SLEEP_SCORE_URL);
			break;
		case R.id.active_layout:
			openBrowser(SLEEP_SCORE_URL);
			break;
		}
	}

	/**
	 * Builds and shows the meet-goals dialog with the points still needed, which shuffleValues
	 * splits into play, active and rest amounts.
	 */
	private void showMeetGoalsDialog(int value)
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.meet_goals_view);

		TextView titleTV = (TextView) dialog.findViewById(R.id.title_tv);
		TextView pointsTV = (TextView) dialog.findViewById(R.id.points);
		String title = getResources().getString(R.string.meet_goal, mDogName);
		titleTV.setText(title);
		pointsTV.setText("" + value);

		initializeFonts(dialog);
		shuffleValues(dialog, value, dogPointScale);
		ImageView close = (ImageView) dialog.findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void initializeFonts(Dialog dialog)	{
		((TextView)dialog.findViewById(R.id.circle_view_data)).setTypeface(Utils.getTypeFace(this,Fonts.brandon_reg));
		((TextView)dialog.findViewById(R.id.circle_view_data_active)).setTypeface(Utils.getTypeFace(this,Fonts.brandon_reg));
		((TextView)dialog.findViewById(R.id.circle_view_data_rest)).setTypeface(Utils.getTypeFace(this,Fonts.brandon_reg));
		((TextView)dialog.findViewById(R.id.play_activity_tv)).setTypeface(Utils.getTypeFace(this,Fonts.brandon_reg));
		((TextView)dialog.findViewById(R.id.active_activity_tv)).setTypeface(Utils.getTypeFace(this,Fonts.brandon_reg));
		((TextView)dialog.findViewById(R.id.rest_activity_tv)).setTypeface(Utils.getTypeFace(this,Fonts.brandon_reg));
		((TextView)dialog.findViewById(R.id.circle_view_label)).setTypeface(Utils.getTypeFace(this,Fonts.brandon_reg));
		((TextView)dialog.findViewById(R.id.circle_view_active_label)).setTypeface(Utils.getTypeFace(this,Fonts.brandon_reg));
		((TextView)dialog.findViewById(R.id.circle_view_test_label)).setTypeface(Utils.getTypeFace(this,Fonts.brandon_reg));
		((TextView)dialog.findViewById(R.id.points)).setTypeface(Utils.getTypeFace(this,Fonts.brandon_reg));
		((TextView)dialog.findViewById(R.id.points_label)).setTypeface(Utils.getTypeFace(this,Fonts.brandon_reg));
	}

	/**
	 * Tints the three circles, fills them with MeetYourGoals' split of the remaining points and
	 * the matching activity names, and sizes each number by its length.
	 */
	private void shuffleValues(Dialog dialog, int points_left,float points_scale)
	{
		RelativeLayout playCircle = (RelativeLayout) dialog.findViewById(R.id.circle_view_play);
		RelativeLayout activeCircle = (RelativeLayout) dialog.findViewById(R.id.circle_view_active);
		RelativeLayout restCircle = (RelativeLayout) dialog.findViewById(R.id.circle_view_rest);

		((GradientDrawable)playCircle.getBackground()).setColor(getResources().getColor(R.color.play_activity));
		((GradientDrawable)activeCircle.getBackground()).setColor(getResources().getColor(R.color.active_activity));
		((GradientDrawable)restCircle.getBackground()).setColor(getResources().getColor(R.color.rest_activity));

		TextView playMinTV = (TextView) dialog.findViewById(R.id.circle_view_data);
		TextView activeMinTV = (TextView) dialog.findViewById(R.id.circle_view_data_active);
		TextView restMinTV = (TextView) dialog.findViewById(R.id.circle_view_data_rest);

		TextView playActivityTV = (TextView) dialog.findViewById(R.id.play_activity_tv);
		TextView activeActivityTV = (TextView) dialog.findViewById(R.id.active_activity_tv);
		TextView restActivityTV = (TextView) dialog.findViewById(R.id.rest_activity_tv);


		int[] values = MeetYourGoals.calculatePointsDistribution(points_left,points_scale);
		playMinTV.setText(""+values[0]);
		activeMinTV.setText(""+values[1]);
		restMinTV.setText(""+values[2]);

		String[] activities = MeetYourGoals.getActivities();
		playActivityTV.setText(""+activities[0]);
		activeActivityTV.setText(""+activities[1]);
		restActivityTV.setText(""+activities[2]);

//		setting font size based on the value length
		playMinTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFontSizeFor(values[0]+""));
		activeMinTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFontSizeFor(values[1]+""));
		restMinTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFontSizeFor(values[2]+""));

	}

	/**
	 * Example: "85" gets 26 sp, "1250" gets 20 sp and "12500" gets 16 sp.
	 */
	private int getFontSizeFor(String value){
		int size = value.length();
		return size<4?26:size<5?20:16;
	}

	/**
	 * Selects a day straight from the bar graph; day must be a valid index into weekDaysData. The
	 * slide direction left over from the last swipe is reused.
	 */
	@Override
	public void onDaySelected(int day) {

		mDailyData = weekDaysData[day];
		currentDay = day;

		if(mDailyData != null)
		{
			loadingWheel.setVisibility(ImageView.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
			loadingWheel.startAnimation(anim);

			activityScoreTV.setText(""+mDailyData.getTotalPoint());
			activityTargetTV.setText("/"+dailyGoal);

			if(!HomeActivity.offline)
			{
				Api.get(DailyActivity.this).getActivitySeries(mAccessToken , mDogId,  mDailyData.getDate(), mDailyData.getDate(),
						"HOURLY", "SUM", mHourlyTaskListner, 8);
			}
			else
			{
				CacheReader reader = CacheReader.getInstance();
				try {
					String activityJsonStr = reader.getDailyData(mDailyData.getDate(), mDogId+"");
					JSONObject activityJson = new JSONObject(activityJsonStr);
					mDailyData = getHourlyData(mDailyData , activityJson);					

					UpdateUI(direction);
				} catch (Exception e) {
					FileLog.getInstance().appendStackTrace(e);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The bar graph's week, next and previous taps reuse the swipe handlers, so they load and
	 * animate the same way.
	 */
	@Override
	public void onWeekSelected() {
		onSwipeTop();
	}

	@Override
	public void onNextDay() {
		onSwipeLeft();
	}

	@Override
	public void onPreviousDay() {
		onSwipeRight();
	}

	/**
	 * Keeps only the first fix: updates stop here, and the new location reaches the next
	 * CircularGraphView that UpdateUI builds.
	 */
	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		mLocationManager.removeUpdates(this);
		if(DEBUG)
			Toast.makeText(this, "location update" + location, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if(DEBUG)
			Toast.makeText(this, "onStatusChanged" , Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderEnabled(String provider) {
		if(DEBUG)
			Toast.makeText(this, "onProviderEnabled" , Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderDisabled(String provider) {
		if(DEBUG)
			Toast.makeText(this, "onProviderDisabled" , Toast.LENGTH_SHORT).show();
	}

	/**
	 * Unregisters the location listener in case no fix arrived before the screen closed.
	 */
	@Override
	protected void onDestroy() {
		mLocationManager.removeUpdates(this);
		super.onDestroy();
	}

	/**
	 * Hands the URL to whichever app handles ACTION_VIEW.
	 */
	private void openBrowser(String url)
	{
		 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		 startActivity(browserIntent);
	}
}
