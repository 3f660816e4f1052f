// Stands in for OkGo's cache mode (a small replacement written from the app's calls). DEFAULT
// leaves caching to HTTP itself, as OkHttp does.
package com.c.a.b;

public enum b_2 {
    DEFAULT
}
