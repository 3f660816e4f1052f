/*
 * Collapses matching POST requests into one: execute builds a key from the callback's toString()
 * and the path text, and if that key is already pending it only queues the callback. The first
 * call for a key creates the callback list, stores it in requestPool and starts one OkGo POST
 * whose MyStringCallBack carries the key. MyStringCallBack forwards OkGo events to the queued
 * callbacks, and onFinish removes the key, so the next execute with that key starts a fresh
 * request.
 */
package com.fenrora.API;

import android.util.Base64;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;
import com.fenrora.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**请求池，将同时请求的请求统一至结果
 *
 */

public class APIRequestPoolManager {
    //回调对象池，键值为回调对象+路径的Base64编码
    private static HashMap<String,ArrayList<ZdsStringCallback>> requestPool = new HashMap<>();

    /**请求执行
     */
    private static PostRequest<String> doOkGoExecute(String apiPath){
        // Every APIPath text is appended to this base.
        String baseURL = com.fenrora.BasicApplication.serverUrl + "API/";
        // With APIPath.USER_LOGOUT this posts to serverUrl + "API/User/logout"; execute adds no
        // parameters before sending it.
        return  OkGo.<String>post(baseURL + apiPath);
    }

    /**执行请求
     */
    public synchronized static void execute(APIPath apiPath,ZdsStringCallback callback){
        // A null callback returns before any key is built, so nothing is pooled and no request is
        // sent.
        if(callback == null) return;
        // Two calls share one request only when both the callback's toString() text and the path
        // text match; any difference in either starts a separate request.
        String key = Base64.encodeToString((callback.toString() + apiPath.toString()).getBytes(),Base64.DEFAULT);
        // Example: A starts a request for INDEX_VERSION, and B, whose toString() equals A's,
        // arrives with the same path before onFinish; B is appended here and both get the one
        // response.
        if(requestPool.containsKey(key)){//已存在，插入回调对象中
            requestPool.get(key).add(callback);
        }else{//不存在，执行请求
            ArrayList<ZdsStringCallback> callbackPool = new ArrayList<>();
            callbackPool.add(callback);
            requestPool.put(key,callbackPool);
            // The OkGo callback holds only the key and path and reads the list from requestPool on
            // each event, so callbacks queued after the request starts still receive the later
            // events.
            MyStringCallBack myStringCallBack = new MyStringCallBack();
            myStringCallBack.key = key;
            myStringCallBack.apiPath = apiPath.toString();
            doOkGoExecute(apiPath.toString()).execute(myStringCallBack);
        }
    }

    /**OkGo回调
     *
     */
    static class MyStringCallBack extends StringCallback {
        public String apiPath;
        public String key;

        @Override
        public void onSuccess(Response<String> data) {
            // Every queued callback receives the same Response object, in the order the callbacks
            // were added.
            if(requestPool.containsKey(key)){
                for (ZdsStringCallback callback:requestPool.get(key)) {
                    callback.onSuccess(data);
                }
            }
        }


        @Override
        public void onFinish() {
            super.onFinish();
            int count = 0;
            if(requestPool.containsKey(key)){
                for (ZdsStringCallback callback:requestPool.get(key)) {
                    callback.onFinish();
                    count++;
                }
                // Removing the entry after notifying is what lets a later call start a new
                // request; without it, new callbacks would join a finished request and never be
                // called.
                requestPool.remove(key);
            }
            // Logs only when two or more callbacks shared this request.
            if(count > 1) DebugLog.logDebug("请求池"+apiPath+"已完成,共"+count+"个:");
        }

        @Override
        public void onError(Response<String> data) {
            super.onError(data);
            if(requestPool.containsKey(key)){
                for (ZdsStringCallback callback:requestPool.get(key)) {
                    callback.onError(data);
                }
            }
        }

        @Override
        public void downloadProgress(Progress progress) {
            super.downloadProgress(progress);
            if(requestPool.containsKey(key)){
                for (ZdsStringCallback callback:requestPool.get(key)) {
                    callback.downloadProgress(progress);
                }
            }
        }

        @Override
        public void uploadProgress(Progress progress) {
            super.uploadProgress(progress);
            if(requestPool.containsKey(key)){
                for (ZdsStringCallback callback:requestPool.get(key)) {
                    callback.uploadProgress(progress);
                }
            }
        }

        @Override
        public void onStart(Request<String, ? extends Request> request) {
            super.onStart(request);
            // The size check guards the get(0); callbacks queued after the first never receive
            // onStart for this request.
            if(requestPool.containsKey(key) && requestPool.get(key).size() > 0){
                //只调用首个回调对象
                requestPool.get(key).get(0).onStart(request);
            }
        }
    }
}
