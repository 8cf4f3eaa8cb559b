package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import androidx.core.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tordevik.com.android.models.Day;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Month calendar: a row of weekday letters over a grid of the days of the month held in getCal(),
 * weeks starting on Sunday. Each day is ringed by how it met its goal (setDailyGoals). A tap on a
 * day reports that Day; a horizontal swipe asks for the next or previous month and a swipe down
 * is passed on. Callers move getCal() themselves and redraw through setDailyGoals.
 */
public class ExtendedCalendarView extends LinearLayout implements AdapterView.OnItemClickListener, GestureDetector.OnGestureListener {

    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    private static final String[] WEEK_DAYS = {"S", "M", "T", "W", "T", "F", "S"};

    private Calendar cal;
    private int[] dailyGoals = new int[]{};
    private GridView calendar;
    private CalendarAdapter mAdapter;
    private OnCalendarGestureClickListener dayListener;
    private GestureDetectorCompat mDetector;
    private int cellHeight;

    public ExtendedCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        cellHeight = (int) (44 * getResources().getDisplayMetrics().density);
        cal = Calendar.getInstance(Locale.US);
        cal.set(Calendar.DAY_OF_MONTH, 1);

        LinearLayout header = new LinearLayout(context);
        for (String weekDay : WEEK_DAYS) {
            TextView tv = new TextView(context);
            tv.setText(weekDay);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.parseColor("#656565"));
            header.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        calendar = new GridView(context);
        calendar.setNumColumns(7);
        calendar.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        calendar.setOnItemClickListener(this);
        mDetector = new GestureDetectorCompat(context, this);
        // The grid keeps its own tap handling; the detector only watches for swipes.
        calendar.setOnTouchListener((v, event) -> mDetector.onTouchEvent(event));
        mAdapter = new CalendarAdapter();
        calendar.setAdapter(mAdapter);
        addView(calendar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refresh();
    }

    /**
     * The month shown. It is the view's own calendar: moving it and then calling setDailyGoals
     * shows the other month.
     */
    public Calendar getCal() {
        return cal;
    }

    /**
     * @param dailyGoals per day of the month from the 1st: 1 goal met, -1 missed, 2 trophy, 0 no
     *                   record
     */
    public void setDailyGoals(int[] dailyGoals) {
        this.dailyGoals = dailyGoals;
        refresh();
    }

    public void setOnDayClickListener(OnCalendarGestureClickListener listener) {
        this.dayListener = listener;
    }

    private void refresh() {
        mAdapter.setMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
        // Every week row is shown, so the grid is as high as its rows even inside a scroll view.
        calendar.getLayoutParams().height = (mAdapter.getCount() / 7) * cellHeight;
        calendar.requestLayout();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Day day = mAdapter.getItem(position);
        if (day != null && dayListener != null) {
            dayListener.onDayClicked(parent, view, position, id, day);
        }
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    /**
     * Right to left asks for the next month, left to right for the previous one.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || dayListener == null)
            return false;
        float diffY = e2.getY() - e1.getY();
        float diffX = e2.getX() - e1.getX();
        if (Math.abs(diffX) > Math.abs(diffY)) {
            if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    dayListener.previousMonthSelected(cal);
                } else {
                    dayListener.nextMonthSelected(cal);
                }
                return true;
            }
        } else if (diffY > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
            dayListener.onSwipeDown();
            return true;
        }
        return false;
    }

    /**
     * The cells of one month: blanks (null) up to the first weekday, then one Day per date, then
     * blanks to the end of the last week.
     */
    private class CalendarAdapter extends BaseAdapter {

        private final ArrayList<Day> days = new ArrayList<>();

        void setMonth(int year, int month) {
            days.clear();
            Calendar first = Calendar.getInstance(Locale.US);
            first.clear();
            first.set(year, month, 1);
            int blanks = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            for (int i = 0; i < blanks; i++) {
                days.add(null);
            }
            int maxDay = first.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int d = 1; d <= maxDay; d++) {
                days.add(new Day(year, month, d));
            }
            while (days.size() % 7 != 0) {
                days.add(null);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return days.size();
        }

        @Override
        public Day getItem(int position) {
            return days.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return days.get(position) != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DayCell cell = convertView == null ? new DayCell(parent.getContext()) : (DayCell) convertView;
            cell.setMinimumHeight(cellHeight);
            Day day = days.get(position);
            if (day == null) {
                cell.setText("");
                cell.status = 0;
                cell.today = false;
            } else {
                cell.setText(String.valueOf(day.getDay()));
                cell.status = day.getDay() - 1 < dailyGoals.length ? dailyGoals[day.getDay() - 1] : 0;
                Calendar now = Calendar.getInstance(Locale.US);
                cell.today = day.getYear() == now.get(Calendar.YEAR) && day.getMonth() == now.get(Calendar.MONTH)
                        && day.getDay() == now.get(Calendar.DAY_OF_MONTH);
            }
            cell.setTypeface(null, cell.today ? Typeface.BOLD : Typeface.NORMAL);
            return cell;
        }
    }

    /**
     * One date, with a ring or disc behind its number for the goal status.
     */
    private static class DayCell extends TextView {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int status;
        boolean today;

        DayCell(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setTextColor(Color.parseColor("#464646"));
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float radius = Math.min(getWidth(), getHeight()) * 0.4f;
            if (status != 0) {
                switch (status) {
                    case 1:
                        paint.setColor(Color.parseColor("#30cdd7"));
                        paint.setStyle(Paint.Style.FILL);
                        break;
                    case 2:
                        paint.setColor(Color.parseColor("#f5a623"));
                        paint.setStyle(Paint.Style.FILL);
                        break;
                    default:
                        paint.setColor(Color.parseColor("#c3c3c3"));
                        paint.setStyle(Paint.Style.STROKE);
                        break;
                }
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
            }
            super.onDraw(canvas);
        }
    }

    public interface OnCalendarGestureClickListener {
        void onDayClicked(AdapterView<?> adapter, View view, int position, long id, Day day);

        void nextMonthSelected(Calendar cal);

        void previousMonthSelected(Calendar cal);

        void onSwipeDown();
    }
}
