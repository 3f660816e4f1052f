// Stands in for OkGo's base callback (a small replacement written from the app's calls): the
// events a request reports on the main thread, and the conversion of the body to T.
package com.c.a.c;

import com.c.a.j.c_2;
import com.c.a.j.d;

public abstract class a_2<T> {
    public void onStart(com.c.a.k.a.d<T, ? extends com.c.a.k.a.d> request) {
    }

    public void onSuccess(d<T> response) {
    }

    public void onError(d<T> response) {
    }

    public void onFinish() {
    }

    public void uploadProgress(c_2 progress) {
    }

    public void downloadProgress(c_2 progress) {
    }

    /** Runs on the network thread; a thrown exception turns the call into an error. */
    public abstract T convertResponse(okhttp3.Response response) throws Exception;
}
