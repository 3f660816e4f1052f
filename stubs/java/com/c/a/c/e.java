// Stands in for OkGo's string callback (a small replacement written from the app's calls): the
// body is read as text.
package com.c.a.c;

public abstract class e extends a_2<String> {
    @Override
    public String convertResponse(okhttp3.Response response) throws Exception {
        return response.body().string();
    }
}
