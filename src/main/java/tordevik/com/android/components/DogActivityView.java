/*
 * Shows a dog's daily activity as a large central circle with points earned over the points goal,
 * ringed by four small CircleView bubbles for play, active and rest time and points left. Each
 * constructor inflates the layout, finds the child views, styles the two text views, then places
 * the bubbles on an arc. setData later fills every view from a Dog and picks the big circle's
 * background from the most recent minute's activity and time. setData depends on the bubbles the
 * constructor created.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DogActivityView extends LinearLayout {

    private final static String TAG = DogActivityView.class.getSimpleName();

    private View _view;
    private CircleView _cvPlay;
    private CircleView _cvActive;
    private CircleView _cvRest;
    private CircleView _cvPtsLeft;
    private Context _context;
    private FrameLayout _flMain;
    private TextView _mainData;
    private TextView _secondaryData;
    private View _bigCircle;

    /**
     * All three constructors run the same steps in the same order; createChildrenViews must follow
     * initializeComponents because addCVToView adds each bubble into _flMain.
     */
    public DogActivityView(Context context) {
        super(context);
        _context = context;
        _view = LayoutInflater.from(context).inflate(R.layout.component_dog_activity_view, this);
        initializeComponents();
        setFonttype();
        createChildrenViews();
    }

    public DogActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        _view = LayoutInflater.from(context).inflate(R.layout.component_dog_activity_view, this);
        initializeComponents();
        setFonttype();
        createChildrenViews();
    }

    public DogActivityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
        _view = LayoutInflater.from(context).inflate(R.layout.component_dog_activity_view, this);
        initializeComponents();
        setFonttype();
        createChildrenViews();
    }

    private void initializeComponents() {
        _flMain = (FrameLayout) findViewById(R.id.main);
        _mainData = (TextView) _view.findViewById(R.id.big_circle_view_main_data);
        _secondaryData = (TextView) _view.findViewById(R.id.big_circle_view_secondary_data);
        _bigCircle = _view.findViewById(R.id.big_circle_view_view);
    }

    private void setFonttype() {
        _mainData.setTypeface(Utils.getTypeFace(_context, Utils.Fonts.brandon_bold));
        _mainData.setTextColor(Color.parseColor("#464646"));
        _secondaryData.setTypeface(Utils.getTypeFace(_context, Utils.Fonts.brandon_reg));
        _secondaryData.setTextColor(Color.parseColor("#656565"));
    }

    /**
     * The loop index picks both which bubble is built and where addCVToView puts it on the arc;
     * the "00:00" and "0" texts stay until setData runs.
     */
    private void createChildrenViews(){
        int numViews = 4;
        for (int i =0; i< numViews;i++) {
            switch (i){
                case 0:
                    _cvPlay = new CircleView(_context, "00:00", "PLAY", getResources().getColor(R.color.play_activity), getResources().getColor(R.color.white) );
                    addCVToView(_cvPlay, i, numViews);
                    break;
                case 1:
                    _cvActive = new CircleView(_context, "00:00", "ACTIVE", getResources().getColor(R.color.active_activity), getResources().getColor(R.color.white) );
                    addCVToView(_cvActive, i, numViews);
                    break;
                case 2:
                    _cvRest = new CircleView(_context, "00:00", "REST", getResources().getColor(R.color.rest_activity), getResources().getColor(R.color.white) );
                    addCVToView(_cvRest, i , numViews);
                    break;
                case 3:
                    _cvPtsLeft = new CircleView(_context, "0", "PTS LEFT", getResources().getColor(R.color.pts_left_activity), getResources().getColor(R.color.black) );
                    addCVToView(_cvPtsLeft, i, numViews);
                    break;
            }
        }
    }

    private void addCVToView(CircleView cv, int i, int numViews){
        WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Each bubble is a square 20% of the display width, e.g. 216 px on a 1080 px wide screen.
        int cWidth = (int) (width * 0.2f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cWidth, cWidth);
        lp.gravity = Gravity.CENTER;
        cv.setLayoutParams(lp);
        // Angles step by 45 degrees from 202.5, giving 202.5, 247.5, 292.5 and 337.5; since screen
        // y grows downward, all four sines are negative, so the bubbles sit in an arc above the
        // center, running left to right.
        float angleDeg = (i*180f/(float)numViews) + 202.5f;
        float angleRad = (float) (angleDeg * Math.PI / 180);
        // The arc radius is 150/800 of the display height in integer math, e.g. 1920 * 150 / 800 =
        // 360 px.
        int cTransX = height * 150 / 800;
        cv.setTranslationX(cTransX*(float)Math.cos(angleRad));
        cv.setTranslationY(cTransX*(float)Math.sin(angleRad));
        cv.setFontSizeInSP(20,10);
        _flMain.addView(cv);
    }

    public void setData(Dog dog){
        _cvPlay.setData(getSData(dog.get_min_play()));
        _cvActive.setData(getSData(dog.get_min_active()));
        _cvRest.setData(getSData(dog.get_min_rest()));

        // These defaults are written back into the passed Dog, so the caller's object is changed.
        if(dog.get_daily_goal() == -1){
            dog.set_daily_goal(0);
        }

        // A zero scale would make every points division below divide by zero, so 5.5 is used
        // instead.
        if(dog.getPoints_scale() == 0){
            dog.setPoints_scale(5.5f);
        }
        _cvPtsLeft.setData(getSPtsLeft(dog.get_daily_goal(), dog.get_activity_value(), dog.getPoints_scale()));

        // Points are the activity value divided by the scale and rounded, e.g. 110 / 5.5 = 20.
        _mainData.setText((String.valueOf(Math.round(dog.get_activity_value()*1.f/dog.getPoints_scale()))));
        _secondaryData.setText("/"+(String.valueOf(Math.round(dog.get_daily_goal()*1.f/dog.getPoints_scale()))));
        /**
         * Checking dog's threshold and set the background color of stripes.
         */
        setBigCircleBackground(dog);
    }

    /**
     * Converts minutes to HH:MM after rounding, e.g. 135.4 becomes 135, giving "02:15"; the -1
     * marker shows as "0".
     */
    private String getSData(float data){
        String s = "";
        if(data == -1){
            s="0";
        }else{
            int hours = Math.round(data)/60;
            int minutes = Math.round(data)%60;
            s = String.format("%02d:%02d", hours, minutes);
        }
        return s;
    }

    private String getSPtsLeft(float dailyGoal, int activity, float points_scale){
        // Goal and activity are each rounded separately before subtracting, e.g. goal 220,
        // activity 110, scale 5.5 gives 40 - 20 = 20; a negative result shows as "0".
        int ptsLeft =  Math.round(dailyGoal*1f/points_scale)- Math.round(activity*1f/points_scale);
        return ptsLeft<0?"0":String.valueOf(ptsLeft);
    }

    private void setBigCircleBackground(Dog dog) {
        Drawable background = getResources().getDrawable(R.drawable.no_signal);
        // Shifting now one minute ahead lets a last-minute time up to one minute in the future
        // pass, while minAgo still admits up to four minutes in the past.
        long now = System.currentTimeMillis() + 60000;
        long minAgo = now - 1000 * 60 * 5;
        // A null or unparsable time yields 0 minus the offset, which falls outside the window
        // below and so gives no_signal.
        long lastMinTime = getLastMinTime(dog.get_last_min_time()) - dog.get_tzoffset();
        float lastMinEnergy = dog.get_last_min_activity();
        float thresholdPlay = dog.get_threshold_play();
        float thresholdActive = dog.get_threshold_active();

        // Negative thresholds return before setBackground, leaving whatever background the circle
        // already had.
        if(thresholdActive < 0 || thresholdPlay < 0){
            return;
        }

        if(lastMinTime > now || lastMinTime < minAgo){
            background = getResources().getDrawable(R.drawable.no_signal);

        }else if(lastMinEnergy <= thresholdActive){
            background = getResources().getDrawable(R.drawable.resting_line);

        }else if(lastMinEnergy > thresholdActive && lastMinEnergy <= thresholdPlay){
            background = getResources().getDrawable(R.drawable.melow_line);

        }else if(lastMinEnergy > thresholdPlay){
            background = getResources().getDrawable(R.drawable.active_line);
        }
        _bigCircle.setBackground(background);
    }

    /**
     * The 'Z' is a quoted literal, so the text is read in the device's default time zone rather
     * than UTC; null or parse failure returns 0.
     */
    private long getLastMinTime(String sLastMinTime) {
        if(sLastMinTime == null){
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setCalendar(cal);
        try {
            cal.setTime(sdf.parse(sLastMinTime));
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        Date date = cal.getTime();
        long time = date.getTime();
        Timestamp ts = new Timestamp(time);
        return ts.getTime();
    }

}
