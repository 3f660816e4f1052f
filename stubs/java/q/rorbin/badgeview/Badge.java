// Stand-in for the badge library's badge interface: a small replacement written from this app's
// calls.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    /** Shows the number on the target; 0 hides the badge. */
    Badge setBadgeNumber(int number);

    /** Puts the badge on the target view's top right corner. */
    Badge bindTarget(View target);

    Badge setOnDragStateChangedListener(OnDragStateChangedListener listener);

    /** Listener for dragging the badge away. */
    interface OnDragStateChangedListener {
        void onDragStateChanged(int state, Badge badge, View target);
    }
}
