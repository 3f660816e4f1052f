// Stand-in for the PictureSelector library's media kinds: a small replacement written from this
// app's calls.
package com.luck.picture.lib.config;

public final class PictureMimeType {
    private static final int IMAGE = 1;

    private PictureMimeType() {
    }

    /** The kind for images, the only kind the picker opens. */
    public static int ofImage() {
        return IMAGE;
    }
}
