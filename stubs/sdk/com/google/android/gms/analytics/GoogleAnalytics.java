/*
 * Stand-in for Google Analytics (play-services-analytics): the served 16.x/17.x artifacts are
 * empty and their implementation (play-services-analytics-impl) is not served; 8.4.0 is built
 * against Play services internals of that age. Analytics only has to let the app's code run:
 * trackers are made and send nothing anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
