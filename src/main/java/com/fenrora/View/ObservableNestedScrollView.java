/*
 * NestedScrollView that passes every scroll change to a registered listener and also reports when
 * the view reaches the bottom of its content. Both checks run only while a listener is set.
 */
package com.fenrora.View;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

public class ObservableNestedScrollView extends NestedScrollView {

    private ScrollViewListener scrollViewListener;

    public ObservableNestedScrollView(Context context) {
        super(context);
    }

    public ObservableNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewListener getScrollViewListener() {
        return scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if(scrollViewListener != null) {
            // The last child is the scrolled content. The view is at the bottom when the child's
            // bottom edge equals the viewport bottom, e.g. child bottom 2000, height 800, scrollY
            // 1200 gives diff 0.
            View view = getChildAt(getChildCount() - 1);
            int diff = view.getBottom() - (getHeight() + getScrollY());
            if (diff == 0 && scrollViewListener != null) {
                // Fires on every scroll change that lands exactly on the bottom, and before
                // onScrolled; stopping even one pixel short does not fire it.
                scrollViewListener.onScrollToBottom();
            }

            scrollViewListener.onScrolled(this, x, y, oldx, oldy);
        }
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    /**
     * Both callbacks run from onScrollChanged on the view's thread, with onScrollToBottom first
     * when both apply.
     */
    public interface ScrollViewListener {

        void onScrolled(ObservableNestedScrollView scrollView, int x, int y, int oldx, int oldy);

        void onScrollToBottom();
    }
}
