/*
 * Stand-in for Google Play services (see README, "Stand-ins"): only the members this app calls.
 * No Google server is reached.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Logs each hit (tag "GAv4") instead of sending it. */
public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("GAv4", mTrackingId + " " + params);
    }
}
