/*
 * Opens the address given in the "url" extra in a WebView, under a toolbar with an up arrow.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.webkit.WebView;

public class WebViewActivity extends BaseActivity {
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    void initViews() {
        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.webview);
        // The extra is passed straight to loadUrl, so start must be called with the full address
        // to show.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_web_view, null);
    }

    @Override
    void onUserDataLoaded() {

    }
}
