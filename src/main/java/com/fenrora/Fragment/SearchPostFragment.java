/*
 * Shows search results for posts as a single-column list, with a two-tab sort header above it and
 * a loading footer below it, and loads further pages as the user scrolls near the end. Setting a
 * search text, picking a different sort tab, and pull-to-refresh all go through reloadFromStart,
 * which empties the adapter and calls loadPosts for page 1. Scrolling near the end raises pageNo
 * and calls loadPosts again. Each request object is stored in the request field, and callbacks
 * from any other request return early, so only the latest query changes the list. PostAdapter
 * merges posts with user and group lookups keyed by id across pages, and PostViewHolder reads all
 * three to fill one card.
 */
package com.fenrora.Fragment;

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

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.OtakuGroupPostListModel;
import com.fenrora.API.RequestSearchOtakuGroupPostModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.OtakuGroupModel;
import com.fenrora.DataModel.OtakuGroupPostModel;
import com.fenrora.DataModel.UserModel;
import com.fenrora.DataModel.UserTitle;
import com.fenrora.DebugLog;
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
import java.util.Iterator;

/**
 * Has no arguments; the caller provides the query through setSearchText once the fragment is
 * added.
 */
public class SearchPostFragment extends BaseFragment {
    public static SearchPostFragment newInstance() {
        return new SearchPostFragment();
    }

    /**
     * The page number sent to the server, starting at 1. The scroll listener raises it before each
     * load, and the callbacks lower it again on a failure, an empty end or a null reply, so the
     * next attempt asks for the same page.
     */
    private int pageNo = 1;
    /**
     * Set by loadPosts and cleared by onFinish of the current request or by reloadFromStart. While
     * it is true, the scroll listener and loadPosts start no second request.
     */
    private boolean loading = false;
    /**
     * Goes false only when the server answers with code 1. The scroll listener stops paging after
     * that until reloadFromStart resets it.
     */
    private boolean hasMore = true;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private PostAdapter adapter;
    private ScrollLoadingView loadingView;
    // 0: integrated order, 1: order by replies
    private int sortOrder = 0;
    private RelativeLayout integratedSortBtn;
    private RelativeLayout replySortBtn;
    private TextView integratedSortText;
    private TextView replySortText;
    /**
     * While this is empty, loadPosts only stops the refresh spinner, so the list stays empty.
     */
    private String searchText = "";
    // The request now in flight. Answers to an older one, dropped by reloadFromStart, are ignored.
    private RequestSearchOtakuGroupPostModel request;

    /**
     * Called only from the tab listeners after sortOrder has changed. It colours the active tab
     * and then reloads, because the order is sent with every request and the posts already shown
     * would be in the old order.
     */
    private void updateSortTabs() {
        int sortTextDefaultColor = getResources().getColor(R.color.darkGray);
        int sortTextActiveColor = getResources().getColor(R.color.colorPrimaryDark);
        int sortBackgroundColor = getResources().getColor(R.color.colorWhiteLightBackground);
        switch (sortOrder) {
            case 1:
                integratedSortText.setTextColor(sortTextDefaultColor);
                replySortText.setTextColor(sortTextActiveColor);
                break;
            case 0:
                integratedSortText.setTextColor(sortTextActiveColor);
                replySortText.setTextColor(sortTextDefaultColor);
                break;
            default:
                break;
        }

        reloadFromStart();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_search, container, false);

        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFromStart();
            }
        });
        BasicApplication.applyRefreshColors(refreshLayout);

        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        // With one span, findLastVisibleItemPositions returns one entry per span, so element 0
        // below is the only one.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PostAdapter();
        // Inflated without a parent and placed above the posts through the wrapper adapter.
        View headerView = inflater.inflate(R.layout.panel_post_filter, null);
        headerView.findViewById(R.id.post_filter_panel).setBackground(getResources().getDrawable(R.drawable.list_top_bottom_boarder_background));
        integratedSortBtn = (RelativeLayout) headerView.findViewById(R.id.sort_integrated_btn);
        replySortBtn = (RelativeLayout) headerView.findViewById(R.id.sort_reply_btn);
        integratedSortText = (TextView) headerView.findViewById(R.id.sort_integrated);
        replySortText = (TextView) headerView.findViewById(R.id.sort_reply);

        integratedSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortOrder != 0) {
                    sortOrder = 0;
                    updateSortTabs();
                }
            }
        });

        replySortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortOrder != 1) {
                    sortOrder = 1;
                    updateSortTabs();
                }
            }
        });

        loadingView = new ScrollLoadingView(getContext(), false);
        // The header and the loading view go on the wrapper that the list shows, while adapter
        // itself counts posts only. The visible position used by the scroll listener comes from
        // the layout manager, which works on the wrapped list.
        com.b.a.a.HeaderViewAdapter headerWrapperAdapter = new com.b.a.a.HeaderViewAdapter(adapter);
        headerWrapperAdapter.addHeaderView(headerView);
        headerWrapperAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(headerWrapperAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page when fewer than four posts remain past the last visible
                // position. For example, with 20 posts, a last visible position of 17 gives 20 <
                // 21 and loads, while 16 gives 20 < 20 and does not. The check for more than one
                // post keeps it from firing on an empty or just-cleared list.
                int[] visibleItems = layoutManager.findLastVisibleItemPositions(null);
                int visibleItem = visibleItems[0];
                if (!loading && hasMore && adapter.getItemCount() < visibleItem + 4 && adapter.getItemCount() > 1) {
                    // Raised before the request, and the callbacks lower it back if the page does
                    // not arrive.
                    pageNo++;
                    loadPosts();
                }
            }
        });

        return contentView;
    }

    /**
     * Resets paging to page 1, clears posts, users and groups, and starts a fresh request. It does
     * nothing when isAdded() returns false.
     */
    private void reloadFromStart() {
        if (!isAdded()) {
            return;
        }

        pageNo = 1;
        hasMore = true;
        // Cleared even if an older request is still in flight, so the new one can start. The older
        // one's callbacks then fail the identity check and change nothing.
        loading = false;
        // Clearing first means the first page's addPosts sees an empty list and refreshes the
        // whole adapter.
        adapter.clear();
        loadPosts();
    }

    public void loadPosts() {
        // Stops the spinner here as well, so a pull-to-refresh during a running load or with no
        // query does not keep spinning.
        if (loading || TextUtils.isEmpty(searchText)) {
            refreshLayout.setRefreshing(false);

            return;
        }
        loading = true;

        refreshLayout.setRefreshing(true);

        loadingView.showLoading();

        // Load posts
        RequestSearchOtakuGroupPostModel requestModel = new RequestSearchOtakuGroupPostModel();
        requestModel.searchText = searchText;
        requestModel.page = pageNo;
        requestModel.order = sortOrder;
        // Marks this request as the current one. Each callback compares its own requestModel to
        // this field by reference.
        request = requestModel;
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_SEARCH_POST,
                new ZdsStringCallback<RequestSearchOtakuGroupPostModel>(requestModel) {
                    @Override
                    public void onError(Response<String> response) {
                        // A stale or detached answer returns here, and it also leaves pageNo
                        // alone, because the newer request owns paging now.
                        if (!SearchPostFragment.this.isAdded() || requestModel != request) {
                            return;
                        }
                        if (SearchPostFragment.this.isDetached()) {
                            return;
                        }
                        loadingView.showLoadFailed();
                        showLongToast(SearchPostFragment.this.getString(R.string.api_request_failed));
                        // Lowers the page so the next scroll near the end asks for the failed page
                        // again.
                        pageNo--;
                    }

                    @Override
                    public void onFinish() {
                        // Only the current request clears loading. A finished stale request
                        // therefore cannot unlock a newer one that is still running.
                        if (!SearchPostFragment.this.isAdded() || requestModel != request) {
                            return;
                        }
                        if (SearchPostFragment.this.isDetached()) {
                            return;
                        }
                        refreshLayout.setRefreshing(false);

                        loading = false;
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        // Unlike the other callbacks, this one does not check isAdded. It returns
                        // without changes when the answer is stale or when checkApiResponse
                        // rejects the body.
                        if (requestModel != request || !checkApiResponse(response.body())) {
                            return;
                        }
                        OtakuGroupPostListModel postListModel = gson.fromJson(response.body(), OtakuGroupPostListModel.class);

                        if (postListModel != null) {
                            if (!postListModel.isSuccess()) {
                                pageNo--;
                                loadingView.showLoadFailed();

                                return;
                            }
                            // Code 1 marks the end of the results. hasMore is set to false so the
                            // scroll listener stops, and pageNo goes back because this page
                            // brought nothing.
                            if (postListModel.getCode() == 1) {
                                hasMore = false;
                                pageNo--;
                                loadingView.showNoMore();
                                return;
                            }

                            // Ten is treated as a full page, so a shorter page shows the no-more
                            // footer. hasMore is left true here, so the end is confirmed only when
                            // a later request gets code 1.
                            if (postListModel.getData().post.size() < 10) {
                                loadingView.showNoMore();
                            }

                            // Users and groups are merged before the posts are added, so the binds
                            // started by addPosts can already look up each post's author and
                            // group.
                            adapter.addUsers(postListModel.getData().userInfo);
                            adapter.addGroups(postListModel.getData().group);
                            adapter.addPosts(postListModel.getData().post);
                            // The load-more hint replaces the footer only after a full page of ten
                            // or more posts.
                            if (postListModel.getData().post.size() >= 10) loadingView.showLoadMoreHint();
                        } else {
                            // The body did not parse into a model. The page is lowered and a
                            // failure message is shown.
                            pageNo--;
                            loadingView.showLoadFailed();
                            showLongToast(SearchPostFragment.this.getString(R.string.api_null_data));
                        }
                    }
                });
    }

    /**
     * Stores the query and reloads from page 1. If the fragment is not added, only the text is
     * kept, and it is used by the next reload.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
        reloadFromStart();
    }

    /**
     * Keeps posts in the order they arrived, users keyed by uid and groups keyed by channel id.
     * All three grow across pages until clear().
     */
    private class PostAdapter extends RecyclerView.Adapter<PostViewHolder> {
        private ArrayList<OtakuGroupPostModel> posts;
        private SparseArray<UserModel> users;
        private SparseArray<OtakuGroupModel> groups;

        public PostAdapter() {
            super();
            posts = new ArrayList<>();
            users = new SparseArray<>();
            groups = new SparseArray<>();
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PostViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_otaku_group_post, parent, false));
        }

        /**
         * Empties all three stores together, so a new query cannot pick up authors or groups from
         * the previous one.
         */
        public void clear() {
            posts.clear();
            users.clear();
            groups.clear();
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(PostViewHolder holder, int position) {
            holder.bind(posts.get(position), users, groups);
        }

        /**
         * The parameter hides the field, so posts.size() below is the number of new posts. For
         * example, with 10 posts already shown and 10 new ones, this calls
         * notifyItemRangeInserted(10, 10). When the list was empty, it refreshes everything
         * instead.
         */
        public void addPosts(ArrayList<OtakuGroupPostModel> posts) {
            int olds = this.posts.size();
            this.posts.addAll(posts);

            if (olds == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(olds, posts.size());
            }
        }

        /**
         * An entry with a uid that is already stored replaces the older one. A null map throws
         * NullPointerException at entrySet().
         */
        public void addUsers(HashMap<Integer, UserModel> users) {
            Iterator<HashMap.Entry<Integer, UserModel>> iter = users.entrySet().iterator();
            while (iter.hasNext()) {
                HashMap.Entry<Integer, UserModel> entry = iter.next();
                this.users.put(entry.getKey(), entry.getValue());
            }
        }

        /**
         * Merges groups in the same way as addUsers: the last entry for a channel id wins.
         */
        public void addGroups(HashMap<Integer, OtakuGroupModel> groups) {
            Iterator<HashMap.Entry<Integer, OtakuGroupModel>> iter = groups.entrySet().iterator();
            while (iter.hasNext()) {
                HashMap.Entry<Integer, OtakuGroupModel> entry = iter.next();
                this.groups.put(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public int getItemCount() {
            return posts.size();
        }

    }

    /**
     * Creates the level and essence labels once per holder and reuses them on every bind. The
     * title labels for special users are created anew on each bind.
     */
    private class PostViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView avatarView;
        private int avatarSize = 0;
        private TextView usernameText;
        private AppCompatImageView expandView;
        private TextView titleText;
        private AppCompatTextView contentText;
        private TextView timeText;
        private TextView viewNumText;
        private TextView replyNumText;
        private LinearLayout imageLayout;
        private int imageSize = 0;
        private AppCompatImageView preLikeIcon;
        private TextView preLikeNum;
        private LabelTextView essenceLabel;
        private LabelTextView levelLabel;
        private LinearLayout labelLayout;
        private ViewGroup.MarginLayoutParams labelParams;

        public PostViewHolder(View itemView) {
            super(itemView);

            avatarView = (AppCompatImageView) itemView.findViewById(R.id.avatar);
            expandView = (AppCompatImageView) itemView.findViewById(R.id.expand);
            usernameText = (TextView) itemView.findViewById(R.id.username);
            titleText = (TextView) itemView.findViewById(R.id.title);
            timeText = (TextView) itemView.findViewById(R.id.time);
            replyNumText = (TextView) itemView.findViewById(R.id.reply_num);
            viewNumText = (TextView) itemView.findViewById(R.id.view_num);
            labelLayout = (LinearLayout) itemView.findViewById(R.id.label_layout);

            // Shared by every label in this holder, which gives each label a 4dp left margin.
            labelParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.leftMargin = dpToPx(4);
            essenceLabel = new LabelTextView(SearchPostFragment.this.getContext());
            essenceLabel.setLayoutParams(labelParams);
            essenceLabel.setBackground(SearchPostFragment.this.getResources().getDrawable(R.drawable.label_essence));
            essenceLabel.setHeight(12);
            essenceLabel.setText(R.string.essence);
            essenceLabel.setTextColor(Color.WHITE);

            levelLabel = new LabelTextView(SearchPostFragment.this.getContext());
            levelLabel.setLayoutParams(labelParams);
            levelLabel.setBackground(SearchPostFragment.this.getResources().getDrawable(R.drawable.label_level));
            levelLabel.setHeight(12);
            levelLabel.setTextColor(Color.WHITE);

            contentText = (AppCompatTextView) itemView.findViewById(R.id.content);
            imageLayout = (LinearLayout) itemView.findViewById(R.id.image_layout);

            preLikeIcon = (AppCompatImageView) itemView.findViewById(R.id.pre_like_icon);
            preLikeNum = (TextView) itemView.findViewById(R.id.pre_like_num);

            avatarSize = SearchPostFragment.this.getResources().getDimensionPixelSize(R.dimen.comment_user_avatar_size);

            // Splits the screen width, less 10dp on each side, into four cells and takes 10dp off
            // each cell. For example, if dpToPx(10) is 30 on a 1080px-wide screen, the size is
            // (1080 - 60) / 4 - 30 = 225px.
            imageSize = ((BasicApplication.displayMetrics.widthPixels - 2 * dpToPx(10)) / 4 - dpToPx(10));
        }

        /**
         * Holders are recycled, so every view and listener the card uses is set again here,
         * including its empty state.
         */
        public void bind(final OtakuGroupPostModel post, SparseArray<UserModel> users, SparseArray<OtakuGroupModel> groups) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OtakuGroupViewPostActivity.start(SearchPostFragment.this.getContext(), post.id);
                }
            });
            // A uid of 0, or a uid missing from users, falls back to the blank UserModel below.
            boolean hasUser = post.uid != 0 && users.get(post.uid, null) != null;

            // The blank model is used when no user is found, so the avatar, level and name lines
            // below can still read it; its values are the UserModel defaults.
            UserModel user = new UserModel();

            // Emptied and refilled on each bind, so title labels from the post that last used this
            // holder do not pile up.
            labelLayout.removeAllViews();
            labelLayout.addView(levelLabel);

            if (post.essence > 0) {
                essenceLabel.setVisibility(View.VISIBLE);
                labelLayout.addView(essenceLabel);
            } else {
                essenceLabel.setVisibility(View.GONE);
            }

            if (hasUser) {
                user = users.get(post.uid);
                usernameText.setText(Html.fromHtml(user.displayName).toString());
                final UserModel clickedUser = user;
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserHomeActivity.start(SearchPostFragment.this.getContext(), clickedUser.id);
                    }
                };

                usernameText.setOnClickListener(onClickListener);
                avatarView.setOnClickListener(onClickListener);

                // One extra label is added for each title that runtimeData returns for the user's
                // special value.
                ArrayList<UserTitle> titles = BasicApplication.runtimeData.getUserTitle(user.special);

                for (UserTitle title : titles) {
                    LabelTextView specialLabel = new LabelTextView(SearchPostFragment.this.getContext());
                    specialLabel.setLayoutParams(labelParams);
                    GradientDrawable specialLabelShape = (GradientDrawable) SearchPostFragment.this.getResources().getDrawable(R.drawable.label_normal);
                    // Color.parseColor throws IllegalArgumentException if title.color is not a
                    // colour string it can parse.
                    specialLabelShape.setColor(Color.parseColor(title.color));
                    specialLabel.setBackground(specialLabelShape);
                    specialLabel.setHeight(12);
                    specialLabel.setTextColor(Color.WHITE);
                    specialLabel.setText(title.title);
                    labelLayout.addView(specialLabel);
                }

            } else {
                // Removes the old listeners, so a recycled card without a user does not open the
                // previous author's page.
                usernameText.setOnClickListener(null);
                avatarView.setOnClickListener(null);
            }
            // Runs whether or not a user was found, building the URL from the server URL, "API/"
            // and the avatar path.
            getImageManager().load(BasicApplication.serverUrl + "API/" + user.avatarUrl).override(avatarSize).centerCrop()
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(avatarView);

            DebugLog.logDebug("uid:" + post.uid + " userInfo:" + user.displayName);
            titleText.setText(Html.fromHtml(post.title).toString());
            levelLabel.setText(String.format(SearchPostFragment.this.getString(R.string.label_level), user.level));
            // Opens a two-item menu. Each item's value (1 or 2) picks the branch in onItemClick,
            // which casts it to Integer.
            expandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<SingleSelectDialogFragment.SelectItem> selectItems = new ArrayList<>();
                    selectItems.add(SingleSelectDialogFragment.createItem(SearchPostFragment.this.getString(R.string.share), 1));
                    selectItems.add(SingleSelectDialogFragment.createItem(SearchPostFragment.this.getString(R.string.tip_offs), 2));
                    SingleSelectDialogFragment singleSelectDialogFragment = SingleSelectDialogFragment.newInstance();
                    singleSelectDialogFragment.setItems(selectItems);
                    singleSelectDialogFragment.setItemClickListener(new SingleSelectDialogFragment.OnItemClickListener() {
                        @Override
                        public void onItemClick(SingleSelectDialogFragment.SelectItem item) {
                            switch ((Integer) item.value) {
                                case 1:
                                    // Share
                                    shareText(ShareUrls.postUrl(post.id, Html.fromHtml(post.title).toString()));
                                    break;

                                case 2:
                                    // TipOff
                                    showTipOffDialog(3, post.id);
                                    break;
                            }
                        }
                    });
                    singleSelectDialogFragment.show(SearchPostFragment.this.getFragmentManager(), "postMenu");
                }
            });
            contentText.setText(Html.fromHtml(post.content).toString());

            // Empty image entries are skipped. Only one row of four cells is built, so at most the
            // first four URLs appear as thumbnails, although a click passes the whole list to the
            // gallery.
            ArrayList<String> images = post.getImages();
            imageLayout.removeAllViews();

            if (images.size() > 0) {
                final ArrayList<String> imageUrls = new ArrayList<>();

                for (String image : images) {
                    if (TextUtils.isEmpty(image)) {
                        continue;
                    }
                    imageUrls.add(buildImageUrl(image));
                }
                int spanCount = 4;

                int lines = 1;

                // 第几行
                for (int i = 0; i < lines; i++) {
                    // 每行的内容
                    LinearLayout lineLayout = new LinearLayout(SearchPostFragment.this.getContext());
                    lineLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    lineLayout.setOrientation(LinearLayout.HORIZONTAL);

                    // 第几列
                    for (int j = 0; j < spanCount; j++) {
                        int index = i * spanCount + j;
                        // Cells past the last URL get empty layouts with the same size and weight,
                        // so two images still take two quarters of the row. If every entry was
                        // empty, the row holds four blanks and is still shown.
                        if (index >= imageUrls.size()) {
                            // 添加空白
                            RelativeLayout layout = new RelativeLayout(SearchPostFragment.this.getContext());
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageSize, imageSize);
                            layoutParams.weight = 1;
                            layout.setLayoutParams(layoutParams);
                            lineLayout.addView(layout);
                        } else {
                            // 每一张配图
                            final AppCompatImageView imageView = new AppCompatImageView(SearchPostFragment.this.getContext());

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageSize, imageSize);
                            layoutParams.weight = 1;

                            final RelativeLayout layout = new RelativeLayout(SearchPostFragment.this.getContext());

                            int piece = dpToPx(4);

                            layout.setPadding(piece, piece, piece, piece);
                            layout.setLayoutParams(layoutParams);
                            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            imageView.setLayoutParams(imageLayoutParams);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setClickable(true);
                            imageView.setFocusable(true);

                            // View.setForeground exists only from API 23, so older devices get no
                            // click highlight.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                imageView.setForeground(getSelectableBackground());
                            }

                            if (!TextUtils.isEmpty(imageUrls.get(index))) {
                                getImageManager().load(imageUrls.get(index)).override(imageSize).centerCrop()
                                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(imageView);
                            }

                            // Copied into a final local so the listener can open the gallery at
                            // this image's position.
                            final int finalIndex = index;
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Launch ImageGalleryActivity
                                    ImageGalleryActivity.launch(SearchPostFragment.this.getContext(), imageUrls, finalIndex);
                                }
                            });
                            layout.addView(imageView);
                            lineLayout.addView(layout);
                        }
                    }
                    imageLayout.addView(lineLayout);
                    imageLayout.setVisibility(View.VISIBLE);
                }
            } else {
                imageLayout.setVisibility(View.GONE);
            }
            // Needs the group of post.channel in groups. SparseArray.get returns null for a
            // missing key, and reading name from it would then throw.
            timeText.setText(String.format(SearchPostFragment.this.getString(R.string.post_time_with_group_name),
                    post.createtime, groups.get(post.channel).name));
            replyNumText.setText(String.valueOf(post.replynum));
            viewNumText.setText(String.valueOf(post.viewtime));
            // The like icon and count appear only when there is at least one like, and both are
            // hidden otherwise, so a recycled card cannot show the previous post's likes.
            if (post.likenum > 0) {
                preLikeIcon.setVisibility(View.VISIBLE);
                preLikeNum.setText(String.valueOf(post.likenum));
                preLikeNum.setVisibility(View.VISIBLE);
            } else {
                preLikeIcon.setVisibility(View.GONE);
                preLikeNum.setVisibility(View.GONE);
            }
        }
    }
}
