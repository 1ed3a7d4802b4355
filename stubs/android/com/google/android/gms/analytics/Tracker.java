// Stand-in for Google Analytics' Tracker (a reporting service, not served by any registry): each
// hit is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
        Log.i("Analytics", "hit " + hit);
    }
}
