/*
 * Draws a year-long chart in which each series point is a rounded bar for the primary measure and
 * a smoothed curve with dots for the secondary measure, with scale labels on both sides, month
 * labels below and a touch bubble above. getData records the chosen measures, colours the paints
 * and requests the series with this view as callback; onTaskCompleted parses the JSON into raw
 * values, bubble texts and month labels; normalizeData turns them into pixel heights and scale
 * ticks; onDraw paints only from those fields. Each bar takes three gap units plus one blank unit,
 * so bar i starts at startGap + 4*i*gap. onSizeChanged must have set width and height before
 * normalizeData runs, or every height comes out as zero.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import tordevik.com.android.R;
import tordevik.com.android.adapters.YearPagerAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class YearlyChartView extends ChartView {
	/**
	 * Bar count used only to size gap; it starts at 30 and is replaced by the series length once a
	 * response arrives.
	 */
	private int BARS_COUNT = 30;
	/**
	 * A month abbreviation paired with the index of the bar it is drawn under.
	 */
	class Label {
		String month;
		int bar_position;
		public Label(String month, int bar_position) {
			this.month = month;
			this.bar_position = bar_position;
		}		
	}
	
	/**
	 * Filled in order from slot 0 by onTaskCompleted; onDraw reads only the even slots 0 to 10, so
	 * every other month found is shown.
	 */
	protected Label[] labels = new Label[13];
	protected YearPagerAdapter yearPageAdapter;
	
	
	/**
	 * Month label text is 12 density-independent pixels, e.g. 24 px on a screen with density 2.
	 */
	public YearlyChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mTextPaint.setTextSize(12.0f * density);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// Each side keeps an 8% margin, e.g. 80 px on a 1000 px wide view.
		startGap = 0.08f * w;
		endGap = 0.08f * w;
		// The bubble image is rescaled to 20% of the width and 11% of the height so it fits any
		// view size.
		scaleBubble(w, h);

		updateGap(w);
	}

	/**
	 * N bars need 3N units for the bars plus N-1 blank units between them, so the usable width is
	 * split into 4N-1 units; e.g. 1000 px wide with 80 px margins and 30 bars gives 840/119, about
	 * 7.06 px.
	 */
	private void updateGap(int width) {
		gap = (width - startGap - endGap) / ((BARS_COUNT * 3) + BARS_COUNT - 1);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Elapsed animation time; below ANIMATION_INTERVAL the gridlines are still sliding into
		// place.
		long time = System.currentTimeMillis() - startTime;
		// Nothing is drawn until the view has a size and both normalized arrays exist.
		if (height == 0 || width == 0 || normalizePrimaryArray == null || normalizeSecondaryArray == null) {
			return;
		}

		if (primaryScaleArray == null ) {
			return;
		}

		// An activity_goal secondary measure stops here, so only what super.onDraw paints is
		// shown.
		if (secondaryFactor.equals("activity_goal")){
			return;
		}
				
		if(normalizePrimaryArray!=null){	
			for(int i=0;i<normalizePrimaryArray.length;i++){
				// Bar i spans x from startGap + 4*i*gap for 3 gaps and rises from a baseline at
				// 95% of the view height by its normalized value, with corners of radius 10.
				canvas.drawRoundRect(new RectF(startGap + i * 4 * gap, 
						(float)(0.95f*height -normalizePrimaryArray[i]), 
						startGap + i * 4 * gap + 3 * gap, 
						0.95f*height), 10, 10, mPaint);
			}
		}
		mPath.reset();
		ArrayList<PointF> points = new ArrayList<PointF>();
		// drawSmoothCurve returns the index to resume from, so the loop advances by that value
		// rather than by one; each segment is stroked on its own, and the points gathered in the
		// list get dots afterwards.
		for (int i = 0; i < normalizeSecondaryArray.length; ) {
			i = drawSmoothCurve(i, mPath, points);
			canvas.drawPath(mPath, mPaintLine);
			mPath.reset();
		}	
		mTempPath.reset();
		for (int i = 0; i < points.size(); i++) {
			// All dots go into one path so a single draw call fills them.
			mTempPath.addCircle(points.get(i).x, points.get(i).y, circleRadius, Path.Direction.CCW);
		}
		canvas.drawPath(mTempPath, mCirclePaint);
						
		//draw scale for primary factor		
		float h_delta = mScalePaint.descent() - mScalePaint.ascent();
		for(int i=0 ; i<primaryScaleArray.length ;  i++)  {
			float textWidSecondary = mScalePaint.measureText(primaryScaleArray[i].secondaryUnit);					
			float textWidPrimary = mScalePaint.measureText(primaryScaleArray[i].scaleUnit);
			// Right-aligns the left labels against the widest label width measured in
			// normalizeData.
			float scalePrimaryXPos = primaryScaleTextWidth  - textWidPrimary + gap*0.5f;
			
			if(time<ANIMATION_INTERVAL){
				// Interpolates from the old scale to the new one: at time 0 the tick sits
				// scaleValue*maxFactor above the baseline, and at ANIMATION_INTERVAL it sits
				// scaleValue above it; e.g. value 100 and maxFactor 1.5 slide from 150 px down to
				// 100 px.
				float scale_pos0 =  (float) ((primaryScaleArray[i].scaleValue)*(maxFactor-1.0f) / ANIMATION_INTERVAL*((int)time)+
						0.95f*height - primaryScaleArray[i].scaleValue*maxFactor);
				canvas.drawText(primaryScaleArray[i].scaleUnit, scalePrimaryXPos , scale_pos0 + h_delta/4 , mScalePaint);
				canvas.drawText(primaryScaleArray[i].secondaryUnit,
							width - textWidSecondary - gap*0.5f,
							scale_pos0 + h_delta/4,mScalePaint);
				 // The gridline starts at one gap or just right of the left labels, whichever is
				 // further right, and stops half a gap before the right-hand labels.
				 canvas.drawLine(Math.max(1*gap, primaryScaleTextWidth+gap*0.5f), scale_pos0, width  - secondaryScaleTextWidth - gap*0.5f, scale_pos0, mScalePaint);
			}
			else{
				canvas.drawText(primaryScaleArray[i].scaleUnit, scalePrimaryXPos , (float) ((0.95f*height) -primaryScaleArray[i].scaleValue) + h_delta/4 , mScalePaint);
				canvas.drawText(primaryScaleArray[i].secondaryUnit,
							width - textWidSecondary - gap*0.5f,
							(float) ((0.95f*height) - primaryScaleArray[i].scaleValue + h_delta/4),mScalePaint);
				
				 canvas.drawLine(Math.max(1*gap, primaryScaleTextWidth+gap*0.5f), (float) ((0.95f*height) - primaryScaleArray[i].scaleValue) , width  - secondaryScaleTextWidth - gap*0.5f,(float) ((0.95f*height) -primaryScaleArray[i].scaleValue) , mScalePaint);
			}
									
		}
		
		// Only even label slots are drawn, which keeps adjacent month names from overlapping.
		for(int i = 0; i < 12; i=i+2){
			if(labels[i] != null){
				float w_delta = mTextPaint.measureText("" + labels[i].month);
				float h_delta_1 = mTextPaint.descent() - mTextPaint.ascent();
				// Centre of the label's bar: its start plus 1.5 gaps, half of the three-gap bar
				// width.
				float d_pos = startGap + labels[i].bar_position * 4 * gap + 3 * gap / 2;
				//draw dot
				canvas.drawCircle(d_pos, getHeight()-h_delta_1, 3, mTextPaint);
				//draw text
				canvas.drawText("" + labels[i].month, d_pos - w_delta/2, getHeight() - h_delta_1/4, mTextPaint);
			}			
		}
		
		if (isTouchEnabled) {
			// The stored touch x is mapped back to a bar index; indexes outside bubbleArray draw
			// no bubble.
			int ps = getBarIndex(x);
			if (normalizePrimaryArray != null && normalizeSecondaryArray != null) {				
				if (ps >=0 && ps < bubbleArray.length){					
					// Centres the bubble horizontally over the touched bar's middle.
					float x1 = startGap + ps * 4 * gap + gap * 1.5f - bubble.getWidth()/2;
					float y = height *0.05f;
					ChartView.BubbleObject bubbleObj = bubbleArray[ps];
					canvas.drawBitmap(bubble, x1, y, mWhitePaint);
					// Takes the larger y coordinate, which is the point nearer the baseline, so
					// the connector runs from the bubble down to the shorter of the bar and the
					// curve point.
					float higher = Math.max(0.95f*height - (float)normalizeSecondaryArray[ps], 
								0.95f*height - (float)normalizePrimaryArray[ps]);
					if(higher != 0){
						canvas.drawLine(x1 + bubble.getWidth() / 2, higher, x1 + bubble.getWidth() / 2, y + bubble.getHeight(), mBubbleLinePaint);							
					}
						

					float xText = mBubblePaintLite.measureText(bubbleObj.date); 					
					float xValue1 = mBubblePaint.measureText(""+bubbleObj.primaryText); 
					float xValue2 = mBubblePaint.measureText(""+bubbleObj.secondaryText); 
					
					// Three text rows sit at 1.25, 2.25 and 3.25 line heights below the bubble
					// top: date, primary value, secondary value, each centred in the bubble.
					canvas.drawText(bubbleObj.date, x1 + (bubble.getWidth() - xText)/2, 1.25f * (mBubblePaintLite.descent() - mBubblePaintLite.ascent()) + y, mBubblePaintLite);
					if(bubbleObj.primaryText != null)
					canvas.drawText(bubbleObj.primaryText, x1 + (bubble.getWidth() - xValue1)/2
							, 2.25f * (mBubblePaint.descent() - mBubblePaint.ascent()) + y
							, mBubblePaint);
					if(bubbleObj.secondaryText != null)
					canvas.drawText(bubbleObj.secondaryText,
										x1 + (bubble.getWidth() - xValue2)/2, 
										y + 3.25f * (mBubblePaint.descent() - mBubblePaint.ascent()), 
										mBubblePaint);
	
				}
			}
		}		
		
		
		canvas.drawPath(mPath, mPaintLine);
		canvas.drawPath(mTempPath, mPaintLine);
		// Keeps asking for frames every 1000/FPS ms (e.g. 40 ms when FPS is 25) until the
		// animation interval has passed.
		if (time < ANIMATION_INTERVAL && startTime > 0) {
			Log.d("YearlyChartView", " frame -->" + time);
			postInvalidateDelayed(1000/FPS);
		}
	}
	
	/**
	 * Converts x to gap units from startGap and divides by 4, since each bar plus its blank spans
	 * 4 units; both branches give the same result. E.g. x = startGap + 10*gap gives unit 10 and
	 * bar 2. Integer casting truncates toward zero, so a touch less than one gap left of startGap
	 * still maps to bar 0.
	 */
	protected int getBarIndex(float x){
		int touch_position = (int) ((x - startGap) / gap);
		if (touch_position %3 ==0){
			return touch_position /4 ; //3 for field area + 1 for blank area
		}else{
			return touch_position/4;
		}
	}
	
	/**
	 * chartDataTypeArray needs at least two entries: the primary measure first, then the
	 * secondary. The response arrives later through onTaskCompleted because this view is passed as
	 * the callback.
	 */
	public void getData(String dogSlug, String date, String[] chartDataTypeArray, float pointScale, YearPagerAdapter pagerAdapter) {
		this.date = date;
		this.pointScale = pointScale;
		this.yearPageAdapter = pagerAdapter;
		primaryFactor = chartDataTypeArray[0];
		secondaryFactor = chartDataTypeArray[1];
		setPrimaryColor(primaryFactor);
		setSecondaryColor(secondaryFactor);
		Api.get(_context).getChartSeries(Constants.access_token, dogSlug, date, "year", chartDataTypeArray, this, 79);
	}
	
	/**
	 * charts_data_types and charts_colors must be parallel arrays, since a match at index i uses
	 * colour i; an unknown factor leaves the line and dot colours unchanged, and a malformed
	 * colour string makes Color.parseColor throw.
	 */
	private void setSecondaryColor(String factor) {
		String[] dataTypeArray = getResources().getStringArray(R.array.charts_data_types);
		String[] dataColorArray = getResources().getStringArray(R.array.charts_colors);
		for (int i = 0; i < dataTypeArray.length; i++) {
			if (factor.equals(dataTypeArray[i])) {
				mPaintLine.setColor(Color.parseColor(dataColorArray[i]));
				mCirclePaint.setColor(Color.parseColor(dataColorArray[i]));
			}
		}
	}
	
	/**
	 * Same lookup as setSecondaryColor, but it colours the bars.
	 */
	private void setPrimaryColor(String factor) {
		String[] dataTypeArray = getResources().getStringArray(R.array.charts_data_types);
		String[] dataColorArray = getResources().getStringArray(R.array.charts_colors);
		for (int i = 0; i < dataTypeArray.length; i++) {
			if (factor.equals(dataTypeArray[i])) {				
				mPaint.setColor(Color.parseColor(dataColorArray[i]));
			}
		}
	}	
	
	@Override
	public void onTaskCompleted(int requestCode, List result) {
		JSONObject data;
		// Only the first element of the result is read.
		ServiceResponse response = (ServiceResponse) result.get(0);
		// Any parse failure lands in the catch below; the view still invalidates and the listener
		// is still notified with whatever state was set before the failure.
		try {
			data = (JSONObject) response.get_extras();
			JSONObject info = data.getJSONObject("chart_series_data");
			if (info.has(primaryFactor)) {
				JSONObject chartApi = info.getJSONObject(primaryFactor);
				JSONArray rawArray = chartApi.getJSONArray("series_data");
				
				// The bar count follows the series length and gap is recomputed, so the bars
				// always fill the width; this relies on width already being set.
				BARS_COUNT = rawArray.length();
				updateGap(width);
				primaryArray = new double[rawArray.length()];
				normalizePrimaryArray = new double[rawArray.length()];
				// Sized from the primary series; the secondary loop writes into the same indices,
				// so it relies on the primary series being present and no shorter than the
				// secondary one.
				bubbleArray = new ChartView.BubbleObject[rawArray.length()];
				int index = 0;
				for (int i = 0; i < rawArray.length(); i++) {
					JSONObject rawObject = rawArray.getJSONObject(i);
					// Points with a null value still get a dated bubble and may still produce a
					// month label, but their value is 0.
					if (!rawObject.isNull("value")) {
						String date = rawObject.getString("date");
						bubbleArray[i] = new ChartView.BubbleObject(getDate(date), "", "");
						
						// A label is recorded only when getMonth finds a month start near this
						// date, and it is tied to bar i.
						String month = getMonth(date);
						if(month !=  null){
							labels[index] = new Label(month, i);
							index++;
						}
						
						if (primaryFactor.equals("activity")) {
							// Activity is divided by pointScale and truncated, e.g. 2500 / 2.5
							// gives 1000.
							primaryArray[i] = (int)(rawObject.getDouble("value") / pointScale);
						}
						else if(primaryFactor.equals("distance_in_miles")){
							primaryArray[i] = rawObject.getDouble("value");
							if(AppSharedPreferences.isDistUnitsKms(getContext())){
								// Miles are converted to kilometres when the user prefers km, e.g.
								// 3 mi becomes about 4.83.
								primaryArray[i] =  (primaryArray[i] * 1.60934);
							}
						}
						else if(primaryFactor.equals("weight_in_lbs")){
							primaryArray[i] = rawObject.getDouble("value");
							if(AppSharedPreferences.isWtUnitsKgs(getContext())){
								// Pounds are converted to kilograms when the user prefers kg.
								primaryArray[i] =  (primaryArray[i] * 0.453592);
							}
						}else {
							primaryArray[i] = rawObject.getDouble("value");
						}
						bubbleArray[i].primaryText = getAvgTextValue(primaryArray[i], primaryFactor) + getBubbleUnit(primaryFactor);
					}
					else{
						String date = rawObject.getString("date");
						bubbleArray[i] = new ChartView.BubbleObject(getDate(date), "", "");
						
						String month = getMonth(date);
						if(month !=  null){
							labels[index] = new Label(month, i);
							index++;
						}
						
						primaryArray[i] = 0;
					}
				}
				// The average follows the same unit rules as the points; primaryAvgInt keeps the
				// truncated whole number and primaryAvg the formatted text.
				if (!chartApi.isNull("series_average")) {
					if (primaryFactor.equals("activity")) {
						primaryAvgInt = (int)(chartApi.getDouble("series_average")/pointScale);
						primaryAvg = getAvgTextValue(primaryAvgInt, primaryFactor);
					}					
					else if(primaryFactor.equals("distance_in_miles")){
						double distance = chartApi.getDouble("series_average");
						if(AppSharedPreferences.isDistUnitsKms(getContext())){
							distance = distance * 1.60934;
						}
						primaryAvgInt = (int)(distance );
						primaryAvg =  getAvgTextValue(distance, primaryFactor);
					}
					else if(primaryFactor.equals("weight_in_lbs")){
						double weight = chartApi.getDouble("series_average");
						if(AppSharedPreferences.isWtUnitsKgs(getContext())){
							weight = weight * 0.453592;
						}
						primaryAvgInt = (int)(weight);						
						primaryAvg = getAvgTextValue(weight, primaryFactor);
					} 
					else {
						primaryAvgInt =  (int) chartApi.getDouble("series_average");
						primaryAvg = getAvgTextValue(chartApi.getDouble("series_average") , primaryFactor);
					}
				}
				else {
					primaryAvg = Utils.getString(R.string.not_available);
				}
			}
			if (info.has(secondaryFactor)) {
				JSONObject challengeApi = info.getJSONObject(secondaryFactor);
				JSONArray rawArray = challengeApi.getJSONArray("series_data");
				secondaryArray = new double[rawArray.length()];
				normalizeSecondaryArray = new double[rawArray.length()];
				for (int i = 0; i < rawArray.length(); i++) {
					JSONObject rawObject = rawArray.getJSONObject(i);
					if (!rawObject.isNull("value")) {
						// activity_goal is scaled by pointScale the same way as activity.
						if (secondaryFactor.equals("activity") || secondaryFactor.equals("activity_goal")) {
							secondaryArray[i] = (int)(rawObject.getDouble("value") / pointScale);							
						}
						else if(secondaryFactor.equals("distance_in_miles")){
							secondaryArray[i] = rawObject.getDouble("value");
							if(AppSharedPreferences.isDistUnitsKms(getContext())){
								secondaryArray[i] =  (secondaryArray[i] * 1.60934);
							}
						}
						else if (secondaryFactor.equals("weight_in_lbs")){
							secondaryArray[i] = rawObject.getDouble("value");
							if(AppSharedPreferences.isWtUnitsKgs(getContext())){
								secondaryArray[i] =  (secondaryArray[i] * 0.453592);
							}
						}
						else {
							secondaryArray[i] = rawObject.getDouble("value");
						}				
						bubbleArray[i].secondaryText = getAvgTextValue(secondaryArray[i], secondaryFactor) + getBubbleUnit(secondaryFactor);
					} else {
						secondaryArray[i] = 0;
					}					
				}
				if (!challengeApi.isNull("series_average")) {					
					if (secondaryFactor.equals("activity")) {
						secondaryAvg = "" + (int)(challengeApi.getDouble("series_average") / pointScale );						
						secondaryAvg =  getAvgTextValue((int) (challengeApi.getDouble("series_average") / pointScale), secondaryFactor);
					} 
					else if (secondaryFactor.equals("activity_goal")) {
						//do nothing
					}
					else if(secondaryFactor.equals("distance_in_miles")){						
							if(AppSharedPreferences.isDistUnitsKms(getContext()))
								secondaryAvg = getAvgTextValue(challengeApi.getDouble("series_average") * 1.60934 , secondaryFactor);
							else
								secondaryAvg = getAvgTextValue(challengeApi.getDouble("series_average"), secondaryFactor);						
					}
					else if(secondaryFactor.equals("weight_in_lbs")){						
						if(AppSharedPreferences.isWtUnitsKgs(getContext()))
							secondaryAvg = getAvgTextValue(challengeApi.getDouble("series_average") * 0.453592 , secondaryFactor);
						else
							secondaryAvg = getAvgTextValue(challengeApi.getDouble("series_average"), secondaryFactor);						
					}
					else {
						secondaryAvg =  "" + challengeApi.get("series_average") ;
						secondaryAvg = getAvgTextValue(challengeApi.getDouble("series_average") , secondaryFactor);
					}
				}
				else {
					// For activity_goal, secondaryAvg keeps its previous value instead of becoming
					// not-available.
					if (!secondaryFactor.equals("activity_goal")) {
						secondaryAvg = Utils.getString(R.string.not_available);
					}
				}
			}
			normalizeData();
			// Keeps the raw response text in json.
			json = data.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs whether or not parsing succeeded, so the listener always receives the current
		// averages and the year range.
		invalidate();
		if (listener != null) {
			listener.onDataLoad(primaryAvg, secondaryAvg, getDate());
		}
	}

	/**
	 * Expects yyyy-MM-dd. If the date that Utils.getNextDate returns for an offset of 6 falls in a
	 * different month, the label is that later month; otherwise only a date on the 1st yields its
	 * own month, and any other date yields null. The month is converted to a zero-based index, the
	 * same form getDate(String) passes from Calendar.MONTH.
	 */
	private String getMonth(String date) {
		String tmpDate = Utils.getNextDate(date , 6 , new SimpleDateFormat("yyyy-MM-dd"));
		if (!date.split("-")[1].equals(tmpDate.split("-")[1]))
			return Utils.getMonthSmall(Integer.parseInt(tmpDate.split("-")[1]) - 1);
		else {
			if(date.split("-")[2].equals("01")){
				return Utils.getMonthSmall(Integer.parseInt(date.split("-")[1]) - 1);				
			} else {
				return null;
			}
		}
	}
	

	
public void normalizeData() {		
		
		 // Maxima start from the values kept by the pager adapter, so every yearly page shares one
		 // scale, and they grow only if this page holds a larger value; minPrimary also starts
		 // there, so it is never above that stored maximum.
		 double maxPrimary = yearPageAdapter.getPrimaryMax();
			double minPrimary = maxPrimary;
			for (int i = 0; i < primaryArray.length; i++) {
				if (primaryArray[i] > maxPrimary) {
					maxPrimary = primaryArray[i];
				}
				if(primaryArray[i] < minPrimary){
					minPrimary = primaryArray[i];
				}
			}
			double maxSecondary =  yearPageAdapter.getSecondaryMax();
			for (int i = 0; i < secondaryArray.length; i++) {
				if (secondaryArray[i] > maxSecondary) {
					maxSecondary = secondaryArray[i];
				}
			}
			// For a pair of measures with the same range, both take the larger maximum so bars and
			// curve can be compared on one axis.
			if(isSameRangePair(primaryFactor, secondaryFactor)){
				maxPrimary = Math.max(maxPrimary, maxSecondary);
				maxSecondary = Math.max(maxPrimary, maxSecondary);
			}
			
			double oldPrimary = yearPageAdapter.getPrimaryMax();
			primaryMax = maxPrimary;
			secondaryMax = maxSecondary;
			
			// A grown maximum starts the scale animation; e.g. old 8000 and new 12000 give
			// maxFactor 1.5. A zero old maximum never triggers it, which avoids dividing by zero.
			if(primaryMax > oldPrimary && oldPrimary!=0){
				hasAnimation = true;
				startTime = 0;
				maxFactor = (float)(primaryMax/oldPrimary);		
			}

			// weight bars are scaled against eight steps of the weight maximum
			double primaryDivisor = maxPrimary;
			if (primaryFactor.equals("weight_in_lbs")) {
				// Weight divides by eight steps of one eighth of the maximum each, matching the
				// weight ticks; e.g. max 50 gives raw_factor 6.25 and divisor 50.
				double raw_factor = maxPrimary / 8;
				primaryDivisor = (raw_factor * 8);
			}
			String primaryUnit = getUnit(primaryFactor);
			String secondaryUnit = getUnit(secondaryFactor);
			
			// Heights are value * 0.8 * height / divisor, e.g. 5000 of a 10000 maximum on a 500 px
			// view gives 200 px. The loop length comes from primaryArray but it also writes
			// normalizeSecondaryArray, so the secondary arrays must be at least as long.
			for(int i=0 ; i<primaryArray.length ; i++){
				if (primaryMax != 0) {
				normalizePrimaryArray[i] = primaryArray[i] * height * 0.8 / primaryDivisor;
				}
				else{
					normalizePrimaryArray[i] = 0;
				}
				
				if(secondaryMax != 0){
				normalizeSecondaryArray[i] = secondaryArray[i] * height * 0.8 / maxSecondary;
				}else{
					normalizeSecondaryArray[i] = 0;
				}

			}
			
			// Ticks fall every 5000 steps above 15000 and every 1000 otherwise, labelled in
			// thousands; e.g. a maximum of 23000 gives ticks at 5, 10, 15 and 20 plus a zero tick.
			if (primaryFactor.equals("activity") || primaryFactor.equals("user_steps")) {
				//1 lable will show for 1000 steps if #lable between 1k and 15k 
				//5 lable will show for 5000 step for #lable > 15k				
				int labels_count = 0;
				int lable_threshold_step = 0;
				if(maxPrimary > 3*5*1000){					
					labels_count = ((int)maxPrimary)/(1000*5);
					lable_threshold_step = 5;
				}else{					
					labels_count = ((int)maxPrimary)/(1000*1);
					lable_threshold_step = 1;
				}
				primaryScaleArray = new ChartView.ScaleObject[labels_count+1];
				for (int k = 0; k < labels_count;k++) {
					// scal1 is the tick's pixel height above the baseline; scal2 is the secondary
					// value found at that same height, used for the right-hand label.
					double scal1 = height*0.8 * (lable_threshold_step*1000 * (k + 1) )/ maxPrimary;
					double scal2 = secondaryMax * scal1 / (height * 0.8);
					int scal2Int = (int) scal2;
					String secondaryLabel = "" + scal2Int + secondaryUnit;
					if (secondaryFactor.equals("distance_in_miles") ) {
						secondaryLabel = String.format("%.1f", scal2) + secondaryUnit;
					} else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
						secondaryLabel = "" + (scal2Int / 1000) + secondaryUnit;						
					} 
					// The widest label widths only ever grow, across calls as well; onDraw uses
					// them to right-align labels and to end the gridlines.
					primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(lable_threshold_step*(k + 1)  + primaryUnit));
					secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryLabel));
					// With activity over user_steps the right-hand label is left empty.
					if (secondaryFactor.equals("user_steps") && primaryFactor.equals("activity")) {
						primaryScaleArray[k] = new ChartView.ScaleObject(lable_threshold_step*(k + 1) + primaryUnit, scal1, "");
					} else {
						primaryScaleArray[k] = new ChartView.ScaleObject(lable_threshold_step*(k + 1) + primaryUnit, scal1, secondaryLabel);
					}
				}
				// A zero tick always sits on the baseline.
				primaryScaleArray[labels_count] = new ChartView.ScaleObject("0", 0, "0" + secondaryUnit);
			}			
			else if (primaryFactor.equals("active_hours") || primaryFactor.equals("rest_hours")) {
				int labels_count = 0;
				// One tick per 2 hours, e.g. a maximum of 9 hours gives 4 ticks at 2, 4, 6 and 8.
				labels_count = ((int)maxPrimary)/2 ;
				primaryScaleArray = new ChartView.ScaleObject[labels_count+1];
				for (int k = 0; k < labels_count; k++) {
					double scal1 = height * 0.8 * (2*(k+1)) / maxPrimary;
					double scal2 = secondaryMax * scal1 / (height * 0.8);
					int scal2Int = (int) scal2;
					String secondaryLabel = "" + scal2Int + secondaryUnit;
					if (secondaryFactor.equals("distance_in_miles")) {
						secondaryLabel = String.format("%.1f", scal2) + secondaryUnit;
					} else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
						secondaryLabel = "" + (scal2Int / 1000) + secondaryUnit;
					}
					primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(2*(k + 1) + primaryUnit));
					secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryLabel));
					ChartView.ScaleObject obj = new ChartView.ScaleObject(2*(k + 1) + primaryUnit, scal1, secondaryLabel);
					primaryScaleArray[k] = obj;
				}
				primaryScaleArray[labels_count] = new ChartView.ScaleObject("0" + primaryUnit,	0, "0" + secondaryUnit);
			}
			else if (primaryFactor.equals("sleep_score") || primaryFactor.equals("health_index")) {
				// Scores always get 9 ticks from 10 to 90 plus zero, whatever the maximum.
				primaryScaleArray = new ChartView.ScaleObject[10];
				for (int k = 0; k < 9; k++) {
					double scal1 = height * 0.8 * (10 * (k + 1)) / maxPrimary;
					double scal2 = secondaryMax * scal1 / (height * 0.8);
					int scal2Int = (int) scal2;
					String secondaryLabel = "" + scal2Int + secondaryUnit;
					if (secondaryFactor.equals("distance_in_miles")) {
						secondaryLabel = String.format("%.1f", scal2) + secondaryUnit;
					} else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
						secondaryLabel = "" + (scal2Int / 1000) + secondaryUnit;
					}
					primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText("" + (10 * (k + 1)) + primaryUnit));
					secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryLabel));
					ChartView.ScaleObject obj = new ChartView.ScaleObject("" + (10 * (k + 1)) + primaryUnit, scal1, secondaryLabel);
					primaryScaleArray[k] = obj;
				}
				primaryScaleArray[9] = new ChartView.ScaleObject("0" + primaryUnit, 0, "0" + secondaryUnit);
			}			
			else if (primaryFactor.equals("activity_kcalories")) {
				int labels_count = 0;
				int lable_threshold_step = 0;
				// Ticks fall every 500 above 1500 and every 100 otherwise; e.g. a maximum of
				// 2000 gives ticks at 500, 1000, 1500 and 2000, and 140 gives ticks at 100.
				if(maxPrimary > 3*5*100){					
					labels_count = ((int)maxPrimary)/(100*5);
					lable_threshold_step = 5;
					}else{					
					labels_count = ((int)maxPrimary)/(100*1);
					lable_threshold_step = 1;
				}
				primaryScaleArray = new ChartView.ScaleObject[labels_count+1];
				for (int k = 0; k < labels_count; k++) {
					double scal1 = height * 0.8 * (lable_threshold_step * 100 * (k + 1) ) / maxPrimary;
					double scal2 = secondaryMax * scal1 / (height * 0.8);
					int scal2Int = (int) scal2;
					String secondaryLabel = "" + scal2Int + secondaryUnit;
					if (secondaryFactor.equals("distance_in_miles")) {
						secondaryLabel = String.format("%.1f", scal2) + secondaryUnit;
					} else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
						secondaryLabel = "" + (scal2Int / 1000) + secondaryUnit;
					}
					primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(lable_threshold_step * 100 * (k + 1) + primaryUnit));
					secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryLabel));
					ChartView.ScaleObject obj = new ChartView.ScaleObject(lable_threshold_step * 100 * (k + 1) + primaryUnit, scal1, secondaryLabel);
					primaryScaleArray[k] = obj;
				}
				primaryScaleArray[labels_count] = new ChartView.ScaleObject("0" + primaryUnit, 0, "0" + secondaryUnit);				
			}
			else if (primaryFactor.equals("distance_in_miles")) {
				int labels_count = 0;
				double lable_threshold_step = 0.0; 
				// Ticks fall every 4 units at or above 7.5 and every 0.5 below it; e.g. a maximum
				// of 3.2 gives 6 ticks up to 3.0.
				if(maxPrimary >= 7.5){					
					labels_count = ((int)maxPrimary)/(4);
					lable_threshold_step = 4.0;
					}else{					
						lable_threshold_step = 0.5;
						labels_count = (int) ((maxPrimary)/lable_threshold_step);					
						}
				primaryScaleArray = new ChartView.ScaleObject[labels_count+1];
				for (int k = 0; k < labels_count; k++) {
					double scal1 = height*0.8 * ( lable_threshold_step * (k + 1) / maxPrimary);
					double scal2 = secondaryMax * scal1 / (height * 0.8);
					int scal2Int = (int) scal2;
					String secondaryLabel = "" + scal2Int + secondaryUnit;
					if (secondaryFactor.equals("distance_in_miles")) {
						secondaryLabel = String.format("%.1f", scal2) + secondaryUnit;
					} else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
						secondaryLabel = "" + (scal2Int / 1000) + secondaryUnit;
					}
					primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(lable_threshold_step * (k + 1) + primaryUnit));
					secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryLabel));
					ChartView.ScaleObject obj = new ChartView.ScaleObject(lable_threshold_step * (k + 1) + primaryUnit, scal1, secondaryLabel);
					primaryScaleArray[k] = obj;
				}
				primaryScaleArray[labels_count] = new ChartView.ScaleObject("0" + primaryUnit, 0, "0" + secondaryUnit);				
			}
			else if (primaryFactor.equals("weight_in_lbs")) {
				// Weight uses 9 ticks spread evenly over 0.8 of the height (k/8), with tick 0 at
				// the baseline; each is labelled with k eighths of the maximum, to one
				// decimal.
				primaryScaleArray = new ChartView.ScaleObject[9];
				for (int k = 0; k < 9; k++) {
					double scal1 = height * 0.8 * (1.0f * k / 8);
					double step = maxPrimary / 8 * k;
					double scal2 = secondaryMax * scal1 / (height * 0.8);
					int scal2Int = (int) scal2;
					String secondaryLabel = "" + scal2Int + secondaryUnit;
					if (secondaryFactor.equals("distance_in_miles")) {
						secondaryLabel = String.format("%.1f", scal2) + secondaryUnit;
					} else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
						secondaryLabel = "" + (scal2Int / 1000) + secondaryUnit;
					}
					String step_val = String.format("%.1f", step);
					primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(step_val + primaryUnit));
					secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryLabel));
					ChartView.ScaleObject obj = new ChartView.ScaleObject(step_val + primaryUnit, scal1, secondaryLabel);
					primaryScaleArray[k] = obj;
				}
			}
			else if (primaryFactor.equals("play_minutes")) {				
				int labels_count = 0;
				int lable_threshold_step = 0;
				// Ticks fall every 30 minutes at or above 150 and every 10 below it; e.g. a
				// maximum of 95 gives 9 ticks.
				if(maxPrimary >= 150){					
					labels_count = ((int)maxPrimary)/(30);
					lable_threshold_step = 30;
					}else{					
					labels_count = (int)((maxPrimary)/10);
					lable_threshold_step = 10;
					}
				primaryScaleArray = new ChartView.ScaleObject[labels_count+1];
				for (int k = 0; k < labels_count;k++) {
					double scal1 = height*0.8 * (lable_threshold_step * (k + 1) / maxPrimary);
					double scal2 = secondaryMax * scal1 / (height * 0.8);
					int scal2Int = (int) scal2;
					String secondaryLabel = "" + scal2Int + secondaryUnit;
					if (secondaryFactor.equals("distance_in_miles")) {
						secondaryLabel = String.format("%.1f", scal2) + secondaryUnit;
					} else if (secondaryFactor.equals("user_steps") || secondaryFactor.equals("activity")) {
						secondaryLabel = "" + (scal2Int / 1000) + secondaryUnit;
					}
					primaryScaleTextWidth = Math.max(primaryScaleTextWidth, mScalePaint.measureText(lable_threshold_step * (k + 1) + primaryUnit));
					secondaryScaleTextWidth = Math.max(secondaryScaleTextWidth, mScalePaint.measureText(secondaryLabel));
					ChartView.ScaleObject obj = new ChartView.ScaleObject(lable_threshold_step * (k + 1) + primaryUnit, scal1, secondaryLabel);
					primaryScaleArray[k] = obj;				
					
				}
				primaryScaleArray[labels_count] = new ChartView.ScaleObject("0" + primaryUnit, 0, "0" + secondaryUnit);
			}
			long time = System.currentTimeMillis();
			// A finished animation restarts its clock at the current time; a startTime of 0, set
			// above when the maximum grows, is left alone.
			if(startTime>0 && time - startTime > ANIMATION_INTERVAL){
				startTime = time;
			}
	}
	
	@Override
	public String getDate(){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(dateFormat.parse(date));
			String begin = Utils.getMonth(Calendar.JANUARY);
			String end = Utils.getMonth(Calendar.DECEMBER);
			String year = cal.get(Calendar.YEAR)+"";
			return year + ","+ begin +" - " + end;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Gives the month abbreviation and year for one bubble; if parsing fails it falls back to the
	 * view's own date field, not the argument.
	 */
	public String getDate(String date){		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(dateFormat.parse(date));			
			String month = Utils.getMonthSmall(cal.get(Calendar.MONTH));
			String year = cal.get(Calendar.YEAR)+"";
			return month + " " +  year;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this.date;
	}
	
	/**
	 * Empty, so a failed request leaves the chart as it was and the listener is not called.
	 */
	@Override
	public void onTaskError(int requestCode, ServiceResponse result) {
		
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
	 * Does nothing; animation is driven only by startTime and maxFactor in normalizeData and
	 * onDraw.
	 */
	@Override
	public void startGraphAnimation() {

	}

	@Override
	public void refreshUI() {
		if (primaryArray != null) {
			normalizeData();
			invalidate();			
		}
	}
}
