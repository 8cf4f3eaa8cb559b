/*
 * Shows a dog's activity over a range of days, normally a week, as a day graph, a man-versus-dog
 * graph and four summary circles. onCreate reads the range from the intent and lays out the
 * circles. It then loads data from the API, or from the cache when HomeActivity.offline is set.
 * Both paths go through updateWeekData, which calls getDaily to rebuild weekDaysData and feed the
 * graphs. It then calls updateActivity to fill the circles. Swipes move the range a week back or
 * forward. An online load also fetches an external token, which can start a Fitbit request for
 * human step data covering the same days.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import androidx.core.view.GestureDetectorCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.R;
import tordevik.com.android.asynctask.FitbitAsyncTask;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.CircleView;
import tordevik.com.android.components.WeeklyGraphView;
import tordevik.com.android.components.WeeklyManVsDogView;
import tordevik.com.android.listeners.GestureListener;
import tordevik.com.android.models.DailyActivityData;
import tordevik.com.android.storage.CacheReader;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives day taps and week or slide gestures from the graph views and the gesture listener, and
 * clicks from the home, man-versus-dog and gray circle views.
 */
public class WeeklyViewActivity extends Activity implements WeeklyGraphView.IDaySelectedListner, View.OnClickListener,
		View.OnTouchListener {

	private RelativeLayout mGrayCircle;
	private FrameLayout activityLay;
	private ImageView home, manVsDog;
	private WeeklyGraphView weekDaysGraph;
	private WeeklyManVsDogView manVsDogView;
	/**
	 * One entry per requested day, index 0 being the first day. getDaily replaces it on every
	 * load, and onDaySelected and the week navigation read dates from it.
	 */
	private DailyActivityData[] weekDaysData;
	private DailyActivityData mTotalDailyData;
	/**
	 * Index of the day whose date labels the weekly totals; -1 until getDaily first clamps it to
	 * the last day.
	 */
	private int currentDay = -1;
	private TextView mMonth;
	private Button mDay;
	private TextView mScore;
	private TextView mGoal;
	/**
	 * -1 when the intent has no goal, which getDaily's weekly points-left sum then clamps to 0.
	 */
	private int dailyGoal = -1;
	private int similar_dogs_activity = -1;
	private String mStartDate;
	private String mEndDate;
	private int mDogId;
	private String mAccessToken;
	/**
	 * Shared by the date arithmetic in onCreate, getDaily, updateWeekData and the external token
	 * listener.
	 */
	private DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	private TextView mWeeklyViewTV;
	/**
	 * Length of the range being shown; it sizes every per-day array in getDaily and the span of
	 * the Fitbit request.
	 */
	private int daysRequested = 0;
	private GestureDetectorCompat mGestureDetector;
	private GestureListener gestureListener;
	/**
	 * First day of the range most recently requested. requestListener compares replies against it,
	 * so it must be set before each request is sent.
	 */
	private String startDate = "";
	private String weekLastDate = "";
	private boolean isExternal_token = false;
	private boolean needRefreshToken = false;
	private String external_service = "", external_token = "", external_token_secret = "";
	/**
	 * True while the man-versus-dog graph is shown in place of the week graph.
	 */
	private boolean humanVsDog = false;
	/**
	 * Kept so a later Fitbit reply can redraw the man-versus-dog graph with the dog values of the
	 * current range.
	 */
	private int[] dayValues;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weekly);
		mAccessToken = AppSharedPreferences.getAccessToken(this);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int y = size.y;
		// Used by drawChildView to shrink the arc radius: on a 1080 px wide screen the gap is 180
		// and the radius 360.
		int gap = (width / 6);

		mStartDate = getIntent().getStringExtra("startDate");
		mEndDate = getIntent().getStringExtra("endDate");
		mDogId = getIntent().getIntExtra("dog_id", 0);
		// Without a slug the dog id is sent as text in its place. The week navigation requests use
		// the numeric id instead.
		String dogSlug = getIntent().hasExtra("dog_slug") ? getIntent().getStringExtra("dog_slug") : String.valueOf(mDogId);
		dailyGoal = getIntent().getIntExtra("daily_goal", -1);
		similar_dogs_activity = getIntent().getIntExtra("similar_dogs_activity", -1);
		activityLay = (FrameLayout) findViewById(R.id.activity_layout);
		home = (ImageView) findViewById(R.id.home_button);
		manVsDog = (ImageView) findViewById(R.id.man_vs_dog);
		mScore = (TextView) findViewById(R.id.src);
		mGoal = (TextView) findViewById(R.id.score_tot);
		mGrayCircle = (RelativeLayout) findViewById(R.id.gray_circle);
		mMonth = (TextView) findViewById(R.id.month);
		mDay = (Button) findViewById(R.id.day);
		mWeeklyViewTV = (TextView) findViewById(R.id.weekly_view);
		weekDaysGraph = (WeeklyGraphView) findViewById(R.id.graph);
		manVsDogView = (WeeklyManVsDogView) findViewById(R.id.graph_man_vs_dog);
		weekDaysGraph.setDaySelectedListner(this);
		manVsDogView.setDaySelectedListner(this);

		mMonth.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_med));
		mDay.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_bold));
		mScore.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_bold));
		mGoal.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_med));
		mWeeklyViewTV.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_med));
		home.setOnClickListener(this);
		manVsDog.setOnClickListener(this);

		// The circles must be added before any data arrives, because updateActivity finds them
		// among the layout's children.
		drawChildView(activityLay, width, gap);

		startDate = mStartDate;
		// Fallback when the two intent dates cannot be compared; the catch keeps this value.
		daysRequested = 7;
		try {
			// Counts both end dates: a start and an end six days apart give 7.
			daysRequested = Utils.getDatesDiff(startDate, mEndDate, format) + 1;
		} catch (Exception e) {
			FileLog.getInstance().appendStackTrace(e);			
			e.printStackTrace();
		}

		if (!HomeActivity.offline) {
			// Request code 8 routes the reply to mDailyTaskListener. The reply is dropped if the
			// user has moved to another week by the time it arrives.
			Api.get(this).getActivitySeries(mAccessToken, dogSlug, mStartDate, mEndDate, "DAILY",
					"SUM", requestListener(mStartDate), 8);
		} else {
			// No token request follows the cache path, so the man-versus-dog toggle depends only
			// on whether the cached JSON holds human data.
			String json = CacheReader.getInstance().getWeeklyData(mStartDate, mEndDate, "" + mDogId);
				try {
					updateWeekData(new JSONObject(json));
				} catch (Exception e) {
					FileLog.getInstance().appendLog("UpdateWeekData "+json);
					FileLog.getInstance().appendStackTrace(e);					
					e.printStackTrace();
				}
			
		}
		activityLay.setOnTouchListener(this);
		mGrayCircle.setOnClickListener(this);
		gestureListener = new GestureListener(this);
		mGestureDetector = new GestureDetectorCompat(this, gestureListener);
		mGestureDetector.setOnDoubleTapListener(gestureListener);
		Utils.trackScreen(getApplication(), "Weekly View");
	}

	// Places the four activity circles along a half-arc around the center of the layout
	private void drawChildView(FrameLayout main, int width, int gap) {
		// Each circle's width is 0.32 of the arc's diameter: with a radius of 360 that is
		// int(230.4) = 230 px.
		int radius = width / 2 - gap;
		int numViews = 4;
		int i = (180 / (numViews + 1));
		for (int index = 0; index < numViews; index++) {
			CircleView cv;
			int w = ((int) (radius * 2 * 0.32f));
			switch (index) {
			case 0:
				cv = new CircleView(this, "00:00", "PLAY", this.getResources().getColor(R.color.play_activity), this
						.getResources().getColor(R.color.white));
				break;
			case 1:
				cv = new CircleView(this, "00:00", "ACTIVE", this.getResources().getColor(R.color.active_activity),
						this.getResources().getColor(R.color.white));
				break;
			case 2:
				cv = new CircleView(this, "00:00", "REST", this.getResources().getColor(R.color.rest_activity), this
						.getResources().getColor(R.color.white));
				break;
			case 3:
				cv = new CircleView(this, "0", "PTS LEFT", this.getResources().getColor(R.color.pts_left_activity),
						this.getResources().getColor(R.color.pts_left_circle), Color.parseColor("#707070"));
				break;
			default:
				cv = new CircleView(this, "", "", this.getResources().getColor(R.color.white), this.getResources()
						.getColor(R.color.black));
				break;
			}
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, w);
			lp.gravity = Gravity.CENTER;
			cv.setLayoutParams(lp);
			cv.setFontSizeInSP((this.getResources().getDimension(R.dimen.points_left) - 1),
					(Float.valueOf(13)));
			cv.measure(-2, -2);
			int x = cv.getMeasuredHeight() / 2;
			Log.i("pixel", "-->" + (0.086f) * w);
			Log.i("ratios", "-->" + Utils.convertDpToPixel(6.6f, this) / w);
			// Circles sit at (index + 1) * 36 degrees, which is 36, 72, 108 and 144, leaving equal
			// 36 degree margins at both ends of the half circle.
			double radian = Math.toRadians((index + 1) * (180 / (numViews + 1)));
			// Adding half the circle's measured height pushes each circle's centre out past the
			// radius, so the circles clear the inner area.
			int offsetY = (int) ((radius + x) * Math.sin(radian));
			int offsetX = (int) ((radius + x) * Math.cos(radian));
			Log.i("varun", "radian " + radian + " X -->" + radius + " x-->" + x + " _x-->" + offsetX + " _y-->"
					+ offsetY);

			float f = (float) (((index * 180.0f / numViews + 180.0f + (180.0f / (2 * numViews))) * Math.PI) / 180);

			int padding = getResources().getInteger(R.integer.weeklyview_padding);
			float px = Utils.convertDpToPixel(padding, this);
			// Sine is positive for all four angles, so every circle moves down from the centre,
			// then up again by the padding resource converted from dp.
			cv.setTranslationY(offsetY * (1) - px);
			// Negating the cosine puts index 0 (PLAY, cos 36 > 0) on the left and index 3 (PTS
			// LEFT) on the right.
			cv.setTranslationX(offsetX * (-1));
			// The order of these addView calls is the order updateActivity relies on when it maps
			// circles to play, active, rest and points left.
			main.addView(cv);

		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		this.mGestureDetector.onTouchEvent(event);
		// Returning true consumes the down event, so the gesture detector keeps receiving the rest
		// of the touch stream it needs to recognise flings and double taps.
		return true;
	}

	@Override
	public void onDaySelected(int day) {
		Intent dailyActivityIntent = new Intent(this, DailyActivity.class);
		dailyActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The day index must fall inside the weekDaysData built by the last load.
		dailyActivityIntent.putExtra("date", weekDaysData[day].getDate());
		dailyActivityIntent.putExtra("dog_id", mDogId);
		dailyActivityIntent.putExtra("daily_goal", dailyGoal);
		dailyActivityIntent.putExtra("similar_dogs_activity", similar_dogs_activity);
		startActivity(dailyActivityIntent);
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}

	@Override
	public void onNextWeek() {
		if (weekDaysData != null && weekDaysData.length > 0) {
			// The next range starts the day after the last shown day and ends six days after that
			// start.
			String currentDate = weekDaysData[weekDaysData.length - 1].getDate();
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String endDate = Utils.getNextDate(currentDate, 7, dateFormat);
			String startDate = Utils.getNextDate(currentDate, 1, dateFormat);
			currentDate = dateFormat.format(Calendar.getInstance().getTime());
			int daysDiffStartCurrentDay, daysDiffCurrentDay;
			try {
				// getDatesDiff(a, b) is used as the day count from a to b, as in onCreate, so a
				// negative result means the date lies after today.
				daysDiffStartCurrentDay = Utils.getDatesDiff(startDate, currentDate, dateFormat);
				daysDiffCurrentDay = Utils.getDatesDiff(endDate, currentDate, dateFormat);
			} catch (Exception e) {
				FileLog.getInstance().appendStackTrace(e);				
				e.printStackTrace();
				return;
			}
			if (daysDiffStartCurrentDay < 0)
				Toast.makeText(this, "You cannot view future weeks data", Toast.LENGTH_SHORT).show();
			else {
				this.startDate = startDate;
				daysRequested = 7;
				// Clamps a week that runs past today. If the end lies 3 days after today the diff
				// is -3, the end becomes today and 7 + (-3) = 4 days are requested.
				if (daysDiffCurrentDay < 0) {
					endDate = currentDate;
					daysRequested = daysRequested + daysDiffCurrentDay;
				}

				if (!HomeActivity.offline) {
					// Unlike onCreate, this request and the one for the previous week pass the
					// numeric dog id.
					Api.get(this).getActivitySeries(mAccessToken, mDogId, startDate, endDate, "DAILY",
							"SUM", requestListener(startDate), 8);
				} else {
					String json = CacheReader.getInstance().getWeeklyData(startDate, endDate, "" + mDogId);
					try {
						updateWeekData(new JSONObject(json));
					} catch (Exception e) {
						FileLog.getInstance().appendStackTrace(e);						
						e.printStackTrace();
					}
					
				}
			}
		}

	}

	@Override
	public void onPreviousWeek() {
		if (weekDaysData != null && weekDaysData.length > 0) {
			String currentDate = weekDaysData[0].getDate();
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// The earlier range covers the seven days before the first shown day. It is always
			// fully in the past, so no check against today is needed.
			String endDate = Utils.getNextDate(currentDate, -1, dateFormat);
			String startDate = Utils.getNextDate(currentDate, -7, dateFormat);
			// Updated before the request so any reply still pending for the old week is discarded
			// by requestListener.
			this.startDate = startDate;
			daysRequested = 7;
			if (!HomeActivity.offline) {
				Api.get(this).getActivitySeries(mAccessToken, mDogId, startDate, endDate, "DAILY",
						"SUM", requestListener(startDate), 8);
			} else {
				String json = CacheReader.getInstance().getWeeklyData(startDate, endDate, "" + mDogId);
				try {
					updateWeekData(new JSONObject(json));
				} catch (Exception e) {
					FileLog.getInstance().appendStackTrace(e);					
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onSlideUp() {
		Intent monthActivityIntent = new Intent(this, MonthViewActivity.class);
		monthActivityIntent.putExtra("dogId", mDogId);
		monthActivityIntent.putExtra("daily_goal", dailyGoal);
		monthActivityIntent.putExtra("similar_dogs_activity", similar_dogs_activity);
		startActivity(monthActivityIntent);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
	}

	@Override
	public void onSlideDown() {
		// A downward slide behaves exactly like the back key.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// After the default back handling, today's daily view is started with CLEAR_TOP, so
		// leaving this screen always lands on the current day.
		super.onBackPressed();
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Intent dailyActivityIntent = new Intent(this, DailyActivity.class);
		dailyActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		dailyActivityIntent.putExtra("date", formatter.format(Calendar.getInstance().getTime()));
		dailyActivityIntent.putExtra("dog_id", mDogId);
		dailyActivityIntent.putExtra("daily_goal", dailyGoal);
		dailyActivityIntent.putExtra("similar_dogs_activity", similar_dogs_activity);
		startActivity(dailyActivityIntent);
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_button:
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.man_vs_dog:
			// isExternal_token is set either by getDaily when the reply contains human data or by
			// the external token reply. The graphs switch only when human data exists and no
			// credential refresh is flagged.
			if (isExternal_token) {
				if (needRefreshToken) {
					Toast.makeText(this,
							"User Token has expired. Please unsync and resync fitbit from Human Activity Monitor Page",
							Toast.LENGTH_SHORT).show();
				} else {
					humanVsDog = !humanVsDog;
					if (humanVsDog) {
						manVsDog.setImageResource(R.drawable.weekly_icon_pressed);
						manVsDogView.setVisibility(View.VISIBLE);
						weekDaysGraph.setVisibility(View.INVISIBLE);
					} else {
						manVsDog.setImageResource(R.drawable.weekly_iconx);
						manVsDogView.setVisibility(View.INVISIBLE);
						weekDaysGraph.setVisibility(View.VISIBLE);
					}
				}
			} else {
				Toast.makeText(this,
						"Sorry, No Human Activity Monitor is assigned, Can you please go to settings and configure one. ",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles replies for request code 8 once requestListener has confirmed they belong to the
	 * range on screen.
	 */
	private final AsyncTaskCompleteListener mDailyTaskListener = new AsyncTaskCompleteListener() {

		private final Context mContext = WeeklyViewActivity.this;

		@Override
		public void onTaskCompleted(int requestCode, List result) {
			switch (requestCode) {
			case 8:
				ServiceResponse serviceResponse = (ServiceResponse) result.get(0);
				JSONObject activityJson = (JSONObject) serviceResponse.get_extras();
				updateWeekData(activityJson);
				// Each successful activity load also asks for the external token (code 44). The
				// token reply may start a Fitbit fetch for the same days.
				Api.get(mContext).getUserExternalToken(mAccessToken, externalTokenListener, 44);
				break;
			default:
				break;
			}
		}

		@Override
		public void onTaskError(int requestCode, ServiceResponse error) {
			switch (requestCode) {
			case 8:
				// Only the server message is shown; the screen keeps whatever range it showed
				// before.
				Toast.makeText(mContext, error.get_message(), Toast.LENGTH_SHORT).show();
				FileLog.getInstance().appendLog("Network error(WeeklyViewActivity) for request code8");
				break;
			default:
				break;
			}
		}

	};

	/** Hands a reply on only while its week is still the one on screen. */
	private AsyncTaskCompleteListener requestListener(final String requestedStart) {
		return new AsyncTaskCompleteListener() {
			@Override
			public void onTaskCompleted(int requestCode, List result) {
				// Compares the start date captured when the request was sent with the latest
				// requested start. After two quick swipes the first reply no longer matches and is
				// ignored, so an older week cannot overwrite a newer one.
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

	private void updateWeekData(JSONObject activityJson) {
		try {
			// The dog id in the reply replaces the one from the intent, so later requests use it;
			// the current value is kept when the key is absent.
			mDogId = activityJson.getJSONObject("activity_series").optInt("dog_id", mDogId);
			// getDaily also rebuilds weekDaysData and redraws both graphs. It returns null when no
			// days were requested, and the header and circles then keep their previous values.
			mTotalDailyData = getDaily(activityJson, startDate, daysRequested);
			if (mTotalDailyData != null) {
				mScore.setText("" + mTotalDailyData.getTotalPoint());
				mGoal.setText("/" + mTotalDailyData.getDaily_goal());
				// The header is derived from the first day of weekDaysData: month text from the
				// second returned date, and a "start-end" day-of-month range from both.
				String dateArray[] = Utils.getStartAndEndDayOfWeek(weekDaysData[0].getDate(), format, false);
				mMonth.setText(Utils.getCurrentMonth(dateArray[1], format));
				mDay.setText(Utils.getDayOfMonth(dateArray[0], format) + "-" + Utils.getDayOfMonth(dateArray[1], format));
				updateActivity();
			}
		} catch (Exception e) {
			FileLog.getInstance().appendLog("UpdateWeekData Exception"+activityJson);
			FileLog.getInstance().appendLog("StartDate"+startDate);
			FileLog.getInstance().appendLog("DaysRequested"+daysRequested);
			FileLog.getInstance().appendStackTrace(e);
			e.printStackTrace();
		}
	}

	private void updateActivity() {
		if (activityLay != null) {
			int size = activityLay.getChildCount();
			int j = 0;
			// Only CircleView children are counted, so j follows the order drawChildView added the
			// circles, whatever other views sit between them.
			for (int i = 0; i < size; i++) {
				View v = activityLay.getChildAt(i);
				if (v instanceof CircleView) {
					CircleView circleView = (CircleView) v;
					switch (j) {
					case 0:
						circleView.setData(mTotalDailyData.getPlay_score());
						break;
					case 1:
						circleView.setData(mTotalDailyData.getActive_score());
						break;
					case 2:
						circleView.setData(mTotalDailyData.getRest_score());
						break;
					case 3:
						// The fourth circle shows the weekly points left that getDaily computed
						// against seven daily goals.
						circleView.setData("" + mTotalDailyData.getPoints_left());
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
	 * Walks the requested days and the server records in step. A record is consumed only when its
	 * date equals the day being filled, otherwise the day gets zeros and the same record is tried
	 * against the next day. Records must therefore be in ascending date order and start no earlier
	 * than startDate, or later records are never matched. The startDate parameter shadows the
	 * field and is advanced locally, so the field keeps the range's first day.
	 */
	private DailyActivityData getDaily(JSONObject activityJson, String startDate, int daysRequested) throws Exception {
		JSONObject activitySeries = activityJson.getJSONObject("activity_series");
		DailyActivityData dadp = null;
		JSONArray records = activitySeries.getJSONArray("records");

		int[] dayValues = new int[daysRequested];
		int[] playMins = new int[daysRequested];
		int[] activeMins = new int[daysRequested];
		int[] restMins = new int[daysRequested];
		int[] trophy = new int[daysRequested];
		int[] humanValues = new int[daysRequested];
		String humanStartDate = startDate;

		weekDaysData = new DailyActivityData[daysRequested];
		int total_play_mins = 0, total_active_mins = 0, total_rest_mins = 0, total_points_left = 0, total_week_points = 0, total_week_goal = 0;
		int j = 0;
		for (int i = 0; i < daysRequested; i++) {
			if (j < records.length()) {
				JSONObject record = records.getJSONObject(j);

				// Days without a matching record are filled with zero values
				if (startDate.equals(record.getString("date").trim())) {
					float points_scale = AppSharedPreferences.getPointsScale(this);
					// Server values are divided by the stored points scale and rounded: with a
					// scale of 10, an activity value of 1503 becomes 150.
					dayValues[i] = Math.round(record.getInt("activity_value") * 1.0f / points_scale);
					int min_rest = record.getInt("min_rest");
					String date = record.getString("date");
					int daily_target = Math.round(record.getInt("daily_target") * 1.0f / points_scale);
					int min_activity = record.getInt("min_active");
					int min_play = record.getInt("min_play");
					int pointsLeft = 0;
					playMins[i] = min_play;
					activeMins[i] = min_activity;
					restMins[i] = min_rest;
					// Points left per day never go negative: a target of 200 against 150 gives 50,
					// and any value at or above the target gives 0.
					if (daily_target > dayValues[i]) {
						pointsLeft = daily_target - dayValues[i];
					}
					trophy[i] = record.getInt("has_trophy");
					total_play_mins += min_play;
					total_active_mins += min_activity;
					total_rest_mins += min_rest;
					total_points_left += pointsLeft;
					total_week_points += dayValues[i];
					total_week_goal += daily_target;
					DailyActivityData data = new DailyActivityData(date, min_play, min_activity, min_rest, pointsLeft,
							dayValues[i], daily_target);
					weekDaysData[i] = data;

					j++;
				} else {
					// Filler days carry the loop's own date so onDaySelected can still open them.
					weekDaysData[i] = new DailyActivityData(startDate, 0, 0, 0, 0, 0, 0);
					dayValues[i] = 0;
				}
			} else {
				weekDaysData[i] = new DailyActivityData(startDate, 0, 0, 0, 0, 0, 0);
				dayValues[i] = 0;
			}
			startDate = Utils.getNextDate(startDate, 1, format);
		}
		if (activityJson.has("human_activity_series")) {
			isExternal_token = true;
			// Presence of the key, not its value, decides whether credentials need refreshing.
			if (activityJson.has("refresh_user_credentials"))
				needRefreshToken = true;
			else
				needRefreshToken = false;
			JSONObject humanActivitySeries = activityJson.getJSONObject("human_activity_series");
			JSONArray humanRecords = humanActivitySeries.getJSONArray("records");
			j = 0;
			// Same date-matching walk as above, keyed on activity_date, producing steps as a
			// percentage of the day's goal.
			for (int i = 0; i < daysRequested; i++) {
				if (j < humanRecords.length()) {
					JSONObject record = humanRecords.getJSONObject(j);
					if (humanStartDate.equals(record.getString("activity_date").trim())) {
						int goal = record.getInt("goal");
						if (goal == 0)
							goal = 10000;
						// A zero goal falls back to 10000 steps: 7500 steps then gives 7500 * 100
						// / 10000 = 75.
						humanValues[i] = (int) (record.getInt("steps") * 100f / goal);
						j++;
					} else {
						humanValues[i] = 0;
					}
				} else {
					humanValues[i] = 0;
				}
				humanStartDate = Utils.getNextDate(humanStartDate, 1, format);
			}
		}

		if (weekDaysData.length > 0) {
			// currentDay is only set here, so it ends up on the last day of the range. It is also
			// pulled back whenever a shorter range makes it too large.
			if (currentDay == -1 || currentDay >= weekDaysData.length) {
				currentDay = weekDaysData.length - 1;
			}
			// Uses seven daily goals even when fewer days were requested. A goal of 100 with 520
			// points gives 180, and a surplus is clamped to 0.
			int weekPointsLeft = dailyGoal * 7 - total_week_points;
			if (weekPointsLeft < 0)
				weekPointsLeft = 0;
			dadp = new DailyActivityData(weekDaysData[currentDay].getDate(), total_play_mins, total_active_mins,
					total_rest_mins, weekPointsLeft, total_week_points, total_week_goal);

			// Both graphs are refreshed here, inside the parse, before the header and circles are
			// updated by the caller.
			weekDaysGraph.setDayValues(dayValues, playMins, activeMins, restMins, dailyGoal, trophy,
					similar_dogs_activity);
			// The human goal passed here is 0; a Fitbit reply later replaces these human values
			// along with its goal.
			manVsDogView.setData(dayValues, humanValues, dailyGoal, 0);
			this.dayValues = dayValues;

		} else {
			currentDay = -1;
		}

		return dadp;
	}

	/**
	 * Callbacks from FitbitAsyncTask. Toasts and visibility changes are posted with runOnUiThread
	 * so they run on the main thread.
	 */
	FitbitAsyncTask.FitbitListener FitbitListener = new FitbitAsyncTask.FitbitListener() {

		@Override
		public void onFitBitError(final String msg) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(WeeklyViewActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			});
		};

		@Override
		public void onFitBitResponse(final int humanValues[], final int humanGoal) {
			// The goal is stored in preferences before the graph is redrawn with the dog values
			// kept from the last load.
			AppSharedPreferences.setHumanGoal(WeeklyViewActivity.this, humanGoal);
			manVsDogView.setData(dayValues, humanValues, dailyGoal, humanGoal);
			// Switches graphs only when the man-versus-dog view is already selected; otherwise the
			// data waits until the user toggles it.
			if (humanVsDog) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						FileLog.getInstance().appendLog("fitbit steps -> "+humanValues+" goal-> "+humanGoal);
						manVsDogView.setVisibility(View.VISIBLE);
						weekDaysGraph.setVisibility(View.INVISIBLE);
					}
				});
			}

		}
	};
	/**
	 * Handles the code 44 token reply that each successful online load triggers.
	 */
	AsyncTaskCompleteListener externalTokenListener = new AsyncTaskCompleteListener() {

		@Override
		public void onTaskError(int requestCode, ServiceResponse error) {
			if (requestCode == 44) {
				Log.e(HumanTrackersListActivity.class.getSimpleName(), error.get_message());
				FileLog.getInstance().appendLog("Network error(WeeklyViewActivity) for request code44");
			}
		}

		@Override
		public void onTaskCompleted(int requestCode, List result) {
			if (requestCode == 44) {
				ServiceResponse serviceResponse = (ServiceResponse) result.get(0);
				JSONObject json = (JSONObject) serviceResponse.get_extras();
				try {
					external_service = json.getString("service_name");
					external_token = json.getString("token");
					external_token_secret = json.getString("secret");
					String external_service_name = CacheFileUtils.getExternalServiceName();
					// Overrides the flag getDaily set: the toggle is enabled only when a cached
					// external service name exists, whatever the activity reply contained.
					if (external_service_name != null) {
						isExternal_token = true;
					} else
						isExternal_token = false;
					// The Fitbit request spans the same days as the graph: for 7 requested days it
					// runs from startDate to six days later.
					if (isExternal_token && external_service.startsWith("fitbit"))
						new FitbitAsyncTask(external_token, startDate,
								Utils.getNextDate(startDate, daysRequested - 1, format), FitbitListener).execute();

				} catch (Exception e) {
					FileLog.getInstance().appendStackTrace(e); 
					e.printStackTrace();
				}
			}
		}
	};
}
