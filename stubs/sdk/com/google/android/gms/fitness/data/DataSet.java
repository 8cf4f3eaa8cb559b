/*
 * Stand-in for a Google Fit data set (play-services-fitness, not served): the points of one data
 * type in a bucket.
 */
package com.google.android.gms.fitness.data;

import java.util.List;

public abstract class DataSet {

    public abstract List<DataPoint> getDataPoints();
}
