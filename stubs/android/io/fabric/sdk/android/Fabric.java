// Stand-in for the crash reporter's start call (a reporting service, not served by any
// registry): it only logs which kits were started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        Log.i("CrashReporter", kits.length + " kit(s) started for " + context.getPackageName());
    }
}
