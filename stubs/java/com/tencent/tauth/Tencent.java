// Stand-in for the QQ SDK's entry point (QQ sign-in and sharing): a small replacement written from
// this app's calls. No QQ is reachable here, so sign-in answers "cancelled", unless a test has
// handed over an identity with setTestIdentity; then it answers with that identity as QQ would.
// Sharing always answers "cancelled". Answers arrive on the main thread after the call returns.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static String testOpenId;
    private static String testAccessToken;
    private static long testExpiresIn;

    private final String appId;
    private String openId;
    private String accessToken;
    private String expiresIn;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * For tests only: the identity that the next sign-ins report (openid, access_token and
     * expires_in in seconds). A null open id goes back to answering "cancelled".
     */
    public static void setTestIdentity(String openId, String accessToken, long expiresIn) {
        testOpenId = openId;
        testAccessToken = accessToken;
        testExpiresIn = expiresIn;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    /** Signs in with the scope; the answer goes to the listener. */
    public void login(Activity activity, String scope, final IUiListener listener) {
        final String openId = testOpenId;
        final String accessToken = testAccessToken;
        final long expiresIn = testExpiresIn;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (openId == null) {
                    listener.onCancel();
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("ret", 0);
                    response.put("openid", openId);
                    response.put("access_token", accessToken);
                    response.put("expires_in", expiresIn);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                setOpenId(openId);
                setAccessToken(accessToken, String.valueOf(expiresIn));
                listener.onComplete(response);
            }
        });
    }

    /** Shares to QQ with the parameters; the answer goes to the listener. */
    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCancel();
            }
        });
    }

    /**
     * Hands an activity result that belongs to QQ to the listener. This stand-in opens no QQ
     * screen, so no result is QQ's and false is returned.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
