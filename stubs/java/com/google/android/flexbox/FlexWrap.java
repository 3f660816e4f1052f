// Stand-in for the flexbox library's wrap settings: a small replacement written from this app's
// calls.
package com.google.android.flexbox;

public final class FlexWrap {
    /** Children that do not fit in the row go on to a new row. */
    public static final int WRAP = 1;

    private FlexWrap() {
    }
}
