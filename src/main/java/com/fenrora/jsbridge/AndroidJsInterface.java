/*
 * Exposes two methods to page JavaScript, and each moves to the UI thread before touching the
 * activity. Sign-in starts LoginActivity with request code 1. The result comes back to the host
 * activity's onActivityResult.
 */
package com.fenrora.jsbridge;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenrora.LoginActivity;

/**
 * The "Android" object of an H5 page. The page sets the screen title, and sends the user to sign
 * in when it needs a signed-in user; H5Activity reloads the page once the user has changed.
 */
public class AndroidJsInterface {
    private Activity activity;

    public AndroidJsInterface(Activity activity, WebView webView) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setTitle(final String title) {
        // Bridge calls arrive on a background thread; views change on the UI thread only.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setTitle(title);
            }
        });
    }

    @JavascriptInterface
    public void login() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Request code 1 is how the host activity recognises this result when it returns.
                activity.startActivityForResult(new Intent(activity, LoginActivity.class), 1);
            }
        });
    }
}
