/*
 * Stand-in for a Google Fit bucket (play-services-fitness, not served): the data of one time span.
 * The stand-in history makes one for each span of a read.
 */
package com.google.android.gms.fitness.data;

import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class Bucket {

    public abstract long getStartTime(TimeUnit unit);

    public abstract List<DataSet> getDataSets();
}
