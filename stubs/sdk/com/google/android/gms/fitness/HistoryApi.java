/*
 * Stand-in for Google Fit's history API (play-services-fitness, not served): the phone's step
 * history. A caller stores the step points the phone counted (insertSteps, as a test plays the
 * phone's step counter); a read answers at once, successfully, with a bucket for each span of
 * the requested range, holding the sum of the points stored inside that span.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class HistoryApi {

    /** The stored step points: time in milliseconds, steps. */
    private static final TreeMap<Long, Integer> sSteps = new TreeMap<>();

    HistoryApi() {
    }

    /** Stores steps counted at the given time. */
    public static synchronized void insertSteps(long timeMillis, int steps) {
        sSteps.merge(timeMillis, steps, Integer::sum);
    }

    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        long span = request.getBucketDuration(TimeUnit.MILLISECONDS);
        List<Bucket> buckets = new ArrayList<>();
        for (long start = request.getStartTime(TimeUnit.MILLISECONDS); start < end; start += span) {
            int steps = 0;
            synchronized (HistoryApi.class) {
                for (int s : sSteps.subMap(start, Math.min(start + span, end)).values()) {
                    steps += s;
                }
            }
            buckets.add(bucket(start, steps));
        }
        return PendingResults.immediatePendingResult(new DataReadResult(buckets));
    }

    /** One span's bucket: a data set with the span's total as one point, or no point when it has no steps. */
    private static Bucket bucket(final long start, final int steps) {
        final Value value = new Value() {
            @Override
            public int asInt() {
                return steps;
            }
        };
        final DataPoint point = new DataPoint() {
            @Override
            public Value getValue(Field field) {
                return value;
            }
        };
        final DataSet set = new DataSet() {
            @Override
            public List<DataPoint> getDataPoints() {
                return steps == 0 ? Collections.<DataPoint>emptyList() : Collections.singletonList(point);
            }
        };
        return new Bucket() {
            @Override
            public long getStartTime(TimeUnit unit) {
                return unit.convert(start, TimeUnit.MILLISECONDS);
            }

            @Override
            public List<DataSet> getDataSets() {
                return Collections.singletonList(set);
            }
        };
    }
}
