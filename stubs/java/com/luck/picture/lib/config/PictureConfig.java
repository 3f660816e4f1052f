// Stand-in for the PictureSelector library's settings constants: a small replacement written from
// this app's calls (the app passes 1 for single selection).
package com.luck.picture.lib.config;

public final class PictureConfig {
    /** Selection mode that lets the user pick several images. */
    public static final int MULTIPLE = 2;

    private PictureConfig() {
    }
}
