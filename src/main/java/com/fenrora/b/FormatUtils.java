/*
 * Small helpers for formatting numbers, colours and cleaning HTML.
 */
package com.fenrora.b;

import java.text.DecimalFormat;

public class FormatUtils {
    /**
     * No grouping, up to 11 decimals, trailing zeros dropped: 3.50 gives "3.5", 2.0 gives "2".
     */
    public static String formatNumber(double value) {
        return new DecimalFormat("###################.###########").format(value);
    }

    public static String toHexColor(int color) {
        // Alpha is dropped: 0x80FF8000 gives "#FF8000".
        color &= 0x00ffffff;
        return String.format("#%06X", color);
    }

    public static String sanitizeHtml(String html) {
        html = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(html).replace("<p dir=ltr>", "<p>").replace("<p dir=\"ltr\">", "<p>");
        html = html.replaceAll("<script[^>]*?>[\\s\\S]*?<\\/script>", "");
        html = html.replaceAll("<[\\s]*?style[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?style[\\s]*?>", "");
        // Entities are unescaped first, so escaped tags get stripped too; the lookahead checks
        // only how a tag name begins, so tags such as pre also stay.
        html = html.replaceAll("</?(?!img|/?p|br)[^>]+>", "");
        return html;
    }
}
