/*
 * Adds a text layer to an image view by drawing the content description after the image in onDraw.
 * With no description, nothing extra is drawn.
 */
package com.fenrora.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An icon button that draws its word, its content description, in white on its placeholder
 * shape: the word shows, hides and takes taps with the icon, and callers keep it an ImageView.
 */
public class WordImageView extends AppCompatImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageView(Context context) {
        this(context, null);
    }

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word == null || word.length() == 0) return;
        // 10sp, smaller only where the word would not fit on the shape.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Dividing the padded width by the character count gives a rough size per character.
        // Example: 90 px across 6 characters allows 13.5 px, which is used if it is below 10sp in
        // pixels.
        paint.setTextSize(Math.min(10 * getResources().getDisplayMetrics().scaledDensity, width * 0.9f / word.length()));
        float x = getPaddingLeft() + width / 2f;
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyphs sit centred on the vertical middle.
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(word.toString(), x, y, paint);
    }
}
