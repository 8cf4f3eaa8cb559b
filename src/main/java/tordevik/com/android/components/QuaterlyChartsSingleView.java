/*
 * Draws a three-month bar chart of one metric, with an optional stepped line for a second metric,
 * a touch bubble and, for activity, sleep and health metrics, shaded threshold bands. getData
 * stores the metric pair and the adapter, then asks Api for the three_months series with this view
 * as the receiver. refreshUI runs normalizeData, which turns raw values into pixel heights, builds
 * the scale lines and picks the band holding the average, and then invalidates. onDraw paints from
 * those shared fields, measuring every height up from a baseline at 95% of the view height, where
 * the chart maximum sits 80% of the height above it. When the range outgrows the adapter's range,
 * onDraw slides scale lines and bands into place over ANIMATION_INTERVAL, scheduling its own
 * redraws until then.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import tordevik.com.android.R;
import tordevik.com.android.adapters.QuarterPageAdapter;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.utils.Utils;

public class QuaterlyChartsSingleView extends QuarterlyChartView {

    /**
     * Index 0 to 3 of the band holding the average: 0 is below threshold 0, 3 is above threshold
     * 2, and 1 or 2 lie between thresholds avgBucket-1 and avgBucket. normalizeData sets it and
     * onDraw reads it to place the white band.
     */
    private int avgBucket = 0;
    /**
     * Whether band shading and band labels are drawn; normalizeData sets it true for activity,
     * sleep_score and health_index and false for the other metrics it handles.
     */
    private boolean hasBands = true;
    private Paint mScaleLinePaint = new Paint();
    /**
     * The four band label strings, from the lowest band to the top one. adjustLabels swaps them
     * for the metric in use.
     */
    private String couchPotatoStr;
    private String fairlyActiveStr;
    private String veryActiveStr;
    private String olympianStr;
    /**
     * Measured widths of the band labels, so onDraw can right-align each label against the view's
     * right edge without measuring on every frame.
     */
    private float couchPotatoLen;
    private float fairlyActiveLen;
    private float veryActiveLen;
    private float olympianLen;

    public QuaterlyChartsSingleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Paint for the horizontal scale lines, which span from the edge of the scale text to the
        // right edge of the view.
        mScaleLinePaint.setColor(Color.parseColor("#84848484"));
        mScaleLinePaint.setStyle(Paint.Style.FILL);
        mScaleLinePaint.setStrokeWidth(2);
        mScaleLinePaint.setAntiAlias(true);
        mScalePaint.setTypeface(Utils.getTypeFace(context, Utils.Fonts.brandon_bold));

        couchPotatoStr = context.getString(R.string.couch_potato_label);
        fairlyActiveStr = context.getString(R.string.fairly_active_label);
        veryActiveStr = context.getString(R.string.very_active_label);
        olympianStr = context.getString(R.string.olympian_label);

        // The widths are measured here with the default activity labels and measured again
        // whenever adjustLabels changes the strings.
        couchPotatoLen = mScalePaint.measureText(couchPotatoStr);
        fairlyActiveLen = mScalePaint.measureText(fairlyActiveStr);
        veryActiveLen = mScalePaint.measureText(veryActiveStr);
        olympianLen = mScalePaint.measureText(olympianStr);

        // mPaintLine draws the secondary metric's stepped path, with a stroke 1dp wide in pixels.
        mPaintLine.setColor(Color.parseColor("#4daca5"));
        mPaintLine.setStrokeWidth(Utils.convertDpToPixel(1, getContext()));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Milliseconds since startTime; while it is at most ANIMATION_INTERVAL, the animated
        // branches below interpolate every position.
        long frame = System.currentTimeMillis() - startTime;

        // Nothing is drawn until the view has a size and normalized bars exist; band metrics also
        // need the scale array, because the bands are bounded by its first three entries.
        if (height != 0 && width != 0 && normalizePrimaryArray != null && (!hasBands || primaryScaleArray != null)) {

            if (hasBands) {
                if (frame <= ANIMATION_INTERVAL) {
                    // Animated y for a scale value s: at frame 0 it is baseline - s*maxFactor, and
                    // at frame ANIMATION_INTERVAL it is baseline - s. Example: with s=100,
                    // maxFactor=2 and a baseline of 500, y moves from 300 down to 400.
                    float y_couch_potato = (float) primaryScaleArray[0].scaleValue * (maxFactor -1) / ANIMATION_INTERVAL * (int)frame + height * 0.95f - (float) primaryScaleArray[0].scaleValue*maxFactor ;
                    float y_very_active   = (float) primaryScaleArray[2].scaleValue * (maxFactor -1) / ANIMATION_INTERVAL * (int)frame + height * 0.95f - (float) primaryScaleArray[2].scaleValue*maxFactor ;
                    // Bucket 3 shades from near the top of the view down to threshold 2, bucket 0
                    // shades from threshold 0 down to the baseline, and a middle bucket gets a
                    // rounded band between its two thresholds. The left edge clears the scale
                    // text, or one gap if that text is narrower.
                    if (avgBucket == 3) {
                        canvas.drawRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), 2, width, y_very_active, mWhitePaint);
                    } else if (avgBucket == 0) {
                        canvas.drawRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), y_couch_potato, width, height * 0.95f, mWhitePaint);
                    } else {
                        // For a middle bucket, y_avg_top is the line of threshold avgBucket and
                        // y_avg_bottom is the line of threshold avgBucket-1, each interpolated like
                        // the lines above.
                        float y_avg_top = (float) primaryScaleArray[avgBucket].scaleValue * (maxFactor -1) / ANIMATION_INTERVAL * (int)frame + height * 0.95f - (float) primaryScaleArray[avgBucket].scaleValue*maxFactor ;
                        float y_avg_bottom = (float) primaryScaleArray[avgBucket - 1].scaleValue * (maxFactor -1) / ANIMATION_INTERVAL * (int)frame + height * 0.95f - (float) primaryScaleArray[avgBucket - 1].scaleValue*maxFactor ;
                        canvas.drawRoundRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), y_avg_top, width, y_avg_bottom, 10, 10, mWhitePaint);
                    }
                } else {
                    // Once the animation is over, the same three cases use the final positions,
                    // baseline minus the scale value.
                    if (avgBucket == 3) {
                        canvas.drawRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), 2, width, height * 0.95f - (float) primaryScaleArray[2].scaleValue, mWhitePaint);
                    } else if (avgBucket == 0) {
                        canvas.drawRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), height * 0.95f - (float) primaryScaleArray[0].scaleValue, width, height * 0.95f, mWhitePaint);
                    } else {
                        canvas.drawRoundRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), height * 0.95f - (float) primaryScaleArray[avgBucket].scaleValue, width, height * 0.95f - (float) primaryScaleArray[avgBucket - 1].scaleValue, 10, 10, mWhitePaint);
                    }
                }
            }

            // Each bar takes a slot 4 gaps wide: it is 3 gaps wide, followed by a 1-gap space, and
            // rises from the baseline by its normalized height. Bars are drawn after the band so
            // they appear over it.
            for (int j = 0; j < normalizePrimaryArray.length; j++) {
                canvas.drawRoundRect(startGap + gap * 4 * j, height * 0.95f - (float) normalizePrimaryArray[j], startGap + gap * 4 * j + gap * 3, height * 0.95f, 10, 10, mPaint);
            }
            for (int i = 0; i < 3; i++) {
                Label label = labels[i];
                if (label == null) {
                    continue;
                }
                float text_width = mTextPaint.measureText("" + label.month);
                float text_height = mTextPaint.descent() - mTextPaint.ascent();
                // A month label is centred under the bar at label.bar_position; the dot sits one
                // text height above the bottom of the view and the text sits near the bottom.
                float x0 = startGap + label.bar_position * 4 * gap + gap * 3 / 2.0f;
                canvas.drawCircle(x0, getHeight() - text_height, 3, mTextPaint);
                canvas.drawText("" + label.month, x0 - text_width / 2, getHeight() - text_height / 4, mTextPaint);
            }

            // Scale labels are right-aligned to primaryScaleTextWidth, and each is lowered by a
            // quarter of the text height so it lines up with its scale line.
            float scaleTextHeight = mScalePaint.descent() - mScalePaint.ascent();
            if (frame <= ANIMATION_INTERVAL) {
                for (int j = 0; j < primaryScaleArray.length; j++) {
                    float x_scale_text = primaryScaleTextWidth - mScalePaint.measureText(primaryScaleArray[j].scaleUnit) + gap * 0.5f;
                    // Same interpolation as the bands, so the scale lines and bands move together
                    // during the animation.
                    float y_scale_text = (float) primaryScaleArray[j].scaleValue * (maxFactor -1) / ANIMATION_INTERVAL * (int)frame + height * 0.95f - (float) primaryScaleArray[j].scaleValue*maxFactor ;
                    canvas.drawText(primaryScaleArray[j].scaleUnit, x_scale_text, y_scale_text + scaleTextHeight / 4, mScalePaint);
                    canvas.drawLine(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), y_scale_text, width, y_scale_text, mScaleLinePaint);
                }
            } else {
                for (int k = 0; k < primaryScaleArray.length; k++) {
                    float x_scale_text = primaryScaleTextWidth - mScalePaint.measureText(primaryScaleArray[k].scaleUnit) + gap * 0.5f;
                    canvas.drawText(primaryScaleArray[k].scaleUnit, x_scale_text, height * 0.95f - (float) primaryScaleArray[k].scaleValue + scaleTextHeight / 4, mScalePaint);
                    canvas.drawLine(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), height * 0.95f - (float) primaryScaleArray[k].scaleValue, width, height * 0.95f - (float) primaryScaleArray[k].scaleValue, mScaleLinePaint);
                }
            }
            // Each band label sits at the right edge, one text height below its threshold line, so
            // it reads inside the band above that line; the top label is pinned to the top of the
            // view.
            if (hasBands) {
                if (frame <= ANIMATION_INTERVAL) {
                    float y_couch_potato = (float) primaryScaleArray[0].scaleValue * (maxFactor -1) / ANIMATION_INTERVAL * (int)frame + height * 0.95f - (float) primaryScaleArray[0].scaleValue*maxFactor ;
                    canvas.drawText(couchPotatoStr, width - gap - couchPotatoLen, y_couch_potato + scaleTextHeight, mScaleTextPaint);
                    float y_fairly_active = (float) primaryScaleArray[1].scaleValue * (maxFactor -1) / ANIMATION_INTERVAL * (int)frame + height * 0.95f - (float) primaryScaleArray[1].scaleValue*maxFactor ;
                    canvas.drawText(fairlyActiveStr, width - gap - fairlyActiveLen, y_fairly_active + scaleTextHeight, mScaleTextPaint);
                    float y_very_active   = (float) primaryScaleArray[2].scaleValue * (maxFactor -1) / ANIMATION_INTERVAL * (int)frame + height * 0.95f - (float) primaryScaleArray[2].scaleValue*maxFactor ;
                    canvas.drawText(veryActiveStr, width - gap - veryActiveLen, y_very_active + scaleTextHeight, mScaleTextPaint);
                    canvas.drawText(olympianStr, width - gap - olympianLen, 0 + scaleTextHeight, mScaleTextPaint);
                } else {
                    canvas.drawText(couchPotatoStr, width - gap - couchPotatoLen, height * 0.95f - (float) primaryScaleArray[0].scaleValue + scaleTextHeight, mScaleTextPaint);
                    canvas.drawText(fairlyActiveStr, width - gap - fairlyActiveLen, height * 0.95f - (float) primaryScaleArray[1].scaleValue + scaleTextHeight, mScaleTextPaint);
                    canvas.drawText(veryActiveStr, width - gap - veryActiveLen, height * 0.95f - (float) primaryScaleArray[2].scaleValue + scaleTextHeight, mScaleTextPaint);
                    canvas.drawText(olympianStr, width - gap - olympianLen, 0 + scaleTextHeight, mScaleTextPaint);
                }
            }

            // Builds a stepped line through the secondary values: it starts at x=0 at the first
            // value's height, steps at the centre of each bar, and runs on to the right edge after
            // the last value.
            mPath.reset();
            for (int i = 0; normalizeSecondaryArray != null && i < normalizeSecondaryArray.length; i++) {
                if (i > 0) {
                    float y0 = height * 0.95f - (float) normalizeSecondaryArray[i - 1];
                    float x1 = startGap + gap * 4 * (i - 1) + gap * 1.5f;
                    float y1 = height * 0.95f - (float) normalizeSecondaryArray[i];
                    float x2 = startGap + gap * 4 * i + gap * 1.5f;

                    // With equal heights, one horizontal segment reaches the next bar's centre.
                    // Otherwise the path first moves vertically at the previous bar's centre x1 to
                    // the new height, then runs horizontally to x2. For example, values 100 then
                    // 200 give a rise at bar 0's centre followed by a flat run to bar 1's centre.
                    if (y0 == y1) {
                        mPath.lineTo(x2, height * 0.95f - (float) normalizeSecondaryArray[i]);
                    } else {
                        mPath.lineTo(x1, y1);
                        mPath.lineTo(x2, height * 0.95f - (float) normalizeSecondaryArray[i]);
                    }

                    if (i == normalizeSecondaryArray.length - 1) {
                        mPath.lineTo(width, height * 0.95f - (float) normalizeSecondaryArray[i]);
                    }
                } else {
                    // The first point only moves the pen, so the path has no segment until a
                    // second value exists; a single secondary value draws nothing visible.
                    mPath.moveTo(0, height * 0.95f - (float) normalizeSecondaryArray[i]);
                }
            }
            canvas.drawPath(mPath, mPaintLine);

            //set animation point
            if (frame < ANIMATION_INTERVAL && startTime > 0) {
                // Schedules the next frame at FPS frames per second; once the frame passes the
                // interval, or startTime is not positive, no further redraw is requested and the
                // final positions stay.
                Log.d("QuaterlyChartsSingleView", " frame -->" + frame);
                postInvalidateDelayed(1000 / FPS);
            }
        }

        // The bubble shows the bar under the touch x, for as long as getBarIndex returns an index
        // inside bubbleArray.
        if (isTouchEnabled && normalizePrimaryArray != null) {
            int bar_index = getBarIndex(x);
            if (bar_index >= 0 && bar_index < bubbleArray.length) {
                // The bubble bitmap is centred over the bar's centre, with its top at 5% of the
                // view height.
                float bubbleX = startGap + bar_index * 4 * gap + gap * 1.5f - bubble.getWidth() / 2;
                ChartView.BubbleObject bubbleObj = bubbleArray[bar_index];
                float bubbleY = height * 0.05f;
                canvas.drawBitmap(bubble, bubbleX, bubbleY, mWhitePaint);
                // Top of the touched bar; the connector line runs from there up to the bubble's
                // bottom edge.
                float barTop = height * 0.95f - (float) normalizePrimaryArray[bar_index];
                if (barTop != 0) {
                    canvas.drawLine(bubbleX + bubble.getWidth() / 2, barTop,
                            bubbleX + bubble.getWidth() / 2, bubbleY + bubble.getHeight(), mBubbleLinePaint);
                }

                float dateTextSize = mBubblePaintLite.measureText(bubbleObj.date);
                float valueTextSize = mBubblePaint.measureText("" + bubbleObj.primaryText);
                float secondaryTextSize = mBubblePaint.measureText("" + bubbleObj.secondaryText);
                // Date, primary text and secondary text are centred in the bubble on three rows,
                // placed 1.25, 2.25 and 3.25 line heights below the bubble top.
                canvas.drawText(bubbleObj.date, bubbleX + (bubble.getWidth() - dateTextSize) / 2, bubbleY + (mBubblePaintLite.descent() - mBubblePaintLite.ascent()) * 1.25f, mBubblePaintLite);
                if (bubbleObj.primaryText != null) {
                    canvas.drawText(bubbleObj.primaryText, bubbleX + (bubble.getWidth() - valueTextSize) / 2, bubbleY + (mBubblePaint.descent() - mBubblePaint.ascent()) * 2.25f, mBubblePaint);
                }
                if (bubbleObj.secondaryText != null) {
                    canvas.drawText(bubbleObj.secondaryText, bubbleX + (bubble.getWidth() - secondaryTextSize) / 2, bubbleY + (mBubblePaint.descent() - mBubblePaint.ascent()) * 3.25f, mBubblePaint);
                }
            }
        }

    }

    /**
     * Stores the request context that normalizeData later reads, then starts the series request;
     * results return through this view as the callback, with the request code 79.
     */
    @Override
    public void getData(String dog_slug, String mDate, String scopeArray[], float pointScale, QuarterPageAdapter quarterPageAdapter) {

        this.date = mDate;
        this.pointScale = pointScale;
        this.quarterPageAdapter = quarterPageAdapter;

        this.primaryFactor = scopeArray[0];
        // A single-entry scope has no secondary metric; the "-" placeholder keeps secondaryFactor
        // non-null for the equals checks in normalizeData.
        this.secondaryFactor = (scopeArray.length > 1) ? scopeArray[1] : "-";

        setPrimaryColor(primaryFactor);

        Api.get(_context).getChartSeries(Constants.access_token, dog_slug, mDate, "three_months", scopeArray, this, 79);
    }

    /**
     * charts_data_types and charts_colors are read as parallel arrays: the colour at the matching
     * index becomes the bar colour. With no match, the bar paint keeps its previous colour.
     */
    private void setPrimaryColor(String primary) {
        String dataTypes[] = getResources().getStringArray(R.array.charts_data_types);
        String colors[] = getResources().getStringArray(R.array.charts_colors);
        for (int i = 0; i < dataTypes.length; i++) {
            if (primary.equals(dataTypes[i])) {
                mPaint.setColor(Color.parseColor(colors[i]));
            }
        }
    }

    /**
     * Derives the maxima from the adapter's shared range and this view's own data, converts values
     * to pixel heights and builds primaryScaleArray. The height must already be known, or every
     * height comes out zero.
     */
    @Override
    public void normalizeData() {

        String primary = this.primaryFactor;
        String secondary = this.secondaryFactor;

        double primary_max = this.quarterPageAdapter.getPrimaryMax();
        double primary_min = this.quarterPageAdapter.getPrimaryMax();

        for (int i = 0; i < primaryArray.length; i++) {
            if (primaryArray[i] > primary_max) {
                primary_max = primaryArray[i];
            }
            if (primaryArray[i] < primary_min) {
                primary_min = primaryArray[i];
            }
        }

        // The secondary maximum starts from the adapter's value and only grows from this view's
        // data, so charts that share an adapter keep a common secondary scale.
        double secondary_max = this.quarterPageAdapter.getSecondaryMax();

        if ( secondaryArray != null ){
            for (int i = 0; i < secondaryArray.length; i++) {
                if (secondaryArray[i] > secondary_max) {
                    secondary_max = secondaryArray[i];
                }
            }
        }

        // For activity, the maximum is raised to the largest of the three targets so every
        // threshold line fits; sleep_score and health_index are percentages, so their maximum is
        // fixed at 100.
        if (primary.equals("activity")){
            primary_max = (quarterPageAdapter.getTargetValue(0)>primary_max)?quarterPageAdapter.getTargetValue(0):primary_max;
            primary_max = (quarterPageAdapter.getTargetValue(1)>primary_max)?quarterPageAdapter.getTargetValue(1):primary_max;
            primary_max = (quarterPageAdapter.getTargetValue(2)>primary_max)?quarterPageAdapter.getTargetValue(2):primary_max;
        }else if (primary.equals("sleep_score") || primary.equals("health_index")){
            primary_max = 100;
        }

        // When the two metrics share a range, both use the larger maximum, so the bars and the
        // line can be compared on one scale.
        if (isSameRangePair(primary, secondary)) {
            primary_max = Math.max(primary_max, secondary_max);
            secondary_max = Math.max(primary_max, secondary_max);
        }

        // maxFactor is the ratio of the new maximum to the adapter's range. Example: an adapter
        // maximum of 10000 and a local maximum of 15000 give maxFactor 1.5, so scale lines start
        // at 1.5 times their final height and settle into place.
        double primaryRangeMax = quarterPageAdapter.getPrimaryMax();

        this.primaryMax = primary_max;
        this.secondaryMax = secondary_max;

        // the range grew beyond the adapter's range: animate the scale from the old one
        if ( (primaryMax>primaryRangeMax) && primaryRangeMax!=0){
            hasAnimation = true;
            startTime = 0;
            maxFactor = (float)(primary_max/primaryRangeMax);
        }

        double delta = primary_max;
        // weight bars are scaled against ten steps of the value range, or the maximum if larger
        if (primary.equals("weight_in_lbs")) {
            // delta is twice the value range, or twice the common value when all values are equal,
            // raised to the maximum when smaller.
            delta = primary_min == primary_max ? primary_min / 5 : (primary_max - primary_min) / 5;
            delta *= 10;
            delta = Math.max(delta, primary_max);
        }

        // Heights are value/maximum times 80% of the view height; a zero maximum yields flat zero
        // bars instead of dividing by zero. secondaryArray is indexed by primaryArray's length, so
        // it must be at least as long.
        for (int i = 0; i < primaryArray.length; i++) {
            if (primary_max != 0)
                normalizePrimaryArray[i] = height * 0.8 * primaryArray[i] / delta;
            else
                normalizePrimaryArray[i] = 0;

            if (secondaryArray != null) {
                if (secondary_max != 0) {
                    normalizeSecondaryArray[i] = height * 0.8 * secondaryArray[i] / secondary_max;
                } else {
                    normalizeSecondaryArray[i] = 0;
                }
            }
        }

        // Band metrics use four scale entries: three thresholds in entries 0 to 2 and a zero line
        // in entry 3. The other metrics replace this array with one sized to their step count.
        primaryScaleArray = new ChartView.ScaleObject[4];
        avgBucket = 0;
        int percentDivisions[] = new int[]{70, 80, 90};
        adjustLabels(primary);
        if (primary.equals("activity")) {

            for (int i = 0; i < 3; i++) {
                double y = height * 0.8 * quarterPageAdapter.getTargetValue(i) / primary_max;
                // avgBucket becomes one more than the last threshold the average lies above.
                // Example: thresholds at 100, 200 and 300 pixels with the average at 250 give
                // avgBucket 2, the band between thresholds 1 and 2.
                if (height * 0.8 * primaryAvgInt / primary_max > y) {
                    avgBucket = i + 1;
                }
                // Target labels are in whole thousands with integer division, so a target of 7500
                // is labelled 7k.
                int value = (int) quarterPageAdapter.getTargetValue(i);
                value /= 1000;
                String scale_unit = value + "k";
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(scale_unit));
                ChartView.ScaleObject so = new ChartView.ScaleObject(scale_unit, y, "");
                primaryScaleArray[i] = so;
            }
            primaryScaleArray[3] = new ChartView.ScaleObject("0", 0, "");
            hasBands = true;
        } else if (primary.equals("sleep_score")) {
            // Sleep thresholds are 70, 80 and 90 percent of a maximum fixed at 100, so they sit at
            // 56%, 64% and 72% of the view height.
            for (int i = 0; i < 3; i++) {
                double y = height * 0.8 * (percentDivisions [i] / primary_max);
                if (height * 0.8 * primaryAvgInt / primary_max > y) {
                    avgBucket = i + 1;
                }
                int value = percentDivisions [i];
                String scale_unit = value + "%";
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(scale_unit));
                ChartView.ScaleObject so = new ChartView.ScaleObject(scale_unit, y, "");
                primaryScaleArray[i] = so;
            }
            primaryScaleArray[3] = new ChartView.ScaleObject("0%", 0, "");
            hasBands = true;

        } else if (primary.equals("health_index")) {


            for (int i = 0; i < percentDivisions.length; i++) {
                double y = height * 0.8 * (percentDivisions[i] / primary_max);
                if (height * 0.8 * primaryAvgInt / primary_max > y) {
                    avgBucket = i + 1;
                }
                int value = percentDivisions[i];
                String scale_unit = value + "%";
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(scale_unit));
                ChartView.ScaleObject so = new ChartView.ScaleObject(scale_unit, y, "");
                primaryScaleArray[i] = so;
            }
            primaryScaleArray[3] = new ChartView.ScaleObject("0%", 0, "");
            hasBands = true;
        } else if (primary.equals("active_hours") || primary.equals("rest_hours")) {

            // A line every 2 hours up to the truncated maximum; a maximum of 9 gives lines at 2,
            // 4, 6 and 8 plus the zero entry.
            int main_scale_count = (int) primary_max / 2;
            primaryScaleArray = new ChartView.ScaleObject[main_scale_count + 1];
            for (int i = 0; i < main_scale_count; i++) {
                double y = height * 0.8;
                int value = 2 * (i + 1);
                String scale_unit = value + getUnit(primary);
                String secondary_unit = getUnit(secondary);
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(scale_unit));
                ChartView.ScaleObject so = new ChartView.ScaleObject(scale_unit, value / primary_max * y, "");
                primaryScaleArray[i] = so;
            }
            primaryScaleArray[main_scale_count] = new ChartView.ScaleObject("0", 0, "");
            hasBands = false;

        } else if (primary.equals("activity_kcalories")) {
            int main_scale_count, step;
            // From 500 up, lines fall every 500 with a count of max/500. Below 500, lines fall
            // every 100, so a maximum of 149 gives a single line at 100.
            if (primary_max >= 500) {
                main_scale_count = (int) primary_max / 500;
                step = 5;
            } else {
                main_scale_count = (int) primary_max / 100;
                step = 1;
            }

            primaryScaleArray = new ChartView.ScaleObject[main_scale_count + 1];

            for (int i = 0; i < main_scale_count; i++) {
                double y = height * 0.8;
                String scale_unit = step * 100 * (i + 1) + getUnit(primary);
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(scale_unit));
                ChartView.ScaleObject so = new ChartView.ScaleObject(scale_unit, y * (step * 100 * (i + 1) / primary_max), "");
                primaryScaleArray[i] = so;
            }
            primaryScaleArray[main_scale_count] = new ChartView.ScaleObject("0", 0, "");
            hasBands = false;

        } else if (primary.equals("distance_in_miles")) {
            double step;
            int divsions;
            // The maximum is cast to int before dividing: 9.8 gives 9/4 = 2 lines, at 4.0 and 8.0.
            // Below 7.5, lines fall every 0.5, so 3.2 gives 6 lines up to 3.0.
            if (primary_max >= 7.5) {
                divsions = (int) primary_max / 4;
                step = 4.0;
            } else {
                divsions = (int) (primary_max / 0.5);
                step = 0.5;
            }

            primaryScaleArray = new ChartView.ScaleObject[divsions + 1];
            for (int i = 0; i < divsions; i++) {
                double y = height * 0.8;
                String scale_unit = String.valueOf(step * (i + 1)) + getUnit(primary);
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(scale_unit));
                ChartView.ScaleObject so = new ChartView.ScaleObject(scale_unit, (i + 1) * step / primary_max * y, "");
                primaryScaleArray[i] = so;
            }
            primaryScaleArray[divsions] = new ChartView.ScaleObject("0.0", 0, "");
            hasBands = false;

        } else if (primary.equals("weight_in_lbs")) {
            String unit = getUnit(primary);
            String secondary_unit = getUnit(secondary);
            primaryScaleArray = new ChartView.ScaleObject[9];

            for (int index = 0; index < primaryScaleArray.length; index++) {
                double y = height * 0.8 * (1.0f * index / 8);
                double delta_value = delta * index / 8;
                // The secondary label is the same fraction, index/8, of the secondary maximum; it
                // is truncated to an integer except for distance, which keeps one decimal, while
                // steps and activity show thousands.
                double secondary_value = y * secondary_max / (height * 0.8);
                int secondaryValueInt = (int) secondary_value;
                String secondary_scale_unit = secondaryValueInt + secondary_unit;
                if (secondary.equals("distance_in_miles")) {
                    secondary_scale_unit = String.format("%.1f", secondary_value) + secondary_unit;
                } else if (secondary.equals("user_steps")
                        || secondary.equals("activity")) {
                    secondary_scale_unit = (secondaryValueInt / 1000) + secondary_unit;
                }
                String scale_unit = String.format("%.1f", delta_value) + unit;
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(scale_unit));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondary_scale_unit));
                ChartView.ScaleObject so = new ChartView.ScaleObject(scale_unit, y, secondary_scale_unit);
                primaryScaleArray[index] = so;
            }
            hasBands = false;
        } else if (primary.equals("play_minutes")) {
            String unit = getUnit(primary);
            String secondary_unit = getUnit(secondary);
            int main_scale_count, step;
            // From 150 minutes up, lines fall every 30, so a maximum of 200 gives 6 lines from 30
            // to 180; below that they fall every 10.
            if (primary_max >= 150) {
                main_scale_count = (int) primary_max / 30;
                step = 30;
            } else {
                main_scale_count = (int) (primary_max / 10);
                step = 10;
            }

            primaryScaleArray = new ChartView.ScaleObject[main_scale_count + 1];
            for (int i = 0; i < main_scale_count; i++) {
                double y = height * 0.8;
                String scale_unit = step * (i + 1) + unit;
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(scale_unit));
                ChartView.ScaleObject so = new ChartView.ScaleObject(scale_unit, step * (i + 1) / primary_max * y, "");
                primaryScaleArray[i] = so;
            }
            primaryScaleArray[main_scale_count] = new ChartView.ScaleObject("0", 0, "");
            hasBands = false;
        } else if (primary.equals("user_steps")) {

            int main_scale_count, step;
            if (primary_max > 15000) {
                main_scale_count = (int) primary_max / 5000;
                step = 5;
            } else {
                main_scale_count = (int) primary_max / 1000;
                step = 1;
            }

            primaryScaleArray = new ChartView.ScaleObject[main_scale_count + 1];
            for (int i = 0; i < main_scale_count; i++) {
                double y = height * 0.8;
                String unit = getUnit(primary);
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(step * (i + 1) + unit));
                // Labels count in thousands (step 1 or 5), while the height uses the full value,
                // step*1000*(i+1). Example: a maximum of 20000 gives 4 lines, labelled 5 to 20, at
                // 25% steps of the chart height.
                ChartView.ScaleObject so = new ChartView.ScaleObject(step * (i + 1) + unit, y * (step * 1000 * (i + 1) / primary_max), "");
                primaryScaleArray[i] = so;
            }
            primaryScaleArray[main_scale_count] = new ChartView.ScaleObject("0", 0, "");
            hasBands = false;
        }

        // If an earlier animation has already run out, the clock restarts at now, so the next
        // onDraw runs the animated branches again.
        long now = System.currentTimeMillis();
        if (startTime > 0 && now - startTime > ANIMATION_INTERVAL) {
            startTime = now;
        }
    }


    /**
     * Loads the four band labels for the metric and measures them with mScalePaint so onDraw can
     * right-align them. Metrics other than the three band metrics keep the labels already loaded.
     */
    private void adjustLabels(final String primary) {
        if (primary.equals("activity")) {
            couchPotatoStr = Utils.getString(R.string.couch_potato_label);
            fairlyActiveStr = Utils.getString(R.string.fairly_active_label);
            veryActiveStr = Utils.getString(R.string.very_active_label);
            olympianStr = Utils.getString(R.string.olympian_label);

            couchPotatoLen = mScalePaint.measureText(couchPotatoStr);
            fairlyActiveLen = mScalePaint.measureText(fairlyActiveStr);
            veryActiveLen = mScalePaint.measureText(veryActiveStr);
            olympianLen = mScalePaint.measureText(olympianStr);
        } else if (primary.equals("sleep_score")) {
            couchPotatoStr = Utils.getString(R.string.sleep_label_1);
            fairlyActiveStr = Utils.getString(R.string.sleep_label_2);
            veryActiveStr = Utils.getString(R.string.sleep_label_3);
            olympianStr = Utils.getString(R.string.sleep_label_4);

            couchPotatoLen = mScalePaint.measureText(couchPotatoStr);
            fairlyActiveLen = mScalePaint.measureText(fairlyActiveStr);
            veryActiveLen = mScalePaint.measureText(veryActiveStr);
            olympianLen = mScalePaint.measureText(olympianStr);

        } else if (primary.equals("health_index")) {
            couchPotatoStr = Utils.getString(R.string.health_label_1);
            fairlyActiveStr = Utils.getString(R.string.health_label_2);
            veryActiveStr = Utils.getString(R.string.health_label_3);
            olympianStr = Utils.getString(R.string.health_label_4);

            couchPotatoLen = mScalePaint.measureText(couchPotatoStr);
            fairlyActiveLen = mScalePaint.measureText(fairlyActiveStr);
            veryActiveLen = mScalePaint.measureText(veryActiveStr);
            olympianLen = mScalePaint.measureText(olympianStr);
        }
    }

    /**
     * Normalizes and redraws only after series data has arrived; before that, normalizeData would
     * fail on a null primaryArray.
     */
    @Override
    public void refreshUI() {
        if (primaryArray != null) {
            normalizeData();
            invalidate();
        }
    }

    /**
     * Returns null: this view gives no secondary text.
     */
    @Override
    public String getSecondaryText() {
        return null;
    }
}
