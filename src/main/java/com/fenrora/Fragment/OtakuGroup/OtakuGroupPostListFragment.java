/*
 * Shows a paged feed of group posts, fetched from the OTAKU_GROUP_GET_COLLECT endpoint, in a
 * one-column list with pull-to-refresh and a loading footer. loadPosts sends the current page
 * number. Each response adds its user and group maps to PostAdapter before its posts, so every row
 * can find the author and group for the post it shows. Scrolling close to the end moves page
 * forward and loads again, and any failed or empty response moves page back. The fields page,
 * isLoading and hasMore are shared by the scroll listener, refresh and the request callbacks, and
 * are all read and changed on the main thread. PostViewHolder builds each card: labels, author,
 * menu, a grid of image thumbnails and counters.
 */
package com.fenrora.Fragment.OtakuGroup;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.b.a.a.HeaderViewAdapter;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.OtakuGroupPostListModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.OtakuGroupModel;
import com.fenrora.DataModel.OtakuGroupPostModel;
import com.fenrora.DataModel.UserModel;
import com.fenrora.DataModel.UserTitle;
import com.fenrora.DebugLog;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.Fragment.dialog.SingleSelectDialogFragment;
import com.fenrora.ImageGalleryActivity;
import com.fenrora.OtakuGroupViewPostActivity;
import com.fenrora.R;
import com.fenrora.UserHomeActivity;
import com.fenrora.View.LabelTextView;
import com.fenrora.View.ScrollLoadingView;
import com.fenrora.b.ShareUrls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OtakuGroupPostListFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    private PostAdapter adapter;

    private HeaderViewAdapter loadMoreAdapter;

    private StaggeredGridLayoutManager layoutManager;

    private ScrollLoadingView loadingView;

    /**
     * Page numbers start at 1. The number is raised before a scroll load and lowered again
     * whenever that load gives no new posts.
     */
    private int page = 1;
    /**
     * Set while a request is in flight; loadPosts and the scroll listener both skip their work
     * while it is true.
     */
    private boolean isLoading = false;
    /**
     * Only a response with code 1 clears this flag, and only refresh sets it back to true.
     */
    private boolean hasMore = true;

    public static OtakuGroupPostListFragment newInstance() {
        OtakuGroupPostListFragment fragment = new OtakuGroupPostListFragment();
        return fragment;
    }

    /**
     * Returns early once the fragment is detached, because adapter and the views belong to a live
     * view. Otherwise it restarts at page 1 with an empty list.
     */
    private void refresh() {
        if (!this.isAdded()) {
            return;
        }
        page = 1;
        hasMore = true;
        // Reset before loadPosts, so a pull-to-refresh starts a new request even while an older
        // one is still running.
        isLoading = false;
        adapter.clear();
        loadPosts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        BasicApplication.applyRefreshColors(swipeRefresh);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh();
            }
        });

        adapter = new PostAdapter();
        // A staggered grid with one span acts as a vertical list, but it reports its last visible
        // positions as an array.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The post adapter is wrapped so that loadingView sits as a footer after the last post.
        loadMoreAdapter = new HeaderViewAdapter(adapter);
        loadingView = new ScrollLoadingView(getContext());
        loadingView.setLayoutParams(
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));
        loadMoreAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(loadMoreAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // With one span, the array holds one position, which is the last visible item.
                int[] positions = layoutManager.findLastVisibleItemPositions(null);

                int lastPos = positions[0];

                if (isLoading || !hasMore) {
                    return;
                }

                // Loads the next page once the last visible item is within four of the post count;
                // for example, with 10 posts, a last visible position of 7 gives 10 < 11 and
                // starts a load. The check that the count is above 1 stops this from firing on an
                // empty or single-post list.
                if (adapter.getItemCount() < lastPos + 4 && adapter.getItemCount() > 1) {
                    page++;
                    loadPosts();
                }
            }
        });

        // Queued on the view, so the first load runs after onCreateView has returned and the list
        // is attached.
        view.post(new Runnable() {
            @Override
            public void run() {
                loadPosts();
            }
        });

        return view;
    }

    /**
     * Sends one request for the current page. It returns at once if one is already running, so a
     * second call never sends a duplicate.
     */
    public void loadPosts() {
        if (isLoading) {
            return;
        }

        isLoading = true;

        // The pull-to-refresh spinner is shown for every load, scroll loads included; onFinish
        // hides it.
        swipeRefresh.setRefreshing(true);
        loadingView.showLoading();

        RequestNormalModel requestModel = new RequestNormalModel();
        requestModel.page = page;
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_COLLECT,
            new ZdsStringCallback<RequestNormalModel>(requestModel) {
                @Override
                public void onError(Response<String> response) {
                    // Runs only while the fragment is still attached. It shows the failed footer
                    // and a toast, and steps page back so the next scroll retries the same page.
                    if (OtakuGroupPostListFragment.this.isAdded() && !OtakuGroupPostListFragment.this.isDetached()) {
                        loadingView.showLoadFailed();
                        showLongToast(getString(R.string.api_request_failed));
                        page--;
                    }
                }

                @Override
                public void onFinish() {
                    // isLoading is cleared here rather than in onSuccess or onError, so both
                    // success and failure end with loading allowed again.
                    if (OtakuGroupPostListFragment.this.isAdded() && !OtakuGroupPostListFragment.this.isDetached()) {
                        swipeRefresh.setRefreshing(false);
                        isLoading = false;
                    }
                }

                @Override
                public void onSuccess(Response<String> response) {

                    // When checkApiResponse rejects the body, the list and footer are left as they
                    // are.
                    if (!checkApiResponse(response.body())) {
                        return;
                    }

                    OtakuGroupPostListModel model =
                        gson.fromJson(response.body(), OtakuGroupPostListModel.class);

                    if (model == null) {
                        page--;
                        loadingView.showLoadFailed();
                        showLongToast(getString(R.string.api_null_data));
                        return;
                    }

                    if (model.isSuccess()) {
                        // Code 1 marks the end of the feed: page is stepped back and hasMore is
                        // cleared, which stops further scroll loads.
                        if (model.getCode() == 1) {
                            hasMore = false;
                            page--;
                            loadingView.showNoMore();
                            return;
                        }

                        // A page with fewer than ten posts is treated as the last one for the
                        // footer, but hasMore stays true.
                        if (model.getData().post.size() < 10) {
                            loadingView.showNoMore();
                        }

                        // Users and groups are stored before addPosts sends out its change
                        // notification, so rows bound from that notification already find their
                        // author and group.
                        adapter.putUsers(model.getData().userInfo);
                        adapter.putGroups(model.getData().group);
                        adapter.addPosts(model.getData().post);
                        if (model.getData().post.size() >= 10) loadingView.showLoadMoreHint();
                    } else {
                        // A response that reports failure still steps page back and shows the
                        // failed footer, but shows no toast.
                        page--;
                        loadingView.showLoadFailed();
                    }
                }
            });
    }

    /**
     * Keeps posts in the order they arrive, across pages. Authors and groups are looked up by
     * integer id at bind time instead of being copied into each post.
     */
    private class PostAdapter extends RecyclerView.Adapter {

        private ArrayList<OtakuGroupPostModel> posts = new ArrayList<>();
        /**
         * Keyed by user id and group id. A later page with the same id replaces the earlier entry,
         * and entries build up until clear is called.
         */
        private SparseArray<UserModel> users = new SparseArray<>();
        private SparseArray<OtakuGroupModel> groups = new SparseArray<>();

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PostViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_otaku_group_post, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPost((PostViewHolder) holder, position);
        }

        /**
         * Empties all three collections together, so no author or group from an earlier feed is
         * left behind after a refresh.
         */
        public void clear() {
            posts.clear();
            users.clear();
            groups.clear();
            notifyDataSetChanged();
        }

        public void bindPost(PostViewHolder postViewHolder, int position) {
            postViewHolder.bind(posts.get(position), users, groups);
        }

        /**
         * The first batch sends a full reset. Later batches insert after the old end; for example,
         * 10 existing posts and 10 new ones insert at position 10 with a count of 10.
         */
        public void addPosts(ArrayList<OtakuGroupPostModel> posts) {
            if (posts == null)
                return;

            int old = this.posts.size();

            this.posts.addAll(posts);

            if (old == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(old, posts.size());
            }
        }

        /**
         * A null map from the server is ignored, which leaves the existing entries in place.
         */
        public void putUsers(HashMap<Integer, UserModel> users) {
            if (users == null) {
                return;
            }
            for (Map.Entry<Integer, UserModel> entry : users.entrySet()) {
                this.users.put(entry.getKey(), entry.getValue());
            }
        }

        public void putGroups(HashMap<Integer, OtakuGroupModel> groups) {
            if (groups == null) {
                return;
            }
            for (Map.Entry<Integer, OtakuGroupModel> entry : groups.entrySet()) {
                this.groups.put(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public int getItemCount() {
            return posts.size();
        }
    }

    /**
     * One card for one post. Holders are reused for other posts, so bind sets every listener,
     * label and visibility each time it runs, instead of only setting them the first time.
     */
    private class PostViewHolder extends RecyclerView.ViewHolder {

        private AppCompatImageView avatarView;
        private AppCompatImageView expandButton;
        private TextView usernameView;
        private TextView titleView;
        private TextView timeView;
        private TextView replyNumView;
        private TextView viewNumView;
        private LinearLayout labelLayout;
        private LabelTextView levelLabel;
        private LabelTextView essenceLabel;
        private AppCompatTextView contentView;
        private LinearLayout imageLayout;
        private AppCompatImageView preLikeIcon;
        private TextView preLikeNumView;
        /**
         * A single params object, with a 4dp left margin, is shared by every label this holder
         * adds.
         */
        private ViewGroup.MarginLayoutParams labelParams;
        private int imageSize = 0;
        private int avatarSize = 0;

        public PostViewHolder(View view) {
            super(view);
            avatarView = (AppCompatImageView) view.findViewById(R.id.avatar);
            expandButton = (AppCompatImageView) view.findViewById(R.id.expand);
            usernameView = (TextView) view.findViewById(R.id.username);
            titleView = (TextView) view.findViewById(R.id.title);
            timeView = (TextView) view.findViewById(R.id.time);
            replyNumView = (TextView) view.findViewById(R.id.reply_num);
            viewNumView = (TextView) view.findViewById(R.id.view_num);
            labelLayout = (LinearLayout) view.findViewById(R.id.label_layout);

            labelParams = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            labelParams.leftMargin = dpToPx(4);

            // The essence and level labels are made once per holder and added to the label row
            // again on every bind.
            essenceLabel = new LabelTextView(OtakuGroupPostListFragment.this.getContext());
            essenceLabel.setLayoutParams(labelParams);
            essenceLabel.setBackground(OtakuGroupPostListFragment.this.getResources().getDrawable(R.drawable.label_essence));
            essenceLabel.setHeight(12);
            essenceLabel.setText(R.string.essence);
            essenceLabel.setTextColor(Color.WHITE);

            levelLabel = new LabelTextView(OtakuGroupPostListFragment.this.getContext());
            levelLabel.setLayoutParams(labelParams);
            levelLabel.setBackground(OtakuGroupPostListFragment.this.getResources().getDrawable(R.drawable.label_level));
            levelLabel.setHeight(12);
            levelLabel.setTextColor(Color.WHITE);

            contentView = (AppCompatTextView) view.findViewById(R.id.content);
            imageLayout = (LinearLayout) view.findViewById(R.id.image_layout);
            preLikeIcon = (AppCompatImageView) view.findViewById(R.id.pre_like_icon);
            preLikeNumView = (TextView) view.findViewById(R.id.pre_like_num);

            avatarSize = OtakuGroupPostListFragment.this.getResources().getDimensionPixelSize(R.dimen.comment_user_avatar_size);
            // Sets the thumbnail side as a quarter of the screen width, after 10dp margins on both
            // sides, less 10dp; for example, if dpToPx(10) returns 30, a 1080-pixel-wide screen
            // gives (1080 - 60) / 4 - 30 = 225 pixels.
            imageSize =
                (BasicApplication.displayMetrics.widthPixels - dpToPx(10) * 2) / 4 - dpToPx(10);
        }

        void bind(OtakuGroupPostModel post, SparseArray<UserModel> users,
                  SparseArray<OtakuGroupModel> groups) {

            // The card opens the full post by id; the listener is replaced on each bind, so it
            // always matches the post being shown.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OtakuGroupViewPostActivity.start(OtakuGroupPostListFragment.this.getContext(), post.id);
                }
            });

            // A uid of 0, or a uid missing from the users map, counts as no author.
            boolean hasUser = post.uid != 0 && users.get(post.uid, null) != null;

            // When there is no author, this empty model is still used below for the avatar path
            // and the level, instead of leaving them out.
            UserModel userInfo = new UserModel();

            //先添加等级标签
            labelLayout.removeAllViews();
            labelLayout.addView(levelLabel);

            //再添加精标签
            if (post.essence > 0) {
                essenceLabel.setVisibility(View.VISIBLE);
                labelLayout.addView(essenceLabel);
            } else {
                essenceLabel.setVisibility(View.GONE);
            }

            if (hasUser) {

                userInfo = users.get(post.uid);

                usernameView.setText(Html.fromHtml(userInfo.displayName).toString());

                final UserModel model = userInfo;

                View.OnClickListener openUserPageListener =
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UserHomeActivity.start(OtakuGroupPostListFragment.this.getContext(), model.id);
                        }
                    };

                usernameView.setOnClickListener(openUserPageListener);

                avatarView.setOnClickListener(openUserPageListener);

                //再添加头衔标签
                for (UserTitle title : BasicApplication.runtimeData.getUserTitle(userInfo.special)) {
                    LabelTextView rightLabel = new LabelTextView(OtakuGroupPostListFragment.this.getContext());
                    rightLabel.setLayoutParams(labelParams);
                    // mutate gives this label its own drawable state, so setColor does not
                    // recolour other views that use label_normal.
                    GradientDrawable rightLabelDrawable =
                        (GradientDrawable) OtakuGroupPostListFragment.this.getResources()
                            .getDrawable(R.drawable.label_normal).mutate();
                    // title.color must be a colour string that Color.parseColor accepts, or
                    // parsing it throws an IllegalArgumentException.
                    rightLabelDrawable.setColor(Color.parseColor(title.color));
                    rightLabel.setBackground(rightLabelDrawable);
                    rightLabel.setHeight(12);
                    rightLabel.setTextColor(Color.WHITE);
                    rightLabel.setText(title.title);
                    labelLayout.addView(rightLabel);
                }
            } else {
                // Clears the listeners left from a previous post, so tapping a card with no author
                // does not open someone else's page.
                usernameView.setOnClickListener(null);
                avatarView.setOnClickListener(null);
            }

            // The avatar is loaded for every post, author or not, at avatarSize and
            // centre-cropped.
            getImageManager().load(BasicApplication.serverUrl + "API/" + userInfo.avatarUrl
            )
                    .override(avatarSize)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                    .into(avatarView);

            DebugLog.logDebug("uid:" + post.uid + " userInfo:" +
                userInfo.displayName);

            titleView.setText(Html.fromHtml(post.title).toString());

            if (post.essence > 0) {
                essenceLabel.setVisibility(View.VISIBLE);
            } else {
                essenceLabel.setVisibility(View.GONE);
            }

            // The level label shows userInfo.level, which comes from the empty default model when
            // the post has no author.
            levelLabel.setText(String.format(getString(R.string.label_level),
                userInfo.level));

            // The menu has two entries, with values 1 for share and 2 for report; post is captured
            // for this bind, so the actions apply to the card that was tapped.
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ArrayList<SingleSelectDialogFragment.SelectItem> items = new ArrayList<>();
                    items.add(SingleSelectDialogFragment.createItem(getString(R.string.share), 1));
                    items.add(SingleSelectDialogFragment.createItem(getString(R.string.tip_offs), 2));

                    SingleSelectDialogFragment postMenuDialog = SingleSelectDialogFragment.newInstance();
                    postMenuDialog.setItems(items);
                    postMenuDialog.setItemClickListener(new SingleSelectDialogFragment.OnItemClickListener() {
                        @Override
                        public void onItemClick(SingleSelectDialogFragment.SelectItem item) {
                            // item.value is cast to int to pick an action; any value other than 1
                            // or 2 does nothing.
                            switch ((int) item.value) {
                                case 1: {
                                    shareText(ShareUrls.postUrl(post.id,
                                        Html.fromHtml(post.title).toString()));
                                    break;
                                }

                                case 2: {
                                    showTipOffDialog(3, post.id);
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                    });
                    postMenuDialog.show(OtakuGroupPostListFragment.this.getFragmentManager(), "postMenu");
                }
            });

            contentView.setText(Html.fromHtml(post.content).toString());

            final ArrayList<String> images = post.getImages();

            imageLayout.removeAllViews();

            if (images.size() > 0) {

                // With rows at 1, one row of four cells is built, so only the first four image
                // URLs appear on the card. The gallery still gets the full list.
                int rows = 1;

                final ArrayList<String> imageUrls = new ArrayList<>();

                // Empty entries are dropped before indexing, so each cell index matches a position
                // in imageUrls, which is the list given to the gallery.
                for (String image : images) {
                    if (TextUtils.isEmpty(image)) {
                        continue;
                    }
                    imageUrls.add(buildImageUrl(image));
                }

                for (int i = 0; i < rows; i++) {

                    LinearLayout rowLayout = new LinearLayout(OtakuGroupPostListFragment.this.getContext());
                    rowLayout.setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                    for (int j = 0; j < 4; j++) {
                        final int index = i * 4 + j;
                        // Missing slots get empty placeholders with the same weight, so each image
                        // keeps a quarter of the row width; two images give two image cells and
                        // two blanks.
                        if (index >= imageUrls.size()) {
                            RelativeLayout imageWrapper = new RelativeLayout(OtakuGroupPostListFragment.this.getContext());
                            LinearLayout.LayoutParams wrapperParams =
                                new LinearLayout.LayoutParams(imageSize,
                                    imageSize);
                            wrapperParams.weight = 1;
                            imageWrapper.setLayoutParams(wrapperParams);
                            rowLayout.addView(imageWrapper);
                        } else {
                            AppCompatImageView imageView = new AppCompatImageView(OtakuGroupPostListFragment.this.getContext());
                            LinearLayout.LayoutParams imagesParams =
                                new LinearLayout.LayoutParams(imageSize,
                                    imageSize);
                            imagesParams.weight = 1;
                            RelativeLayout imageWrapper = new RelativeLayout(OtakuGroupPostListFragment.this.getContext());

                            // The padding of 4dp inside each wrapper sets the gap between
                            // thumbnails.
                            int padding = dpToPx(4);

                            imageWrapper.setPadding(padding, padding, padding, padding);

                            imageWrapper.setLayoutParams(imagesParams);
                            RelativeLayout.LayoutParams imageViewParams =
                                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT);
                            imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            imageView.setLayoutParams(imageViewParams);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setClickable(true);
                            imageView.setFocusable(true);
                            // setForeground on a plain View is only available from API 23, so
                            // older devices show the image without the touch ripple.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                imageView.setForeground(getSelectableBackground());
                            }

                            if (!TextUtils.isEmpty(imageUrls.get(index))) {
                                getImageManager().load(
                                    imageUrls.get(index)
                                )
                                    .override(imageSize).centerCrop()
                                        .transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                                        .into(imageView);
                            }
                            imageView.setOnClickListener(new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens the gallery at the tapped image within the filtered
                                    // URL list.
                                    ImageGalleryActivity.launch(OtakuGroupPostListFragment.this.getContext(), imageUrls, index);
                                }
                            });
                            imageWrapper.addView(imageView);
                            rowLayout.addView(imageWrapper);
                        }
                    }
                    imageLayout.addView(rowLayout);
                    imageLayout.setVisibility(View.VISIBLE);
                }
            } else {
                imageLayout.setVisibility(View.GONE);
            }

            // The group name is an empty string when the post's channel id is not in the groups
            // map.
            timeView.setText(String.format(getString(R.string.post_time_with_group_name),
                    post.createtime, groups.get(post.channel) == null ? "" : groups.get(post.channel).name));
            replyNumView.setText(String.valueOf(post.replynum));
            viewNumView.setText(String.valueOf(post.viewtime));

            // The like icon and count are shown only for posts with at least one like, and hidden
            // again on reuse for posts with none.
            if (post.likenum > 0) {
                preLikeIcon.setVisibility(View.VISIBLE);
                preLikeNumView.setText(String.valueOf(post.likenum));
                preLikeNumView.setVisibility(View.VISIBLE);
            } else {
                preLikeIcon.setVisibility(View.GONE);
                preLikeNumView.setVisibility(View.GONE);
            }
        }
    }
}
