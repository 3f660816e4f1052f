package com.fenrora;

import android.content.Context;

import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.GlideBuilder;

public class AppGlideModule extends com.bumptech.glide.module.AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        // super runs first, then one builder setting is replaced with a LruBitmapPool built from the
        // calculator's getBitmapPoolSize().
        MemorySizeCalculator sizeCalculator = new MemorySizeCalculator.Builder(context).setBitmapPoolScreens(5.0f).build();
        builder.setBitmapPool(new LruBitmapPool(sizeCalculator.getBitmapPoolSize()));
    }
}
