// Stand-in for the PictureSelector library's picked-file entry: a small replacement written from
// this app's calls. The stand-in picker neither crops nor compresses, so only the original path is
// set.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String path;
    private final String pictureType;

    public LocalMedia(String path, String pictureType) {
        this.path = path;
        this.pictureType = pictureType;
    }

    public String getPath() {
        return path;
    }

    public String getCutPath() {
        return null;
    }

    public String getCompressPath() {
        return null;
    }

    public boolean isCut() {
        return false;
    }

    public boolean isCompressed() {
        return false;
    }

    /** The file's MIME type, e.g. "image/gif". */
    public String getPictureType() {
        return pictureType;
    }
}
