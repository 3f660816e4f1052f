// Stand-in for the flexbox library's cross-axis alignment settings: a small replacement written
// from this app's calls.
package com.google.android.flexbox;

public final class AlignItems {
    /** Each child is centred vertically in its row. */
    public static final int CENTER = 2;

    private AlignItems() {
    }
}
