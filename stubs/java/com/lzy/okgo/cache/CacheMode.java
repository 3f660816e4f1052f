// Stands in for OkGo's cache mode (a small replacement written from the app's calls). DEFAULT
// leaves caching to HTTP itself, as OkHttp does.
package com.lzy.okgo.cache;

public enum CacheMode {
    DEFAULT
}
