/*
 * Shows a signed-in user's followed groups as a horizontal strip above a vertical feed of posts
 * fetched page by page, with ad cards mixed into each page. reloadAll starts every fresh load: it
 * runs once after the view is built, on pull-to-refresh, when the user id changes, and when
 * TimeUtils.seconds differs from the value last seen at onStart. The followed-groups request fills
 * GroupAdapter, and when it finishes updateEmptyViews chooses between the sign-in prompt, the
 * no-follow prompt and the post list. The post request fills PostAdapter, whose users and groups
 * maps let each PostHolder find a post's author and group by id. Paging state (page, loadingPosts,
 * hasMorePosts, pageRequest) is shared by the scroll listener, which asks for the next page, and
 * the request callbacks, which move page back on failure.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.b.a.a.HeaderViewAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.OtakuGroupModel;
import com.fenrora.API.OtakuGroupPostListModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.AdModel;
import com.fenrora.DataModel.OtakuGroupPostModel;
import com.fenrora.DataModel.UserModel;
import com.fenrora.DataModel.UserTitle;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.Fragment.dialog.SingleSelectDialogFragment;
import com.fenrora.ImageGalleryActivity;
import com.fenrora.LoginActivity;
import com.fenrora.OtakuGroupViewGroupActivity;
import com.fenrora.OtakuGroupViewPostActivity;
import com.fenrora.R;
import com.fenrora.UserHomeActivity;
import com.fenrora.View.LabelTextView;
import com.fenrora.View.ScrollLoadingView;
import com.fenrora.b.RoundedCornersTransform;
import com.fenrora.b.ShareUrls;
import com.fenrora.b.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Every view field below stays null until onCreateView runs; updateEmptyViews checks
 * noSignInLayout for that reason, while the other methods expect the view to exist.
 */
public class OtakuGroupFollowFragment extends BaseFragment {

    private FrameLayout frameLayout;
    /**
     * Prompts shown in place of the post list: a tap on noSignInLayout opens the login screen, and
     * a tap on noFollowLayout is passed to emptyListener. updateEmptyViews sets which of them is
     * visible.
     */
    private RelativeLayout noSignInLayout, noFollowLayout;
    /**
     * May stay null; every call site checks it before calling onEmpty.
     */
    private EmptyListener emptyListener;
    /**
     * Footer row of the post list. Its state (loading, failed, no more, load-more hint) is set
     * only by loadRecommendPosts and its callbacks.
     */
    private ScrollLoadingView loadMoreView;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView postRecyclerView, groupRecyclerView;
    private StaggeredGridLayoutManager postLayoutManager, groupLayoutManager;
    private PostAdapter postAdapter;
    private GroupAdapter groupAdapter;
    /**
     * One-based number of the last post page requested. The scroll listener raises it before a
     * request, and the failure paths lower it so the same page is asked for again. Example: a
     * request for page 3 fails, page drops back to 2, and the next scroll asks for 3 again.
     */
    private int page = 1;
    /**
     * loadingPosts blocks a second post request while one is pending. hasMorePosts turns false
     * once the server answers with code 1, which stops the scroll listener from paging until
     * reloadAll sets it back.
     */
    private boolean loadingPosts = false, hasMorePosts = true;
    // The request of the page being loaded; answers to one that a refresh replaced are dropped.
    private RequestNormalModel pageRequest;

    /**
     * Remembers the TimeUtils.seconds value the current list was loaded with.
     */
    private int lastSessionChange = TimeUtils.seconds;
    /**
     * followLoaded stays false until the first followed-groups request finishes, so
     * updateEmptyViews does not show the no-follow prompt before any answer has arrived.
     * loadingFollow keeps a second such request from starting in the meantime.
     */
    private boolean followLoaded = false, loadingFollow = false;
    /**
     * User id the list was last reloaded for by onUserDataUpdated. It starts at 0, so a signed-in
     * user with a positive id causes one reload on the first update.
     */
    private int lastUserId = 0;

    public static OtakuGroupFollowFragment newInstance() {
        return new OtakuGroupFollowFragment();
    }

    /**
     * Starts over from an empty state. The group strip is cleared for everyone. For a signed-in
     * user (id above 0), the followed groups are requested unless a request is already pending,
     * and paging restarts at page 1. Setting loadingPosts to false lets the new page-1 request go
     * out even while an older one is pending; the older one is then ignored because pageRequest no
     * longer points to it. A signed-out user gets the sign-in prompt, the spinner stops and the
     * listener is told the list is empty.
     */
    private void reloadAll() {
        groupAdapter.clear();
        groupAdapter.notifyDataSetChanged();
        if (BasicApplication.user.id > 0) {
            loadFollowedGroups();
            page = 1;
            hasMorePosts = true;
            loadingPosts = false;
            postAdapter.clear();
            postAdapter.notifyDataSetChanged();
            loadRecommendPosts();
        } else {
            updateEmptyViews();
            swipeRefresh.setRefreshing(false);
            if (emptyListener != null) {
                emptyListener.onEmpty();
            }
        }
    }

    /**
     * Fetches the groups the user follows into the header strip. Because of the loadingFollow
     * guard, a call made while a request is pending does nothing, so no duplicate request is sent.
     */
    private void loadFollowedGroups() {
        if (loadingFollow) {
            return;
        }
        loadingFollow = true;
        // Removes groups from any earlier load, so addGroups appends to an empty list and takes
        // its full notifyDataSetChanged branch.
        if (groupAdapter.getItemCount() > 0) {
            groupAdapter.clear();
            groupAdapter.notifyDataSetChanged();
        }
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_USER_FOLLOW_GROUP, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.OTAKU_GROUP_GET_USER_FOLLOW_GROUP)) {
            @Override
            public void onFinish() {
                // Callbacks can arrive after the fragment has left its activity; returning early
                // here avoids touching views or calling getString at that point.
                if (!isAdded()) {
                    return;
                }
                if (isDetached()) {
                    return;
                }
                // In the okgo order, onFinish follows the success or error handler. So
                // updateEmptyViews sees the groups addGroups has just added and can choose between
                // the strip and the no-follow prompt.
                followLoaded = true;
                loadingFollow = false;
                updateEmptyViews();
            }

            @Override
            public void onSuccess(Response<String> response) {
                // When checkApiResponse rejects the body, nothing is added; onFinish still updates
                // the empty views for whatever the strip holds.
                if (!checkApiResponse(response.body())) {
                    return;
                }
                OtakuGroupModel model = gson.fromJson(response.body(), OtakuGroupModel.class);
                // A body that parses to null gets a toast, while a parsed model that is not
                // successful is dropped without a message.
                if (model != null) {
                    if (model.isSuccess()) {
                        // addGroups ignores a null collection, so the null check below only
                        // decides whether the listener hears about an empty follow list.
                        groupAdapter.addGroups(model.getData().collection);
                        if (model.getData().collection == null || model.getData().collection.size() == 0) {
                            if (emptyListener != null) {
                                emptyListener.onEmpty();
                            }
                        }
                    }
                } else {
                    showShortToast(getString(R.string.api_null_data));
                }
            }
        });
    }

    /**
     * Requests post page `page` from the most-replied endpoint and appends it. The request object
     * is stored in pageRequest, and each callback compares its own captured request with it.
     * Answers to a request that reloadAll has replaced are therefore dropped without touching
     * paging state. Only the onFinish of the current request clears loadingPosts and stops the
     * spinner.
     */
    private void loadRecommendPosts() {
        if (loadingPosts) {
            return;
        }
        loadingPosts = true;
        loadMoreView.showLoading();
        swipeRefresh.setRefreshing(true);
        RequestNormalModel model = new RequestNormalModel();
        // Catches page after it has been lowered below 1. Example: page 1 fails, page becomes 0,
        // and the next call resets it to 1.
        if (page < 1) {
            page = 1;
        }
        model.page = page;
        model.index = 1;
        pageRequest = model;
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_MOST_REPLY_IN_TIME, new ZdsStringCallback<RequestNormalModel>(model) {
            @Override
            public void onError(Response<String> response) {
                if (!isAdded()) {
                    return;
                }
                // A stale request returns here, so its failure cannot change the footer or page
                // after a refresh.
                if (isDetached() || model != pageRequest) {
                    return;
                }
                // On a network error the footer shows the failure, and page steps back so the next
                // scroll retries the same page.
                loadMoreView.showLoadFailed();
                showLongToast(getString(R.string.api_request_failed));
                page--;
            }

            @Override
            public void onFinish() {
                if (!isAdded()) {
                    return;
                }
                if (isDetached() || model != pageRequest) {
                    return;
                }
                // Only the current request gets here, so an outdated answer never stops the
                // spinner of the refresh that replaced it.
                swipeRefresh.setRefreshing(false);
                loadingPosts = false;
            }

            @Override
            public void onSuccess(Response<String> response) {
                // Here model still means the captured request; the parsed response declared below
                // hides that name only from its own line on. The check comes before parsing, so a
                // stale answer is discarded whole and its page-- cannot undo a newer request's
                // paging.
                if (model != pageRequest) {
                    return;
                }
                if (!checkApiResponse(response.body())) {
                    page--;
                    return;
                }
                OtakuGroupPostListModel model = gson.fromJson(response.body(), OtakuGroupPostListModel.class);
                if (model != null) {
                    if (model.isSuccess()) {
                        // Code 1 in a successful response marks the end of the feed. Nothing is
                        // added, hasMorePosts stops further paging, and page goes back to the
                        // previous page.
                        if (model.getCode() == 1) {
                            hasMorePosts = false;
                            page--;
                            loadMoreView.showNoMore();
                            return;
                        }
                        // A page with fewer than 10 posts gets the no-more footer; a page with 10
                        // or more gets the load-more hint once the rows are added.
                        if (model.getData().post.size() < 10) {
                            loadMoreView.showNoMore();
                        }
                        // Users and groups go in before the posts, so both maps are filled by the
                        // time the new rows are bound.
                        postAdapter.putUsers(model.getData().userInfo);
                        postAdapter.putGroups(model.getData().group);
                        postAdapter.addPosts(model.getData().post, model.getData().postAd);
                        if (model.getData().post.size() >= 10) loadMoreView.showLoadMoreHint();
                    } else {
                        // A response that is not successful also moves page back and marks the
                        // footer as failed, but shows no toast.
                        page--;
                        loadMoreView.showLoadFailed();
                    }
                } else {
                    page--;
                    loadMoreView.showLoadFailed();
                    showLongToast(getString(R.string.api_null_data));
                }
            }
        });
    }

    /**
     * Chooses which of the sign-in prompt, the no-follow prompt and the post list is visible, and
     * returns at once if onCreateView has not assigned the views yet. Signed out: the sign-in
     * prompt shows and the list is hidden. Signed in, follow request not finished: only the
     * sign-in prompt is hidden. Signed in with at least one followed group: the list shows and the
     * no-follow prompt is hidden. Signed in with none: the list is hidden and the no-follow prompt
     * shows.
     */
    private void updateEmptyViews() {
        if (noSignInLayout == null) {
            return;
        }
        if (BasicApplication.user.id > 0) {
            noSignInLayout.setVisibility(View.GONE);
            if (!followLoaded) {
                return;
            }
            if (groupAdapter != null && groupAdapter.getItemCount() > 0) {
                postRecyclerView.setVisibility(View.VISIBLE);
            } else {
                postRecyclerView.setVisibility(View.GONE);
                noFollowLayout.setVisibility(View.VISIBLE);
                // Returning here skips the last line of the method, which would hide the prompt
                // just shown.
                return;
            }
        } else {
            noSignInLayout.setVisibility(View.VISIBLE);
            postRecyclerView.setVisibility(View.GONE);
        }
        noFollowLayout.setVisibility(View.GONE);
    }

    /**
     * Builds one scrolling container, the post RecyclerView. The group strip and the loading
     * footer are not separate layout children; they are a header and a footer of a
     * HeaderViewAdapter that wraps PostAdapter, so the strip scrolls away together with the posts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_otaku_group_user_follow, container, false);

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(swipeRefresh);

        frameLayout = view.findViewById(R.id.frame_layout);
        noSignInLayout = view.findViewById(R.id.no_sign_in_layout);
        noSignInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.start(v.getContext());
            }
        });

        noFollowLayout = view.findViewById(R.id.no_follow_layout);
        noFollowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emptyListener != null) {
                    emptyListener.onEmpty();
                }
            }
        });

        //帖子部分
        postRecyclerView = view.findViewById(R.id.recycler_view);
        // A vertical staggered grid with one span lays out like a plain list. The scroll listener
        // reads that single span's last visible position as findLastVisibleItemPositions(null)[0].
        postLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        postRecyclerView.setLayoutManager(postLayoutManager);
        postAdapter = new PostAdapter();
        //圈子标签部分
        groupRecyclerView = new RecyclerView(getContext());
        // The strip is created in code, so its layout params are set here; MarginLayoutParams
        // carries the 50 dp left indent.
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = dpToPx(50);
        groupRecyclerView.setLayoutParams(layoutParams);
        // A horizontal staggered grid with one span puts every followed group on a single
        // sideways-scrolling row.
        groupLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        groupRecyclerView.setLayoutManager(groupLayoutManager);
        groupAdapter = new GroupAdapter();
        groupRecyclerView.setAdapter(groupAdapter);

        loadMoreView = new ScrollLoadingView(getContext());
        loadMoreView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));

        // The RecyclerView gets the wrapper, not PostAdapter, so positions the layout manager
        // reports include the header and footer rows.
        HeaderViewAdapter wrapperAdapter = new HeaderViewAdapter(postAdapter);
        wrapperAdapter.addHeaderView(groupRecyclerView);
        wrapperAdapter.addFooterView(loadMoreView);

        postRecyclerView.setAdapter(wrapperAdapter);
        postRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page once fewer than six positions remain between the last
                // visible row and the post count. Example: with 20 posts and last visible position
                // 15, 20 < 21 holds and the next page is requested; at position 13, 20 < 19 fails
                // and nothing happens. A post count of zero never triggers paging, which leaves
                // the first page to reloadAll.
                final int lastItemIndex = postLayoutManager.findLastVisibleItemPositions(null)[0];
                if (!loadingPosts && hasMorePosts && postAdapter.getItemCount() > 0 && (postAdapter.getItemCount() < lastItemIndex + 6)) {
                    // page is raised here, before the call, because loadRecommendPosts never
                    // raises it itself.
                    page++;
                    loadRecommendPosts();
                }
            }
        });

        // A pull-to-refresh is a full reload, including the group strip.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadAll();
            }
        });

        // Posting delays the first reloadAll until after onCreateView has returned, by which time
        // every view and adapter it uses is assigned.
        view.post(new Runnable() {
            @Override
            public void run() {
                reloadAll();
            }
        });

        return view;
    }

    /**
     * onEmpty is called, with no data, in three cases: the follow list comes back empty, a reload
     * happens while signed out, or the no-follow prompt is tapped.
     */
    interface EmptyListener {
        void onEmpty();
    }

    public void setEmptyListener(EmptyListener emptyListener) {
        this.emptyListener = emptyListener;
    }

    /**
     * Reloads only when TimeUtils.seconds has changed since the last check. The empty views are
     * updated on every call.
     */
    public void refreshIfSettingChanged() {
        updateEmptyViews();
        if (lastSessionChange != TimeUtils.seconds) {
            // The new value is stored before reloading, so a later onStart with no further change
            // does not reload again.
            lastSessionChange = TimeUtils.seconds;
            reloadAll();
        }
    }

    /**
     * reloadAll and the stored id both read BasicApplication.user.id, so lastUserId always records
     * the id the list was just reloaded for.
     */
    @Override
    public void onUserDataUpdated() {
        if (lastUserId != BasicApplication.user.id) {
            reloadAll();
            lastUserId = BasicApplication.user.id;
        }
    }

    /**
     * On each start the empty views are matched to the current sign-in state, and a reload follows
     * if TimeUtils.seconds has changed.
     */
    @Override
    public void onStart() {
        super.onStart();
        refreshIfSettingChanged();
    }

    /**
     * 帖子Adapter
     */
    private class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Posts and ads mixed in display order; getItemViewType tells them apart by class.
         */
        private ArrayList<Object> posts;
        /**
         * Authors and groups keyed by id, filled from each page's maps and read by PostHolder.bind
         * through post.uid and post.channel. A later page replaces an entry that has the same id.
         */
        private SparseArray<UserModel> users;
        private SparseArray<com.fenrora.DataModel.OtakuGroupModel> groups;

        public PostAdapter() {
            posts = new ArrayList<>();
            users = new SparseArray<>();
            groups = new SparseArray<>();
        }

        /**
         * Empties the data only; the caller has to notify the adapter afterwards, as reloadAll
         * does.
         */
        public void clear() {
            posts.clear();
            users.clear();
            groups.clear();
        }

        /**
         * Appends one page. Ads are first inserted into a copy of the page. The first ad's index
         * is random in 1..3 and is used only if it lies below the list's current size, so an ad is
         * never placed before the first post or after the last one; an ad whose index is out of
         * range is left out. Example: 10 posts with a first index of 2 put the ad at index 2 of
         * the batch, making 11 entries.
         */
        public synchronized void addPosts(ArrayList<OtakuGroupPostModel> morePosts, ArrayList<AdModel> ads) {
            int offset = posts.size();
            ArrayList<Object> postList = new ArrayList<>(morePosts);
            //添加广告
            if (ads != null && ads.size() > 0) {
                Random random = new Random();
                int i = random.nextInt(3) + 1;
                for (AdModel ad : ads) {
                    if (i < postList.size()) {
                        postList.add(i, ad);
                    }
                    i += random.nextInt(i + 1) + (postList.size() - i);
                }
            }
            posts.addAll(postList);
            if (offset == 0) {
                notifyDataSetChanged();
            } else {
                // The range starts at the previous item count, while the first batch (offset
                // 0) refreshes the whole list instead.
                notifyItemRangeInserted(offset, postList.size());
            }
        }

        /**
         * Merges one page's id-to-user map; a duplicate id replaces the earlier user.
         */
        public void putUsers(HashMap<Integer, UserModel> userData) {
            for (Map.Entry<Integer, UserModel> entry : userData.entrySet()) {
                users.put(entry.getKey(), entry.getValue());
            }
        }

        public void putGroups(HashMap<Integer, com.fenrora.DataModel.OtakuGroupModel> groupData) {
            for (Map.Entry<Integer, com.fenrora.DataModel.OtakuGroupModel> entry : groupData.entrySet()) {
                groups.put(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public int getItemCount() {
            return posts.size();
        }

        /**
         * Returns 1 for posts and 2 for ads. onCreateViewHolder tests only for 2, so every other
         * type gets a post card.
         */
        @Override
        public int getItemViewType(int position) {
            if (posts.get(position) instanceof OtakuGroupPostModel) {
                return 1;
            } else if (posts.get(position) instanceof AdModel) {
                return 2;
            }
            return super.getItemViewType(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The holder class, which follows the view type, decides which bind runs.
            if (holder instanceof PostHolder) {
                ((PostHolder) holder).bind((OtakuGroupPostModel) posts.get(position), users, groups);
            }
            if (holder instanceof AdHolder) {
                ((AdHolder) holder).bind((AdModel) posts.get(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                View postView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_post_ad, parent, false);
                return new AdHolder(postView);
            } else {
                View postView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_otaku_group_post, parent, false);
                return new PostHolder(postView);
            }
        }
    }

    private class PostHolder extends RecyclerView.ViewHolder {
        private int imageSize, avatarSize;
        private AppCompatImageView avatarView, expandIcon, preLikeIcon;
        private TextView usernameView, titleView, timeView, replyNumView, viewNumView, preLikeNumView;
        private AppCompatTextView contentView;
        /**
         * essenceLabel and levelLabel are built once per holder and re-added on each bind; title
         * labels are created anew every bind.
         */
        private LabelTextView essenceLabel, levelLabel;
        private ViewGroup.MarginLayoutParams labelParams;
        private LinearLayout labelLayout, imageLayout;

        public PostHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatar);
            expandIcon = itemView.findViewById(R.id.expand);
            usernameView = itemView.findViewById(R.id.username);
            titleView = itemView.findViewById(R.id.title);
            timeView = itemView.findViewById(R.id.time);
            replyNumView = itemView.findViewById(R.id.reply_num);
            viewNumView = itemView.findViewById(R.id.view_num);
            labelLayout = itemView.findViewById(R.id.label_layout);
            // One params object is shared by every label in this holder and gives each label a 4
            // dp left gap.
            labelParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.leftMargin = dpToPx(4);
            essenceLabel = new LabelTextView(getContext());
            essenceLabel.setLayoutParams(labelParams);
            essenceLabel.setBackground(getResources().getDrawable(R.drawable.label_essence));
            essenceLabel.setHeight(12);
            essenceLabel.setText(R.string.essence);
            essenceLabel.setTextColor(0xffffffff);
            levelLabel = new LabelTextView(getContext());
            levelLabel.setLayoutParams(labelParams);
            levelLabel.setBackground(getResources().getDrawable(R.drawable.label_level));
            levelLabel.setHeight(12);
            levelLabel.setTextColor(0xffffffff);
            contentView = itemView.findViewById(R.id.content);
            imageLayout = itemView.findViewById(R.id.image_layout);
            preLikeIcon = itemView.findViewById(R.id.pre_like_icon);
            preLikeNumView = itemView.findViewById(R.id.pre_like_num);

            avatarSize = getResources().getDimensionPixelSize(R.dimen.comment_user_avatar_size);
            // Width of one of four image cells: the screen width minus 10 dp on each side, split
            // four ways, minus a 10 dp gap. Example: a 1080 px width with dpToPx(10) = 30 gives
            // (1080 - 60) / 4 - 30 = 225 px.
            imageSize = (BasicApplication.displayMetrics.widthPixels - dpToPx(10) * 2) / 4 - dpToPx(10);
        }

        /**
         * Fills the card from post and looks up its author and group in the adapter's maps.
         * Holders are recycled, so every view one post can change (labels, click listeners, image
         * rows, like count) is set or reset again for each post.
         */
        public void bind(final OtakuGroupPostModel post, SparseArray<UserModel> userData, SparseArray<com.fenrora.DataModel.OtakuGroupModel> groupData) {
            View.OnClickListener onPostClicked = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OtakuGroupViewPostActivity.start(getContext(), post.id);
                }
            };
            itemView.setOnClickListener(onPostClicked);
            // The author is looked up only for a nonzero uid that is present in userData.
            // Otherwise a new UserModel is used, so the avatar and level lines below still have an
            // object to read from.
            boolean hasUser = post.uid != 0 && userData.get(post.uid, null) != null;
            final UserModel postUser = hasUser ? userData.get(post.uid) : new UserModel();

            // removeAllViews drops the labels left from the previous bind; levelLabel goes back
            // first, so it is always the leftmost label.
            labelLayout.removeAllViews();
            labelLayout.addView(levelLabel);
            if (post.essence > 0) {
                essenceLabel.setVisibility(View.VISIBLE);
                labelLayout.addView(essenceLabel);
            } else {
                essenceLabel.setVisibility(View.GONE);
            }

            if (hasUser) {
                UserModel user = userData.get(post.uid);
                usernameView.setText(Html.fromHtml(user.displayName).toString());
                //点击用户打开个人主页
                View.OnClickListener onClickUser = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserHomeActivity.start(getContext(), postUser.id);
                    }
                };
                usernameView.setOnClickListener(onClickUser);
                avatarView.setOnClickListener(onClickUser);
                //添加称号
                ArrayList<UserTitle> titles = BasicApplication.runtimeData.getUserTitle(user.special);
                // Each title becomes a label colored from title.color. That value must be a string
                // Color.parseColor accepts, such as #RRGGBB, or it throws
                // IllegalArgumentException.
                for (UserTitle title : titles) {
                    LabelTextView labelTextView = new LabelTextView(getContext());
                    labelTextView.setLayoutParams(labelParams);
                    GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.label_normal);
                    gradientDrawable.setColor(Color.parseColor(title.color));
                    labelTextView.setBackground(gradientDrawable);
                    labelTextView.setHeight(12);
                    labelTextView.setTextColor(0xffffffff);
                    labelTextView.setText(title.title);
                    labelLayout.addView(labelTextView);
                }
            } else {
                // Cleared for posts without a known author, so a recycled holder does not open the
                // previous author's page.
                usernameView.setOnClickListener(null);
                avatarView.setOnClickListener(null);
            }
            // The avatar URL is the server URL, then "API/", then the author's avatarUrl, decoded
            // at the comment avatar size and cropped to a circle.
            getImageManager().load(BasicApplication.serverUrl + "API/" + postUser.avatarUrl).override(avatarSize).circleCrop().transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(avatarView);
            titleView.setText(Html.fromHtml(post.title).toString());
            if (post.essence > 0) {
                essenceLabel.setVisibility(View.VISIBLE);
            } else {
                essenceLabel.setVisibility(View.GONE);
            }
            levelLabel.setText(String.format(getString(R.string.label_level), postUser.level));
            expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<SingleSelectDialogFragment.SelectItem> items = new ArrayList<>();
                    items.add(SingleSelectDialogFragment.createItem(getString(R.string.share), 1));
                    items.add(SingleSelectDialogFragment.createItem(getString(R.string.tip_offs), 2));
                    SingleSelectDialogFragment dialog = SingleSelectDialogFragment.newInstance();
                    dialog.setItems(items);
                    dialog.setItemClickListener(new SingleSelectDialogFragment.OnItemClickListener() {
                        @Override
                        public void onItemClick(SingleSelectDialogFragment.SelectItem item) {
                            // Menu values: 1 shares a link built from the post id and the title
                            // with its HTML removed; 2 opens the tip-off dialog for this post.
                            switch ((int) item.value) {
                                case 1:
                                    shareText(ShareUrls.postUrl(post.id, Html.fromHtml(post.title).toString()));
                                    break;
                                case 2:
                                    showTipOffDialog(3, post.id);
                                    break;
                            }
                        }
                    });
                    dialog.show(getFragmentManager(), "postMenu");
                }
            });
            contentView.setText(Html.fromHtml(post.content).toString());
            //添加图片
            final ArrayList<String> postImages = post.getImages();
            imageLayout.removeAllViews();
            // Empty entries are skipped before URLs are built, so indices into availableImages
            // match the list the gallery receives, not post.getImages().
            if (postImages.size() > 0) {
                final ArrayList<String> availableImages = new ArrayList<>();
                for (String item : postImages) {
                    if (!TextUtils.isEmpty(item)) {
                        availableImages.add(buildImageUrl(item));
                    }
                }
                //计算图片行数
                int imageRows = (int) Math.ceil(availableImages.size() / 4d);
                // The row count is ceil(count / 4), and anything above two rows becomes one row.
                // Example: 3 images give 1 row, 6 give 2 rows (4 + 2), and 9 give 1 row showing
                // the first four; the long-press gallery still receives every image.
                if (imageRows > 2) {
                    imageRows = 1;
                }
                for (int i = 0; i < imageRows; i++) {
                    //每一行的容器
                    LinearLayout linearLayout = new LinearLayout(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    linearLayout.setLayoutParams(params);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    // 本行一共显示几张图片
                    for (int j = 0; j < 4; j++) {
                        int index = i * 4 + j;
                        if (index < availableImages.size()) {
                            //图片
                            final int imagePosition = index;
                            AppCompatImageView imageView = new AppCompatImageView(getContext());
                            int height = imageSize;
                            // Cells get taller when there are fewer rows: one row is 2 × imageSize
                            // tall and two rows are 1.5 ×. With imageSize 225 that is 450 px or
                            // 337 px, and weight 1 spreads the cells across the row.
                            switch (imageRows) {
                                case 1:
                                    height = imageSize * 2;
                                    break;
                                case 2:
                                    height = (int) (imageSize * 1.5);
                                    break;
                                case 3:
                                    height = (int) (imageSize * 1.3);
                                    break;
                            }
                            LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(imageSize, height);
                            imageViewLayoutParams.weight = 1;
                            RelativeLayout relativeLayout = new RelativeLayout(getContext());
                            int padding = dpToPx(4);
                            relativeLayout.setPadding(padding, padding, padding, padding);
                            relativeLayout.setLayoutParams(imageViewLayoutParams);
                            RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            ivParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            imageView.setLayoutParams(ivParams);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setClickable(true);
                            imageView.setFocusable(true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                imageView.setForeground(getSelectableBackground());
                            }
                            if (!TextUtils.isEmpty(availableImages.get(imagePosition))) {
                                // The bitmap is decoded at 1.5 × the cell height, for example 675
                                // px for a one-row cell of 450 px.
                                getImageManager().asBitmap().load(availableImages.get(imagePosition)).override((int) ((imageRows == 4 ? imageSize : height) * 1.5)).centerCrop().transition(BitmapTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(imageView);
                            }
                            // A tap opens the post, like the rest of the card; a long press opens
                            // the gallery at this image.
                            imageView.setOnClickListener(onPostClicked);
                            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    ImageGalleryActivity.launch(getContext(), availableImages, imagePosition);
                                    return true;
                                }
                            });
                            relativeLayout.addView(imageView);
                            linearLayout.addView(relativeLayout);
                        } else {
                            break;
                        }
                    }
                    imageLayout.addView(linearLayout);
                    imageLayout.setVisibility(View.VISIBLE);
                }
            } else {
                imageLayout.setVisibility(View.GONE);
            }
            // The group name comes from groupData through post.channel; if the group is missing,
            // the name slot in the format is empty.
            timeView.setText(String.format(getString(R.string.post_time_with_group_name), post.createtime, groupData.get(post.channel) == null ? "" : groupData.get(post.channel).name));
            replyNumView.setText(String.valueOf(post.replynum));
            viewNumView.setText(String.valueOf(post.viewtime));
            // The like icon and count show only when likenum is above zero.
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

    /**
     * Holds the followed groups for the horizontal header strip. clear does not notify, so callers
     * do it.
     */
    private class GroupAdapter extends RecyclerView.Adapter {

        private ArrayList<com.fenrora.DataModel.OtakuGroupModel> groups;

        public GroupAdapter() {
            groups = new ArrayList<>();
        }

        private void clear() {
            groups.clear();
        }

        public GroupHolder createHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_item_otaku_group, parent, false);
            return new GroupHolder(view);
        }

        public void bindHolder(GroupHolder holder, int position) {
            holder.bind(groups.get(position));
        }

        /**
         * A null list is ignored. The first batch refreshes the whole strip, and later batches
         * notify only the appended range, which starts at the old size.
         */
        public void addGroups(ArrayList<com.fenrora.DataModel.OtakuGroupModel> newGroups) {
            if (newGroups == null) {
                return;
            }
            int offset = groups.size();
            groups.addAll(newGroups);
            if (offset == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(offset, newGroups.size());
            }
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((GroupHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    private class GroupHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ImageView iconView;
        RequestOptions glideOptions;

        public GroupHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.text);
            iconView = view.findViewById(R.id.image);
            // The rounded-corner transform is built once per holder and reused on every bind.
            glideOptions = new RequestOptions().transform(new RoundedCornersTransform(getContext(), 6));
        }

        private void bind(final com.fenrora.DataModel.OtakuGroupModel group) {
            nameView.setText(Html.fromHtml(group.name));
            // The group icon is loaded at 50 dp, matching the strip's 50 dp left indent.
            getImageManager().load(buildImageUrlForId(group.image)).apply(glideOptions).override(dpToPx(50)).transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(iconView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the group's own screen, passing its id and name.
                    OtakuGroupViewGroupActivity.start(getContext(), group.id, group.name);
                }
            });
        }
    }

    private class AdHolder extends RecyclerView.ViewHolder {

        private AppCompatImageView imageView;

        AdHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // The banner height is a sixth of the screen width, for example 180 px on a 1080 px
            // screen; it is set once per holder because the width does not change.
            params.height = BasicApplication.displayMetrics.widthPixels / 6;
            imageView.setLayoutParams(params);
            imageView.setClickable(true);
            imageView.setFocusable(true);
        }

        public void bind(final AdModel ad) {
            getImageManager().load(buildImageUrlForId(ad.image)).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // handleUrlAction gets the first chance at the ad's url; only when it returns
                    // false does openUrl open it.
                    if (!BasicApplication.handleUrlAction(getContext(), ad.url)) {
                        openUrl(ad.url);
                    }
                }
            });
        }
    }

}
