// Stand-in for the QQ SDK's error report: a small replacement written from this app's calls.
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;
}
