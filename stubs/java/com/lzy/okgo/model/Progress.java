// Stands in for OkGo's progress record (a small replacement written from the app's calls): fraction
// is the part done, from 0 to 1.
package com.lzy.okgo.model;

public class Progress {
    public float fraction;

    public Progress(long currentSize, long totalSize) {
        fraction = totalSize > 0 ? (float) currentSize / totalSize : 0f;
    }
}
