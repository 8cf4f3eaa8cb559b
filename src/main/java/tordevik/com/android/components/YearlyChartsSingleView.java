/*
 * Draws one year of a dog's data as a chart: bars for the primary series, optional shaded bands
 * with labels, a y-axis scale, a stepped line for the secondary series and a tap bubble. getData
 * records the request, picks the bar colour and asks Api for the yearly series, with this view as
 * the callback. refreshUI then runs normalizeData, which turns raw values into pixel heights and
 * builds primaryScaleArray, avgBucket and hasBands; onDraw only reads that state. When the new
 * maximum exceeds the adapter's previous one, maxFactor makes scale lines start stretched and
 * settle over ANIMATION_INTERVAL, with a redraw posted at FPS.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import tordevik.com.android.R;
import tordevik.com.android.adapters.YearPagerAdapter;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.utils.Utils;

public class YearlyChartsSingleView extends YearlyChartView {
    /**
     * Band holding the primary average, from 0 to 3: 0 is below the first target line, 3 is above
     * the third. onDraw shades only this band.
     */
    private int avgBucket = 0;
    /**
     * False for unbanded factors such as hours or steps; onDraw then skips the shaded band and
     * band labels, and the null check on primaryScaleArray is relaxed.
     */
    private boolean hasBands = true;
    /**
     * Paint for the horizontal grid lines drawn at each scale entry.
     */
    private Paint mScaleLinePaint = new Paint();

    /**
     * Four band label texts, bottom band first. adjustLabels swaps them per factor, and onDraw
     * right-aligns them at the right edge.
     */
    private String couchPotatoStr;
    private String fairlyActiveStr;
    private String veryActiveStr;
    private String olympianStr;

    /**
     * Cached pixel widths of the four labels, measured with mScalePaint. onDraw places each label
     * at width - gap - len, so a width must be remeasured whenever its text changes.
     */
    private float couchPotatoLen;
    private float fairlyActiveLen;
    private float veryActiveLen;
    private float olympianLen;


    public YearlyChartsSingleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleLinePaint.setColor(Color.parseColor("#84848484"));
        mScaleLinePaint.setStyle(Paint.Style.FILL);
        mScaleLinePaint.setStrokeWidth(2);
        mScaleLinePaint.setAntiAlias(true);
        // The typeface is set before the label widths are measured below, so the cached lengths
        // match the bold font.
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
    public String getSecondaryText() {
        // This chart has no secondary caption text.
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Elapsed time since startTime drives every animated position below. When it exceeds
        // ANIMATION_INTERVAL, the static branches draw the final layout.
        long currentTime = System.currentTimeMillis();
        long mSeconds = currentTime - startTime;

        // Nothing is drawn before layout gives a nonzero size, because every y position is a
        // fraction of height.
        if (height != 0 && width != 0) {
            // Bars need normalized data. The scale array is only demanded when bands are drawn.
            if (normalizePrimaryArray != null && (!hasBands || primaryScaleArray != null)) {
                /** Light Background for potential bar chart*/
                if (hasBands) {
                    if (mSeconds <= ANIMATION_INTERVAL) {
                        // Interpolates a scale line from v*maxFactor above the baseline
                        // (0.95*height) at t=0 down to v at t=ANIMATION_INTERVAL. For example,
                        // with maxFactor 2, v 100 and height 500, y runs from 475-200=275 to 375.
                        float top_pos = (maxFactor - 1) * (float) primaryScaleArray[0].scaleValue / ANIMATION_INTERVAL * (int) mSeconds + 0.95f * height - (float) primaryScaleArray[0].scaleValue * maxFactor;
                        float avg_pos = (maxFactor - 1) * (float) primaryScaleArray[2].scaleValue / ANIMATION_INTERVAL * (int) mSeconds + 0.95f * height - (float) primaryScaleArray[2].scaleValue * maxFactor;

                        // Bucket 3 shades from near the top edge down to the third target line.
                        // Bucket 0 shades from the first line down to the baseline. Other buckets
                        // shade between line avgBucket and line avgBucket-1.
                        if (avgBucket == 3) {
                            // The left edge clears the right-aligned scale text, but sits at least
                            // one gap from the view edge.
                            canvas.drawRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), 2, width, avg_pos , mWhitePaint);
                        } else if (avgBucket == 0) {
                            canvas.drawRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), top_pos, width, 0.95f * height , mWhitePaint);
                        } else { // all other buckets
                            // top_pos is recomputed here for the actual bucket instead of entry 0.
                            top_pos = (maxFactor - 1) * (float) primaryScaleArray[avgBucket].scaleValue / ANIMATION_INTERVAL * (int) mSeconds + 0.95f * height - (float) primaryScaleArray[avgBucket].scaleValue * maxFactor;
                            float bottom_pos = (maxFactor - 1) * (float) primaryScaleArray[avgBucket - 1].scaleValue / ANIMATION_INTERVAL * (int) mSeconds + 0.95f * height - (float) primaryScaleArray[avgBucket - 1].scaleValue * maxFactor;
                            canvas.drawRoundRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), top_pos, width, bottom_pos, 10, 10, mWhitePaint);
                        }
                    }else {
                        if (avgBucket == 3) {
                            canvas.drawRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), 2, width, 0.95f * height - (float) primaryScaleArray[2].scaleValue, mWhitePaint);
                        } else if (avgBucket == 0) {
                            canvas.drawRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), 0.95f * height - (float) primaryScaleArray[0].scaleValue, width, 0.95f * height, mWhitePaint);
                        } else {
                            canvas.drawRoundRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), 0.95f * height - (float) primaryScaleArray[avgBucket].scaleValue, width, 0.95f * height - (float) primaryScaleArray[avgBucket - 1].scaleValue, 10, 10, mWhitePaint);
                        }
                    }
                }
                /** Draw bar chart */
                for (int i = 0; i < normalizePrimaryArray.length; i++) {
                    // Each month takes a slot 4*gap wide, and the bar fills its first 3*gap. With
                    // startGap 20 and gap 10, bar 2 spans x 100 to 130, and its centre at +1.5*gap
                    // is 115.
                    canvas.drawRoundRect(startGap + gap * 4 * i, 0.95f * height - (float) normalizePrimaryArray[i],
                            startGap + gap * 4 * i + gap * 3, (float) 0.95 * height, 5, 5, mPaint);
                }
                /** Draw ticks under bar chart*/
                for (int i = 0; i < 12; i = i +2) {
                    Label label = labels[i];
                    if (label != null) {
                        float mMonthLength = mTextPaint.measureText("" + label.month);
                        float textHeight = mTextPaint.descent() - mTextPaint.ascent();
                        // Centres the tick under the bar at label.bar_position, using the same
                        // slot geometry as the bars.
                        float radius_x = startGap + label.bar_position * 4 * gap + gap * 3 / 2;
                        canvas.drawCircle(radius_x, getHeight() - textHeight, 3, mTextPaint);
                        // The month text is centred on the tick and sits a quarter line height
                        // above the bottom edge.
                        canvas.drawText("" + label.month, radius_x - mMonthLength / 2, getHeight() - textHeight / 4, mTextPaint);
                    }
                }
                float textHeight = mScalePaint.descent() - mScalePaint.ascent();
                /** Draw scale */
                if (mSeconds <= ANIMATION_INTERVAL) {
                    for (int i = 0; i < primaryScaleArray.length; i++) {
                        // Right-aligns each scale label so that its end lines up at
                        // primaryScaleTextWidth + 0.5*gap.
                        float x_offset = primaryScaleTextWidth - mScalePaint.measureText(primaryScaleArray[i].scaleUnit) + gap * 0.5f;
                        float y_offset = (maxFactor - 1) * (float) primaryScaleArray[i].scaleValue / ANIMATION_INTERVAL * (int) mSeconds + 0.95f * height - (float) primaryScaleArray[i].scaleValue * maxFactor;
                        // The text is nudged down by a quarter line height so it sits vertically
                        // around its grid line.
                        canvas.drawText(primaryScaleArray[i].scaleUnit, x_offset, y_offset + textHeight / 4, mScalePaint);
                        canvas.drawLine(Math.max(gap, primaryScaleTextWidth + gap * 0.5f), y_offset, width, y_offset, mScaleLinePaint);
                    }
                } else {
                    for (int i = 0; i < primaryScaleArray.length; i++) {
                        float x_offset = primaryScaleTextWidth - mScalePaint.measureText(primaryScaleArray[i].scaleUnit) + gap * 0.5f;
                        canvas.drawText(primaryScaleArray[i].scaleUnit, x_offset,
                                0.95f * height - (float) primaryScaleArray[i].scaleValue + textHeight / 4, mScalePaint);
                        canvas.drawLine(Math.max(gap, primaryScaleTextWidth + gap * 0.5f), 0.95f * height - (float) primaryScaleArray[i].scaleValue,
                                width, 0.95f * height - (float) primaryScaleArray[i].scaleValue, mScaleLinePaint);
                    }
                }
                /** Draw band labels */
                if (hasBands) {
                    if (mSeconds <= ANIMATION_INTERVAL) {
                        float textOffset = (maxFactor - 1) * (float) primaryScaleArray[0].scaleValue / ANIMATION_INTERVAL * (int) mSeconds + 0.95f * height - (float) primaryScaleArray[0].scaleValue * maxFactor;
                        // Each band label sits one text height below its line. Entries 0 to 2 are
                        // the three target lines, so labels land inside the bands above those
                        // lines.
                        canvas.drawText(couchPotatoStr, width - gap - couchPotatoLen, textOffset + textHeight, mScaleTextPaint);
                        textOffset = (maxFactor - 1) * (float) primaryScaleArray[1].scaleValue / ANIMATION_INTERVAL * (int) mSeconds + 0.95f * height - (float) primaryScaleArray[1].scaleValue * maxFactor;
                        canvas.drawText(fairlyActiveStr, width - gap - fairlyActiveLen, textOffset + textHeight, mScaleTextPaint);
                        textOffset = (maxFactor - 1) * (float) primaryScaleArray[2].scaleValue / ANIMATION_INTERVAL * (int) mSeconds + 0.95f * height - (float) primaryScaleArray[2].scaleValue * maxFactor;
                        canvas.drawText(veryActiveStr, width - gap - veryActiveLen, textOffset + textHeight, mScaleTextPaint);
                        // The top band's label is pinned one text height from the top, with no
                        // line to follow.
                        canvas.drawText(olympianStr, width - gap - olympianLen, textHeight, mScaleTextPaint);
                    } else {
                        canvas.drawText(couchPotatoStr, width - gap - couchPotatoLen, 0.95f * height - (float) primaryScaleArray[0].scaleValue + textHeight, mScaleTextPaint);
                        canvas.drawText(fairlyActiveStr, width - gap - fairlyActiveLen, 0.95f * height - (float) primaryScaleArray[1].scaleValue + textHeight, mScaleTextPaint);
                        canvas.drawText(veryActiveStr, width - gap - veryActiveLen, 0.95f * height - (float) primaryScaleArray[2].scaleValue + textHeight, mScaleTextPaint);
                        canvas.drawText(olympianStr, width - gap - olympianLen, textHeight, mScaleTextPaint);
                    }
                }
                /** Draw line chart */
                mPath.reset();
                for (int i = 0; normalizeSecondaryArray != null && i < normalizeSecondaryArray.length; i++) {
                    if (i > 0) {
                        // Each point is at its bar's centre (+1.5*gap), measured up from the same
                        // 0.95*height baseline as the bars.
                        float pre_y = 0.95f * height - (float) normalizeSecondaryArray[i - 1];
                        float pre_x = startGap + gap * 4 * (i - 1) + gap * 1.5f;
                        float cur_y = 0.95f * height - (float) normalizeSecondaryArray[i];
                        float cur_x = startGap + gap * 4 * i + gap * 1.5f;
                        // If the value changes, the path first jumps vertically at the previous
                        // bar's centre and then runs flat to the current centre, which gives a
                        // step shape.
                        if (pre_y == cur_y) {
                            mPath.lineTo(cur_x, 0.95f * height - (float) normalizeSecondaryArray[i]);
                        } else {
                            mPath.lineTo(pre_x, cur_y);
                            mPath.lineTo(cur_x, 0.95f * height - (float) normalizeSecondaryArray[i]);
                        }
                        // The last value is stretched flat to the right edge.
                        if (i == normalizeSecondaryArray.length - 1) {
                            mPath.lineTo(width, 0.95f * height - (float) normalizeSecondaryArray[i]);
                        }
                    } else {
                        // The first value starts at x=0 rather than at its bar centre. With a
                        // single point, only this move is recorded, so nothing visible is drawn.
                        mPath.moveTo(0, 0.95f * height - (float) normalizeSecondaryArray[i]);
                    }
                }
                canvas.drawPath(mPath, mPaintLine);
                // Frames are rescheduled only while inside the animation window and once startTime
                // has been set, so the static layout stops redrawing itself.
                if (mSeconds < ANIMATION_INTERVAL && startTime > 0) {
                    Log.d("YearlyChartsSingleView", " frame -->" + mSeconds);
                    postInvalidateDelayed(1000 / FPS);
                }
            }
        }
        if (isTouchEnabled && normalizePrimaryArray != null) {
            // getBarIndex maps the touch x to a bar slot. Out-of-range results, such as a touch
            // past the last bar, draw no bubble.
            int barIndex = getBarIndex(x);
            if (barIndex >= 0 && barIndex < bubbleArray.length) {
                // Centres the bubble bitmap on the bar centre (+1.5*gap), and the bubble's top is
                // fixed at 5% of the height.
                float start_bar = startGap + barIndex * 4 * gap + gap * 1.5f - bubble.getWidth() / 2;
                BubbleObject item = bubbleArray[barIndex];
                float start_bubble = 0.05f * height;
                canvas.drawBitmap(bubble, start_bar, start_bubble, mWhitePaint);
                // The connector runs from the bar top up to the bubble's bottom edge.
                float start_line = 0.95f * height - (float) normalizePrimaryArray[barIndex];
                if (start_line != 0) {
                    canvas.drawLine(start_bar + bubble.getWidth() / 2, start_line, start_bar + bubble.getWidth() / 2,
                            start_bubble + bubble.getHeight(), mBubbleLinePaint);
                }

                float text_width_1 = mBubblePaintLite.measureText(item.date);
                float text_width_2 = mBubblePaint.measureText("" + item.primaryText);
                float text_width_3 = mBubblePaint.measureText("" + item.secondaryText);

                // The three text rows sit at 1.25, 2.25 and 3.25 line heights below the bubble
                // top, each centred on the bubble width.
                canvas.drawText(item.date, start_bar + (bubble.getWidth() - text_width_1) / 2, start_bubble + (mBubblePaintLite.descent() - mBubblePaintLite.ascent()) * 1.25f, mBubblePaintLite);
                if (item.primaryText != null) {
                    canvas.drawText(item.primaryText, start_bar + (bubble.getWidth() - text_width_2) / 2, start_bubble + (mBubblePaint.descent() - mBubblePaint.ascent()) * 2.25f, mBubblePaint);
                }
                if (item.secondaryText != null) {
                    canvas.drawText(item.secondaryText, start_bar + (bubble.getWidth() - text_width_3) / 2, start_bubble + (mBubblePaint.descent() - mBubblePaint.ascent()) * 3.25f, mBubblePaint);
                }
            }
        }
    }


    @Override
    public void getData(String dog_slug, String mDate, String facets[], float pointScale, YearPagerAdapter pageAdapter) {
        // Stores the request context for normalizeData. facets must have at least one entry, and
        // "-" marks the absence of a secondary series.
        date = mDate;
        this.pointScale = pointScale;
        yearPageAdapter = pageAdapter;
        primaryFactor = facets[0];
        secondaryFactor = facets.length > 1 ? facets[1] : "-";
        // The bar colour is set before the request, so the bars already use the factor's colour
        // when data arrives.
        setPrimaryColor(primaryFactor);


        // The series comes back asynchronously through this view as the callback. refreshUI has no
        // effect until primaryArray has been filled.
        Api.get(_context).getChartSeries(Constants.access_token, dog_slug, mDate, "year", facets, this, 79);
    }

    private void setPrimaryColor(String primaryFactor) {
        // Colour lookup relies on two parallel resource arrays: the colour at index i belongs to
        // the data type at index i. If nothing matches, mPaint keeps its previous colour.
        String[] factors = getResources().getStringArray(R.array.charts_data_types);
        String[] colors = getResources().getStringArray(R.array.charts_colors);
        for (int i = 0; i < factors.length; i++){
            if (primaryFactor.equals(factors[i])) mPaint.setColor(Color.parseColor(colors[i]));
        }
    }

    @Override
    public void normalizeData() {
        // Both max and min start from the adapter's stored maximum. The scale therefore never
        // shrinks below earlier pages, and min can be no larger than that value.
        double primaryVal = yearPageAdapter.getPrimaryMax();
        double min = primaryVal;
        //we need the maximum of each array and the minimum of the primary one
        for (int i = 0; i < primaryArray.length; i++) {
            if (primaryArray[i] > primaryVal) primaryVal = primaryArray[i];
            if (primaryArray[i] < min) min = primaryArray[i];
        }
        double secondaryVal = yearPageAdapter.getSecondaryMax();
        for (int i = 0; secondaryArray != null && i < secondaryArray.length; i++) {
            if (secondaryArray[i] > secondaryVal) secondaryVal = secondaryArray[i];
        }
        /** If the required data is activity or sleep score and the maximum is less than the required limit of goal or excellent */
        if (primaryFactor.equals("activity")) {
            // For activity, the top of the scale is raised to cover the first three target values,
            // so every band line fits.
            for (int i = 0; i < 3; i++) {
                if (yearPageAdapter.getTargetValue(i) > primaryVal)
                    primaryVal = yearPageAdapter.getTargetValue(i);
            }
        } else if (primaryFactor.equals("sleep_score") || primaryFactor.equals("health_index")) {
            // These scores use a fixed 0 to 100 scale, whatever the data.
            primaryVal = 100;
        }
        // Factors that share a range are drawn against a common maximum, so bar heights and line
        // heights compare directly.
        if (isSameRangePair(primaryFactor, secondaryFactor)) {
            primaryVal = Math.max(primaryVal, secondaryVal);
            secondaryVal = Math.max(primaryVal, secondaryVal);
        }
        double lastPrimaryVal = yearPageAdapter.getPrimaryMax();
        primaryMax = primaryVal;
        secondaryMax = secondaryVal;
        // A larger maximum than the adapter's previous one starts the shrink animation. For
        // example, going from 10000 to 15000 gives maxFactor 1.5. A previous value of 0 would
        // divide by zero, so it starts no animation.
        if (primaryMax > lastPrimaryVal && lastPrimaryVal != 0) {
            hasAnimation = true;
            startTime = 0;
            maxFactor = (float) (primaryVal / lastPrimaryVal);
        }
        /** The scale of primary y should always start with zero and can be divided by five*/
        double primaryDivisor = primaryVal;
        // Weight bars are scaled against ten steps of the data spread rather than the maximum,
        // raised to the maximum when smaller. With min 40 and max 50, base is 2 and ten steps are
        // 20, so primaryDivisor is 50. If all values are equal, base is min/5.
        if (primaryFactor.equals("weight_in_lbs")) {
            double base = 0;
            if (min == primaryDivisor) base = min / 5;
            else base = (primaryDivisor - min) / 5;
            primaryDivisor = Math.max(base * 10, primaryVal);
        }
        for (int i = 0; i < primaryArray.length; i++) {
            if (primaryVal != 0) {
                // Bars reach at most 0.8*height above the baseline at 0.95*height, which leaves
                // the top 15% free for the bubble and labels.
                normalizePrimaryArray[i] = height * 0.8 * primaryArray[i] / primaryDivisor;
            } else {
                normalizePrimaryArray[i] = 0;
            }
            // Indexes the secondary arrays with the primary length, so the two series must be the
            // same length.
            if (secondaryArray != null) {
                if (secondaryVal != 0) {
                    normalizeSecondaryArray[i] = height * 0.8 * secondaryArray[i] / secondaryVal;
                } else {
                    normalizeSecondaryArray[i] = 0;
                }
            }
        }
        // The default size of 4 holds three band lines plus a zero line. Unbanded factors below
        // replace it with a size that fits their tick count.
        primaryScaleArray = new ScaleObject[4];
        // Percent thresholds for the three sleep and health band lines.
        int scales[] = {70, 80, 90};
        adjustLabels(primaryFactor);
        avgBucket = 0;

        if (primaryFactor.equals("activity")) { // bands for activity
            for (int i = 0; i < 3; i++) {
                // Pixel height of target i. avgBucket ends as one past the last target whose
                // height primaryAvgInt exceeds. With targets of 5k, 10k and 15k and an average of
                // 12k, it is 2.
                double value = height * 0.8 * yearPageAdapter.getTargetValue(i) / primaryVal;
                if (height * 0.8 * primaryAvgInt / primaryVal > value) {
                    avgBucket = (i + 1);
                }

                // The cast applies before the division, so a target of 7500 is labelled "7k".
                int textVal = (int) yearPageAdapter.getTargetValue(i) / 1000;
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(textVal + "k"));

                ScaleObject item = new ScaleObject(textVal + "k", value, "");
                primaryScaleArray[i] = item;
            }
            primaryScaleArray[3] = (new ScaleObject("0", 0, ""));
            hasBands = true;

        } else if (primaryFactor.equals("sleep_score")) { // bands for quality sleep
            for (int i = 0; i < 3; i++) {
                // Each band line sits at its percent of a 100-point scale, so 80 falls at 0.8 of
                // the bar range.
                double value = height * 0.8 * (scales[i] / primaryVal);
                if (height * 0.8 * primaryAvgInt / primaryVal > value) {
                    avgBucket = (i + 1);
                }

                int textVal = scales[i];
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(textVal + "%"));

                ScaleObject item = new ScaleObject(textVal + "%", value, "");
                primaryScaleArray[i] = item;
            }
            primaryScaleArray[3] = (new ScaleObject("0%", 0, ""));
            hasBands = true;
        } else if (primaryFactor.equals("health_index")) { // bands for health index
            for (int i = 0; i < 3; i++) {
                double value = height * 0.8 * (scales[i] / primaryVal);
                if (height * 0.8 * primaryAvgInt / primaryVal > value) {
                    avgBucket = (i + 1);
                }

                int textVal = scales[i];
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(textVal + "%"));

                ScaleObject item = new ScaleObject(textVal + "%", value, "");
                primaryScaleArray[i] = item;
            }
            primaryScaleArray[3] = (new ScaleObject("0%", 0, ""));
            hasBands = true;
        } else if (primaryFactor.equals("active_hours") || primaryFactor.equals("rest_hours")) { // hours
            // Ticks every 2 hours below the maximum, plus a zero entry at the end. For a maximum
            // of 9, the ticks are 2, 4, 6 and 8 at 0.8*height*t/9.
            int number = (int) primaryVal / 2;
            primaryScaleArray = new ScaleObject[number + 1];
            for (int i = 0; i < number; i++) {
                double value = height * 0.8 * ((i + 1) * 2) / primaryVal;
                int textVal = (i + 1) * 2;
                String primaryUnit = getUnit(primaryFactor);
                String secondaryUnit = getUnit(secondaryFactor);

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(textVal + primaryUnit));

                ScaleObject item = new ScaleObject(textVal + primaryUnit, value, "");
                primaryScaleArray[i] = (item);
            }
            primaryScaleArray[number] = (new ScaleObject("0", 0, ""));

            hasBands = false;


        } else if (primaryFactor.equals("activity_kcalories")) { // kcal
            int number = 0;
            int multiple = 5;
            // At 500 kcal or more, ticks step by 500, otherwise by 100. A maximum of 1200 gives
            // ticks at 500 and 1000, and 120 gives a single tick at 100.
            if (primaryVal >= 500) {
                number = (int) primaryVal / 500;
                multiple = 5;
            } else {

                number = (int) primaryVal / 100;
                multiple = 1;
            }
            primaryScaleArray = new ScaleObject[number + 1];
            for (int i = 0; i < number; i++) {
                double height_factor = height * 0.8;
                double value = height_factor * (multiple * 100 * (i + 1)) / primaryVal;
                int textVal = (multiple * 100 * (i + 1));
                String primaryUnit = getUnit(primaryFactor);

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(textVal + primaryUnit));
                ScaleObject item = new ScaleObject(textVal + primaryUnit, value, "");
                primaryScaleArray[i] = item;
            }
            primaryScaleArray[number] = (new ScaleObject("0", 0, ""));
            hasBands = false;
        } else if (primaryFactor.equals("distance_in_miles")) {
            int number = 0;
            double multiple = 0.5;
            // At 7.5 miles or more, ticks step by 4 miles, otherwise by 0.5. A maximum of 3.2
            // gives six ticks, 0.5 to 3.0, printed as doubles.
            if (primaryVal >= 7.5) {
                number = (int) primaryVal / 4;
                multiple = 4;
            } else {
                number = (int) (primaryVal / 0.5);
                multiple = 0.5;
            }
            primaryScaleArray = new ScaleObject[number + 1];
            for (int i = 0; i < number; i++) {
                double height_factor = height * 0.8;
                double value = height_factor * ((i + 1) * multiple) / primaryVal;
                double textVal = (i + 1) * multiple;
                String primaryUnit = getUnit(primaryFactor);

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(textVal + primaryUnit));
                ScaleObject item = new ScaleObject(textVal + primaryUnit, value, "");
                primaryScaleArray[i] = item;
            }
            primaryScaleArray[number] = (new ScaleObject("0.0", 0, ""));
            hasBands = false;
        } else if (primaryFactor.equals("weight_in_lbs")) {
            String primaryUnit = getUnit(primaryFactor);
            String secondaryUnit = getUnit(secondaryFactor);
            /** Weight should always have 9 scales */
            primaryScaleArray = new ScaleObject[9];
            for (int i = 0; i < primaryScaleArray.length; i++) {
                double height_factor = height * 0.8;
                double value = height_factor * (i * 1.f / 8);
                // Each line is labelled with the value a bar of its height shows.
                double virtualVal = primaryDivisor * i / 8;
                // Maps the same pixel height back onto secondaryMax, so one grid line also carries
                // a secondary-axis label.
                double secondaryValue = value * secondaryVal / height_factor;

                String primaryText = String.format("%.1f", virtualVal);
                String secondaryText = (int) secondaryValue + secondaryUnit;
                // The secondary label format depends on the factor: one decimal place for
                // distance, thousands for steps and activity, and whole numbers otherwise.
                if (secondaryFactor.equals("distance_in_miles")) {
                    secondaryText = String.format("%.1f", secondaryValue) + secondaryUnit;
                } else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    secondaryText = ((int) secondaryValue) / 1000 + secondaryUnit;
                }

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(primaryText + primaryUnit));
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryText));

                ScaleObject item = new ScaleObject(primaryText + primaryUnit, value, secondaryText);
                primaryScaleArray[i] = item;
            }
            hasBands = false;
        } else if (primaryFactor.equals("play_minutes")) { // minutes for excercise
            //minutes y axis
            int number = 3;
            int multiple = 30;
            // The condition means a maximum of 150 minutes or more. Above that, ticks step by 30
            // minutes, otherwise by 10. A maximum of 200 gives 30 to 180.
            if (3 * primaryVal >= 450) {
                number = (int) primaryVal / 30;
                multiple = 30;
            } else {
                number = (int) (primaryVal / 10);
                multiple = 10;
            }
            primaryScaleArray = new ScaleObject[number + 1];
            for (int i = 0; i < number; i++) {
                double height_factor = height * 0.8;
                double value = height_factor * (multiple * (i + 1)) / primaryVal;
                int textVal = (multiple * (i + 1));
                String primaryUnit = getUnit(primaryFactor);
                String secondaryUnit = getUnit(secondaryFactor);

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(textVal + primaryUnit));

                ScaleObject item = new ScaleObject(textVal + primaryUnit, value, "");
                primaryScaleArray[i] = item;
            }
            primaryScaleArray[number] = (new ScaleObject("0", 0, ""));
            hasBands = false;
        } else if (primaryFactor.equals("user_steps")) { // steps
            int number = 5;
            int multiple = 5;
            // Above 15000 steps, ticks step by 5k, otherwise by 1k. A maximum of 23000 gives ticks
            // labelled 5, 10, 15 and 20, at 0.8*height*(5000*(i+1))/23000.
            if (primaryVal > 15000) {
                //for multiple of 5k
                number = (int) primaryVal / (5 * 1000);
                multiple = 5;
            } else {
                //for multiple of 1k
                number = (int) primaryVal / 1000;
                multiple = 1;
            }
            primaryScaleArray = new ScaleObject[number + 1];
            for (int i = 0; i < number; i++) {
                double height_factor = height * 0.8;
                double value = height_factor * (multiple * 1000 * (i + 1)) / primaryVal;
                int textVal = (multiple * (i + 1));
                String primaryUnit = getUnit(primaryFactor);

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(textVal + primaryUnit));
                ScaleObject item = new ScaleObject(textVal + primaryUnit, value, "");
                primaryScaleArray[i] = item;
            }
            primaryScaleArray[number] = (new ScaleObject("0", 0, ""));

            hasBands = false;
        }
        long currentTime = System.currentTimeMillis();

        // Once a finished animation is normalized again, its clock restarts from now. The next
        // onDraw calls then take the interpolating branches again.
        if (startTime > 0 && currentTime - startTime > ANIMATION_INTERVAL) {
            startTime = currentTime;
        }

    }

    private void adjustLabels(String primaryFactor) {
        // Only the three banded factors replace the band texts, and each set is remeasured so
        // right alignment stays correct. Other factors keep whatever labels were set last.
        if (primaryFactor.equals("activity")) {
            couchPotatoStr = Utils.getString(R.string.couch_potato_label);
            fairlyActiveStr = Utils.getString(R.string.fairly_active_label);
            veryActiveStr = Utils.getString(R.string.very_active_label);
            olympianStr = Utils.getString(R.string.olympian_label);


            couchPotatoLen = mScalePaint.measureText(couchPotatoStr);
            fairlyActiveLen = mScalePaint.measureText(fairlyActiveStr);
            veryActiveLen = mScalePaint.measureText(veryActiveStr);
            olympianLen = mScalePaint.measureText(olympianStr);

        } else if (primaryFactor.equals("sleep_score")) { // bands for quality sleep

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
        // Nothing happens until series data has arrived. normalizeData must run before invalidate,
        // because onDraw reads only the arrays it builds.
        if (primaryArray != null) {
            normalizeData();
            invalidate();
        }
    }
}
