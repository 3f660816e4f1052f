/*
 * Shows one user's replies, for the id under "uid" in the arguments, as a single-column list
 * loaded page by page from the reply-by-uid API. Each page brings the user's replies plus lookup
 * maps of groups, posts and quoted replies. ReplyAdapter merges these maps by id, and
 * ReplyViewHolder uses them to show the reply's group, the post title or quoted reply, and where a
 * tap should go. Loading shares the page, loading and hasMore fields across the queued first load,
 * near-end scrolling and pull-to-refresh. A footer ScrollLoadingView shows whether the list is
 * loading, failed, ended or can load more.
 */
package com.fenrora.Fragment.userlog;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.UserReplyListModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.OtakuGroupModel;
import com.fenrora.DataModel.OtakuGroupPostModel;
import com.fenrora.DataModel.OtakuGroupReplyModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.ImageGalleryActivity;
import com.fenrora.OtakuGroupViewPostActivity;
import com.fenrora.OtakuGroupViewReplyActivity;
import com.fenrora.R;
import com.fenrora.View.ScrollLoadingView;
import com.fenrora.b.HtmlTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserZoneReplyFragment extends BaseFragment {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ReplyAdapter adapter;
    private StaggeredGridLayoutManager layoutManager;
    private ScrollLoadingView loadingView;

    /**
     * Set by loadReplies and cleared only in onFinish, so triggers that arrive during a request
     * are dropped.
     */
    private boolean loading = false;
    /**
     * False after the server reports the end or a page returns fewer than 10 replies; refresh or a
     * new view resets it.
     */
    private boolean hasMore = true;
    /**
     * One-based page sent with each request. It is raised before fetching the next page and
     * lowered when that fetch fails or ends the list.
     */
    private int page = 1;

    private class ReplyViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private AppCompatTextView content;
        private TextView preview;

        public ReplyViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            content = (AppCompatTextView) itemView.findViewById(R.id.content);
            preview = (TextView) itemView.findViewById(R.id.preview);
        }

        /**
         * The reply body is rendered from HTML with a 100dp value converted to pixels. Tapping an
         * image inside it opens the gallery on that image's index within the reply's image list.
         */
        public void bind(final OtakuGroupReplyModel reply, SparseArray<OtakuGroupModel> groups, SparseArray<OtakuGroupPostModel> posts, SparseArray<OtakuGroupReplyModel> replies) {
            HtmlTextUtils.setHtmlWithClicks(content, reply.content, dpToPx(100.0F), new HtmlTextUtils.OnImageClickListener() {
                @Override
                public void onImageClicked(String imageUrl, ArrayList<String> imageUrls, int index) {
                    ImageGalleryActivity.launch(getContext(), imageUrls, index);
                }
            });

            // A reply whose pid has no entry in posts is shown as belonging to a deleted post.
            if (posts.get(reply.pid) == null) {
                title.setText(R.string.reply_post_has_been_deleted);

                // An empty listener is still set so that a recycled holder drops the click action
                // from the row it showed before.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // do nothing if the post has been deleted
                    }
                });
            } else {
                // The group name comes from the parent post's channel, so groups must hold that
                // channel for every post in posts.
                title.setText(String.format(getString(R.string.in_group_reply), reply.createtime, groups.get(posts.get(reply.pid).channel).name));

                // A replyid of 0 marks a reply made straight to the post. The preview then shows
                // the post title as plain text, and a tap opens the post.
                if (reply.replyid == 0) {
                    preview.setText(Html.fromHtml(posts.get(reply.pid).title).toString());

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OtakuGroupViewPostActivity.start(getContext(), reply.pid);
                        }
                    });
                } else {
                    // Otherwise the reply answers another reply, found in replies under replyid.
                    // Its content becomes the plain-text preview, and a tap opens that reply
                    // within the post.
                    preview.setText(Html.fromHtml(replies.get(reply.replyid).content).toString());

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OtakuGroupViewReplyActivity.start(getContext(), reply.pid, reply.replyid);
                        }
                    });
                }
            }
        }
    }

    private class ReplyAdapter extends RecyclerView.Adapter<ReplyViewHolder> {
        /**
         * Lookup maps keyed by id, merged over all pages. A later entry replaces an earlier one
         * with the same key.
         */
        private SparseArray<OtakuGroupModel> groups = new SparseArray<>();
        private SparseArray<OtakuGroupPostModel> posts = new SparseArray<>();
        private SparseArray<OtakuGroupReplyModel> replies = new SparseArray<>();
        /**
         * The user's own replies in display order; only this list sets the row count.
         */
        private ArrayList<OtakuGroupReplyModel> userReplies = new ArrayList<>();

        public ReplyViewHolder createHolder(ViewGroup parent, int viewType) {
            return new ReplyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_user_zone_reply, parent, false));
        }

        /**
         * Empties the maps as well as the rows, and leaves the change notice to the caller.
         */
        public void clearItems() {
            groups.clear();
            posts.clear();
            replies.clear();
            userReplies.clear();
        }

        public void bindHolder(ReplyViewHolder holder, final int position) {
            holder.bind(userReplies.get(position), groups, posts, replies);
        }

        /**
         * An empty list is redrawn whole. Otherwise the new range is announced: 10 rows plus 10
         * more inserts positions 10 to 19.
         */
        public void addUserReplies(ArrayList<OtakuGroupReplyModel> more) {
            int origin = userReplies.size();
            userReplies.addAll(more);
            if (origin == 0) {
                notifyDataSetChanged();
                return;
            }
            notifyItemRangeInserted(origin, more.size());
        }

        /**
         * Each of the merge methods below copies a response map into its SparseArray. They run
         * before addUserReplies, so bind finds the data when the new rows are drawn.
         */
        public void addGroups(HashMap<Integer, OtakuGroupModel> groups) {
            for (Map.Entry<Integer, OtakuGroupModel> cur: groups.entrySet()) {
                this.groups.put(cur.getKey(), cur.getValue());
            }
        }

        public void addPosts(HashMap<Integer, OtakuGroupPostModel> posts) {
            for (Map.Entry<Integer, OtakuGroupPostModel> cur: posts.entrySet()) {
                this.posts.put(cur.getKey(), cur.getValue());
            }
        }

        public void addReplies(HashMap<Integer, OtakuGroupReplyModel> replies) {
            for (Map.Entry<Integer, OtakuGroupReplyModel> cur: replies.entrySet()) {
                this.replies.put(cur.getKey(), cur.getValue());
            }
        }

        @Override
        public int getItemCount() {
            return userReplies.size();
        }

        @Override
        public void onBindViewHolder(ReplyViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public ReplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * The uid is kept in the arguments; loadReplies reads it back with 0 as the default.
     */
    public static UserZoneReplyFragment newInstance(int uid) {
        UserZoneReplyFragment ret = new UserZoneReplyFragment();
        Bundle arg = new Bundle();
        arg.putInt("uid", uid);
        ret.setArguments(arg);
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View ret = inflater.inflate(R.layout.fragment_user_zone_post, container, false);
        refreshLayout = (SwipeRefreshLayout) ret.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh is skipped while a request is running; refresh itself also checks.
                if (!loading) {
                    refresh();
                }
            }
        });

        recyclerView = (RecyclerView) ret.findViewById(R.id.recycler_view);
        // A view made again gets a new, empty adapter, so the list starts again from page 1.
        page = 1;
        hasMore = true;
        adapter = new ReplyAdapter();
        // The wrapper carries loadingView as a 50dp footer after the last reply.
        com.b.a.a.HeaderViewAdapter wrappedAdapter = new com.b.a.a.HeaderViewAdapter(adapter);
        loadingView = new ScrollLoadingView(getContext());
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50.0F)));
        wrappedAdapter.addFooterView(loadingView);
        // A single span makes findLastVisibleItemPositions return one entry, read as position[0]
        // below.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // request the next page once the list is scrolled close to its end
                int[] position = layoutManager.findLastVisibleItemPositions(null);
                // With 10 replies, a last visible position of 7 gives 10 < 11, so page 2 is
                // loaded. Requiring more than one item stops an empty list from triggering.
                if (!loading && hasMore && adapter.getItemCount() < position[0] + 4 && adapter.getItemCount() > 1) {
                    page++;
                    loadReplies();
                }
            }
        });

        // Queued so it runs after onCreateView has assigned refreshLayout and loadingView.
        ret.post(new Runnable() {
            @Override
            public void run() {
                loadReplies();
            }
        });

        return ret;
    }

    /**
     * Sends whatever page holds; scrolling and refresh set page before calling.
     */
    private void loadReplies() {
        if (loading) {
            return;
        }
        loading = true;

        loadingView.showLoading();
        refreshLayout.setRefreshing(true);

        RequestNormalModel request = new RequestNormalModel();
        request.id = getArguments().getInt("uid", 0);
        request.page = page;
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_REPLY_BY_UID, new ZdsStringCallback<RequestNormalModel>(request) {
            @Override
            public void onError(Response<String> response) {
                // The page rollback and footer update happen only while the fragment is added.
                if (isAdded() && !isDetached()) {
                    page--;
                    loadingView.showLoadFailed();
                }
            }

            @Override
            public void onFinish() {
                // Always reached after success or error, so the loading flag cannot stay set.
                loading = false;
                if (isAdded() && !isDetached()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                // A body that fails the common check undoes the page step.
                if (!checkApiResponse(response.body())) {
                    --page;
                    loadingView.showLoadFailed();
                    return;
                }

                UserReplyListModel data = gson.fromJson(response.body(), UserReplyListModel.class);
                if (data != null) {
                    if (data.isSuccess()) {
                        // A successful reply with code 1 ends the list without appending, and page
                        // goes back.
                        if (data.getCode() == 1) {
                            --page;
                            hasMore = false;
                            loadingView.showNoMore();
                        } else {
                            // The maps are merged first because addUserReplies notifies the
                            // adapter, and the bound rows look up these maps.
                            adapter.addGroups(data.getData().group);
                            adapter.addPosts(data.getData().post);
                            adapter.addReplies(data.getData().reply);
                            adapter.addUserReplies(data.getData().userReply);

                            // Fewer than 10 replies marks the last page. If page 2 returns 4, the
                            // rows are added, hasMore turns false and page returns to 1.
                            if (data.getData().userReply.size() < 10) {
                                hasMore = false;
                                loadingView.showNoMore();
                                --page;
                            } else {
                                loadingView.showLoadMoreHint();
                            }
                        }
                    } else {
                        // An unsuccessful reply only updates the footer here, with no toast.
                        --page;
                        loadingView.showLoadFailed();
                    }
                } else {
                    --page;
                    showLongToast(getString(R.string.api_null_data));
                    loadingView.showLoadFailed();
                }
            }
        });
    }

    /**
     * Rows and maps are cleared and announced before page 1 is requested, so no stale rows show
     * during the fetch.
     */
    private void refresh() {
        if (loading) {
            return;
        }
        adapter.clearItems();
        adapter.notifyDataSetChanged();
        page = 1;
        hasMore = true;
        loadReplies();
    }
}
