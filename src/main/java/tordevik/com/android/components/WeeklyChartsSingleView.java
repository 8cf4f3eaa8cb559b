/*
 * Draws one week of a single factor as seven rounded bars, a stepped line for the secondary
 * series, horizontal scale lines with labels, and an optional shaded band with band labels, plus a
 * tap bubble. getData stores the week's parameters and requests the series with this view as the
 * callback. refreshUI, once primaryArray exists, calls normalizeData to turn raw values into pixel
 * heights and build primaryScaleArray, then invalidates so onDraw paints from those fields. The
 * maxima stored in WeekPageAdapter are the starting point for each week's vertical scale. When
 * this week's maximum is larger, normalizeData sets maxFactor and zeroes startTime, and onDraw
 * slides the scale lines and bands from the old scale to the new one over ANIMATION_INTERVAL
 * milliseconds.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import tordevik.com.android.R;
import tordevik.com.android.adapters.WeekPageAdapter;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.utils.Utils;

public class WeeklyChartsSingleView extends WeeklyChartsView {

    // index of the band the average falls into (0 = lowest, 3 = highest)
    private int avgBucket = 0;
    /**
     * When false, onDraw skips the average band and the four band labels. The draw guard also then
     * accepts a null primaryScaleArray. Only the activity, sleep_score and health_index branches
     * of normalizeData set it to true.
     */
    private boolean hasBands = true;

    /**
     * Paint for the horizontal scale lines, which run from the end of the label column to the
     * right edge.
     */
    private Paint mScaleLinePaint = new Paint();
    /**
     * Four band labels, from lowest to highest. adjustLabels swaps their text by factor.
     */
    private String couchPotatoStr, fairlyActiveStr, veryActiveStr, olympianStr;
    /**
     * Cached pixel widths of the four labels, used to right-align each one at width - gap - len.
     * They must be re-measured whenever the text changes.
     */
    private float couchPotatoLen, fairlyActiveLen, veryActiveLen, olympianLen;

    public WeeklyChartsSingleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleLinePaint.setColor(Color.parseColor("#84848484"));
        mScaleLinePaint.setStyle(Paint.Style.FILL);
        mScaleLinePaint.setStrokeWidth(2);
        mScaleLinePaint.setAntiAlias(true);

        // The typeface must be set before the measureText calls below, because the widths depend
        // on it.
        mScalePaint.setTypeface(Utils.getTypeFace(context, Utils.Fonts.brandon_bold));
        couchPotatoStr = context.getString(R.string.couch_potato_label);
        fairlyActiveStr = context.getString(R.string.fairly_active_label);
        veryActiveStr = context.getString(R.string.very_active_label);
        olympianStr = context.getString(R.string.olympian_label);
        couchPotatoLen = mScalePaint.measureText(couchPotatoStr);
        fairlyActiveLen = mScalePaint.measureText(fairlyActiveStr);
        veryActiveLen = mScalePaint.measureText(veryActiveStr);
        olympianLen = mScalePaint.measureText(olympianStr);

        mPaintLine.setColor(Color.parseColor("#4daca5"));
        mPaintLine.setStrokeWidth(Utils.convertDpToPixel(1, getContext()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // elapsed counts the milliseconds since startTime. It stays 0 while startTime is 0, which
        // pins every animated element at its starting position.
        long lastTime = System.currentTimeMillis();
        long elapsed = 0;
        if (startTime != 0l)
            elapsed = lastTime - startTime;

        // Drawing needs a measured size and normalized bars. Scale entries are read for the band
        // only when bands are on.
        if (height != 0 && width != 0 && normalizePrimaryArray != null && (!hasBands || primaryScaleArray != null)) {

            // draw average band
            // ***********************************************************************************************************

            if (hasBands) {
                // While animating, each y is interpolated. At elapsed 0 the offset hp is 0, so y =
                // 0.95h - value*maxFactor, which is where the value sat under the old scale. At
                // elapsed = ANIMATION_INTERVAL, hp equals value*(maxFactor-1), so y = 0.95h - value.
                // Example: value 100 and maxFactor 1.5 halfway through give hp 25 and y = 0.95h -
                // 125.
                if (elapsed <= ANIMATION_INTERVAL) {
                    float hp = (float) primaryScaleArray[0].scaleValue * (maxFactor - 1) / ANIMATION_INTERVAL * (int) elapsed;
                    float firstY = 0.95f * height - (float) primaryScaleArray[0].scaleValue * maxFactor + hp;
                    hp = (float) primaryScaleArray[2].scaleValue * (maxFactor - 1) / ANIMATION_INTERVAL * (int) elapsed;
                    float thirdY = 0.95f * height - (float) primaryScaleArray[2].scaleValue * maxFactor + hp;
                    // avgBucket 3 shades from near the top down to the third line. Bucket 0 shades
                    // from the first line to the baseline. Any other bucket shades between its own
                    // line and the line below it.
                    if (avgBucket == 3)
                        canvas.drawRect(Math.max(gap * 1f, primaryScaleTextWidth + gap * 0.5f), 2, width, thirdY, mWhitePaint);
                    else {
                        if (avgBucket == 0) {
                            canvas.drawRect(Math.max(gap * 1f, primaryScaleTextWidth + gap * 0.5f), firstY, width, 0.95f * height, mWhitePaint);
                        } else {
                            hp = (float) primaryScaleArray[avgBucket].scaleValue * (maxFactor - 1) / ANIMATION_INTERVAL * (int) elapsed;
                            float thisY = 0.95f * height - (float) primaryScaleArray[avgBucket].scaleValue * maxFactor + hp;
                            hp = (float) primaryScaleArray[avgBucket - 1].scaleValue * (maxFactor - 1) / ANIMATION_INTERVAL * (int) elapsed;
                            float prevY = 0.95f * height - (float) primaryScaleArray[avgBucket - 1].scaleValue * maxFactor + hp;
                            canvas.drawRoundRect(Math.max(gap * 1f, primaryScaleTextWidth + gap * 0.5f), thisY, width, prevY, 10.0f, 10.0f, mWhitePaint);
                        }
                    }
                } else {
                    // With the animation finished, the lines sit at their final heights of 0.95h -
                    // scaleValue. The same band rules apply.
                    if (avgBucket == 3)
                        canvas.drawRect(Math.max(gap * 1f, primaryScaleTextWidth + gap * 0.5f), 2, width, 0.95f * height - (float) primaryScaleArray[2].scaleValue, mWhitePaint);
                    else {
                        if (avgBucket == 0) {
                            canvas.drawRect(Math.max(gap * 1f, primaryScaleTextWidth + gap * 0.5f), 0.95f * height - (float) primaryScaleArray[0].scaleValue, width, 0.95f * height, mWhitePaint);
                        } else {
                            canvas.drawRoundRect(Math.max(gap * 1f, primaryScaleTextWidth + gap * 0.5f), 0.95f * height - (float) primaryScaleArray[avgBucket].scaleValue, width,
                                    0.95f * height - (float) primaryScaleArray[avgBucket - 1].scaleValue, 10.0f, 10.0f, mWhitePaint);
                        }
                    }
                }
            }

            // draw Primary
            // ***********************************************************************************************************
            for (int i = 0; i < normalizePrimaryArray.length; i++) {
                // Each day takes a slot of four gaps, and its bar fills the first three. Example:
                // with startGap 20, gap 10 and i 2, the bar spans x 100 to 130, centred at 115.
                canvas.drawRoundRect(startGap + gap * i * 4, 0.95f * height - (float) normalizePrimaryArray[i], startGap + gap * i * 4 + gap * 3, 0.95f * height, 10.0f, 10.0f, mPaint);
            }

            // draw day values
            // ***********************************************************************************************************
            for (int i = 0; i < 7; i++) {
                // Day names are centred under the bar centre, startGap + 4*gap*i + 1.5*gap. The
                // baseline sits a third of a text height above the bottom edge, inside the strip
                // below the 0.95h baseline.
                float w = mTextPaint.measureText(getDay(i));
                float h = mTextPaint.descent() - mTextPaint.ascent();
                float x = startGap + gap * i * 4 + gap * 3 / 2;
                canvas.drawText(getDay(i), x - w / 2, getHeight() - h / 3, mTextPaint);
            }

            // Text height of the scale paint. A quarter of it centres unit labels vertically on
            // their lines, and a full height drops band labels just below their lines.
            float h = mScalePaint.descent() - mScalePaint.ascent();
            float w;

            if (elapsed <= ANIMATION_INTERVAL) {
                // draw primary scale unit + lines
                // ***********************************************************************************************************
                for (int i = 0; i < primaryScaleArray.length; i++) {

                    // The unit text is right-aligned inside a column of width
                    // primaryScaleTextWidth, with half a gap of padding. That keeps labels of
                    // different lengths flush against the lines.
                    w = primaryScaleTextWidth - mScalePaint.measureText(primaryScaleArray[i].scaleUnit) + gap * 0.5f;
                    // The same old-to-new interpolation as the band, so each label and its line
                    // move together.
                    float hp = (float) primaryScaleArray[i].scaleValue * (maxFactor - 1) / ANIMATION_INTERVAL * (int) elapsed;
                    float y = 0.95f * height - (float) primaryScaleArray[i].scaleValue * maxFactor + hp;

                    canvas.drawText(primaryScaleArray[i].scaleUnit, w, y + h / 4, mScalePaint);
                    // Lines start at whichever is larger, one gap or the end of the label column,
                    // so they never overlap the labels.
                    canvas.drawLine(Math.max(gap * 1f, primaryScaleTextWidth + gap * 0.5f), y, width, y, mScaleLinePaint);

                }

            } else {
                // draw primary scale unit + lines
                // ***********************************************************************************************************
                for (int i = 0; i < primaryScaleArray.length; i++) {
                    // After the animation, labels and lines are placed at their final heights.
                    w = primaryScaleTextWidth - mScalePaint.measureText(primaryScaleArray[i].scaleUnit) + gap * 0.5f;
                    canvas.drawText(primaryScaleArray[i].scaleUnit, w, 0.95f * height - (float) primaryScaleArray[i].scaleValue + h / 4, mScalePaint);
                    canvas.drawLine(Math.max(gap * 1f, primaryScaleTextWidth + gap * 0.5f), 0.95f * height - (float) primaryScaleArray[i].scaleValue, width, 0.95f * height
                            - (float) primaryScaleArray[i].scaleValue, mScaleLinePaint);
                }
            }

            if (hasBands) {
                // draw band labels
                if (elapsed <= ANIMATION_INTERVAL) {
                    // Each of the three lower labels is drawn one text height below its scale
                    // line. The interpolation matches the lines, so the labels ride with them. The
                    // top label is fixed at one text height from the top.
                    float hp = (float) primaryScaleArray[0].scaleValue * (maxFactor - 1) / ANIMATION_INTERVAL * (int) elapsed;
                    float firstY = 0.95f * height - (float) primaryScaleArray[0].scaleValue * maxFactor + hp;
                    canvas.drawText(couchPotatoStr, width - gap - couchPotatoLen, firstY + h, mScaleTextPaint);
                    hp = (float) primaryScaleArray[1].scaleValue * (maxFactor - 1) / ANIMATION_INTERVAL * (int) elapsed;
                    float thisY = 0.95f * height - (float) primaryScaleArray[1].scaleValue * maxFactor + hp;
                    canvas.drawText(fairlyActiveStr, width - gap - fairlyActiveLen, thisY + h, mScaleTextPaint);
                    hp = (float) primaryScaleArray[2].scaleValue * (maxFactor - 1) / ANIMATION_INTERVAL * (int) elapsed;
                    float prevY = 0.95f * height - (float) primaryScaleArray[2].scaleValue * maxFactor + hp;
                    canvas.drawText(veryActiveStr, width - gap - veryActiveLen, prevY + h, mScaleTextPaint);
                    canvas.drawText(olympianStr, width - gap - olympianLen, h, mScaleTextPaint);
                } else {
                    // These are the final positions, using the scale entries for the first three
                    // lines.
                    canvas.drawText(couchPotatoStr, width - gap - couchPotatoLen, 0.95f * height - (float) primaryScaleArray[0].scaleValue + h, mScaleTextPaint);
                    canvas.drawText(fairlyActiveStr, width - gap - fairlyActiveLen, 0.95f * height - (float) primaryScaleArray[1].scaleValue + h, mScaleTextPaint);
                    canvas.drawText(veryActiveStr, width - gap - veryActiveLen, 0.95f * height - (float) primaryScaleArray[2].scaleValue + h, mScaleTextPaint);
                    canvas.drawText(olympianStr, width - gap - olympianLen, h, mScaleTextPaint);
                }
            }

            // connect points
            // ***********************************************************************************************************

            mPath.reset();
            // The secondary series is optional. With a null array no path is built, and drawPath
            // gets an empty path.
            for (int i = 0; normalizeSecondaryArray != null && i < normalizeSecondaryArray.length; i++) {
                // For every point after the first, the path drops or rises to the new level at the
                // previous bar's centre, then runs horizontally to this bar's centre. When the
                // level is unchanged, a single horizontal segment suffices. The first segment
                // starts from x 0 instead of a bar centre.
                if (i > 0) {

                    // same level: a single line, otherwise a step of two lines

                    float prevY = 0.95f * height - (float) normalizeSecondaryArray[i - 1];
                    float prevX = startGap + gap * 4 * (i - 1) + gap * 1.5f;
                    float currY = 0.95f * height - (float) normalizeSecondaryArray[i];
                    float currX = startGap + gap * 4 * (i) + gap * 1.5f;
                    if (prevY == currY)
                        mPath.lineTo(currX, 0.95f * height - (float) normalizeSecondaryArray[i]);
                    else {
                        mPath.lineTo(prevX, currY);
                        mPath.lineTo(currX, 0.95f * height - (float) normalizeSecondaryArray[i]);
                    }

                    // The last level is extended to the right edge so the line spans the full
                    // chart width.
                    if (i == normalizeSecondaryArray.length - 1) {
                        mPath.lineTo(width, 0.95f * height - (float) normalizeSecondaryArray[i]);
                    }

                } else {
                    // The path starts at the left edge at the first value's height. The
                    // mPath.reset() above ensures every frame starts a fresh path.
                    mPath.moveTo(0, 0.95f * height - (float) normalizeSecondaryArray[i]);
                }
            }

            canvas.drawPath(mPath, mPaintLine);

            // animations
            // ***********************************************************************************************************
            if (elapsed < ANIMATION_INTERVAL && startTime > 0) {
                // Another frame is requested only while the elapsed time is under the interval and
                // the clock has been started. The delay is 1000 / FPS milliseconds in integer
                // arithmetic, so an FPS of 30 gives 33.
                Log.d("WeeklyChartsSingleView ", " frame -->" + elapsed);
                postInvalidateDelayed(1000 / FPS);
            }
        }

        // draw tooltip if needed
        // ***********************************************************************************************************
        if (isTouchEnabled && normalizePrimaryArray != null) {
            // getBarIndex maps the stored touch x to a day. An index outside bubbleArray ends
            // onDraw before any bubble is drawn.
            int index = getBarIndex(x);
            if (index < 0 || index >= bubbleArray.length)
                return;

            // draw the actual bubble
            float hp = startGap + gap * index * 4 + gap * 1.5f - bubble.getWidth() / 2;
            // The bubble is centred horizontally on the bar centre and placed at 5% of the height
            // from the top.
            BubbleObject object = bubbleArray[index];
            float vp = 0.05f * height;
            canvas.drawBitmap(bubble, hp, vp, mWhitePaint);
            // A connector is drawn from the bar top up to the bubble's bottom edge, unless py is
            // exactly 0.
            float py = 0.95f * height - (float) normalizePrimaryArray[index];

            // draw line
            if (py != 0)
                canvas.drawLine(hp + bubble.getWidth() / 2, py, hp + bubble.getWidth() / 2, vp + bubble.getHeight(), mBubbleLinePaint);

            // draw text
            float w1 = mBubblePaintLite.measureText(object.date);
            // Each text line is centred in the bubble. The date, primary and secondary texts sit
            // at 1.25, 2.25 and 3.25 line heights below the bubble top, and null texts are
            // skipped.
            float w2 = mBubblePaint.measureText("" + object.primaryText);
            float w3 = mBubblePaint.measureText("" + object.secondaryText);
            canvas.drawText(object.date, hp + (bubble.getWidth() - w1) / 2, vp + 1.25f * (mBubblePaintLite.descent() - mBubblePaintLite.ascent()), mBubblePaintLite);
            if (object.primaryText != null)
                canvas.drawText(object.primaryText, hp + (bubble.getWidth() - w2) / 2, vp + 2.25f * (mBubblePaint.descent() - mBubblePaint.ascent()), mBubblePaint);
            if (object.secondaryText != null)
                canvas.drawText(object.secondaryText, hp + (bubble.getWidth() - w3) / 2, vp + 3.25f * (mBubblePaint.descent() - mBubblePaint.ascent()), mBubblePaint);

        }

    }

    /*********************************************************************
     * Request the weekly chart series for the given factors
     *********************************************************************/
    @Override
    public void getData(String slug, String utcDate, String[] factors, float pointScale, WeekPageAdapter weekPageAdapter) {
        // These fields are stored before the request so the later callback and normalizeData can
        // use the date, scale and shared adapter.
        this.date = utcDate;
        this.pointScale = pointScale;
        this.weekPageAdapter = weekPageAdapter;
        // The first factor is primary. A missing second factor becomes "-", which matches none of
        // the secondary checks in normalizeData.
        primaryFactor = factors[0];
        secondaryFactor = factors.length > 1 ? factors[1] : "-";
        setPrimaryColor(primaryFactor);
        // Requests the "week" series for all factors, with this view as the callback.
        Api.get(_context).getChartSeries(Constants.access_token, slug, utcDate, "week", factors, this, 79);
    }

    /*********************************************************************
     * Pick the primary chart color by data type
     *********************************************************************/
    private void setPrimaryColor(String type) {
        // The two resource arrays are parallel. The colour at the matching type's index is applied
        // to the bar paint. With no match the colour stays unchanged, and with duplicate types the
        // last match wins.
        String[] dataTypes = getResources().getStringArray(R.array.charts_data_types);
        String[] dataColors = getResources().getStringArray(R.array.charts_colors);
        for (int p = 0; p < dataTypes.length; p++) {
            if (type.equals(dataTypes[p])) {
                mPaint.setColor(Color.parseColor(dataColors[p]));
            }
        }
    }

    /*********************************************************************
     * Normalize data
     *********************************************************************/
    @Override
    public void normalizeData() {
        // get primary Max
        double primMax = weekPageAdapter.getPrimaryMax();
        // minValue starts at the shared maximum, so it can only fall. If no value is below that
        // maximum, it stays equal to primMax, which the weight branch treats as a special case.
        double minValue = primMax;
        for (int i = 0; i < primaryArray.length; i++) {
            if (primaryArray[i] > primMax)
                primMax = primaryArray[i];
            if (primaryArray[i] < minValue)
                minValue = primaryArray[i];
        }

        // get secondary Max
        double secMax = weekPageAdapter.getSecondaryMax();
        // The secondary maximum starts from the adapter's stored value, and the loop is skipped
        // when there is no secondary series.
        for (int i = 0; secondaryArray != null && i < secondaryArray.length; i++) {
            if (secondaryArray[i] > secMax)
                secMax = secondaryArray[i];
        }

        // For activity, the three target values are folded into the maximum so every band line
        // fits on the chart. Scores are fixed on a 0 to 100 range.
        if (primaryFactor.equals("activity")) {
            for (int i = 0; i < 3; i++) {
                if (weekPageAdapter.getTargetValue(i) > primMax)
                    primMax = weekPageAdapter.getTargetValue(i);
            }
        } else if (primaryFactor.equals("sleep_score") || primaryFactor.equals("health_index"))
            primMax = 100;

        // When the two factors share a range, both series take the larger maximum, so equal values
        // draw at equal heights.
        if (isSameRangePair(primaryFactor, secondaryFactor)) {
            primMax = Math.max(primMax, secMax);
            secMax = Math.max(primMax, secMax);
        }


        // did primary Max value increase ??
        double oldMax = weekPageAdapter.getPrimaryMax();
        // When the maximum grows past a non-zero stored one, maxFactor records the ratio and
        // startTime is zeroed to replay the slide. Example: a stored 8000 and a new 12000 give
        // maxFactor 1.5.
        this.primaryMax = primMax;
        if (this.primaryMax > oldMax && oldMax != 0) {
            hasAnimation = true;
            startTime = 0;
            maxFactor = (float) (primMax / oldMax);
        }

        this.secondaryMax = secMax;
        // The voltage is the value that maps to 80% of the chart height. By default it is the
        // maximum.
        double primaryVoltage = primMax;
        double secondaryVoltage = secMax;

        // For weight, the voltage is twice the spread between max and min, raised to the max when
        // smaller. If all values equal the max, it is twice the max. Example: max 60 and min 50
        // give twice the spread 20, so the voltage is 60.
        if (primaryFactor.equals("weight_in_lbs")) {
            if (minValue == primMax)
                primaryVoltage = primaryVoltage / 5.0 * 10;
            else
                primaryVoltage = (primMax - minValue) / 5.0 * 10;
            primaryVoltage = Math.max(primaryVoltage, primMax);
        }


        // normalize primary and secondary
        for (int i = 0; i < primaryArray.length; i++) {
            // Example: height 500, value 6000 and voltage 12000 give a bar of 500*0.8*0.5 = 200
            // px. A zero voltage yields flat bars, avoiding division by zero. Both normalized
            // arrays must already be at least as long as primaryArray.
            if (primaryVoltage != 0)
                normalizePrimaryArray[i] = height * 0.8 * primaryArray[i] / primaryVoltage;
            else
                normalizePrimaryArray[i] = 0;

            if (secondaryArray != null) {
                if (secondaryVoltage != 0)
                    normalizeSecondaryArray[i] = height * 0.8 * secondaryArray[i] / secondaryVoltage;
                else
                    normalizeSecondaryArray[i] = 0;
            }
        }

        // place scales
        primaryScaleArray = new ScaleObject[4];
        // Fixed score thresholds used as the three band lines for sleep_score and health_index.
        int[] intArray = new int[]{70, 80, 90};

        // Band text and widths are swapped before the scales are built, so onDraw right-aligns the
        // right labels.
        adjustLabels(primaryFactor);
        avgBucket = 0;

        if (primaryFactor.equals("activity")) {
            for (int i = 0; i < 3; i++) {
                // get the corresponding value for our chart
                double value1;
                // all normalized to a 80% of chart height
                value1 = (height * 0.80 * (weekPageAdapter.getTargetValue(i) / primaryVoltage));
                // here we translate if the average is higher or lower in bucketed terms.
                double value2 = height * 0.80 * (primaryAvgInt / primaryVoltage);
                // avgBucket ends as i + 1 for the highest target the average exceeds. Comparing
                // the two pixel heights is the same as comparing primaryAvgInt with the target,
                // since both share the same scale.
                if (value2 > value1)
                    avgBucket = i + 1;
                // Labels are whole thousands by integer division, so a target of 7500 shows as
                // "7k".
                int t1 = (int) weekPageAdapter.getTargetValue(i) / 1000;
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText("" + t1 + "k"));
                ScaleObject newObject = new ScaleObject(t1 + "k", value1, "");
                primaryScaleArray[i] = newObject;
            }
            // Entry 3 is the zero baseline. Band code reads entries 0 to 2 as the three lines
            // above it.
            primaryScaleArray[3] = new ScaleObject("0", 0, "");

            hasBands = true;
        } else if (primaryFactor.equals("sleep_score")) {
            for (int i = 0; i < 3; i++) {
                // get the corresponding value for our chart
                double value1;
                // all normalized to a 80% of chart height
                value1 = (height * 0.80 * (intArray[i] / primaryVoltage));
                // here we translate if the average is higher or lower in bucketed terms.
                double value2 = height * 0.80 * (primaryAvgInt / primaryVoltage);
                if (value2 > value1)
                    avgBucket = i + 1;
                // The label width is measured on the same text the label shows.
                int t1 = intArray[i];
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText("" + t1 + "%"));
                ScaleObject newObject = new ScaleObject("" + t1 + "%", value1, "");
                primaryScaleArray[i] = newObject;
            }
            primaryScaleArray[3] = new ScaleObject("0%", 0, "");

            hasBands = true;
        } else if (primaryFactor.equals("health_index")) {
            for (int i = 0; i < 3; i++) {
                // get the corresponding value for our chart
                double value1;
                // all normalized to a 80% of chart height
                value1 = (height * 0.80 * (intArray[i] / primaryVoltage));
                // here we translate if the average is higher or lower in bucketed terms.
                double value2 = height * 0.80 * (primaryAvgInt / primaryVoltage);
                if (value2 > value1)
                    avgBucket = i + 1;
                int t1 = intArray[i];
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText("" + t1 + "%"));
                ScaleObject newObject = new ScaleObject("" + t1 + "%", value1, "");
                primaryScaleArray[i] = newObject;
            }
            primaryScaleArray[3] = new ScaleObject("0%", 0, "");

            hasBands = true;
        } else if (primaryFactor.equals("active_hours") || primaryFactor.equals("rest_hours")) {
            // Lines are placed every 2 units up to the truncated voltage. Example: a voltage of 9
            // gives scaleFactor 4, with lines at 2, 4, 6 and 8 plus a final "0" entry.
            int t1 = 1;
            int scaleFactor = (int) primaryVoltage / 2;

            primaryScaleArray = new ScaleObject[scaleFactor + 1];
            for (int i = 0; i < scaleFactor; i++) {
                // t1 * 2 is an int divided by the double voltage, so the fraction is not
                // truncated.
                double value1 = height * 0.80 * (t1 * 2 / primaryVoltage);
                String txt = t1 * 2 + getUnit(primaryFactor);
                getUnit(secondaryFactor);
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(txt));
                ScaleObject newObject = new ScaleObject(txt, value1, "");
                primaryScaleArray[i] = newObject;
                t1 += 1;
            }
            primaryScaleArray[scaleFactor] = new ScaleObject("0", 0, "");
            hasBands = false;
        } else if (primaryFactor.equals("activity_kcalories")) {
            // Lines fall every 100, switching to every 500 once the voltage reaches 500. Example:
            // a voltage of 1200 gives two lines, at 500 and 1000.
            int t1 = 1;
            int scaleFactor = (int) primaryVoltage / 100;

            if (primaryVoltage >= 500) {
                scaleFactor = (int) primaryVoltage / 500;
                t1 = 5;
            }

            // The array holds scaleFactor lines plus the zero entry in the last slot.
            primaryScaleArray = new ScaleObject[scaleFactor + 1];
            for (int i = 0; i < scaleFactor; i++) {
                double value1 = height * 0.80 * (t1 * 100 * (i + 1) / primaryVoltage);
                String txt = t1 * 100 * (i + 1) + getUnit(primaryFactor);
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(txt));
                ScaleObject newObject = new ScaleObject(txt, value1, "");
                primaryScaleArray[i] = newObject;
            }
            primaryScaleArray[scaleFactor] = new ScaleObject("0", 0, "");
            hasBands = false;
        } else if (primaryFactor.equals("distance_in_miles")) {
            // Lines fall every 0.5, switching to every 4 from 7.5 upward. Example: a voltage of
            // 3.0 gives six lines, from 0.5 to 3.0.
            double t1 = 0.5;
            int scaleFactor = (int) (primaryVoltage / t1);

            if (primaryVoltage >= 7.5) {
                scaleFactor = (int) primaryVoltage / 4;
                t1 = 4;
            }

            primaryScaleArray = new ScaleObject[scaleFactor + 1];
            for (int i = 0; i < scaleFactor; i++) {
                double value1 = height * 0.80 * (t1 * (i + 1) / primaryVoltage);
                // The step is a double, so labels concatenate as decimals such as "1.5" followed
                // by the unit.
                double txt = t1 * (i + 1);
                String unit = getUnit(primaryFactor);
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(txt + unit));
                ScaleObject newObject = new ScaleObject("" + txt + unit, value1, "");
                primaryScaleArray[i] = newObject;
            }
            primaryScaleArray[scaleFactor] = new ScaleObject("0.0", 0, "");
            hasBands = false;
        } else if (primaryFactor.equals("weight_in_lbs")) {
            String primaryUnit = getUnit(primaryFactor);
            String secondaryUnit = getUnit(secondaryFactor);
            // Weight always uses nine lines evenly spaced at i/8 of 80% of the height. The primary
            // label is the value a bar of that height shows, i/8 of the voltage.
            primaryScaleArray = new ScaleObject[9];

            for (int i = 0; i < 9; i++) {
                double value1 = height * 0.80 * (i / 8.0f);
                double dv1 = primaryVoltage * i / 8;

                // secondary bullet
                double value2 = (secondaryMax * (height * 0.80 * (i / 8.0f)) / (height * 0.80));
                String bullet2 = "" + (int) value2 + secondaryUnit;
                if (secondaryFactor.equals("distance_in_miles"))
                    bullet2 = String.format("%.1f", value2) + secondaryUnit;
                else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity"))
                    bullet2 = "" + (int) value2 / 1000 + secondaryUnit;

                String txt = String.format("%.1f", dv1);

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(txt + primaryUnit));
                // Secondary labels go in the third ScaleObject field, and their widest width is
                // tracked separately.
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(bullet2));
                ScaleObject newObject = new ScaleObject("" + txt + primaryUnit, value1, bullet2);
                primaryScaleArray[i] = newObject;
            }
            hasBands = false;
        } else if (primaryFactor.equals("play_minutes")) {
            // Lines fall every 10 minutes, switching to every 30 at 150 or more. Example: a
            // voltage of 90 gives nine lines, from 10 to 90.
            int t1 = 10;
            int scaleFactor = (int) (primaryVoltage / (double) t1);

            if (primaryVoltage >= 150) {
                scaleFactor = (int) primaryVoltage / 30;
                t1 = 30;
            }

            primaryScaleArray = new ScaleObject[scaleFactor + 1];
            for (int i = 0; i < scaleFactor; i++) {
                double value1 = height * 0.80 * (t1 * (i + 1) / primaryVoltage);
                int txt = t1 * (i + 1);
                String unit1 = getUnit(primaryFactor);
                getUnit(secondaryFactor);
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(txt + unit1));
                ScaleObject newObject = new ScaleObject("" + txt + unit1, value1, "");
                primaryScaleArray[i] = newObject;
            }
            primaryScaleArray[scaleFactor] = new ScaleObject("0", 0, "");
            hasBands = false;

        } else if (primaryFactor.equals("user_steps")) {
            // Labels count thousands of steps, with lines every 1000, switching to every 5000
            // above 15000. Example: a voltage of 20000 gives four lines, labelled 5, 10, 15 and
            // 20.
            int t1 = 1;
            int scaleFactor = (int) primaryVoltage / 1000;

            if (primaryVoltage > 15000) {
                scaleFactor = (int) primaryVoltage / 5000;
                t1 = 5;
            }

            primaryScaleArray = new ScaleObject[scaleFactor + 1];
            for (int i = 0; i < scaleFactor; i++) {
                double value1 = height * 0.80 * (t1 * 1000 * (i + 1) / primaryVoltage);
                String txt = t1 * (i + 1) + getUnit(primaryFactor);
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(txt));
                ScaleObject newObject = new ScaleObject("" + txt, value1, "");
                primaryScaleArray[i] = newObject;
            }
            primaryScaleArray[scaleFactor] = new ScaleObject("0", 0, "");
            hasBands = false;
        }

        // restart the clock if the previous animation has already finished
        long currentTime = System.currentTimeMillis();
        // A zero startTime, as set above when the maximum grew, skips this. Any clock restart for
        // that case is left to code outside this method.
        if (startTime > 0 && (currentTime - startTime) > ANIMATION_INTERVAL)
            startTime = currentTime;
    }

    /*********************************************************************
     * No secondary text for this chart
     *********************************************************************/
    @Override
    public String getSecondaryText() {
        return null;
    }

    /*********************************************************************
     * Set band labels and their widths for the primary factor
     *********************************************************************/
    private void adjustLabels(String primaryFactor) {

        if (primaryFactor.equals("activity")) {
            // The activity branch reloads the same four activity labels the constructor loaded.
            // Any other factor outside the three cases keeps whatever text and widths were last
            // set.
            couchPotatoStr = Utils.getString(R.string.couch_potato_label);
            fairlyActiveStr = Utils.getString(R.string.fairly_active_label);
            veryActiveStr = Utils.getString(R.string.very_active_label);
            olympianStr = Utils.getString(R.string.olympian_label);
            couchPotatoLen = mScalePaint.measureText(couchPotatoStr);
            fairlyActiveLen = mScalePaint.measureText(fairlyActiveStr);
            veryActiveLen = mScalePaint.measureText(veryActiveStr);
            olympianLen = mScalePaint.measureText(olympianStr);
        } else if (primaryFactor.equals("sleep_score")) {
            // Each change of text is followed by re-measuring, since onDraw positions labels by
            // the cached widths.
            couchPotatoStr = Utils.getString(R.string.sleep_label_1);
            fairlyActiveStr = Utils.getString(R.string.sleep_label_2);
            veryActiveStr = Utils.getString(R.string.sleep_label_3);
            olympianStr = Utils.getString(R.string.sleep_label_4);
            couchPotatoLen = mScalePaint.measureText(couchPotatoStr);
            fairlyActiveLen = mScalePaint.measureText(fairlyActiveStr);
            veryActiveLen = mScalePaint.measureText(veryActiveStr);
            olympianLen = mScalePaint.measureText(olympianStr);
        } else if (primaryFactor.equals("health_index")) {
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

    @Override
    public void refreshUI() {
        // Without primary data there is nothing to normalize. Otherwise the scales are rebuilt
        // before invalidate, so the next onDraw reads fresh heights.
        if (primaryArray != null) {
            normalizeData();
            invalidate();
        }
    }

}
