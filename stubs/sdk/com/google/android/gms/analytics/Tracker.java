/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): it collects and sends nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(java.util.Map<String, String> hit) {
    }
}
