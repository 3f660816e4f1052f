/*
 * Supplies drawables for img tags parsed into a TextInputEditText. getDrawable returns an empty
 * placeholder at once and starts an image request. When the image loads, its ImageTarget sizes it,
 * attaches it to the placeholder and re-sets the field's text so the image span is measured again.
 * It then moves the cursor to the end. Unlike the text-view getter, it draws no animation badge.
 */
package com.fenrora.b;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputEditText;
import android.text.Html;
import android.text.Selection;
import android.util.TypedValue;

import com.fenrora.BasicApplication;
import com.fenrora.BitmapRequestBuilder;
import com.fenrora.FragmentHelperFactory;

public class HtmlImageGetter implements Html.ImageGetter {
    public HtmlImageGetter() { }

    public HtmlImageGetter(TextInputEditText text) {
        editText = text;
    }

    private TextInputEditText editText = null;

    private DrawablePlaceholder placeholder = null;

    /**
     * Follows the user's font scale and truncates; dpToPx instead rounds to the nearest pixel.
     */
    private int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, BasicApplication.displayMetrics);
    }

    private int dpToPx(float dp) {
        return (int) (dp * BasicApplication.displayMetrics.density + 0.5f);
    }

    private int defaultSize = dpToPx(100f);

    @Override
    public Drawable getDrawable(String source) {
        // A source with no http or https scheme is treated as relative and appended straight after
        // serverUrl + "API/".
        if (source != null && !source.startsWith("http://") &&
                !source.startsWith("https://"))
            source = BasicApplication.serverUrl + "API/" + source;

        // Returned even for a null source so the parser always gets a drawable; no request runs
        // then.
        placeholder = new DrawablePlaceholder();

        if (source != null) {
            BitmapRequestBuilder<Drawable> requestBuilder = null;
            ImageTarget target = null;
            // Expression images are requested at 40sp; other images are requested at 80% of the
            // field width.
            if (source.contains("/Content/exp")) {
                requestBuilder = FragmentHelperFactory.getRequestManager(editText)
                        .load(source)
                        .override(spToPx(40));

                target = new ImageTarget(placeholder, source);
            } else {
                // Before layout the field width is 0, so the screen width is used: 1080 px
                // requests 864 px.
                int targetWidth = editText.getWidth();
                if (editText.getWidth() == 0) // width not loaded yet
                    targetWidth = BasicApplication.displayMetrics.widthPixels;

                requestBuilder = FragmentHelperFactory.getRequestManager(editText)
                        .load(source)
                        .overrideSize((int)(targetWidth * 0.8), Integer.MIN_VALUE)
                        .fitCenterTransition();

                target = new ImageTarget(placeholder, source);
            }

            // Loading is asynchronous; the placeholder stays empty, with empty bounds, until the
            // target fills it.
            requestBuilder.into(target);
        }

        return placeholder;
    }

    /**
     * The image span shows this drawable and takes its size from these bounds.
     */
    public class DrawablePlaceholder extends BitmapDrawable {
        protected Bitmap bitmap;
        protected Drawable drawable;

        DrawablePlaceholder() { }

        public void setDrawable(Drawable aDrawable) {
            drawable = aDrawable;

            if (editText != null) {
                // to trigger onDraw
                editText.setText(editText.getText());
            }
        }

        @Override
        public void draw(Canvas canvas) {
            if (bitmap != null)
                canvas.drawBitmap(bitmap, 0f, 0f, getPaint());

            if (drawable != null)
                drawable.draw(canvas);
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
         * Posted to the field's thread, because it changes bounds, text and selection.
         */
        public void onImageLoaded(final Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
            editText.post(new Runnable() {
                @Override
                public void run() {
                    int controlWidth = editText.getWidth();
                    if (url.contains("/Content/exp"))
                        controlWidth = spToPx(40);

                    // Width is the field width, or 40sp for expression images; height keeps the
                    // ratio, so a 200x100 image in an 800 px field becomes 800x400.
                    double scale = (double)controlWidth / drawable.getIntrinsicWidth();
                    int controlHeight = (int)(drawable.getIntrinsicHeight() * scale);

                    // Non-expression images narrower than 270 px shrink to a third, narrower than
                    // 360 px to half: the 200x100 example ends at 266x133.
                    if (!url.contains("/Content/exp") && drawable.getIntrinsicWidth() < 270) {
                        controlWidth /= 3;
                        controlHeight /= 3;
                    } else if (!url.contains("/Content/exp") && drawable.getIntrinsicWidth() < 360) {
                        controlWidth /= 2;
                        controlHeight /= 2;
                    }

                    Rect rect = new Rect(0, 0, controlWidth, controlHeight);

                    // Bounds are set before setDrawable, whose text reset makes the span measure
                    // them.
                    drawable.setBounds(rect);
                    placeholder.setBounds(rect);
                    placeholder.setDrawable(drawable);

                    editText.setText(editText.getText());

                    // After the text reset the cursor is placed at the end of the text.
                    Selection.setSelection(editText.getText(), editText.getText().length());

                    editText.invalidate();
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
