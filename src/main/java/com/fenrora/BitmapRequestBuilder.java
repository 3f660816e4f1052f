package com.fenrora;

import android.content.Context;

import com.a.a.e_2;
import com.a.a.k;
import com.a.a.l;
import com.a.a.m;

public class BitmapRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable {
    /**
     * Package-private, so only code in this package creates builders; FragmentHelper.a(Class)
     * does.
     */
    BitmapRequestBuilder(e_2 glide, l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Each option method reuses the current options when they are already BitmapRequestOptions.
     * Otherwise it wraps b in a new BitmapRequestOptions. It then stores the result in b and
     * returns this for chaining.
     */
    public BitmapRequestBuilder<TranscodeType> centerCropTransition() {
        BitmapRequestOptions bitmapRequestOptions = a() instanceof BitmapRequestOptions ? (BitmapRequestOptions) a() : new BitmapRequestOptions().a(b);
        this.b = bitmapRequestOptions.e();
        return this;
    }

    public BitmapRequestBuilder<TranscodeType> circleCropTransition() {
        BitmapRequestOptions bitmapRequestOptions = a() instanceof BitmapRequestOptions ? (BitmapRequestOptions) a() : new BitmapRequestOptions().a(b);
        this.b = bitmapRequestOptions.i();
        return this;
    }

    @Override
    public BitmapRequestBuilder<TranscodeType> b() {
        return (BitmapRequestBuilder) super.b();
    }

    @Override
    public Object clone() {
        return b();
    }

    public BitmapRequestBuilder<TranscodeType> fitCenterTransition() {
        BitmapRequestOptions bitmapRequestOptions = a() instanceof BitmapRequestOptions ? (BitmapRequestOptions) a() : new BitmapRequestOptions().a(b);
        this.b = bitmapRequestOptions.g();
        return this;
    }

    public BitmapRequestBuilder<TranscodeType> placeholder(int value) {
        BitmapRequestOptions bitmapRequestOptions = a() instanceof BitmapRequestOptions ? (BitmapRequestOptions) a() : new BitmapRequestOptions().a(b);
        this.b = bitmapRequestOptions.b(value);
        return this;
    }

    public BitmapRequestBuilder<TranscodeType> overrideSize(int width, int height) {
        BitmapRequestOptions bitmapRequestOptions = a() instanceof BitmapRequestOptions ? (BitmapRequestOptions) a() : new BitmapRequestOptions().a(b);
        this.b = bitmapRequestOptions.a(width, height);
        return this;
    }

    public BitmapRequestBuilder<TranscodeType> applyOptions(com.a.a.c.b_2 key) {
        BitmapRequestOptions bitmapRequestOptions = a() instanceof BitmapRequestOptions ? (BitmapRequestOptions) a() : new BitmapRequestOptions().a(b);
        this.b = bitmapRequestOptions.a(key);
        return this;
    }

    @Override
    public BitmapRequestBuilder<TranscodeType> a(com.a.a.g.d<TranscodeType> listener) {
        return (BitmapRequestBuilder) super.a(listener);
    }

    @Override
    public BitmapRequestBuilder<TranscodeType> a(com.a.a.g.e options) {
        return (BitmapRequestBuilder) super.a(options);
    }

    @Override
    public BitmapRequestBuilder<TranscodeType> a(m<?, ? super TranscodeType> transitionOptions) {
        return (BitmapRequestBuilder) super.a(transitionOptions);
    }

    @Override
    public BitmapRequestBuilder<TranscodeType> a(Object model) {
        return (BitmapRequestBuilder) super.a(model);
    }

    @Override
    public BitmapRequestBuilder<TranscodeType> a(String model) {
        return (BitmapRequestBuilder) super.a(model);
    }
}
