/*
 * Draws one month of daily values as rounded bars, with an optional stepped line for a second
 * series, horizontal scale lines with labels and, for some factors, a highlighted band with band
 * labels. getData requests the month's series. refreshUI, once primaryArray is filled, runs
 * normalizeData to turn raw values into pixel heights and build primaryScaleArray, then
 * invalidates so onDraw paints from those arrays. When the new primary maximum exceeds the
 * adapter's, normalizeData sets maxFactor and clears startTime, and onDraw slides the scale lines,
 * band and band labels from their positions under the old maximum to their final ones, reposting
 * frames until ANIMATION_INTERVAL has passed. When touch is enabled, the touched bar gets a bubble
 * showing its date and values.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import tordevik.com.android.R;
import tordevik.com.android.adapters.MonthPageAdapter;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.utils.Utils;

public class MonthlyChartsViewSingle extends MonthlyChartView {

    /**
     * Band that the primary average falls in, counted as the number of the three target lines it
     * exceeds: 0 highlights from the lowest line down to the baseline, 3 highlights above the
     * highest line, and 1 or 2 highlight between two adjacent lines.
     */
    private int avgBucket = 0;
    /**
     * Whether the highlighted band and the four band labels are drawn; normalizeData sets it per
     * primary factor, true only for activity, sleep_score and health_index.
     */
    private boolean hasBands = true;
    /**
     * Paint for the horizontal scale lines drawn across the chart at each primaryScaleArray
     * height.
     */
    private Paint mScaleLinePaint = new Paint();
    private String couchPotatoStr;
    /**
     * Each label keeps its measured pixel width so onDraw can right-align it at width - gap
     * without measuring on every frame; adjustLabels re-measures whenever it swaps the text.
     */
    private float couchPotatoLen;
    private String fairlyActiveStr;
    private float fairlyActiveLen;
    private String veryActiveStr;
    private float veryActiveLen;
    private String olympianStr;
    private float olympianLen;

    public MonthlyChartsViewSingle(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleLinePaint.setColor(Color.parseColor("#84848484"));
        mScaleLinePaint.setStyle(Paint.Style.FILL);
        mScaleLinePaint.setStrokeWidth(2f);
        mScaleLinePaint.setAntiAlias(true);
        // The typeface is set before the label widths are measured, so the cached widths match the
        // font the labels are later drawn in.
        mScalePaint.setTypeface(Utils.getTypeFace(context,
                Utils.Fonts.brandon_bold));

        couchPotatoStr = context.getString(R.string.couch_potato_label);
        fairlyActiveStr =  context.getString(R.string.fairly_active_label);
        veryActiveStr =  context.getString(R.string.very_active_label);
        olympianStr = context.getString(R.string.olympian_label);

        couchPotatoLen = mScalePaint.measureText(couchPotatoStr);
        fairlyActiveLen = mScalePaint.measureText(fairlyActiveStr);
        veryActiveLen = mScalePaint.measureText(veryActiveStr);
        olympianLen = mScalePaint.measureText(olympianStr);

        // mPaintLine strokes the secondary-series path at 1dp, converted to pixels for the device
        // density.
        mPaintLine.setColor(Color.parseColor("#4daca5"));
        mPaintLine.setStrokeWidth(Utils.convertDpToPixel(1, getContext()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The animation clock: fr is the time since startTime, and it stays 0 while startTime is
        // 0, so such a frame draws every animated item at its starting position.
        super.onDraw(canvas);
        long currentTime = System.currentTimeMillis();
        long fr = 0;
        if (startTime != 0) {
            fr = currentTime - startTime;
        }

        // touch graph + animation graph
        if (height != 0 && width != 0 && normalizePrimaryArray != null && (!hasBands || (hasBands && primaryScaleArray != null))) {

            // The band highlight is painted first so the bars, scale lines and labels drawn
            // afterwards sit on top of it; its left edge starts past the scale-label column.
            if (hasBands) {

                 if (fr <= ANIMATION_INTERVAL) {

                     float ya0 = (float) primaryScaleArray[0].scaleValue;
                     // Offsets interpolate linearly from the line's height under the old maximum
                     // (ya * maxFactor) to its final height (ya) as fr runs from 0 to
                     // ANIMATION_INTERVAL. For example, with height 1000, ya 400 and maxFactor
                     // 1.5, off is 350 at the start, 450 halfway and 550 at the end.
                     float off0 = (maxFactor - 1) * ya0 / ((float) ANIMATION_INTERVAL) * (int) fr + height * 0.95f - ya0 * maxFactor;

                     float ya2 = (float) primaryScaleArray[2].scaleValue;
                     float off2 = (maxFactor - 1) * ya2 / ((float) ANIMATION_INTERVAL) * (int) fr + height * 0.95f - ya2 * maxFactor;

                     switch (avgBucket) {
                         case 3:
                             // avgBucket 3: the band runs from near the top of the view (y = 2)
                             // down to the third target line.
                             canvas.drawRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), 2, width, off2, mWhitePaint);
                             break;
                         case 0:
                             // avgBucket 0: the band runs from the lowest target line down to the
                             // 95% baseline.
                             canvas.drawRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), off0, width, height * 0.95f, mWhitePaint);
                             break;
                         default:
                             float y1 = (float) primaryScaleArray[avgBucket].scaleValue;
                             float offA = (maxFactor - 1) * y1 / ((float) ANIMATION_INTERVAL) * (int) fr + height * 0.95f - y1 * maxFactor;
                             float y2 = (float) primaryScaleArray[avgBucket-1].scaleValue;
                             float offB = (maxFactor - 1) * y2 / ((float) ANIMATION_INTERVAL) * (int) fr + height * 0.95f - y2 * maxFactor;
                             // avgBucket 1 or 2: entry avgBucket is the upper target line and
                             // entry avgBucket-1 the lower one, so the rounded rect spans the two
                             // lines that bracket the average.
                             canvas.drawRoundRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), offA, width, offB, 10, 10, mWhitePaint);
                            break;
                    }

                } else {
                     // Once the animation time has passed, the same band is drawn at the final,
                     // non-scaled heights.
                     switch (avgBucket) {
                         case 3:
                             canvas.drawRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), 2, width, height * 0.95f - (float) primaryScaleArray[2].scaleValue, mWhitePaint);
                             break;
                         case 0:
                             canvas.drawRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), height * 0.95f - (float) primaryScaleArray[0].scaleValue, width, height * 0.95f, mWhitePaint);
                             break;
                         default:
                             canvas.drawRoundRect(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), height * 0.95f - (float) primaryScaleArray[avgBucket].scaleValue, width, height * 0.95f - (float) primaryScaleArray[avgBucket-1].scaleValue, 10, 10, mWhitePaint);
                            break;
                    }
                }
            }

            // rect
            for (int k = 0; k < normalizePrimaryArray.length; k++) {
                // Each day takes four gap widths: a bar three gaps wide, then one empty gap. Bars
                // grow up from the baseline at 95% of the height, and a bar at the maximum reaches
                // 80% of the height.
                canvas.drawRoundRect((gap * k) * 4 + startGap, height * 0.95f - (float) normalizePrimaryArray[k], startGap + (gap * k * 4) + gap * 3, height * 0.95f, 5, 5, mPaint);
            }


            // Day markers for days 1, 8, 15 and 22 sit under the centres of bars 0, 7, 14 and 21
            // (x = startGap + 28*q*gap + 1.5*gap), each with a dot and a centred number near the
            // bottom edge.
            for (int q = 0; q < 4; q++) {

                float m = mTextPaint.measureText("" + (q * 7 + 1));
                float yt = mTextPaint.descent() - mTextPaint.ascent();
                float k1 = ((gap * q * 7) * 4 + startGap + gap * 3 / 2);
                canvas.drawCircle(k1, getHeight() - yt, 3, mTextPaint);
                canvas.drawText("" + (q * 7 + 1), k1 - m / 2, getHeight() - yt / 4, mTextPaint);

            }
            // ytScale is the full text height of the scale font. Adding a quarter of it to a
            // line's y drops the label baseline so the text lines up roughly with the line.
            float ytScale = mScalePaint.descent() - mScalePaint.ascent();

            if (fr <= ANIMATION_INTERVAL) {
                for (int i = 0; i < primaryScaleArray.length; i++) {
                    // Subtracting the label width from primaryScaleTextWidth right-aligns every
                    // scale label against the widest label measured in normalizeData.
                    float m = primaryScaleTextWidth - mScalePaint.measureText(primaryScaleArray[i].scaleUnit);

                    float ya = (float) primaryScaleArray[i].scaleValue;
                    float off = (maxFactor - 1) * ya / ((float) ANIMATION_INTERVAL) * (int) fr + height * 0.95f - ya * maxFactor;

                    canvas.drawText(primaryScaleArray[i].scaleUnit, m + gap * 0.5f, ytScale / 4 + (off), mScalePaint);
                    canvas.drawLine(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), off, width, off, mScaleLinePaint);
                }
            } else {
                for (int i = 0; i < primaryScaleArray.length; i++) {
                    float l = primaryScaleTextWidth - mScalePaint.measureText(primaryScaleArray[i].scaleUnit);

                    canvas.drawText(primaryScaleArray[i].scaleUnit, l + gap * 0.5f, height * 0.95f - (float) primaryScaleArray[i].scaleValue + ytScale / 4, mScalePaint);
                    canvas.drawLine(Math.max(gap * 1, primaryScaleTextWidth + gap * 0.5f), height * 0.95f - (float) primaryScaleArray[i].scaleValue, width, height * 0.95f - (float) primaryScaleArray[i].scaleValue, mScaleLinePaint);
                }
            }


            // Band labels are drawn one text height below their target line, so each names the
            // band beneath that line. The fourth label is pinned one text height below the top of
            // the view.
            if (hasBands) {
                 if (fr <= ANIMATION_INTERVAL) {
                     float ya0 = (float) primaryScaleArray[0].scaleValue;
                     float off0 = (maxFactor - 1) * ya0 / ((float) ANIMATION_INTERVAL) * (int) fr + height * 0.95f - ya0 * maxFactor;
                     canvas.drawText(couchPotatoStr, width - gap - couchPotatoLen, off0 + ytScale, mScaleTextPaint);

                     float ya1 = (float) primaryScaleArray[1].scaleValue;
                     float off1 = (maxFactor - 1) * ya1 / ((float) ANIMATION_INTERVAL) * (int) fr + height * 0.95f - ya1 * maxFactor;
                     canvas.drawText(fairlyActiveStr, width - gap - fairlyActiveLen, off1 + ytScale, mScaleTextPaint);

                     float ya2 = (float) primaryScaleArray[2].scaleValue;
                     float off2 = (maxFactor - 1) * ya2 / ((float) ANIMATION_INTERVAL) * (int) fr + height * 0.95f - ya2 * maxFactor;
                     canvas.drawText(veryActiveStr, width - gap - veryActiveLen, off2 + ytScale, mScaleTextPaint);

                     canvas.drawText(olympianStr, width - gap - olympianLen, ytScale, mScaleTextPaint);
                } else {
                    canvas.drawText(couchPotatoStr, width - gap - couchPotatoLen, height * 0.95f - (float) primaryScaleArray[0].scaleValue + ytScale, mScaleTextPaint);
                    canvas.drawText(fairlyActiveStr, width - gap - fairlyActiveLen, height * 0.95f - (float) primaryScaleArray[1].scaleValue + ytScale, mScaleTextPaint);
                    canvas.drawText(veryActiveStr, width - gap - veryActiveLen, height * 0.95f - (float) primaryScaleArray[2].scaleValue + ytScale, mScaleTextPaint);
                    canvas.drawText(olympianStr, width - gap - olympianLen, ytScale, mScaleTextPaint);
                }
            }


            // line
            mPath.reset();

            // The secondary path starts at the left edge at the first value and ends by running
            // horizontally to the right edge at the last value. From then on, each change in value
            // is drawn as a vertical move at the previous bar's centre followed by a horizontal
            // run to the current bar's centre; equal neighbouring values skip the vertical move.
            for (int i = 0; normalizeSecondaryArray != null && i < normalizeSecondaryArray.length; i++) {
                if (i > 0) {
                    float y1 = height * 0.95f - (float) normalizeSecondaryArray[i - 1];
                    float x1 = startGap + gap * 4 * (i - 1) + gap * 3 / 2;
                    float y2 = height * 0.95f - (float) normalizeSecondaryArray[i];
                    float x2 = startGap + gap * 4 * i + gap * 3 / 2;

                    if (y1 == y2)
                        mPath.lineTo(x2, height * 0.95f - (float) normalizeSecondaryArray[i]);
                    else {
                        mPath.lineTo(x1, y2);
                        mPath.lineTo(x2, height * 0.95f - (float) normalizeSecondaryArray[i]);
                    }

                    if (i == normalizeSecondaryArray.length - 1)
                        mPath.lineTo(width, height * 0.95f - (float) normalizeSecondaryArray[i]);

                } else
                    mPath.moveTo(0, height * 0.95f - (float) normalizeSecondaryArray[i]);
            }
            canvas.drawPath(mPath, mPaintLine);

            // New frames are requested only while the animation is running and startTime has been
            // set; with startTime 0 this method schedules nothing.
            if (fr < ANIMATION_INTERVAL) {
                if (startTime > 0) {
                    Log.d("MonthlyChartsViewSingle", " frame -->" + fr);
                    postInvalidateDelayed(1000 / FPS);
                }
            }
        }

        // bubble
        if (isTouchEnabled && normalizePrimaryArray != null) {

            // getBarIndex maps the stored touch x to a day index, and the bubble is drawn only
            // when that index falls inside bubbleArray.
            int barIndex = getBarIndex(x);

            if (barIndex >= 0 && barIndex < bubbleArray.length) {
                // Centres the bubble bitmap horizontally over the bar's centre; its top sits at 5%
                // of the view height.
                float offBubble = startGap + (barIndex * 4) * gap + gap * 3 / 2 - bubble.getWidth() / 2;

                ChartView.BubbleObject bubbleObject = bubbleArray[barIndex];


                canvas.drawBitmap(bubble, offBubble, height * 0.05f, mWhitePaint);

                float yLine = height * 0.95f - (float) normalizePrimaryArray[barIndex];
                // A connector runs from the bar's top up to the bubble's bottom edge, and is
                // skipped when the bar top lands exactly at y = 0.
                if (yLine != 0) {
                    canvas.drawLine(offBubble + bubble.getWidth() / 2, yLine, offBubble + bubble.getWidth() / 2, height * 0.05f + bubble.getHeight(), mBubbleLinePaint);
                }

                float m = mBubblePaintLite.measureText(bubbleObject.date);
                float md = mBubblePaint.measureText("" + bubbleObject.primaryText);
                float ms = mBubblePaint.measureText("" + bubbleObject.secondaryText);

                // The date and the two values sit on three rows, 1.25, 2.25 and 3.25 text heights
                // below the bubble top, each centred in the bubble width. Null value texts are
                // left out.
                canvas.drawText(bubbleObject.date, offBubble + (bubble.getWidth() - m) / 2, height * 0.05f + (mBubblePaintLite.descent() - mBubblePaintLite.ascent()) * 1.25f, mBubblePaintLite);
                if (bubbleObject.primaryText != null)
                    canvas.drawText(bubbleObject.primaryText, offBubble + (bubble.getWidth() - md) / 2, height * 0.05f + (mBubblePaint.descent() - mBubblePaint.ascent()) * 2.25f, mBubblePaint);
                if (bubbleObject.secondaryText != null)
                    canvas.drawText(bubbleObject.secondaryText, offBubble + (bubble.getWidth() - ms) / 2, height * 0.05f + (mBubblePaint.descent() - mBubblePaint.ascent()) * 3.25f, mBubblePaint);

            }
        }
    }

    @Override
    public String getSecondaryText() {
        // This view supplies no secondary text and always returns null.
        return null;
    }

    @Override
    public void getData(String dog_slug, String date, String[] dataCode, float scale, MonthPageAdapter monthPageAdapter) {
        // Stores the request context that normalizeData and onDraw rely on. dataCode[0] is the
        // primary factor, and the secondary factor becomes "-" when only one code is given. The
        // request asks for a "month" series and passes this view along with the call.
        this.date = date;
        pointScale = scale;
        this.monthPageAdapter = monthPageAdapter;
        primaryFactor = dataCode[0];
        secondaryFactor = dataCode.length > 1 ? dataCode[1] : "-";

        setPrimaryColor(primaryFactor);
        Api.get(_context).getChartSeries(Constants.access_token, dog_slug, date, "month", dataCode, this, 79);
    }

    private void setPrimaryColor(String primaryFactor) {

        // charts_data_types and charts_colors are parallel arrays. The colour at the index whose
        // code equals primaryFactor is applied to mPaint; with no match the bar paint keeps its
        // current colour, and with duplicate codes the last match wins.
        String dataCodes[] = getResources().getStringArray(R.array.charts_data_types);
        String colors[] = getResources().getStringArray(R.array.charts_colors);

        for (int i = 0; i < dataCodes.length; i++) {
            if (primaryFactor.equals(dataCodes[i]))
                mPaint.setColor(Color.parseColor(colors[i]));
        }
    }

    @Override
    public void normalizeData() {
        // calculate max data

        double primaryMax = monthPageAdapter.getPrimaryMax();
        // Both maxima start from the adapter's values, so a page never scales below them.
        // primaryMin starts at the adapter's primary maximum and can only fall from there.
        double secondaryMax = monthPageAdapter.getSecondaryMax();
        double primaryMin = primaryMax;

        for (int i = 0; i < primaryArray.length; i++) {
            if (primaryArray[i] > primaryMax) {
                primaryMax = primaryArray[i];
            }
            if (primaryArray[i] < primaryMin) {
                primaryMin = primaryArray[i];
            }
        }

        for (int i = 0; secondaryArray != null && i < secondaryArray.length; i++) {
            if (secondaryArray[i] > secondaryMax) {
                secondaryMax = secondaryArray[i];
            }
        }

        // targets may exceed the data maximum
        if (primaryFactor.equals("activity")) {
            // Raising the maximum to the largest of the three targets keeps every target line
            // inside the 80% drawing height.
            for (int i = 0; i < 3; i++) {
                if (monthPageAdapter.getTargetValue(i) > primaryMax) {
                    primaryMax = monthPageAdapter.getTargetValue(i);
                }
            }
        } else if (primaryFactor.equals("sleep_score") || primaryFactor.equals("health_index")) {
            // sleep_score and health_index always use a fixed maximum of 100, whatever the data
            // holds.
            primaryMax = 100;
        }


        if (isSameRangePair(primaryFactor, secondaryFactor)) {
            // When the two factors form a same-range pair, both series share the larger maximum so
            // their heights are directly comparable.
            secondaryMax = primaryMax = Math.max(primaryMax, secondaryMax);
        }

        double primMax = monthPageAdapter.getPrimaryMax();
        this.primaryMax = primaryMax;
        this.secondaryMax = secondaryMax;
        // The scale animation is armed only when this page's maximum grows past the adapter's
        // non-zero one. maxFactor is the ratio, e.g. 15000 against 10000 gives 1.5, and onDraw
        // uses it as the scale lines' starting multiplier.
        if (this.primaryMax > primMax && primMax != 0) {
            hasAnimation = true;
            startTime = 0;
            maxFactor = (float) (this.primaryMax / primMax);
        }

        double primaryDivisor = this.primaryMax;

        if (primaryFactor.equals("weight_in_lbs")) {
            // weight bars are scaled against ten steps of (max - min) / 5
            if (primaryMin == primaryMax)
                primaryDivisor = primaryMin / 5.0;
            else
                primaryDivisor = (primaryMax - primaryMin) / 5.0;

            // For example, min 40 and max 50 give a step of 2 and ten steps 20, raised to the max 50;
            // when min equals max, a value of 50 gives a step of 10 and primaryDivisor 100.
            primaryDivisor *= 10;
            primaryDivisor = Math.max(primaryDivisor, primaryMax);
        }

        for (int i = 0; i < primaryArray.length; i++) {

            // A zero maximum yields zero heights instead of dividing by zero. secondaryArray is
            // indexed by the primary index, so it must be at least as long as primaryArray.
            if (primaryMax != 0)
                normalizePrimaryArray[i] = (height * 0.8 * primaryArray[i]) / primaryDivisor;
            else normalizePrimaryArray[i] = 0;

            if (secondaryArray != null) {
                if (secondaryMax != 0)
                    normalizeSecondaryArray[i] = (height * 0.8 * secondaryArray[i]) / secondaryMax;
                else normalizeSecondaryArray[i] = 0;

            }
        }

        // A four-entry scale (three lines plus zero) is the default layout; the factors without
        // bands replace it with an array sized to their number of steps.
        primaryScaleArray = new ChartView.ScaleObject[4];

        avgBucket = 0;
        int arr[] = {70, 80, 90};
        adjustLabels(primaryFactor);

        if (primaryFactor.equals("activity")) {
            for (int i = 0; i < 3; i++) {
                double hh = (height * 0.8 * monthPageAdapter.getTargetValue(i)) / primaryMax;
                double yAvg = height * 0.8 * primaryAvgInt / primaryMax;

                // The yAvg comparison runs for each target in turn, so avgBucket ends as one more
                // than the last target the average exceeds. For example, an average of 7000
                // against targets 5000, 8000 and 12000 gives 1.
                if (yAvg > hh) avgBucket = i + 1;


                // Target labels are whole thousands, truncated: 7500 becomes "7k".
                int k = (int) monthPageAdapter.getTargetValue(i) / 1000;

                String text = k + "k";
                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(text));
                ChartView.ScaleObject scaleObject = new ChartView.ScaleObject(text, hh, "");
                primaryScaleArray[i] = scaleObject;
            }



            // zero
            ChartView.ScaleObject scaleObject = new ChartView.ScaleObject("0", 0, "");
            // Entry 3 is the zero line; onDraw reads entries 0 to 2 as the band boundaries, so
            // this order must be kept.
            primaryScaleArray[3] = scaleObject;
            hasBands = true;

        } else if (primaryFactor.equals("sleep_score")) {
            for (int i = 0; i < 3; i++) {
                // Fixed lines at 70, 80 and 90 out of the maximum of 100 set above, so 70 sits at
                // 56% of the height above the baseline.
                double hh = (height * 0.8 * ((double) arr[i] / primaryMax));
                double yAvg = height * 0.8 * primaryAvgInt / primaryMax;

                if (yAvg > hh) avgBucket = i + 1;


                String text = arr[i] + "%";

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(text));
                ChartView.ScaleObject scaleObject = new ChartView.ScaleObject(text, hh, "");
                primaryScaleArray[i] = scaleObject;
            }

            hasBands = true;

            // zero
            ChartView.ScaleObject scaleObject = new ChartView.ScaleObject("0%", 0, "");
            primaryScaleArray[3] = scaleObject;

        } else if (primaryFactor.equals("health_index")) {
            for (int i = 0; i < 3; i++) {
                // Same 70/80/90 layout and band logic as sleep_score, with its own labels chosen
                // in adjustLabels.
                double hh = (height * 0.8 * ((double) arr[i] / primaryMax));
                double yAvg = height * 0.8 * primaryAvgInt / primaryMax;

                if (yAvg > hh) avgBucket = i + 1;


                String text = arr[i] + "%";

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(text));
                ChartView.ScaleObject scaleObject = new ChartView.ScaleObject(text, hh, "");
                primaryScaleArray[i] = scaleObject;
            }

            hasBands = true;

            // zero
            ChartView.ScaleObject scaleObject = new ChartView.ScaleObject("0%", 0, "");
            primaryScaleArray[3] = scaleObject;

        } else if (primaryFactor.equals("active_hours") || primaryFactor.equals("rest_hours")) {

            // One line every 2 units up to the maximum, plus zero in the last slot. For example, a
            // maximum of 9 gives k = 4 and lines at 2, 4, 6 and 8.
            int k = (int) primaryMax / 2;
            primaryScaleArray = new ChartView.ScaleObject[k + 1];
            int mm = 2;
            for (int i = 0; i < k; i++) {

                double hh = (height * 0.8 * (double) (i + 1) * mm / primaryMax);


                String text = (i + 1) * mm + getUnit(primaryFactor);
                getUnit(secondaryFactor);

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(text));
                ChartView.ScaleObject scaleObject = new ChartView.ScaleObject(text, hh, "");
                primaryScaleArray[i] = scaleObject;
            }

            // zero
            ChartView.ScaleObject scaleObject = new ChartView.ScaleObject("0", 0, "");
            primaryScaleArray[k] = scaleObject;

            hasBands = false;

        } else if (primaryFactor.equals("activity_kcalories")) {
            // Steps are 100, or 500 once the maximum reaches 500. For example, 1200 gives v = 2
            // and lines at 500 and 1000, while 120 gives a single line at 100.
            int k = 1;
            int v = (int) primaryMax / 100;
            if (primaryMax >= 500) {
                v = (int) primaryMax / 500;
                k = 5;
            }

            primaryScaleArray = new ChartView.ScaleObject[v + 1];
            for (int i = 0; i < v; i++) {

                double hh = (height * 0.8 * (double) (i + 1) * k * 100 / primaryMax);


                String text = (i + 1) * k * 100 + getUnit(primaryFactor);

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(text));
                ChartView.ScaleObject scaleObject = new ChartView.ScaleObject(text, hh, "");
                primaryScaleArray[i] = scaleObject;
            }

            // zero
            ChartView.ScaleObject scaleObject = new ChartView.ScaleObject("0", 0, "");
            primaryScaleArray[v] = scaleObject;

            hasBands = false;
        } else if (primaryFactor.equals("distance_in_miles")) {

            // Steps are 4, or 0.5 when the maximum is under 7.5. For example, 3.2 gives k = 6 and
            // lines from 0.5 to 3.0.
            int k = (int) primaryMax / 4;
            double mm = 4;
            if (primaryMax < 7.5) {
                k = (int) (primaryMax / 0.5);
                mm = 0.5;
            }

            primaryScaleArray = new ChartView.ScaleObject[k + 1];
            for (int i = 0; i < k; i++) {

                double hh = (height * 0.8 * (double) (i + 1) * mm / primaryMax);


                String text = ((i + 1) * mm) + getUnit(primaryFactor);

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(text));
                ChartView.ScaleObject scaleObject = new ChartView.ScaleObject(text, hh, "");
                primaryScaleArray[i] = scaleObject;
            }

            // zero
            ChartView.ScaleObject scaleObject = new ChartView.ScaleObject("0.0", 0, "");
            primaryScaleArray[k] = scaleObject;

            hasBands = false;
        } else if (primaryFactor.equals("user_steps")) {

            // Labels count thousands: steps are 1000, or 5000 above 15000. For example, 23000
            // gives v = 4, with lines at 5000 to 20000 labelled 5, 10, 15 and 20 plus the unit.
            int mm = 1;
            int v = (int) primaryMax / 1000;

            if (primaryMax > 15000) {
                v = (int) primaryMax / 5000;
                mm = 5;
            }

            primaryScaleArray = new ChartView.ScaleObject[v + 1];
            for (int i = 0; i < v; i++) {

                double hh = (height * 0.8 * (double) (i + 1) * mm * 1000 / primaryMax);


                String text = (i + 1) * mm + getUnit(primaryFactor);

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(text));
                ChartView.ScaleObject scaleObject = new ChartView.ScaleObject(text, hh, "");
                primaryScaleArray[i] = scaleObject;
            }

            // zero
            ChartView.ScaleObject scaleObject = new ChartView.ScaleObject("0", 0, "");
            primaryScaleArray[v] = scaleObject;

            hasBands = false;

        } else if (primaryFactor.equals("weight_in_lbs")) {

            // Weight uses nine evenly spaced lines at 0 to 8 eighths of the 80% drawing height,
            // and each entry carries both a primary and a secondary label.
            String preF = getUnit(primaryFactor);
            String preS = getUnit(secondaryFactor);

            primaryScaleArray = new ChartView.ScaleObject[9];

            for (int i = 0; i < 9; i++) {

                double hh = (height * 0.8 * (1.0f * i) / 8);
                double step = primaryDivisor * i / 8;

                // secHeight converts the line's pixel height back to a secondary value against
                // secondaryMax. It is shown with one decimal for distance, in thousands for
                // user_steps and activity, and otherwise as a whole number.
                double secHeight = hh * secondaryMax / (height * 0.8);


                String primary;
                String secondary = (int) secHeight + preS;

                if (secondaryFactor.equals("distance_in_miles"))
                    secondary = String.format("%.1f", secHeight) + preS;
                else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
                    secondary = (int) secHeight / 1000 + preS;
                }

                // String.format with no locale uses the default locale, so the decimal separator
                // follows the device settings.
                primary = String.format("%.1f", step);
                primary += preF;

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(primary));
                // The secondary label widths are tracked separately in secondaryScaleTextWidth,
                // since they appear in a different column.
                secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondary));

                ChartView.ScaleObject scaleObject = new ChartView.ScaleObject(primary, hh, secondary);
                primaryScaleArray[i] = scaleObject;
            }

            hasBands = false;

        } else if (primaryFactor.equals("play_minutes")) {
            // Steps are 10, or 30 once the maximum reaches 150. For example, 95 gives k = 9 and
            // lines at 10 to 90.
            int mm = 10;
            int k = (int) (primaryMax / mm);

            if (primaryMax >= 150) {
                mm = 30;
                k = (int) primaryMax / mm;
            }

            primaryScaleArray = new ChartView.ScaleObject[k + 1];

            for (int i = 0; i < k; i++) {

                double hh = (height * 0.8 * (double) (i + 1) * mm / primaryMax);


                String text = (i + 1) * mm + getUnit(primaryFactor);
                getUnit(secondaryFactor);

                primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(text));
                ChartView.ScaleObject scaleObject = new ChartView.ScaleObject(text, hh, "");
                primaryScaleArray[i] = scaleObject;
            }

            // zero
            ChartView.ScaleObject scaleObject = new ChartView.ScaleObject("0", 0, "");
            primaryScaleArray[k] = scaleObject;

            hasBands = false;
        }

        long currentTime = System.currentTimeMillis();
        // If an earlier animation has already finished, startTime moves to now, so the next draw
        // runs the scale animation again from its start.
        if (startTime > 0 && (currentTime - startTime) > ANIMATION_INTERVAL)
            startTime = currentTime;
    }

    private void adjustLabels(String primaryFactor) {
        // Swaps the four band labels to match the factor and re-measures their widths so the right
        // alignment in onDraw stays correct. Other factors keep the previous labels, which are not
        // drawn because hasBands is false for them.
        if (primaryFactor.equals("activity")) {
            couchPotatoStr = Utils.getString(R.string.couch_potato_label);
            fairlyActiveStr = Utils.getString(R.string.fairly_active_label);
            veryActiveStr = Utils.getString(R.string.very_active_label);
            olympianStr = Utils.getString(R.string.olympian_label);

            couchPotatoLen = mScalePaint.measureText(couchPotatoStr);
            fairlyActiveLen = mScalePaint.measureText(fairlyActiveStr);
            veryActiveLen = mScalePaint.measureText(veryActiveStr);
            olympianLen = mScalePaint.measureText(olympianStr);
        } else if (primaryFactor.equals("sleep_score")) {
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

        // Runs only after data has arrived. normalizeData must finish before invalidate, because
        // onDraw reads the arrays and scale it builds.
        if (primaryArray != null) {
            normalizeData();
            invalidate();
        }
    }
}
