// Stand-in for the MagicIndicator library's line indicator: a small replacement written from this
// app's calls. It draws a rounded line, lineHeight high and yOffset above the bottom, under the
// current title.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

public class LinePagerIndicator extends View implements IPagerIndicator {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF lineRect = new RectF();
    private float lineHeight;
    private float roundRadius;
    private float yOffset;
    private float left;
    private float right;

    public LinePagerIndicator(Context context) {
        super(context);
        lineHeight = 3 * context.getResources().getDisplayMetrics().density;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
        invalidate();
    }

    public void setRoundRadius(float roundRadius) {
        this.roundRadius = roundRadius;
        invalidate();
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
        invalidate();
    }

    /**
     * Takes one colour; the library's setColors takes several and blends them as pages move.
     */
    public void setColors(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    public void setLinePosition(float left, float right) {
        this.left = left;
        this.right = right;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (right <= left) {
            return;
        }
        lineRect.set(left, getHeight() - yOffset - lineHeight, right, getHeight() - yOffset);
        canvas.drawRoundRect(lineRect, roundRadius, roundRadius, paint);
    }
}
