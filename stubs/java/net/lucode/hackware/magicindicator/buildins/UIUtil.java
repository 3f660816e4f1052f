// Stand-in for the MagicIndicator library's UI helper: a small replacement written from this
// app's calls.
package net.lucode.hackware.magicindicator.buildins;

import android.content.Context;

public class UIUtil {
    /** Converts dp to pixels, rounded. */
    public static int dip2px(Context context, double dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }
}
