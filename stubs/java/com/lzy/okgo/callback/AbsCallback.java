// Stands in for OkGo's base callback (a small replacement written from the app's calls): the
// events a request reports on the main thread, and the conversion of the body to T.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public abstract class AbsCallback<T> {
    public void onStart(Request<T, ? extends Request> request) {
    }

    public void onSuccess(Response<T> response) {
    }

    public void onError(Response<T> response) {
    }

    public void onFinish() {
    }

    public void uploadProgress(Progress progress) {
    }

    public void downloadProgress(Progress progress) {
    }

    /** Runs on the network thread; a thrown exception turns the call into an error. */
    public abstract T convertResponse(okhttp3.Response response) throws Exception;
}
