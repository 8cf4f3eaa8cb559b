/*
 * Stand-in for Google Fit's read request (play-services-fitness, not served): the time range to
 * read and the span of each bucket, which the stand-in history reads by.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public class DataReadRequest {

    private long mStartMillis;
    private long mEndMillis;
    private long mBucketMillis;

    private DataReadRequest() {
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(mBucketMillis, TimeUnit.MILLISECONDS);
    }

    public static class Builder {

        private final DataReadRequest mRequest = new DataReadRequest();

        /**
         * Ignores both types, unlike the real builder, which records them; the real build also
         * rejects a request that lacks a data type or time range.
         */
        public Builder aggregate(DataType dataType, DataType aggregateType) {
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            mRequest.mBucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            mRequest.mStartMillis = unit.toMillis(start);
            mRequest.mEndMillis = unit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            return mRequest;
        }
    }
}
