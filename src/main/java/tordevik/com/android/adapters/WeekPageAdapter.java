/*
 * Backs a ViewPager of weekly chart pages, one page per entry in the shared dates list of
 * yyyy-MM-dd week keys, kept oldest-first. instantiateItem inflates a page, has its
 * WeeklyChartsView load one or two factors for that week and hands it to
 * NewWeeklyActivity.onRefresh. getItemPosition finds a live page's index again by its date.
 * addPreviousDate and addNextDate grow the list by whole weeks at either end, so a page keeps
 * working after positions shift as long as its date is still listed.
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
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.components.ChartView;
import tordevik.com.android.components.WeeklyChartsView;
import tordevik.com.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class WeekPageAdapter extends GraphPageAdapter {

    /**
     * Two-factor mode: each page charts primaryFactor against secondaryFactor and there are no
     * targets. sleep_score and health_index get a fixed primaryMax of 100; other factors keep the
     * inherited value.
     */
    public WeekPageAdapter(Context context, String slug, String primaryFactor, String secondaryFactor,
                           ArrayList<String> dates, float points_scale, ChartView.IDataLoadListener listener) {
        this.context = context;
        this.listener = listener;
        this.dog_slug = slug;
        this.primaryFactor = primaryFactor;
        this.secondaryFactor = secondaryFactor;
        this.pointsScale = points_scale;
        this.dates = dates;
        if(primaryFactor.equals("sleep_score")||primaryFactor.equals("health_index"))
            primaryMax = 100;
        isSingle = false;
    }

    /**
     * Single-factor mode: secondaryFactor stays unset, and targetArray supplies one target per
     * page position for getTargetValue.
     */
    public WeekPageAdapter(Context context, String slug, String primaryFactor, int[] targetArray,
                           ArrayList<String> dates, float points_scale, ChartView.IDataLoadListener listener) {
        this.context = context;
        this.listener = listener;
        this.dog_slug = slug;
        this.primaryFactor = primaryFactor;
        this.pointsScale = points_scale;
        this.dates = dates;
        if(primaryFactor.equals("sleep_score")||primaryFactor.equals("health_index"))
            primaryMax = 100;
        this.targets = targetArray;
        isSingle = true;
    }


    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are matched by date rather than by position. After weeks are prepended, a page
        // keeps its chart and moves to its new index. A date no longer listed returns
        // POSITION_NONE, so the ViewPager drops that page.
        String date = ((WeeklyChartsView)object).getDate();
        int index = dates.indexOf(date);
        if (index == -1)
            return POSITION_NONE;
        return index;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated root view itself as the page key, so an identity
        // comparison is enough.
        return view == ((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        Log.i("NewWeeklyActivity", "instantiateItem() "+position);
        LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(isSingle) {
            View view  = inflater.inflate(R.layout.week_graph_single_view, container, false);
            final WeeklyChartsView chartViews = (WeeklyChartsView) view.findViewById(R.id.graph);
            // An activity chart also requests the activity_goal series together with the primary
            // one.
            if(primaryFactor.equals("activity")){
                chartViews.getData(dog_slug, dates.get(position), new String[]{primaryFactor, "activity_goal"}, pointsScale, this);
            }else{
                chartViews.getData(dog_slug, dates.get(position), new String[]{primaryFactor}, pointsScale, this);
            }
            ((ViewPager) container).addView(view, 0);
            chartViews.setTag(dates.get(position));
            chartViews.setListener(listener);
            // Only a NewWeeklyActivity host is told about the new page; with any other Context the
            // page just loads its data.
            if(context instanceof NewWeeklyActivity) {
                Log.i("NewWeeklyActivity", "before Refresh() "+position);
                ((NewWeeklyActivity)context).onRefresh(chartViews, position);
            }
            return view;
        }else {
            View view = inflater.inflate(R.layout.week_graph_view, container, false);
            final WeeklyChartsView chartViews = (WeeklyChartsView) view.findViewById(R.id.graph);
            // Two-factor pages request the primary and secondary series together in one call.
            chartViews.getData(dog_slug, dates.get(position), new String[]{primaryFactor, secondaryFactor}, pointsScale, this);
            ((ViewPager) container).addView(view, 0);
            chartViews.setTag(dates.get(position));
            chartViews.setListener(listener);
            if(context instanceof NewWeeklyActivity) {
                Log.i("NewWeeklyActivity", "before Refresh() "+position);
                ((NewWeeklyActivity)context).onRefresh(chartViews, position);
            }
            return view;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Clearing the listener before removal stops a discarded page from reporting loads to the
        // shared listener.
        ChartView chartView = ((ChartView) object);
        chartView.setListener(null);
        ((ViewPager) container).removeView(chartView);
    }

    @Override
    public void addPreviousDate() {
        // Walks backwards from the earliest week. Each step goes 7 days earlier and is inserted at
        // index 0, so for a list starting at week W the loop inserts W-1, then W-2 in front of it,
        // and the list stays oldest-first. A null step result is not inserted.
        String lastdate = dates.get(0);
        SimpleDateFormat week_format = new SimpleDateFormat("yyyy-MM-dd");
        for (int i=0;i<BUFFER_SIZE;i++){
            lastdate = Utils.getNextDate(lastdate, -7, week_format);
            if (lastdate!=null){
                dates.add(0, lastdate);
            }
        }
    }

    @Override
    public void addNextDate() {
        // Walks forward from the latest week in 7-day steps, at most BUFFER_SIZE times, appending
        // each new week key.
        String lastdate = dates.get(dates.size()-1);
        boolean isAdd = false;
        SimpleDateFormat week_format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat day_format = new SimpleDateFormat("yyyy-MM-dd");
        String today = day_format.format(Calendar.getInstance().getTime());
        for (int i=0;i<BUFFER_SIZE;i++){
            lastdate = Utils.getNextDate(lastdate, 7, week_format);
            // The week boundary follows the user's start-of-week preference, and the first day of
            // that week is what gets compared with today.
            String[] datePair = Utils.getStartAndEndDayOfWeek(lastdate, week_format, AppSharedPreferences.getStartOfWeek(context));
            try {
                // stop once the week starts after today
                int diff = Utils.getDatesDiff(datePair[0], today, day_format);
                if (lastdate==null || diff<0)
                    break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            // Skipping dates already listed keeps each week key unique, which getItemPosition
            // relies on because indexOf returns the first match.
            if (!dates.contains(lastdate)) {
                dates.add(lastdate);
                isAdd = true;
            }
        }
        // The pager is only notified when at least one week was appended, so calling this at the
        // newest week triggers no refresh.
        if (isAdd)
            notifyDataSetChanged();
    }

    @Override
    public ArrayList getDateArray() {
        // Returns the adapter's own list rather than a copy, so changes made through it show up in
        // getCount and the pages.
        return dates;
    }

    @Override
    public String getDate(int position) {
        // Out-of-range positions, including -1, yield null instead of throwing.
        return position<0||position>=dates.size()?null:dates.get(position);
    }

    @Override
    public String getPrimaryText(int position) {
        // Unlike getDate, this does no bounds check; a position outside the list throws
        // IndexOutOfBoundsException.
        return dates.get(position);
    }

    public double getTargetValue(int position) {
        // targets is only set by the single-factor constructor, so two-factor adapters always get
        // 0. The array is indexed by page position and must cover every position requested.
        if(targets!=null)
            return targets[position];
        return 0;
    }
}
