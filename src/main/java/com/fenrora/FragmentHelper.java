/*
 * Glide request manager that hands out BitmapRequestBuilder instead of Glide's RequestBuilder.
 * as(Class) builds the subclass directly, and the other calls cast what the superclass returns.
 * setRequestOptions makes sure the stored options are BitmapRequestOptions.
 */
package com.fenrora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public class FragmentHelper extends RequestManager {
    public FragmentHelper(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public BitmapRequestBuilder<Bitmap> asBitmap() {
        // Glide's asBitmap, asGif, asDrawable and load go through as(Class), so the builder this
        // returns is a BitmapRequestBuilder and the cast holds.
        return (BitmapRequestBuilder) super.asBitmap();
    }

    @Override
    public <ResourceType> BitmapRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Builds the subclass instead of calling super, so every typed request from this manager
        // shares this builder type.
        return new BitmapRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public BitmapRequestBuilder<com.bumptech.glide.load.resource.gif.GifDrawable> asGif() {
        return (BitmapRequestBuilder) super.asGif();
    }

    @Override
    public BitmapRequestBuilder<Drawable> asDrawable() {
        return (BitmapRequestBuilder) super.asDrawable();
    }

    @Override
    public BitmapRequestBuilder<Drawable> load(String model) {
        return (BitmapRequestBuilder) super.load(model);
    }

    // Wraps plain options so later calls always see BitmapRequestOptions.
    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions requestOptions) {
        super.setRequestOptions(!(requestOptions instanceof BitmapRequestOptions) ? new BitmapRequestOptions().apply(requestOptions) : requestOptions);
    }
}
