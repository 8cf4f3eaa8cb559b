/*
 * Shows one hour of a day's activity on a circular graph and lets the user step between hours.
 * onCreate rebuilds a DailyActivityData from the launching Intent's extras and hands it to a
 * CircularGraphView, which calls back into onHourClicked. A rotating overlay image marks the
 * chosen hour. The text fields show that hour's time range, points and play/active/rest minutes.
 * mHourSelected holds the last shown hour so each rotation starts from the previous mark. Taps on
 * the top or bottom panel, the close icon or the graph centre all end in finish.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.components.CircularGraphView;
import tordevik.com.android.models.DailyActivityData;
import tordevik.com.android.utils.Utils;
import tordevik.com.android.utils.Utils.Fonts;

public class DailyHourActivity extends Activity implements CircularGraphView.ISwipeListenerInterface,View.OnClickListener {
    
	
	private CircularGraphView circularGraphView;
    private ImageView imageView;
    private RelativeLayout topPanel,bottomPanel,time;
    private LinearLayout activityTimes;
    private RelativeLayout graphHolder;
    private ImageView mCloseIV;
    private TextView mTimeTV,mPointsTV,mPlayTV,mActiveTV,mRestTV,mPointsLableTV,mPlayLableTV,
    		mActiveLableTV,mRestLableTV;
	/**
	 * Hour whose mark the overlay currently shows; starts at 0 and is the "from" angle of the next
	 * rotation.
	 */
	private int mHourSelected;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_hours);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;        
		int height = size.y;
		
		// One seventh of the screen width is passed to the graph as padding; for example, 1080 px
		// gives 154.
		int padding = width/7;
		
        topPanel = (RelativeLayout)findViewById(R.id.top_panel);
        bottomPanel = (RelativeLayout)findViewById(R.id.botom_panel);
        time = (RelativeLayout)findViewById(R.id.time);
        activityTimes = (LinearLayout)findViewById(R.id.activity_times);
        graphHolder = (RelativeLayout)findViewById(R.id.circle_graph_holder);
        mCloseIV = (ImageView)findViewById(R.id.close);
        mTimeTV = (TextView)findViewById(R.id.time_tv);
        mPointsTV = (TextView)findViewById(R.id.points_tv);
        mPlayTV = (TextView)findViewById(R.id.play_tv);
        mActiveTV = (TextView)findViewById(R.id.active_tv);
        mRestTV = (TextView)findViewById(R.id.rest_tv);
        mPointsLableTV = (TextView)findViewById(R.id.points_lable_tv);
        mPlayLableTV = (TextView)findViewById(R.id.play_lable_tv);
        mActiveLableTV = (TextView)findViewById(R.id.active_lable_tv);
        mRestLableTV = (TextView)findViewById(R.id.rest_lable_tv);
        
        
        // Square box the size of the screen width, centred, so the overlay image lines up over the
        // graph's circle.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,width);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        
        imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.daily_activity_singlehour_selected);
        final DailyActivityData data = getDailyData(getIntent());
        circularGraphView = new CircularGraphView(this, width, height,data, this, padding);
        circularGraphView.setBackgroundColor(Color.parseColor("#ebebeb"));
        
        // The graph is added first so the overlay image sits on top of it.
        graphHolder.addView(circularGraphView);
        graphHolder.addView(imageView, params);
        
        // Posted so the first selection runs on the UI thread after onCreate, once the overlay is
        // in the view hierarchy; it goes through onHourClicked, so the first hour is drawn like
        // any tap.
        imageView.post(new Runnable() {
			
			@Override
			public void run() {
				// With no "hourClicked" extra this falls back to hour 0.
				int hour = getIntent().getIntExtra("hourClicked", 00);
				onHourClicked(hour,data.getHourScore(hour),data.getPlayMins(hour),data.getActiveMins(hour),data.getRestMins(hour));
			}
		});
        
        topPanel.setOnClickListener(this);
        bottomPanel.setOnClickListener(this);
        time.setOnClickListener(this);
        // The time and activity-times views get this listener too, but onClick's switch sends them
        // to the default branch, so tapping them does nothing.
        activityTimes.setOnClickListener(this);
        mCloseIV.setOnClickListener(this);
        
        mTimeTV.setTypeface(Utils.getTypeFace(this, Fonts.brandon_med));
        mPointsTV.setTypeface(Utils.getTypeFace(this, Fonts.brandon_med));
        mPlayTV.setTypeface(Utils.getTypeFace(this, Fonts.brandon_med));
        mActiveTV.setTypeface(Utils.getTypeFace(this, Fonts.brandon_med));
        mRestTV.setTypeface(Utils.getTypeFace(this, Fonts.brandon_med));
        mPointsLableTV.setTypeface(Utils.getTypeFace(this, Fonts.brandon_reg));
        mPlayLableTV.setTypeface(Utils.getTypeFace(this, Fonts.brandon_reg));
        mActiveLableTV.setTypeface(Utils.getTypeFace(this, Fonts.brandon_reg));
        mRestLableTV.setTypeface(Utils.getTypeFace(this, Fonts.brandon_reg));
        
        Utils.trackScreen(getApplication(), "Hourly View");
    }
	
	/**
	 * Every value comes from Intent extras written by the caller. Missing ints fall back to the
	 * defaults shown here; the four arrays are passed on as they are.
	 */
	private DailyActivityData getDailyData(Intent intent) {
		
		String date = intent.getStringExtra("date");
		int daily_goal = intent.getIntExtra("dailyGoal",0);
		int[] hourPoints = intent.getIntArrayExtra("hourPoints");
		int[] play_values = intent.getIntArrayExtra("playValues");
		int[] active_values = intent.getIntArrayExtra("activeValues");
		int[] rest_values = intent.getIntArrayExtra("restValues");
		int sunRise = intent.getIntExtra("sunRise",13);
		int sunSet = intent.getIntExtra("sunSet",23);
		int total_points = intent.getIntExtra("totalPoints",0);
		
		DailyActivityData dailyActivityData = new DailyActivityData(date,35,35,35,0, total_points, daily_goal);
		dailyActivityData.setHourPoints(hourPoints);
		dailyActivityData.setPlayValues(play_values);
		dailyActivityData.setActiveValues(active_values);
		dailyActivityData.setRestValues(rest_values);
		dailyActivityData.setSunRise(sunRise);
		dailyActivityData.setSunSet(sunSet);
		
		return dailyActivityData;
	}


	/**
	 * Swipes reported by the graph are ignored on this screen.
	 */
	@Override
	public void onSwipeLeft() {

	}

	@Override
	public void onSwipeRight() {

	}

	@Override
	public void onSwipeTop() {

	}

	@Override
	public void onSwipeBottom() {
		
	}
	
	/**
	 * The close icon, the two panels and a centre tap all come through here, so each of them
	 * records the "Daily View" screen after leaving.
	 */
	@Override
	public void finish() {
		super.finish();
		Utils.trackScreen(getApplication(), "Daily View");
	}
	
	@Override
	public void onHourClicked(int hour, int points,int play_mins,int active_mins,int rest_mins) {
		
		// -2: center of the graph was clicked, -1: no valid hour was hit
		if(hour == -2){
			finish();
		}else if(hour == -1){
			//Do nothing;
		}
		else{
			// Each hour is 15 degrees of the 360-degree dial, offset by one hour. For example,
			// going from hour 0 to hour 5 rotates from 15 to 90 degrees, and hour 23 maps to 0.
			// The rotation pivots on the image centre.
			RotateAnimation animation = new RotateAnimation((((mHourSelected + 1) % 24) * 15) ,(((hour + 1) %24) * 15), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
			animation.setDuration(500);
			// Keeps the image at its final angle after the 500 ms animation; otherwise it would
			// snap back.
			animation.setFillAfter(true);
		
			imageView.startAnimation(animation);
			// Updated only after the animation is built, because the "from" angle above needs the
			// old value.
			mHourSelected = hour;
			mTimeTV.setText(getTimeForHour(hour));
			mPointsTV.setText(points+"");
			mPlayTV.setText(getStringFromMins(play_mins));
			mActiveTV.setText(getStringFromMins(active_mins));
			mRestTV.setText(getStringFromMins(rest_mins));
		}
	}
	
	/**
	 * Converts a 0-based hour into a 12-hour range label. Hour 14 gives hourPM 2 and "2pm-3pm".
	 * Hours 0, 11, 12 and 23 are special-cased so the labels cross midnight or noon correctly, for
	 * example 11 gives "11am-12pm".
	 */
	private String getTimeForHour(int hour) {
		String time;
		if(hour < 12){
			if(hour == 0){
				time = "12am-1am";
			}else if(hour == 11){
				time = "11am-12pm";
			}else{
				time = hour+"am-"+(hour+1)+"am";
			}
		}else{
			int hourPM = hour - 12;
			if(hourPM == 0){
				time = "12pm-1pm";
			}else if(hourPM == 11){
				time = "11pm-12am";
			}else{
				time = hourPM+"pm-"+(hourPM+1)+"pm";
			}	
		}
		return time;
	}
	
	/**
	 * Formats a minute count as two-digit hours and minutes: 75 gives "01:15" and 5 gives "00:05".
	 * Hours above 99 print with more digits.
	 */
	private String getStringFromMins(int score) {
		String activeTime = "";
		activeTime = (score / 60) + ":";
		if ((score / 60) <= 9) {
			activeTime = "0" + activeTime;
		}
		if (score % 60 <= 9) {
			activeTime = activeTime + "0" + score % 60;
		} else {
			activeTime = activeTime + score % 60;
		}
		return activeTime;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_panel:
		case R.id.botom_panel:
		case R.id.close:
			finish();
			break;
		default:
			break;
		}
		
	}
}
