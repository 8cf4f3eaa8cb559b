/*
 * Draws one month of daily values as a chart: the primary factor as rounded bars, the secondary
 * factor as a curve with dots, tick labels on both sides, day marks along the bottom, and a bubble
 * over the selected bar. getData stores the factors and colors, then sends a chart-series request
 * with this view as the callback. onTaskCompleted parses the JSON into raw arrays, converts units,
 * builds bubble texts and averages, and then calls normalizeData. normalizeData turns raw values
 * into pixel heights using maxima shared through the MonthPageAdapter, and builds the tick labels
 * that onDraw paints. When the shared maximum grows, the tick lines slide into place over
 * ANIMATION_INTERVAL.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;

import tordevik.com.android.R;
import tordevik.com.android.adapters.MonthPageAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields this class uses but does not declare (gap, startGap, bubble, the paints, the arrays,
 * startTime and others) are inherited from ChartView.
 */
public class MonthlyChartView extends ChartView {
    /**
     * Starts at 30 and is replaced by the length of the primary series once data arrives, so the
     * bars always fill the drawable width.
     */
    private int BARS_COUNT = 30;

    /**
     * Supplies the primary and secondary maxima that normalizeData starts from, so every month
     * page shares one vertical scale.
     */
    protected MonthPageAdapter monthPageAdapter;
    protected Context _context;

    public MonthlyChartView(Context context, AttributeSet ats) {
        super(context, ats);
        _context = context;
        // Sets the day-label text to 12 dp by scaling 12 by the screen density.
        mTextPaint.setTextSize(context.getResources().getDisplayMetrics().density * 12);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Leaves an 8% margin on each side. For example, a 1000 px width gives 80 px on the left
        // and 80 px on the right.
        startGap = endGap = w * 0.08f;

        // The bubble is scaled to 20% of the view width and 11% of its height. Its size drives
        // every bubble position and text offset in onDraw.
        scaleBubble(w, h);
        updateGap(w);
    }

    private void updateGap(int w) {
        // Each bar is 3 gap units wide and is followed by 1 unit of spacing, so N bars need 4N-1
        // units. For example, width 1000 gives (1000-160)/119, about 7.06 px per unit for 30 bars.
        gap = (w - startGap - endGap) / (BARS_COUNT * 3 + BARS_COUNT - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //draw bar
        long elapsed = System.currentTimeMillis() - startTime;
        // Nothing but the bubble is drawn until the view has a size and normalizeData has filled
        // the arrays. When the secondary factor is activity_goal, the bars, curve, ticks and day
        // marks are all skipped.
        if (height != 0 && width != 0 && normalizePrimaryArray != null && normalizeSecondaryArray != null && primaryScaleArray != null && secondaryFactor.equals("activity_goal") == false) {
            for (int i = 0; i < normalizePrimaryArray.length; i ++) {
                // Bar i spans from startGap+4i*gap to 3 gaps further right, and rises from the
                // baseline at 95% of the height by its normalized value. For example, bar 2 starts
                // at startGap+8*gap.
                canvas.drawRoundRect(startGap + gap * (i * 4), (height * .95f - (float)normalizePrimaryArray[i]), startGap + gap * (i*4) + gap * 3, (height * .95f), 5, 5, mPaint);
            }

            //draw line
            mPath.reset();
            //保存贝济埃曲线上的点
            ArrayList<PointF> pfs = new ArrayList<PointF>();
            //draw the curve segment by segment
            for (int i = 0; i < normalizeSecondaryArray.length;) {
                // drawBezierCurve returns the index to continue from and adds its points to pfs,
                // so this loop advances only through that return value. Each segment's path is
                // drawn and then cleared before the next segment.
                i = drawBezierCurve(i, mPath, pfs);
                //draw line
                canvas.drawPath(mPath, mPaintLine);
                mPath.reset();
            }
            //draw circle
            mTempPath.reset();
            // All the dots go into one path, so they are painted with a single draw call after the
            // curves.
            for (int i = 0; i < pfs.size(); ++i) {
                mTempPath.addCircle(pfs.get(i).x, pfs.get(i).y, circleRadius, Path.Direction.CCW);
            }
            //draw circle
            canvas.drawPath(mTempPath, mCirclePaint);

            // The scale text height is used below: adding a quarter of it to each y roughly
            // centres a label on its grid line.
            float scaleTextHeight = mScalePaint.descent() - mScalePaint.ascent();

            //draw number
            for (int i = 0; i < primaryScaleArray.length; i ++) {
                float fw = mScalePaint.measureText(primaryScaleArray[i].secondaryUnit);
                // Right-aligns the primary label inside the widest-label column measured in
                // normalizeData, plus half a gap of padding.
                float sw = primaryScaleTextWidth - mScalePaint.measureText(primaryScaleArray[i].scaleUnit) + gap * .5f;


                if (elapsed < ANIMATION_INTERVAL) {//draw number while animation play
                    // At elapsed=0 the tick sits scaleValue*maxFactor above the baseline, which is
                    // where it fell under the old maximum. At elapsed=ANIMATION_INTERVAL it sits
                    // scaleValue above the baseline, which is its final place. For example, with
                    // scaleValue 100 and maxFactor 2, the line moves linearly from 200 px to 100
                    // px above the baseline.
                    float py = ((float)primaryScaleArray[i].scaleValue * (maxFactor - 1)/ ANIMATION_INTERVAL) * (int)elapsed + height * .95f - (float)primaryScaleArray[i].scaleValue * maxFactor;
                    canvas.drawText(primaryScaleArray[i].scaleUnit, sw, py + scaleTextHeight / 4, mScalePaint);
                    canvas.drawText(primaryScaleArray[i].secondaryUnit, width - fw - gap * .5f, py + scaleTextHeight / 4, mScalePaint);
                    //draw line
                    canvas.drawLine(Math.max(gap * 1, primaryScaleTextWidth + gap * .5f), py, width - secondaryScaleTextWidth - gap * .5f, py, mScalePaint);
                }
                else {//draw number
                    // Without animation the label is drawn at its normalized height, matching the
                    // bar scale from normalizeData.
                    canvas.drawText(primaryScaleArray[i].scaleUnit, sw, height * .95f - (float)primaryScaleArray[i].scaleValue + scaleTextHeight / 4, mScalePaint);
                    canvas.drawText(primaryScaleArray[i].secondaryUnit, width - fw - gap * .5f, height * .95f - (float)primaryScaleArray[i].scaleValue + scaleTextHeight / 4, mScalePaint);

                    //draw line
                    canvas.drawLine(Math.max(gap * 1, primaryScaleTextWidth + gap * .5f), height * .95f - (float)primaryScaleArray[i].scaleValue, width - secondaryScaleTextWidth - gap * .5f, height * .95f - (float)primaryScaleArray[i].scaleValue, mScalePaint);
                }
            }

            //draw x scale date
            for (int i = 0; i < 4; i ++) {
                // Marks days 1, 8, 15 and 22, which are bars 0, 7, 14 and 21. Each mark is centred
                // on its bar at startGap+28i*gap+1.5*gap, with a dot above the number.
                float w = mTextPaint.measureText("" + (i * 7 + 1));
                float h = mTextPaint.descent() - mTextPaint.ascent();

                canvas.drawCircle(startGap + (7 * i * 4) * gap + (gap * 3) / 2, getHeight() - h, 3, mTextPaint);
                canvas.drawText("" + (i * 7 + 1), startGap + (7 * i * 4) * gap + (gap * 3) / 2 - w / 2, getHeight() - h / 4, mTextPaint);
            }

            // A new frame is posted only while the slide is running and startTime is set.
            // startTime 0 makes elapsed huge, so no frames are posted.
            if (elapsed < ANIMATION_INTERVAL && startTime > 0) {
                Log.d("MonthlyChartView", " frame -->" + elapsed);
                // Posts the next frame after 1000/FPS ms, which keeps the tick slide at the frame
                // rate FPS sets.
                postInvalidateDelayed(1000 / FPS);
            }
        }


        //draw bubble
        if (isTouchEnabled == true && normalizePrimaryArray != null && normalizeSecondaryArray != null) {
            // Indices outside the loaded bars, including negative ones, are rejected by the bounds
            // check below.
            int index = getBarIndex(x);
            if (index >= 0 && index < bubbleArray.length) {
                // Centres the bubble horizontally over the middle of the bar, 1.5 gaps from the
                // bar's left edge.
                float xStart = startGap + gap * (index * 4) + gap * 1.5f - bubble.getWidth() / 2;
                BubbleObject object = bubbleArray[index];
                float yStart = height * .05f;
                canvas.drawBitmap(bubble, xStart, yStart, mWhitePaint);

                // Screen y grows downward, so the larger y is the lower of the bar top and the
                // curve point. The connector line runs from there up to the bubble's bottom edge.
                float lineStart = Math.max(height * .95f - (float)normalizeSecondaryArray[index], height * .95f - (float)normalizePrimaryArray[index]);
                if (lineStart != 0) {
                    canvas.drawLine(xStart + bubble.getWidth()/2, lineStart, xStart + bubble.getWidth()/2, yStart + bubble.getHeight(), mBubbleLinePaint);
                }


                //bubble date text
                float w = mBubblePaintLite.measureText(object.date);
                // Measuring "" + text avoids passing null to measureText. The draws below are
                // skipped when the text is null.
                float fw = mBubblePaint.measureText("" + object.primaryText);
                float sw = mBubblePaint.measureText("" + object.secondaryText);
                // The date, primary and secondary rows sit at 1.25, 2.25 and 3.25 text heights
                // below the bubble top.
                canvas.drawText(object.date, xStart + (bubble.getWidth() - w) / 2, yStart + (mBubblePaintLite.descent() - mBubblePaintLite.ascent()) * 1.25f, mBubblePaintLite);


                if (object.primaryText != null)
                    canvas.drawText(object.primaryText, xStart + (bubble.getWidth() - fw) / 2, yStart + (mBubblePaint.descent() - mBubblePaint.ascent()) * 2.25f, mBubblePaint);

                if (object.secondaryText != null)
                    canvas.drawText(object.secondaryText, xStart + (bubble.getWidth() - sw) / 2, yStart + (mBubblePaint.descent() - mBubblePaint.ascent()) * 3.25f, mBubblePaint);
            }
        }
    }

    /**
     * Converts x into a count of gap units from startGap, then divides by 4 to get the bar whose
     * slot (3 bar units plus 1 spacing unit) contains it. For example, 10 units gives bar 2.
     * Positions less than one unit left of startGap truncate to 0.
     */
    protected int getBarIndex(float x) {
        int index = (int)((x - startGap)/gap);
        if (index % 3 == 0) {
            return index / 4;
        }
        else {
            return index / 4;
        }
    }

    /**
     * factors must hold at least two entries: index 0 is the bar factor and index 1 is the curve
     * factor. The colors are set before the request, so the first draw after loading already uses
     * them.
     */
    public void getData(String slug, String d, final String[] factors, float scale, MonthPageAdapter adapter) {
        date = d;
        pointScale = scale;
        monthPageAdapter = adapter;
        primaryFactor = factors[0];
        secondaryFactor = factors[1];

        setPrimaryColor(primaryFactor);

        setSecondaryColor(secondaryFactor);

        //request data
        Api.get(_context).getChartSeries(Constants.access_token, slug, d, "month", factors, this, 79);
    }

    /**
     * The types and colors resource arrays are parallel, so type i takes color i. An unknown
     * factor leaves the paints unchanged. If a type appears twice, the later entry wins.
     */
    private void setSecondaryColor(String f) {
        String[] types = getResources().getStringArray(R.array.charts_data_types);
        String[] colors = getResources().getStringArray(R.array.charts_colors);
        for (int i = 0; i < types.length; i ++) {
            if (f.equals(types[i])) {
                mPaintLine.setColor(Color.parseColor(colors[i]));
                mCirclePaint.setColor(Color.parseColor(colors[i]));
            }
        }
    }

    private void setPrimaryColor(String f) {
        String[] types = getResources().getStringArray(R.array.charts_data_types);
        String[] colors = getResources().getStringArray(R.array.charts_colors);
        for (int i = 0; i < types.length; i ++) {
            if (f.equals(types[i])) {
                mPaint.setColor(Color.parseColor(colors[i]));
            }
        }
    }

    /**
     * Expects the first element of out to be a ServiceResponse whose extras are a JSONObject
     * holding chart_series_data, keyed by factor name.
     */
    @Override
    public void onTaskCompleted(int requestType, List out) {
        ServiceResponse response = (ServiceResponse)out.get(0);
        try {
            JSONObject responseObj = (JSONObject) response.get_extras();
            JSONObject dataObj = responseObj.getJSONObject("chart_series_data");
            if (dataObj.has(primaryFactor)) {
                JSONObject detailObj = dataObj.getJSONObject(primaryFactor);
                JSONArray array = detailObj.getJSONArray("series_data");
                // Recomputes gap from the new series length using the width from the last
                // onSizeChanged, so bar spacing matches the number of days returned.
                BARS_COUNT = array.length();
                updateGap(width);
                primaryArray = new double[array.length()];
                normalizePrimaryArray = new double[array.length()];


                // Bubble objects are created only from the primary series. The secondary loop
                // writes into them by index, so it relies on the primary series being present and
                // at least as long as the secondary one.
                bubbleArray = new BubbleObject[array.length()];

                for (int i = 0; i < array.length(); i ++) {
                    JSONObject obj = array.getJSONObject(i);
                    String d = getDate(obj.getString("date"));

                    bubbleArray[i] = new BubbleObject(d, "", "");

                    // Null days are stored as 0 and keep an empty bubble text, so they draw as
                    // flat bars with no value row.
                    if (obj.isNull("value") == false) {
                        if (primaryFactor.equals("activity")) {
                            // Activity is divided by pointScale and truncated. For example, 2500
                            // with scale 10 gives 250.
                            primaryArray[i] = (int) (obj.getDouble("value") / pointScale);
                        } else  if (primaryFactor.equals("distance_in_miles")) {
                            primaryArray[i] = obj.getDouble("value");
                            if (AppSharedPreferences.isDistUnitsKms(this.getContext())) {
                                primaryArray[i] = primaryArray[i] * 1.60934;//convert mile units to kilometer units
                            }
                        } else if (primaryFactor.equals("weight_in_lbs")) {
                            primaryArray[i] = obj.getDouble("value");
                            if (AppSharedPreferences.isWtUnitsKgs(this.getContext())) {
                                primaryArray[i] = primaryArray[i] * 0.453592;//convert pounds units to kgs units
                            }
                        } else {
                            primaryArray[i] = obj.getDouble("value");
                        }
                        // Bubble text is the formatted value plus the unit for the factor. Values
                        // that were converted are formatted after conversion, so the text matches
                        // the bar.
                        bubbleArray[i].primaryText = getAvgTextValue(primaryArray[i], primaryFactor) + getBubbleUnit(primaryFactor);
                    }
                    else {
                        primaryArray[i] = 0;
                    }
                }
                // The series average goes through the same scaling and conversion as the daily
                // values. primaryAvgInt keeps the truncated whole number, and primaryAvg keeps the
                // formatted text.
                if (detailObj.isNull("series_average") == false) {
                    if (primaryFactor.equals("activity")) {
                        primaryAvgInt = (int) (detailObj.getDouble("series_average") / pointScale);
                        primaryAvg = getAvgTextValue(primaryAvgInt, primaryFactor);
                    }
                    else if (primaryFactor.equals("distance_in_miles")) {
                        double dis = detailObj.getDouble("series_average");
                        if (AppSharedPreferences.isDistUnitsKms(getContext())) {
                            dis = dis * 1.60934;
                        }
                        primaryAvgInt = (int)dis;
                        primaryAvg = getAvgTextValue(dis, primaryFactor);
                    }
                    else if (primaryFactor.equals("weight_in_lbs")) {
                        double dis = detailObj.getDouble("series_average");
                        if (AppSharedPreferences.isWtUnitsKgs(getContext())) {
                            dis = dis * 0.453592;
                        }
                        primaryAvgInt = (int)dis;
                        primaryAvg = getAvgTextValue(dis, primaryFactor);
                    }
                    else {
                        double dis = detailObj.getDouble("series_average");
                        primaryAvgInt = (int)dis;
                        primaryAvg = getAvgTextValue(dis, primaryFactor);
                    }
                }
                else {
                    primaryAvgInt = 0;
                    // With no average, the number is 0 and the text is the localized not-available
                    // string.
                    primaryAvg = Utils.getString(R.string.not_available);
                }
            }
            //secondary results
            if (dataObj.has(secondaryFactor)) {
                JSONObject detailObj = dataObj.getJSONObject(secondaryFactor);
                JSONArray array = detailObj.getJSONArray("series_data");
                secondaryArray = new double[array.length()];
                // normalizeData fills this array using the primary series length, so the secondary
                // series is expected to have at least that many days.
                normalizeSecondaryArray = new double[array.length()];

                for (int i = 0; i < array.length(); i ++) {
                    JSONObject obj = array.getJSONObject(i);

                    if (obj.isNull("value") == false){
                        // The goal is scaled by pointScale like activity, so a goal curve can be
                        // compared with activity bars.
                        if (secondaryFactor.equals("activity") || secondaryFactor.equals("activity_goal")) {
                            secondaryArray[i] = (int) (obj.getDouble("value") / pointScale);
                        }
                        else  if (secondaryFactor.equals("distance_in_miles")) {
                            secondaryArray[i] = obj.getDouble("value");
                            if (AppSharedPreferences.isDistUnitsKms(getContext())) {
                                secondaryArray[i] = secondaryArray[i] * 1.60934;//convert mile units to kilometer units
                            }
                        }
                        else if (secondaryFactor.equals("weight_in_lbs")) {
                            secondaryArray[i] = obj.getDouble("value");
                            if (AppSharedPreferences.isWtUnitsKgs(getContext())) {
                                secondaryArray[i] = secondaryArray[i] * 0.453592;
                            }
                        }
                        else {
                            secondaryArray[i] = obj.getDouble("value");
                        }


                        bubbleArray[i].secondaryText = getAvgTextValue(secondaryArray[i], secondaryFactor) +  getBubbleUnit(secondaryFactor);
                    }
                    else {
                        secondaryArray[i] = 0;
                    }
                }
                if (detailObj.isNull("series_average") == false){
                    if (secondaryFactor.equals("activity")) {
                        secondaryAvg = "" + (int) (detailObj.getDouble("series_average") / pointScale);
                        secondaryAvg = getAvgTextValue((int) (detailObj.getDouble("series_average") / pointScale), secondaryFactor);
                    }
                    else if (secondaryFactor.equals("activity_goal")) {
                        // no average text for the goal
                    }
                    else if (secondaryFactor.equals("distance_in_miles")){
                        if (AppSharedPreferences.isDistUnitsKms(getContext())) {
                            secondaryAvg = getAvgTextValue(detailObj.getDouble("series_average") * 1.60934, secondaryFactor);
                        }
                        else {
                            secondaryAvg = getAvgTextValue(detailObj.getDouble("series_average"), secondaryFactor);
                        }
                    }
                    else if (secondaryFactor.equals("weight_in_lbs")){
                        if (AppSharedPreferences.isWtUnitsKgs(getContext())) {
                            secondaryAvg = getAvgTextValue(detailObj.getDouble("series_average") * 0.453592, secondaryFactor);
                        }
                        else {
                            secondaryAvg = getAvgTextValue(detailObj.getDouble("series_average"), secondaryFactor);
                        }
                    }
                    else {
                        secondaryAvg = "" + detailObj.get("series_average");
                        secondaryAvg = getAvgTextValue(detailObj.getDouble("series_average"), secondaryFactor);
                    }
                }
                else {
                    // For activity_goal, secondaryAvg keeps whatever value it already had, since
                    // no average is shown for the goal.
                    if (secondaryFactor.equals("activity_goal") == false ){
                        secondaryAvg = Utils.getString(R.string.not_available);
                    }
                }
            }

            // Normalizing runs only after both series are parsed, because it needs both maxima.
            // json then holds the response text.
            normalizeData();
            json = responseObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.invalidate();

        if (listener != null) {
            // In goal mode the listener gets null for the secondary text.
            if (secondaryFactor.equals("activity_goal")) {
                listener.onDataLoad(primaryAvg, null, getDate());
            } else {
                listener.onDataLoad(primaryAvg, secondaryAvg, getDate());
            }
        }
    }

    public void normalizeData() {
        // max starts from the adapter's shared maximum and can only grow from this page's values.
        // tempMin starts at that same number, so it ends as the smaller of the shared maximum and
        // the lowest value.
        double max = monthPageAdapter.getPrimaryMax();
        double tempMin = max;
        for (int i = 0; i < primaryArray.length; i ++) {
            if (primaryArray[i] > max) {
                max = primaryArray[i];
            }

            if (primaryArray[i] < tempMin) {
                tempMin = primaryArray[i];
            }
        }

        double secondaryMax = monthPageAdapter.getSecondaryMax();

        for (int i = 0; i < secondaryArray.length; i ++) {
            if (secondaryArray[i] > secondaryMax) {
                secondaryMax = secondaryArray[i];
            }
        }

        // isSameRangePair comes from ChartView. When it returns true, both axes use the larger
        // maximum, so bars and curve share one scale.
        if (isSameRangePair(primaryFactor, secondaryFactor)) {
            max = Math.max(max, secondaryMax);
            secondaryMax = max = Math.max(max, secondaryMax);
        }

        // lastMax is the adapter's maximum before this page's values were applied. It drives the
        // decision to animate.
        double lastMax = monthPageAdapter.getPrimaryMax();

        primaryMax = max;
        this.secondaryMax = secondaryMax;

        //animate when the new max exceeds the previous one
        if (primaryMax > lastMax && lastMax != 0) {
            hasAnimation = true;
            startTime = 0;
            maxFactor = (float) (max / lastMax);
        }

        double tempMax = max;
        // For weight, bars are scaled to tempMax = 10*delta, raised to max when smaller. delta is
        // one fifth of the value spread, or one fifth of the minimum when all values are equal. For
        // example, min 40 and max 50 give delta 2 and 10*delta 20, so tempMax is 50.
        if (primaryFactor.equals("weight_in_lbs")) {
            double delta = 1;
            if (tempMin == max) {
                delta = tempMin / 5;
            }
            else {
                delta = (max - tempMin) / 5;
            }
            tempMax = Math.max(delta * 10, max);
        }

        for (int i = 0; i < primaryArray.length; i ++) {
            // A value equal to tempMax reaches 80% of the height. For example, height 1000,
            // tempMax 10000 and value 5000 give 400 px.
            if (max != 0)
                normalizePrimaryArray[i] = height * .8 * primaryArray[i] / tempMax;
            else
                normalizePrimaryArray[i] = 0;

            if (secondaryMax != 0) {
                // The curve uses its own maximum, so its highest day also reaches 80% of the
                // height, unless the maxima were merged above.
                normalizeSecondaryArray[i] = height * .8 * secondaryArray[i] / secondaryMax;
            }
            else {
                normalizeSecondaryArray[i] = 0;
            }
        }

        String primaryUnit = getUnit(primaryFactor);
        String secondaryUnit = getUnit(secondaryFactor);

        //caculate scale
        if (primaryFactor.equals("activity") || primaryFactor.equals("user_steps")) {
            int int_scale_factor = 5;
            int scale_count;
            if (max > 15000) {
                // > 15000 step = 5000, otherwise step = 1000
                scale_count = (int)max / (int_scale_factor * 1000);
            }
            else {
                int_scale_factor = 1;
                scale_count =  (int)max / (1000 * int_scale_factor);
            }
            this.primaryScaleArray = new ScaleObject[scale_count + 1];

            for (int i = 0; i < scale_count; i ++) {
                // This is the tick's pixel height, using the same height*.8/max ratio as the bars.
                // For example, height 1000, max 12345 and tick 3000 give about 194 px.
                double primary_scale = height *.8 * ((i + 1) * int_scale_factor * 1000.0f) / max;
                // Maps the tick's pixel height back into secondary units, which gives the curve
                // value at the same height. For example, 194.4 px with secondaryMax 6 and height
                // 1000 gives about 1.46.
                double second_scale_value = primary_scale * secondaryMax / (height * .8);
                String secondStr = (int)second_scale_value + secondaryUnit;
                if (secondaryFactor.equals("distance_in_miles")) {
                    secondStr = String.format("%.1f", second_scale_value) + secondaryUnit;
                }
                else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    // Integer division shows steps and activity in thousands on the right-hand
                    // labels.
                    secondStr = ((int)second_scale_value) / 1000 + secondaryUnit;
                }

                // The widest labels seen so far set the margins for the grid lines and the primary
                // label column in onDraw. These widths only grow; they are never reset on reload.
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(int_scale_factor * (i + 1) + primaryUnit));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondStr));

                // When activity bars pair with a steps curve, the right-hand labels are left
                // blank.
                if (secondaryFactor.equals("user_steps") && primaryFactor.equals("activity")) {
                    primaryScaleArray[i] = new ScaleObject(int_scale_factor * (i + 1) + primaryUnit, primary_scale, "");
                }
                else {
                    primaryScaleArray[i] = new ScaleObject(int_scale_factor * (i + 1) + primaryUnit, primary_scale, secondStr);
                }
            }
            // The zero tick goes last, at the baseline. Its primary label here has no unit, unlike
            // the other factors.
            ScaleObject o = new ScaleObject("0", 0, "0" + secondaryUnit);
            primaryScaleArray[scale_count] = o;
        }
        else if (primaryFactor.equals("activity_kcalories")) {
            int int_scale_factor = 1;
            int scale_count;
            // Calories tick every 100 below a maximum of 500, and every 500 from 500 up. For
            // example, max 1200 gives ticks at 500 and 1000.
            if (max >= 500) {
                int_scale_factor = 5;
                scale_count = (int)max / (int_scale_factor * 100);
            }
            else {
                int_scale_factor = 1;
                scale_count =  (int)max / (100 * int_scale_factor);
            }
            this.primaryScaleArray = new ScaleObject[scale_count + 1];

            for (int i = 0; i < scale_count; i ++) {
                double primary_scale = height *.8 * ((i + 1) * int_scale_factor * 100.0f) / max;
                double second_scale_value = primary_scale * secondaryMax / (height * .8);
                String secondStr = (int)second_scale_value + secondaryUnit;

                if (secondaryFactor.equals("distance_in_miles")) {
                    secondStr = String.format("%.1f", second_scale_value) + secondaryUnit;
                }
                else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    secondStr = ((int)second_scale_value) / 1000 + secondaryUnit;
                }


                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(int_scale_factor * (i + 1) * 100 + primaryUnit));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondStr));
                ScaleObject o = new ScaleObject(int_scale_factor * (i + 1) * 100 + primaryUnit, primary_scale, secondStr);
                primaryScaleArray[i] = o;
            }
            ScaleObject o = new ScaleObject("0" + primaryUnit, 0, "0" + secondaryUnit);
            primaryScaleArray[scale_count] = o;
        }
        else if (primaryFactor.equals("distance_in_miles")) {
            double int_scale_factor = .5f;
            int scale_count = 0;
            // Distance ticks every 0.5 below a maximum of 7.5, and every 4 from 7.5 up. For
            // example, max 3.2 gives six ticks from 0.5 to 3.0. The labels are built from a
            // double, so they read like "1.0".
            if (max >= 7.5) {
                int_scale_factor = 4;
                scale_count = (int)max / (int)int_scale_factor ;
            }
            else {
                int_scale_factor = .5f;
                scale_count =  (int)(max / int_scale_factor);
            }
            this.primaryScaleArray = new ScaleObject[scale_count + 1];

            for (int i = 0; i < scale_count; i ++) {
                double primary_scale = height *.8 * ((i + 1) * int_scale_factor) / max;
                double second_scale_value = primary_scale * secondaryMax / (height * .8);
                String secondStr = (int)second_scale_value + secondaryUnit;


                if (secondaryFactor.equals("distance_in_miles")) {
                    secondStr = String.format("%.1f", second_scale_value) + secondaryUnit;
                }
                else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    secondStr = ((int)second_scale_value) / 1000 + secondaryUnit;
                }

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText((i + 1) * int_scale_factor + primaryUnit));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondStr));
                ScaleObject o = new ScaleObject((i + 1) * int_scale_factor + primaryUnit, primary_scale, secondStr);
                primaryScaleArray[i] = o;
            }
            ScaleObject o = new ScaleObject("0" + primaryUnit, 0, "0" + secondaryUnit);
            primaryScaleArray[scale_count] = o;
        }
        else if (primaryFactor.equals("weight_in_lbs")) {
            // Weight always gets 9 ticks spaced evenly from the baseline to 80% of the height,
            // with no separate zero tick. Tick i is labelled i/8 of tempMax, the value a bar of
            // that height shows. For example, tempMax 50 labels the baseline "0.0" and the top
            // tick "50.0".
            int scale_count = 8;
            this.primaryScaleArray = new ScaleObject[scale_count + 1];

            for (int i = 0; i < scale_count + 1; i ++) {
                double primary_scale = height *.8 * (i * 1.0f / (scale_count));
                double primary_unit = tempMax * i / scale_count;
                double second_scale_value = primary_scale * secondaryMax / (height * .8);
                String secondStr = (int)second_scale_value + secondaryUnit;


                if (secondaryFactor.equals("distance_in_miles")) {
                    secondStr = String.format("%.1f", second_scale_value) + secondaryUnit;
                }
                else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    secondStr = ((int)second_scale_value) / 1000 + secondaryUnit;
                }


                // String.format without a locale uses the device's default locale, so the decimal
                // separator follows it.
                String val = String.format("%.1f", primary_unit);

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(val + primaryUnit));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondStr));
                ScaleObject o = new ScaleObject(val + primaryUnit, primary_scale, secondStr);
                primaryScaleArray[i] = o;
            }
        }
        else if (primaryFactor.equals("play_minutes")) {
            // Play minutes tick every 10 below a maximum of 150, and every 30 from 150 up. For
            // example, max 100 gives ticks at 10 through 100.
            int int_scale_factor = 10;
            int scale_count;
            if (max >= 150) {
                int_scale_factor = 30;
                scale_count = (int)max / (int_scale_factor);
            }
            else {
                int_scale_factor = 10;
                scale_count =  (int)(max / int_scale_factor);
            }
            this.primaryScaleArray = new ScaleObject[scale_count + 1];

            for (int i = 0; i < scale_count; i ++) {
                double primary_scale = height *.8 * ((i + 1) * int_scale_factor) / max;
                double second_scale_value = primary_scale * secondaryMax / (height * .8);
                String secondStr = (int)second_scale_value + secondaryUnit;


                if (secondaryFactor.equals("distance_in_miles")) {
                    secondStr = String.format("%.1f", second_scale_value) + secondaryUnit;
                }
                else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    secondStr = ((int)second_scale_value) / 1000 + secondaryUnit;
                }


                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText((i + 1) * int_scale_factor + primaryUnit));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondStr));
                ScaleObject o = new ScaleObject((i + 1) * int_scale_factor + primaryUnit, primary_scale, secondStr);
                primaryScaleArray[i] = o;
            }
            ScaleObject o = new ScaleObject("0" + primaryUnit, 0, "0" + secondaryUnit);
            primaryScaleArray[scale_count] = o;
        }
        else if (primaryFactor.equals("active_hours")
                ||primaryFactor.equals("rest_hours")) {
            int int_scale_factor = 2;
            int scale_count;

            // Hours tick every 2. A maximum below 2 leaves only the zero tick.
            scale_count = (int)max / (int_scale_factor);
            this.primaryScaleArray = new ScaleObject[scale_count + 1];

            for (int i = 0; i < scale_count; i ++) {
                double primary_scale = height *.8 * ((i + 1) * int_scale_factor) / max;
                double second_scale_value = primary_scale * secondaryMax / (height * .8);
                String secondStr = (int)second_scale_value + secondaryUnit;


                if (secondaryFactor.equals("distance_in_miles")) {
                    secondStr = String.format("%.1f", second_scale_value) + secondaryUnit;
                }
                else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    secondStr = ((int)second_scale_value) / 1000 + secondaryUnit;
                }


                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText((i + 1) * int_scale_factor + primaryUnit));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondStr));
                ScaleObject o = new ScaleObject((i + 1) * int_scale_factor + primaryUnit, primary_scale, secondStr);
                primaryScaleArray[i] = o;
            }
            ScaleObject o = new ScaleObject("0" + primaryUnit, 0, "0" + secondaryUnit);
            primaryScaleArray[scale_count] = o;
        }
        else if (primaryFactor.equals("health_index")
                || primaryFactor.equals("sleep_score")) {
            // Scores get ticks at 10 through 90 plus "0%". Their heights are relative to max, so
            // with max 100 the 10 tick sits at 8% of the height.
            int scale_count = 9;//9 part
            this.primaryScaleArray = new ScaleObject[scale_count + 1];

            for (int i = 0; i < scale_count; i ++) {
                double primary_scale = height *.8 * ((i + 1) * 10) / max;
                double second_scale_value = primary_scale * secondaryMax / (height * .8);
                String secondStr = (int)second_scale_value + secondaryUnit;


                if (secondaryFactor.equals("distance_in_miles")) {
                    secondStr = String.format("%.1f", second_scale_value) + secondaryUnit;
                }
                else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    secondStr = ((int)second_scale_value) / 1000 + secondaryUnit;
                }


                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(((i + 1) * 10) + primaryUnit));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondStr));
                ScaleObject o = new ScaleObject(((i + 1) * 10) + primaryUnit, primary_scale, secondStr);
                primaryScaleArray[i] = o;
            }
            ScaleObject o = new ScaleObject("0%", 0, "0" + secondaryUnit);
            primaryScaleArray[scale_count] = o;
        }

        long now = System.currentTimeMillis();
        // Once a previous slide has run past ANIMATION_INTERVAL, its start moves to now. onDraw
        // then measures elapsed time from this point and plays the tick slide again.
        if (startTime > 0 && now - startTime > ANIMATION_INTERVAL) {
            startTime = now;
        }
    }

    /**
     * Parses date as yyyy-MM-dd and returns the year, a comma and the name from Utils.getMonth for
     * the zero-based Calendar month. If parsing fails, the raw date string is returned.
     */
    @Override
    public String getDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        try {

            c.setTime(format.parse(date));
            String m = Utils.getMonth(c.get(Calendar.MONTH));
            return c.get(Calendar.YEAR) + "," + m;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns the localized "today" or "yesterday" when d matches either date. Otherwise it
     * returns the weekday string, a comma, the month with only its first letter upper case, and
     * the day number. On failure it returns the page's date field, not d.
     */
    public String getDate(String d) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        try {

            Date today = c.getTime();
            // Calendar.add rolls the month and year over, so yesterday is correct on the first day
            // of a month or year.
            c.add(Calendar.DAY_OF_YEAR, -1);
            Date yesterDay = c.getTime();
            String todayStr = format.format(today);
            String yesStr = format.format(yesterDay);

            if (todayStr.equals(d)) {
                return Utils.getString(R.string.today);
            }
            if (yesStr.equals(d)) {
                return Utils.getString(R.string.yesterday);
            }

            c.setTime(format.parse(d));
            String m = Utils.getMonth(c.get(Calendar.MONTH));
            m = m.substring(0, 1).toUpperCase() + m.substring(1).toLowerCase();
            int day = c.get(Calendar.DAY_OF_MONTH);
            return Utils.getWeekStr(c.get(Calendar.DAY_OF_WEEK)) + "," + m + " " + day;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Failed requests are ignored, so the chart keeps its previous data and no listener call is
     * made.
     */
    @Override
    public void onTaskError(int requestType, ServiceResponse response) {

    }

    /**
     * Returns null until a response with a primary average has been parsed.
     */
    @Override
    public String getPrimaryText() {
        return primaryAvg;
    }

    @Override
    public String getSecondaryText() {
        return secondaryAvg;
    }

    /**
     * Recomputes pixel heights and ticks from the raw values already loaded, for example after the
     * shared maxima change. It does nothing before the first response.
     */
    @Override
    public void refreshUI() {
        if (primaryArray != null) {
            normalizeData();
            invalidate();
        }
    }
}
