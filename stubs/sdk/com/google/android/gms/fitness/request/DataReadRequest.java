/*
 * Stand-in for Google Fit's read request (play-services-fitness, not served). The stand-in
 * history holds no data, so a request keeps nothing of what its builder is told.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public class DataReadRequest {

    private DataReadRequest() {
    }

    public static class Builder {

        public Builder aggregate(DataType dataType, DataType aggregateType) {
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            return this;
        }

        public DataReadRequest build() {
            return new DataReadRequest();
        }
    }
}
