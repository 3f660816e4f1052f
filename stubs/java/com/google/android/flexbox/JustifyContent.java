// Stand-in for the flexbox library's main-axis alignment settings: a small replacement written
// from this app's calls.
package com.google.android.flexbox;

public final class JustifyContent {
    /** The children of a row start at its left edge. */
    public static final int FLEX_START = 0;

    private JustifyContent() {
    }
}
