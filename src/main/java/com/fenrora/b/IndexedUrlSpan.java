/*
 * URL span that also carries an image's position among a text's clickable images; it stays 0
 * unless set.
 */
package com.fenrora.b;

import android.text.style.URLSpan;

public class IndexedUrlSpan extends URLSpan {
    public IndexedUrlSpan(String src) {
        super(src);
    }

    int index = 0;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
