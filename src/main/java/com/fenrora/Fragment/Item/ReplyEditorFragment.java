/*
 * A bottom-sheet editor for posting a comment or reply on an item, with text that can hold inline
 * expression images, optional attached images and an optional anonymous flag. onCreateDialog must
 * run first, because it assigns the views, the draft preferences, the image adapter and the drag
 * callback that the other methods use. A send runs as a chain: submit checks the input,
 * uploadNextImage starts one upload at a time through uploadImage, each upload's onFinish calls
 * uploadNextImage again, and once the index passes the last image doSubmitComment posts the text
 * with the collected image ids. The flags submitting and uploading, together with
 * currentUploadIndex and uploadProgresses, are shared by that chain and by the list rows that show
 * progress.
 */
package com.fenrora.Fragment.Item;

import android.annotation.SuppressLint;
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
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.Selection;
import android.text.TextUtils;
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
import com.fenrora.API.RequestItem;
import com.fenrora.API.RequestItemCommentSubmitModel;
import com.fenrora.API.UploadModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.ExpressionModel;
import com.fenrora.Fragment.dialog.BaseFragment;
import com.fenrora.ImageGalleryActivity;
import com.fenrora.LoginActivity;
import com.fenrora.R;
import com.fenrora.View.BaseUploadAdapter;
import com.fenrora.View.ItemTouchCallback;
import com.fenrora.WebViewActivity;
import com.fenrora.a.ExpressionCache;
import com.fenrora.b.FormatUtils;
import com.fenrora.b.HtmlImageInserter;
import com.fenrora.b.KeyboardHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ReplyEditorFragment extends BaseFragment {
    private ConstraintLayout editorPanel, expressionPanel;
    private RecyclerView uploadImageRecyclerView, expressionRecyclerView;
    private TextView titleView, ruleLinkView, expressionCancelView;
    private AppCompatImageView cancelButton, addExpressionButton, addImageButton;
    private ConstraintLayout submitButton;
    private TextInputEditText contentEditText;
    private SwitchCompat anonymousSwitch;
    private SharedPreferences cachePrefs;
    private SharedPreferences.Editor cacheEditor;
    private UploadImageAdapter uploadImageAdapter;
    /**
     * Local files picked for attachment, in display and upload order; this list object is handed
     * to the image adapter when it is built.
     */
    private List<String> imagePaths = new ArrayList<>();
    /**
     * Server ids of images uploaded in the current send, in completion order; an upload that fails
     * adds nothing, so this can hold fewer entries than imagePaths.
     */
    private ArrayList<String> uploadedImageIds = new ArrayList<>();
    /**
     * Upload fractions from 0 to 1, one per image index the current send has reached; entries are
     * only appended when the size equals currentUploadIndex, so entry i always belongs to image i.
     */
    private ArrayList<Float> uploadProgresses = new ArrayList<>();
    private ItemTouchHelper itemTouchHelper;
    private ItemTouchCallback dragCallback;
    private TabLayout expressionTabLayout;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Guards onExpressionGroupsLoaded so tabs are added once; resetState clears it.
     */
    private boolean expressionsLoaded = false;
    private ReplySentListener listener;
    private ExpressionAdapter expressionAdapter = new ExpressionAdapter();
    /**
     * True only for buyers writing a top-level comment (replyId 0); it controls the anonymous
     * switch and the add-image button.
     */
    private boolean showAnonymousOption = false;
    /**
     * Set from the moment a send passes validation until the send request finishes; image picking
     * and the expression panel are refused while it is set.
     */
    private boolean submitting = false;
    /**
     * Set only while images are uploading, narrower than submitting; rows hide their remove
     * buttons while it is set.
     */
    private boolean uploading = false;
    /**
     * Cursor end captured when the edit box loses focus; expressions are inserted here because the
     * expression panel hides the editor.
     */
    private int selectionPosition = 0;
    /**
     * -1 means no upload run is active; uploadNextImage pre-increments it, so the first image is
     * index 0.
     */
    private int currentUploadIndex = -1;

    public static ReplyEditorFragment newInstance(
            String itemId,
            boolean bought,
            int replyId,
            String title
    ) {
        // Delegates with an empty content string, so no text is prefilled.
        return newInstance(itemId, bought, replyId, title, "");
    }

    public static ReplyEditorFragment newInstance(
            String itemId,
            boolean bought,
            int replyId,
            String title,
            String content
    ) {
        // replyId 0 marks a top-level comment, which gets draft saving and the anonymous option; a
        // positive replyId marks a reply, and content is then prefilled after the dialog is built.
        ReplyEditorFragment fragment = new ReplyEditorFragment();
        Bundle bundle = new Bundle();
        bundle.putString("itemId", itemId);
        bundle.putBoolean("bought", bought);
        bundle.putInt("replyId", replyId);
        bundle.putString("title", title);
        bundle.putString("content", content);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Guard order matters: a second click, debug mode or a logged-out user returns before
     * submitting is set, so nothing is locked. The draft is saved before validation, and the text
     * is checked after converting it to HTML and sanitizing it, so input that holds only markup
     * counts as empty.
     */
    private void submit() {
        // 如果正在提交，则忽略本次点击
        if (submitting) return;
        // 非正式版本不允许提交评论
        if (BasicApplication.debugMode) return;
        // 如果未登录，则提示用户登录
        if (!BasicApplication.isLoggedIn()) {
            // Login is only offered; the send is not resumed afterwards.
            if (getContext() != null) LoginActivity.start(getContext());
            return;
        }
        // 提交开始，禁止再次提交
        submitting = true;
        // UI更改
        contentEditText.setEnabled(false);
        // 保存一次草稿
        saveDraft();
        // 如果没有输入内容
        if (TextUtils.isEmpty(FormatUtils.sanitizeHtml(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.toHtml(contentEditText.getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
                : Html.toHtml(contentEditText.getText())
        ))) {
            // 更新UI
            contentEditText.setEnabled(true);
            // 提示错误
            contentEditText.setError(getString(R.string.error_field_required));
            contentEditText.requestFocus();
            // 允许重新提交
            submitting = false;
            // An empty body reaches neither the uploads nor the server.
            return;
        }
        // 否则开始上传图片
        uploadNextImage();
    }

    /**
     * Called only by uploadNextImage once all images have been tried; uploadedImageIds then holds
     * the ids of the images that succeeded, and the content is serialised to HTML the same way as
     * in submit and saveDraft.
     */
    private void doSubmitComment() {
        RequestItemCommentSubmitModel commentModel = new RequestItemCommentSubmitModel();
        commentModel.itemId = getArguments().getString("itemId");
        commentModel.anonymous = anonymousSwitch.isChecked();
        commentModel.replyId = getArguments().getInt("replyId");
        commentModel.setImages(uploadedImageIds);
        commentModel.content = FormatUtils.sanitizeHtml(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.toHtml(contentEditText.getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
                : Html.toHtml(contentEditText.getText()));
        APIRequestPoolManager.execute(APIPath.ITEM_COMMENT_SUBMIT, new ZdsStringCallback<RequestItemCommentSubmitModel>(commentModel) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body())) return;
                // A body that handleResponse accepts can still parse to null, and this is reported
                // separately.
                NoneDataReceiveModel model = gson.fromJson(response.body(), NoneDataReceiveModel.class);
                if (model == null) {
                    // 提示空数据
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }
                // 如果发送失败，刷新列表
                if (!model.isSuccess()) {
                    // On a rejected send the text and images stay in place, so the user can retry;
                    // onFinish unlocks the editor.
                    uploadImageAdapter.notifyDataSetChanged();
                    return;
                }
                // 清空输入内容
                resetInput();
                // 清空提交状态
                resetState();
                // 关闭
                if (listener != null) listener.onReplySent();
                // Success clears the input first and then the state; resetState saves a draft,
                // which is therefore the now-empty one, and the listener runs before the dialog
                // closes.
                dismiss();
            }

            @Override
            public void onFinish() {
                // This is the one place that unlocks the editor after a send attempt, whatever the
                // result, so the editor is usable again for a retry, which uploads the images again.
                if (!isAdded() || isDetached()) return;
                // 改变UI状态
                contentEditText.setEnabled(true);
                // 允许重新提交
                submitting = false;
                // Back to -1, so the next submit restarts uploading from the first image and
                // clears the old ids.
                currentUploadIndex = -1;
                // 允许拖拽排序
                dragCallback.setLocked(false);
                // 重置上传进度
                uploadProgresses.clear();
                uploadImageAdapter.notifyDataSetChanged();
            }
        });
    }

    private void resetInput() {
        // Files must be deleted while imagePaths still lists them; clearing the list first would
        // leave them on disk.
        deleteCachedImages();
        currentUploadIndex = -1;
        uploadedImageIds.clear();
        imagePaths.clear();
        uploadProgresses.clear();
        uploadImageAdapter.notifyDataSetChanged();
        contentEditText.setText("");
        anonymousSwitch.setChecked(false);
        // Writes the empty draft directly rather than through saveDraft, so it happens even for
        // replies.
        cacheEditor.putString("content", "");
        cacheEditor.putString("imagesPath", "");
        cacheEditor.commit();
    }

    /**
     * Clears the picker's cache directory, then deletes only listed files whose path contains the
     * app's package name; picked files stored outside those paths are kept.
     */
    private void deleteCachedImages() {
        if (getContext() != null) {
            PictureFileUtils.deleteCacheDirFile(getContext());
        }
        for (String path : imagePaths) {
            if (path.contains(getContext().getPackageName())) {
                new File(path).delete();
            }
        }
    }

    /**
     * 点击添加图片按钮
     */
    private void onAddImageClick() {
        // 正在提交
        if (submitting) return;
        // 打开图片选择器
        openImagePicker();
    }

    /**
     * Multiple selection with camera, free-style crop, compression and GIFs allowed, output as
     * PNG; request code 1 is the one onActivityResult accepts.
     */
    private void openImagePicker() {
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
                .forResult(1);
    }

    /**
     * Drives the upload loop one image at a time, re-entered from each upload's onFinish. With two
     * images the calls go -1 to 0 (upload), 0 to 1 (upload), then 1 to 2, which reaches the size,
     * so the comment is sent; with no images the first call goes straight from -1 to 0 and sends.
     */
    private void uploadNextImage() {
        // 初始化信息
        if (currentUploadIndex < 0) {
            // Runs only at the start of a run: old ids are dropped and reordering is locked, so
            // indexes stay aligned with imagePaths while uploading.
            uploadedImageIds.clear();
            // 禁止拖拽排序
            dragCallback.setLocked(true);
            // 修改状态
            uploading = true;
        }
        // 计算索引
        currentUploadIndex++;
        // 检查是否上传完成
        if (currentUploadIndex >= imagePaths.size()) {
            // 上传完成，修改状态
            uploading = false;
            // 提交评论
            doSubmitComment();
            // uploading is cleared before the send request, while submitting stays set until that
            // request finishes.
            return;
        }
        // 刷新列表
        uploadImageAdapter.notifyDataSetChanged();
        // 依次上传图片
        uploadImage(imagePaths.get(currentUploadIndex));
        // 滚动
        uploadImageRecyclerView.smoothScrollToPosition(currentUploadIndex);
    }

    /**
     * Used on cancel and after a successful send. Besides clearing the counters and flags it
     * cancels the OkGo requests tagged with this fragment, which includes every image upload, and
     * then saves the current text and images as the draft.
     */
    private void resetState() {
        // 重置上传标记
        currentUploadIndex = -1;
        uploadedImageIds.clear();
        uploading = false;
        uploadProgresses.clear();
        uploadImageAdapter.notifyDataSetChanged();
        // 取消所有上传任务
        OkGo.getInstance().cancelTag(this);
        // 允许重载表情组
        expressionsLoaded = false;
        // 重置提交状态
        submitting = false;
        // 允许拖拽
        dragCallback.setLocked(false);
        // 保存评论草稿
        saveDraft();
    }

    /**
     * Drafts exist only for top-level comments; with no arguments or a nonzero replyId nothing is
     * written. The text is saved as sanitized HTML and the paths are joined with "||", so
     * ["/a.png", "/b.png"] is stored as "/a.png||/b.png" and an empty list as "".
     */
    private void saveDraft() {
        // 如果是回复
        if (getArguments() == null || getArguments().getInt("replyId", 0) != 0) return;
        // 保存评论内容
        cacheEditor.putString("content", FormatUtils.sanitizeHtml(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.toHtml(contentEditText.getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
                : Html.toHtml(contentEditText.getText())));
        // 保存图片
        String[] imagePathArray = new String[imagePaths.size()];
        for (int i = 0; i < imagePaths.size(); i++) {
            imagePathArray[i] = imagePaths.get(i);
        }
        // commit writes synchronously, so the draft is on disk before this method returns.
        cacheEditor.putString("imagesPath", org.apache.commons.lang3.StringUtils.join(imagePathArray, "||"));
        // 提交缓存
        cacheEditor.commit();
    }

    /**
     * Restores from the same single preference slot that saveDraft writes; the keys carry no item
     * id, so one draft is shared by every item's top-level editor.
     */
    private void restoreDraft() {
        // 如果是回复
        if (getArguments() == null || getArguments().getInt("replyId", 0) != 0) return;
        // 恢复评论内容
        contentEditText.setText(HtmlImageInserter.buildImageSpan(contentEditText, cachePrefs.getString("content", "")));
        // 恢复图片文件路径
        imagePaths.clear();
        String imagesPathString = cachePrefs.getString("imagesPath", "");
        // Commons-lang split treats each listed character as a separator and merges adjacent ones,
        // so "||" splits the same as "|" and an empty string yields no paths.
        String[] imagesPath = org.apache.commons.lang3.StringUtils.split(imagesPathString, "||");
        ArrayList<String> existPath = new ArrayList<>();
        for (String path : imagesPath) {
            File file = new File(path);
            // Files that were deleted or that now name a directory since the draft was saved are
            // dropped, so only the survivors are restored.
            if (!file.exists() || file.isDirectory()) {
                continue;
            }
            existPath.add(path);
        }
        imagePaths.addAll(existPath);
        uploadImageAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    class UploadImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        AppCompatImageView removeButton;
        RelativeLayout infoContainer;
        TextView infoText;

        public UploadImageViewHolder(View itemView) {
            super(itemView);
            // 设置图片容器
            imageView = itemView.findViewById(R.id.image);
            removeButton = itemView.findViewById(R.id.removeBtn);
            infoContainer = itemView.findViewById(R.id.info_container);
            infoText = itemView.findViewById(R.id.info_text);
        }

        /**
         * The overlay and the remove button never show together, and the remove button also stays
         * hidden during uploads; hiding the overlay clears its text.
         */
        private void setInfoVisible(boolean isVisible) {
            infoContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            infoText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            removeButton.setVisibility(isVisible || uploading ? View.GONE : View.VISIBLE);
            if (!isVisible) infoText.setText("");
        }

        /**
         * Reads the shared upload state by adapter position, so rows must be rebound
         * (notifyItemChanged) whenever uploadProgresses changes.
         */
        public void bindImage(final String imagePath) {
            // 上传进度
            if (uploading) {
                // A progress entry exists only for images the run has reached; at 1 the overlay
                // hides, otherwise it shows the truncated percent, so 0.426 shows "42%".
                if (uploadProgresses.size() > getAdapterPosition()) {
                    float p = uploadProgresses.get(getAdapterPosition());
                    if (p == 1) {
                        setInfoVisible(false);
                    } else {
                        setInfoVisible(true);
                        infoText.setText(String.valueOf((int) (p * 100)) + "%");
                    }
                } else {
                    // An image the run has not reached yet keeps its overlay up with no percentage
                    // written.
                    setInfoVisible(true);
                }
            }
            // 加载图片
            createHelper().load(imagePath).override(dp2px(120), dp2px(120)).into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
                    // Height is fixed at 120dp and width follows the aspect ratio with a 30dp
                    // floor: an 800x400 image gives a ratio of 2 and a width of 240dp, while a
                    // 100x1000 image would give 12dp and is raised to 30dp.
                    double wf = (double) drawable.getIntrinsicWidth() / (double) drawable.getIntrinsicHeight();
                    int width = (int) (dp2px(120) * wf);
                    layoutParams.width = width < dp2px(30) ? dp2px(30) : width;
                    layoutParams.height = dp2px(120);
                    imageView.setImageDrawable(drawable);
                }
            });
            // 按钮状态
            if (!uploading && !submitting) removeButton.setVisibility(View.VISIBLE);
            // 绑定按钮事件
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal is refused during an upload, when indexes must stay aligned with
                    // uploadProgresses.
                    if (uploading) return;
                    uploadImageAdapter.getItems().remove(getAdapterPosition());
                    uploadImageAdapter.notifyItemRemoved(getAdapterPosition());
                }
            });
            // 点击放大
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The gallery gets a copy of the paths, opened at the tapped position.
                    ImageGalleryActivity.launch(getContext(), new ArrayList<>(imagePaths), getAdapterPosition());
                }
            });
        }
    }

    /**
     * Rows are bound from the adapter's items list, which is built from the imagePaths list.
     */
    class UploadImageAdapter extends BaseUploadAdapter<UploadImageViewHolder, String> {
        UploadImageAdapter(List<String> imagePaths) {
            super(imagePaths);
        }

        @Override
        public UploadImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new UploadImageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_wait_upload_image, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(UploadImageViewHolder holder, int i) {
            holder.bindImage(items.get(i));
        }
    }

    /**
     * Swaps between the editor and the expression grid, since the two panels share the sheet; the
     * swap is refused during a send.
     */
    private void showExpressionPanel(boolean show) {
        // 提交时不允许
        if (submitting) return;
        // 切换面板
        editorPanel.setVisibility(show ? View.GONE : View.VISIBLE);
        expressionPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * In debug mode an error dialog is returned and none of the fields are set, so onCancel checks
     * the same flag before touching them.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 非正式版本提示错误
        if (BasicApplication.debugMode) {
            return createErrorDialog();
        }
        // Read before anything else because the anonymous switch and the image button depend on
        // it.
        showAnonymousOption = getArguments().getBoolean("bought") && getArguments().getInt("replyId") == 0;
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Private preferences holding the draft; the editor is kept for later saves.
        cachePrefs = getContext().getSharedPreferences("commentEditorCache", Context.MODE_PRIVATE);
        cacheEditor = cachePrefs.edit();
        // 加载布局
        @SuppressLint("InflateParams") View contentView = View.inflate(getContext(), R.layout.fragment_item_comment_editor, null);
        // 注册键盘事件
        new KeyboardHelper(getActivity(), contentView);
        // 容器
        editorPanel = contentView.findViewById(R.id.editor_panel);
        expressionPanel = contentView.findViewById(R.id.expression_panel);
        // 标题
        titleView = contentView.findViewById(R.id.title);
        // 设置标题
        titleView.setText(getArguments().getString("title", ""));
        // 上传图片
        addImageButton = contentView.findViewById(R.id.add_image);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddImageClick();
            }
        });
        // 添加表情
        addExpressionButton = contentView.findViewById(R.id.add_expression);
        addExpressionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel opens only once expression groups are cached; otherwise a toast
                // explains they are not ready.
                if (ExpressionCache.expressionGroups.size() > 0) {
                    showExpressionPanel(true);
                } else {
                    showLongToast(getString(R.string.expression_not_ready));
                }
            }
        });
        // 编辑框
        contentEditText = contentView.findViewById(R.id.content);
        // Only a positive replyId prefills; the text is set after a 200 ms delay and the cursor is
        // placed at its end.
        if (getArguments().getInt("replyId", -1) > 0) {
            contentEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentEditText.setText(getArguments().getString("content", ""));
                    // 将光标移动到末尾
                    Selection.setSelection(contentEditText.getText(), contentEditText.getText().length());
                    contentEditText.invalidate();
                }
            }, 200);
        }
        // 社区规则
        ruleLinkView = contentView.findViewById(R.id.rule_link);
        ruleLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the community rules page from the server base URL.
                WebViewActivity.start(getContext(), BasicApplication.serverUrl + "Embed/viewRule?name=ruleLink");
            }
        });
        // 取消按钮
        cancelButton = contentView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resetState saves the draft before dismiss, so cancelling keeps the user's text.
                resetState();
                dismiss();
            }
        });
        // 提交按钮
        submitButton = contentView.findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // 是否匿名
        anonymousSwitch = contentView.findViewById(R.id.anonymous_switch);
        if (showAnonymousOption) {
            // The add-image button is revealed only here, so images can be attached only to
            // top-level comments by buyers.
            anonymousSwitch.setVisibility(View.VISIBLE);
            // 显示图片上传按钮
            addImageButton.setVisibility(View.VISIBLE);
        }
        // 上传图片列表
        uploadImageRecyclerView = contentView.findViewById(R.id.upload_image_container);
        uploadImageAdapter = new UploadImageAdapter(imagePaths);
        uploadImageRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        uploadImageRecyclerView.setAdapter(uploadImageAdapter);
        dragCallback = new ItemTouchCallback(uploadImageAdapter, true, false, true);
        // Saving on each move or removal keeps the stored path order matching the strip.
        dragCallback.setOnItemMoveListener(new ItemTouchCallback.OnItemMoveListener() {
            @Override
            public void onItemRemoved(int index) {
                saveDraft();
            }

            @Override
            public void onItemMove(int fromIndex, int toIndex) {
                saveDraft();
            }
        });
        // The touch helper uses dragCallback, which uploadNextImage locks during uploads.
        itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(uploadImageRecyclerView);
        ((SimpleItemAnimator) uploadImageRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // 表情面板
        expressionTabLayout = contentView.findViewById(R.id.expression_tab_layout);
        expressionRecyclerView = contentView.findViewById(R.id.expression_recycler_view);
        // 表情取消按钮
        expressionCancelView = contentView.findViewById(R.id.expression_cancel);
        expressionCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expressionPanel.getVisibility() == View.VISIBLE) {
                    showExpressionPanel(false);
                }
            }
        });
        dialog.setContentView(contentView);
        // After setContentView the content's parent is the sheet container; expandSheet uses this
        // behavior.
        bottomSheetBehavior = BottomSheetBehavior.from((View) contentView.getParent());
        // 禁止拖动关闭
        try {
            // Reads the dialog's private behavior field by reflection; any drag is forced back to
            // expanded, so the sheet cannot be swiped shut. If the field cannot be read, the stack
            // trace is printed and default dragging remains.
            Field mBehaviorField = dialog.getClass().getDeclaredField("behavior");
            mBehaviorField.setAccessible(true);
            final BottomSheetBehavior behavior = (BottomSheetBehavior) mBehaviorField.get(dialog);
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        // 监听编辑框光标移动
        contentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Saved on focus loss because opening the expression panel hides the editor
                    // and moves focus away.
                    selectionPosition = contentEditText.getSelectionEnd();
                }
            }
        });
        // Posted so that it runs after the view is attached: the draft is restored first, then
        // expression groups are requested.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                // 读取缓存
                restoreDraft();
                // 加载表情组
                loadExpressionGroups();
            }
        });
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK is handled. Duplicates are skipped by original path;
        // a crop path replaces the original, a compressed path replaces that, and GIFs always keep
        // the original path.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // 图片选择结果回调
            List<LocalMedia> images = PictureSelector.obtainMultipleResult(data);
            // 例如 LocalMedia 里面返回三种path
            // 1.media.getPath(); 为原图path
            // 2.media.getCutPath();为裁剪后path，需判断media.isCut();是否为true
            // 3.media.getCompressPath();为压缩后path，需判断media.isCompressed();是否为true
            // 如果裁剪并压缩了，以取压缩路径为准
            for (int i = 0; i < images.size(); i++) {
                // 原始路径
                String fileRealPath = images.get(i).getPath();
                // 图片已添加，则不重复添加
                if (imagePaths.contains(fileRealPath)) continue;
                // 裁剪路径
                if (images.get(i).isCut()) fileRealPath = images.get(i).getCutPath();
                // 压缩路径
                if (images.get(i).isCompressed()) fileRealPath = images.get(i).getCompressPath();
                // 如果选择的是GIF图片，则使用原始路径
                if (images.get(i).getPictureType().equals("image/gif")) fileRealPath = images.get(i).getPath();
                // 添加路径
                uploadImageAdapter.addItem(fileRealPath);
                // Each added image scrolls the strip to its new last item.
                uploadImageRecyclerView.scrollToPosition(uploadImageAdapter.getItemCount() - 1);
            }
            // The draft is saved once for the whole batch.
            if (images.size() > 0) saveDraft();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the file as the multipart "image" field for this item, tagged with the fragment so
     * resetState can cancel it.
     */
    private void uploadImage(String imagePath) {
        // 上传到API
        RequestItem requestModel = new RequestItem();
        requestModel.itemId = getArguments().getString("itemId");
        buildRequest(APIPath.ITEM_COMMENT_UPLOAD_IMAGE).params(
                "image", new File(imagePath)
        ).tag(this).execute(new ZdsStringCallback<RequestItem>(requestModel) {
            @Override
            public void onSuccess(Response<String> response) {
                // A rejected or failed upload just records no id; onFinish still continues the
                // chain, so the comment is later sent without that image.
                if (!handleResponse(response.body())) return;
                UploadModel uploadModel = gson.fromJson(response.body(), UploadModel.class);
                if (uploadModel == null) {
                    // 空数据
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }
                // 上传失败
                if (!uploadModel.isSuccess()) return;
                // 加入图片列表
                uploadedImageIds.add(String.valueOf(uploadModel.getData().imageId));
                uploadImageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFinish() {
                // If the fragment has left its activity, the chain stops here and no comment is
                // sent.
                if (!isAdded() || isDetached()) return;
                // 通知上传完成
                if (uploadProgresses.size() == currentUploadIndex) {
                    uploadProgresses.add((float) 1);
                    uploadImageAdapter.notifyItemChanged(currentUploadIndex);
                }
                // 下一个上传
                uploadNextImage();
            }

            @Override
            public void uploadProgress(Progress progress) {
                super.uploadProgress(progress);
                // 更新上传进度
                if (uploadProgresses.size() == currentUploadIndex) {
                    uploadProgresses.add(progress.fraction);
                } else {
                    uploadProgresses.set(currentUploadIndex, progress.fraction);
                }
                uploadImageAdapter.notifyItemChanged(currentUploadIndex);
                // The title counts from 1: the first of three images at 0.5 shows 1, 3 and 50, and
                // at exactly 1 the "handling" text shows while the server processes the file.
                if (progress.fraction == 1) {
                    titleView.setText(String.format(
                            getString(R.string.uploading_image_progress_handling),
                            currentUploadIndex + 1,
                            imagePaths.size()
                    ));
                } else {
                    titleView.setText(String.format(
                            getString(R.string.uploading_image_progress),
                            currentUploadIndex + 1,
                            imagePaths.size(),
                            (int) (progress.fraction * 100)
                    ));
                }
            }
        });
    }

    /**
     * Called back only after a successful send, just before the dialog closes.
     */
    public void setListener(ReplySentListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onExpressionGroupsLoaded() {
        // Does nothing if no groups are cached or the tabs were already built, so repeated calls
        // do not add duplicate tabs.
        if (ExpressionCache.expressionGroups.size() == 0
                || expressionsLoaded
                ) return;
        for (int i = 0; i < ExpressionCache.expressionGroups.size(); i++) {
            // Each tab's tag is its group index, which the listener casts back to pick that group.
            expressionTabLayout.addTab(
                    expressionTabLayout.newTab().setText(ExpressionCache.expressionGroups.get(i).name).setTag(i)
            );
        }
        expressionTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                expressionAdapter.setItems(ExpressionCache.expressionGroups.get((int) tab.getTag()).exp);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Five columns, matching the width/5 sizing in ExpressionViewHolder.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL);
        expressionRecyclerView.setLayoutManager(layoutManager);
        expressionRecyclerView.setAdapter(expressionAdapter);
        // The first group is shown before any tab is selected.
        expressionAdapter.setItems(ExpressionCache.expressionGroups.get(0).exp);
        expressionsLoaded = true;
    }

    /**
     * Works only after onCreateDialog has run outside debug mode, which sets bottomSheetBehavior.
     */
    public void expandSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // In debug mode the views and adapters were never set up, so resetting would fail.
        if (BasicApplication.debugMode) return;
        resetState();
    }

    /**
     * One expression cell; tapping it inserts the expression image into the edit box.
     */
    class ExpressionViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView imageView;

        ExpressionViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            // Five square cells fill the width: at 1080px wide with 10dp equal to 30px, (1080 -
            // 30) / 5 - 30 gives 180px per side.
            int size = (BasicApplication.displayMetrics.widthPixels - dp2px(10)) / 5 - dp2px(10);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        }

        public void bind(final ExpressionModel expression) {
            // Thumbnail from the server by expression id; the inserted markup uses the relative
            // path so it resolves against the server.
            String imageUrl = BasicApplication.serverUrl + "API//Content/exp?id=" + expression.id;
            createHelper().load(imageUrl).fitCenter().into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The draft is saved before the insert, so it holds the text as it was before
                    // this expression.
                    saveDraft();
                    HtmlImageInserter.insertImageAt(
                            selectionPosition,
                            contentEditText,
                            "/Content/exp?id=" + expression.id
                    );
                    // Inserted at the cursor captured on focus loss, then the editor panel
                    // returns.
                    showExpressionPanel(false);
                }
            });
        }
    }

    /**
     * Shows the current expression group; setItems keeps the given list reference and refreshes
     * the whole grid.
     */
    private class ExpressionAdapter extends RecyclerView.Adapter<ExpressionViewHolder> {
        ArrayList<ExpressionModel> items = new ArrayList<>();

        @Override
        public ExpressionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ExpressionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.expression_container, parent, false));
        }

        @Override
        public void onBindViewHolder(ReplyEditorFragment.ExpressionViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setItems(ArrayList<ExpressionModel> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Lets the host react to a successful send.
     */
    public interface ReplySentListener {
        void onReplySent();
    }
}
