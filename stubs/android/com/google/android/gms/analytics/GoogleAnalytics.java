// Stand-in for Google Analytics (a reporting service, not served by any registry): screen starts
// and stops are written to the log.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.util.Log;

public class GoogleAnalytics {
    public void reportActivityStart(Activity activity) {
        Log.i("Analytics", "start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i("Analytics", "stop " + activity.getClass().getSimpleName());
    }
}
