// Stand-in for the PictureSelector library's picker options: a small replacement written from this
// app's calls. The options are kept; the system picker it opens offers the choice of images (one
// or several, GIFs only when allowed), and the rest are not carried out by this stand-in.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.luck.picture.lib.config.PictureConfig;

public class PictureSelectionModel {
    private final Activity activity;
    private final Fragment fragment;
    private final int mimeType;
    private int themeId;
    private int selectionMode = PictureConfig.MULTIPLE;
    private boolean camera;
    private boolean previewImage;
    private boolean enableCrop;
    private boolean compress;
    private boolean gif;
    private boolean freeStyleCropEnabled;
    private boolean dragFrame;
    private boolean hideBottomControls;
    private String imageFormat;
    private boolean circleDimmedLayer;
    private boolean showCropFrame;
    private boolean showCropGrid;
    private boolean rotateEnabled;
    private boolean scaleEnabled;

    PictureSelectionModel(Activity activity, Fragment fragment, int mimeType) {
        this.activity = activity;
        this.fragment = fragment;
        this.mimeType = mimeType;
    }

    public PictureSelectionModel theme(int themeId) {
        this.themeId = themeId;
        return this;
    }

    public PictureSelectionModel selectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
        return this;
    }

    public PictureSelectionModel isCamera(boolean camera) {
        this.camera = camera;
        return this;
    }

    public PictureSelectionModel previewImage(boolean previewImage) {
        this.previewImage = previewImage;
        return this;
    }

    public PictureSelectionModel enableCrop(boolean enableCrop) {
        this.enableCrop = enableCrop;
        return this;
    }

    public PictureSelectionModel compress(boolean compress) {
        this.compress = compress;
        return this;
    }

    public PictureSelectionModel isGif(boolean gif) {
        this.gif = gif;
        return this;
    }

    public PictureSelectionModel freeStyleCropEnabled(boolean freeStyleCropEnabled) {
        this.freeStyleCropEnabled = freeStyleCropEnabled;
        return this;
    }

    public PictureSelectionModel isDragFrame(boolean dragFrame) {
        this.dragFrame = dragFrame;
        return this;
    }

    public PictureSelectionModel hideBottomControls(boolean hideBottomControls) {
        this.hideBottomControls = hideBottomControls;
        return this;
    }

    public PictureSelectionModel imageFormat(String imageFormat) {
        this.imageFormat = imageFormat;
        return this;
    }

    public PictureSelectionModel circleDimmedLayer(boolean circleDimmedLayer) {
        this.circleDimmedLayer = circleDimmedLayer;
        return this;
    }

    public PictureSelectionModel showCropFrame(boolean showCropFrame) {
        this.showCropFrame = showCropFrame;
        return this;
    }

    public PictureSelectionModel showCropGrid(boolean showCropGrid) {
        this.showCropGrid = showCropGrid;
        return this;
    }

    public PictureSelectionModel rotateEnabled(boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
        return this;
    }

    public PictureSelectionModel scaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
        return this;
    }

    /** Opens the system image picker; its answer comes to onActivityResult with the request code. */
    public void forResult(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The mime type given at construction is ignored and only images are offered, unlike
        // PictureSelector, which also opens its picker for video or audio.
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (selectionMode == PictureConfig.MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        if (!gif) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp", "image/bmp"});
        }
        // The result comes back as the system picker's Intent, with content URIs in its data or
        // clip data, not as the library's own selected-media extras.
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
