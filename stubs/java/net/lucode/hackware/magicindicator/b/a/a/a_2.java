// Stand-in for the MagicIndicator library's navigator adapter: a small replacement written from
// this app's calls.
package net.lucode.hackware.magicindicator.b.a.a;

import android.content.Context;

public abstract class a_2 {
    /** The number of titles. */
    public abstract int a();

    /** The view that marks the current title. */
    public abstract c_2 a(Context context);

    /** The title view at the index. */
    public abstract d a(Context context, int index);
}
