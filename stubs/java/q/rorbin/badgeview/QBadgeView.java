// Stand-in for the badge library's badge view: a small replacement written from this app's calls.
// It draws a number in a red circle over the target's top right corner, in the overlay of the
// target (or of its parent when the target holds no children); 0 hides it. The badge cannot be
// dragged away, so the drag listener is only kept.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

public class QBadgeView extends View implements Badge {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int number;
    private View target;
    private OnDragStateChangedListener dragListener;

    public QBadgeView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        circlePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * density);
    }

    @Override
    public Badge setBadgeNumber(int number) {
        this.number = number;
        // A negative number stays visible and is drawn as its digits; the library's badge shows a
        // plain dot for negatives, and 99+ above 99 unless exact mode is on.
        setVisibility(number == 0 ? GONE : VISIBLE);
        invalidate();
        if (target != null) {
            target.invalidate();
        }
        return this;
    }

    @Override
    public Badge bindTarget(View target) {
        if (this.target != null) {
            host(this.target).getOverlay().remove(this);
        }
        this.target = target;
        final ViewGroup host = host(target);
        host.getOverlay().add(this);
        placeOver(target, host);
        target.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                placeOver(v, host);
            }
        });
        return this;
    }

    @Override
    public Badge setOnDragStateChangedListener(OnDragStateChangedListener listener) {
        // Only kept: nothing here starts a drag or calls it, while in the library setting this
        // listener makes the badge draggable.
        this.dragListener = listener;
        return this;
    }

    private static ViewGroup host(View target) {
        return target instanceof ViewGroup ? (ViewGroup) target : (ViewGroup) target.getParent();
    }

    private void placeOver(View target, ViewGroup host) {
        if (host == target) {
            layout(0, 0, target.getWidth(), target.getHeight());
        } else {
            layout(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (number == 0) {
            return;
        }
        String text = String.valueOf(number);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float radius = Math.max(textHeight, textPaint.measureText(text) + textHeight / 2) / 2;
        float centerX = getWidth() - radius;
        float centerY = radius;
        canvas.drawCircle(centerX, centerY, radius, circlePaint);
        canvas.drawText(text, centerX, centerY - (metrics.ascent + metrics.descent) / 2, textPaint);
    }
}
