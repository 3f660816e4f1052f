/*
 * Shows one item comment as a header card above a paged list of its child replies in a single
 * RecyclerView. onCreateView reads the comment id and item id from the arguments. It builds the
 * header with initHeader and wraps the reply adapter so that header and a loading footer surround
 * it. The header's posted callback runs loadComment, and its success binds the header and then
 * asks for the first page through loadReplies. Later pages load as the list nears its end, using
 * the id of the last reply received as the cursor. Menu actions and the like button work on
 * currentComment, while tapping a reply opens a reply editor whose send callback calls refresh.
 */
package com.fenrora.Fragment.Item;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.ItemCommentListModel;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.ItemCommentModel;
import com.fenrora.DataModel.UserModel;
import com.fenrora.DataModel.UserTitle;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.Fragment.dialog.CopyContentDialog;
import com.fenrora.ImageGalleryActivity;
import com.fenrora.ItemDetailActivity;
import com.fenrora.R;
import com.fenrora.UserHomeActivity;
import com.fenrora.View.LabelTextView;
import com.fenrora.View.ScrollLoadingView;
import com.fenrora.b.HtmlTextUtils;
import com.fenrora.b.ShareUrls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ItemCommentDetailFragment extends BaseFragment {
    private RecyclerView recyclerView;
    /**
     * A one-column vertical staggered grid; the scroll listener reads its last visible position to
     * decide when to fetch the next page.
     */
    private StaggeredGridLayoutManager layoutManager;
    private ChildReplyAdapter adapter;

    private ScrollLoadingView loadingView;
    /**
     * Blocks overlapping reply requests: loadReplies sets it before sending and the request's
     * onFinish clears it, so refresh and scroll-triggered loads are ignored while a page is in
     * flight.
     */
    private boolean loading = false;
    /**
     * Cleared when the reply list answers with code 1; refresh and enableLoadMore set it back so
     * the scroll listener may fetch again.
     */
    private boolean hasMore = true;
    /**
     * Cursor sent as the request index: 0 for the first page, then the id of the last reply
     * appended, not a count of rows.
     */
    private int nextIndex = 0;

    private ConstraintLayout headerView;
    private AppCompatImageView avatarView;
    private TextView usernameText;
    private LinearLayout labelLayout;
    private LabelTextView floorLabel;
    private LabelTextView levelLabel;
    private LabelTextView tradeLabel;
    private TextView timeText;
    private AppCompatTextView contentText;
    private LinearLayout imageLayout;
    private ConstraintLayout likeButton;
    private TextView likeText;
    private ImageView likeIcon;

    /**
     * Null until loadComment succeeds and bindHeader stores it, so every options-menu action does
     * nothing before the comment has loaded.
     */
    private ItemCommentModel currentComment;

    /**
     * Filled from the arguments in onCreateView, but both requests read the "id" argument again
     * directly instead of this field.
     */
    int commentId = 0;
    /**
     * Number of 50dp thumbnails per row in the header's image grid, computed in initHeader before
     * any comment is bound; 1 until then.
     */
    int columnCount = 1;
    /**
     * Screen width in pixels minus 30dp and the avatar dimension; used only to derive columnCount.
     */
    int contentWidth;
    /**
     * Passed to ReplyEditorFragment when a reply row is tapped; empty when the argument is absent,
     * and still null if the fragment has no arguments at all.
     */
    String itemId;

    /**
     * Full payload of the last successful comment request, exposed through getItemComment; null
     * until then.
     */
    private com.fenrora.API.ItemCommentModel.ItemComment itemComment;

    /**
     * The keys "id" and "itemId" written here are the ones onCreateView, loadComment and
     * loadReplies read back.
     */
    public static ItemCommentDetailFragment newInstance(int commentId, String itemId) {
        ItemCommentDetailFragment fragment = new ItemCommentDetailFragment();
        Bundle args = new Bundle();
        args.putInt("id", commentId);
        args.putString("itemId", itemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Three menu resources go into the same menu; the share, tip_offs and
        // view_item_reply_detail ids handled in onOptionsItemSelected come from them.
        inflater.inflate(R.menu.view_item_reply_detail, menu);
        inflater.inflate(R.menu.share_menu, menu);
        inflater.inflate(R.menu.tip_offs_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch checks currentComment first, and the method returns the superclass result
        // even for items it handled.
        switch (item.getItemId()) {
            case R.id.share:
                if (currentComment != null) {
                    shareText(ShareUrls.replyUrl(currentComment.id, getString(R.string.title_item_comment_child)));
                }
                break;
            case R.id.tip_offs:
                if (currentComment != null) {
                    // The top comment is reported with type 1, while child replies in
                    // ChildReplyHolder use type 2.
                    showTipOffDialog(1, currentComment.id);
                }
                break;
            case R.id.view_item_reply_detail:
                if (currentComment != null) {
                    ItemDetailActivity.startByItemId(getContext(), currentComment.itemid);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read here rather than in onCreate; a missing id gives 0 and a missing
        // itemId gives an empty string.
        if (getArguments() != null) {
            commentId = getArguments().getInt("id", 0);
            itemId = getArguments().getString("itemId", "");
        }

        // Stored in the base-class field because initHeader inflates the header through it, so
        // this must be assigned before initHeader runs.
        this.inflater = inflater;
        View contentView = inflater.inflate(R.layout.fragment_item_comment_detail, container, false);

        recyclerView = contentView.findViewById(R.id.recycler_view);
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChildReplyAdapter();
        com.b.a.a.HeaderViewAdapter wrapperAdapter = new com.b.a.a.HeaderViewAdapter(adapter);
        // initHeader creates headerView, so it must run before the header is added to the wrapper.
        initHeader();
        wrapperAdapter.addHeaderView(headerView);

        // Footer row of fixed height that shows loading, failure or no-more states for the reply
        // pages.
        loadingView = new ScrollLoadingView(getContext());
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));
        wrapperAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int itemCount = layoutManager.getItemCount();
                // With a single span the returned array has exactly one entry.
                int lastVisiblePosition = layoutManager.findLastVisibleItemPositions(null)[0];
                // Nothing is fetched while a page is in flight or after the server has said there
                // are no more.
                if (loading || !hasMore) {
                    return;
                }
                // Fetches once the last visible row is within four of the end: with 20 rows, a
                // last visible position of 15 returns early (20 > 19), while 16 calls loadReplies
                // (20 > 20 is false).
                if (itemCount > lastVisiblePosition + 4) {
                    return;
                }

                loadReplies();
            }
        });

        return contentView;
    }

    public com.fenrora.API.ItemCommentModel.ItemComment getItemComment() {
        return itemComment;
    }

    /**
     * Inflates the header card and adds three fixed labels to labelLayout in the order floor,
     * level, trade. It wires long-press copying on the content, works out the image-grid column
     * count and schedules the first comment request. All three labels share one margin params
     * object.
     */
    private void initHeader() {
        headerView = (ConstraintLayout) inflater.inflate(R.layout.card_item_comment_header, null);
        avatarView = (AppCompatImageView) headerView.findViewById(R.id.avatar);
        usernameText = (TextView) headerView.findViewById(R.id.username);
        labelLayout = (LinearLayout) headerView.findViewById(R.id.label_layout);

        LinearLayout.MarginLayoutParams labelLayoutParams = new LinearLayout.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.leftMargin = dpToPx(4);

        floorLabel = new LabelTextView(getContext());
        floorLabel.setLayoutParams(labelLayoutParams);
        floorLabel.setBackground(getResources().getDrawable(R.drawable.label_primary));
        floorLabel.setHeight(12);
        floorLabel.setTextColor(Color.WHITE);
        labelLayout.addView(floorLabel);

        levelLabel = new LabelTextView(getContext());
        levelLabel.setLayoutParams(labelLayoutParams);
        levelLabel.setBackground(getResources().getDrawable(R.drawable.label_level));
        levelLabel.setHeight(12);
        levelLabel.setTextColor(Color.WHITE);
        labelLayout.addView(levelLabel);

        tradeLabel = new LabelTextView(getContext());
        tradeLabel.setLayoutParams(labelLayoutParams);
        tradeLabel.setBackground(getResources().getDrawable(R.drawable.label_primary));
        tradeLabel.setHeight(12);
        tradeLabel.setTextColor(Color.WHITE);
        labelLayout.addView(tradeLabel);

        timeText = (TextView) headerView.findViewById(R.id.time);
        contentText = (AppCompatTextView) headerView.findViewById(R.id.content);
        contentText.setLongClickable(true);
        // Long press opens the copy dialog with the plain text of the content; returning true
        // consumes the press.
        contentText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                CopyContentDialog contentDialog = CopyContentDialog.newInstance(((TextView) view).getText().toString());
                contentDialog.show(getFragmentManager(), "copyDialog");

                return true;
            }
        });
        imageLayout = (LinearLayout) headerView.findViewById(R.id.image_layout);
        likeButton = (ConstraintLayout) headerView.findViewById(R.id.like_btn);
        likeText = (TextView) headerView.findViewById(R.id.like_btn_text);
        likeIcon = (ImageView) headerView.findViewById(R.id.like_btn_image);

        int imageSize = dpToPx(50);
        // Example: a screen 1080px wide at density 3 with a 120px avatar gives 1080 - (90 + 120) =
        // 870px of content width.
        contentWidth = BasicApplication.displayMetrics.widthPixels - (dpToPx(30) + getResources().getDimensionPixelSize(R.dimen.comment_user_avatar_size));
        // Each column takes the 50dp image plus a tenth of it: 150 + 15 = 165px at density 3, so
        // 870 / 165 gives 5 columns by integer division.
        columnCount = contentWidth / (imageSize + (imageSize / 10));

        // Posting delays the comment request until after onCreateView returns; its success handler
        // reads the header's RecyclerView layout params, which the list gives the header once it
        // is added.
        headerView.post(new Runnable() {
            @Override
            public void run() {
                loadComment();
            }
        });
    }

    /**
     * Requests the comment by the "id" argument. A network error shows a toast and finishes the
     * activity, and so do a failed response check or a reply whose isSuccess is false. A null
     * parse only shows a toast. On success it binds the header and chains into the first
     * loadReplies.
     */
    private void loadComment() {
        RequestNormalModel normalModel = new RequestNormalModel();
        normalModel.id = getArguments().getInt("id");

        APIRequestPoolManager.execute(APIPath.ITEM_COMMENT, new ZdsStringCallback<RequestNormalModel>(normalModel) {
            @Override
            public void onError(Response<String> response) {
                // Skips all UI work once the fragment is no longer added or is detached, since
                // getString and getActivity need an attached fragment.
                if (!isAdded() || isDetached()) {
                    return;
                }

                super.onError(response);
                showLongToast(getString(R.string.api_request_failed));
                getActivity().finish();
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) {
                    if (isAdded()) getActivity().finish();
                    return;
                }

                com.fenrora.API.ItemCommentModel commentModel = gson.fromJson(response.body(), com.fenrora.API.ItemCommentModel.class);
                if (commentModel != null) {
                    if (commentModel.isSuccess()) {
                        // Kept for getItemComment before binding, so callers see the same data the
                        // header shows.
                        itemComment = commentModel.getData();
                        bindHeader(commentModel.getData().comment, commentModel.getData().userInfo, commentModel.getData().isLike);
                        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) headerView.getLayoutParams();
                        // Adds 10dp between the header card and the first reply row.
                        layoutParams.bottomMargin = dpToPx(10);
                        headerView.setLayoutParams(layoutParams);

                        // The first page of replies is requested only after the header is bound,
                        // so loading always runs comment first, then replies.
                        loadReplies();
                    } else {
                        getActivity().finish();
                    }
                } else {
                    showLongToast(getString(R.string.api_null_data));
                }
            }
        });
    }

    /**
     * Fills the header from the comment, its author and the viewer's like state, and sets
     * currentComment for the menu actions. Tapping the avatar or name opens the author's home
     * page. The like button posts a like once and then disables itself.
     */
    private void bindHeader(final ItemCommentModel comment, final UserModel user, final boolean liked) {
        currentComment = comment;

        // A user id of 0 replaces the display name with the anonymous string on the passed model
        // itself.
        if (user.id == 0) {
            user.displayName = getString(R.string.anonymous);
        }

        // Display names are rendered as HTML, so markup in them is interpreted rather than shown
        // literally.
        usernameText.setText(Html.fromHtml(user.displayName));
        // The avatar URL joins the server URL, a fixed path segment and the user's avatarUrl, and
        // it is drawn circle-cropped with a cross-fade.
        getImageManager().load(BasicApplication.serverUrl + "API/" + user.avatarUrl).circleCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(avatarView);

        View.OnClickListener userUrlClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserHomeActivity.start(getContext(), user.id);
            }
        };

        usernameText.setOnClickListener(userUrlClick);
        avatarView.setOnClickListener(userUrlClick);

        floorLabel.setText(String.format(getString(R.string.label_floor), comment.floor));

        // Only the exact string "1" counts as bought (green label); any other value shows not
        // purchased on a dark gray label.
        if (comment.trade.equals("1")) {
            tradeLabel.setText(getString(R.string.bought));
            tradeLabel.setBackground(getResources().getDrawable(R.drawable.label_green));
        } else {
            tradeLabel.setText(getString(R.string.not_purchased));
            tradeLabel.setBackground(getResources().getDrawable(R.drawable.label_dark_gray));
        }

        levelLabel.setText(String.format(getString(R.string.label_level), user.level));
        // Each title returned for the user's special value becomes an extra label after the three
        // fixed ones; Color.parseColor throws IllegalArgumentException for a color string it
        // cannot read.
        ArrayList<UserTitle> userTitleList = BasicApplication.runtimeData.getUserTitle(user.special);

        LabelTextView specialTitleView;
        LinearLayout.MarginLayoutParams labelLayoutParams = new LinearLayout.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.leftMargin = dpToPx(4);

        for (UserTitle userTitle : userTitleList) {
            specialTitleView = new LabelTextView(getContext());
            specialTitleView.setLayoutParams(labelLayoutParams);
            GradientDrawable labelDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.label_normal);
            labelDrawable.setColor(Color.parseColor(userTitle.color));
            specialTitleView.setBackground(labelDrawable);
            specialTitleView.setHeight(12);
            specialTitleView.setTextColor(Color.WHITE);
            specialTitleView.setText(userTitle.title);
            labelLayout.addView(specialTitleView);
        }

        timeText.setText(comment.createtime);

        // The content is set as HTML with a width value of 30dp plus 30sp, and tapping an inline
        // image opens the gallery at that image's index among all of them.
        HtmlTextUtils.setHtmlWithClicks(
                contentText,
                comment.content,
                dpToPx(30) + spToPx(30),
                new HtmlTextUtils.OnImageClickListener() {
                    @Override
                    public void onImageClicked(String imageUrl, ArrayList<String> allImages, int index) {
                        ImageGalleryActivity.launch(getContext(), allImages, index);
                    }
                }
        );

        // Attachment ids are laid out in rows of columnCount thumbnails. Example: 7 images with 5
        // columns gives ceil(7 / 5) = 2 rows, where row 0 holds indices 0 to 4 and row 1 holds 5
        // and 6, breaking at index 7.
        ArrayList<String> items = comment.getImages();
        // 每一个ImageView的尺寸
        int imageViewWidth = dpToPx(50);
        if (items.size() > 0) {
            int itemCount = items.size();
            // 行数
            int rowSize = (int) Math.ceil((double) itemCount / columnCount);

            int currentItemIndex;
            LinearLayout itemLayout;
            LinearLayout.LayoutParams linearLayoutParams;
            LinearLayout.LayoutParams imageLayoutParams;
            AppCompatImageView mImageView;
            for (int row = 0; row < rowSize; row++) {
                itemLayout = new LinearLayout(getContext());
                linearLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                itemLayout.setLayoutParams(linearLayoutParams);
                itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                // 画每一行的图片
                for (int col = 0; col < columnCount; col++) {
                    currentItemIndex = row * columnCount + col;
                    if (currentItemIndex >= itemCount) {
                        break;
                    }
                    mImageView = new AppCompatImageView(getContext());
                    imageLayoutParams = new LinearLayout.LayoutParams(
                            imageViewWidth,
                            imageViewWidth
                    );
                    mImageView.setLayoutParams(imageLayoutParams);
                    mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Right padding of a fifth of the size (10dp) and 5px at the bottom sit inside
                    // the 50dp box and act as the gaps between thumbnails.
                    mImageView.setPadding(0, 0, imageViewWidth / 5, 5);
                    mImageView.setClickable(true);
                    mImageView.setFocusable(true);
                    // View.setForeground on a plain view exists only from API 23, so the pressed
                    // feedback appears only there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mImageView.setForeground(getSelectableBackground());
                    }

                    // An empty id still adds a blank view so later images keep their grid slots; a
                    // non-numeric id makes Integer.valueOf throw NumberFormatException.
                    if (!TextUtils.isEmpty(items.get(currentItemIndex))) {
                        getImageManager().load(buildImageUrlForId(Integer.valueOf(items.get(currentItemIndex)))).centerCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(mImageView);
                    }

                    itemLayout.addView(mImageView);
                }
                imageLayout.addView(itemLayout);
                imageLayout.setVisibility(View.VISIBLE);
            }
        } else {
            imageLayout.setVisibility(View.GONE);
        }

        // The count is shown only when positive; for a logged-in user who already liked, the text
        // below overrides this with the liked wording.
        if (comment.likenum > 0) {
            likeText.setText(String.format(getString(R.string.like_post_num), comment.likenum));
        } else {
            likeText.setText(R.string.like_post);
        }

        // When nobody is logged in, the button's colors and clickability are left as the layout
        // sets them, though the click listener below is still attached.
        if (BasicApplication.isLoggedIn()) {
            if (liked) {
                likeText.setText(String.format(getString(R.string.has_like_post), comment.likenum));
                likeText.setTextColor(getResources().getColor(R.color.likeActive));
                likeIcon.setImageResource(R.drawable.ic_thumb_up_like_24dp);
                likeButton.setClickable(false);
                likeButton.setFocusable(false);
            } else {
                likeText.setTextColor(getResources().getColor(R.color.colorGray));
                likeIcon.setImageResource(R.drawable.ic_thumb_up_black_24dp);
                likeButton.setClickable(true);
                likeButton.setFocusable(true);
            }
        }

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // liked is the value captured at bind time; after a successful like in this
                // session the button is instead made unclickable, since this flag cannot change.
                if (liked) {
                    return;
                }

                RequestNormalModel model = new RequestNormalModel();
                model.id = comment.id;

                ZdsStringCallback<RequestNormalModel> callback = new ZdsStringCallback<RequestNormalModel>(model) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (!checkApiResponse(response.body())) {
                            return;
                        }

                        NoneDataReceiveModel receiveModel = gson.fromJson(response.body(), NoneDataReceiveModel.class);
                        if (receiveModel != null) {
                            if (receiveModel.isSuccess()) {
                                // The count is raised locally and not reloaded, so the header
                                // shows the old count plus one.
                                comment.likenum ++;
                                likeText.setText(String.format(getString(R.string.has_like_post), comment.likenum));
                                likeText.setTextColor(getResources().getColor(R.color.likeActive));
                                likeIcon.setImageResource(R.drawable.ic_thumb_up_like_24dp);
                                likeButton.setClickable(false);
                                likeButton.setFocusable(false);

                                // A response whose isSuccess is false changes nothing and shows
                                // nothing.
                                return;
                            }
                        } else {
                            showLongToast(getString(R.string.api_null_data));
                        }
                    }
                };

                createRequest(APIPath.ITEM_LIKE_COMMENT).execute(callback);
            }
        });
    }

    /**
     * Restarts paging from the first page and is ignored while a page request is in flight. The
     * adapter is cleared before the request, so the list stays empty until the first page arrives.
     * Reply rows call this after a reply is sent.
     */
    public void refresh() {
        if (loading) {
            return;
        }

        nextIndex = 0;
        hasMore = true;
        adapter.clear();
        loadReplies();
    }

    /**
     * Re-enables scroll loading without resetting nextIndex, so the next fetch continues from the
     * last reply received.
     */
    public void enableLoadMore() {
        hasMore = true;
    }

    /**
     * Requests the page after nextIndex for the comment in the "id" argument. Code 0 appends the
     * replies and moves the cursor, code 1 marks the end, and a null parse or network error shows
     * a failed footer and a toast. The loading flag is cleared in onFinish.
     */
    public void loadReplies() {
        if (loading) {
            return;
        }

        loading = true;
        // The footer shows loading before the request goes out; only the success and error paths
        // below change it back.
        loadingView.showLoading();

        RequestNormalModel normalModel = new RequestNormalModel();
        normalModel.id = getArguments().getInt("id");
        normalModel.index = nextIndex;

        APIRequestPoolManager.execute(APIPath.ITEM_COMMENT_CHILD_REPLY_LIST, new ZdsStringCallback<RequestNormalModel>(normalModel) {
            @Override
            public void onError(Response<String> response) {
                // Skips UI work once the fragment is no longer added or is detached.
                if (!isAdded() || isDetached()) {
                    return;
                }

                super.onError(response);
                loadingView.showLoadFailed();
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                if (!isAdded() || isDetached()) {
                    return;
                }

                super.onFinish();
                loading = false;
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) {
                    return;
                }

                ItemCommentListModel listModel = gson.fromJson(response.body(), ItemCommentListModel.class);
                if (listModel != null) {
                    if (listModel.isSuccess()) {
                        if (listModel.getCode() == 0) {
                            // A code 0 page with an empty or missing list leaves nextIndex and
                            // hasMore unchanged and just hides the footer status.
                            if (listModel.getData().list != null && listModel.getData().list.size() > 0) {
                                // Users go in before the items because addItems notifies the list,
                                // and rows bound then look up their author in this map.
                                adapter.addUsers(listModel.getData().userInfo);
                                adapter.addItems(listModel.getData().list);
                                // Example: a page with reply ids 101, 105 and 112 leaves nextIndex
                                // at 112, which is sent as the index of the next request.
                                nextIndex = listModel.getData().list.get(listModel.getData().list.size() - 1).id;
                            }

                            loadingView.hideStatus();
                        } else if (listModel.getCode() == 1) {
                            // Code 1 ends paging, and the scroll listener makes no request until
                            // refresh or enableLoadMore sets hasMore again.
                            hasMore = false;
                            loadingView.showNoMore();
                        }
                    }
                } else {
                    loadingView.showLoadFailed();
                    showLongToast(getString(R.string.api_null_data));
                }
            }
        });
    }

    /**
     * One reply row. The level label is created once per holder and re-added first on each bind
     * after removeAllViews, so a recycled row drops the title labels of the reply it showed
     * before.
     */
    class ChildReplyHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView avatarView;
        private TextView usernameText;
        private TextView timeText;
        private LabelTextView levelLabel;
        private LinearLayout labelLayout;
        private AppCompatTextView contentText;
        private AppCompatTextView tipOffsView;
        private ViewGroup.MarginLayoutParams labelParams;
        /**
         * The 200 default is replaced in the constructor by 30dp plus 30sp, the same value the
         * header passes to HtmlTextUtils.
         */
        private int textWidth = 200;

        public ChildReplyHolder(View itemView) {
            super(itemView);

            textWidth = dpToPx(30) + spToPx(30);

            avatarView = itemView.findViewById(R.id.avatar);
            usernameText = itemView.findViewById(R.id.username);
            timeText = itemView.findViewById(R.id.time);
            labelLayout = itemView.findViewById(R.id.label_layout);

            labelParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // All labels in this row share this one params object with a 4dp left margin.
            labelParams.leftMargin = dpToPx(4);

            levelLabel = new LabelTextView(getContext());
            levelLabel.setLayoutParams(labelParams);
            levelLabel.setBackground(getResources().getDrawable(R.drawable.label_level));
            levelLabel.setHeight(12);
            levelLabel.setTextColor(Color.WHITE);

            contentText = itemView.findViewById(R.id.content);
            contentText.setLongClickable(true);
            contentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CopyContentDialog contentDialog = CopyContentDialog.newInstance(((TextView)view).getText().toString());
                    contentDialog.show(getFragmentManager(), "copyDialog");

                    return true;
                }
            });
            contentText.setClickable(false);
            tipOffsView = itemView.findViewById(R.id.tip_offs);
        }

        /**
         * Shows the author only when uid is nonzero and present in the users map. Otherwise the
         * row reads anonymous, its name and avatar clicks are cleared, and the level and avatar
         * come from a fresh UserModel. Row taps open a reply editor and the report view opens a
         * type 2 tip-off.
         */
        public void bind (final ItemCommentModel comment, final SparseArray<UserModel> users) {
            boolean hasUser = (comment.uid != 0 && users.get(comment.uid, null) != null);
            UserModel currentUser = new UserModel();

            labelLayout.removeAllViews();
            // Cleared and rebuilt on every bind because holders are reused for different replies.
            labelLayout.addView(levelLabel);

            if (hasUser) {
                currentUser = users.get(comment.uid);

                final UserModel finalCurrentUser = currentUser;
                View.OnClickListener userUrlClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserHomeActivity.start(getContext(), finalCurrentUser.id);
                    }
                };

                usernameText.setText(Html.fromHtml(currentUser.displayName));
                usernameText.setOnClickListener(userUrlClick);
                avatarView.setOnClickListener(userUrlClick);

                ArrayList<UserTitle> specialTitle = BasicApplication.runtimeData.getUserTitle(currentUser.special);
                for (UserTitle userTitle : specialTitle) {
                    LabelTextView specialTitleView = new LabelTextView(getContext());
                    specialTitleView.setLayoutParams(labelParams);
                    GradientDrawable labelDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.label_normal);
                    labelDrawable.setColor(Color.parseColor(userTitle.color));
                    specialTitleView.setBackground(labelDrawable);
                    specialTitleView.setHeight(12);
                    specialTitleView.setTextColor(Color.WHITE);
                    specialTitleView.setText(userTitle.title);
                    labelLayout.addView(specialTitleView);
                }
            } else {
                usernameText.setText(getString(R.string.anonymous));
                usernameText.setOnClickListener(null);
                avatarView.setOnClickListener(null);
            }

            // For anonymous rows this formats the level of the empty UserModel created above.
            levelLabel.setText(String.format(getString(R.string.label_level), currentUser.level));

            HtmlTextUtils.setHtmlWithClicks(contentText, comment.content, textWidth, new HtmlTextUtils.OnImageClickListener() {
                @Override
                public void onImageClicked(String imageUrl, ArrayList<String> allImages, int index) {
                    ImageGalleryActivity.launch(getContext(), allImages, index);
                }
            });

            // Captured so the click handler targets this reply even after the holder is rebound to
            // another row.
            final int replyId = comment.id;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The prompt strings take the name text at tap time, which is the anonymous
                    // string for rows without a known author.
                    ReplyEditorFragment replyEditor = ReplyEditorFragment.newInstance(
                            itemId,
                            false,
                            replyId,
                            String.format(getString(R.string.reply_user), usernameText.getText()),
                            String.format(getString(R.string.reply_user_content), usernameText.getText())
                    );
                    replyEditor.setListener(new ReplyEditorFragment.ReplySentListener() {
                        @Override
                        public void onReplySent() {
                            // Sending a reply reloads the list from the first page so the new
                            // reply can appear.
                            refresh();
                        }
                    });
                    replyEditor.show(getFragmentManager(), "replyChildEditor");
                }
            });

            // For anonymous rows the URL is built from the empty model's avatarUrl.
            getImageManager().load(BasicApplication.serverUrl + "API/" + currentUser.avatarUrl).circleCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(avatarView);

            timeText.setText(comment.createtime);

            tipOffsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTipOffDialog(2, comment.id);
                }
            });
        }
    }

    /**
     * Holds the replies in arrival order plus a uid-to-user map that grows across pages and is
     * emptied only by clear. Holders read the map on every bind.
     */
    private class ChildReplyAdapter extends RecyclerView.Adapter {
        private ArrayList<ItemCommentModel> items = new ArrayList<>();
        private SparseArray<UserModel> users = new SparseArray<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The view type is ignored; every row uses the same card layout.
            return createHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindItem((ChildReplyHolder) viewHolder, i);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The data is cleared and the list told; refresh() starts a reload right after calling this.
         */
        public void clear() {
            items.clear();
            users.clear();
            notifyDataSetChanged();
        }

        public ChildReplyHolder createHolder(ViewGroup parent, int type) {
            ChildReplyHolder holder = new ChildReplyHolder(
                      LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_child_reply, parent, false)
            );

            return holder;
        }

        public void bindItem (ChildReplyHolder holder, int index) {
            holder.bind(items.get(index), users);
        }

        /**
         * The first batch triggers a full refresh and later batches an insert notice for the new
         * range only. Example: 20 rows plus 10 new ones gives notifyItemRangeInserted(20, 10).
         */
        public void addItems(ArrayList<ItemCommentModel> newItems) {
            int previousSize = items.size();
            items.addAll(newItems);

            if (previousSize == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(previousSize, newItems.size());
            }
        }

        /**
         * A uid already in the map is overwritten by the newer entry, so rows bound later show the
         * latest user data.
         */
        public void addUsers(HashMap<Integer, UserModel> newUsers) {
            for (Map.Entry<Integer, UserModel> entry : newUsers.entrySet()) {
                users.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
