/*
 * Renders HTML into an AppCompatTextView, loading images through AppCompatImageGetter, and makes
 * images tappable. setHtmlWithClicks parses the HTML, turns off underlining and sets the text. It
 * then wraps each image span in an IndexedUrlSpan and installs a LinkTouchListener on the same
 * Spannable, which routes taps to those spans.
 */
package com.fenrora.b;

import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.View;

import com.fenrora.DebugLog;

import java.util.ArrayList;

public class HtmlTextUtils {
    public static Spannable buildHtmlText(AppCompatTextView view, String html, int maxWidth) {
        AppCompatImageGetter imgGetter = new AppCompatImageGetter(view, maxWidth);
        Spannable spanned;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 7.0
            spanned = (Spannable) Html.fromHtml(html, Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM, imgGetter, null);
        } else {
            spanned = (Spannable) Html.fromHtml(html, imgGetter, null);
        }

        return spanned;
    }

    public static void setHtmlWithClicks(AppCompatTextView target, String content, int maxWidth, final OnImageClickListener listener) {
        Spannable spanned = buildHtmlText(target, content, maxWidth);
        // One span over the whole text makes its paint update, which turns underlining off, reach
        // every character.
        spanned.setSpan(new NoUnderlineSpan(), 0, spanned.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        target.setText(spanned);

        attachImageClicks(spanned, listener);

        // The listener searches spanned itself, so URL spans added after setText are still found
        // on touch.
        target.setOnTouchListener(new LinkTouchListener(spanned));
    }

    public static void attachImageClicks(Spannable spanned, final OnImageClickListener listener) {
        // All click handlers share this list; the loop below fills it, so each handler sees the
        // full list.
        final ArrayList<String> imageUrls = new ArrayList<String>();
        final ArrayList<IndexedUrlSpan> linkSpans = new ArrayList<IndexedUrlSpan>();

        ImageSpan[] imageSpans = spanned.getSpans(0, spanned.length(), ImageSpan.class);

        int index = 0;

        for (final ImageSpan imageSpan : imageSpans) {
            int oldFlags = spanned.getSpanFlags(imageSpan);
            int start = spanned.getSpanStart(imageSpan);
            int end = spanned.getSpanEnd(imageSpan);
            IndexedUrlSpan urlSpan = new IndexedUrlSpan(imageSpan.getSource()) {
                @Override
                public void onClick(View widget) {
                    DebugLog.logDebug("[Click]Image Span:" + imageSpan.getSource());
                    // Taps on expression images end here without calling the listener.
                    if (imageSpan.getSource().startsWith("/Content/exp"))
                        return;
                    listener.onImageClicked(imageSpan.getSource(), imageUrls, getIndex());
                }
            };

            // Only images with a source outside /Content/exp are numbered and listed. For photo A,
            // expression E, photo B the list is [A, B] with indexes 0 and 1, and E keeps the
            // default 0.
            if (imageSpan.getSource() != null && !imageSpan.getSource().startsWith("/Content/exp")) {
                urlSpan.setIndex(index);
                imageUrls.add(imageSpan.getSource());
                index ++;
            }

            // The URL span covers the image's range with its original flags.
            spanned.setSpan(urlSpan, start, end, oldFlags);
        }
    }

    public interface OnImageClickListener {
        void onImageClicked(String source, ArrayList<String> images, int position);
    }
}
