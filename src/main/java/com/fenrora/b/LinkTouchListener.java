/*
 * Turns touches on a TextView into clicks on the URL spans of a given Spannable, and consumes a
 * touch only when it lands on a link.
 */
package com.fenrora.b;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenrora.BasicApplication;

public class LinkTouchListener implements View.OnTouchListener {
    private Spannable spannable;

    public LinkTouchListener(Spannable spannable) {
        this.spannable = spannable;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TextView widget = (TextView) v;

        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Padding is removed and scroll added to get layout coordinates, from which the line
            // and then the character offset under the finger are found.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = spannable.getSpans(off, off, URLSpan.class);

            // Down is consumed too, so the matching up reaches this listener. On up the URL is
            // first offered to BasicApplication.handleUrlAction, and the span's onClick runs only
            // if that returns false. Only the first span found is used.
            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    if (!BasicApplication.handleUrlAction(v.getContext(), link[0].getURL()))
                        link[0].onClick(widget);
                }
                return true;
            }
        }

        return false;
    }
}
