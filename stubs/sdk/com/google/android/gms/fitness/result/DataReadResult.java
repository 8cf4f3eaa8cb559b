/*
 * Stand-in for Google Fit's read result (play-services-fitness, not served): the buckets read,
 * with a success status.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;

import java.util.List;

public class DataReadResult implements Result {

    private final List<Bucket> mBuckets;

    public DataReadResult(List<Bucket> buckets) {
        mBuckets = buckets;
    }

    public List<Bucket> getBuckets() {
        return mBuckets;
    }

    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }
}
