/*
 * Abstract base for paged chart adapters. It holds state that subclasses share: the list of date
 * strings, the targets, running maxima for a primary and a secondary series, and a points scale.
 * Subclasses supply the date list and each page's text, and grow the range one date at a time at
 * either end.
 */
package tordevik.com.android.adapters;

import android.content.Context;

import androidx.viewpager.widget.PagerAdapter;

import tordevik.com.android.components.ChartView;

import java.util.ArrayList;

public abstract class GraphPageAdapter extends PagerAdapter {

	protected ArrayList<String> dates;

	protected int[] targets;

	protected double primaryMax, secondaryMax;

	protected float pointsScale;

	public static int BUFFER_SIZE = 30;

	protected ChartView.IDataLoadListener listener;

	protected String dog_slug,primaryFactor,secondaryFactor;
	protected boolean isSingle;

	protected Context context;

	public void setTargets(int[] newTargets) {
		targets = newTargets;
	}

	public double getPrimaryMax() {
		return primaryMax;
	}

	/**
	 * Only ever raises the stored maximum. It returns true only when it grew: with 50 stored,
	 * passing 40 keeps 50 and returns false, while passing 70 stores 70 and returns true.
	 */
	public boolean setPrimaryMax(double max) {
		if(primaryMax < max)
		{
			primaryMax = max;
			return true;
		}
		return false;
	}

	public double getSecondaryMax() {
		return secondaryMax;
	}

	public void setSecondaryMax(double max) {
		if(secondaryMax < max)
			secondaryMax = max;
	}

	public abstract ArrayList<String> getDateArray();

	public abstract String getDate(int index);

	public abstract String getPrimaryText(int position);

	public abstract void addNextDate();

	public abstract void addPreviousDate();

}
