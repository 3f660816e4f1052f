/*
 * Glide request options whose methods each return BitmapRequestOptions, which lets options chained
 * in app code keep this type. FragmentHelper converts any plain RequestOptions it receives into
 * this class, and every override just casts the superclass result.
 */
package com.fenrora;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.Priority;

// Narrows the return types of the option methods so calls can be chained without casts.
public final class BitmapRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
    @Override
    public final BitmapRequestOptions clone() {
        return (BitmapRequestOptions) super.clone();
    }

    @Override
    public final BitmapRequestOptions sizeMultiplier(float value) {
        // The multiplier scales the loaded size, and Glide only accepts values from 0 to 1. For
        // example, 0.5 on a 200-pixel target loads at 100 pixels.
        return (BitmapRequestOptions) super.sizeMultiplier(value);
    }

    @Override
    public final BitmapRequestOptions placeholder(int value) {
        // Shows this resource while the request is loading.
        return (BitmapRequestOptions) super.placeholder(value);
    }

    @Override
    public final BitmapRequestOptions override(int width, int height) {
        return (BitmapRequestOptions) super.override(width, height);
    }

    @Override
    public final BitmapRequestOptions format(com.bumptech.glide.load.DecodeFormat key) {
        return (BitmapRequestOptions) super.format(key);
    }

    @Override
    public final BitmapRequestOptions downsample(DownsampleStrategy strategy) {
        return (BitmapRequestOptions) super.downsample(strategy);
    }

    @Override
    public final <T> BitmapRequestOptions set(Option<T> option, T value) {
        // Stores a typed value for a decoder or option key, and the value's type must match the
        // option.
        return (BitmapRequestOptions) super.set(option, value);
    }

    @Override
    public final BitmapRequestOptions transform(Transformation<Bitmap> transformation) {
        // Applies the transformation to the decoded bitmap.
        return (BitmapRequestOptions) super.transform(transformation);
    }

    /**
     * FragmentHelper calls this overload on a fresh instance to turn plain
     * options into BitmapRequestOptions. Later calls can then use the narrowed types.
     */
    @Override
    public final BitmapRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> options) {
        return (BitmapRequestOptions) super.apply(options);
    }

    @Override
    public final BitmapRequestOptions priority(Priority priority) {
        return (BitmapRequestOptions) super.priority(priority);
    }

    @Override
    public final BitmapRequestOptions onlyRetrieveFromCache(boolean flag) {
        return (BitmapRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    @Override
    public final BitmapRequestOptions override(int value) {
        // Requests a square size of value by value pixels.
        return (BitmapRequestOptions) super.override(value);
    }

    @Override
    public final BitmapRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy cacheStrategy) {
        // Chooses which data Glide writes to and reads from its disk cache.
        return (BitmapRequestOptions) super.diskCacheStrategy(cacheStrategy);
    }

    @Override
    public final BitmapRequestOptions signature(Key format) {
        // The signature becomes part of the cache key, so changing it makes Glide load the
        // resource again instead of using the cached copy.
        return (BitmapRequestOptions) super.signature(format);
    }

    @Override
    public final BitmapRequestOptions decode(Class<?> resourceClass) {
        // Limits decoding to the given resource class.
        return (BitmapRequestOptions) super.decode(resourceClass);
    }

    @Override
    public final BitmapRequestOptions skipMemoryCache(boolean flag) {
        // When true, the load neither reads from nor writes to the memory cache.
        return (BitmapRequestOptions) super.skipMemoryCache(flag);
    }

    @Override
    public final BitmapRequestOptions optionalCenterCrop() {
        // The optional variant skips resource types that have no matching transformation instead
        // of failing.
        return (BitmapRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public final BitmapRequestOptions centerCrop() {
        return (BitmapRequestOptions) super.centerCrop();
    }

    @Override
    public final BitmapRequestOptions optionalFitCenter() {
        return (BitmapRequestOptions) super.optionalFitCenter();
    }

    @Override
    public final BitmapRequestOptions fitCenter() {
        return (BitmapRequestOptions) super.fitCenter();
    }

    @Override
    public final BitmapRequestOptions optionalCenterInside() {
        return (BitmapRequestOptions) super.optionalCenterInside();
    }

    @Override
    public final BitmapRequestOptions circleCrop() {
        return (BitmapRequestOptions) super.circleCrop();
    }

    @Override
    public final BitmapRequestOptions lock() {
        // After lock, any further change throws.
        return (BitmapRequestOptions) super.lock();
    }

    @Override
    public final BitmapRequestOptions autoClone() {
        // After autoClone, further changes apply to a copy instead of this instance.
        return (BitmapRequestOptions) super.autoClone();
    }
}
