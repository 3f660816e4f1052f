// Stand-in for the QQ SDK's answer listener: a small replacement written from this app's calls.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
