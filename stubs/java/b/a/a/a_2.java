// Stand-in for the badge library's badge interface: a small replacement written from this app's
// calls.
package b.a.a;

import android.view.View;

public interface a_2 {
    /** Shows the number on the target; 0 hides the badge. */
    a_2 a(int number);

    /** Puts the badge on the target view's top right corner. */
    a_2 a(View target);

    a_2 a(a_3 listener);

    /** Listener for dragging the badge away. */
    interface a_3 {
        void a(int state, a_2 badge, View target);
    }
}
