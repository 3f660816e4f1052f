/*
 * Shows a drawable fitted and centred in the view and lets the user zoom and pan it. Three
 * matrices work together. baseMatrix fits the drawable to the view, zoomMatrix holds the user's
 * scale and offset in view coordinates, and drawMatrix is their product, handed to the ImageView.
 * Pinch, double-tap and drag all change zoomMatrix and then call applyMatrix. applyMatrix clamps
 * the image to the view's edges and writes that correction back into zoomMatrix, so the next
 * gesture starts from the corrected position.
 */
package com.fenrora.View;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image view that fits its drawable to the view and zooms it: pinch to scale between 1x and
 * 4x, drag to move a zoomed image, double-tap to zoom in to 2x or back to fit.
 */
public class PhotoView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix baseMatrix = new Matrix();
    /**
     * Starts as identity, so a scale of 1 here means the fitted size; getScale reads its X scale.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float scale = getScale();
                // Clamps this step so the total stays within 1x to 4x: at scale 3 a factor of 1.5
                // would give 4.5, so it becomes 4/3 and the total is exactly 4.
                if (scale * factor > MAX_SCALE) factor = MAX_SCALE / scale;
                // The lower bound works the same way: at scale 1.2 a factor of 0.5 becomes 1/1.2,
                // landing exactly on the fitted size.
                if (scale * factor < 1f) factor = 1f / scale;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above fit goes back to fit by clearing zoomMatrix; at fit, it zooms to
                // 2x around the tapped point.
                if (getScale() > 1f) {
                    zoomMatrix.reset();
                } else {
                    zoomMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                applyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At fit scale the drag is not used, so the event can go to others; the distances
                // are old position minus new, hence the negation below.
                if (getScale() <= 1f) return false;
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor may set a drawable before this class's fields exist.
        if (zoomMatrix == null) return;
        // A new drawable starts unzoomed and is fitted again for its own size.
        zoomMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // A zoomed image keeps the touch, so a pager around it does not take the drag.
        if (getParent() != null) {
            // Two fingers also keep the touch, so a pinch that starts at scale 1 is not taken as a
            // page swipe.
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
        }
        super.onTouchEvent(event);
        // Always consumes the event, so both detectors keep receiving the whole gesture.
        return true;
    }

    private float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        // The scale is uniform, so the X scale stands for both axes; only postScale and
        // postTranslate ever change this matrix, so there is no rotation term to mix in.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Fits the drawable inside the view, centred.
     */
    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        // With no drawable, a zero view size (before layout) or a drawable without an intrinsic
        // size, baseMatrix stays identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Keeps a zoomed image over the view's edges (or centred when smaller), then draws it.
     */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        // Zoom is applied after the fit, so gesture focus points and drag offsets act in view
        // coordinates.
        drawMatrix.postConcat(zoomMatrix);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = 0, dy = 0;
            // Example: view 1000 wide, image 800 wide at left 50 gives dx = 100 - 50 = 50, which
            // centres it. An image wider than the view is shifted only when a gap shows at its
            // left or right edge.
            if (rect.width() <= getWidth()) {
                dx = (getWidth() - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            // The same correction goes into zoomMatrix; without it the next gesture would start
            // from the unclamped offset and the image would jump.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }
}
