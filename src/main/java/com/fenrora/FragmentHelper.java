package com.fenrora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.a.a.d.h;
import com.a.a.d.m;
import com.a.a.e_2;
import com.a.a.l;

public class FragmentHelper extends l {
    public FragmentHelper(e_2 glide, h lifecycle, m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public BitmapRequestBuilder<Bitmap> c() {
        return (BitmapRequestBuilder) super.c();
    }

    @Override
    public <ResourceType> BitmapRequestBuilder<ResourceType> a(Class<ResourceType> resourceClass) {
        return new BitmapRequestBuilder<>(a, this, resourceClass, b);
    }

    @Override
    public BitmapRequestBuilder<com.a.a.c.d.e.c_2> d() {
        return (BitmapRequestBuilder) super.d();
    }

    @Override
    public BitmapRequestBuilder<Drawable> e() {
        return (BitmapRequestBuilder) super.e();
    }

    @Override
    public BitmapRequestBuilder<Drawable> a(String model) {
        return (BitmapRequestBuilder) super.a(model);
    }

    // Wraps plain options so later calls always see BitmapRequestOptions.
    @Override
    protected void a(com.a.a.g.e requestOptions) {
        // Plain options are wrapped so the stored options are always BitmapRequestOptions.
        super.a(!(requestOptions instanceof BitmapRequestOptions) ? new BitmapRequestOptions().a(requestOptions) : requestOptions);
    }
}
