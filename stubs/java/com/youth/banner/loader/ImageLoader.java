// Stand-in for the youth Banner library's image loader: a small replacement written from this
// app's calls. The banner asks it to show each of its images in an image view of its own.
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, View imageView);
}
