// Stand-in for Bugly's crash reporting service (com.tencent.bugly.crashreport): the real library
// sends reports to its own servers, which no run here may reach. It keeps what the app hands it
// and reports nothing. Only the members the app calls.
package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CrashReport {
    private static final Map<String, String> userData = new HashMap<>();

    public static class CrashHandleCallback {
        public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }

        public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }

    public static class UserStrategy {
        private CrashHandleCallback callback;

        public UserStrategy(Context context) {
        }

        public synchronized void setCrashHandleCallback(CrashHandleCallback callback) {
            this.callback = callback;
        }
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy userStrategy) {
    }

    public static void setIsDevelopmentDevice(Context context, boolean isDevelopmentDevice) {
    }

    public static void putUserData(Context context, String key, String value) {
        userData.put(key, value);
    }
}
