/*
 * Shows a web page from the app's server in a WebView and loads it with a POST. launch() puts the
 * url and every key of a caller's Bundle into the Intent extras; loadPage() rejects hosts outside
 * the server's domain unless in debug mode, turns all extras into a string map and posts it as the
 * j form field. The page reloads when user data finishes loading, on resume after the signed-in
 * user changed, and on a long press of the toolbar title.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.DataModel.JSConfirmDialogModel;
import com.fenrora.jsbridge.AndroidJsInterface;
import com.fenrora.jsbridge.ItemRegisterBargainJsInterface;

import java.util.HashMap;

public class H5Activity extends BaseActivity {
    WebView webView;
    /**
     * User id captured in initViews; onResume compares the current id against it.
     */
    private int userId = 0;

    public static void launch(Context context, String url, Bundle data){
        Intent intent = new Intent(context, H5Activity.class);
        intent.putExtra("url", url);
        intent.putExtras(data);
        context.startActivity(intent);
    }

    @Override
    void initViews() {
        userId = BasicApplication.user.id;
        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbarTitle.setLongClickable(true);
        // Long-pressing the title reloads the page; returning false leaves the long click
        // unconsumed.
        toolbarTitle.setOnLongClickListener(view -> {
            if (webView != null)
                loadPage();
            showLongToast("重新加载");
            return false;
        });
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // The confirm message is expected to be JSON carrying the title, body and both
                // button labels. Each button completes the pending JsResult, and so does
                // dismissing the dialog (as a cancel).
                JSConfirmDialogModel dialogData = BaseActivity.gson.fromJson(message, JSConfirmDialogModel.class);
                AlertDialog.Builder builder = new AlertDialog.Builder(H5Activity.this);
                builder.setTitle(dialogData.title);
                builder.setMessage(dialogData.message);
                builder.setPositiveButton(dialogData.okButton, (dialog, which) -> result.confirm());
                builder.setNegativeButton(dialogData.cancelButton, (dialog, which) -> result.cancel());
                builder.setOnCancelListener(dialog -> result.cancel());
                builder.create().show();
                // Returning true tells the WebView that the app shows the dialog itself and will
                // complete the result.
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        // Java objects exposed to page scripts as window.Android and window.ItemRegisterBargain.
        webView.addJavascriptInterface(new AndroidJsInterface(H5Activity.this, webView), "Android");
        webView.addJavascriptInterface(new ItemRegisterBargainJsInterface(H5Activity.this, webView), "ItemRegisterBargain");
        loadPage();
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_h5, null);
    }

    @Override
    void onUserDataLoaded() {
        if (webView != null)
            loadPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // userId keeps its value from initViews, so the comparison is always against the account
        // at creation.
        if (userId != BasicApplication.user.id && webView != null){
            loadPage();
        }
    }

    public void loadPage() {
        Bundle params = getIntent().getExtras();
        HashMap<String, String> postData = new HashMap<>();
        if (params == null)
            return;
        // only the app's own domain may be loaded outside debug mode
        String host = Uri.parse(getIntent().getStringExtra("url")).getHost();
        // For a server host of service-host.example, api.service-host.example passes while
        // myservice-host.example fails, because the suffix match needs the leading dot.
        if (!(host.equals(Uri.parse(BasicApplication.serverUrl).getHost()) || host.endsWith("." + Uri.parse(BasicApplication.serverUrl).getHost()) || BasicApplication.debugMode)){
            showLongToast("域错误");
            finish();
            return;
        }
        // Every extra becomes a field, the url included; a value that is not a String is read as
        // "".
        for (String key : params.keySet()){
            postData.put(key, params.getString(key, ""));
        }
        DebugLog.logDebugWithTag("DEBUG", "webview:" + getIntent().getStringExtra("url"));
        // The callback is never used for a request here; only its toString() built from postData
        // goes into the body.
        final ZdsStringCallback stringCallback = new ZdsStringCallback<HashMap<String, String>>(postData) {
            @Override
            public void onSuccess(Response<String> response) {
            }
        };
        // The body is a single form field, j, encoded with the platform default charset by
        // getBytes().
        byte[] postStr = ("j=" + stringCallback.toString()).getBytes();
        webView.postUrl(getIntent().getStringExtra("url"), postStr);
    }
}
