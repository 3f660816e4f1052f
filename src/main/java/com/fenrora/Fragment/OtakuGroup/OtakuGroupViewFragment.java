/*
 * Builds a group page as one RecyclerView: a header view holding the group's name, description,
 * image, follow button, essence filter and top-post rows, then PostAdapter's post cards, then a
 * ScrollLoadingView footer. refresh() fires four separate requests (detail, follow state, top
 * posts, first post page). The detail, follow and top-post answers write straight into the header.
 * Post pages flow into PostAdapter together with the user and group maps each card needs. The
 * fields page, loading and hasMore are shared by the scroll listener, refreshPosts and loadPosts:
 * loading allows one post request at a time, and hasMore stops paging after a short or empty page.
 */
package com.fenrora.Fragment.OtakuGroup;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatCheckBox;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b.a.a.HeaderViewAdapter;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.OtakuGroupDetailModel;
import com.fenrora.API.OtakuGroupPostListModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.RequestOtakuGroupPostListModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.OtakuGroupModel;
import com.fenrora.DataModel.OtakuGroupPostModel;
import com.fenrora.DataModel.UserModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.ImageGalleryActivity;
import com.fenrora.OtakuGroupViewPostActivity;
import com.fenrora.R;
import com.fenrora.UserHomeActivity;
import com.fenrora.View.LabelTextView;
import com.fenrora.View.ScrollLoadingView;
import com.fenrora.b.RoundedCornersTransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One group: its detail, follow button and top posts in the header, then its posts page by page
 * (all posts, or only essence posts).
 */
public class OtakuGroupViewFragment extends BaseFragment {
    private SwipeRefreshLayout swipeRefresh;
    private StaggeredGridLayoutManager layoutManager;
    private PostAdapter adapter;
    private ScrollLoadingView loadingView;
    private View headerView;
    private TextView followButton;
    /**
     * Mirrors the label on followButton; toggleFollow reads it to decide whether to ask for follow
     * or unfollow.
     */
    private boolean followed = false;
    /**
     * Sent as the essence flag of every post-page request and changed only by the header checkbox.
     */
    private boolean essenceOnly = false;
    /**
     * 1-based page of the post list last requested; raised before a request and stepped back when
     * that page yields nothing.
     */
    private int page = 1;
    /**
     * True from loadPosts until that request's onFinish; it blocks overlapping page loads and
     * makes refreshPosts do nothing.
     */
    private boolean loading = false;
    /**
     * Turns false once a page comes back short or with code 1, which stops the scroll listener
     * from paging until refreshPosts sets it again.
     */
    private boolean hasMore = true;

    /**
     * The group id travels in the arguments bundle under "id", where groupId() reads it back, so
     * it is still there when the fragment is recreated.
     */
    public static OtakuGroupViewFragment newInstance(int groupId) {
        OtakuGroupViewFragment fragment = new OtakuGroupViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", groupId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // A single-column staggered grid acts as a plain vertical list, so
        // findLastVisibleItemPositions below returns one entry and index 0 is the only one.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PostAdapter();
        // The wrapper places headerView before the posts and loadingView after them, so its
        // positions run one ahead of PostAdapter's because of the header.
        HeaderViewAdapter wrapperAdapter = new HeaderViewAdapter(adapter);
        headerView = inflater.inflate(R.layout.fragment_otaku_group_view_header, recyclerView, false);
        wrapperAdapter.addHeaderView(headerView);
        loadingView = new ScrollLoadingView(getContext());
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));
        wrapperAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastPos = layoutManager.findLastVisibleItemPositions(null)[0];
                if (loading || !hasMore) return;
                // Worked example: with 10 posts, the header at 0 and posts at 1 to 10, once
                // lastPos reaches 7 the test 10 < 11 holds and the next page is requested. The > 1
                // test keeps an empty or one-post list from paging.
                if (adapter.getItemCount() < lastPos + 4 && adapter.getItemCount() > 1) {
                    // page is raised before loadPosts reads it; the failure and no-more paths in
                    // loadPosts step it back.
                    page++;
                    loadPosts();
                }
            }
        });

        followButton = headerView.findViewById(R.id.follow_btn);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollow();
            }
        });
        ((AppCompatCheckBox) headerView.findViewById(R.id.essence_filter)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new filter is kept even when refreshPosts skips because a page is loading,
                // and it then applies from the next request.
                essenceOnly = isChecked;
                refreshPosts();
            }
        });

        // Deferred with post so the first load starts after onCreateView has returned and the view
        // hierarchy is in place.
        view.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
        return view;
    }

    private int groupId() {
        // Falls back to 0 when the argument is missing.
        return getArguments().getInt("id", 0);
    }

    /**
     * The four loads run in parallel and may finish in any order; each writes only its own part of
     * the header or the list.
     */
    private void refresh() {
        loadDetail();
        loadFollowState();
        loadTopPosts();
        refreshPosts();
    }

    private void refreshPosts() {
        // Skipped while a page request is in flight, so a pull-to-refresh or filter change at that
        // moment does not clear the list under that request.
        if (loading) return;
        page = 1;
        hasMore = true;
        // Clearing also drops the user and group maps, so the first page rebuilds them from
        // scratch.
        adapter.clear();
        loadPosts();
    }

    private void loadDetail() {
        RequestNormalModel model = new RequestNormalModel();
        model.id = groupId();
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_DETAIL, new ZdsStringCallback<RequestNormalModel>(model) {
            @Override
            public void onSuccess(Response<String> response) {
                // On a false check the header keeps whatever it showed before.
                if (!checkApiResponse(response.body())) return;
                OtakuGroupDetailModel detailModel = gson.fromJson(response.body(), OtakuGroupDetailModel.class);
                // Any missing layer of the answer leaves the header unchanged rather than blank.
                if (detailModel == null || !detailModel.isSuccess() || detailModel.getData() == null || detailModel.getData().group == null) {
                    return;
                }
                OtakuGroupModel group = detailModel.getData().group;
                ((TextView) headerView.findViewById(R.id.name)).setText(Html.fromHtml(group.name).toString());
                ((TextView) headerView.findViewById(R.id.description)).setText(group.description == null ? "" : Html.fromHtml(group.description).toString());
                // The image id is turned into a url by buildImageUrlForId and drawn with rounded
                // corners and a cross-fade.
                getImageManager().load(buildImageUrlForId(group.image)).apply(new RequestOptions().transform(new RoundedCornersTransform(getContext(), 6)))
                        .transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into((ImageView) headerView.findViewById(R.id.image));
            }
        });
    }

    /**
     * Whether the user follows this group comes from the user's followed-group list.
     */
    private void loadFollowState() {
        // Logged out, the button shows the plain follow label; tapping it then leads to login
        // through toggleFollow.
        if (!isLoggedIn()) {
            setFollowed(false);
            return;
        }
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_USER_FOLLOW_GROUP, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.OTAKU_GROUP_GET_USER_FOLLOW_GROUP)) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) return;
                com.fenrora.API.OtakuGroupModel model = gson.fromJson(response.body(), com.fenrora.API.OtakuGroupModel.class);
                if (model != null && model.isSuccess() && model.getData() != null) {
                    // The followed-group list is searched for this group's id; an unsuccessful or
                    // empty answer leaves the label as it was.
                    setFollowed(model.getData().followGroup.contains(groupId()));
                }
            }
        });
    }

    private void setFollowed(boolean followed) {
        this.followed = followed;
        followButton.setText(followed ? R.string.has_followed : R.string.follow);
    }

    /**
     * index 1 follows, 0 unfollows; code 1 in the answer means the group is now followed.
     */
    private void toggleFollow() {
        if (!isLoggedIn()) {
            goToLogin();
            return;
        }
        RequestNormalModel model = new RequestNormalModel();
        model.id = groupId();
        // The request always asks for the opposite of the state the button currently shows.
        model.index = followed ? 0 : 1;
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_FOLLOW_GROUP, new ZdsStringCallback<RequestNormalModel>(model) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) return;
                NoneDataReceiveModel receiveModel = gson.fromJson(response.body(), NoneDataReceiveModel.class);
                if (receiveModel != null && receiveModel.isSuccess()) {
                    // The label follows the server's code rather than the index that was sent. A
                    // failed request changes nothing, so the next tap repeats the same request.
                    setFollowed(receiveModel.getCode() == 1);
                }
            }
        });
    }

    private void loadTopPosts() {
        RequestNormalModel model = new RequestNormalModel();
        model.id = groupId();
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_TOP_POST, new ZdsStringCallback<RequestNormalModel>(model) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) return;
                OtakuGroupPostListModel listModel = gson.fromJson(response.body(), OtakuGroupPostListModel.class);
                if (listModel == null || !listModel.isSuccess() || listModel.getData() == null) return;
                // Posts topped for all groups, for the parent group, then for this group.
                ArrayList<OtakuGroupPostModel> topPosts = new ArrayList<>(listModel.getData().allTop);
                topPosts.addAll(listModel.getData().parentTop);
                topPosts.addAll(listModel.getData().selfTop);
                LinearLayout topLayout = headerView.findViewById(R.id.top_layout);
                // Cleared first so a refresh replaces the rows instead of adding a second set
                // below them.
                topLayout.removeAllViews();
                for (final OtakuGroupPostModel post : topPosts) {
                    TextView row = new TextView(getContext());
                    row.setSingleLine(true);
                    row.setEllipsize(TextUtils.TruncateAt.END);
                    row.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
                    row.setBackground(getSelectableBackground());
                    // Each row is one line cut with an ellipsis; the title is stripped of HTML
                    // markup through Html.fromHtml(...).toString() and set into the top_post_title
                    // format.
                    row.setText(String.format(getString(R.string.top_post_title), Html.fromHtml(post.title).toString()));
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a top-post row opens that post by its id, the same as
                            // tapping a card in the list.
                            OtakuGroupViewPostActivity.start(getContext(), post.id);
                        }
                    });
                    topLayout.addView(row);
                }
                // The whole block is hidden when none of the three levels had a topped post.
                topLayout.setVisibility(topPosts.size() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void loadPosts() {
        // Second guard, since both the scroll listener and refreshPosts call here.
        if (loading) return;
        loading = true;
        // The swipe spinner shows for every page load, not only for pull-to-refresh; onFinish
        // hides it.
        swipeRefresh.setRefreshing(true);
        loadingView.showLoading();
        RequestOtakuGroupPostListModel model = new RequestOtakuGroupPostListModel();
        model.gid = groupId();
        model.page = page;
        model.essence = essenceOnly;
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_POST_LIST, new ZdsStringCallback<RequestOtakuGroupPostListModel>(model) {
            @Override
            public void onError(Response<String> response) {
                // A callback that arrives after the fragment has left its activity touches no
                // views.
                if (!isAdded() || isDetached()) return;
                // Steps page back so the next scroll asks for the same page again.
                page--;
                loadingView.showLoadFailed();
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                // loading is cleared here, after onError or onSuccess has run.
                if (!isAdded() || isDetached()) return;
                loading = false;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) {
                    // A rejected answer rolls page back so the same page is asked for next time.
                    page--;
                    return;
                }
                OtakuGroupPostListModel listModel = gson.fromJson(response.body(), OtakuGroupPostListModel.class);
                if (listModel == null || !listModel.isSuccess()) {
                    page--;
                    loadingView.showLoadFailed();
                    return;
                }
                // Code 1: no more posts.
                if (listModel.getCode() == 1) {
                    hasMore = false;
                    // The empty page is not counted, so page stays at the last page that held
                    // posts.
                    page--;
                    loadingView.showNoMore();
                    return;
                }
                // Users and groups are merged before the posts are added, so the
                // notifyDataSetChanged in addPosts binds cards that can already find their author
                // and group.
                adapter.putUsers(listModel.getData().userInfo);
                adapter.putGroups(listModel.getData().group);
                adapter.addPosts(listModel.getData().post);
                // Fewer than 10 posts marks the last page: a page of 7 stops paging, while a page
                // of 10 leaves hasMore true and the next scroll asks for page + 1.
                if (listModel.getData().post.size() < 10) {
                    hasMore = false;
                    loadingView.showNoMore();
                } else {
                    loadingView.showLoadMoreHint();
                }
            }
        });
    }

    /**
     * Holds the posts of every loaded page in arrival order, plus users and groups keyed by id
     * across those pages; a card finds its author by post.uid and its group by post.channel.
     */
    private class PostAdapter extends RecyclerView.Adapter<PostHolder> {
        private ArrayList<OtakuGroupPostModel> posts = new ArrayList<>();
        private SparseArray<UserModel> users = new SparseArray<>();
        private SparseArray<OtakuGroupModel> groups = new SparseArray<>();

        @Override
        public PostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PostHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_otaku_group_post, parent, false));
        }

        @Override
        public void onBindViewHolder(PostHolder holder, int position) {
            OtakuGroupPostModel post = posts.get(position);
            // An author missing from the map binds as a new UserModel, and bind gives the name and
            // avatar a click action only when its id is above 0; a missing group is null, which
            // bind shows as an empty group name.
            holder.bind(post, users.get(post.uid, new UserModel()), groups.get(post.channel));
        }

        @Override
        public int getItemCount() {
            return posts.size();
        }

        void clear() {
            posts.clear();
            users.clear();
            groups.clear();
            notifyDataSetChanged();
        }

        void addPosts(ArrayList<OtakuGroupPostModel> newPosts) {
            posts.addAll(newPosts);
            notifyDataSetChanged();
        }

        void putUsers(HashMap<Integer, UserModel> newUsers) {
            // A page without user info leaves the map as it was; an id sent again on a later page
            // overwrites the earlier entry.
            if (newUsers == null) return;
            for (Map.Entry<Integer, UserModel> entry : newUsers.entrySet()) {
                users.put(entry.getKey(), entry.getValue());
            }
        }

        void putGroups(HashMap<Integer, OtakuGroupModel> newGroups) {
            // Same merge rule as putUsers: null is ignored and a repeated group id takes the
            // newest entry.
            if (newGroups == null) return;
            for (Map.Entry<Integer, OtakuGroupModel> entry : newGroups.entrySet()) {
                groups.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Views of one post card, looked up once per holder and filled again by bind each time the
     * holder is reused for another post.
     */
    private class PostHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView avatarView;
        private TextView usernameView;
        private TextView titleView;
        private TextView timeView;
        private TextView replyNumView;
        private TextView viewNumView;
        private LinearLayout labelLayout;
        private AppCompatTextView contentView;
        private LinearLayout imageLayout;
        private AppCompatImageView preLikeIcon;
        private TextView preLikeNumView;
        private int imageSize;

        /**
         * imageSize is worked out once per holder: on a 1080 px wide screen where dpToPx(10)
         * returns 30, (1080 - 60) / 4 - 30 gives a 225 px square per thumbnail.
         */
        PostHolder(View view) {
            super(view);
            avatarView = view.findViewById(R.id.avatar);
            // The card's expand control is hidden in this list.
            view.findViewById(R.id.expand).setVisibility(View.GONE);
            usernameView = view.findViewById(R.id.username);
            titleView = view.findViewById(R.id.title);
            timeView = view.findViewById(R.id.time);
            replyNumView = view.findViewById(R.id.reply_num);
            viewNumView = view.findViewById(R.id.view_num);
            labelLayout = view.findViewById(R.id.label_layout);
            contentView = view.findViewById(R.id.content);
            imageLayout = view.findViewById(R.id.image_layout);
            preLikeIcon = view.findViewById(R.id.pre_like_icon);
            preLikeNumView = view.findViewById(R.id.pre_like_num);
            // Four thumbnails to a row, as in the other post lists.
            imageSize = (BasicApplication.displayMetrics.widthPixels - dpToPx(10) * 2) / 4 - dpToPx(10);
        }

        void bind(final OtakuGroupPostModel post, final UserModel user, OtakuGroupModel group) {
            // Every listener and child view is set again on each bind, because a reused holder
            // still carries what it showed for its previous post.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OtakuGroupViewPostActivity.start(getContext(), post.id);
                }
            });
            usernameView.setText(Html.fromHtml(user.displayName).toString());
            // A null listener for an id of 0 or below also clears the one left by the previously
            // bound post.
            View.OnClickListener openUser = user.id > 0 ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserHomeActivity.start(getContext(), user.id);
                }
            } : null;
            usernameView.setOnClickListener(openUser);
            avatarView.setOnClickListener(openUser);
            // Avatars load from serverUrl + "API/" + avatarUrl, sized to the comment avatar
            // dimension and cropped to a circle.
            getImageManager().load(BasicApplication.serverUrl + "API/" + user.avatarUrl).override(getResources().getDimensionPixelSize(R.dimen.comment_user_avatar_size)).circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(avatarView);

            // Labels are rebuilt each time: the level label always, the essence label only when
            // post.essence is above 0.
            labelLayout.removeAllViews();
            labelLayout.addView(createLabel(String.format(getString(R.string.label_level), user.level), R.drawable.label_level));
            if (post.essence > 0) {
                labelLayout.addView(createLabel(getString(R.string.essence), R.drawable.label_essence));
            }

            titleView.setText(Html.fromHtml(post.title).toString());
            contentView.setText(Html.fromHtml(post.content).toString());
            // Without a matching group the time line still formats, with an empty string in place
            // of the group name.
            timeView.setText(String.format(getString(R.string.post_time_with_group_name), post.createtime, group == null ? "" : group.name));
            replyNumView.setText(String.valueOf(post.replynum));
            viewNumView.setText(String.valueOf(post.viewtime));
            // The like icon and count appear together, and only when likenum is above 0.
            preLikeIcon.setVisibility(post.likenum > 0 ? View.VISIBLE : View.GONE);
            preLikeNumView.setVisibility(post.likenum > 0 ? View.VISIBLE : View.GONE);
            preLikeNumView.setText(String.valueOf(post.likenum));

            imageLayout.removeAllViews();
            final ArrayList<String> imageUrls = new ArrayList<>();
            // Empty entries from getImages() are dropped, so gallery indexes count only real
            // images.
            for (String image : post.getImages()) {
                if (!TextUtils.isEmpty(image)) imageUrls.add(buildImageUrl(image));
            }
            imageLayout.setVisibility(imageUrls.size() > 0 ? View.VISIBLE : View.GONE);
            // A post without images stops here, after its image area has been hidden.
            if (imageUrls.size() == 0) return;
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // At most four thumbnails are drawn in one row; the gallery still receives every url
            // and opens at the tapped index.
            for (int i = 0; i < imageUrls.size() && i < 4; i++) {
                final int index = i;
                AppCompatImageView imageView = new AppCompatImageView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
                params.rightMargin = dpToPx(8);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageGalleryActivity.launch(getContext(), imageUrls, index);
                    }
                });
                getImageManager().load(imageUrls.get(i)).override(imageSize).transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(imageView);
                rowLayout.addView(imageView);
            }
            imageLayout.addView(rowLayout);
        }

        /**
         * Each label sits 4 dp to the right of the view before it, with white text on the given
         * drawable.
         */
        private LabelTextView createLabel(String text, int background) {
            LabelTextView label = new LabelTextView(getContext());
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = dpToPx(4);
            label.setLayoutParams(params);
            label.setBackground(getResources().getDrawable(background));
            label.setHeight(12);
            label.setTextColor(Color.WHITE);
            label.setText(text);
            return label;
        }
    }
}
