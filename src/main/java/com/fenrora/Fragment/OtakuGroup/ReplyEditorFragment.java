/*
 * Runs a bottom-sheet dialog for writing a new reply or editing an existing one, with text, inline
 * expression images and a row of picked pictures. On submit the pictures go up one at a time in a
 * chain: each upload's onFinish calls uploadNextImage, which advances currentUploadIndex and, once
 * past the last image, calls submitReply to post the HTML text with the returned image ids
 * appended. The chain, the thumbnail adapter and the UI guards all share currentUploadIndex,
 * uploadProgressList, uploadedImageIds and the isUploading and isSubmitting flags, and resetState
 * and resetEditor put them back to idle. New replies keep a draft of text, image paths and the
 * anonymous flag in SharedPreferences, which saveDraft writes and restoreDraft reads back once
 * after the view is posted.
 */
package com.fenrora.Fragment.OtakuGroup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Html;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.RequestOtakuGroupReplyPostModel;
import com.fenrora.API.UploadModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.ExpressionModel;
import com.fenrora.DebugLog;
import com.fenrora.Fragment.dialog.BaseFragment;
import com.fenrora.ImageGalleryActivity;
import com.fenrora.LoginActivity;
import com.fenrora.R;
import com.fenrora.WebViewActivity;
import com.fenrora.View.BaseUploadAdapter;
import com.fenrora.View.ItemTouchCallback;
import com.fenrora.a.ExpressionCache;
import com.fenrora.b.FormatUtils;
import com.fenrora.b.HtmlImageInserter;
import com.fenrora.b.KeyboardHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ReplyEditorFragment extends BaseFragment {
    /**
     * Request code passed to PictureSelector.forResult; onActivityResult reads picked images only
     * for this code with RESULT_OK.
     */
    private static final int IMAGE_PICKER_REQUEST = 1;

    /**
     * Called after the server accepts a reply and before the dialog dismisses; if no listener was
     * set, nothing is called.
     */
    public interface OnReplySubmitListener {
        void onReplySubmitted();
    }

    private ConstraintLayout editorPanel;
    private ConstraintLayout expressionPanel;

    private TextView titleView;
    private AppCompatImageView addImageButton;
    private AppCompatImageView addExpressionButton;
    private TextInputEditText contentEditText;
    private AppCompatImageView cancelButton;
    private ConstraintLayout submitButton;
    private TextView ruleLinkView;
    private SwitchCompat anonymousSwitch;

    private RecyclerView uploadImageRecycler;
    private android.support.v7.widget.helper.ItemTouchHelper uploadItemTouchHelper;
    private ItemTouchCallback uploadItemTouchCallback;
    private UploadImageAdapter uploadAdapter;

    private BottomSheetBehavior bottomSheetBehavior;

    /**
     * Draft store named "replyEditorCache", opened in onCreateDialog, with keys content,
     * imagesPath and anonymous; every write goes through commit, so it is synchronous.
     */
    private SharedPreferences draftPreferences;
    private SharedPreferences.Editor draftEditor;

    /**
     * Picked image paths in upload order; uploadAdapter is built over this list and
     * currentUploadIndex indexes into it.
     */
    private List<String> imagePaths = new ArrayList<>();
    /**
     * Server ids of the images sent in the current chain, in upload order; cleared when a chain
     * starts, so a retry rebuilds it from scratch.
     */
    private ArrayList<String> uploadedImageIds = new ArrayList<>();
    /**
     * Progress fraction per image index during a chain; entry i exists only once image i has
     * reported progress or finished, so its size also shows how far the chain has got.
     */
    private ArrayList<Float> uploadProgressList = new ArrayList<>();

    /**
     * Lets onExpressionGroupsLoaded build the tabs only once; resetState clears it.
     */
    private boolean expressionsLoaded = false;
    private boolean isNewReply = false;
    /**
     * Stays true from the first upload until the post's onFinish, blocking the picker, the
     * expression panel and a second submit.
     */
    private boolean isSubmitting = false;
    /**
     * True only while images are still being sent; thumbnails use it to show progress overlays and
     * hide their remove buttons.
     */
    private boolean isUploading = false;
    private boolean hideAddImage = false;

    /**
     * Caret end saved when the editor loses focus; expressions are inserted here, since they are
     * tapped while the editor panel is hidden.
     */
    private int selectionCursor = 0;
    /**
     * -1 means no chain is running; otherwise it is the index in imagePaths now being uploaded.
     */
    private int currentUploadIndex = -1;

    private OnReplySubmitListener replySubmitListener;


    private TabLayout expressionTabLayout;
    private RecyclerView expressionRecyclerView;
    private TextView expressionCancelButton;


    /**
     * Gets its first list in onExpressionGroupsLoaded; until then it shows no items.
     */
    private ExpressionAdapter expressionAdapter = new ExpressionAdapter();

    /**
     * The arguments are read back from getArguments later. A replyId of 0 marks a new reply with a
     * draft, while above 0 marks an edit, which hides the add-image button and fills the editor
     * with oldContent.
     */
    public static ReplyEditorFragment newInstance(int pid, int replyId, String title, String oldContent) {
        ReplyEditorFragment dialog = new ReplyEditorFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pid", pid);
        bundle.putInt("replyId", replyId);
        bundle.putString("title", title);
        bundle.putString("content", oldContent);
        if (replyId > 0) {
            dialog.setHideAddImage(true);
        }
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Same as the four-argument form with empty old content.
     */
    public static ReplyEditorFragment newInstance(int pid, int replyId, String title) {
        return newInstance(pid, replyId, title, "");
    }

    private void submit() {
        if (isSubmitting) {
            return;
        }
        // In saveMode onCreateDialog returns an error dialog and builds none of these views, so
        // nothing may run.
        if (BasicApplication.saveMode) {
            return;
        }
        if (!BasicApplication.isLoggedIn()) {
            if (getContext() != null) {
                LoginActivity.start(getContext());
            }
            return;
        }

        // Text with no images, or images with no text, both pass; only when both are empty does it
        // refuse.
        if (contentEditText.getText().toString().length() == 0 && imagePaths.size() == 0) {
            contentEditText.setError(getString(R.string.error_field_required));
            contentEditText.requestFocus();
            return;
        }

        // The editor is frozen and isSubmitting set before any upload starts, so nothing can
        // change the list or text being sent until the post finishes.
        contentEditText.setEnabled(false);
        isSubmitting = true;

        // Saving first means a failed upload or post still leaves the text and image list on disk
        // for the next time the dialog opens.
        saveDraft();
        // currentUploadIndex is -1 here, so this starts a fresh chain; with no images it goes
        // straight to submitReply.
        uploadNextImage();
    }

    /**
     * Called only from the end of the upload chain, once every image has been tried.
     */
    private void submitReply() {
        showShortToast(getString(R.string.submit_please_wait));

        RequestOtakuGroupReplyPostModel requestModel = new RequestOtakuGroupReplyPostModel();
        requestModel.replyId = getArguments().getInt("replyId");
        requestModel.pid = getArguments().getInt("pid", 0);
        // The spannable text, inline expression images included, is turned into HTML and passed
        // through FormatUtils.sanitizeHtml before sending.
        requestModel.content = FormatUtils.sanitizeHtml(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.toHtml(contentEditText.getText(), Html.FROM_HTML_MODE_LEGACY) :
                Html.toHtml(contentEditText.getText()));

        if (uploadedImageIds.size() > 0) {
            StringBuilder imageBuilder = new StringBuilder();
            // Each id becomes an img tag on the server's image endpoint; for example, ids 12 and
            // 34 give two tags appended after the text in upload order.
            for (String id: uploadedImageIds) {
                imageBuilder.append("<img src=\"/Content/image?flag=").append(id).append("\" >");
            }

            // Images with no text get a fixed caption in front of the tags, so the body is never
            // tags alone.
            if (contentEditText.getText().toString().length() == 0) {
                requestModel.content = "分享图片";
            }

            requestModel.content += imageBuilder.toString();
        }


        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_SUBMIT_REPLY, new ZdsStringCallback<RequestOtakuGroupReplyPostModel>(requestModel) {
            @Override
            public void onFinish() {
                // The answer can arrive after the dialog is gone; touching its views then would
                // fail, so the callback returns early.
                if (!ReplyEditorFragment.this.isAdded()) {
                    return;
                }

                if (ReplyEditorFragment.this.isDetached()) {
                    return;
                }

                // Puts the editor back to idle whatever the answer, and releases the drag lock set
                // when the chain started.
                isSubmitting = false;
                contentEditText.setEnabled(true);
                currentUploadIndex = -1;
                uploadItemTouchCallback.setLocked(false);

                // After a failure the picked copies stay: the next submit uploads them again.
                if (imagePaths.isEmpty() && ReplyEditorFragment.this.getContext() != null) {
                    PictureFileUtils.deleteCacheDirFile(ReplyEditorFragment.this.getContext());
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                // When handleResponse returns false, the body is not parsed here.
                if (!handleResponse(response.body())) {
                    return;
                }
                NoneDataReceiveModel model = gson.fromJson(response.body(), NoneDataReceiveModel.class);
                if (model != null) {
                    // Order matters: resetEditor clears lists and files, the listener is told,
                    // then resetState saves the now empty editor as the draft before dismissing.
                    if (model.isSuccess()) {
                        resetEditor();
                        if (replySubmitListener != null) {
                            replySubmitListener.onReplySubmitted();
                        }
                        resetState();
                        ReplyEditorFragment.this.dismiss();
                    } else {
                        // Code 1 puts the message on the title and code 2 on the content; other
                        // failure codes only refresh the thumbnails.
                        if (model.getCode() == 1) {
                            titleView.setError(model.getMessage());
                            titleView.requestFocus();
                        } else if (model.getCode() == 2) {
                            contentEditText.setError(model.getMessage());
                            contentEditText.requestFocus();
                        }

                        // Redraws the thumbnails so their overlays and remove buttons follow the
                        // flags after the failed post.
                        uploadAdapter.notifyDataSetChanged();
                    }
                } else {
                    showLongToast(ReplyEditorFragment.this.getString(R.string.api_null_data));
                }
            }
        });
    }

    private void resetEditor() {
        // Must run before imagePaths is cleared, because it walks that list to find files to
        // delete.
        clearCachedImages();

        currentUploadIndex = -1;
        uploadedImageIds.clear();
        imagePaths.clear();
        uploadProgressList.clear();
        uploadAdapter.notifyDataSetChanged();
        contentEditText.setText("");

        // Only the text is blanked here; the stored image paths are overwritten later when
        // resetState calls saveDraft with the empty list.
        draftEditor.putString("content", "");
        draftEditor.commit();
    }

    /**
     * Deletes the picker's cache and any picked file whose path contains the app's package name,
     * which covers files kept in the app's own storage; pictures elsewhere on the device are left
     * alone.
     */
    private void clearCachedImages() {
        if (getContext() != null) {
            PictureFileUtils.deleteCacheDirFile(getContext());
        }

        for (String path: imagePaths) {
            if (path.contains(getContext().getPackageName())) {
                new File(path).delete();
            }
        }
    }

    /**
     * Refused during a submit because the chain indexes imagePaths by position and the list must
     * not grow under it.
     */
    private void openImagePicker() {
        if (isSubmitting) {
            return;
        }
        launchGallery();
    }

    /**
     * With crop and compression on, each returned LocalMedia may carry a cut or compressed path
     * besides the original; onActivityResult chooses which one to keep.
     */
    private void launchGallery() {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .selectionMode(PictureConfig.MULTIPLE)
                .theme(R.style.picture_white_style)
                .isCamera(true)
                .previewImage(false)
                .enableCrop(true)
                .compress(true)
                .isGif(true)
                .freeStyleCropEnabled(true)
                .isDragFrame(true)
                .hideBottomControls(false)
                .imageFormat(".png")
                .forResult(IMAGE_PICKER_REQUEST);
    }

    // 逐张上传图片，全部上传完成后提交回复
    private void uploadNextImage() {
        // Start of a chain: ids from an earlier attempt are dropped and dragging is locked, since
        // reordering would shift the indexes the chain relies on.
        if (currentUploadIndex < 0) {
            uploadedImageIds.clear();
            uploadItemTouchCallback.setLocked(true);
            isUploading = true;
        }
        // Trace with two images: -1 becomes 0 and image 0 uploads; its onFinish calls back, 0
        // becomes 1 and image 1 uploads; then 1 becomes 2, which is not below the size, so
        // submitReply runs.
        currentUploadIndex++;
        if (currentUploadIndex >= imagePaths.size()) {
            isUploading = false;
            submitReply();
            return;
        }
        // Redraws every thumbnail so it picks up isUploading and shows its overlay.
        uploadAdapter.notifyDataSetChanged();
        uploadImage(imagePaths.get(currentUploadIndex));
        uploadImageRecycler.smoothScrollToPosition(currentUploadIndex);
    }

    /**
     * Returns the chain and flags to idle without clearing text or images; used by cancel, dialog
     * cancel and after a successful post.
     */
    private void resetState() {
        currentUploadIndex = -1;
        uploadedImageIds.clear();
        isUploading = false;
        uploadProgressList.clear();
        uploadAdapter.notifyDataSetChanged();
        // Cancels the uploads tagged with this fragment, so a running chain stops there.
        OkGo.getInstance().cancelTag(this);
        expressionsLoaded = false;
        isSubmitting = false;
        uploadItemTouchCallback.setLocked(false);
        // Saving last stores whatever the editor holds at this point, which is empty after a
        // successful post.
        saveDraft();
    }

    /**
     * Edits (any non-zero replyId) never write the draft, so editing a reply can't overwrite a
     * pending new reply.
     */
    private void saveDraft() {
        if (getArguments() == null) {
            return;
        }

        if (getArguments().getInt("replyId", 0) != 0) {
            return;
        }

        // Uses the same HTML conversion as submitReply, so inline expression images survive in the
        // draft.
        draftEditor.putString("content", FormatUtils.sanitizeHtml(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.toHtml(contentEditText.getText(), Html.FROM_HTML_MODE_LEGACY) :
                Html.toHtml(contentEditText.getText())));

        String[] imagePathList = new String[imagePaths.size()];
        for (int i = 0; i < imagePaths.size(); i++) {
            imagePathList[i] = imagePaths.get(i);
        }
        // Paths are joined with "||"; for example, [a.png, b.png] gives "a.png||b.png" and an
        // empty list gives an empty string.
        draftEditor.putString("imagesPath", org.apache.commons.lang3.StringUtils.join(imagePathList, "||"));
        // The switch is hidden in onCreateDialog, but its checked state is still stored.
        draftEditor.putBoolean("anonymous", anonymousSwitch.isChecked());

        draftEditor.commit();
    }

    /**
     * Runs once, from the runnable posted at the end of onCreateDialog, and only for new replies.
     */
    private void restoreDraft() {
        if (getArguments() == null) {
            return;
        }

        if (getArguments().getInt("replyId", 0) != 0) {
            return;
        }

        // HtmlImageInserter turns the stored HTML back into text with image spans, and the caret
        // is then moved to the end.
        contentEditText.setText(HtmlImageInserter.buildImageSpan(contentEditText, draftPreferences.getString("content", "")));
        android.text.Selection.setSelection(contentEditText.getText(), contentEditText.getText().length());
        contentEditText.invalidate();

        imagePaths.clear();

        // Apache StringUtils.split treats "||" as a set of separator characters and drops empty
        // tokens, so "a.png||b.png" gives [a.png, b.png] and an empty string gives an empty array.
        String[] imagePathList = org.apache.commons.lang3.StringUtils.split(draftPreferences.getString("imagesPath", ""), "||");
        ArrayList<String> verifiedPathList = new ArrayList<>();
        // Files deleted since the draft was saved, and paths that now name a directory, are
        // silently dropped.
        for (String path: imagePathList) {
            File file = new File(path);
            if (file.exists() && !file.isDirectory()) {
                verifiedPathList.add(path);
            }
        }

        imagePaths.addAll(verifiedPathList);
        uploadAdapter.notifyDataSetChanged();
    }

    /**
     * Sends one file as the multipart field "image", tagged with this fragment so resetState can
     * cancel it.
     */
    private void uploadImage(String imagePath) {
        buildRequest(APIPath.OTAKU_GROUP_UPLOAD_IMAGE).params("image", new File(imagePath)).tag(this)
                .execute(new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.OTAKU_GROUP_UPLOAD_IMAGE)) {
            @Override
            public void onFinish() {
                if (!ReplyEditorFragment.this.isAdded()) {
                    return;
                }

                if (ReplyEditorFragment.this.isDetached()) {
                    return;
                }

                // If this image reported no progress, its slot is filled with 1.0 so the next
                // index lines up with the list size.
                if (uploadProgressList.size() == currentUploadIndex) {
                    uploadProgressList.add(1.0F);
                    uploadAdapter.notifyItemChanged(currentUploadIndex);
                }
                // onFinish is reached whether the upload succeeded or not, so the chain always
                // moves on; only a successful answer adds an id.
                uploadNextImage();
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body())) {
                    return;
                }
                UploadModel model = gson.fromJson(response.body(), UploadModel.class);
                if (model != null) {
                    if (model.isSuccess()) {
                        // Uploads run one after another, so ids are added in the same order as
                        // imagePaths.
                        uploadedImageIds.add(String.valueOf(model.getData().imageId));
                        uploadAdapter.notifyDataSetChanged();
                    }
                } else {
                    showLongToast(ReplyEditorFragment.this.getString(R.string.api_null_data));
                }
            }

            @Override
            public void uploadProgress(Progress progress) {
                super.uploadProgress(progress);
                // The first report for an index appends its slot, and later reports overwrite it.
                if (uploadProgressList.size() == currentUploadIndex) {
                    uploadProgressList.add(progress.fraction);
                } else {
                    uploadProgressList.set(currentUploadIndex, progress.fraction);
                }
                uploadAdapter.notifyItemChanged(currentUploadIndex);
                // At fraction 1 all bytes are sent but the answer is pending, so the title shows
                // the handling message; for example, the second of three images shows 2 and 3.
                if (progress.fraction == 1.0F) {
                    titleView.setText(String.format(ReplyEditorFragment.this.getString(R.string.uploading_image_progress_handling),
                            currentUploadIndex + 1, imagePaths.size()));
                    return;
                }
                // For example, index 0 of three images at fraction 0.456 shows 1, 3 and 45.
                titleView.setText(String.format(ReplyEditorFragment.this.getString(R.string.uploading_image_progress),
                        currentUploadIndex + 1, imagePaths.size(), (int) (progress.fraction * 100.0F)));
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (BasicApplication.saveMode) {
            return createErrorDialog();
        }

        isNewReply = getArguments().getInt("replyId", -1) == 0;
        // The cast relies on the base class building a BottomSheetDialog; any other dialog type
        // would throw ClassCastException here.
        android.support.design.widget.BottomSheetDialog bottomSheetDialog = (android.support.design.widget.BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        draftPreferences = getContext().getSharedPreferences("replyEditorCache", Context.MODE_PRIVATE);
        draftEditor = draftPreferences.edit();

        View contentView = View.inflate(getContext(), R.layout.fragment_item_comment_editor, null);
        new KeyboardHelper(getActivity(), contentView);

        editorPanel = contentView.findViewById(R.id.editor_panel);
        expressionPanel = contentView.findViewById(R.id.expression_panel);

        titleView = contentView.findViewById(R.id.title);
        titleView.setText(getArguments().getString("title", ""));

        addImageButton = contentView.findViewById(R.id.add_image);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });
        // When hidden, the button keeps whatever visibility the layout gives it.
        if (!hideAddImage) {
            addImageButton.setVisibility(View.VISIBLE);
        }

        addExpressionButton = contentView.findViewById(R.id.add_expression);
        addExpressionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel opens only once expression groups are cached; otherwise a toast says
                // they are not ready.
                if (ExpressionCache.expressionGroups.size() > 0) {
                    showExpressionPanel(true);
                } else {
                    showLongToast(getString(R.string.expression_not_ready));
                }
            }
        });

        contentEditText = contentView.findViewById(R.id.content);
        // Edit mode fills in the old content as plain text after 200 ms; restoreDraft skips edits,
        // so the two never compete.
        if (getArguments().getInt("replyId", -1) > 0) {
            contentEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentEditText.setText(getArguments().getString("content", ""));
                    Selection.setSelection(contentEditText.getText(), contentEditText.getText().length());
                    contentEditText.invalidate();
                }
            }, 200);
        }

        cancelButton = contentView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting before dismiss cancels any running uploads and saves the current
                // editor as the draft.
                resetState();
                dismiss();
            }
        });

        submitButton = contentView.findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        ruleLinkView = contentView.findViewById(R.id.rule_link);
        ruleLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.start(getContext(), BasicApplication.serverUrl + "Embed/viewRule?name=ruleLink");
            }
        });

        anonymousSwitch = contentView.findViewById(R.id.anonymous_switch);
        // Hidden, yet saveDraft still reads its state.
        anonymousSwitch.setVisibility(View.GONE);

        uploadImageRecycler = contentView.findViewById(R.id.upload_image_container);
        uploadAdapter = new UploadImageAdapter(imagePaths);
        uploadImageRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        uploadImageRecycler.setAdapter(uploadAdapter);

        // Moving or swiping a thumbnail saves the draft at once, so the stored order follows the
        // screen.
        uploadItemTouchCallback = new ItemTouchCallback(uploadAdapter, true, false, true);
        uploadItemTouchCallback.setOnItemMoveListener(new ItemTouchCallback.OnItemMoveListener() {
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                saveDraft();
            }

            @Override
            public void onItemRemoved(int position){
                saveDraft();
            }
        });
        uploadItemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(uploadItemTouchCallback);
        uploadItemTouchHelper.attachToRecyclerView(uploadImageRecycler);
        ((SimpleItemAnimator)uploadImageRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

        expressionTabLayout = contentView.findViewById(R.id.expression_tab_layout);
        expressionRecyclerView = contentView.findViewById(R.id.expression_recycler_view);
        expressionCancelButton = contentView.findViewById(R.id.expression_cancel);
        expressionCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expressionPanel.getVisibility() == View.VISIBLE) {
                    showExpressionPanel(false);
                }
            }
        });

        bottomSheetDialog.setContentView(contentView);

        // 通过反射取得对话框内部的 BottomSheetBehavior，拖动时保持展开
        try {
            // The sheet's behavior is reached by reflection through the field name "behavior".
            // Any drag is snapped back to expanded, so the sheet can't be pulled down to collapse.
            Field field = bottomSheetDialog.getClass().getDeclaredField("behavior");
            field.setAccessible(true);
            bottomSheetBehavior = (BottomSheetBehavior) field.get(bottomSheetDialog);
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(View bottomSheet, float slideOffset) { }

                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Checked on every state change, so any drag state is answered at once.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            });
        }
        catch (NoSuchFieldException | IllegalAccessException e) {
            // If the field is not found, the sheet keeps its default drag behavior and
            // bottomSheetBehavior stays null.
            e.printStackTrace();
        }

        contentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Saved only on losing focus, so selectionCursor holds the caret from the last
                // time the user left the editor.
                if (!b) {
                    selectionCursor = contentEditText.getSelectionEnd();
                }
            }
        });

        contentView.post(new Runnable() {
            @Override
            public void run() {
                // Deferred until the view is posted, so the draft text and spans are set on an
                // attached editor.
                restoreDraft();
                loadExpressionGroups();
            }
        });

        return bottomSheetDialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IMAGE_PICKER_REQUEST && resultCode == Activity.RESULT_OK) {
            // Picked items are appended after the existing ones; a path already in the list is
            // skipped.
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            String imagePath;
            for (int i = 0; i < selectList.size(); i++) {
                imagePath = selectList.get(i).getPath();

                if (imagePaths.contains(imagePath)) {
                    continue;
                }

                // A cut path replaces the original, and a compressed path then replaces either; a
                // GIF always falls back to its original file.
                if (selectList.get(i).isCut()) {
                    imagePath = selectList.get(i).getCutPath();
                }

                if (selectList.get(i).isCompressed()) {
                    imagePath = selectList.get(i).getCompressPath();
                }

                if (selectList.get(i).getPictureType().equals("image/gif")) {
                    imagePath = selectList.get(i).getPath();
                }

                uploadAdapter.addItem(imagePath);
                uploadImageRecycler.scrollToPosition(uploadAdapter.getItemCount() - 1);
            }
            // The draft is written once after the loop rather than per image.
            if (selectList.size() > 0) {
                saveDraft();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    class UploadImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        AppCompatImageView removeButton;
        TextView infoText;
        RelativeLayout infoContainer;

        public UploadImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            removeButton = itemView.findViewById(R.id.removeBtn);
            infoContainer = itemView.findViewById(R.id.info_container);
            infoText = itemView.findViewById(R.id.info_text);
        }

        /**
         * Shows or hides the progress overlay; the remove button shows only when the overlay is
         * off and no chain is running, and the text is blanked when the overlay goes.
         */
        private void setViewState(boolean isProgress) {
            infoContainer.setVisibility(isProgress ? View.VISIBLE : View.GONE);
            infoText.setVisibility(isProgress ? View.VISIBLE : View.GONE);
            removeButton.setVisibility(isProgress || isUploading ? View.GONE : View.VISIBLE);

            if (!isProgress) {
                infoText.setText("");
            }
        }

        public void bind(final String imagePath) {
            if (isUploading) {
                // A position past the list size means that image hasn't started yet, so the
                // overlay shows with no percentage; 1.0 means done and hides it.
                if (uploadProgressList.size() > getAdapterPosition()) {
                    float progress = uploadProgressList.get(getAdapterPosition());
                    if (progress == 1f) {
                        setViewState(false);
                    } else {
                        setViewState(true);
                        infoText.setText(String.valueOf((int)(progress * 100)) + "%");
                    }
                } else {
                    setViewState(true);
                }
            }

            createHelper().load(imagePath).override(dp2px(120f), dp2px(120f)).into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)imageView.getLayoutParams();
                    // The height is fixed at 120 dp and the width follows the aspect ratio, with
                    // 30 dp as the floor; for example, a 200×100 image gives 240 dp and a 10×400
                    // image gives 3 dp, clamped to 30.
                    double ratio = (double)resource.getIntrinsicWidth() / (double)resource.getIntrinsicHeight();
                    int width = (int)(dp2px(120f) * ratio);
                    params.width = width < dp2px( 30) ? dp2px( 30) : width;
                    params.height = dp2px(120f);
                    imageView.setImageDrawable(resource);
                }
            });

            // Remove buttons come back only when neither uploading nor submitting; otherwise they
            // keep the state set above.
            if (!isUploading && !isSubmitting) {
                removeButton.setVisibility(View.VISIBLE);
            }

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isUploading) {
                        return;
                    }
                    // Removing through the button is blocked during uploads, since the chain
                    // indexes by position.
                    uploadAdapter.getItems().remove(getAdapterPosition());
                    uploadAdapter.notifyItemRemoved(getAdapterPosition());
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The gallery gets a copy of the path list and opens at the tapped image.
                    ImageGalleryActivity.launch(getContext(), new ArrayList<>(imagePaths), getAdapterPosition());
                }
            });
        }
    }

    class UploadImageAdapter extends BaseUploadAdapter {
        UploadImageAdapter(List<String> images) {
            super(images);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_wait_upload_image, parent, false);
            return new UploadImageViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ((UploadImageViewHolder) viewHolder).bind((String) items.get(position));
        }
    }

    public void setOnReplySubmitListener(OnReplySubmitListener listener) {
        this.replySubmitListener = listener;
    }

    // 表情数据就绪后初始化表情面板，只执行一次
    @Override
    protected void onExpressionGroupsLoaded() {
        // With no cached groups it returns without setting expressionsLoaded, so a later call can
        // still build the panel.
        if (ExpressionCache.expressionGroups.size() == 0) {
            return;
        }

        if (expressionsLoaded) {
            return;
        }
        DebugLog.logDebug("onExpressionInit()");
        // Each tab's tag holds its group index, which onTabSelected reads back to choose that
        // group's list.
        for (int i = 0; i < ExpressionCache.expressionGroups.size(); ++i) {
            TabLayout.Tab tab= expressionTabLayout.newTab()
                    .setText(
                            ExpressionCache.expressionGroups.get(i).name
                    )
                    .setTag(i);
            expressionTabLayout.addTab(tab);
        }
        expressionTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                expressionAdapter.setExpressions(
                        ExpressionCache.expressionGroups.get((int)tab.getTag()).exp
                );
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Five columns, matching the cell size that ExpressionViewHolder computes from the screen
        // width.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL);
        expressionRecyclerView.setLayoutManager(layoutManager);

        expressionRecyclerView.setAdapter(expressionAdapter);
        // The first group is shown at start; setExpressions keeps the cache's list itself rather
        // than a copy.
        expressionAdapter.setExpressions(ExpressionCache.expressionGroups.get(0).exp);

        expressionsLoaded = true;
    }

    public void expandSheet() {
        // Uses the behavior obtained by reflection in onCreateDialog.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void setHideAddImage(boolean value) {
        hideAddImage = value;
    }

    public void setShowing(boolean value) {
        // Whether back or an outside touch may cancel the dialog, and so whether onCancel can
        // fire.
        setCancelable(value);
    }

    private void showExpressionPanel(boolean isShow) {
        // Refused while submitting, so the editor panel stays visible during a post.
        if (isSubmitting) {
            return;
        }
        editorPanel.setVisibility(isShow ? View.GONE : View.VISIBLE);
        expressionPanel.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private class ExpressionAdapter extends RecyclerView.Adapter {
        /**
         * Replaced wholesale by setExpressions whenever a tab is selected.
         */
        ArrayList<ExpressionModel> expressions = new ArrayList<>();
        public void setExpressions(ArrayList<ExpressionModel> expressions) {
            this.expressions = expressions;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ExpressionViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.expression_container, parent, false
            ));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ExpressionViewHolder) holder).bind(
                    expressions.get(position)
            );
        }

        @Override
        public int getItemCount() {
            return expressions.size();
        }
    }

    class ExpressionViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView expressionImage;

        ExpressionViewHolder(View view) {
            super(view);
            expressionImage = view.findViewById(R.id.image);
            // Square cells for five columns with 10 dp gaps; for example, on a 1080 px screen
            // where 10 dp is 30 px, (1080 - 30) / 5 - 30 gives 180 px.
            int size = (BasicApplication.displayMetrics.widthPixels - dp2px(10)) / 5 - dp2px(10);
            expressionImage.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        }

        public void bind(final ExpressionModel model) {
            createHelper().load(BasicApplication.serverUrl + "API//Content/exp?id=" + model.id).fitCenter().into(
                    expressionImage
            );

            expressionImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The draft is saved before the insert, so it holds the text as it was before
                    // this expression.
                    saveDraft();
                    // The image goes in at the caret saved when the editor lost focus, and the
                    // panel then switches back to the editor.
                    HtmlImageInserter.insertImageAt(selectionCursor, contentEditText,  "/Content/exp?id=" + model.id);
                    showExpressionPanel(false);
                }
            });
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // In saveMode none of the editor state exists, so there is nothing to reset.
        if (BasicApplication.saveMode) {
            return;
        }

        resetState();
    }
}
