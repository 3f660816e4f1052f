/*
 * ViewPager that sizes its height to the current page's Fragment view and lets a flag switch its
 * touch handling. onMeasure asks the adapter for the current item and measures that item's view.
 * Both touch overrides read pagingEnabled, which setPagingEnabled changes.
 */
package com.fenrora.View;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ContentViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public ContentViewPager(Context context) {
        super(context);
    }

    public ContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Intercepts only an ACTION_DOWN carrying EDGE_LEFT while paging is enabled; every other
        // touch goes to the children.
        return (this.pagingEnabled && (ev.getAction() == MotionEvent.ACTION_DOWN) && (ev
                .getEdgeFlags() == MotionEvent.EDGE_LEFT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        int position = getCurrentItem();
        PagerAdapter adapter = getAdapter();
        // The adapter must return a Fragment from instantiateItem, or the cast fails. startUpdate
        // and finishUpdate bracket the call as the PagerAdapter contract requires.
        if (adapter != null) {
            // 高度取当前页面 Fragment 的视图高度
            adapter.startUpdate(this);
            View child = ((Fragment) getAdapter().instantiateItem(this, position)).getView();
            adapter.finishUpdate(this);
            // The fragment's view is null until it is created, which leaves the height at 0 for
            // this pass.
            if (child != null) {
                // An unspecified height lets the page report its full content height, and that
                // height is then passed on as the pager's exact height.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = child.getMeasuredHeight();
            }
        }
        int scaledHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, scaledHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super is never called, so the pager never drags pages from its own touch handling. The
        // return value only claims the event stream while paging is enabled.
        return this.pagingEnabled;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
