/*
 * Pages quarterly charts the same way the monthly adapter pages months. Each entry in the shared
 * dates list becomes a QuarterlyChartView page that fetches its own data for the dog, its date and
 * its factors, and the list grows in three-month steps. isSingle is fixed by the constructor used
 * and picks either the single-factor layout with targets or the primary-versus-secondary layout.
 * Pages are bound in instantiateItem, matched back to dates through getItemPosition and removed in
 * destroyItem. addNextDate always notifies the pager after it extends the list.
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
import tordevik.com.android.components.QuarterlyChartView;
import tordevik.com.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class QuarterPageAdapter extends GraphPageAdapter {

    /**
     * Comparison constructor. It takes two factors and no targets, so getTargetValue yields 0.
     */
    public QuarterPageAdapter(Context context, String dog_slug,
                              String primaryFactor, String secondaryFactor,
                              ArrayList<String> dates, float points_scale,
                              ChartView.IDataLoadListener listener) {
        this.context = context;
        this.listener = listener;
        this.dog_slug = dog_slug;
        this.primaryFactor = primaryFactor;
        this.secondaryFactor = secondaryFactor;
        this.pointsScale = points_scale;
        // Sleep score and health index get a fixed ceiling of 100. Other factors keep the
        // inherited primaryMax.
        if (primaryFactor.equals("sleep_score") ||
                primaryFactor.equals("health_index"))
            primaryMax = 100;
        // Stored by reference, so quarters added later also show up in the caller's list.
        this.dates = dates;

        isSingle = false;
    }

    /**
     * Single-factor constructor. It keeps targets for lookup by position.
     */
    public QuarterPageAdapter(Context context, String dog_slug,
                              String primaryFactor, int[] targets,
                              ArrayList<String> dates, float points_scale,
                              ChartView.IDataLoadListener listener) {
        this.context = context;
        this.listener = listener;
        this.dog_slug = dog_slug;
        this.primaryFactor = primaryFactor;
        this.pointsScale = points_scale;
        this.dates = dates;

        if (primaryFactor.equals("sleep_score") ||
                primaryFactor.equals("health_index"))
            primaryMax = 100;
        this.targets = targets;

        isSingle = true;

    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // A page is dropped with POSITION_NONE once its date is gone from the list. Otherwise it
        // reports its present index, which moves whenever quarters are prepended.
        String date = ((QuarterlyChartView)object).getDate();
        int i = dates.indexOf(date);

        return i == -1?POSITION_NONE:i;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == ((View) arg1);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View v;
        LayoutInflater inflater =
                (LayoutInflater) container.getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        if (isSingle) {
            v = inflater.inflate(R.layout.quaterly_graph_single_view, container, false);

            QuarterlyChartView chartView = (QuarterlyChartView) v;
            // For "activity" the single page also loads "activity_goal" as a second series. Other
            // factors load alone.
            if (primaryFactor.equals("activity")) {
                chartView.getData(dog_slug,
                        dates.get(position),
                        new String[]{primaryFactor, "activity_goal"},
                        pointsScale, this);
            }
            else {
                chartView.getData(dog_slug,
                        dates.get(position),
                        new String[]{primaryFactor},
                        pointsScale, this);
            }
            ((ViewPager) container).addView(v, 0);
            chartView.setTag(dates.get(position));
            chartView.setListener(listener);

            // Only a NewWeeklyActivity host receives onRefresh with the new page and its position.
            if (context instanceof NewWeeklyActivity) {
                Log.i("NewWeeklyActivity", "before Refresh() " + position);
                ((NewWeeklyActivity) context).onRefresh(chartView, position);
            }

            return v;
        }

        // Comparison path: the primary factor and then the secondary factor, for this position's
        // date.
        v = inflater.inflate(R.layout.quarter_chart_view, container, false);
        QuarterlyChartView chartView = (QuarterlyChartView)v;
        chartView.getData(dog_slug,
                dates.get(position),
                new String[]{primaryFactor, secondaryFactor},
                pointsScale, this);
        chartView.setTag(dates.get(position));
        chartView.setListener(listener);

        ((ViewPager) container).addView(v, 0);
        if (context instanceof NewWeeklyActivity) {
            Log.i("NewWeeklyActivity", "before Refresh() " + position);
            ((NewWeeklyActivity) context).onRefresh(chartView, position);
        }

        return v;
    }

    /**
     * Removes the page view. The object is the view that instantiateItem returned.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((QuarterlyChartView) object);
    }

    @Override
    public void addPreviousDate() {
        // Prepends up to BUFFER_SIZE quarters, each three months before the last. With first entry
        // Q and BUFFER_SIZE 2, the list starts Q minus six months, Q minus three months, Q. Null
        // results are skipped and no notification is sent. The list must not be empty.
        String date = dates.get(0);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (int i=0;i<BUFFER_SIZE;i++) {
            date = Utils.getNextMonth(date, -3, sdf);

            if (date != null) {
                dates.add(0, date);
            }
        }
    }

    @Override
    public void addNextDate() {
        // Steps forward from the last entry three months at a time, at most BUFFER_SIZE steps, and
        // compares against today's date formatted as yyyy-MM-dd.
        String date = dates.get(dates.size()-1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String strToday = sdf.format(Calendar.getInstance().getTime());

        for (int i=0;i<BUFFER_SIZE;i++) {
            date = Utils.getNextMonth(date, 3, sdf);
            // The comparison uses the first day that getNextMonthFirst gives for the candidate
            // date with an offset of 0.
            String firstDay = Utils.getNextMonthFirst(date,0,sdf);

            // Defaults to -1, so an exception from the comparison stops the walk just as a
            // negative result does.
            int compDates = -1;
            try {
                compDates = Utils.getDatesDiff(firstDay, strToday, sdf);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // A quarter that is already present is skipped, but the walk goes on. The first
            // quarter that fails the check ends the walk.
            if (date != null && compDates >= 0) {
                if (!dates.contains(date)) {
                    dates.add(date);
                }
            }
            else {
                break;
            }
        }

        // Runs even when no quarter was appended, so the pager re-queries page positions after
        // every call.
        notifyDataSetChanged();
    }

    @Override
    public ArrayList getDateArray() {
        return dates;
    }

    @Override
    public String getDate(int position) {
        // A position outside the list returns null.
        if (position >= 0 && position < dates.size()) {
            return dates.get(position);
        }
        return null;
    }

    @Override
    public String getPrimaryText(int position) {
        // No bounds check here, so the caller must pass a position inside the list.
        return dates.get(position);
    }

    @Override
    public double getPrimaryMax() {
        return primaryMax;
    }

    @Override
    public double getSecondaryMax() {
        return secondaryMax;
    }

    /**
     * Gives 0 without targets. Otherwise positionInSet has to index into targets.
     */
    public double getTargetValue(int positionInSet) {
        if (targets != null) {
            return targets[positionInSet];
        }
        return 0;
    }
}
