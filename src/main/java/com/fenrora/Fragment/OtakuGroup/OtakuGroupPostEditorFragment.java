/*
 * Runs a screen for writing a post to one chosen group: a title, rich content with inline
 * expression images, and a horizontal strip of picked pictures. The title, content HTML and
 * picture paths are kept as a draft in the postEditorCache preferences. The draft is written on
 * group selection, picture picks, strip drag or swipe, submit and destroy, and read back once the
 * view is posted. Submitting validates the form, locks the inputs and picture dragging, then
 * uploads the pictures one at a time through uploadNextImage and uploadImage, each finished upload
 * starting the next. Once the chain runs past the last picture, submitPost appends an image tag
 * per returned id to the content and sends the post, and its finish handler unlocks the editor.
 */
package com.fenrora.Fragment.OtakuGroup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import com.fenrora.API.RequestOtakuGroupNewPostModel;
import com.fenrora.API.UploadModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.OtakuGroupModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.Fragment.dialog.ExpressionSelectDialog;
import com.fenrora.ImageGalleryActivity;
import com.fenrora.LoginActivity;
import com.fenrora.OtakuGroupViewGroupActivity;
import com.fenrora.R;
import com.fenrora.View.BaseUploadAdapter;
import com.fenrora.View.ItemTouchCallback;
import com.fenrora.WebViewActivity;
import com.fenrora.a.ExpressionCache;
import com.fenrora.b.FormatUtils;
import com.fenrora.b.HtmlImageInserter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The view holders read submitting and uploading when they bind, so a change to those flags only
 * shows on screen after the strip is notified.
 */
public class OtakuGroupPostEditorFragment extends BaseFragment {

    private ConstraintLayout editorPanel;
    private TextInputEditText titleInput;
    private RelativeLayout actionPanel;
    private AppCompatImageView addImageButton;
    private AppCompatImageView addExpressionButton;
    private RelativeLayout submitButton;
    private TextView infoText;
    private TextView ruleLinkView;
    private TextInputEditText contentInput;
    private RecyclerView uploadImageContainer;
    /**
     * Local files of the picked pictures, in strip order; this order is the upload order and so
     * the order of the image tags appended to the post.
     */
    private List<String> imagePaths = new ArrayList<>();
    /**
     * Server ids of the pictures uploaded in the current chain, one per successful upload. A
     * failed upload adds nothing, so the list can be shorter than imagePaths. Cleared when a chain
     * starts.
     */
    private ArrayList<String> uploadedImageIds = new ArrayList<>();
    /**
     * Upload fraction from 0 to 1 per strip position, grown by appending when an index first
     * reports; bindImage reads it to draw the percent overlay.
     */
    private ArrayList<Float> uploadProgress = new ArrayList<>();
    private UploadImageAdapter uploadAdapter;
    private ItemTouchHelper itemTouchHelper;
    private ItemTouchCallback touchCallback;
    private ExpressionSelectDialog expressionPanel;
    private SharedPreferences cachePrefs;
    private SharedPreferences.Editor cacheEditor;
    private TextView groupSelectTitle;
    private TableLayout groupContainer;
    private ArrayList<View> groupViews = new ArrayList<>();
    /**
     * 0 means no group is chosen, and submit refuses to send until a group card is tapped.
     */
    private int selectedGroupId = 0;
    private String selectedGroupName = "";
    /**
     * True from a passed submit check until the post request finishes; while set, picking pictures
     * and opening the expression panel do nothing.
     */
    private boolean submitting = false;
    /**
     * True only while pictures are uploading; holders hide the remove button and show progress
     * while it is set.
     */
    private boolean uploading = false;
    private EditorListener editorListener;
    /**
     * -1 means no upload chain is running; uploadNextImage starts the chain from here and
     * the post's answer puts it back.
     */
    private int uploadIndex = -1;

    /**
     * Rebuilds the group grid two cards per row and records each card in groupViews so a tap can
     * clear the other cards' check marks. For 5 groups, rowCount is ceil(5 / 2.0) = 3, and the
     * last row holds the group at index 4 plus a placeholder for index 5.
     */
    private void populateGroups(ArrayList<OtakuGroupModel> groups) {
        this.groupContainer.removeAllViews();
        int rowCount = (int) Math.ceil(groups.size() / (double) 2);
        for (int row = 0; row < rowCount; row++) {
            TableRow tableRow = new TableRow(getContext());
            tableRow.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            for (int column = 0; column < 2; column++) {
                int currentIndex = row * 2 + column;
                // Past the end of the list the row gets a 1dp filler view, so the odd last row
                // still has two cells.
                if (currentIndex >= groups.size()) {
                    //空占位
                    View view = new View(getContext());
                    view.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dpToPx(1.0F)
                    ));
                    tableRow.addView(view);
                    continue;
                }
                OtakuGroupModel model = groups.get(currentIndex);
                View groupItemView = inflater.inflate(R.layout.card_otaku_group_select_item, null);
                ImageView image = (ImageView) groupItemView.findViewById(R.id.image);
                TextView text = (TextView) groupItemView.findViewById(R.id.text);
                // Loads the group image circle-cropped at a sixth of the screen width,
                // cross-fading in.
                getImageManager().load(
                        buildImageUrlForId(model.image)
                ).override(
                        BasicApplication.displayMetrics.widthPixels / 6
                ).circleCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(
                        BasicApplication.crossFadeDuration
                )).into(image);
                text.setText(model.name);
                groupItemView.setTag(model);
                groupItemView.setClickable(true);
                groupItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves the draft first, then moves the single check mark to the tapped
                        // card and takes the group id and name from the model stored in the card's
                        // tag.
                        saveDraft();
                        for (int i = 0; i < groupViews.size(); i++) {
                            groupViews.get(i).findViewById(R.id.check).setVisibility(View.GONE);
                        }
                        v.findViewById(R.id.check).setVisibility(View.VISIBLE);
                        OtakuGroupModel model = (OtakuGroupModel) v.getTag();
                        selectedGroupId = model.id;
                        selectedGroupName = model.name;
                        groupSelectTitle.setText(String.format(
                                getString(R.string.post_will_post_to_group),
                                selectedGroupName
                        ));
                    }
                });
                groupViews.add(groupItemView);
                tableRow.addView(groupItemView);
            }
            groupContainer.addView(tableRow);
        }
    }

    /**
     * Fetches the groups and fills the grid. An empty or unsuccessful answer turns the title into
     * a retry button, and a null parse result only shows a toast.
     */
    private void loadGroups() {
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_GROUP, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.OTAKU_GROUP_GET_GROUP)) {
            @Override
            public void onSuccess(Response<String> response) {
                // checkApiResponse gates the parse; when it rejects the body, nothing here
                // changes.
                if (!checkApiResponse(response.body())) {
                    return;
                }
                com.fenrora.API.OtakuGroupModel model = gson.fromJson(response.body(), com.fenrora.API.OtakuGroupModel.class);
                if (model != null) {
                    if (model.isSuccess() && model.getData().collection.size() > 0) {
                        groupSelectTitle.setOnClickListener(null);
                        groupSelectTitle.setText(R.string.select_witch_otaku_group_to_submit);
                        populateGroups(model.getData().collection);
                    } else {
                        groupSelectTitle.setText(R.string.otaku_group_refresh_failed_with_retry);
                        groupSelectTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener removes itself before reloading, so repeated taps
                                // during the request start no second load.
                                groupSelectTitle.setOnClickListener(null);
                                loadGroups();
                            }
                        });
                    }
                } else {
                    showLongToast(getString(R.string.api_null_data));
                }
            }
        });
    }

    private void selectImage() {
        // Ignored while a submit is running, since the picture list is being uploaded by index.
        if (submitting) return;
        this.openGallery();
    }

    /**
     * 打开相册
     */
    private void openGallery() {
        // Multi-select from images, with camera, free crop and compression, and GIFs allowed;
        // results come back to onActivityResult under request code 1.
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
     * Checks run in order and the first failing one stops. A running submit or saveMode returns
     * silently, a logged-out user is sent to login, then a missing group, an empty title and empty
     * content are reported. Only when all checks pass are the inputs locked, the draft saved and
     * the upload chain started, which ends in submitPost.
     */
    private void submit() {
        if (submitting || BasicApplication.saveMode) return;
        if (!BasicApplication.isLoggedIn()) {
            if (getContext() != null) {
                LoginActivity.start(getContext());
            }
            return;
        }
        if (selectedGroupId == 0) {
            showLongToast(getString(R.string.please_select_otaku_group_to_submit));
            return;
        }
        if (!(titleInput.getText().toString().length() > 0)) {
            titleInput.setError(getString(R.string.error_field_required));
            titleInput.requestFocus();
            return;
        }
        if (!(contentInput.getText().toString().length() > 0)) {
            contentInput.setError(getString(R.string.error_field_required));
            contentInput.requestFocus();
            return;
        }
        showShortToast(getString(R.string.submit_please_wait));
        // Disabling also cancels requests tagged with this fragment; this happens before the
        // uploads, which are tagged the same way, are started.
        setInputsEnabled(false);
        submitting = true;
        saveDraft();
        uploadNextImage();
    }

    private void submitPost() {
        RequestOtakuGroupNewPostModel model = new RequestOtakuGroupNewPostModel();
        model.groupId = selectedGroupId;
        model.title = titleInput.getText().toString();
        // On API 24 and above the toHtml overload taking an option is used. Either way the HTML
        // passes through FormatUtils.sanitizeHtml, the same conversion saveDraft stores.
        model.content = FormatUtils.sanitizeHtml(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? (
                        Html.toHtml(contentInput.getText(), Html.FROM_HTML_MODE_LEGACY)
                ) : (
                        Html.toHtml(contentInput.getText())
                )
        );

        // Appends one img tag per uploaded id after the text, in upload order; for example ids 12
        // and 34 give two tags with flag=12 and flag=34.
        if (this.uploadedImageIds.size() > 0) {
            StringBuilder imgHTML = new StringBuilder();
            for (String id : this.uploadedImageIds) {
                imgHTML.append("<img src=\"/Content/image?flag=").append(id).append("\" >");
            }
            model.content += imgHTML.toString();
        }

        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_SUBMIT_NEW_POST, new ZdsStringCallback<RequestOtakuGroupNewPostModel>(model) {

            @Override
            public void onFinish() {
                // Nothing is touched once the fragment is no longer added, since its views and
                // context may be gone.
                if (!OtakuGroupPostEditorFragment.this.isAdded()) return;
                if (OtakuGroupPostEditorFragment.this.isDetached()) return;
                // Runs after success and failure alike, so the inputs, the next submit's uploads and
                // dragging always come back.
                submitting = false;
                setInputsEnabled(true);
                uploadIndex = -1;
                touchCallback.setLocked(false);

                // After a failure the picked copies stay: the next submit uploads them again.
                if (imagePaths.isEmpty() && OtakuGroupPostEditorFragment.this.getContext() != null) {
                    PictureFileUtils.deleteCacheDirFile(OtakuGroupPostEditorFragment.this.getContext());
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                // On success the group's page opens, the editor and draft are cleared and the
                // listener is told. On a rejection, code 1 marks the title and code 2 the content
                // with the server message; other codes mark neither field.
                if (!checkApiResponse(response.body())) return;
                NoneDataReceiveModel model = gson.fromJson(response.body(), NoneDataReceiveModel.class);
                if (model != null) {
                    if (model.isSuccess()) {
                        OtakuGroupViewGroupActivity.start(OtakuGroupPostEditorFragment.this.getContext(), selectedGroupId, selectedGroupName);
                        resetEditor();
                        if (editorListener != null) {
                            editorListener.onEditorChanged();
                        }
                    } else {
                        if (model.getCode() == 1) {
                            titleInput.setError(model.getMessage());
                            titleInput.requestFocus();
                        } else if (model.getCode() == 2) {
                            contentInput.setError(model.getMessage());
                            contentInput.requestFocus();
                        }
                        uploadAdapter.notifyDataSetChanged();
                    }
                } else {
                    showLongToast(getString(R.string.api_null_data));
                }
            }
        });
    }

    /**
     * Clears everything after an accepted post: temp files, the upload state, both inputs and the
     * stored title and content. The imagesPath key is not written here; the next saveDraft
     * overwrites it.
     */
    private void resetEditor() {
        this.deleteTempImages();
        uploadIndex = -1;
        this.uploadedImageIds.clear();
        this.imagePaths.clear();
        this.uploadProgress.clear();
        this.uploadAdapter.notifyDataSetChanged();
        titleInput.setText("");
        contentInput.setText("");
        this.cacheEditor.putString("title", "");
        this.cacheEditor.putString("content", "");
        this.cacheEditor.commit();
    }

    /**
     * Deletes the picker's cache folder, then every picked file whose path contains the app's
     * package name; other paths are left on disk.
     */
    private void deleteTempImages() {
        if (getContext() != null) {
            PictureFileUtils.deleteCacheDirFile(getContext());
        }
        for (String s : imagePaths) {
            if (s.contains(getContext().getPackageName())) {
                File file = new File(s);
                file.delete();
            }
        }
    }

    /**
     * Drives the sequential upload: each call moves uploadIndex one step and uploads that picture,
     * and uploadImage's onFinish calls back here. With two pictures the index goes -1, 0, 1, 2,
     * and at 2 the chain ends and submitPost runs. With no pictures, the first call reaches 0 and
     * posts at once.
     */
    private void uploadNextImage() {
        // Only the first call of a chain clears old ids, locks dragging so the order cannot change
        // mid-upload, and sets uploading.
        if (uploadIndex < 0) {
            uploadedImageIds.clear();
            touchCallback.setLocked(true);
            uploading = true;
        }
        uploadIndex++;
        if (uploadIndex >= imagePaths.size()) {
            uploading = false;
            submitPost();
            return;
        }
        uploadAdapter.notifyDataSetChanged();
        uploadImage(imagePaths.get(uploadIndex));
        // Scrolls the strip so the picture now uploading is in view.
        uploadImageContainer.smoothScrollToPosition(uploadIndex);
    }

    /**
     * Refills the title, content and picture list from the draft, turning the stored content back
     * into text with image spans. Paths were joined with ||, and this split treats each | as a
     * separator and drops empty pieces, so a||b gives a and b, and an empty value gives no paths.
     * Paths whose file is gone or is a directory are dropped.
     */
    private void restoreDraft() {
        contentInput.setText(
                HtmlImageInserter.buildImageSpan(
                        contentInput,
                        cachePrefs.getString("content", "")
                )
        );
        titleInput.setText(cachePrefs.getString("title", ""));
        imagePaths.clear();
        String[] cacheImagePaths = org.apache.commons.lang3.StringUtils.split(
                cachePrefs.getString("imagesPath", ""),
                "||"
        );
        ArrayList<String> validImagePaths = new ArrayList<>();
        for (String path : cacheImagePaths) {
            File file = new File(path);
            if (file.exists() && !file.isDirectory()) {
                validImagePaths.add(path);
            }
        }
        imagePaths.addAll(validImagePaths);
        uploadAdapter.notifyDataSetChanged();
    }

    /**
     * Turns the inputs on or off together; disabling first cancels OkGo requests tagged with this
     * fragment.
     */
    private void setInputsEnabled(boolean isEnabled) {
        if (!isEnabled) {
            OkGo.getInstance().cancelTag(this);
        }
        titleInput.setEnabled(isEnabled);
        contentInput.setEnabled(isEnabled);
        addExpressionButton.setClickable(isEnabled);
        addImageButton.setClickable(isEnabled);
        submitButton.setClickable(isEnabled);
    }

    /**
     * Uploads one file as the image parameter, tagged with this fragment. When the parsed answer
     * succeeds, the returned id is added. onFinish runs whatever the outcome and moves the chain
     * on, so a failed picture is left out instead of stopping the post.
     */
    private void uploadImage(String path) {
        this.createRequest(APIPath.OTAKU_GROUP_UPLOAD_IMAGE)
                .params("image", new File(path))
                .tag(this)
                .execute(new ZdsStringCallback<RequestNoneDataModel>(
                        new RequestNoneDataModel(APIPath.OTAKU_GROUP_UPLOAD_IMAGE)
                ) {
                    @Override
                    public void onFinish() {
                        if (!OtakuGroupPostEditorFragment.this.isAdded()) return;
                        if (OtakuGroupPostEditorFragment.this.isDetached()) return;
                        // If no progress was ever reported for this picture, a 1 is appended so
                        // its holder shows it as done.
                        if (uploadProgress.size() == uploadIndex) {
                            uploadProgress.add(1f);
                            uploadAdapter.notifyItemChanged(uploadIndex);
                        }
                        uploadNextImage();
                    }

                    @Override
                    public void uploadProgress(Progress progress) {
                        super.uploadProgress(progress);
                        // The first report for an index appends and later ones overwrite; a
                        // fraction of 0.456 is later shown as 45%.
                        if (uploadProgress.size() == uploadIndex) {
                            uploadProgress.add(progress.fraction);
                        } else {
                            uploadProgress.set(uploadIndex, progress.fraction);
                        }
                        uploadAdapter.notifyItemChanged(uploadIndex);
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        if (!OtakuGroupPostEditorFragment.this.checkApiResponse(response.body())) return;
                        UploadModel model = gson.fromJson(response.body(), UploadModel.class);
                        if (model != null) {
                            // An unsuccessful answer adds no id, so that picture is left out of
                            // the post.
                            if (model.isSuccess()) {
                                uploadedImageIds.add(String.valueOf(model.getData().imageId));
                                uploadAdapter.notifyDataSetChanged();
                            }
                        } else {
                            OtakuGroupPostEditorFragment.this.showLongToast(OtakuGroupPostEditorFragment.this.getString(R.string.api_null_data));
                        }
                    }
                });
    }

    /**
     * A picked expression is inserted as an image at the content's selection, its source built
     * from /Content/exp?id= plus the id. Does nothing during a submit.
     */
    private void showExpressionPanel(boolean isFromExpression) {
        if (submitting) return;
        // The dialog is built once and reused; later calls only show or dismiss it.
        if (expressionPanel == null) {
            expressionPanel = ExpressionSelectDialog.newInstance();
            expressionPanel.setListener(new ExpressionSelectDialog.OnExpressionSelectedListener() {
                @Override
                public void onExpressionSelected(int expId) {
                    HtmlImageInserter.insertImageAtSelection(
                            contentInput,
                            "/Content/exp?id=" + expId
                    );
                }
            });
        }
        // Toggles: shows the dialog when the first check is false, otherwise dismisses it.
        if (!expressionPanel.isAdded()) {
            expressionPanel.show(getChildFragmentManager(), "expressionPanel");
        } else {
            expressionPanel.dismiss();
        }
    }

    /**
     * Wires views and listeners, opens the draft preferences and sets the strip up as a horizontal
     * list with drag and swipe through ItemTouchCallback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        // One editor is kept for every draft write, and each write is committed synchronously.
        this.cachePrefs = getContext().getSharedPreferences("postEditorCache", Context.MODE_PRIVATE);
        this.cacheEditor = this.cachePrefs.edit();

        View root = inflater.inflate(R.layout.fragment_otaku_group_post_editor, container, false);

        editorPanel = root.findViewById(R.id.editor_panel);

        titleInput = root.findViewById(R.id.title);

        actionPanel = root.findViewById(R.id.action_panel);

        addImageButton = root.findViewById(R.id.add_image);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        addExpressionButton = root.findViewById(R.id.add_expression);
        addExpressionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel opens only once expression groups are cached; before that, a toast
                // says it is not ready.
                if (ExpressionCache.expressionGroups.size() > 0) {
                    showExpressionPanel(true);
                } else {
                    showLongToast(getString(R.string.expression_not_ready));
                }
            }
        });

        submitButton = root.findViewById(R.id.submit_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        infoText = root.findViewById(R.id.info);

        contentInput = root.findViewById(R.id.content);
        ruleLinkView = root.findViewById(R.id.rule_link);
        ruleLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the posting rules page, built from the server URL, in a web view.
                WebViewActivity.start(OtakuGroupPostEditorFragment.this.getContext(), BasicApplication.serverUrl + "Embed/viewRule?name=ruleLink");
            }
        });

        uploadImageContainer = root.findViewById(R.id.upload_image_container);
        uploadAdapter = new UploadImageAdapter(imagePaths);
        uploadImageContainer.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        uploadImageContainer.setAdapter(uploadAdapter);
        // Drag and swipe changes to the strip each save the draft, so the stored path order
        // follows the strip.
        touchCallback = new ItemTouchCallback(uploadAdapter, true, false, true);
        touchCallback.setOnItemMoveListener(new ItemTouchCallback.OnItemMoveListener() {
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                saveDraft();
            }

            @Override
            public void onItemRemoved(int position) {
                saveDraft();
            }
        });
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(uploadImageContainer);
        ((SimpleItemAnimator) uploadImageContainer.getItemAnimator()).setSupportsChangeAnimations(false);
        groupSelectTitle = root.findViewById(R.id.group_select_title);
        groupContainer = root.findViewById(R.id.group_container);
        // Deferred to the main thread queue, so it runs after onCreateView has returned the view.
        root.post(new Runnable() {
            @Override
            public void run() {
                restoreDraft();
                loadExpressionGroups();
                loadGroups();
            }
        });
        return root;
    }

    /**
     * Stores the content as sanitized HTML, the picture paths joined with || (pictures a and b
     * give a||b) and the title, then commits synchronously.
     */
    public void saveDraft() {
        this.cacheEditor.putString(
                "content",
                FormatUtils.sanitizeHtml(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? (
                                Html.toHtml(contentInput.getText(), Html.FROM_HTML_MODE_LEGACY)
                        ) : (
                                Html.toHtml(contentInput.getText())
                        )
                )
        );
        String[] imagePaths = new String[this.imagePaths.size()];
        for (int i = 0; i < this.imagePaths.size(); i++) {
            imagePaths[i] = this.imagePaths.get(i);
        }
        this.cacheEditor.putString("imagesPath", org.apache.commons.lang3.StringUtils.join(imagePaths, "||"));
        this.cacheEditor.putString("title", titleInput.getText().toString());
        this.cacheEditor.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 1 is handled. The picked paths are added to the
        // strip one by one, and the draft is saved if anything came back.
        if (resultCode == Activity.RESULT_OK) {
            // Request code 1 matches the forResult call in openGallery.
            if (requestCode == 1) {
                List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                for (int i = 0; i < selectList.size(); i++) {
                    String path;
                    String originalPath = selectList.get(i).getPath();
                    // A pick whose original path already appears in the list is skipped.
                    if (this.imagePaths.contains(originalPath)) continue;

                    // The cropped path replaces the original, a compressed path replaces both, and
                    // a GIF always uses its original path.
                    if (selectList.get(i).isCut()) {
                        path = selectList.get(i).getCutPath();
                    } else {
                        path = originalPath;
                    }
                    if (selectList.get(i).isCompressed()) {
                        path = selectList.get(i).getCompressPath();
                    }
                    if (selectList.get(i).getPictureType().equals("image/gif")) {
                        path = selectList.get(i).getPath();
                    }
                    uploadAdapter.addItem(path);
                    uploadImageContainer.scrollToPosition(uploadAdapter.getItemCount() - 1);
                }
                if (selectList.size() > 0) {
                    saveDraft();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adapter over the picked paths; BaseUploadAdapter's create and bind hooks are forwarded to
     * the holder type below.
     */
    class UploadImageAdapter extends BaseUploadAdapter {
        UploadImageAdapter(List<String> images) {
            super(images);
        }

        public UploadImageViewHolder createHolder(ViewGroup parent, int viewType) {
            return new UploadImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.card_wait_upload_image,
                    parent,
                    false
            ));
        }

        public void bindHolder(UploadImageViewHolder holder, int position) {
            holder.bindImage((String) items.get(position));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((UploadImageViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * Holder for one strip picture, with an overlay for upload progress and a remove button.
     */
    class UploadImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        AppCompatImageView removeButton;
        RelativeLayout infoContainer;
        TextView infoTextView;

        /**
         * Shows or hides the overlay. The remove button is shown only when the overlay is hidden
         * and no upload is running, and hiding clears the percent text.
         */
        private void setInfoVisible(boolean visible) {
            infoContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            infoTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
            removeButton.setVisibility(!visible && !uploading ? View.VISIBLE : View.GONE);
            if (!visible) {
                infoTextView.setText("");
            }
        }

        public UploadImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            removeButton = itemView.findViewById(R.id.removeBtn);
            infoContainer = itemView.findViewById(R.id.info_container);
            infoTextView = itemView.findViewById(R.id.info_text);
        }

        /**
         * During an upload, a position with progress 1 hides the overlay, one below 1 shows it
         * with the percent, and one with no entry yet shows it empty. The picture is then loaded
         * at a 120dp height with its width taken from the aspect ratio.
         */
        public void bindImage(String path) {
            if (uploading) {
                if (uploadProgress.size() > this.getAdapterPosition()) {
                    float progress = uploadProgress.get(this.getAdapterPosition());
                    if (progress == 1) {
                        this.setInfoVisible(false);
                    } else {
                        this.setInfoVisible(true);
                        this.infoTextView.setText(String.valueOf((int) (progress * 100)) + "%");
                    }
                } else {
                    this.setInfoVisible(true);
                }
            }

            OtakuGroupPostEditorFragment.this.getImageManagerFor(imageView).load(
                    path
            ).override(
                    dpToPx(120f), dpToPx(120f)
            ).into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                    // Width follows the aspect ratio at a 120dp height but never goes below 30dp:
                    // a 200 by 100 picture gets 240dp, and a 50 by 400 one would get 15dp and is
                    // raised to 30dp.
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
                    double factor = (resource.getIntrinsicWidth() / (double) resource.getIntrinsicHeight()
                    );
                    int targetWidth = (int) (dpToPx(120f) * factor);
                    if (targetWidth < dpToPx(30f)) {
                        targetWidth = dpToPx(30f);
                    }
                    lp.width = targetWidth;
                    lp.height = dpToPx(120f);

                    Rect rect = new Rect(0, 0, targetWidth, 120);
                    resource.setBounds(rect);
                    if (resource instanceof com.bumptech.glide.load.resource.gif.GifDrawable) {
                        com.bumptech.glide.load.resource.gif.GifDrawable gifDrawable = (com.bumptech.glide.load.resource.gif.GifDrawable) resource;
                        // The GIF's redraws and frame callbacks are routed to the image view
                        // before it starts, so the animation plays in this view.
                        gifDrawable.setCallback(new Drawable.Callback() {
                            @Override
                            public void invalidateDrawable(@NonNull Drawable who) {
                                imageView.invalidate();
                            }

                            @Override
                            public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
                                imageView.postDelayed(what, when);
                            }

                            @Override
                            public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
                                imageView.removeCallbacks(what);
                            }
                        });
                        gifDrawable.start();
                    }
                    imageView.setImageDrawable(resource);
                }
            });

            // Outside upload and submit the remove button is shown; otherwise its current
            // visibility is kept.
            if (!uploading && !submitting) {
                removeButton.setVisibility(View.VISIBLE);
            }

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal is refused while uploading, since the upload chain walks the list by
                    // index.
                    if (!uploading) {
                        uploadAdapter.getItems().remove(getAdapterPosition());
                        uploadAdapter.notifyItemRemoved(getAdapterPosition());
                    }
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The gallery gets its own copy of the path list, opened at this picture.
                    ImageGalleryActivity.launch(
                            OtakuGroupPostEditorFragment.this.getContext(),
                            new ArrayList<String>(imagePaths),
                            getAdapterPosition()
                    );
                }
            });
        }
    }

    public void setEditorListener(EditorListener editorListener) {
        this.editorListener = editorListener;
    }

    /**
     * Callback fired after a post is accepted and the editor reset.
     */
    public interface EditorListener {
        void onEditorChanged();
    }

    @Override
    public void onDestroy() {
        // Saves the draft on destroy, so unsent text and pictures come back next time.
        saveDraft();
        super.onDestroy();
    }
}
