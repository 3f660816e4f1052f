// Stands in for OkGo's progress record (a small replacement written from the app's calls): f is
// the fraction done, from 0 to 1.
package com.c.a.j;

public class c_2 {
    public float f;

    public c_2(long currentSize, long totalSize) {
        f = totalSize > 0 ? (float) currentSize / totalSize : 0f;
    }
}
