/*
 * Span whose paint update turns underlining off, for Parcelable subclass lint.
 */
package com.fenrora.b;

import android.annotation.SuppressLint;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;

@SuppressLint("ParcelCreator")
public class NoUnderlineSpan extends UnderlineSpan {
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
