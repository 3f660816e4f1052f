/*
 * Shows one image full screen in a zoomable PhotoView and lets a long press save or share it. A
 * menu choice first passes checkStoragePermission. downloadImage then fetches the full-size file
 * into Pictures/ZDS on external storage and normalises its name. It hands the file to onFileSaved
 * for the toast and media scan and, for a share, passes the local path to shareImage. Load and
 * download results that arrive after the fragment has left its activity are dropped.
 */
package com.fenrora.Fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Response;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.fenrora.BasicApplication;
import com.fenrora.DebugLog;
import com.fenrora.Fragment.dialog.ImageMenuDialog;
import com.fenrora.R;
import com.fenrora.View.PhotoView;
import com.fenrora.b.ScreenUtils;

import java.io.File;

public class ImageViewerFragment extends BaseFragment {
    /**
     * Created in onCreateView and used later by the image-load callback.
     */
    private PhotoView imageView;

    /**
     * Reports the saved path, then asks the media scanner to index the file so it shows up in the
     * gallery. Nothing happens when isDetached() is true.
     */
    private void onFileSaved(File imagePath) {
        if (isDetached()) return;
        showLongToast(String.format(
                getString(R.string.save_image_at_path),
                imagePath.getAbsolutePath()
        ));
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(imagePath));
        BasicApplication.getAppContext().sendBroadcast(scanIntent);
    }

    /**
     * Adds original=1 to the query unless the URL already contains "original=". For example,
     * "a.jpg" becomes "a.jpg?original=1" and "a.jpg?w=2" becomes "a.jpg?w=2&original=1".
     */
    private void downloadImage(String urlPath, final boolean isShare) {
        if (!urlPath.contains("original=")) {
            if (urlPath.contains("?")) {
                urlPath += "&original=1";
            } else {
                urlPath += "?original=1";
            }
        }
        // The target directory is created before the request; FileCallback gets a null file name,
        // so the callback chooses the saved name.
        String basePath = Environment.getExternalStorageDirectory().toString();
        final File saveToDir = new File(basePath + "/Pictures/ZDS");
        // noinspection ResultOfMethodCallIgnored
        saveToDir.mkdirs();
        OkGo.get(urlPath)
                .execute(new FileCallback(basePath + "/Pictures/ZDS", null) {
                    @Override
                    public void onSuccess(Response<File> response) {
                        // Results that arrive when isAdded() is false, isDetached() is true or getActivity() is null are
                        // dropped without touching the UI.
                        if (!ImageViewerFragment.this.isAdded() || ImageViewerFragment.this.isDetached()) return;
                        if (ImageViewerFragment.this.getActivity() == null) return;
                        File savedFile = response.body();
                        // A name containing "; filename" is cut at its first semicolon, for
                        // example "pic.png; filename=x" becomes "pic.png", and the file is moved
                        // to that name in saveToDir.
                        if (savedFile.getName().contains("; filename")) {
                            File renamedFile = new File(saveToDir + "/" + savedFile.getName().substring(
                                    0, savedFile.getName().indexOf(";")));
                            savedFile.renameTo(renamedFile);
                            onFileSaved(renamedFile);
                            if (isShare) shareImage(renamedFile.getAbsolutePath());
                        } else if (savedFile.getName().contains(".SS2")) {
                            File renamedFile = new File(saveToDir + "/" +
                                    savedFile.getName().replace(".SS2", ".jpeg"));
                            savedFile.renameTo(renamedFile);
                            onFileSaved(renamedFile);
                            if (isShare) shareImage(renamedFile.getAbsolutePath());
                        } else {
                            // Any other file is reported and shared under the name it was saved
                            // with.
                            onFileSaved(savedFile);
                            if (isShare) shareImage(savedFile.getAbsolutePath());
                        }
                    }
                });
    }

    private boolean checkStoragePermission() {
        // Returns false and starts a permission request only when isAdded() holds, getActivity() is present and
        // write access is not granted. In every other case it returns true, and the caller goes on
        // to download.
        if (isAdded() && getActivity() != null && android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains the need first and its
            // button starts the request; otherwise the request starts at once. Either way false is
            // returned and this menu choice downloads nothing.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(R.string.title_tips);
                alertBuilder.setMessage(R.string.message_need_write_file_for_image);
                alertBuilder.setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestStoragePermission();
                    }
                });
                alertBuilder.create().show();
            } else {
                requestStoragePermission();
            }
            return false;
        }
        return true;
    }

    /**
     * The arguments carry one "url". Anything that is not an http or https URL and not an existing
     * local file is taken as a server path; for example, "img/1.png" becomes serverUrl +
     * "API/img/1.png".
     */
    public static ImageViewerFragment newInstance(String urlPath) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        Bundle bundle = new Bundle();
        if (!urlPath.startsWith("https://") && !urlPath.startsWith("http://")
                && !new File(urlPath).exists()) {
            urlPath = BasicApplication.serverUrl + "API/" + urlPath;
        }
        bundle.putString("url", urlPath);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Passes the local file path and the app name to the QQ share call; its outcome is only
     * written to the debug log.
     */
    private void shareImage(final String imageLocalPath) {
        Bundle params = new Bundle();
        params.putString("imageLocalUrl", imageLocalPath);
        params.putString("appName", getResources().getString(R.string.app_name));
        params.putInt("req_type", 5);
        BasicApplication.qqAuth.shareToQQ(
                getActivity(),
                params,
                new IUiListener() {
                    @Override
                    public void onComplete(Object o) {
                        DebugLog.logDebug("分享完成:" + imageLocalPath);
                    }

                    @Override
                    public void onError(UiError uiError) {
                        DebugLog.logDebug("分享失败:" + imageLocalPath);
                    }

                    @Override
                    public void onCancel() {
                        DebugLog.logDebug("分享取消:" + imageLocalPath);
                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // When isDetached() is true, a blank view is returned and no image load starts.
        if (isDetached()) return new View(getContext());
        // Built in code and sized to fill the parent.
        imageView = new PhotoView(getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));
        if (getArguments() != null) {
            // Loads through a custom target so the drawable can be checked before it is displayed.
            getImageManager().load(getArguments().getString("url", ""))
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                            if (!ImageViewerFragment.this.isAdded() || ImageViewerFragment.this.isDetached()) return;
                            // An image wider or taller than the size from
                            // ScreenUtils.getMaxTextureSize is drawn on a software layer; for
                            // example, a 3000 x 9000 image with a 4096 limit switches. Smaller
                            // images keep the default layer.
                            int maxSize = ScreenUtils.getMaxTextureSize();
                            if (resource.getIntrinsicWidth() > maxSize ||
                                    resource.getIntrinsicHeight() > maxSize) {
                                DebugLog.logDebug("图片过大,关闭硬件加速");
                                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            }
                            // An animated GIF is started here because this target sets the
                            // drawable itself.
                            if (resource instanceof com.bumptech.glide.load.resource.gif.GifDrawable) {
                                com.bumptech.glide.load.resource.gif.GifDrawable drawable = (com.bumptech.glide.load.resource.gif.GifDrawable) resource;
                                imageView.setImageDrawable(drawable);
                                drawable.start();
                            } else {
                                imageView.setImageDrawable(resource);
                            }
                        }
                    });
        }
        imageView.setLongClickable(true);
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The menu listener is attached right after show; the choice says whether to share
                // the file after saving it.
                ImageMenuDialog dialog = new ImageMenuDialog();
                dialog.show(getChildFragmentManager(), "imageMenu");
                dialog.setListener(new ImageMenuDialog.OnImageMenuListener() {
                    @Override
                    public void onSaveOrShare(boolean isShare) {
                        // The URL is read again when the choice is made. The permission check runs
                        // before the empty-URL check, so a missing grant still triggers a
                        // permission request.
                        String picUrl = getArguments().getString("url", "");
                        if (checkStoragePermission()) {
                            if (TextUtils.isEmpty(picUrl)) return;
                            downloadImage(picUrl, isShare);
                        }
                    }
                });
                return true;
            }
        });
        return imageView;
    }
}
