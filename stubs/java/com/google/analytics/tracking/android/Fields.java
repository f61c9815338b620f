/*
 * Stand-in for Google Analytics v3's Fields: the hit keys the app sets.
 */
package com.google.analytics.tracking.android;

public class Fields {

    public static final String HIT_TYPE = "&t";
    public static final String SCREEN_NAME = "&cd";
}
