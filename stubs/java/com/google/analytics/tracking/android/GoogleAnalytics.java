/*
 * Stand-in for Google Analytics v3, which is not served. An analytics service is not rebuilt:
 * the trackers it hands out only log their hits.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        // New each call, unlike the library's singleton.
        return new GoogleAnalytics();
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
