// Stand-in for the MagicIndicator library's navigator adapter: a small replacement written from
// this app's calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

/**
 * Lacks the library's notifyDataSetChanged and getTitleWeight.
 */
public abstract class CommonNavigatorAdapter {
    /** The number of titles. */
    public abstract int getCount();

    /** The view that marks the current title. */
    public abstract IPagerIndicator getIndicator(Context context);

    /** The title view at the index. */
    public abstract IPagerTitleView getTitleView(Context context, int index);
}
