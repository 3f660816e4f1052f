/*
 * BottomSheetBehavior whose touch and nested-scroll callbacks all pass through the locked flag.
 * While it is false, each callback defers to the base class. While it is true, the event is
 * ignored and false is returned, so the sheet does not follow drags, flings or nested scrolling.
 * Both constructors start unlocked.
 */
package com.fenrora.View;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private boolean locked;

    public LockableBottomSheetBehavior() {
        super();
        locked = false;
    }

    /**
     * CoordinatorLayout uses this constructor when the behavior is named in layout XML through
     * layout_behavior.
     */
    public LockableBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        locked = false;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
        // While locked, consumed is left untouched, so the scrolling child keeps the full delta.
        if(!locked)
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Returning false keeps the sheet from taking the gesture away from its children.
        if(!locked)
            return super.onInterceptTouchEvent(parent, child, event);
        return false;
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        if(!locked)
            return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
        return false;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
        // Declining here means CoordinatorLayout does not send the rest of that nested scroll's
        // callbacks to this behavior.
        if(!locked)
            return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if(!locked)
            return super.onTouchEvent(parent, child, event);
        return false;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
        // The base class settles the sheet into a state at this point; while locked, no settling
        // starts.
        if(!locked)
            super.onStopNestedScroll(coordinatorLayout, child, target);
    }
}
