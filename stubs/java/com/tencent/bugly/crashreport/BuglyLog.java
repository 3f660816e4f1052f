// Stand-in for Bugly's log (com.tencent.bugly.crashreport.BuglyLog): the real one keeps lines for
// crash reports sent to Bugly's servers; this one writes them to the Android log.
package com.tencent.bugly.crashreport;

import android.util.Log;

public class BuglyLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
