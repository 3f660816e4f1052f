/*
 * Shows one group post at the top of a list with its replies below. onCreateView wraps
 * ReplyAdapter in a HeaderViewAdapter with an inflated post header and a ScrollLoadingView footer,
 * then calls refresh, which swipe-to-refresh also calls. loadPost stores the answer in postData,
 * and bindPost fills the header, whose like and collect buttons send their own requests and update
 * postData and their text in place. loadReplyList appends pages of replies and moves nextIndex,
 * guarded by the loading and hasMore flags it shares with the scroll listener. bindUser draws the
 * author block for the header and for every row.
 */
package com.fenrora.Fragment.OtakuGroup;

import android.graphics.Color;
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
import android.widget.TextView;

import com.b.a.a.HeaderViewAdapter;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.OtakuGroupPostModel;
import com.fenrora.API.OtakuGroupReplyListModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.OtakuGroupReplyModel;
import com.fenrora.DataModel.UserModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.ImageGalleryActivity;
import com.fenrora.OtakuGroupViewGroupActivity;
import com.fenrora.OtakuGroupViewReplyActivity;
import com.fenrora.R;
import com.fenrora.RewardLogActivity;
import com.fenrora.UserHomeActivity;
import com.fenrora.View.LabelTextView;
import com.fenrora.View.ScrollLoadingView;
import com.fenrora.b.HtmlTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One post (header) and its replies in floor order. Replies are paged by cursor: index is the id
 * of the last reply received, so loading again after a new reply fetches only what came after.
 */
public class OtakuGroupPostFragment extends BaseFragment {
    private SwipeRefreshLayout swipeRefresh;
    private StaggeredGridLayoutManager layoutManager;
    private ReplyAdapter adapter;
    private ScrollLoadingView loadingView;
    /**
     * Inflated once. bindPost finds its children by id on every successful post load and rebinds
     * them.
     */
    private View headerView;
    /**
     * Null until the first successful post load. The like and collect handlers change its fields
     * after their requests succeed.
     */
    private OtakuGroupPostModel.OtakuGroupPost postData;
    /**
     * Cursor sent as index, where 0 asks for the first floor.
     */
    private int nextIndex = 0;
    /**
     * True from the start of a reply-list request until its onFinish, and loadReplyList ignores
     * calls in between.
     */
    private boolean loading = false;
    /**
     * False once the server reports no replies after the cursor, until resetHasMore sets it again.
     */
    private boolean hasMore = true;

    /**
     * The post id is stored under "id" and read back by loadPost and loadReplyList, with 0 as the
     * default.
     */
    public static OtakuGroupPostFragment newInstance(int postId) {
        OtakuGroupPostFragment fragment = new OtakuGroupPostFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", postId);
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
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ReplyAdapter();
        HeaderViewAdapter wrapperAdapter = new HeaderViewAdapter(adapter);
        headerView = inflater.inflate(R.layout.fragment_otaku_group_post_header, recyclerView, false);
        wrapperAdapter.addHeaderView(headerView);
        loadingView = new ScrollLoadingView(getContext());
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));
        wrapperAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With one span, the single entry of findLastVisibleItemPositions is the last
                // visible position.
                int lastPos = layoutManager.findLastVisibleItemPositions(null)[0];
                if (loading || !hasMore) return;
                // With 30 replies shown, a last visible position of 27 requests more (30 < 31),
                // while 26 does not.
                if (adapter.getItemCount() < lastPos + 4) {
                    loadReplyList(false);
                }
            }
        });
        // Posted so that the first refresh runs after onCreateView has returned the view.
        view.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
        return view;
    }

    /**
     * Reloads the post and its replies from the first floor.
     */
    public void refresh() {
        // The post and the reply list are separate requests and may finish in either order.
        // resetHasMore runs before the list load so that a list which had ended can page again.
        loadPost();
        resetHasMore();
        loadReplyList(true);
    }

    /**
     * Only clears the end state; it loads nothing.
     */
    public void resetHasMore() {
        hasMore = true;
    }

    /**
     * The author of the post, or null until the post has loaded.
     */
    public UserModel getPostUser() {
        // Can also be null after a load whose answer had no userInfo, because bindPost's blank
        // substitute is never stored.
        return postData == null ? null : postData.userInfo;
    }

    private void loadPost() {
        RequestNormalModel model = new RequestNormalModel();
        model.id = getArguments().getInt("id", 0);
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_POST, new ZdsStringCallback<RequestNormalModel>(model) {
            @Override
            public void onError(Response<String> response) {
                // No toast once the fragment is no longer added to its activity.
                if (!isAdded() || isDetached()) return;
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onSuccess(Response<String> response) {
                // When checkApiResponse from BaseFragment rejects the body, nothing else is done.
                if (!checkApiResponse(response.body())) return;
                OtakuGroupPostModel postModel = gson.fromJson(response.body(), OtakuGroupPostModel.class);
                if (postModel == null) {
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }
                // An unsuccessful or incomplete answer keeps the previous postData and header.
                if (postModel.isSuccess() && postModel.getData() != null && postModel.getData().post != null) {
                    postData = postModel.getData();
                    bindPost();
                }
            }
        });
    }

    private void bindPost() {
        final com.fenrora.DataModel.OtakuGroupPostModel post = postData.post;
        // A missing author is drawn from a blank UserModel so bindUser can read its fields.
        UserModel user = postData.userInfo != null ? postData.userInfo : new UserModel();
        bindUser(user, (AppCompatImageView) headerView.findViewById(R.id.avatar), (TextView) headerView.findViewById(R.id.username), (LinearLayout) headerView.findViewById(R.id.label_layout));
        ((TextView) headerView.findViewById(R.id.title)).setText(Html.fromHtml(post.title).toString());
        // Without a group, this view keeps whatever text and listener the layout or an earlier
        // bind gave it.
        TextView groupView = headerView.findViewById(R.id.group);
        if (postData.group != null) {
            groupView.setText(Html.fromHtml(postData.group.name).toString());
            groupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads postData when tapped, so it opens the group of the most recently
                    // loaded post.
                    OtakuGroupViewGroupActivity.start(getContext(), postData.group.id, postData.group.name);
                }
            });
        }
        ((TextView) headerView.findViewById(R.id.time)).setText(post.createtime);
        // The post body gets the screen width less 30dp, a wider area than the 80dp margin used
        // for reply rows.
        HtmlTextUtils.setHtmlWithClicks((AppCompatTextView) headerView.findViewById(R.id.content), post.content,
                BasicApplication.displayMetrics.widthPixels - dpToPx(30), new HtmlTextUtils.OnImageClickListener() {
                    @Override
                    public void onImageClicked(String source, ArrayList<String> images, int position) {
                        ImageGalleryActivity.launch(getContext(), images, position);
                    }
                });

        // The post's attached images, one under another at full width.
        LinearLayout imageLayout = headerView.findViewById(R.id.image_layout);
        // Cleared first so that a refresh doesn't add the images a second time.
        imageLayout.removeAllViews();
        final ArrayList<String> imageUrls = new ArrayList<>();
        // Empty entries are skipped before indexing, so view positions match imageUrls. For
        // example, images "a", "", "b" give two views, and the second opens the gallery at index
        // 1.
        for (String image : post.getImages()) {
            if (!TextUtils.isEmpty(image)) imageUrls.add(buildImageUrl(image));
        }
        for (int i = 0; i < imageUrls.size(); i++) {
            // A final copy of i for the click listener, which opens the gallery over all of the
            // post's images at this one.
            final int index = i;
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Full width with adjusted bounds, so each image keeps its aspect ratio at whatever
            // height it loads.
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(0, dpToPx(4), 0, dpToPx(4));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageGalleryActivity.launch(getContext(), imageUrls, index);
                }
            });
            getImageManager().load(imageUrls.get(i)).transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(imageView);
            imageLayout.addView(imageView);
        }

        // The rewards' total; a tap opens the post's reward log (any type but 1, which is an item comment's).
        TextView rewardLabel = headerView.findViewById(R.id.reward_label);
        // Hidden when the total is 0 or less, though the text and listener are still set.
        rewardLabel.setVisibility(post.reward > 0 ? View.VISIBLE : View.GONE);
        rewardLabel.setText(String.format(getString(R.string.reward_total_description), post.reward));
        rewardLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RewardLogActivity.start(getContext(), post.id, 0);
            }
        });

        final TextView likeButton = headerView.findViewById(R.id.like_btn);
        // Three cases: if liked, has_like_post with the count; if not liked but with likes,
        // like_post_num; with no likes, like_post. For example, 3 likes while unliked shows
        // like_post_num with 3, and a successful like changes it to has_like_post with 4.
        likeButton.setText(postData.isLike ? String.format(getString(R.string.has_like_post), post.likenum)
                : (post.likenum > 0 ? String.format(getString(R.string.like_post_num), post.likenum) : getString(R.string.like_post)));
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the post is liked, taps do nothing, since there is no unlike request here.
                if (postData.isLike) return;
                RequestNormalModel model = new RequestNormalModel();
                model.id = post.id;
                APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_LIKE_POST, new ZdsStringCallback<RequestNormalModel>(model) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (!checkApiResponse(response.body())) return;
                        NoneDataReceiveModel receiveModel = gson.fromJson(response.body(), NoneDataReceiveModel.class);
                        if (receiveModel != null && receiveModel.isSuccess()) {
                            // Local state changes only after the server accepts the like, and the
                            // count is incremented here rather than fetched again.
                            postData.isLike = true;
                            post.likenum++;
                            likeButton.setText(String.format(getString(R.string.has_like_post), post.likenum));
                        }
                    }
                });
            }
        });

        final TextView collectButton = headerView.findViewById(R.id.collect_btn);
        // Any collect value above 0 counts as collected.
        collectButton.setText(postData.collect > 0 ? R.string.has_collected : R.string.collect);
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current state is sent; the code the server answers is the new state.
                RequestNormalModel model = new RequestNormalModel();
                model.id = post.id;
                model.index = postData.collect;
                APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_POST_COLLECT, new ZdsStringCallback<RequestNormalModel>(model) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (!checkApiResponse(response.body())) return;
                        NoneDataReceiveModel receiveModel = gson.fromJson(response.body(), NoneDataReceiveModel.class);
                        if (receiveModel != null && receiveModel.isSuccess()) {
                            // The next tap sends this value. If the server answers code 1 the
                            // button shows has_collected, and with code 0 it shows collect.
                            postData.collect = receiveModel.getCode();
                            collectButton.setText(postData.collect > 0 ? R.string.has_collected : R.string.collect);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the next replies after the last one shown; fromStart empties the list and begins at
     * the first floor.
     */
    public void loadReplyList(boolean fromStart) {
        // Calls made during a running request are dropped, even fromStart ones, so the list is
        // never cleared under it.
        if (loading) return;
        if (fromStart) {
            // Reset before the request so that the old rows vanish immediately.
            nextIndex = 0;
            adapter.clear();
        }
        loading = true;
        // The footer shows its loading state until a callback replaces it.
        loadingView.showLoading();
        RequestNormalModel model = new RequestNormalModel();
        model.id = getArguments().getInt("id", 0);
        model.index = nextIndex;
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_REPLY_LIST, new ZdsStringCallback<RequestNormalModel>(model) {
            @Override
            public void onError(Response<String> response) {
                if (!isAdded() || isDetached()) return;
                loadingView.showLoadFailed();
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                // Releases loading and stops the swipe spinner when the request ends, unless the
                // fragment has left its activity.
                if (!isAdded() || isDetached()) return;
                loading = false;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) return;
                OtakuGroupReplyListModel listModel = gson.fromJson(response.body(), OtakuGroupReplyListModel.class);
                if (listModel == null) {
                    // A null parse result shows the failed state with hasMore still true, so
                    // scrolling can ask for the same cursor again.
                    loadingView.showLoadFailed();
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }
                if (!listModel.isSuccess()) {
                    // A server-side failure also shows the failed state, but without a toast.
                    loadingView.showLoadFailed();
                    return;
                }
                // Code 1: no replies after the cursor.
                if (listModel.getCode() == 1 || listModel.getData().reply.size() == 0) {
                    // Stays false until resetHasMore. An empty page ends paging just as code 1
                    // does.
                    hasMore = false;
                    loadingView.showNoMore();
                    return;
                }
                ArrayList<OtakuGroupReplyModel> replies = listModel.getData().reply;
                // Authors go in before rows so that the rebind started by addItems can find them.
                adapter.addUsers(listModel.getData().userInfo);
                adapter.addItems(replies);
                // A page ending with reply id 120 makes the next request send index 120.
                nextIndex = replies.get(replies.size() - 1).id;
                loadingView.showLoadMoreHint();
            }
        });
    }

    /**
     * Shared by the header and every reply row, so both show names, avatars and level labels the
     * same way.
     */
    private void bindUser(final UserModel user, AppCompatImageView avatarView, TextView usernameView, LinearLayout labelLayout) {
        // fromHtml followed by toString keeps only the text of the display name.
        usernameView.setText(Html.fromHtml(user.displayName).toString());
        // The avatar URL is serverUrl + "API/" + avatarUrl, circle-cropped and cross-faded over
        // crossFadeDuration.
        getImageManager().load(BasicApplication.serverUrl + "API/" + user.avatarUrl).circleCrop().transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(avatarView);
        // No link for ids of 0 or below. The null listener also removes one left from an earlier
        // bind.
        View.OnClickListener openUser = user.id > 0 ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserHomeActivity.start(getContext(), user.id);
            }
        } : null;
        avatarView.setOnClickListener(openUser);
        usernameView.setOnClickListener(openUser);
        // Emptied first so that a rebind doesn't add a second level label.
        labelLayout.removeAllViews();
        LabelTextView levelLabel = new LabelTextView(getContext());
        levelLabel.setBackground(getResources().getDrawable(R.drawable.label_level));
        levelLabel.setHeight(12);
        levelLabel.setTextColor(Color.WHITE);
        levelLabel.setText(String.format(getString(R.string.label_level), user.level));
        labelLayout.addView(levelLabel);
    }

    /**
     * Rows in arrival order with authors keyed by uid. The header and footer belong to the wrapper
     * adapter.
     */
    private class ReplyAdapter extends RecyclerView.Adapter<ReplyHolder> {
        private ArrayList<OtakuGroupReplyModel> items = new ArrayList<>();
        /**
         * A later page's author for the same id replaces the earlier entry.
         */
        private SparseArray<UserModel> users = new SparseArray<>();

        @Override
        public ReplyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ReplyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_child_reply, parent, false));
        }

        @Override
        public void onBindViewHolder(ReplyHolder holder, int position) {
            OtakuGroupReplyModel reply = items.get(position);
            // Replies without a known author bind with a new blank UserModel.
            holder.bind(reply, users.get(reply.uid, new UserModel()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        void clear() {
            items.clear();
            // Authors are dropped together with the rows, so a reload rebuilds them from the pages
            // it receives.
            users.clear();
            notifyDataSetChanged();
        }

        void addItems(ArrayList<OtakuGroupReplyModel> newItems) {
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        void addUsers(HashMap<Integer, UserModel> newUsers) {
            // Pages without userInfo add no authors.
            if (newUsers == null) return;
            for (Map.Entry<Integer, UserModel> entry : newUsers.entrySet()) {
                users.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Bound to card_child_reply, where the tip_offs view serves as the line that counts a reply's
     * own replies.
     */
    private class ReplyHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView avatarView;
        private TextView usernameView;
        private TextView timeView;
        private LinearLayout labelLayout;
        private AppCompatTextView contentView;
        private AppCompatTextView childReplyView;

        ReplyHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatar);
            usernameView = itemView.findViewById(R.id.username);
            timeView = itemView.findViewById(R.id.time);
            labelLayout = itemView.findViewById(R.id.label_layout);
            contentView = itemView.findViewById(R.id.content);
            childReplyView = itemView.findViewById(R.id.tip_offs);
        }

        void bind(final OtakuGroupReplyModel reply, UserModel user) {
            bindUser(user, avatarView, usernameView, labelLayout);
            // Every row shows its floor before the creation time.
            timeView.setText(String.format(getString(R.string.label_floor), reply.floor) + " " + reply.createtime);
            // Reply content is laid out for the screen width less 80dp, and image taps open the
            // gallery at the tapped image.
            HtmlTextUtils.setHtmlWithClicks(contentView, reply.content, BasicApplication.displayMetrics.widthPixels - dpToPx(80), new HtmlTextUtils.OnImageClickListener() {
                @Override
                public void onImageClicked(String source, ArrayList<String> images, int position) {
                    ImageGalleryActivity.launch(getContext(), images, position);
                }
            });
            // The row's last line counts the reply's own replies; the row opens them.
            if (reply.replynum > 0) {
                // Visibility is set in both branches because holders are recycled between replies.
                childReplyView.setVisibility(View.VISIBLE);
                childReplyView.setText(String.format(getString(R.string.view_more_reply), reply.replynum));
            } else {
                childReplyView.setVisibility(View.GONE);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the reply page with the post id and this reply's id.
                    OtakuGroupViewReplyActivity.start(getContext(), reply.pid, reply.id);
                }
            });
        }
    }
}
