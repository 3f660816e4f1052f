package com.fenrora;

import android.graphics.Bitmap;

import com.a.a.c.d.a.l;
import com.a.a.c.h;
import com.a.a.c.i;
import com.a.a.c.m;
import com.a.a.i_2;

// Narrows the return types of the option methods so calls can be chained without casts.
public final class BitmapRequestOptions extends com.a.a.g.e implements Cloneable {
    /**
     * Every override only casts super's result. The cast throws ClassCastException if super
     * returns an instance of another class.
     */
    @Override
    public final BitmapRequestOptions a() {
        return (BitmapRequestOptions) super.a();
    }

    @Override
    public final BitmapRequestOptions a(float value) {
        return (BitmapRequestOptions) super.a(value);
    }

    @Override
    public final BitmapRequestOptions a(int value) {
        return (BitmapRequestOptions) super.a(value);
    }

    @Override
    public final BitmapRequestOptions a(int width, int height) {
        return (BitmapRequestOptions) super.a(width, height);
    }

    @Override
    public final BitmapRequestOptions a(com.a.a.c.b_2 key) {
        return (BitmapRequestOptions) super.a(key);
    }

    @Override
    public final BitmapRequestOptions a(l strategy) {
        return (BitmapRequestOptions) super.a(strategy);
    }

    @Override
    public final <T> BitmapRequestOptions a(i<T> option, T value) {
        return (BitmapRequestOptions) super.a(option, value);
    }

    @Override
    public final BitmapRequestOptions a(m<Bitmap> transformation) {
        return (BitmapRequestOptions) super.a(transformation);
    }

    /**
     * FragmentHelper and BitmapRequestBuilder call this overload on a fresh instance to turn plain
     * options into BitmapRequestOptions. Their later calls can then use the narrowed types.
     */
    @Override
    public final BitmapRequestOptions a(com.a.a.g.e options) {
        return (BitmapRequestOptions) super.a(options);
    }

    @Override
    public final BitmapRequestOptions a(i_2 priority) {
        return (BitmapRequestOptions) super.a(priority);
    }

    @Override
    public final BitmapRequestOptions a(boolean flag) {
        return (BitmapRequestOptions) super.a(flag);
    }

    @Override
    public final BitmapRequestOptions b(int value) {
        return (BitmapRequestOptions) super.b(value);
    }

    @Override
    public final BitmapRequestOptions b(com.a.a.c.b.i cacheStrategy) {
        return (BitmapRequestOptions) super.b(cacheStrategy);
    }

    @Override
    public final BitmapRequestOptions b(h format) {
        return (BitmapRequestOptions) super.b(format);
    }

    @Override
    public final BitmapRequestOptions b(Class<?> resourceClass) {
        return (BitmapRequestOptions) super.b(resourceClass);
    }

    @Override
    public final BitmapRequestOptions b(boolean flag) {
        return (BitmapRequestOptions) super.b(flag);
    }

    @Override
    public Object clone() {
        return a();
    }

    @Override
    public final BitmapRequestOptions d() {
        return (BitmapRequestOptions) super.d();
    }

    @Override
    public final BitmapRequestOptions e() {
        return (BitmapRequestOptions) super.e();
    }

    @Override
    public final BitmapRequestOptions f() {
        return (BitmapRequestOptions) super.f();
    }

    @Override
    public final BitmapRequestOptions g() {
        return (BitmapRequestOptions) super.g();
    }

    @Override
    public final BitmapRequestOptions h() {
        return (BitmapRequestOptions) super.h();
    }

    @Override
    public final BitmapRequestOptions i() {
        return (BitmapRequestOptions) super.i();
    }

    @Override
    public final BitmapRequestOptions j() {
        return (BitmapRequestOptions) super.j();
    }

    @Override
    public final BitmapRequestOptions k() {
        return (BitmapRequestOptions) super.k();
    }
}
