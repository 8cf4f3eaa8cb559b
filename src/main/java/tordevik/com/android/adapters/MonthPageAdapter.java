/*
 * Supplies a ViewPager with one monthly chart page for each entry in the shared dates list. Each
 * page is a MonthlyChartView that loads its own data for the dog slug, its date and one or two
 * factors. The constructor that is called sets isSingle, which picks either the single-factor
 * layout with optional targets or the layout that compares a primary and a secondary factor.
 * instantiateItem binds a page and hands it to NewWeeklyActivity when that is the context,
 * destroyItem detaches it, and getItemPosition maps a page back to its date. addPreviousDate and
 * addNextDate extend the list in one-month steps at either end.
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
import tordevik.com.android.components.MonthlyChartView;
import tordevik.com.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MonthPageAdapter extends GraphPageAdapter {


    /**
     * Two-factor form. It leaves targets unset, so getTargetValue returns 0 for every position.
     */
    public MonthPageAdapter(Context context, String dog_slug,
                            String primaryFactor, String secondaryFactor,
                            ArrayList<String> dates, float points_scale,
                            ChartView.IDataLoadListener listener
    ) {
        super();

        this.context = context;
        this.listener = listener;
        this.dog_slug = dog_slug;
        this.primaryFactor = primaryFactor;
        this.secondaryFactor = secondaryFactor;
        this.pointsScale = points_scale;
        // Sleep score and health index get a fixed ceiling of 100. Any other factor keeps the
        // primaryMax that the superclass provides.
        if (primaryFactor.equals("sleep_score") ||
                primaryFactor.equals("health_index"))
            primaryMax = 100;
        // The list is held by reference, so months added by addPreviousDate and addNextDate also
        // appear in the caller's list.
        this.dates = dates;

        isSingle = false;
    }

    /**
     * Single-factor form. The targets are kept for getTargetValue, which reads them by position
     * within the set.
     */
    public MonthPageAdapter(Context context, String dog_slug,
                            String primaryFactor, int[] targets,
                            ArrayList<String> dates, float points_scale,
                            ChartView.IDataLoadListener listener) {
        super();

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
        // A page is matched by the date its chart reports. A date no longer in the list gives
        // POSITION_NONE, so the pager drops that page. Otherwise the page gets its current index,
        // which shifts when earlier months are inserted at the front.
        String date = ((MonthlyChartView)object).getDate();
        int i = dates.indexOf(date);
        return i == -1?POSITION_NONE:i;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Pages are the inflated views themselves, so a match is a plain identity check.
        return arg0 == ((View) arg1);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        Log.i("NewWeeklyActivity", "on instantiateItem " + position);

        View v;
        LayoutInflater inflater =
                (LayoutInflater) container.getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        if (isSingle) {
            v = inflater.inflate(R.layout.month_graph_single_view, container, false);
            MonthlyChartView chartView = (MonthlyChartView)v;

            // Example: with primaryFactor "activity" the single page requests "activity" and
            // "activity_goal" together. Any other factor is requested alone.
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

            // Only a NewWeeklyActivity context is told about the new page and its position. Other
            // hosts get the page without this call.
            if (context instanceof NewWeeklyActivity) {
                ((NewWeeklyActivity) context).onRefresh(chartView, position);
            }

            return v;
        }

        // Two-factor path: requests the primary and then the secondary factor for the month at
        // this position.
        v = inflater.inflate(R.layout.month_graph_view, container, false);
        MonthlyChartView chartView = (MonthlyChartView)v;

        chartView.getData(dog_slug,
                dates.get(position),
                new String[]{primaryFactor, secondaryFactor},
                pointsScale, this);
        chartView.setTag(dates.get(position));

        ((ViewPager) container).addView(v, 0);

        chartView.setListener(listener);

        if (context instanceof NewWeeklyActivity) {
            ((NewWeeklyActivity) context).onRefresh(chartView, position);
        }

        return v;
    }

    /**
     * Clears the page's listener before removing the view. The object is the view returned by
     * instantiateItem.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ChartView)object).setListener(null);
        ((ViewPager) container).removeView((MonthlyChartView) object);
    }

    @Override
    public void addPreviousDate() {
        // Walks back from the earliest entry BUFFER_SIZE times, one month per step, inserting each
        // month at the front. With BUFFER_SIZE 3 and a first entry M, the list then starts M-3,
        // M-2, M-1, M. A null month is skipped. The pager is not notified here. The list must not
        // be empty.
        String date = dates.get(0);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (int i=0;i<BUFFER_SIZE;i++) {
            date = Utils.getNextMonth(date, -1, sdf);

            if (date != null) {
                dates.add(0, date);
            }
        }
    }

    @Override
    public void addNextDate() {
        // Walks forward from the last entry one month per step, at most BUFFER_SIZE times, and
        // compares against today's date in the same yyyy-MM-dd format.
        String date = dates.get(dates.size()-1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String strToday = sdf.format(Calendar.getInstance().getTime());

        boolean changed = false;

        for (int i=0;i<BUFFER_SIZE;i++) {
            date = Utils.getNextMonth(date, 1, sdf);
            String firstDay = Utils.getNextMonthFirst(date,0,sdf);

            // Starts at -1, so a comparison that throws ends the walk the same way a negative
            // result does.
            int compDates = -1;
            try {
                compDates = Utils.getDatesDiff(firstDay, strToday, sdf);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // A month is appended only while the check passes and the date is new. A duplicate is
            // skipped without stopping the loop. The first month that fails the check ends the
            // loop, so nothing past it is added.
            if (date != null && compDates >= 0) {
                if (!dates.contains(date)){
                    dates.add(date);
                    changed = true;
                }
            }
            else {
                break;
            }
        }

        // The pager is notified only when at least one month was appended.
        if (changed) {
            notifyDataSetChanged();
        }
    }

    @Override
    public ArrayList getDateArray() {
        return dates;
    }

    @Override
    public String getDate(int position) {
        // A position outside the list returns null instead of throwing.
        if (position >= 0 && position < dates.size()) {
            return dates.get(position);
        }
        return null;
    }

    @Override
    public String getPrimaryText(int position) {
        // Unlike getDate, there is no bounds check here, so position must be inside the list.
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
     * Returns 0 when no targets were given. Otherwise positionInSet must be a valid index into
     * targets.
     */
    public double getTargetValue(int positionInSet) {
        if (targets != null) {
            return targets[positionInSet];
        }
        return 0;
    }

}
