/* Stand-in for the BugSense crash-reporting service, which this machine cannot reach: it logs what it is given. */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
    public static void initAndStartSession(Context context, String apiKey) {
        Log.d("BugSense", "session started for " + context.getPackageName());
    }

    public static void addCrashExtraData(String key, String value) {
        Log.d("BugSense", "extra data " + key + " = " + value);
    }

    public static void sendException(Exception e) {
        Log.d("BugSense", "exception reported", e);
    }
}
