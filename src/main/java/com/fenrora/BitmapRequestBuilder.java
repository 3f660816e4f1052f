/*
 * Typed Glide request builder whose chained calls return this type instead of Glide's
 * RequestBuilder, so app code keeps access to the extra shortcut methods. Instances come from
 * FragmentHelper.as(Class), and the casts hold because each inherited call returns this builder or
 * a clone of it, and a clone keeps its runtime class.
 */
package com.fenrora;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;

public class BitmapRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private, so only code in this package creates builders; FragmentHelper.as(Class)
     * does.
     */
    BitmapRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Each option method applies the option to this builder, which holds its own options, and
     * returns it for chaining.
     */
    public BitmapRequestBuilder<TranscodeType> centerCropTransition() {
        // centerCrop scales the image to fill the target and crops the overflow. This method sets
        // no transition despite its name.
        return (BitmapRequestBuilder) centerCrop();
    }

    public BitmapRequestBuilder<TranscodeType> circleCropTransition() {
        // circleCrop crops the image into a circle.
        return (BitmapRequestBuilder) circleCrop();
    }

    @Override
    public BitmapRequestBuilder<TranscodeType> clone() {
        return (BitmapRequestBuilder) super.clone();
    }

    public BitmapRequestBuilder<TranscodeType> fitCenterTransition() {
        // fitCenter scales the whole image to fit inside the target.
        return (BitmapRequestBuilder) fitCenter();
    }

    public BitmapRequestBuilder<TranscodeType> override(int value) {
        // A single value requests a square size of value by value pixels.
        return (BitmapRequestBuilder) super.override(value);
    }

    public BitmapRequestBuilder<TranscodeType> overrideSize(int width, int height) {
        return (BitmapRequestBuilder) override(width, height);
    }

    public BitmapRequestBuilder<TranscodeType> applyOptions(com.bumptech.glide.load.DecodeFormat key) {
        // Sets the decode format through Glide's format option.
        return (BitmapRequestBuilder) format(key);
    }

    @Override
    public BitmapRequestBuilder<TranscodeType> listener(com.bumptech.glide.request.RequestListener<TranscodeType> listener) {
        return (BitmapRequestBuilder) super.listener(listener);
    }

    @Override
    public BitmapRequestBuilder<TranscodeType> apply(com.bumptech.glide.request.BaseRequestOptions<?> options) {
        return (BitmapRequestBuilder) super.apply(options);
    }

    @Override
    public BitmapRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (BitmapRequestBuilder) super.transition(transitionOptions);
    }

    @Override
    public BitmapRequestBuilder<TranscodeType> load(Object model) {
        return (BitmapRequestBuilder) super.load(model);
    }

    @Override
    public BitmapRequestBuilder<TranscodeType> load(String model) {
        return (BitmapRequestBuilder) super.load(model);
    }
}
