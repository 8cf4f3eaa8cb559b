/*
 * Backs a ViewPager of yearly chart pages, one per entry in the shared dates list of yyyy-MM-dd
 * keys kept oldest-first. instantiateItem inflates a YearlyChartView as the page itself, has it
 * load one or two factors for that year and passes it to NewWeeklyActivity.onRefresh.
 * getItemPosition finds a page's index again by its date. addPreviousDate and addNextDate extend
 * the list by whole years, with the forward side stopping once a year would start after today.
 * getPrimaryMax, getSecondaryMax and getTargetValue supply per-chart scale values.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import tordevik.com.android.R;
import tordevik.com.android.activities.NewWeeklyActivity;
import tordevik.com.android.components.ChartView;
import tordevik.com.android.components.YearlyChartView;
import tordevik.com.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class YearPagerAdapter extends GraphPageAdapter {

    /**
     * Two-factor mode without targets; sleep_score and health_index get a fixed primaryMax of 100.
     */
    public YearPagerAdapter(Context context, String slug, String primaryFactor, String secondaryFactor,
                            ArrayList<String> dates, float points_scale, ChartView.IDataLoadListener listener) {
        this.context = context;
        this.dog_slug = slug;
        this.primaryFactor = primaryFactor;
        this.secondaryFactor = secondaryFactor;
        this.pointsScale = points_scale;
        if(primaryFactor.equals("sleep_score")||primaryFactor.equals("health_index"))
            primaryMax = 100;
        this.dates = dates;
        isSingle = false;
        this.listener = listener;
    }

    /**
     * Single-factor mode: there is no secondary factor, and targetArray gives one target per page
     * position for getTargetValue.
     */
    public YearPagerAdapter(Context context, String slug, String primaryFactor, int[] targetArray,
                            ArrayList<String> dates, float points_scale, ChartView.IDataLoadListener listener) {
        this.context = context;
        this.dog_slug = slug;
        this.primaryFactor = primaryFactor;
        this.pointsScale = points_scale;
        this.dates = dates;
        if(primaryFactor.equals("sleep_score")||primaryFactor.equals("health_index"))
            primaryMax = 100;
        this.targets = targetArray;
        isSingle = true;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Matching by date lets an existing page move to its new index when years are prepended. A
        // date no longer present returns POSITION_NONE, so the page is removed.
        String date = ((YearlyChartView)object).getDate();
        int index = dates.indexOf(date);
        if (index == -1)
            return POSITION_NONE;
        return index;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(isSingle) {
            View view  = inflater.inflate(R.layout.yearly_graph_single_view, container, false);
            // Here the layout root is itself the chart, so the page, the chart and the returned
            // key are the same view.
            final YearlyChartView chartViews = (YearlyChartView) view;
            // For activity, the goal series is requested alongside the primary one.
            if(primaryFactor.equals("activity"))
                chartViews.getData(dog_slug, dates.get(position), new String[]{primaryFactor, "activity_goal"}, pointsScale, this);
            else
                chartViews.getData(dog_slug, dates.get(position), new String[]{primaryFactor}, pointsScale, this);

            ((ViewPager) container).addView(view, 0);
            chartViews.setTag(dates.get(position));
            chartViews.setListener(listener);
            if(context instanceof NewWeeklyActivity) {
                Log.i("NewWeeklyActivity", "before Refresh() "+position);
                ((NewWeeklyActivity)context).onRefresh(chartViews, position);
            }
            return view;
        }else {
            View view = inflater.inflate(R.layout.yearly_chat_view, container, false);
            final YearlyChartView chartViews = (YearlyChartView) view;
            chartViews.getData(dog_slug, dates.get(position), new String[]{primaryFactor, secondaryFactor}, pointsScale, this);
            chartViews.setTag(dates.get(position));
            chartViews.setListener(listener);
            ((ViewPager) container).addView(view, 0);
            // Only a NewWeeklyActivity host is asked to refresh the page; other hosts just get the
            // loading chart.
            if(context instanceof NewWeeklyActivity) {
                Log.i("NewWeeklyActivity", "before Refresh() "+position);
                ((NewWeeklyActivity)context).onRefresh(chartViews, position);
            }
            return view;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView(((YearlyChartView) object));
    }

    @Override
    public void addPreviousDate() {
        // Steps back one year at a time from the earliest key and inserts each at index 0. A list
        // starting at year Y gets Y-1 ahead of Y, then Y-2 ahead of that. Null results are
        // skipped.
        String lastdate = dates.get(0);
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
        for (int i=0;i<BUFFER_SIZE;i++){
            lastdate = Utils.getNextYear(lastdate, -1, date_format);
            if (lastdate!=null){
                dates.add(0, lastdate);
            }
        }
    }

    @Override
    public void addNextDate() {
        String lastdate = dates.get(dates.size()-1);
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat day_format = new SimpleDateFormat("yyyy-MM-dd");
        String today = day_format.format(Calendar.getInstance().getTime());
        for (int i=0;i<BUFFER_SIZE;i++){
            lastdate = Utils.getNextYear(lastdate, 1, date_format);
            // The value compared with today is the one derived by getNextYearFirst, not lastdate
            // itself.
            String date = Utils.getNextYearFirst(lastdate, 0, date_format);
            // Starting at -1 means a parse failure in getDatesDiff leaves diff negative and ends
            // the loop, just as a future year does.
            int diff = -1;
            try {
                diff = Utils.getDatesDiff(date, today, day_format);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // stop once the year starts after today
            if (lastdate==null || diff<0)
                break;
            // Duplicate keys are skipped so that indexOf in getItemPosition stays unambiguous.
            if (!dates.contains(lastdate)) {
                dates.add(lastdate);
            }
        }
        // Unlike the weekly adapter, this notifies the pager even when nothing was appended.
        notifyDataSetChanged();
    }

    @Override
    public ArrayList getDateArray() {
        // Returns the live list, not a copy.
        return dates;
    }

    @Override
    public String getDate(int position) {
        // Bounds-checked: positions outside the list give null.
        return position<0||position>=dates.size()?null:dates.get(position);
    }

    @Override
    public String getPrimaryText(int position) {
        // No bounds check; an invalid position throws IndexOutOfBoundsException.
        return dates.get(position);
    }

    @Override
    public double getPrimaryMax() {
        // Returns 100 for sleep_score and health_index; otherwise whatever value the parent class
        // holds.
        return primaryMax;
    }

    @Override
    public double getSecondaryMax() {
        // secondaryMax is never assigned in this class, so it keeps the parent's value.
        return secondaryMax;
    }


    public double getTargetValue(int position) {
        // Returns zero in two-factor mode, where targets is never set; otherwise the entry for the
        // page position, which must be within the array.
        if(targets!=null)
            return targets[position];
        return 0;
    }

}
