/*
 * Sends debug messages to Logcat when BasicApplication.debugMode is set, and to Bugly's log
 * otherwise. logError logs at debug level to Logcat but at error level to Bugly.
 */
package com.fenrora;

import android.util.Log;

import com.tencent.bugly.crashreport.BuglyLog;

public class DebugLog {
    public static void logDebug(String message) {
        if (BasicApplication.debugMode) {
            Log.d("APP", message);
        } else {
            BuglyLog.d("APP", message);
        }
    }

    public static void logDebugWithTag(String tag, String message) {
        if (BasicApplication.debugMode) {
            Log.d(tag, message);
        } else {
            BuglyLog.d(tag, message);
        }
    }

    public static void logError(String message) {
        if (BasicApplication.debugMode) {
            Log.d("APP-E", message);
        } else {
            BuglyLog.e("APP-E", message);
        }
    }
}
