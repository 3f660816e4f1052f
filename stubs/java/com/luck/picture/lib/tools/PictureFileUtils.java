// Stand-in for the PictureSelector library's file helper: a small replacement written from this
// app's calls.
package com.luck.picture.lib.tools;

import android.content.Context;

import java.io.File;

public final class PictureFileUtils {
    private PictureFileUtils() {
    }

    /** The folder that picked images are copied to when the picker hands over no file path. */
    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "picture_cache");
    }

    /** Deletes the copies of picked images. */
    public static void deleteCacheDirFile(Context context) {
        File[] files = getCacheDir(context).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }
}
