/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), an analytics service not
 * rebuilt here. Its trackers keep their fields and log each hit they are sent (tag
 * "GoogleAnalytics") instead of sending it anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {}

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Nothing waits to be dispatched: hits are logged as they are sent. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    /** Nothing waits to be dispatched: hits are logged as they are sent. */
    public void dispatchLocalHits() {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
