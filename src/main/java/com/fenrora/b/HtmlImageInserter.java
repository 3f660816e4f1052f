/*
 * Turns an image URL into an image span and inserts it into a TextInputEditText, at a given offset
 * or at the selection end. The URL is wrapped in an img tag and parsed with Html.fromHtml, so the
 * image loads through an HtmlImageGetter bound to the same field.
 */
package com.fenrora.b;

import android.os.Build;
import android.support.design.widget.TextInputEditText;
import android.text.Html;
import android.text.Spannable;

public class HtmlImageInserter {
    public static void insertImageAt(int offset, TextInputEditText target, String url) {
        String imageTag = "<img src='" + url + "'/>";
        Spannable spannable = buildImageSpan(target, imageTag);
        target.getText().insert(offset, spannable);
    }

    public static void insertImageAtSelection(TextInputEditText target, String url) {
        // With text selected, the image goes after the selection and the selected text stays.
        int selectionEnd = target.getSelectionEnd();
        String imageTag = "<img src='" + url + "'/>";
        Spannable spannable = buildImageSpan(target, imageTag);
        target.getText().insert(selectionEnd, spannable);
    }

    public static Spannable buildImageSpan(final TextInputEditText target, String content) {
        Spannable spannable;

        HtmlImageGetter imgGetter = new HtmlImageGetter(target);

        // Android 7.0 and later take a flags argument; older versions use the older overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            spannable = (Spannable) Html.fromHtml(content, Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM, imgGetter, null);
        else
            spannable = (Spannable) Html.fromHtml(content, imgGetter, null);

        return spannable;
    }
}
