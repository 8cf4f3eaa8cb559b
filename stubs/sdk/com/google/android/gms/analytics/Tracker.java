/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): it collects and sends nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}
