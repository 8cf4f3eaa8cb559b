/*
 * Renders a three-month chart in which each series entry becomes a rounded bar for the primary
 * factor, the secondary factor is drawn as a smoothed line with dots, and horizontal scale lines
 * carry labels for both factors. getData stores the factors and the QuarterPageAdapter, then
 * requests the "three_months" series with this view as the callback. onTaskCompleted parses the
 * JSON into raw arrays, bubble texts and month labels, then calls normalizeData to turn them into
 * pixel heights and scale entries. invalidate then triggers onDraw. Pixel results depend on width
 * and height from onSizeChanged, and normalizeData also seeds its maxima from the adapter, so both
 * must be in place before data arrives.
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
import tordevik.com.android.adapters.QuarterPageAdapter;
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
 * Lays out bars in gap units, three units per bar and one unit of space between bars, starting at
 * startGap; drawing, hit testing and label placement all share that layout.
 */
public class QuarterlyChartView extends ChartView {

    /**
     * Bar count used for gap sizing until data arrives; onTaskCompleted replaces it with the
     * primary series length and recomputes gap.
     */
    private int BARS_COUNT = 30;

    protected QuarterPageAdapter quarterPageAdapter;
    /**
     * Month markers, each naming a month and the bar index it sits under. They are filled in parse
     * order, and onDraw reads only the first three slots.
     */
    protected Label[] labels = new Label[4];

    public QuarterlyChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Scales 12 by the screen density, e.g. 24 px at density 2.
        mTextPaint.setTextSize(12f * context.getResources().getDisplayMetrics().density);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;

        // Leaves an 8% margin at each end; e.g. a width of 1000 gives 80 px on both sides.
        startGap = w * 0.08f;
        endGap = w * 0.08f;

        // Rescales the original bubble bitmap to 20% of the view width and 11% of its height on
        // every size change.
        scaleBubble(w, h);

        // Must follow the margin assignments, since gap is computed from startGap and endGap.
        updateGap(w);
    }

    /**
     * With n bars there are 3n bar units plus n - 1 spacing units, so the inner width is divided
     * by 4n - 1. Example: width 1000, margins 80 and 30 bars give 840 / 119 ≈ 7.06 px per unit.
     */
    private void updateGap(int w) {
        gap = (w - startGap - endGap) / (BARS_COUNT * 3 + BARS_COUNT - 1);
    }

    @Override
    protected  void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Milliseconds since the animation start. When startTime is 0 this equals the full current
        // time, so the scale is drawn at rest and no redraw is queued.
        long frame = System.currentTimeMillis() - startTime;


        if (height == 0 || width == 0)
            return;

        if (normalizePrimaryArray == null || normalizeSecondaryArray == null)
            return;

        if (primaryScaleArray == null) {
            return;
        }

        // With activity_goal as the secondary factor, nothing beyond what super.onDraw draws is
        // shown.
        if (secondaryFactor.equals("activity_goal"))
            return;

        // draw the bars
        for (int i = 0; i < normalizePrimaryArray.length; i++) {
            // Bar i covers units 4i to 4i + 3 from startGap and rises from a baseline at 95% of
            // the height by its normalized pixel height.
            canvas.drawRoundRect(startGap + i * 4 * gap,
                    height * 0.95f - (float) normalizePrimaryArray[i],
                    startGap + i * 4 * gap + 3 * gap,
                    height * 0.95f,
                    10,
                    10,
                    mPaint
            );
        }

        // draw the curve
        mPath.reset();

        //Points for the secondary bubble
        ArrayList<PointF> points = new ArrayList();

        // drawSmoothCurve receives the start index and returns the index to continue from, adding
        // dot positions to points. The loop ends only because that returned index grows past the
        // array length. Each segment is stroked and cleared before the next one is built.
        for (int i = 0; i < normalizeSecondaryArray.length; ) {
            i = drawSmoothCurve(i, mPath, points);
            canvas.drawPath(mPath, mPaintLine);
            mPath.reset();
        }

        // draw circles at points on the line
        mTempPath.reset();
        for (int j = 0; j < points.size(); j++) {
            mTempPath.addCircle(points.get(j).x, points.get(j).y, circleRadius, Path.Direction.CCW);
        }
        // All dots are collected into one path so they are drawn in a single call.
        canvas.drawPath(mTempPath, mCirclePaint);

        // draw the primary scale
        float scaleTextHeight = mScalePaint.descent() - mScalePaint.ascent();

        // Each scale entry draws a primary label on the left, a secondary label on the right and a
        // line between them.
        for (int j = 0; j < primaryScaleArray.length; j++) {
            float secondaryTextWidth = mScalePaint.measureText(primaryScaleArray[j].secondaryUnit);
            float secondaryH = width - secondaryTextWidth - gap * .5f;
            // Right-aligns the primary label so that every label ends half a gap past the widest
            // label measured in normalizeData.
            float primaryW = primaryScaleTextWidth - mScalePaint.measureText(primaryScaleArray[j].scaleUnit) + gap * .5f;

            if (frame < ANIMATION_INTERVAL) {
                float animatorValue = (float) primaryScaleArray[j].scaleValue;
                // Slides the line from scaleValue × maxFactor above the baseline at frame 0 to
                // scaleValue above it at ANIMATION_INTERVAL. Example: scaleValue 100 and maxFactor
                // 1.5 start 150 px up, reach 125 px halfway and end at 100 px.
                float endY = height * 0.95f - animatorValue * maxFactor + (maxFactor - 1f) * animatorValue / ANIMATION_INTERVAL * (int) frame;

                // Adding a quarter of the text height lowers the baseline so the label sits
                // roughly centred on its line.
                canvas.drawText(primaryScaleArray[j].scaleUnit, primaryW, endY + scaleTextHeight / 4, mScalePaint);
                canvas.drawText(primaryScaleArray[j].secondaryUnit, secondaryH, endY + scaleTextHeight / 4, mScalePaint);
                // The line starts after the widest primary label, but never closer to the edge
                // than one gap, and stops before the widest secondary label.
                canvas.drawLine(Math.max(gap, primaryScaleTextWidth + gap * .5f),
                        endY,
                        width - secondaryScaleTextWidth - gap * .5f,
                        endY, mScalePaint);
            } else {
                // Resting position: exactly scaleValue pixels above the baseline, using the same
                // label and line geometry as the animated branch.
                canvas.drawText(primaryScaleArray[j].scaleUnit, primaryW, height * 0.95f - (float) primaryScaleArray[j].scaleValue + scaleTextHeight / 4, mScalePaint);
                canvas.drawText(primaryScaleArray[j].secondaryUnit, secondaryH, height * 0.95f - (float) primaryScaleArray[j].scaleValue + scaleTextHeight / 4, mScalePaint);
                canvas.drawLine(Math.max(gap, primaryScaleTextWidth + gap * .5f),
                        height * 0.95f - (float) primaryScaleArray[j].scaleValue,
                        width - secondaryScaleTextWidth - gap * .5f,
                        height * 0.95f - (float) primaryScaleArray[j].scaleValue, mScalePaint);
            }
        }

        // draw dashes indicating months
        for (int j=0; j < 3; j++) {
            // Only indices 0 to 2 are drawn, so a fourth recorded month never appears.
            Label label = labels[j];

            if (label != null) {
                float dateWidth = mTextPaint.measureText(""+label.month);
                float textHeight = mTextPaint.descent() - mTextPaint.ascent();
                // Horizontal centre of the labelled bar: its start plus 1.5 gap units.
                float daysW = startGap + label.bar_position * 4 * gap + 3 * gap/2;

                // A small dot sits one text height above the bottom edge, and the month text is
                // centred on the same x just below it.
                canvas.drawCircle(daysW, getHeight() - textHeight, 3, mTextPaint);
                canvas.drawText(""+label.month, daysW - dateWidth/2, getHeight() - textHeight/4, mTextPaint);
            }
        }

        // draw the info bubble
        if (isTouchEnabled && normalizePrimaryArray != null && normalizeSecondaryArray != null) {
            // getBarIndex converts x into a bar index; the range check below drops positions
            // outside the parsed bars.
            int selectedBarIndex = getBarIndex(x);
            if (  selectedBarIndex >= 0 && selectedBarIndex < bubbleArray.length) {
                // Centres the bubble bitmap on the selected bar's centre line.
                float bubbleW = startGap + selectedBarIndex * 4 * gap + 3 * gap/2 - bubble.getWidth()/2;

                BubbleObject bubbleObject = bubbleArray[selectedBarIndex];
                // The bubble's top edge is fixed at 5% of the height for every bar.
                float bubbleH = height * 0.05f;

                canvas.drawBitmap(bubble,
                        bubbleW,
                        bubbleH,
                        mWhitePaint);

                // Both values are y coordinates, so the larger one is the lower of the bar top and
                // the curve point. The connector runs from there up to the bubble's bottom edge.
                float barY = Math.max(height * 0.95f - (float) normalizeSecondaryArray[selectedBarIndex], height * 0.95f - (float) normalizePrimaryArray[selectedBarIndex]);
                if(barY != 0) {
                    canvas.drawLine(bubbleW + bubble.getWidth()/2,
                            barY,
                            bubbleW + bubble.getWidth()/2,
                            bubbleH + bubble.getHeight(),
                            mBubbleLinePaint);
                }

                // Widths are measured so each of the three text lines can be centred inside the
                // bubble.
                float dateWidth = mBubblePaintLite.measureText(bubbleObject.date);
                float primaryTextWidth = mBubblePaint.measureText("" + bubbleObject.primaryText);
                float secondaryTextWidth = mBubblePaint.measureText("" + bubbleObject.secondaryText);

                // The date, primary and secondary lines are placed 1.25, 2.25 and 3.25 text
                // heights below the bubble top.
                canvas.drawText(bubbleObject.date,
                        bubbleW + ((float) bubble.getWidth() - dateWidth)/2f,
                        bubbleH + (mBubblePaintLite.descent() - mBubblePaintLite.ascent()) * 1.25f,
                        mBubblePaintLite);

                if (bubbleObject.primaryText != null) {
                    canvas.drawText(bubbleObject.primaryText,
                            bubbleW + ((float) bubble.getWidth() - primaryTextWidth)/2f,
                            bubbleH + (mBubblePaint.descent() - mBubblePaint.ascent()) * 2.25f,
                            mBubblePaint);
                }

                if (bubbleObject.secondaryText != null) {
                    canvas.drawText(bubbleObject.secondaryText,
                            bubbleW +((float) bubble.getWidth() - secondaryTextWidth)/2f,
                            bubbleH + (mBubblePaint.descent() - mBubblePaint.ascent()) * 3.25f,
                            mBubblePaint);
                }
            }
        }

        // Keeps redrawing while inside the animation window, but only once an animation start time
        // has been set.
        if (frame < ANIMATION_INTERVAL && startTime > 0) {

            Log.d("QuarterlyChartView"," frame -->"+frame);
            // Each queued frame comes 1000 / FPS ms later, e.g. about 33 ms at 30 FPS.
            postInvalidateDelayed(1000 / FPS);
        }
    }

    /**
     * Divides the offset from startGap into gap units, then into groups of four units per bar; the
     * spacing unit after a bar maps to that bar. Example: startGap 30, gap 3, x 75 gives unit 15
     * and bar 3. Java truncates toward zero, so x up to four gaps left of startGap still yields
     * bar 0.
     */
    protected int getBarIndex(float x) {
        int barIndex =  (int) ((x - startGap) / gap);
        if (barIndex % 3 == 0)
            return barIndex / 4;
        else
            return barIndex / 4;
    }

    /**
     * Must be called before data can be shown. factors needs at least two entries: index 0 is the
     * bar factor and index 1 is the line factor.
     */
    public void getData(String slug, String date, String[] factors, float pointScale, QuarterPageAdapter quarterPageAdapter) {
        this.date = date;
        this.pointScale = pointScale;
        this.quarterPageAdapter = quarterPageAdapter;

        this.primaryFactor = factors[0];
        this.secondaryFactor = factors[1];

        // Colours are set before the request so they are ready when the first draw with data
        // happens.
        setPrimaryColor(primaryFactor);
        setSecondaryColor(secondaryFactor);

        // The result comes back through onTaskCompleted under tag 79, with this view as the
        // callback.
        Api.get(_context).getChartSeries(Constants.access_token, slug, date, "three_months", factors, this, 79);
    }

    /**
     * Finds factor in the charts_data_types array and applies the colour at the same index of
     * charts_colors to both the line and the dots. An unknown factor leaves the previous colours
     * unchanged.
     */
    private void setSecondaryColor(String factor) {
        String[] keys = getResources().getStringArray(R.array.charts_data_types);
        String[] colors = getResources().getStringArray(R.array.charts_colors);

        for (int i = 0; i < keys.length; i++) {
            if (factor.equals(keys[i])) {
                mPaintLine.setColor(Color.parseColor(colors[i]));
                mCirclePaint.setColor(Color.parseColor(colors[i]));
            }
        }
    }

    /**
     * Same lookup as setSecondaryColor, but it colours the bar paint.
     */
    private void setPrimaryColor(String factor) {
        String[] keys = getResources().getStringArray(R.array.charts_data_types);
        String[] colors = getResources().getStringArray(R.array.charts_colors);

        for (int i = 0; i < keys.length; i++) {
            if (factor.equals(keys[i])) {
                mPaint.setColor(Color.parseColor(colors[i]));
            }
        }
    }

    @Override
    public void onTaskCompleted(int tag, List result) {
        // The first list element is expected to be the ServiceResponse whose extras hold the JSON
        // body.
        ServiceResponse response = (ServiceResponse) result.get(0);

        try {
            JSONObject extras = (JSONObject) response.get_extras();
            // Expects chart_series_data keyed by factor name, each entry holding a series_data
            // array and a series_average.
            JSONObject seriesObject = extras.getJSONObject("chart_series_data");

            if (seriesObject.has(primaryFactor)) {
                JSONObject primaryObject = seriesObject.getJSONObject(primaryFactor);
                JSONArray dataJsonArray = primaryObject.getJSONArray("series_data");
                // The bar count follows the primary series length. The recomputed gap uses the
                // current width, so onSizeChanged should already have run.
                BARS_COUNT = dataJsonArray.length();
                updateGap(width);
                primaryArray = new double[dataJsonArray.length()];
                normalizePrimaryArray = new double[dataJsonArray.length()];

                bubbleArray = new BubbleObject[dataJsonArray.length()];

                // Next free slot in labels; labels has four slots, so at most four entries can
                // start a month.
                int monthsCount = 0;


                for (int i = 0; i < dataJsonArray.length(); i++) {
                    JSONObject object = dataJsonArray.getJSONObject(i);
                    if (!object.isNull("value")) {

                        String fullDate = object.getString("date");

                        // The bubble date is the seven-day range that starts at this entry's date.
                        bubbleArray[i] = new BubbleObject(getDate(fullDate), "", "");

                        String month =  getMonth(fullDate);

                        // getMonth returns a name only for entries that start or cross into a
                        // month, so only those bars get a marker.
                        if (month != null) {
                            labels[monthsCount] = new Label(month, i);
                            monthsCount++;
                        }

                        if (primaryFactor.equals("activity")) {
                            // Activity is divided by pointScale and truncated to a whole number;
                            // e.g. 2500 with pointScale 0.5 becomes 5000.
                            primaryArray[i] = (int) (object.getDouble("value") / pointScale);
                        } else if (primaryFactor.equals("distance_in_miles")) {
                            primaryArray[i] = object.getDouble("value");
                            if(AppSharedPreferences.isDistUnitsKms(getContext())) {
                                // Converts miles to kilometres when the user prefers kilometres,
                                // e.g. 3 becomes about 4.83.
                                primaryArray[i] *= 1.60934;
                            }
                        } else if (primaryFactor.equals("weight_in_lbs")) {
                            primaryArray[i] = object.getDouble("value");
                            if(AppSharedPreferences.isWtUnitsKgs(getContext())) {
                                // Converts pounds to kilograms when the user prefers kilograms,
                                // e.g. 50 becomes about 22.68.
                                primaryArray[i] *= 0.453592;
                            }
                        } else {
                            primaryArray[i] = object.getDouble("value");
                        }

                        // The bubble shows the converted value with the factor's unit.
                        bubbleArray[i].primaryText = getAvgTextValue(primaryArray[i], primaryFactor) + getBubbleUnit(primaryFactor);

                    } else {
                        String fullDate = object.getString("date");

                        String month =  getMonth(fullDate);

                        if (month != null) {
                            labels[monthsCount] = new Label(month, i);
                            monthsCount++;
                        }

                        // Entries without a value still get a month marker and a date bubble, but
                        // their bar has zero height.
                        primaryArray[i] = 0;
                        bubbleArray[i] = new BubbleObject(getDate(fullDate), "", "");
                    }
                }

                // A missing average shows the not-available string instead of a number.
                if (primaryObject.isNull("series_average")) {
                    primaryAvg = Utils.getString(R.string.not_available);
                } else {
                    if (primaryFactor.equals("activity")) {
                        // The activity average gets the same pointScale division and truncation as
                        // the bars.
                        primaryAvgInt = (int) (primaryObject.getDouble("series_average") / pointScale);

                        primaryAvg = getAvgTextValue(primaryAvgInt, primaryFactor);
                    } else if (primaryFactor.equals("distance_in_miles")) {
                        double treatedDist = primaryObject.getDouble("series_average");
                        if(AppSharedPreferences.isDistUnitsKms(getContext())) {
                            treatedDist *= 1.60934;
                        }
                        // primaryAvgInt is truncated, while the text is built from the unrounded
                        // converted value.
                        primaryAvgInt = (int) (treatedDist);
                        primaryAvg = getAvgTextValue(treatedDist, primaryFactor);
                    } else if (primaryFactor.equals("weight_in_lbs")) {
                        double treatedWt = primaryObject.getDouble("series_average");
                        if(AppSharedPreferences.isWtUnitsKgs(getContext())) {
                            treatedWt *= 0.453592;
                        }
                        primaryAvgInt = (int) (treatedWt);
                        primaryAvg = getAvgTextValue(treatedWt, primaryFactor);
                    } else {
                        primaryAvgInt = (int) (primaryObject.getDouble("series_average"));
                        primaryAvg = getAvgTextValue(primaryObject.getDouble("series_average"), primaryFactor);
                    }
                }
            }

            if (seriesObject.has(secondaryFactor)) {
                JSONObject secondaryObject = seriesObject.getJSONObject(secondaryFactor);
                JSONArray dataJsonArray = secondaryObject.getJSONArray("series_data");
                // Only the raw array is filled here; normalizeData fills normalizeSecondaryArray.
                secondaryArray = new double[dataJsonArray.length()];
                normalizeSecondaryArray = new double[dataJsonArray.length()];

                for (int i = 0; i < dataJsonArray.length(); i++) {
                    JSONObject object = dataJsonArray.getJSONObject(i);
                    if (!object.isNull("value")) {
                        // Activity and activity_goal values are scaled by pointScale like the
                        // primary activity bars.
                        if (secondaryFactor.equals("activity") || secondaryFactor.equals("activity_goal")) {
                            secondaryArray[i] = (int) (object.getDouble("value") / pointScale);
                        } else if (secondaryFactor.equals("distance_in_miles")) {
                            secondaryArray[i] = object.getDouble("value");
                            if(AppSharedPreferences.isDistUnitsKms(getContext())) {
                                secondaryArray[i] *= 1.60934;
                            }
                        } else if (secondaryFactor.equals("weight_in_lbs")) {
                            secondaryArray[i] = object.getDouble("value");
                            if(AppSharedPreferences.isWtUnitsKgs(getContext())) {
                                secondaryArray[i] *= 0.453592;
                            }
                        } else {
                            secondaryArray[i] = object.getDouble("value");
                        }
                        // Writes into the bubble of the same index, so this relies on the primary
                        // series having been parsed with at least as many entries.
                        bubbleArray[i].secondaryText = getAvgTextValue(secondaryArray[i], secondaryFactor) + getBubbleUnit(secondaryFactor);
                    } else {
                        // A missing secondary value becomes 0, which puts its curve point on the
                        // baseline.
                        secondaryArray[i] = 0;
                    }
                }

                if (secondaryObject.isNull("series_average")) {
                    // For activity_goal, secondaryAvg keeps whatever value it already had.
                    if (!secondaryFactor.equals("activity_goal")) {
                        secondaryAvg = Utils.getString(R.string.not_available);
                    }
                } else {
                    if (secondaryFactor.equals("activity")) {
                        secondaryAvg = (int) (secondaryObject.getDouble("series_average") / pointScale) + "";
                        secondaryAvg = getAvgTextValue((int) (secondaryObject.getDouble("series_average") / pointScale), secondaryFactor);
                    } else if (secondaryFactor.equals("activity_goal")) {
                    } else if (secondaryFactor.equals("distance_in_miles")) {
                        // The conversion is applied only to the text, since secondaryAvg has no
                        // numeric copy here.
                        if(AppSharedPreferences.isDistUnitsKms(getContext())) {
                            secondaryAvg = getAvgTextValue(secondaryObject.getDouble("series_average") * 1.60934, secondaryFactor);
                        }
                        else {
                            secondaryAvg = getAvgTextValue(secondaryObject.getDouble("series_average"), secondaryFactor);
                        }
                    } else if (secondaryFactor.equals("weight_in_lbs")) {
                        if(AppSharedPreferences.isWtUnitsKgs(getContext())) {
                            secondaryAvg = getAvgTextValue(secondaryObject.getDouble("series_average") * 0.453592, secondaryFactor);
                        }
                        else {
                            secondaryAvg = getAvgTextValue(secondaryObject.getDouble("series_average"), secondaryFactor);
                        }
                    } else {
                        secondaryAvg = secondaryObject.get("series_average") + "";
                        secondaryAvg = getAvgTextValue(secondaryObject.getDouble("series_average"), secondaryFactor);

                    }
                }
            }

            // Runs only after both series are parsed, because the maxima and the scale depend on
            // both arrays.
            normalizeData();

            json = extras.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These steps run even after a failure in the try block, so the view redraws and the
        // listener gets whatever values were set before the failure.
        invalidate();

        if (listener != null) {
            // Passes both average texts and the period header built by getDate().
            listener.onDataLoad(primaryAvg, secondaryAvg, getDate());
        }
    }

    /**
     * Returns the short name of the month this entry should mark, or null. If the entry and the
     * date Utils.getNextDate gives for offset 6 fall in different months, the later month is
     * named. Otherwise the entry's own month is named only when it falls on day 01. Example: a
     * week starting on day 28 of a 30-day month is labelled with the following month.
     */
    private String getMonth(String date) {
        String nextDate = Utils.getNextDate(date, 6, new SimpleDateFormat("yyyy-MM-dd"));
        if (!date.split("-")[1].equals(nextDate.split("-")[1])) {
            // Subtracts 1 to convert the one-based month field to the zero-based index that
            // getMonthSmall is also given from Calendar in getDate(String).
            return Utils.getMonthSmall((Integer.parseInt(nextDate.split("-")[1]) - 1));
        } else if (date.split("-")[2].equals("01")) {
            return Utils.getMonthSmall((Integer.parseInt(date.split("-")[1]) - 1));
        }

        return null;
    }

    /**
     * Turns the raw arrays into pixel heights and builds the scale entries. It needs primaryArray,
     * secondaryArray and both normalized arrays allocated, with the normalized arrays at least as
     * long as primaryArray.
     */
    public void normalizeData() {
        double primaryMax = quarterPageAdapter.getPrimaryMax();
        // primaryMin is seeded with the adapter's primary maximum, so it ends as the smaller of
        // that value and the smallest series value.
        double primaryMin = quarterPageAdapter.getPrimaryMax();

        for (int i = 0; i < primaryArray.length; i++) {
            if (primaryArray[i] > primaryMax)
                primaryMax = primaryArray[i];

            if (primaryArray[i] < primaryMin)
                primaryMin = primaryArray[i];
        }

        double secondaryMax = quarterPageAdapter.getSecondaryMax();
        for (int i = 0; i < secondaryArray.length; i++) {
            if (secondaryArray[i] > secondaryMax)
                secondaryMax = secondaryArray[i];
        }

        // When isSameRangePair reports that the two factors share a range, both maxima become the
        // larger one, so bars and curve use one vertical scale.
        if (isSameRangePair(primaryFactor, secondaryFactor)) {
            primaryMax = Math.max(primaryMax, secondaryMax);
            secondaryMax = Math.max(primaryMax, secondaryMax);
        }

        double quarterlyProjectedPrimaryMax = quarterPageAdapter.getPrimaryMax();

        this.primaryMax = primaryMax;
        this.secondaryMax = secondaryMax;

        // If this quarter's maximum exceeds the adapter's projected maximum, and that maximum is
        // not 0, the animation is armed with startTime reset to 0.
        if (this.primaryMax > quarterlyProjectedPrimaryMax && quarterlyProjectedPrimaryMax != 0) {
            hasAnimation = true;
            startTime = 0;
            // The ratio the scale animation starts from; e.g. 15000 against 10000 gives 1.5.
            maxFactor = (float)(primaryMax / quarterlyProjectedPrimaryMax);
        }

        // weight bars are scaled against the value range instead of the maximum, or the maximum if larger
        double primaryDivisor = primaryMax;
        if (primaryFactor.equals("weight_in_lbs")) {
            if (primaryMin == primaryMax) {
                // Equal minimum and maximum fall back to a fifth of the value, e.g. 50 gives 10
                // and then 100 after the ×10 below.
                primaryDivisor = primaryMin / 5f;
            } else {
                primaryDivisor = (primaryMax - primaryMin) / 5f;
            }

            // Example: minimum 40 and maximum 50 give (10 / 5) × 10 = 20, raised to the maximum 50.
            primaryDivisor *= 10;
            primaryDivisor = Math.max(primaryDivisor, primaryMax);
        }

        for (int i = 0; i < primaryArray.length; i++) {
            // Scaling by 0.8 of the height puts the maximum 80% of the height above the 95%
            // baseline; e.g. height 500 and a value equal to the maximum give 400 px. A maximum of
            // 0 forces flat bars instead of dividing by zero.
            if (primaryMax != 0)
                normalizePrimaryArray[i] = height * 0.8 * primaryArray[i] / primaryDivisor;
            else
                normalizePrimaryArray[i] = 0;

            // The secondary curve always scales against its own maximum, including for weight.
            if (secondaryMax != 0)
                normalizeSecondaryArray[i] = height * 0.8 * (secondaryArray[i])/ (secondaryMax);
            else
                normalizeSecondaryArray[i] = 0;
        }

        // Unit suffixes for the left and right scale labels.
        String primaryUnit = getUnit(primaryFactor);
        String secondaryUnit = getUnit(secondaryFactor);

        boolean isActivity = primaryFactor.equals("activity");

        // Steps scale lines every 1000, or every 5000 above 15000. Example: maximum 12000 gives 12
        // lines labelled 1 to 12 plus a zero line.
        if(isActivity || primaryFactor.equals("user_steps") ) {
            int maxSteps = (int) primaryMax;
            int stepIncrement;
            if (primaryMax > 15000) {
                stepIncrement = 5;
                maxSteps = maxSteps / (1000 * stepIncrement);
            } else {
                stepIncrement = 1;
                maxSteps = maxSteps / (1000 * stepIncrement);
            }

            primaryScaleArray = new ScaleObject[maxSteps + 1];

            for (int i = 0; i < maxSteps; i++) {
                // The pixel height of this line above the baseline, matching how bars were
                // normalized.
                double result = height * 0.8 * ((float) stepIncrement * 1000 * (i + 1) / primaryMax);
                // The secondary value at the same height; this simplifies to the line value ×
                // secondaryMax / primaryMax.
                double percentageSteps = result * secondaryMax / (height * 0.8);

                int stepText = (int)(percentageSteps);
                String secondaryText = stepText + secondaryUnit;

                if (secondaryFactor.equals("distance_in_miles")) {
                    secondaryText = String.format("%.1f", percentageSteps) + secondaryUnit;
                }else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    // Step and activity values on the right side are shown in thousands,
                    // truncated.
                    secondaryText =  stepText / 1000 + secondaryUnit;
                }

                // These widths are only ever raised here and never reset, so they keep the widest
                // label seen so far and set the line ends in onDraw.
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText((stepIncrement * (i + 1)) + primaryUnit));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryText));

                // With activity bars and user_steps on the right, the right labels are left blank.
                if (secondaryFactor.equals("user_steps") && primaryFactor.equals("activity")) {
                    primaryScaleArray[i] = new ScaleObject((stepIncrement * (i + 1)) + primaryUnit, result, "");
                } else {
                    primaryScaleArray[i] = new ScaleObject((stepIncrement * (i + 1)) + primaryUnit, result, secondaryText);
                }
            }

            // The last entry is the baseline itself.
            primaryScaleArray[maxSteps] = new ScaleObject("0", 0, 0 + secondaryUnit);
        } else if (primaryFactor.equals("sleep_score") || primaryFactor.equals("health_index")) {
            int scaleParts = 10;

            // Always ten entries: lines at 10, 20 up to 90, plus a zero line. With maximum 100,
            // the line at 10 sits 8% of the height above the baseline.
            primaryScaleArray = new ScaleObject[scaleParts];

            for (int i = 0; i < scaleParts - 1; i++) {
                int scaleValue = 10 * (i + 1);

                double result = height * 0.8 * ((float) scaleValue / primaryMax);
                double percentageSteps = result * secondaryMax / (height * 0.8);

                int stepText = (int)(percentageSteps);
                String secondaryText = stepText + secondaryUnit;

                if (secondaryFactor.equals("distance_in_miles")) {
                    secondaryText = String.format("%.1f", percentageSteps) + secondaryUnit;
                }else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    secondaryText =  stepText / 1000 + secondaryUnit;
                }

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(scaleValue + primaryUnit));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryText));

                primaryScaleArray[i] = new ScaleObject(scaleValue + primaryUnit, result, secondaryText);
            }

            primaryScaleArray[scaleParts - 1] = new ScaleObject( 0 + primaryUnit, 0, 0 + secondaryUnit);
        } else if (primaryFactor.equals("active_hours") || primaryFactor.equals("rest_hours")) {
            // One line every 2 units; e.g. maximum 9 gives lines at 2, 4, 6 and 8 plus zero.
            int scaleParts = (int)primaryMax / 2;

            primaryScaleArray = new ScaleObject[scaleParts + 1];

            for (int i = 0; i < scaleParts; i++) {
                int scaleValue = 2 * (i + 1);
                double result = height * 0.8 * ((float) scaleValue / primaryMax);
                double percentageSteps = result * secondaryMax / (height * 0.8);

                    int stepText = (int)(percentageSteps);
                    String secondaryText = stepText + secondaryUnit;
                if (secondaryFactor.equals("distance_in_miles")) {
                    secondaryText = String.format("%.1f", percentageSteps) + secondaryUnit;
                }else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    secondaryText =  stepText / 1000 + secondaryUnit;
                }

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(scaleValue + primaryUnit));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryText));

                primaryScaleArray[i] = new ScaleObject(scaleValue + primaryUnit, result, secondaryText);
            }

            primaryScaleArray[scaleParts] = new ScaleObject( 0 + primaryUnit, 0, 0 + secondaryUnit);
        } else if (primaryFactor.equals("activity_kcalories")) {
            int stepIncrement = 5; // 500 cal per interval
            int maxSteps = (int)primaryMax;

            // Lines every 500 from a maximum of 500 up, otherwise every 100. Example: 1200 gives
            // lines at 500 and 1000, and 120 gives one line at 100.
            if (primaryMax >= 100 * stepIncrement) {
                stepIncrement = 5;
                maxSteps = maxSteps / (100 * stepIncrement);
            } else {
                stepIncrement = 1;
                maxSteps = maxSteps / (100 * stepIncrement);
            }

            primaryScaleArray = new ScaleObject[maxSteps + 1];

            for (int i = 0; i < maxSteps; i++) {
                int scaleValue = 100 * stepIncrement * (i + 1);
                double result = height * 0.8 * ((float) scaleValue / primaryMax);

                double percentageSteps = result * secondaryMax / (height * 0.8);

                int stepText = (int)(percentageSteps);
                String secondaryText = stepText + secondaryUnit;

                if (secondaryFactor.equals("distance_in_miles")) {
                    secondaryText = String.format("%.1f", percentageSteps) + secondaryUnit;
                }else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    secondaryText =  stepText / 1000 + secondaryUnit;
                }

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(scaleValue + primaryUnit));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryText));

                primaryScaleArray[i] = new ScaleObject(scaleValue + primaryUnit, result, secondaryText);
            }

            primaryScaleArray[maxSteps] = new ScaleObject( 0 + primaryUnit, 0, 0 + secondaryUnit);
        } else if (primaryFactor.equals("distance_in_miles")) {
            int stepText;
            String secondaryText;
            int maxSteps;
            double stepIncrement;

            // Lines every 4 from a maximum of 7.5 up, otherwise every 0.5. Example: 9.3 gives 4
            // and 8, and 6.2 gives twelve lines from 0.5 to 6.0.
            if (primaryMax >= 7.5) {
                stepIncrement = 4;
                maxSteps = (int)primaryMax / (int)stepIncrement;
            } else {
                stepIncrement = 0.5;
                maxSteps = (int)(primaryMax / stepIncrement);
            }

            primaryScaleArray = new ScaleObject[maxSteps + 1];

            for (int i = 0; i < maxSteps; i++) {
                // scaleValue is a double, so its label is printed with a decimal point, e.g. 4.0.
                double scaleValue = stepIncrement * (i + 1);

                double result = height * 0.8 * ((float) scaleValue / primaryMax);

                double percentageSteps = result * secondaryMax / (height * 0.8);

                stepText = (int)(percentageSteps);
                secondaryText = stepText + secondaryUnit;
                if (secondaryFactor.equals("distance_in_miles")) {
                    secondaryText = String.format("%.1f", percentageSteps) + secondaryUnit;
                }else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    secondaryText =  stepText / 1000 + secondaryUnit;
                }

                primaryScaleTextWidth =Math.max(primaryScaleTextWidth, mScalePaint.measureText(scaleValue + primaryUnit));
                secondaryScaleTextWidth =  Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryText));

                primaryScaleArray[i] = new ScaleObject(scaleValue + primaryUnit, result, secondaryText);
            }

            primaryScaleArray[maxSteps] = new ScaleObject( 0 + primaryUnit, 0, 0 + secondaryUnit);
        } else if (primaryFactor.equals("play_minutes")) {
            int maxSteps;
            int stepIncrement;
            // Lines every 30 from a maximum of 150 up, otherwise every 10; e.g. 200 gives six
            // lines from 30 to 180.
            if (primaryMax >= 150) {
                stepIncrement = 30;
                maxSteps = (int) primaryMax / stepIncrement;
            } else {
                stepIncrement = 10;
                maxSteps = (int) (primaryMax / 10);
            }

            primaryScaleArray = new ScaleObject[maxSteps + 1];

            for (int i = 0; i < maxSteps; i++) {
                int scaleValue = stepIncrement * (i + 1);
                double result = height * 0.8 * ((double) scaleValue / primaryMax);

                double percentageSteps = result * secondaryMax / (height * 0.8);

                int stepText = (int) (percentageSteps);
                String secondaryText = stepText + secondaryUnit;
                if (secondaryFactor.equals("distance_in_miles")) {
                    secondaryText = String.format("%.1f", percentageSteps) + secondaryUnit;
                } else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    secondaryText = stepText / 1000 + secondaryUnit;
                }

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(scaleValue + primaryUnit));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryText));

                primaryScaleArray[i] = new ScaleObject(scaleValue + primaryUnit, result, secondaryText);
            }

            primaryScaleArray[maxSteps] = new ScaleObject( 0 + primaryUnit, 0, 0 + secondaryUnit);
        } else if (primaryFactor.equals("weight_in_lbs")) {
            int maxSteps;
            int stepText;
            String secondaryText;

            // Weight always gets nine lines evenly spaced from the baseline to 80% of the height,
            // with no separate zero entry.
            maxSteps = 9;

            primaryScaleArray = new ScaleObject[maxSteps];

            for (int i = 0; i < maxSteps; i++) {
                double result = height * 0.8 * ((1f * i) / (maxSteps - 1));

                double scaleValue = primaryDivisor * i / (maxSteps - 1);

                double percentageSteps = result * secondaryMax / (height * 0.8);

                stepText = (int)(percentageSteps);
                secondaryText = stepText + secondaryUnit;
                if (secondaryFactor.equals("distance_in_miles")) {
                    secondaryText = String.format("%.1f", percentageSteps) + secondaryUnit;
                }else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    secondaryText =  stepText / 1000 + secondaryUnit;
                }

                String stepTexts = String.format("%.1f", scaleValue);

                primaryScaleTextWidth =Math.max(primaryScaleTextWidth, mScalePaint.measureText(stepTexts + primaryUnit));
                secondaryScaleTextWidth =  Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryText));

                primaryScaleArray[i] = new ScaleObject(stepTexts + primaryUnit, result, secondaryText);
            }
        }

        long currentTime = System.currentTimeMillis();
        // If a started animation has already finished, the start moves to now, so the next draw
        // replays the scale animation.
        if ( startTime > 0 && currentTime - startTime > ANIMATION_INTERVAL)
            startTime = currentTime;
    }

    @Override
    public String getDate() {
        // Builds the header "year,first month - last month" for the quarter containing this.date.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String result = "";
        Calendar cal = Calendar.getInstance();
        try {
            // Read before setTime, so this is the month of the current time, not of the chart
            // date.
            int currentMonth = cal.get(Calendar.MONTH);

            Date newDate = format.parse(date);
            cal.setTime(newDate);
            int month = cal.get(Calendar.MONTH);
            // Rounds the chart month down to its three-month block and adds the current month's
            // position within a block. Example: chart month index 4 and current month index 7 give
            // 3 + 1 = 4, with a start month index of (4 - 2 + 12) % 12 = 2.
            int firstMonth = (month / 3 * 3 + currentMonth % 3);
            String secondMonthString = Utils.getMonth(firstMonth);
            String firstMonthString = Utils.getMonth(((firstMonth - 2) + 12) % 12);
            // The year comes from the parsed chart date, even when the start month wraps past
            // January.
            result = cal.get(Calendar.YEAR) + "," + firstMonthString + " - " + secondMonthString;
        } catch (Exception e) {
            e.printStackTrace();
            // An unparsable date is returned unchanged as the header.
            return date;
        }

        return result;
    }

    /**
     * Formats the seven-day range starting at currentDate as "month day - month day", e.g. a start
     * on day 28 of a 30-day month ends on day 4 of the next.
     */
    public String getDate(String currentDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String result = "";
        Calendar cal = Calendar.getInstance();
        try {
            Date newDate = format.parse(currentDate);
            cal.setTime(newDate);

            String month = Utils.getMonthSmall(cal.get(Calendar.MONTH));
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            // Adding 6 days makes the range inclusive of seven days, and Calendar carries the
            // month and year over as needed.
            cal.add(Calendar.DAY_OF_YEAR, 6);

            String monthNext = Utils.getMonthSmall(cal.get(Calendar.MONTH));
            int dayOfMonthNext = cal.get(Calendar.DAY_OF_MONTH);

            result = month + " " + dayOfMonth + " - " + monthNext + " " + dayOfMonthNext;
        } catch (Exception e) {
            e.printStackTrace();
            // On a parse failure this returns the view's date field, not the argument.
            return date;
        }

        return result;
    }

    @Override
    public String getPrimaryText() {
        return primaryAvg;
    }

    @Override
    public String getSecondaryText() {
        return secondaryAvg;
    }

    @Override
    public void startGraphAnimation() {

    }

    @Override
    public void refreshUI() {
        // Recomputes only after data has been loaded, since normalizeData reads the raw arrays.
        if (primaryArray != null) {
            normalizeData();
            invalidate();
        }
    }

    @Override
    public void onTaskError(int tag, ServiceResponse response) {}

    /**
     * Pairs a short month name with the bar index under which onDraw places it.
     */
    class Label {
        String month;
        int bar_position;
        public Label(String month, int bar_position) {
            this.month = month;
            this.bar_position = bar_position;
        }
    }
}
