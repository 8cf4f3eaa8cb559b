/*
 * Draws one week of a dog's chart data as bar columns with an optional smoothed line, horizontal
 * scale lines and day labels, and shows a bubble for the touched column. getData stores the week's
 * date, the divider, the shared adapter and the two data types, picks the bar colours and the
 * one-bar or two-bar mode, then requests the "week" series with this view as the listener.
 * onTaskCompleted parses the reply into primaryArray, secondaryArray and bubble texts, converting
 * units, then calls normalizeData and invalidates. normalizeData turns the values into pixel
 * heights and builds the scale labels. onDraw paints from those superclass fields, using the gap
 * computed in onSizeChanged.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;

import tordevik.com.android.R;
import tordevik.com.android.adapters.WeekPageAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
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
 * Passes itself to Api.getChartSeries, so the chart data arrives through onTaskCompleted on this
 * same instance.
 */
public class WeeklyChartsView extends ChartView implements AsyncTaskCompleteListener {

    /**
     * Holds the primary and secondary maxima shared by the week pages; normalizeData reads it, so
     * getData must have set it before any reply or refreshUI call arrives.
     */
    protected WeekPageAdapter weekPageAdapter ;
    /**
     * Column count used only by updateGap; it starts at 7 and becomes the primary series length
     * once data is parsed.
     */
    private int BARS_COUNT=7;
    /**
     * True only when the primary type is "activity" and the secondary is "user_steps"; onDraw then
     * draws two half-width bars per column instead of a bar plus a curve.
     */
    private boolean showTwoBars = false;

    public WeeklyChartsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        // Each side margin is 8% of the width, e.g. a 1000 px wide view leaves 80 px on each side.
        endGap = startGap = width*0.08f;
        // The bubble bitmap is rescaled to 20% of the width and 11% of the height, so its size
        // follows the view whenever the size changes.
        scaleBubble(width, height);

        // Must run after startGap and endGap are set, because the gap is computed from the width
        // left between them.
        updateGap(w);
    }

    private void updateGap(int w){
        // Each column takes 3 gap units of bar plus 1 unit of spacing, with no spacing after the
        // last, so 7 columns need 3*7+6 = 27 units; with width 1000 and 80 px margins, gap =
        // 840/27 ≈ 31.1 px and column i starts at startGap + 4*i*gap.
        gap = (w-startGap-endGap)/(3*BARS_COUNT+(BARS_COUNT-1));
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long current = System.currentTimeMillis();
        // Milliseconds since startTime; it drives the easing of the scale lines and decides
        // whether another frame is scheduled.
        long frame = current - startTime;


        float scaleTextHeight;

        // Nothing is drawn here until the size is known and normalizeData has filled both
        // normalized arrays and the scale; the whole chart is skipped when the secondary type is
        // "activity_goal".
        if (height!=0 && width!=0 && normalizePrimaryArray!=null && normalizeSecondaryArray!=null && primaryScaleArray!=null && !secondaryFactor.equals("activity_goal"))
        {

            for (int i = 0; i < normalizePrimaryArray.length; i++)
            {
                if (showTwoBars){
                    // Two-bar mode: the primary bar fills the first 1.5 gap units of the column
                    // and the secondary bar the next 1.5; both stand on a baseline at 95% of the
                    // height and rise by their normalized pixel height.
                    canvas.drawRoundRect(startGap + gap * (i * 4 ) ,
                            (float) (height * 0.95f - normalizePrimaryArray[i]),
                            startGap + gap * (i * 4 ) + gap * 1.5f, height * 0.95f, 5, 5, mPaint);
                    canvas.drawRoundRect(startGap + gap * (i * 4) + gap * 1.5f,
                            (float) (height * 0.95f - normalizeSecondaryArray[i]),
                            startGap + gap * (i * 4) + gap * 3, height * 0.95f, 5, 5, mPaintLine);
                } else {
                    // Single-bar mode: the bar spans all 3 units of the column, with a larger
                    // corner radius than the paired bars.
                    canvas.drawRoundRect(startGap + gap * (i * 4 ) ,
                            (float) (height * 0.95f - normalizePrimaryArray[i]),
                            startGap + gap * (i * 4) + gap * 3, height * 0.95f, 10, 10, mPaint);
                }


            }

            // Line mode: drawSmoothCurve fills mPath and pointsList starting at index i and
            // returns the index to resume from; each returned segment is drawn and the path
            // cleared before the next call, and the loop ends once the returned index reaches 7.
            if (!showTwoBars){
                mPath.reset();
                ArrayList<PointF> pointsList = new ArrayList<PointF>();
                int i=0;
                while (i<7)
                {
                    i = drawSmoothCurve(i, mPath, pointsList);
                    canvas.drawPath(mPath, mPaintLine);
                    mPath.reset();
                }

                // All collected curve points are added as circles to one path and painted in a
                // single call after the curve, so the markers lie on top of the line.
                mTempPath.reset();
                for (int i2 = 0; i2 < pointsList.size(); i2++)
                {
                    mTempPath.addCircle(pointsList.get(i2).x, pointsList.get(i2).y, circleRadius , Path.Direction.CCW);
                }
                canvas.drawPath(mTempPath, mCirclePaint);
            }

            {
                // Adding a quarter of the text height to a scale line's y places each label
                // roughly centred on its line.
                scaleTextHeight = (mScalePaint.descent() - mScalePaint.ascent());

                for (int i = 0; i < primaryScaleArray.length; i++)
                {
                    float sceSteptextLen = mScalePaint.measureText(primaryScaleArray[i].secondaryUnit);

                    // Right-aligns the primary label inside the widest primary label width,
                    // indented by half a gap.
                    float scaleValueX = (primaryScaleTextWidth - mScalePaint.measureText(primaryScaleArray[i].scaleUnit)) + gap*0.5f;

                    // While the animation runs, each scale line moves linearly from
                    // scaleValue*maxFactor above the baseline down to scaleValue above it; with
                    // scaleValue 100, maxFactor 2 and an interval of 1000 ms, the line starts 200
                    // px above the baseline and is 150 px above it at frame 500.
                    if (frame < ANIMATION_INTERVAL ) {
                        double value = (height * 0.95f - ((primaryScaleArray[i].scaleValue)) * maxFactor + ((primaryScaleArray[i].scaleValue) * maxFactor - (primaryScaleArray[i].scaleValue)) / ANIMATION_INTERVAL * (int) frame );
                        canvas.drawText(primaryScaleArray[i].scaleUnit, scaleValueX, (float) value + scaleTextHeight/4 , mScalePaint);
                        // The secondary label is right-aligned against the right edge, half a gap
                        // in.
                        canvas.drawText(primaryScaleArray[i].secondaryUnit, width - sceSteptextLen - gap*0.5f,(float) value + scaleTextHeight/4, mScalePaint);
                        // The grid line starts after the left labels (never before one gap) and
                        // ends before the right labels.
                        canvas.drawLine(Math.max(gap*1.0f, primaryScaleTextWidth+gap*0.5f),(float) value, width - secondaryScaleTextWidth-gap*0.5f, (float) value, mScalePaint);
                    }
                    else {
                        // After the animation the lines sit at their final positions, scaleValue
                        // pixels above the baseline.
                        canvas.drawText(primaryScaleArray[i].scaleUnit, scaleValueX, (float) (height * 0.95f - (primaryScaleArray[i].scaleValue)) + scaleTextHeight / 4, mScalePaint);
                        canvas.drawText(primaryScaleArray[i].secondaryUnit, width - sceSteptextLen - gap*0.5f, (float) (height * 0.95f - (primaryScaleArray[i].scaleValue)) + scaleTextHeight / 4, mScalePaint);
                        canvas.drawLine(Math.max(gap*1.0f, primaryScaleTextWidth + gap * 0.5f), (float) (height * 0.95f - (primaryScaleArray[i].scaleValue)), width - secondaryScaleTextWidth - gap * 0.5f, (float) (height * 0.95f - (primaryScaleArray[i].scaleValue)), mScalePaint);

                    }
                };
            }

            // Seven day labels are always drawn, each centred on its column at startGap + 4*i*gap
            // + 1.5*gap and placed just above the bottom edge of the view.
            for (int i = 0; i < 7; i++)
            {
                float textLen = mTextPaint.measureText(getDay(i));
                float textHeight = mTextPaint.descent() - mTextPaint.ascent();

                canvas.drawText(getDay(i), startGap+i*4*gap+gap*3/2 - textLen/2, (float) getHeight() - textHeight/4, mTextPaint);
            }

            // Schedules the next animation frame at FPS only while startTime is positive and the
            // interval has not elapsed; with startTime at 0 no further frames are requested from
            // here.
            if (frame < ANIMATION_INTERVAL && startTime>0) {
                Log.d("WeeklyChartsView", " frame -->" + frame);
                postInvalidateDelayed(1000/FPS);
            }
        }

        // Shows the bubble for the column under the touch x; indices outside bubbleArray draw
        // nothing.
        if (isTouchEnabled && normalizePrimaryArray!=null && normalizeSecondaryArray!=null){
            int ind = getBarIndex(x);
            if(ind>=0 && ind<bubbleArray.length) {
                // Centres the bubble on the column's middle at 1.5 gap units in, and fixes its top
                // at 5% of the height.
                float bubbleX = startGap+ind*4*gap+gap*1.5f- (bubble.getWidth() / 2);
                ChartView.BubbleObject bubbleObject = bubbleArray[ind];
                float bubbleY = height*0.05f;
                canvas.drawBitmap(bubble, bubbleX, bubbleY, mWhitePaint);
                // The larger y of the two bar tops is the top of the shorter bar, so the connector
                // runs from there up to the bubble's bottom edge.
                float startBubbleLineY = Math.max((height * 0.95f - (float) normalizeSecondaryArray[ind]),(height * 0.95f - (float) normalizePrimaryArray[ind]));
                if(startBubbleLineY!=0f)
                    canvas.drawLine(bubbleX+ bubble.getWidth()/2, startBubbleLineY, bubbleX+ bubble.getWidth()/2, bubbleY+bubble.getHeight(), mBubbleLinePaint);

                // Date, primary and secondary lines are each centred in the bubble and stacked at
                // 1.25, 2.25 and 3.25 text heights below its top.
                final float textDateLen = mBubblePaintLite.measureText(bubbleObject.date);
                final float textLen = mBubblePaint.measureText("" + bubbleObject.primaryText);
                final float textLen2 = mBubblePaint.measureText("" + bubbleObject.secondaryText);
                canvas.drawText(bubbleObject.date,  bubbleX + (bubble.getWidth()-textDateLen)/2, bubbleY + (mBubblePaintLite.descent() - mBubblePaintLite.ascent())*1.25f, mBubblePaintLite);
                if (bubbleObject.primaryText != null) {
                    canvas.drawText(bubbleObject.primaryText, bubbleX + (bubble.getWidth()-textLen)/2, bubbleY + (mBubblePaint.descent() - mBubblePaint.ascent())*2.25f, mBubblePaint);
                }
                if (bubbleObject.secondaryText != null) {
                    canvas.drawText(bubbleObject.secondaryText, bubbleX + (bubble.getWidth()-textLen2)/2, bubbleY + (mBubblePaint.descent() - mBubblePaint.ascent())*3.25f, mBubblePaint);
                }
            }
        }
    }

    /**
     * Converts x to whole gap units from the left margin and divides by the 4 units per column;
     * with startGap 80 and gap 31.1, x = 300 gives unit 7 and column 1, and a touch in the spacing
     * unit maps to the column on its left. Because the cast truncates toward zero, x slightly left
     * of startGap still gives column 0.
     */
    protected int getBarIndex(float x){
        int ind = (int)((x-startGap)/gap);
        if( ind%3 == 0) {
            return ind/4;
        }else{
            return ind/4;
        }
    }

    /**
     * Element 0 of factors becomes the primary data type and element 1 the secondary, so it
     * needs at least two entries; divider is kept as pointScale and later divides activity values.
     */
    public void getData(String dog_slug, String mDate, String[] factors, float divider, WeekPageAdapter adapter){

        date = mDate;
        pointScale = divider;

        weekPageAdapter = adapter;

        primaryFactor = factors[0];
        secondaryFactor = factors[1];
        setPrimaryColor(primaryFactor);
        setSecondaryColor(secondaryFactor);

        // Only this exact pair switches to two filled bars; every other pair draws the secondary
        // as a stroked curve.
        if (primaryFactor.equals("activity") && secondaryFactor.equals("user_steps")){
            showTwoBars = true;
            mPaintLine.setStyle(Paint.Style.FILL);
        } else {
            showTwoBars = false;
            mPaintLine.setStyle(Paint.Style.STROKE);
        }

        // The reply comes back through onTaskCompleted with this view as the listener.
        Api.get(_context).getChartSeries(Constants.access_token, dog_slug, mDate, "week", factors, this, 79);
    }

    /**
     * charts_data_types and charts_colors are read as parallel arrays, so the colour at the
     * matching index paints the secondary curve, its bars and the point circles; an unknown type
     * leaves the paints unchanged.
     */
    private void setSecondaryColor(String selectedSecondary){

        String[] array_spinner_primary = getResources().getStringArray(R.array.charts_data_types);
        String[] array_spinner_colors = getResources().getStringArray(R.array.charts_colors);
        for (int i=0; i < array_spinner_primary.length; i++){
            if (selectedSecondary.equals(array_spinner_primary[i])){
                mPaintLine.setColor(Color.parseColor(array_spinner_colors[i]));
                mCirclePaint.setColor(Color.parseColor(array_spinner_colors[i]));
            }
        }
    }

    /**
     * Same lookup as setSecondaryColor, applied to the bar paint of the primary series.
     */
    private void setPrimaryColor(String selectedPrimary){

        String[] array_spinner_primary = getResources().getStringArray(R.array.charts_data_types);
        String[] array_spinner_colors = getResources().getStringArray(R.array.charts_colors);
        for (int i=0; i < array_spinner_primary.length; i++){
            if (selectedPrimary.equals(array_spinner_primary[i]))
                mPaint.setColor(Color.parseColor(array_spinner_colors[i]));
        }
    }
    @Override
    public void onTaskCompleted(int requestID, List result) {
        ServiceResponse response = (ServiceResponse) result.get(0);
        try {
            JSONObject jresponse = (JSONObject) response.get_extras();
            JSONObject chart_series_data = jresponse.getJSONObject("chart_series_data");
            JSONArray seriesArray;
            JSONObject seriesPrimary, seriesSecondary, point;

            if (chart_series_data.has(primaryFactor)) {
                seriesPrimary = chart_series_data.getJSONObject(primaryFactor);
                seriesArray = seriesPrimary.getJSONArray("series_data");

                // The column count follows the primary series length and the gap is recomputed
                // with it.
                BARS_COUNT = seriesArray.length();
                updateGap(width);

                primaryArray = new double[seriesArray.length()];
                normalizePrimaryArray = new double[seriesArray.length()];

                // bubbleArray is sized by the primary series; the secondary loop writes into it by
                // the same index, so it relies on the primary series having been parsed with at
                // least as many points.
                bubbleArray = new ChartView.BubbleObject[seriesArray.length()];

                for (int i = 0; i < seriesArray.length(); i++)
                {
                    point = seriesArray.getJSONObject(i);
                    String d = getDate(point.getString("date"));
                    // Each bubble starts with empty texts; a null value leaves the text empty and
                    // the bar at 0.
                    bubbleArray[i] = new ChartView.BubbleObject(d, "", "");

                    if (!point.isNull("value")) {

                        if (primaryFactor.equals("activity")) {
                            // Activity values are divided by pointScale and truncated, e.g. 12345
                            // with a divider of 10 becomes 1234.
                            primaryArray[i] = (int) (point.getDouble("value") / pointScale);
                        } else if (primaryFactor.equals("distance_in_miles")) {
                            primaryArray[i] =  point.getDouble("value");
                            if (AppSharedPreferences.isDistUnitsKms(getContext())) {
                                // Stored miles are multiplied by 1.60934 when the kilometre
                                // preference is set.
                                primaryArray[i] = primaryArray[i] * 1.60934;
                            }
                        } else if (primaryFactor.equals("weight_in_lbs")) {
                            primaryArray[i] =  point.getDouble("value");
                            if (AppSharedPreferences.isWtUnitsKgs(getContext())) {
                                // Stored pounds are multiplied by 0.453592 when the kilogram
                                // preference is set.
                                primaryArray[i] = primaryArray[i] * 0.453592;
                            }
                        } else {
                            primaryArray[i] = point.getDouble("value");
                        }
                        // The bubble text is the formatted value followed by the unit of the data
                        // type.
                        bubbleArray[i].primaryText = getAvgTextValue(primaryArray[i], primaryFactor) + getBubbleUnit(primaryFactor);
                    } else primaryArray[i] = 0;
                }

                // A missing average shows the "not available" text, with 0 as its integer form.
                if (seriesPrimary.isNull("series_average")) {
                    primaryAvg = Utils.getString(R.string.not_available);
                    primaryAvgInt = 0;
                } else {
                    if (primaryFactor.equals("activity")) {
                        // The average gets the same divider and truncation as the activity points.
                        primaryAvgInt = (int) (seriesPrimary.getDouble("series_average") / pointScale);
                        primaryAvg = getAvgTextValue((int) (seriesPrimary.getDouble("series_average") / pointScale), primaryFactor);
                    } else if (primaryFactor.equals("distance_in_miles")) {
                        double distValue = seriesPrimary.getDouble("series_average");
                        if (AppSharedPreferences.isDistUnitsKms(getContext())) {
                            distValue = distValue * 1.60934;
                        }
                        primaryAvgInt = (int) distValue;
                        primaryAvg = getAvgTextValue(distValue, primaryFactor);
                    } else if (primaryFactor.equals("weight_in_lbs")) {
                        double wgtValue = seriesPrimary.getDouble("series_average");
                        if (AppSharedPreferences.isWtUnitsKgs(getContext())) {
                            wgtValue = wgtValue * 0.453592;
                        }
                        primaryAvgInt = (int) wgtValue;
                        primaryAvg = getAvgTextValue(wgtValue, primaryFactor);
                    } else {
                        primaryAvgInt = (int) seriesPrimary.getDouble("series_average");
                        primaryAvg = getAvgTextValue(seriesPrimary.getDouble("series_average"), primaryFactor);
                    }
                }
            }

            // The secondary series is parsed like the primary, except that "activity_goal" is
            // divided by pointScale as activity is.
            if (chart_series_data.has(secondaryFactor)) {
                seriesSecondary = chart_series_data.getJSONObject(secondaryFactor);
                seriesArray = seriesSecondary.getJSONArray("series_data");

                secondaryArray = new double[seriesArray.length()];
                normalizeSecondaryArray = new double[seriesArray.length()];

                for (int i = 0; i < seriesArray.length(); i++) {
                    point = seriesArray.getJSONObject(i);

                    if (!point.isNull("value")) {

                        if (secondaryFactor.equals("activity") || secondaryFactor.equals("activity_goal")) {
                            secondaryArray[i] = (int) (point.getDouble("value") / pointScale);
                        } else if (secondaryFactor.equals("distance_in_miles")) {
                            secondaryArray[i] = point.getDouble("value");
                            if (AppSharedPreferences.isDistUnitsKms(getContext())) {
                                secondaryArray[i] = secondaryArray[i] * 1.60934;
                            }
                        } else if (secondaryFactor.equals("weight_in_lbs")) {
                            secondaryArray[i] = point.getDouble("value");
                            if (AppSharedPreferences.isWtUnitsKgs(getContext())) {
                                secondaryArray[i] = secondaryArray[i] * 0.453592;
                            }
                        } else {
                            secondaryArray[i] = point.getDouble("value");
                        }

                        bubbleArray[i].secondaryText = getAvgTextValue(secondaryArray[i], secondaryFactor) + getBubbleUnit(secondaryFactor);
                    } else {
                        secondaryArray[i] = 0;
                    }
                }
                // Averages get the same unit conversions as the points; a missing average shows
                // "not available" unless the type is "activity_goal", whose average is not
                // displayed.
                if (!seriesSecondary.isNull("series_average")) {
                    if (secondaryFactor.equals("activity")) {
                        secondaryAvg = (int) (seriesSecondary.getDouble("series_average") / pointScale) + "";
                        secondaryAvg = getAvgTextValue((int) (seriesSecondary.getDouble("series_average") / pointScale), secondaryFactor);
                    } else if (secondaryFactor.equals("distance_in_miles")) {
                        if (AppSharedPreferences.isDistUnitsKms(getContext())) {
                            secondaryAvg = getAvgTextValue(seriesSecondary.getDouble("series_average") * 1.60934, secondaryFactor);
                        } else {
                            secondaryAvg = getAvgTextValue(seriesSecondary.getDouble("series_average"), secondaryFactor);
                        }
                    } else if (secondaryFactor.equals("weight_in_lbs")) {
                        if (AppSharedPreferences.isWtUnitsKgs(getContext())) {
                            secondaryAvg = getAvgTextValue(seriesSecondary.getDouble("series_average") * 0.453592, secondaryFactor);
                        } else {
                            secondaryAvg = getAvgTextValue(seriesSecondary.getDouble("series_average"), secondaryFactor);
                        }
                    } else {
                        secondaryAvg = seriesSecondary.get("series_average") + "";
                        secondaryAvg = getAvgTextValue(seriesSecondary.getDouble("series_average"), secondaryFactor);
                    }
                }
                else if (!secondaryFactor.equals("activity_goal")) secondaryAvg = Utils.getString(R.string.not_available);
            }


            // normalizeData runs inside the try, so its failures are also caught; the raw reply is
            // then kept in json.
            normalizeData();
            json = jresponse.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Redraws even after a parse failure so the view reflects the current state.
        invalidate();

        // The listener gets the averages and the week label; for "activity_goal" the secondary
        // average is passed as null.
        if (listener != null) {
            if (secondaryFactor.equals("activity_goal"))
                listener.onDataLoad(primaryAvg, null, getDate());
            else listener.onDataLoad(primaryAvg, secondaryAvg, getDate());
        }

    }

    @Override
    public void onTaskError(int requestID, ServiceResponse error) {

    }

    /**
     * The maximum starts from the adapter's shared maximum, so every week page is scaled at least
     * to that value; min also starts there and only decreases, so it is the smaller of that
     * maximum and the lowest value.
     */
    public void normalizeData() {
        double max = weekPageAdapter.getPrimaryMax();
        double min = max;

        for (int i = 0; i < primaryArray.length; i++) {
            if (primaryArray[i] > max) max = primaryArray[i];
            if (primaryArray[i] < min) min = primaryArray[i];
        }
        double  max_sec = weekPageAdapter.getSecondaryMax();
        for (int i = 0; i < secondaryArray.length; i++) {
            if (secondaryArray[i] > max_sec) max_sec = secondaryArray[i];
        }

        // For data types with the same range both axes share one maximum, so the two series can be
        // compared bar for bar.
        if (isSameRangePair(primaryFactor, secondaryFactor)){
            max = Math.max(max, max_sec);
            max_sec = Math.max(max, max_sec);
        }

        double t_max = weekPageAdapter.getPrimaryMax();
        primaryMax = max;
        secondaryMax = max_sec;

        if(primaryMax>t_max && t_max!=0){
            hasAnimation = true;
            startTime = 0;
            maxFactor = (float) (primaryMax / t_max);

        }

        double maxValue = max;

        // For weight the divisor is twice the value range, or twice min when all values are equal,
        // raised to the maximum when smaller; e.g. min 40 and max 50 give 20, raised to 50.
        if (primaryFactor.equals("weight_in_lbs")){
            float addValue = min == max ? (float) min : (float) (max - min);
            maxValue = addValue / 5 * 10;
            maxValue = Math.max(maxValue, max);
        }

        // Pixel height is 80% of the view height times value over maximum, e.g. height 500,
        // maximum 10000 and value 5000 give 200 px; a zero maximum gives 0. The loop runs over the
        // primary length, so both normalized arrays must have at least that many entries.
        for (int i = 0; i < primaryArray.length; i++) { // normalize main data values for drawing on canvas
            if (maxValue != 0) {
                normalizePrimaryArray[i]=(height * 0.8 * primaryArray[i]/maxValue);
            } else normalizePrimaryArray[i]= 0;
            if (max_sec != 0) {
                normalizeSecondaryArray[i]=(height * 0.8 * secondaryArray[i]/max_sec);
            } else normalizeSecondaryArray[i]= 0;
        }

        // Activity scale: one line per 1000 points, or per 5000 above 15000; e.g. maximum 12000
        // and height 500 give 12 lines spaced 33.3 px apart, labelled 1 to 12 with the unit.
        if (primaryFactor.equals("activity") || primaryFactor.equals("user_steps")){ // main scaling for activity
            int len  = 0;
            int devider = 1;
            if (max > 15000){
                len = (int)max/5000;
                devider = 5; // multiple (beetween scale steps)
            } else {
                len = (int)max/1000;
                devider = 1;
            }

            String mainScaleName = getUnit(primaryFactor);
            String sceScaleName = getUnit(secondaryFactor);

            // Holds len step lines plus a final zero line at the baseline.
            ChartView.ScaleObject[] kTempScale = new ChartView.ScaleObject[len+1];
            for (int i=0; i<len; i++){
                // next formula means that: "height*0.8" - is height of the chart, "devider" - multiple (beetween scale steps), "i+1" - step number, height * 0.8f /max - step of scaling
                //steps - calculate main scale value step by step
                int steps = i+1;

                double value = height * 0.8f * devider * 1000 * steps / max;

                // The secondary value at the same height, i.e. the step's pixel position read back
                // against the secondary maximum; step and activity values are shown divided by
                // 1000.
                double preVal = value * max_sec / (height * 0.8f);
                steps = (devider * steps);
                String mainScaleText = steps + mainScaleName;
                String secondaryScaleText = (int)preVal +sceScaleName;
                if (secondaryFactor.equals("distance_in_miles")){
                    secondaryScaleText = String.format( "%.1f", preVal) +sceScaleName;
                } else if(secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")){
                    int sceStepVal = (int)preVal / 1000;
                    secondaryScaleText = sceStepVal + sceScaleName;
                }
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(mainScaleText));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryScaleText));

                // In two-bar mode the right-hand labels stay empty.
                if (secondaryFactor.equals("user_steps") && primaryFactor.equals("activity")) {
                    kTempScale[i] = new ChartView.ScaleObject(mainScaleText , value, "");
                } else {
                    kTempScale[i] = new ChartView.ScaleObject(mainScaleText, value, secondaryScaleText);
                }
            }

            String mainScaleText = "0";
            String secondaryScaleText = "0"+sceScaleName;
            // The last entry sits at scaleValue 0, which onDraw places on the baseline.
            kTempScale[len] = new ChartView.ScaleObject(mainScaleText, 0, secondaryScaleText);
            primaryScaleArray = kTempScale;

        } else if (primaryFactor.equals("sleep_score") || primaryFactor.equals("health_index")){ // main scalling sleep
            // Percentage scale: nine lines at 10 to 90 points plus a 0% line; with maximum 100 and
            // height 500 the lines are 40 px apart.
            String mainScaleName = getUnit(primaryFactor);
            String sceScaleName = getUnit(secondaryFactor);

            ChartView.ScaleObject[] kTempScale = new ChartView.ScaleObject[10];
            for (int i=0; i<9; i++){
                // next formula means that: "height*0.8" - is height of the chart, "10" - value of percent - 10 points, "i+1" - step number, height * 0.8f /max - step of scaling
                int steps = i+1;
                double value = ((height * 0.8f * 10 * steps) / max);

                double preVal = value * max_sec / (height * 0.8f);
                steps = 10 * steps;


                String mainScaleText = steps + mainScaleName;

                String secondaryScaleText = (int)preVal +sceScaleName;
                if (secondaryFactor.equals("distance_in_miles")){
                    secondaryScaleText = String.format( "%.1f", preVal) +sceScaleName;
                } else if(secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")){
                    int sceStepVal = (int)preVal / 1000;
                    secondaryScaleText = sceStepVal + sceScaleName;
                }

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(mainScaleText));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryScaleText));

                kTempScale[i] = new ChartView.ScaleObject(mainScaleText, value, secondaryScaleText);
            }

            String mainScaleText = "0%";
            String secondaryScaleText = "0"+sceScaleName;
            kTempScale[9] = new ChartView.ScaleObject(mainScaleText, 0, secondaryScaleText);

            primaryScaleArray = kTempScale;

        } else if (primaryFactor.equals("activity_kcalories")){ // main scalling for activity_kcalories

            // Calorie scale: one line per 100 below 500, otherwise one per 500; e.g. maximum 1200
            // gives lines at 500 and 1000, and maximum 120 gives one at 100.
            int len  = 0;
            int devider = 1;
            if (max >= 500){
                len = (int)max/500;
                devider = 5; // multiple (beetween scale steps)
            } else {
                len = (int)max/100;
                devider = 1;
            }

            String mainScaleName = getUnit(primaryFactor);
            String sceScaleName = getUnit(secondaryFactor);

            ChartView.ScaleObject[] kTempScale = new ChartView.ScaleObject[len+1];
            for (int i=0; i<len; i++){
                // next formula means that: "height*0.8" - is height of the chart, "devider" - multiple (beetween scale steps), "i+1" - step number, height * 0.8f /max - step of scaling
                int steps = i+1;
                double value = height * 0.8f * devider * 100 * steps / max;

                double preVal = value * max_sec / (height * 0.8f);
                steps = devider * 100 * steps;

                String mainScaleText = steps + mainScaleName;
                String secondaryScaleText = (int)preVal +sceScaleName;
                if (secondaryFactor.equals("distance_in_miles")){
                    secondaryScaleText = String.format( "%.1f", preVal) +sceScaleName;
                } else if(secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")){
                    int sceStepVal = (int)preVal / 1000;
                    secondaryScaleText = sceStepVal + sceScaleName;
                }
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(mainScaleText));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryScaleText));
                kTempScale[i] = new ChartView.ScaleObject(mainScaleText, value, secondaryScaleText);
            }

            String mainScaleText = "0";
            String secondaryScaleText = "0"+sceScaleName;
            kTempScale[len] = new ChartView.ScaleObject(mainScaleText, 0, secondaryScaleText);
            primaryScaleArray = kTempScale;

        } else if (primaryFactor.equals("distance_in_miles")){ // main scalling for miles
            // Distance scale: steps of 4 units from 7.5 upward, otherwise half units; e.g. maximum
            // 3.2 gives six lines labelled 0.5 to 3.0.
            int len  = 0;
            double devider = 1.0; // Multiple (beetween scale steps)
            if (max >= 7.5){
                len = (int)max/4;
                devider = 4; // Multiple (beetween scale steps)
            } else {
                double div = 0.5;  // 1/2 of mile
                len = (int)(max/div);
                devider = 0.5;
            }

            String mainScaleName = getUnit(primaryFactor);
            String sceScaleName = getUnit(secondaryFactor);

            ChartView.ScaleObject[] kTempScale = new ChartView.ScaleObject[len + 1];
            for (int i = 0; i < len; i++) {
                // next formula means that: "height*0.8" - is height of the chart, "devider" - multiple (beetween scale steps), "i +1" - step number, height * 0.8f /max - step of scaling
                int steps = i + 1;
                double mainVal = steps * devider;
                // The step's height is its share of the maximum times 80% of the view height.
                double value = mainVal / max * (height * 0.8); // "value" - position of the step on the chart
                double preVal = (value) * max_sec / (height * 0.8f);

                // mainVal is a double, so labels print with a decimal point, such as "0.5" or
                // "4.0".
                String mainScaleText = mainVal + mainScaleName;
                String secondaryScaleText = (int)preVal + sceScaleName;
                if (secondaryFactor.equals("distance_in_miles")){
                    secondaryScaleText = String.format("%.1f", preVal) + sceScaleName;
                } else if(secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")){
                    int sceStepVal = (int)preVal / 1000;
                    secondaryScaleText = sceStepVal + sceScaleName;
                }

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(mainScaleText));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryScaleText));

                kTempScale[i] = new ChartView.ScaleObject(mainScaleText, value, secondaryScaleText);
            }

            String mainScaleText = "0.0";
            String secondaryScaleText = "0"+sceScaleName;
            kTempScale[len] = new ChartView.ScaleObject(mainScaleText, 0, secondaryScaleText);
            primaryScaleArray = kTempScale;

        } else if(primaryFactor.equals("weight_in_lbs")){ // main scalling for wight

            // Weight scale: nine lines evenly spaced from the baseline (i = 0) up to 80% of the
            // height, each labelled i eighths of the bar divisor maxValue, so the baseline reads 0;
            // this scale has no separate zero entry.
            String mainScaleName = getUnit(primaryFactor);
            String sceScaleName = getUnit(secondaryFactor);

            ChartView.ScaleObject[] kTempScale = new ChartView.ScaleObject[9];
            for (int i=0; i<9; i++){
                // next formula means that: "height*0.8" - is height of the chart, "len" - 8 steps - one step is a * 0.8f /len
                double len = 1;
                double value = i * len / 8 * (height * 0.8);
                double mainVal = maxValue * i / 8;

                double preVal = value * max_sec / (height * 0.8f);


                String mainScaleText = String.format("%.1f", mainVal) + mainScaleName;
                String secondaryScaleText = (int)preVal +sceScaleName;
                if (secondaryFactor.equals("distance_in_miles")){
                    secondaryScaleText = String.format( "%.1f", preVal) +sceScaleName;
                } else if(secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")){
                    int sceStepVal = (int)preVal / 1000;
                    secondaryScaleText = sceStepVal + sceScaleName;
                }

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(String.format("%.1f", mainVal) + mainScaleName));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryScaleText));

                kTempScale[i] = new ChartView.ScaleObject(String.format("%.1f", mainVal) + mainScaleName, value, secondaryScaleText);
            }

            primaryScaleArray = kTempScale;

        }

        else if(primaryFactor.equals("active_hours") || primaryFactor.equals("rest_hours")){ // main scaling - "active hours", "rest hours"
            // Hour scale: one line every 2 hours; e.g. maximum 9 gives lines at 2, 4, 6 and 8.
            int len  = (int) max/2;
            int devider = 1;

            String mainScaleName = getUnit(primaryFactor);
            String sceScaleName = getUnit(secondaryFactor);

            ChartView.ScaleObject[] kTempScale = new ChartView.ScaleObject[len+1];
            for (int i=0; i<len; i++){
                // next formula means that: "height*0.8" - is height of the chart, "devider" - multiple (beetween scale steps), "i+1" - step number, height * 0.8f /max - step of scaling
                int steps = ((i+1)*devider)*2;
                double value = height * 0.8f * steps / max;

                double preVal = value * max_sec / (height * 0.8f);

                String mainScaleText = steps + mainScaleName;

                String secondaryScaleText = (int)preVal +sceScaleName;
                if (secondaryFactor.equals("distance_in_miles")){
                    secondaryScaleText = String.format( "%.1f", preVal) +sceScaleName;
                } else if(secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")){
                    int sceStepVal = (int)preVal / 1000;
                    secondaryScaleText = sceStepVal + sceScaleName;
                }

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(mainScaleText));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryScaleText));

                kTempScale[i] = new ChartView.ScaleObject(mainScaleText, value, secondaryScaleText);
            }

            String mainScaleText = "0";
            String secondaryScaleText = "0"+sceScaleName;
            kTempScale[len] = new ChartView.ScaleObject(mainScaleText, 0, secondaryScaleText);

            primaryScaleArray = kTempScale;

        }
        else if(primaryFactor.equals("play_minutes")){ // main scaling for "play minutes"

            // Minute scale: one line every 30 minutes from a maximum of 150, otherwise every 10;
            // e.g. maximum 95 gives lines at 10 to 90.
            int len  = 0;
            int devider = 1;
            if (max >= 150){
                len = (int)max/30;
                devider = 30;
            } else {
                len = (int)max/10;
                devider = 10;
            }

            String mainScaleName = getUnit(primaryFactor);
            String sceScaleName = getUnit(secondaryFactor);

            ChartView.ScaleObject[] kTempScale = new ChartView.ScaleObject[len+1];
            for (int i=0; i<len; i++){
                // next formula means that: "height*0.8" - is height of the chart, "devider" - multiple (beetween scale steps), "i+1" - step number, height * 0.8f /max - step of scaling

                int steps = (i+1)*devider;
                double value = height * 0.8f * steps / max;

                double preVal = value * max_sec / (height * 0.8f);

                String mainScaleText = steps + mainScaleName;

                String secondaryScaleText = (int)preVal +sceScaleName;
                if (secondaryFactor.equals("distance_in_miles")){
                    secondaryScaleText = String.format( "%.1f", preVal) +sceScaleName;
                } else if(secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")){
                    int sceStepVal = (int)preVal / 1000;
                    secondaryScaleText = sceStepVal + sceScaleName;
                }

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(mainScaleText));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryScaleText));

                kTempScale[i] = new ChartView.ScaleObject(mainScaleText, value, secondaryScaleText);
            }

            String mainScaleText = "0";
            String secondaryScaleText = "0"+sceScaleName;
            kTempScale[len] = new ChartView.ScaleObject(mainScaleText, 0, secondaryScaleText);

            primaryScaleArray = kTempScale;

        }
        // If an earlier animation has finished, startTime is moved to now, so the next onDraw runs
        // the scale easing again from its start.
        long current = System.currentTimeMillis();
        long frame = current - startTime;
        if (startTime>0 && frame>ANIMATION_INTERVAL){
            startTime = current;
        }

    }

    @Override
    public String getDate() {
        // The header covers the six days before the week's end day, which depends on the
        // start-of-week preference; start day 3 and end day 9 give "<month>,3 - 9", using only the
        // start day's month.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        boolean startMonday = AppSharedPreferences.getStartOfWeek(getContext()).equalsIgnoreCase("monday");
        String newDate = Utils.getEndDayOfWeek(date, sdf, startMonday);
        String newDate2 = Utils.getNextDate(newDate, -6, sdf);
        Calendar cal = Calendar.getInstance();

        try {
            cal.setTime(sdf.parse(newDate2));
            String date1_str = Utils.getMonth(cal.get(Calendar.MONTH));
            int date1 = cal.get(Calendar.DATE);

            cal.setTime(sdf.parse(newDate));
            return date1_str + "," + date1 + " - " + cal.get(Calendar.DATE);

        } catch (Exception e) {
            e.printStackTrace();
            // An unparsable date falls back to the stored date string.
            return date;
        }

    }


    /**
     * Labels one data point: the "today" or "yesterday" text when it matches the device's current
     * or previous day, otherwise the weekday, the month with only its first letter capitalised,
     * and the day of month.
     */
    public String getDate(String s) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();

        try {
            Date today = cal.getTime();
            // The calendar is stepped back a day only to format yesterday; setTime below replaces
            // it before the point's date is read.
            cal.add(Calendar.DAY_OF_YEAR, -1);
            Date yesterday = cal.getTime();
            String todayStr = sdf.format(today);
            String yesterdayStr = sdf.format(yesterday);

            if (todayStr.equals(s)){
                return Utils.getString(R.string.today);
            } else if (yesterdayStr.equals(s)){
                return Utils.getString(R.string.yesterday);
            }

            cal.setTime(sdf.parse(s));
            String date1_str = Utils.getMonth((cal.get(Calendar.MONTH)));
            date1_str = date1_str.substring(0, 1).toUpperCase() + date1_str.substring(1).toLowerCase();
            int date1 = cal.get(Calendar.DATE);
            String weekOfDay = Utils.getWeekStr(cal.get(Calendar.DAY_OF_WEEK));
            return weekOfDay + ", " + date1_str + " " + date1;

        } catch (Exception e) {
            e.printStackTrace();
            // On a parse failure this returns the view's week date, not the point's string.
            return date;
        }

    }

    @Override
    public String getPrimaryText() {
        return primaryAvg;
    }

    @Override
    public String getSecondaryText() {
        return secondaryAvg;
    }

    /**
     *
     * @param day values from 0 to 6 - from Monday to Sunday
     */
    protected String getDay(int day){
        // When the week does not start on Monday, the column index is shifted back with
        // wrap-around, so column 0 shows Sunday and column 1 shows Monday.
        if (!AppSharedPreferences.getStartOfWeek(getContext()).equals("monday")){
            day -=1;
            day = (day + 7) % 7;
        }
        switch (day){
            case 0:return _context.getString(R.string.week_monday);
            case 1:return _context.getString(R.string.week_tuesday);
            case 2:return _context.getString(R.string.week_wednesday);
            case 3:return _context.getString(R.string.week_thursday);
            case 4:return _context.getString(R.string.week_friday);
            case 5:return _context.getString(R.string.week_saturday);
            case 6:return _context.getString(R.string.week_sunday);
            // Any index outside 0 to 6 shows Monday.
            default:return _context.getString(R.string.week_monday);
        }
    }

    @Override
    public void refreshUI() {
        // Only rescales and redraws once data has been loaded, e.g. after the shared maxima
        // change.
        if (primaryArray != null){
            normalizeData();
            invalidate();
        }
    }

}
