/*
 * Supplies drawables for img tags while Html.fromHtml renders text into an AppCompatTextView.
 * getDrawable returns an empty placeholder at once and starts an image request. When the image
 * arrives, its ImageTarget sizes it on the view's thread, attaches it to the placeholder and
 * re-sets the view's text so the image span is measured again. Expression images, whose paths
 * contain /Content/exp, get a 40sp width; other images follow the view width.
 */
package com.fenrora.b;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import com.fenrora.BasicApplication;
import com.fenrora.BitmapRequestBuilder;
import com.fenrora.FragmentHelperFactory;
import com.fenrora.R;

public class AppCompatImageGetter implements Html.ImageGetter {
    public AppCompatImageGetter() { }

    public AppCompatImageGetter(AppCompatTextView textView, int maxWidth) {
        this.textView = textView;
        this.maxWidth = maxWidth;
    }

    private AppCompatTextView textView = null;
    private int maxWidth = 200;
    
    private DrawablePlaceholder placeholder = null;

    /**
     * Follows the user's font scale and truncates, where dpToPx rounds to the nearest pixel: 20dp
     * at density 2.625 gives 52.5 + 0.5 = 53.
     */
    private int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, BasicApplication.displayMetrics);
    }

    private int dpToPx(float dp) {
        return (int) (dp * BasicApplication.displayMetrics.density + 0.5f);
    }

    @Override
    public Drawable getDrawable(String source) {
        // serverUrl + "API/" cut at its last slash is serverUrl + "API", so a relative source
        // starting with a slash, such as /Content/..., becomes serverUrl + "API/Content/...".
        if (source != null && !source.startsWith("http://") &&
                !source.startsWith("https://"))
            source = (BasicApplication.serverUrl + "API/").substring(0,
                    (BasicApplication.serverUrl + "API/").lastIndexOf("/")) + source;

        // A placeholder is returned even for a null source, so the parser always gets a drawable;
        // no request runs then.
        placeholder = new DrawablePlaceholder();

        if (source != null) {
            BitmapRequestBuilder<Drawable> requestBuilder = null;
            ImageTarget target = null;
            if (source.contains("/Content/exp")) {
                requestBuilder = FragmentHelperFactory.getRequestManager(textView)
                        .load(source)
                        .override(spToPx(40));

                target = new ImageTarget(placeholder, source);
            } else {
                // Before layout the view width is 0, so the screen width is used instead: a 1080
                // px screen requests 864 px.
                int targetWidth = textView.getWidth();
                if (textView.getWidth() == 0) // width not loaded yet
                    targetWidth = BasicApplication.displayMetrics.widthPixels;

                requestBuilder = FragmentHelperFactory.getRequestManager(textView)
                        .load(source)
                        .overrideSize((int)(targetWidth * 0.8), Integer.MIN_VALUE)
                        .fitCenterTransition();

                target = new ImageTarget(placeholder, source);
            }

            // Loading is asynchronous; the placeholder goes back empty now and is filled later by
            // the target.
            requestBuilder.into(target);

            // draw uses the URL to tell whether an animated image comes from the server host.
            placeholder.setUrl(source);
        }

        return placeholder;
    }

    /**
     * The image span shows this drawable and sizes itself from its bounds, which stay empty until
     * ImageTarget sets them.
     */
    public class DrawablePlaceholder extends BitmapDrawable {
        protected Bitmap bitmap;
        protected Drawable drawable;
        protected String url;

        DrawablePlaceholder() { }

        public void setDrawable(Drawable aDrawable) {
            drawable = aDrawable;

            if (textView != null) {
                // to trigger onDraw
                textView.setText(textView.getText());
            }
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Draws the image, then, for GIFs whose URL contains the server host, a 40x20dp badge in
         * the primary colour with a centred label at the image's top-left corner.
         */
        @Override
        public void draw(Canvas canvas) {
            if (bitmap != null)
                canvas.drawBitmap(bitmap, 0f, 0f, getPaint());

            if (drawable != null) {
                drawable.draw(canvas);

                // Draw a label over animated images from the site
                if (drawable instanceof com.bumptech.glide.load.resource.gif.GifDrawable && url != null && url.contains(android.net.Uri.parse(BasicApplication.serverUrl).getHost())) {
                    Bitmap bitmap = Bitmap.createBitmap(dpToPx(40f), dpToPx(20f), Bitmap.Config.ARGB_4444);
                    bitmap.eraseColor(BasicApplication.getAppContext().getResources().getColor(R.color.colorPrimary));
                    canvas.drawBitmap(bitmap, 0f, 0f, getPaint());

                    TextPaint paint = new TextPaint();
                    paint.setAntiAlias(true);
                    paint.setTextSize(dpToPx(16f));
                    paint.setColor(Color.WHITE);

                    StaticLayout layout = new StaticLayout(
                            BasicApplication.getAppContext().getResources().getString(R.string.label_animation_image),
                            paint, bitmap.getWidth() - dpToPx(2f), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);

                    layout.draw(canvas);
                }
            }

            textView.invalidate();
        }
    }

    private class ImageTarget extends com.bumptech.glide.request.target.SimpleTarget {
        public ImageTarget(DrawablePlaceholder placeholder, String url) {
            super();
            this.placeholder = placeholder;
            this.url = url;
        }

        private final DrawablePlaceholder placeholder;
        private String url;

        /**
         * Posted to the view's thread, because it changes bounds and the view's text.
         */
        public void onImageLoaded(final Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
            textView.post(new Runnable() {
                @Override
                public void run() {
                    int controlWidth = textView.getWidth();
                    if (url.contains("/Content/exp"))
                        controlWidth = spToPx(40);

                    // Height keeps the aspect ratio against the chosen width: a 300x200 image in a
                    // 900 px view scales by 3 to 900x600.
                    double scale = (double)controlWidth / drawable.getIntrinsicWidth();
                    int controlHeight = (int)(drawable.getIntrinsicHeight() * scale);

                    // Small non-expression images shrink: below 270 px intrinsic width to a third,
                    // below 360 px to half, so the 300x200 example ends at 450x300.
                    if (!url.contains("/Content/exp") && drawable.getIntrinsicWidth() < 270) {
                        controlWidth /= 3;
                        controlHeight /= 3;
                    } else if (!url.contains("/Content/exp") && drawable.getIntrinsicWidth() < 360) {
                        controlWidth /= 2;
                        controlHeight /= 2;
                    }

                    Rect rect = new Rect(0, 0, controlWidth, controlHeight);

                    // Bounds are set before setDrawable, whose text reset makes the span measure
                    // the new size.
                    drawable.setBounds(rect);
                    placeholder.setBounds(rect);
                    placeholder.setDrawable(drawable);

                    textView.setText(textView.getText());

                    textView.invalidate();
                }
            });
        }

        @Override
        public void onResourceReady(Object o, com.bumptech.glide.request.transition.Transition transition) {
            // The target is a raw SimpleTarget, so the resource arrives as Object and is cast to
            // Drawable.
            onImageLoaded((Drawable)o, transition);
        }
    }
}
