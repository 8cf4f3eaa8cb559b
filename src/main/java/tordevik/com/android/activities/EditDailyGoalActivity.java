/*
 * Lets the user drag a slider to pick a dog's daily goal, shows the matching daily and seven-day
 * totals, and sends the chosen goal to the server. The starting goal arrives in the intent and is
 * scaled by the stored points scale. After layout, a posted task converts it into a left padding
 * that places the slider knob. Touches then turn the finger position back into a goal, which is
 * kept in the `goal` field. Tapping "set goal" sends that field together with today's date, and
 * the listener returns the unscaled goal to the caller before closing.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EditDailyGoalActivity extends Activity implements View.OnTouchListener,View.OnClickListener{
	private LinearLayout daily_seekbar_yourDog;
	private LinearLayout daily_seekbar_yourDog_tri;
	private LinearLayout daily_seekbar_otherDog;
	private LinearLayout weekly_seekbar_yourDog;
	private LinearLayout weekly_seekbar_otherDog;

	private TextView daily_goal_tv;
	private TextView weekly_goal_tv;
	private TextView similar_tv;

	/**
	 * Measured slider width in pixels; it stays 0 until the posted task in onCreate runs after
	 * layout.
	 */
	private int width;
	/**
	 * Goal in scaled units, meaning kilo-steps × 1000 × points_scale; it defaults to 5000 when the
	 * intent has no value.
	 */
	private int goal;
	private String mAccessToken;
	private String mDogName;
	private int dogId;
	private float  points_scale;

	private ImageView back;
	private TextView setGoal_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_goal);
		Intent intent=getIntent();
		mAccessToken = AppSharedPreferences.getAccessToken(EditDailyGoalActivity.this);
		goal = intent.getIntExtra("goal",5000);
        dogId = intent.getIntExtra("dogId", 0);
        mDogName = intent.getStringExtra("dogName");
        points_scale = AppSharedPreferences.getPointsScale(EditDailyGoalActivity.this);
		daily_seekbar_yourDog=(LinearLayout)findViewById(R.id.daily_goal_slide);
		daily_seekbar_yourDog_tri=(LinearLayout)findViewById(R.id.daily_seek_triangle);
		daily_seekbar_otherDog=(LinearLayout)findViewById(R.id.daily_goal_other);
		weekly_seekbar_yourDog = (LinearLayout) findViewById(R.id.weekly_slider_your);
		daily_goal_tv=(TextView)findViewById(R.id.daily_goal_tv);
		weekly_goal_tv=(TextView)findViewById(R.id.weekly_goal_tv);
		similar_tv=(TextView)findViewById(R.id.similar_goal_text);
		back=(ImageView)findViewById(R.id.back);
		setGoal_tv=(TextView)findViewById(R.id.set_goal);
		back.setOnClickListener(this);
		setGoal_tv.setOnClickListener(this);
		similar_tv.setText("Dogs similar to "+mDogName+" (Coming soon...)");
		// Posting waits until the slider is laid out, so getMeasuredWidth returns a real width
		// instead of 0.
		daily_seekbar_yourDog.post(new Runnable() {          
			public void run() {
				width=daily_seekbar_yourDog.getMeasuredWidth();

				// Converts the goal to tenths of a thousand on the 0–200 slider scale, e.g. goal
				// 5000 with scale 1 gives 50, which places the knob a quarter of the way along.
				int padding_start= getPaddingFromGoal((int)(goal/points_scale/100));
				float  daily_goal=(goal/points_scale)/1000f;
				daily_goal_tv.setText(daily_goal+"k");
				// Weekly total is seven times the daily value, truncated to one decimal, e.g. 5.0k
				// becomes (int)350/10 = 35.0k.
				daily_goal=(int)(daily_goal*70)/10f;
				weekly_goal_tv.setText(daily_goal+"k");
				daily_seekbar_yourDog.setPadding(padding_start,0, 0, 0);
				// The triangle marker sits 2dp to the right of the knob's padding so the two stay
				// aligned.
				daily_seekbar_yourDog_tri.setPadding(padding_start+(int)Utils.convertDpToPixel(2, EditDailyGoalActivity.this), 0, 0, 0);
				weekly_seekbar_yourDog.setPadding(padding_start, 0, 0, 0);

			}
		});
		daily_seekbar_yourDog.setOnTouchListener(this);
		daily_seekbar_yourDog_tri.setOnTouchListener(this);
		Utils.trackScreen(getApplication(), "Edit Goal");
	}
	
	@Override
	public void onBackPressed(){
	super.onBackPressed();
	Utils.trackScreen(getApplication(), "Daily View");
}
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// X is relative to the touched view and is clamped to 0 through width−3dp, so
		// getGoalByWidth stays within 0–200.
		int padding=(int)event.getX();
		if(padding<0){
			padding=0;
		}else if(padding>daily_seekbar_yourDog.getWidth()-(int)Utils.convertDpToPixel(3, EditDailyGoalActivity.this)){
			padding=daily_seekbar_yourDog.getWidth()-(int)Utils.convertDpToPixel(3, EditDailyGoalActivity.this);
		}
		
		// Slider units are tenths of a thousand, e.g. 123 becomes 12.3k.
		float daily_goal= (getGoalByWidth(padding))/10f;
		
		// Stores the goal back in scaled units; this is the value sent by onClick.
		goal = (int)(daily_goal*1000*points_scale);
		
		daily_goal_tv.setText(daily_goal+"k");
		daily_goal=(int)(daily_goal*70)/10f;

		
		weekly_goal_tv.setText(daily_goal+"k");
		
		daily_seekbar_yourDog.setPadding(padding, 0, 0, 0);
		daily_seekbar_yourDog_tri.setPadding(padding+(int)Utils.convertDpToPixel(2, EditDailyGoalActivity.this), 0, 0, 0);
		weekly_seekbar_yourDog.setPadding(padding, 0, 0, 0);
		// Returning true consumes the gesture, so later move events keep reaching this listener.
		return true;
	}
/**
 * Maps a padding to the 0–200 slider scale, e.g. a usable width of 400px and padding 100 give 50,
 * which is 5.0k; the result is truncated toward zero.
 */
private  int getGoalByWidth(int withPadding){
	float daily_goal=withPadding*1.0f/(width-(int)Utils.convertDpToPixel(3, EditDailyGoalActivity.this))*1.0f*200f;
	int associateGoal=(int)(daily_goal);
	return associateGoal;
	
}
/**
 * Inverse of getGoalByWidth, e.g. a usable width of 400px and goal 50 give padding 100.
 */
private  int getPaddingFromGoal(int goal){
	float daily_goal=(width-(int)Utils.convertDpToPixel(3, EditDailyGoalActivity.this))*goal/200f;
	int padding=(int)daily_goal;
	return padding;
	
}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back:
				finish();
				break;
			
			case R.id.set_goal:
				// Request code 13 must match the success case in mUpdateGoalListener, or the
				// result is ignored.
				Api.get(this).updateDailyGoal(mAccessToken,dogId+"", goal, getDate(), mUpdateGoalListener, 13);
				
				break;
		}
	}
	/**
	 * Today's date as yyyy-MM-dd; Locale.US keeps the digits ASCII whatever the device locale is.
	 */
	public String getDate(){
		Calendar calendar = Calendar.getInstance();

				Date date = calendar.getTime();

				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				String start_date = dateFormat.format(date);
				return start_date;
	}
	private final AsyncTaskCompleteListener mUpdateGoalListener = new AsyncTaskCompleteListener() {
		private final Context mContext=EditDailyGoalActivity.this;
		@Override
		public void onTaskCompleted(int requestCode, List result) {
			switch (requestCode) {
			case 13: // Results Successful
				
					Toast.makeText(mContext, "Goal updated Successfully", Toast.LENGTH_SHORT).show();
					Intent returnIntent = new Intent();
					// Returns the unscaled goal as a float, e.g. goal 10000 with scale 2 returns
					// 5000.0.
					returnIntent.putExtra("daily_goal",goal/points_scale);
					setResult(RESULT_OK,returnIntent);

					Utils.trackScreen(getApplication(), "Goal Set");
					finish();
				
				break;

			default:
				break;
			}
		}
		
		@Override
		public void onTaskError(int requestCode, ServiceResponse error) {
			// On failure the caller gets RESULT_CANCELED with no extras, and the screen closes.
			Toast.makeText(mContext, "Something wrong in updating goal", Toast.LENGTH_SHORT).show();
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED,returnIntent);
			finish();
		}
	};

	
}
