/*
 * Lets the page request one list page and name a callback to receive it. The request is built and
 * sent from the UI thread. On success, the raw body is passed back into the page by evaluating a
 * JavaScript call. Only the success path calls back into the page.
 */
package com.fenrora.jsbridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;

import org.json.JSONObject;

/**
 * The "ItemRegisterBargain" object of the item bargain H5 page. The page asks the app for a page
 * of the signed-in user's bargain list; the app fetches it with the user's auth and hands the
 * server's answer, unchanged, to the page's callback function.
 */
public class ItemRegisterBargainJsInterface {
    private Activity activity;
    private WebView webView;

    public ItemRegisterBargainJsInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * @param page     page number, from 1
     * @param callback name of a page function that takes the response JSON as a string
     */
    @JavascriptInterface
    public void getItemRegisterBargainList(final int page, final String callback) {
        // evaluateJavascript must run on the UI thread, and the request is started there as well.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RequestNormalModel requestModel = new RequestNormalModel();
                requestModel.page = page;
                APIRequestPoolManager.execute(APIPath.USER_GET_ITEM_REGISTER_BARGAIN_LIST, new ZdsStringCallback<RequestNormalModel>(requestModel) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // Skips the callback once the activity is closing, since its page may
                        // already be gone.
                        if (activity.isFinishing()) return;
                        // JSONObject.quote turns the body into a quoted string literal with quotes
                        // and newlines escaped, so the page function receives text it must parse
                        // itself. Example: callback show and body {"a":1} give show("{\"a\":1}").
                        webView.evaluateJavascript(callback + "(" + JSONObject.quote(response.body()) + ")", null);
                    }
                });
            }
        });
    }
}
