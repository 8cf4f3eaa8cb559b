/*
 * Shows a dog's data as a pager of charts, one page per period, for a span of a week, a month,
 * three months or a year, taken from the launching intent. onCreate reads the extras and then
 * calls initialize to bind the views before setData builds the date list, the pager adapter and
 * the spinner wiring, so the header views exist before any listener runs. Five shared fields are
 * swapped together whenever a spinner or span tab changes: mPageAdapter, mDate, mSpan,
 * primaryFactor and secondaryFactor. Each swap rebuilds a span-specific adapter on the pager. The
 * header's averages and date come from the ChartView on the current page, either at once or
 * through a load listener. Activity targets come from Utils.getAgeWtMetrics or from a request
 * tagged 46 answered in onTaskCompleted. Closing routes to another activity chosen by mSpan.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import tordevik.com.android.R;
import tordevik.com.android.adapters.CustomSpinnerAdapter;
import tordevik.com.android.adapters.GraphPageAdapter;
import tordevik.com.android.adapters.MonthPageAdapter;
import tordevik.com.android.adapters.QuarterPageAdapter;
import tordevik.com.android.adapters.WeekPageAdapter;
import tordevik.com.android.adapters.YearPagerAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.ChartView;
import tordevik.com.android.components.CustomSpinnerSelection;
import tordevik.com.android.components.GraphViewPager;
import tordevik.com.android.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Registers itself with the spinners, the span tabs and the close icon, answers API callbacks and
 * is passed to every page adapter as the chart listener.
 */
public class NewWeeklyActivity extends Activity
        implements AdapterView.OnItemSelectedListener,AsyncTaskCompleteListener, android.view.View.OnClickListener, ChartView.IDataLoadListener {

    private final static String TAG = NewWeeklyActivity.class.getSimpleName();
    private TextView mWeekTv, mMonthTv, mQuarterTv, mYearTv, mDateTv;
    private Button mDateBtn;
    private ImageView mBoneIcon;
    private TextView  mPrimaryAvgTv, mSecondaryAvgTv, mPrimaryLabelTv, mSecondaryLabelTv;
    private ImageView mPrimaryIcon, mSecondaryIcon;
    private Spinner mPrimarySpinner;
    private CustomSpinnerSelection mSecondarySpinner;
    private GraphViewPager mPager;
    /**
     * mDate holds the date of the page in view; onPageSelected and the long-click handler update
     * it, and onClick uses it as the anchor for a new date list. mSpan is one of "week", "month",
     * "three_months" or "year"; any other value matches no branch in the span switches.
     */
    private String mDate, mSpan, mDogSlug, mDogName;
    /**
     * secondaryFactor uses "-" to mean that no secondary series is shown; adapters built in that
     * state get the targets array instead of a secondary factor.
     */
    private String primaryFactor, secondaryFactor, mAccessToken;
    private GraphPageAdapter mPageAdapter;
    private String[] data_type_array;
    private Typeface avenir_book, avenir_black, brandon_reg, brandon_bold;
    /**
     * Both values come from intent extras, default to -1 when absent and are only passed on to the
     * activity opened by closeActivity.
     */
    private int mDailyGoal, similar_dogs_activity;
    /**
     * Divisor applied to raw activity values from the server, such as targets and series averages,
     * before they are shown or stored.
     */
    private float mPointsScale;
    /**
     * Shared yyyy-MM-dd formatter, used only by closeActivity to work out the week around
     * entryDate.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Ends up holding the current date formatted in onCreate, not the intent's date; closeActivity
     * uses it to choose where to return.
     */
    private String entryDate;
    /**
     * Either null or three values built in onTaskCompleted; adapters built before the targets
     * arrive receive null.
     */
    private int targets[];

    /**
     * Extras must be read before initialize, because initialize styles the span tabs by mSpan, and
     * initialize must run before setData, which uses the spinners and pager it binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekly_graph);
        mAccessToken = Constants.access_token;
        mDogSlug = getIntent().getStringExtra("dog_slug");
        mDate = getIntent().getStringExtra("date");
        mDogName = getIntent().getStringExtra("dog_name");
        mDailyGoal = getIntent().getIntExtra("daily_goal", -1);
        similar_dogs_activity = getIntent().getIntExtra("similar_dogs_activity",-1);
        mSpan = getIntent().getStringExtra("span");
        mPointsScale = AppSharedPreferences.getPointsScale(NewWeeklyActivity.this);
        // This first assignment is replaced three lines down by the current date, so entryDate
        // never keeps the intent's date.
        entryDate = mDate;
        Date todayDate = Calendar.getInstance().getTime();
        DateFormat format = new SimpleDateFormat("yyy-MM-dd");
        entryDate =format.format(todayDate);
        // A missing span falls back to weekly pages, so mSpan is never null after this point.
        if (mSpan == null)
            mSpan = "week";
        // These defaults must stay aligned with setData's spinner selections (index 0 primary,
        // index 1 secondary) and with the arrays in charts_data_types.
        primaryFactor = "activity";
        secondaryFactor = "sleep_score";
        initialize();
        setData();
    }

    /**
     * Builds the first adapter, and it is always a WeekPageAdapter whatever mSpan is; the other
     * span adapters appear only after a tab click or a spinner change. The spinners show the label
     * arrays, but onItemSelected maps a picked index back through data_type_array, so both arrays
     * must list the factors in the same order.
     */
    private void setData() {
        data_type_array = getResources().getStringArray(R.array.charts_data_types);
        String[] data_type_array1 = getResources().getStringArray(R.array.charts_data_types_lab);
        CustomSpinnerAdapter adapter1 = new CustomSpinnerAdapter(NewWeeklyActivity.this, R.id
                .spinner_tv, data_type_array1);

        String[] data_sec_array_label = getResources().getStringArray(R.array.charts_sec_data_types_lab);
        CustomSpinnerAdapter adapter2 = new CustomSpinnerAdapter(NewWeeklyActivity.this, R.id
                .spinner_tv, data_sec_array_label);

        mPrimarySpinner.setAdapter(adapter1);
        mPrimarySpinner.setSelection(0);
        mPrimarySpinner.setOnItemSelectedListener(this);

        // The secondary label array can hold one entry more than data_type_array; onItemSelected
        // treats any index at or past data_type_array.length as no secondary series.
        mSecondarySpinner.setAdapter(adapter2);
        mSecondarySpinner.setSelection(1);
        mSecondarySpinner.setOnItemSelectedListener(this);

        // The anchor date is the last entry of the list, so the pager starts at index BUFFER_SIZE
        // - 1.
        final ArrayList<String> dateArray = getDateArray(mDate, mSpan);

        mPageAdapter = new WeekPageAdapter(this, mDogSlug, primaryFactor, secondaryFactor, dateArray, mPointsScale, this);

        // Keeps one page on each side built, which is why the neighbours found by findViewWithTag
        // can be refreshed when the shared maximum changes.
        mPager.setOffscreenPageLimit(1);

        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Runs on every settled page change. Index 2 grows the list backwards; any other index
            // syncs the header with that page's ChartView and with the adapter's shared maxima.
            // Pages near the end then get a further date appended.
            @Override
            public void onPageSelected(final int position) {

                // Page views are tagged with their date string, so the date from the adapter is
                // also the key used to find the view.
                final String date = ((GraphPageAdapter) mPager.getAdapter()).getDate(position);
                Log.i(TAG, "onPageSelected " + position + " " + date);

                // Reaching index 2 extends the list at its start. The pager then jumps to
                // BUFFER_SIZE + 2 without animation, so the shift in indices is not shown as a
                // scroll, and the header is not updated on this pass.
                if (position == 2) {
                    mPageAdapter.addPreviousDate();
                    mPageAdapter.notifyDataSetChanged();
                    mPager.setCurrentItem(GraphPageAdapter.BUFFER_SIZE + 2, false);
                } else {
                    mDate = ((GraphPageAdapter) mPager.getAdapter()).getDate(position);
                    // Null when the page view is not attached yet; the instanceof check below then
                    // fails and only a log line is written.
                    View view = mPager.findViewWithTag(mDate);

                    if (view instanceof ChartView) {
                        Log.i(TAG, "instance of ChartView ");
                        ChartView chartView = (ChartView) view;
                        String primaryText = chartView.getPrimaryText();
                        String secondaryText = chartView.getSecondaryText();
                        String viewDate = chartView.getDate();

                        // Non-null text means the chart already holds its data, so the header is
                        // filled now; otherwise a listener is set to fill it once the data loads.
                        if (primaryText != null) {
                            Log.i(TAG, "primaryText == null");
                            mPrimaryAvgTv.setText(primaryText);
                            if (secondaryText != null)
                                mSecondaryAvgTv.setText(secondaryText);

                            if (viewDate != null) {
                                // getDate returns either one value or two comma-joined values; the
                                // first goes to the date text and the second, if present, to the
                                // date button. For example "a,b" shows "a" and "b", and "a" shows
                                // only "a" and leaves the button as it was.
                                String[] dateArray = viewDate.split(",");
                                mDateTv.setText(dateArray[0]);
                                if (dateArray.length > 1) {
                                    mDateBtn.setText(dateArray[1]);
                                }
                            }

                        } else {

                            Log.i(TAG, "primaryText not null " + primaryText);
                            // The listener captures position, so a load that finishes after the
                            // user has paged on does not overwrite the header of the newer page.
                            chartView.setListener(new ChartView.IDataLoadListener() {
                                @Override
                                public void onDataLoad(String primaryAvg, String secondaryAvg, String viewDate) {

                                    if (mPager.getCurrentItem() == position) {
                                        mPrimaryAvgTv.setText(primaryAvg);
                                        mSecondaryAvgTv.setText(secondaryAvg);

                                        String[] date = viewDate.split(",");
                                        mDateTv.setText(date[0]);

                                        if (date.length > 1) {
                                            mDateBtn.setText(date[1]);
                                        }
                                    }
                                }

                                @Override
                                public void onLongPressed(boolean touch) {
                                    // While the chart is being long-pressed, paging is turned off
                                    // so a drag over the chart does not swipe pages.
                                    mPager.setPagingEnabled(!touch);
                                }
                            });

                        }

                        // The adapter's old maximum is read before it is overwritten. The adapter
                        // then always takes this page's maxima, even when they are smaller, and
                        // the comparison below only decides whether to animate and redraw the
                        // neighbours.
                        double adapterPrimaryMax = mPageAdapter.getPrimaryMax();
                        double primaryMax = chartView.getPrimaryMax();
                        double secondaryMax = chartView.getSecondaryMax();
                        mPageAdapter.setPrimaryMax(primaryMax);
                        mPageAdapter.setSecondaryMax(secondaryMax);

                        // A larger maximum changes the common scale, so the attached pages on both
                        // sides redraw with refreshUI. For example, an old maximum of 800 and a
                        // page maximum of 1200 causes a redraw, while 600 does not.
                        if (primaryMax > adapterPrimaryMax) {
                            Log.i(TAG, "has animation or statingPage");
                            chartView.startGraphAnimation();
                            String prevDate, nextDate;

                            // Positions -1 or count are passed straight through when the current
                            // page is at an edge; the null checks below cover views that are not
                            // attached.
                            prevDate = mPageAdapter.getDate(position - 1);
                            nextDate = mPageAdapter.getDate(position + 1);

                            View prevChartView = mPager.findViewWithTag(prevDate);
                            View nextCharView = mPager.findViewWithTag(nextDate);

                            if (prevChartView != null) {
                                ((ChartView) prevChartView).refreshUI();
                            }

                            if (nextCharView != null) {
                                ((ChartView) nextCharView).refreshUI();
                            }

                        } else  {
                            // animation not needed
                            Log.i(TAG, "neither animation nor starting");
                        }

                    } else  {
                        Log.i(TAG, "not an instance of ChartView "+ view);
                    }

                }

                // load the next page
                if (position >= mPageAdapter.getCount() - 2) {
                    // Within the last two positions one more date is appended, so the user can
                    // keep swiping forward. notifyDataSetChanged is not called here.
                    mPageAdapter.addNextDate();
                }

                Log.i(TAG, "get current item date " + position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        mPager.setAdapter(mPageAdapter);
        mPager.addOnPageChangeListener(listener);
        // Only logs adapter swaps, which happen on every span or spinner change.
        mPager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(ViewPager viewPager, PagerAdapter pagerAdapter, PagerAdapter pagerAdapter1) {
                Log.i(TAG, "onAdapterChanged " + pagerAdapter + " " + pagerAdapter1);
            }
        });
        // Starts on the page for the intent's date, the last entry of the first date list.
        mPager.setCurrentItem(GraphPageAdapter.BUFFER_SIZE - 1);

        // A long click enables touch on the current chart. It returns false, so the event is not
        // consumed and other handlers can still see the long press.
        mPager.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                Log.i(TAG, "onLongClick");
                int position = mPager.getCurrentItem();
                mDate = ((GraphPageAdapter) mPager.getAdapter()).getDate(position);
                View view = mPager.findViewWithTag(mDate);
                if (view != null && view instanceof ChartView) {
                    ((ChartView) view).enableTouch(true);
                }

                return false;
            }
        });

        // Stored targets are used when present; the adapter built above received none, and
        // onTaskCompleted pushes fetched targets into whichever adapter is current when the reply
        // arrives.
        targets = Utils.getAgeWtMetrics(NewWeeklyActivity.this, mDogSlug);

        // no stored targets, so fetch them from the server
        if (targets == null) {
            // Request code 46 is the case onTaskCompleted uses to parse the reply.
            Api.get(NewWeeklyActivity.this)
                    .getActivityTargets(mAccessToken,mDogSlug, this,46);
        }

    }

    /**
     * Returns BUFFER_SIZE dates in order from oldest to newest, ending at dateStr itself (offset
     * 0). With BUFFER_SIZE 3 and span "week" the offsets passed are -14, -7 and 0; for
     * "three_months" they are -6, -3 and 0 months. A span outside the four known values gives an
     * empty list.
     */
    private ArrayList<String> getDateArray(String dateStr, String span) {
        ArrayList<String> dateArray = new ArrayList<>();

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        for (int i=GraphPageAdapter.BUFFER_SIZE -1; i>=0; i--) {

            if (span.equals("week")) {
                String nextDate = Utils.getNextDate(dateStr, -7*i, dateFormat);
                dateArray.add(nextDate);
            } else if (span.equals("month")) {
                String nextDate = Utils.getNextMonth(dateStr, -1*i, dateFormat);
                dateArray.add(nextDate);
            } else if (span.equals("three_months")) {
                String nextDate = Utils.getNextMonth(dateStr, -3*i, dateFormat);
                dateArray.add(nextDate);
            } else if (span.equals("year")) {
                String nextDate = Utils.getNextYear(dateStr, -1*i, dateFormat);
                dateArray.add(nextDate);
            }
        }

        return dateArray;
    }

    /**
     * Binds every view and applies fonts. It only works after setContentView and after mSpan has
     * its final value, because the matching span tab is highlighted here with the same color and
     * typeface that setSelectedColor uses later.
     */
    private void initialize() {
        mWeekTv = (TextView) findViewById(R.id.week_tv);
        mMonthTv = (TextView) findViewById(R.id.month_tv);
        mQuarterTv = (TextView) findViewById(R.id.three_month_tv);
        mYearTv = (TextView) findViewById(R.id.yearly_tv);
        mDateTv = (TextView) findViewById(R.id.date_tv1);
        mDateBtn = (Button) findViewById(R.id.date_tv2);
        mBoneIcon = (ImageView) findViewById(R.id.close_bone);
        mPrimaryIcon = (ImageView) findViewById(R.id.primary_iv);
        mPrimaryAvgTv = (TextView) findViewById(R.id.primary_avg_tv);
        mPrimaryLabelTv = (TextView) findViewById(R.id.primary_label_tv);
        mPrimarySpinner = (Spinner) findViewById(R.id.primary_spinner);
        mSecondaryIcon = (ImageView) findViewById(R.id.secondary_iv);
        mSecondaryAvgTv = (TextView) findViewById(R.id.secondary_avg_tv);
        mSecondaryLabelTv = (TextView) findViewById(R.id.secondary_label_tv);
        mSecondarySpinner = (CustomSpinnerSelection) findViewById(R.id.secondary_spinner);
        mPager = (GraphViewPager) findViewById(R.id.view_pager);

        // Overwrites the value read in onCreate with the same preference lookup.
        mPointsScale = AppSharedPreferences.getPointsScale(NewWeeklyActivity.this);

        mWeekTv.setOnClickListener(this);
        mMonthTv.setOnClickListener(this);
        mQuarterTv.setOnClickListener(this);
        mYearTv.setOnClickListener(this);
        mBoneIcon.setOnClickListener(this);

        avenir_book = Utils.getTypeFace(NewWeeklyActivity.this, Utils.Fonts.avenir_book);
        avenir_black = Utils.getTypeFace(NewWeeklyActivity.this, Utils.Fonts.avenir_black);
        mWeekTv.setTypeface(avenir_book);
        mMonthTv.setTypeface(avenir_book);
        mQuarterTv.setTypeface(avenir_book);
        mYearTv.setTypeface(avenir_book);




        brandon_reg = Utils.getTypeFace(NewWeeklyActivity.this, Utils.Fonts.brandon_reg);
        brandon_bold = Utils.getTypeFace(NewWeeklyActivity.this, Utils.Fonts.brandon_bold);

        mDateTv.setTypeface(brandon_reg);
        mDateBtn.setTypeface(brandon_bold);
        mPrimaryAvgTv.setTypeface(brandon_bold);
        mPrimaryLabelTv.setTypeface(brandon_reg);
        mSecondaryAvgTv.setTypeface(brandon_bold);
        mSecondaryLabelTv.setTypeface(brandon_reg);

        if (mSpan.equals("week")) {
            mWeekTv.setTypeface(avenir_black);
            mWeekTv.setTextColor(Color.parseColor("#30cdd7"));
        } else if (mSpan.equals("month")) {
            mMonthTv.setTypeface(avenir_black);
            mMonthTv.setTextColor(Color.parseColor("#30cdd7"));
        } else if (mSpan.equals("three_months")) {
            mQuarterTv.setTypeface(avenir_black);
            mQuarterTv.setTextColor(Color.parseColor("#30cdd7"));
        } else if (mSpan.equals("year")) {
            mYearTv.setTypeface(avenir_black);
            mYearTv.setTextColor(Color.parseColor("#30cdd7"));
        }
    }

    /**
     * Handles both spinners by the parent's view id. Both branches fall through to rebuild the
     * adapter for the current span, keeping its date list and current index, so the user stays on
     * the same period with the new series. The early return for a duplicate factor is the only
     * path that skips the rebuild.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (parent.getId() == R.id.primary_spinner) {

            // The spinner index maps directly into charts_data_types, so that array and the label
            // array shown in the spinner must keep the same order.
            primaryFactor = data_type_array[position];

            setLabelForFactor(mPrimaryLabelTv, mPrimaryIcon, position);

            // Any primary change clears the secondary series, its texts and its icon, so that both
            // slots cannot end up on the same factor.
            secondaryFactor = "-";
            mSecondaryAvgTv.setText("");
            mSecondaryLabelTv.setText("");

            mSecondaryIcon.setVisibility(View.INVISIBLE);

            // The listener is removed only while the selection is set, so any callback made
            // synchronously by setSelection is not handled here. Index data_type_array.length is
            // the extra "no secondary" slot.
            mSecondarySpinner.setOnItemSelectedListener(null);
            mSecondarySpinner.setSelection(data_type_array.length);
            mSecondarySpinner.setOnItemSelectedListener(this);

        } else  if (parent.getId() == R.id.secondary_spinner) {
            // Positions past the data types mean no secondary series; the "-" sentinel later
            // selects the adapter constructor that takes targets.
            if (position >= data_type_array.length) {
                secondaryFactor = "-";
                mSecondaryAvgTv.setText("");
                mSecondaryLabelTv.setText("");

                mSecondaryIcon.setVisibility(View.INVISIBLE);

            } else {
                // The previous index is saved before secondaryFactor is overwritten, so a
                // duplicate pick can be rolled back to it; for "-" getPosition gives
                // data_type_array.length, the "no secondary" slot.
                int index = getPosition(secondaryFactor);
                secondaryFactor = data_type_array[position];
                // Picking the same factor as the primary moves the spinner back to its previous
                // entry and returns without rebuilding the adapter.
                if (secondaryFactor.equals(primaryFactor)) {
                    mSecondarySpinner.setOnItemSelectedListener(null);
                    mSecondarySpinner.setSelection(index);
                    mSecondarySpinner.setOnItemSelectedListener(this);
                    return;
                }

                setLabelForFactor(mSecondaryLabelTv, mSecondaryIcon, position);
                mSecondaryIcon.setVisibility(View.VISIBLE);

            }

        }

        // The four span branches are identical except for the adapter class; keep them in step
        // when one changes. The new adapter reuses the old one's dates so that the index from
        // getCurrentItem still points at the same period.
        if (mSpan.equals("week")) {
            ArrayList<String> dateArr = mPageAdapter.getDateArray();
            int currentItem = mPager.getCurrentItem();
            if (secondaryFactor.equals("-")) {
                mPageAdapter = new WeekPageAdapter(this, mDogSlug, primaryFactor, targets, dateArr, mPointsScale, this);
            } else {
                mPageAdapter = new WeekPageAdapter(this, mDogSlug, primaryFactor, secondaryFactor, dateArr, mPointsScale, this);
            }
            // Setting an adapter resets the pager, so the saved index is restored with an animated
            // move.
            mPager.setAdapter(mPageAdapter);
            mPager.setCurrentItem(currentItem, true);
        } else  if (mSpan.equals("month")) {
            ArrayList<String> dateArr = mPageAdapter.getDateArray();
            int currentItem = mPager.getCurrentItem();
            if (secondaryFactor.equals("-")) {
                mPageAdapter = new MonthPageAdapter(this, mDogSlug, primaryFactor, targets, dateArr, mPointsScale, this);
            } else {
                mPageAdapter = new MonthPageAdapter(this, mDogSlug, primaryFactor, secondaryFactor, dateArr, mPointsScale, this);
            }
            mPager.setAdapter(mPageAdapter);
            mPager.setCurrentItem(currentItem, true);
        } else if (mSpan.equals("three_months")) {
            ArrayList<String> dateArr = mPageAdapter.getDateArray();
            int currentItem = mPager.getCurrentItem();
            if (secondaryFactor.equals("-")) {
                mPageAdapter = new QuarterPageAdapter(this, mDogSlug, primaryFactor, targets, dateArr, mPointsScale, this);
            } else {
                mPageAdapter = new QuarterPageAdapter(this, mDogSlug, primaryFactor, secondaryFactor, dateArr, mPointsScale, this);
            }
            mPager.setAdapter(mPageAdapter);
            mPager.setCurrentItem(currentItem, true);
        } else if (mSpan.equals("year")) {
            ArrayList<String> dateArr = mPageAdapter.getDateArray();
            int currentItem = mPager.getCurrentItem();
            if (secondaryFactor.equals("-")) {
                mPageAdapter = new YearPagerAdapter(this, mDogSlug, primaryFactor, targets, dateArr, mPointsScale, this);
            } else {
                mPageAdapter = new YearPagerAdapter(this, mDogSlug, primaryFactor, secondaryFactor, dateArr, mPointsScale, this);
            }
            mPager.setAdapter(mPageAdapter);
            mPager.setCurrentItem(currentItem, true);
        }
    }

    /**
     * Linear search of data_type_array by exact string match; a name that is not found returns
     * data_type_array.length, the index of the "no secondary" slot in the secondary spinner.
     */
    private int getPosition(String name) {
        for (int i=0; i< data_type_array.length; i++) {
            if (data_type_array[i].equals(name))
                return i;
        }

        return data_type_array.length;
    }

    /**
     * Sets the unit label and icon for a factor index. Unit labels come from charts_units at the
     * same index, except that index 5 shows a kilometre label and index 8 a kilogram label when
     * those unit preferences are set. Icons cover indices 0 to 9; any other index leaves the icon
     * as it was.
     */
    private void setLabelForFactor(TextView labelTv, ImageView iconView, int position) {
        String[] data_label_array = getResources().getStringArray(R.array.charts_units);
        if (position == 5 && AppSharedPreferences.isDistUnitsKms(getApplicationContext())) {
            labelTv.setText(R.string.kms_units_charts);
        } else if (position == 8 && AppSharedPreferences.isWtUnitsKgs(getApplicationContext())){
            labelTv.setText(R.string.kgs_units_charts);
        } else {
            labelTv.setText(data_label_array[position]);
        }

        switch (position) {
            case 0:
                iconView.setImageResource(R.drawable.activity_chart_icon);
                break;
            case 1:
                iconView.setImageResource(R.drawable.sleep_quality_chart_icon);
                break;
            case 2:
                iconView.setImageResource(R.drawable.play_time_chart_icon);
                break;
            case 3:
                iconView.setImageResource(R.drawable.active_time_chart_icon);
                break;
            case 4:
                iconView.setImageResource(R.drawable.resting_time_chart_icon);
                break;
            case 5:
                iconView.setImageResource(R.drawable.distance_chart_icon);
                break;
            case 6:
                iconView.setImageResource(R.drawable.health_chart_icon);
                break;
            case 7:
                iconView.setImageResource(R.drawable.calories_charts_icon);
                break;
            case 8:
                iconView.setImageResource(R.drawable.weight_chart_icon);
                break;
            case 9:
                iconView.setImageResource(R.drawable.my_activity_chart_icon);
                break;
        }

    }

    /**
     * Span tabs rebuild the adapter with a new date list ending at mDate, the page in view, and
     * jump to its last index. They keep the current factor pair, passing targets when there is no
     * secondary series.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_bone:
               closeActivity();
                break;
            case R.id.week_tv:
                mSpan = "week";
                setSelectedColor(mWeekTv);
                // The date list is rebuilt for the new span instead of reusing the old adapter's
                // list, because its entries are spaced by the old span.
                ArrayList<String> dateArray = getDateArray(mDate, mSpan);
                if (secondaryFactor.equals("-")) {
                    mPageAdapter = new WeekPageAdapter(this, mDogSlug, primaryFactor, targets, dateArray, mPointsScale, this);
                } else {
                    mPageAdapter = new WeekPageAdapter(this, mDogSlug, primaryFactor, secondaryFactor, dateArray, mPointsScale, this);
                }
                mPager.setAdapter(mPageAdapter);
                mPager.setCurrentItem(GraphPageAdapter.BUFFER_SIZE - 1);
                break;
            case R.id.month_tv:
                mSpan = "month";

                setSelectedColor(mMonthTv);
                ArrayList<String> dateArr = getDateArray(mDate, mSpan);
                if (secondaryFactor.equals("-")) {
                    mPageAdapter = new MonthPageAdapter(this, mDogSlug, primaryFactor, targets, dateArr, mPointsScale, this);
                } else {
                    mPageAdapter = new MonthPageAdapter(this, mDogSlug, primaryFactor, secondaryFactor, dateArr, mPointsScale, this);
                }
                mPager.setAdapter(mPageAdapter);
                mPager.setCurrentItem(GraphPageAdapter.BUFFER_SIZE - 1);
                break;
            case R.id.three_month_tv:
                mSpan = "three_months";
                setSelectedColor(mQuarterTv);
                ArrayList<String> dateArr1 = getDateArray(mDate, mSpan);
                if (secondaryFactor.equals("-")) {
                    mPageAdapter = new QuarterPageAdapter(this, mDogSlug, primaryFactor, targets, dateArr1, mPointsScale, this);
                } else {
                    mPageAdapter = new QuarterPageAdapter(this, mDogSlug, primaryFactor, secondaryFactor, dateArr1, mPointsScale, this);
                }
                mPager.setAdapter(mPageAdapter);
                mPager.setCurrentItem(GraphPageAdapter.BUFFER_SIZE - 1);
                break;
            case R.id.yearly_tv:
                mSpan = "year";
                setSelectedColor(mYearTv);
                ArrayList<String> dateArr2 = getDateArray(mDate, mSpan);
                if (secondaryFactor.equals("-")) {
                    mPageAdapter = new YearPagerAdapter(this, mDogSlug, primaryFactor, targets, dateArr2, mPointsScale, this);
                } else {
                    mPageAdapter = new YearPagerAdapter(this, mDogSlug, primaryFactor, secondaryFactor, dateArr2, mPointsScale, this);
                }
                mPager.setAdapter(mPageAdapter);
                mPager.setCurrentItem(GraphPageAdapter.BUFFER_SIZE - 1);
                break;
        }
    }

    /**
     * Back goes through the same routing as the close icon, so leaving this screen always opens
     * the view matched to the current span.
     */
    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * The target depends on the span in view at close time, not the span the screen opened with:
     * week goes to DailyActivity, month to WeeklyViewActivity, and both three_months and year
     * to MonthViewActivity. FLAG_ACTIVITY_CLEAR_TOP is set so an existing instance of that
     * activity in the task is brought back with the activities above it removed. finish runs in
     * every case, even when no branch matches.
     */
    private void closeActivity() {
        if (mSpan.equals("week")) {
            Intent intent = new Intent(NewWeeklyActivity.this, DailyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("date", entryDate);
            intent.putExtra("dog_slug", mDogSlug);
            intent.putExtra("dogName", mDogName);
            intent.putExtra("daily_goal", mDailyGoal);
            intent.putExtra("similar_dogs_activity",similar_dogs_activity);
            intent.putExtra("point_scale",mPointsScale);
            startActivity(intent);
        } else if (mSpan.equals("month")) {
            Intent intent = new Intent(this, WeeklyViewActivity.class);
            String start_of_week = AppSharedPreferences.getStartOfWeek(this);
            String dateArray[] = Utils.getStartAndEndDayOfWeek(entryDate, dateFormat, start_of_week);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("startDate", dateArray[0]);
            intent.putExtra("endDate", dateArray[1]);
            intent.putExtra("dog_slug", mDogSlug);
            intent.putExtra("dog_name", mDogName);
            intent.putExtra("daily_goal", mDailyGoal);
            intent.putExtra("similar_dogs_activity", similar_dogs_activity);
            startActivity(intent);
        } else if (mSpan.equals("three_months")) {
            Intent intent = new Intent(NewWeeklyActivity.this, MonthViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("dog_slug", mDogSlug);
            intent.putExtra("daily_goal", mDailyGoal);
            intent.putExtra("dog_name", mDogName);
            intent.putExtra("similar_dogs_activity", similar_dogs_activity);
            startActivity(intent);
        } else if (mSpan.equals("year")) {
            Intent intent = new Intent(NewWeeklyActivity.this, MonthViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("dog_slug", mDogSlug);
            intent.putExtra("daily_goal", mDailyGoal);
            intent.putExtra("dog_name", mDogName);
            intent.putExtra("similar_dogs_activity", similar_dogs_activity);
            startActivity(intent);
        }

        finish();
    }

    /**
     * Resets all four tabs to the unselected color and book font, then marks the chosen one with
     * the highlight color and black font, so exactly one tab stands out afterwards.
     */
    private void setSelectedColor(TextView primaryView) {
        mWeekTv.setTextColor(Color.parseColor("#9E9E9E"));
        mMonthTv.setTextColor(Color.parseColor("#9E9E9E"));
        mQuarterTv.setTextColor(Color.parseColor("#9E9E9E"));
        mYearTv.setTextColor(Color.parseColor("#9E9E9E"));

        mWeekTv.setTypeface(avenir_book);
        mMonthTv.setTypeface(avenir_book);
        mQuarterTv.setTypeface(avenir_book);
        mYearTv.setTypeface(avenir_book);

        primaryView.setTextColor(Color.parseColor("#30cdd7"));
        primaryView.setTypeface(avenir_black);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The first list element is always cast to ServiceResponse, before the code is checked. Code
     * 46 carries activity targets and code 79 carries chart data for updateGraphs. Parse failures
     * in either case are printed and ignored, leaving the screen as it was.
     */
    @Override
    public void onTaskCompleted(int serviceCode, List response) {
        ServiceResponse serviceResponse = (ServiceResponse) response.get(0);
        switch (serviceCode) {
            case 46:
                try {
                    JSONObject jsonResult = (JSONObject)serviceResponse.get_extras();
                    JSONObject targetsJson = jsonResult.getJSONObject("targets");
                    JSONObject activity_targets = targetsJson.getJSONObject("weight_age_targets");

                    // Targets found earlier in storage are kept as they are; only a missing array
                    // is built from the reply. Each value is divided by mPointsScale and
                    // truncated, so a raw 1000 with scale 3.0 becomes 333.
                    if (targets == null) {
                        targets = new int[3];
                        targets[0] = (int) (activity_targets.getInt("0.5") / mPointsScale);
                        targets[1] = (int) (activity_targets.getInt("0.75") / mPointsScale);
                        targets[2] = (int) (activity_targets.getInt("0.9") / mPointsScale);
                    }

                    // Targets go to whichever adapter is current when the reply lands, which may
                    // differ from the one built in setData.
                    mPageAdapter.setTargets(targets);

                    AppSharedPreferences.setDogAgeWtTargets(getApplicationContext(), mDogSlug, targets);
                } catch (Exception e){
                    e.printStackTrace();
                }
                break;

            case 79:

                try {

                    JSONObject data = (JSONObject) serviceResponse.get_extras();

                    updateGraphs(data);


                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Errors are ignored, so a failed target request leaves targets null for adapters built later.
     */
    @Override
    public void onTaskError(int serviceCode, ServiceResponse err) {

    }

    /**
     * Fills only the header slots whose factor is "activity" or "sleep_score"; other factors leave
     * the texts unchanged. A missing key throws a JSONException up to onTaskCompleted, which stops
     * any remaining updates.
     */
    private void updateGraphs(JSONObject data) throws Exception {

        if (primaryFactor.equals("activity")) {

            JSONObject activity_d = data.getJSONObject("chart_series_data").getJSONObject("activity");

            // Activity averages are scaled and truncated to an int; for example, 905 with scale
            // 2.0 gives 452.
            int primaryAvg = (int) (activity_d.getInt("series_average") / mPointsScale);
            mPrimaryAvgTv.setText(primaryAvg + "");
            mPrimaryLabelTv.setText("BarkPoints Avg");
        }

        if (primaryFactor.equals("sleep_score")) {
            JSONObject sleep_score_d = data.getJSONObject("chart_series_data").getJSONObject("sleep_score");

            // The sleep average is truncated to an int and then stored as a double, so 83.7 is
            // shown as "83.0".
            double primaryAvg = (int) sleep_score_d.getDouble("series_average");
            mPrimaryAvgTv.setText(primaryAvg + "");
            mPrimaryLabelTv.setText("Sleep Avg");
        }

        if (secondaryFactor.equals("activity")) {

            JSONObject activity_d = data.getJSONObject("chart_series_data").getJSONObject("activity");

            int activityAvg = (int) (activity_d.getInt("series_average")/ mPointsScale);

            mSecondaryAvgTv.setText(activityAvg + "");
            mSecondaryLabelTv.setText("BarkPoints Avg");

        }
        if (secondaryFactor.equals("sleep_score")) {
            JSONObject sleep_score_d = data.getJSONObject("chart_series_data").getJSONObject("sleep_score");

            double secondaryAvg = (int) sleep_score_d.getDouble("series_average");
            mSecondaryAvgTv.setText(secondaryAvg + "");
            mSecondaryLabelTv.setText("Sleep Avg");

        }
    }

    /**
     * Steps curDate back by one period of mSpan using Calendar arithmetic, so a month step from a
     * late day clamps to the last day of a shorter month. An unknown span returns the date
     * unchanged, and unparseable input throws ParseException.
     */
    private String getPreviousDate(String curDate) throws Exception{
        Calendar cal = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        Date date = df.parse(curDate);

        cal.setTime(date);

        switch (mSpan) {
            case "week":
                cal.add(Calendar.DATE, -7);
                break;
            case "month":
                cal.add(Calendar.MONTH, -1);
                break;
            case "three_months":
                cal.add(Calendar.MONTH, -3);
                break;
            case "year":
                cal.add(Calendar.YEAR, -1);
                break;
        }

        return df.format(cal.getTime());
    }

    /**
     * Mirror of getPreviousDate, stepping forward one period of mSpan with the same clamping,
     * unknown-span and parse rules.
     */
    private String getNextDate(String curDate) throws Exception{
        Calendar cal = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        Date date = df.parse(curDate);

        cal.setTime(date);

        switch (mSpan) {
            case "week":
                cal.add(Calendar.DATE, 7);
                break;
            case "month":
                cal.add(Calendar.MONTH, 1);
                break;
            case "three_months":
                cal.add(Calendar.MONTH, 3);
                break;
            case "year":
                cal.add(Calendar.YEAR, 1);
                break;
        }

        return df.format(cal.getTime());
    }

    /**
     * Same rule as the page listeners: paging is off while a chart reports a long press.
     */
    @Override
    public void onLongPressed(boolean touch) {
        mPager.setPagingEnabled(!touch);
    }

    /**
     * Left empty; header updates come from the per-page listeners set in onPageSelected and
     * onRefresh instead.
     */
    @Override
    public void onDataLoad(String primaryText, String secondaryText, String date) {

    }

    /**
     * Updates the header from a chart only when its position is the page in view. It mirrors the
     * onPageSelected logic: text that is already loaded is shown at once; otherwise a listener
     * waits for the load. After loading, that listener raises the adapter's primary maximum if the
     * chart's is larger, and then animates the chart and redraws its attached neighbours.
     */
    public void onRefresh(final ChartView view, final int position) {

        if (mPager.getCurrentItem() == position) {
            Log.i(TAG, "onRefresh: current position "+ position);
            String primaryText = view.getPrimaryText();
            String secondaryText = view.getSecondaryText();

            String viewDate = view.getDate();

            if (primaryText != null) {
                mPrimaryAvgTv.setText(primaryText);
                if (secondaryText != null)
                    mSecondaryAvgTv.setText(secondaryText);

                if (viewDate != null) {
                    String[] dateArray = viewDate.split(",");
                    mDateTv.setText(dateArray[0]);
                    if (dateArray.length > 1) {
                        mDateBtn.setText(dateArray[1]);
                    }
                }
            } else {
                view.setListener(new ChartView.IDataLoadListener() {
                    @Override
                    public void onDataLoad(String primaryAvg, String secondaryAvg, String viewDate) {
                        // Position is checked again at load time, because the user may have paged
                        // away while the data was loading.
                        if (mPager.getCurrentItem() == position) {
                            mPrimaryAvgTv.setText(primaryAvg);
                            mSecondaryAvgTv.setText(secondaryAvg);

                            String[] dateArray = viewDate.split(",");
                            mDateTv.setText(dateArray[0]);
                            if (dateArray.length > 1) {
                                mDateBtn.setText(dateArray[1]);
                            }
                        }

                        // The maximum check runs whether or not the page is still current, so the
                        // shared scale grows even for pages loaded off screen. Unlike
                        // onPageSelected, the adapter maximum here only grows and the secondary
                        // maximum is not touched.
                        double primaryMax = view.getPrimaryMax();

                        double adapterPrimaryMax = mPageAdapter.getPrimaryMax();
                        if (adapterPrimaryMax < primaryMax) {
                            Log.i(TAG, "onRefresh: need refresh "+ "adapterPrimaryMax "+adapterPrimaryMax +" view primaryMax "+ primaryMax);

                            mPageAdapter.setPrimaryMax(primaryMax);
                            view.startGraphAnimation();
                            String prevDate, nextDate;

                            prevDate = mPageAdapter.getDate(position - 1);
                            nextDate = mPageAdapter.getDate(position + 1);

                            View prevChartView = mPager.findViewWithTag(prevDate);
                            View nextCharView = mPager.findViewWithTag(nextDate);

                            if (prevChartView != null) {
                                ((ChartView) prevChartView).refreshUI();
                            }

                            if (nextCharView != null) {
                                ((ChartView) nextCharView).refreshUI();
                            }
                        } else {

                            Log.i(TAG, "onRefresh: no refresh needed "+ "adapterPrimaryMax "+adapterPrimaryMax +" view primaryMax "+ primaryMax);
                        }

                    }

                    @Override
                    public void onLongPressed(boolean touch) {
                        mPager.setPagingEnabled(!touch);
                    }
                });
            }


        }
    }
}
