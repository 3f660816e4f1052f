/*
 * Shows one user's posts, for the id stored under "uid" in the arguments, as a single-column list
 * loaded page by page from the post-by-uid API. The fragment's page, loading and hasMore fields
 * are shared by every path that loads. The first load is queued once the view is built, and later
 * loads come from scrolling near the end or from pull-to-refresh. Each load's callbacks append
 * results to PostAdapter and move page back after a failure or a short last page. PostAdapter
 * keeps the posts in order plus a channel-id to group map, which PostViewHolder reads to print
 * each post's group name. A footer ScrollLoadingView shows whether the list is loading, failed,
 * ended or can load more.
 */
package com.fenrora.Fragment.userlog;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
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
import com.fenrora.API.OtakuGroupPostListModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.OtakuGroupModel;
import com.fenrora.DataModel.OtakuGroupPostModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.OtakuGroupViewPostActivity;
import com.fenrora.R;
import com.fenrora.View.ScrollLoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserZonePostFragment extends BaseFragment {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private PostAdapter adapter;
    private ScrollLoadingView loadingView;

    /**
     * Guards against overlapping requests. loadPosts sets it and only onFinish clears it, so
     * scroll and refresh triggers that arrive in between are ignored.
     */
    private boolean loading = false;
    /**
     * Turns false once the server reports the end or a page returns fewer than 15 posts. Only
     * refresh or a newly built view sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * One-based page number sent with each request. It is raised before asking for the next page
     * and lowered again when that load fails or ends the list.
     */
    private int page = 1;

    private class PostViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView time;
        private TextView viewNum;
        private TextView replyNum;
        private AppCompatImageView likeIcon;
        private TextView likeNum;

        public PostViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            time = (TextView) itemView.findViewById(R.id.time);
            viewNum = (TextView) itemView.findViewById(R.id.view_num);
            replyNum = (TextView) itemView.findViewById(R.id.reply_num);
            likeIcon = (AppCompatImageView) itemView.findViewById(R.id.pre_like_icon);
            likeNum = (TextView) itemView.findViewById(R.id.pre_like_num);
        }

        /**
         * The title's HTML is parsed and turned back into plain text. The time line needs groups
         * to hold an entry for post.channel, because the group's name is read from that lookup.
         */
        public void bind(final OtakuGroupPostModel post, SparseArray<OtakuGroupModel> groups) {
            title.setText(Html.fromHtml(post.title).toString());
            time.setText(String.format(getString(R.string.post_time_with_group_name), post.createtime, groups.get(post.channel).name));
            viewNum.setText(String.valueOf(post.viewtime));
            replyNum.setText(String.valueOf(post.replynum));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OtakuGroupViewPostActivity.start(getContext(), post.id);
                }
            });

            // Both branches set visibility because holders are recycled. A row with 0 likes must
            // hide the icon and number that a reused row with, say, 3 likes had made visible.
            if(post.likenum > 0)
            {
                likeIcon.setVisibility(View.VISIBLE);
                likeNum.setText(String.valueOf(post.likenum));
                likeNum.setVisibility(View.VISIBLE);
            }
            else
            {
                likeIcon.setVisibility(View.GONE);
                likeNum.setVisibility(View.GONE);
            }
        }
    }

    private class PostAdapter extends RecyclerView.Adapter<PostViewHolder> {
        /**
         * Posts in display order, across all pages loaded since the last clear.
         */
        private ArrayList<OtakuGroupPostModel> posts = new ArrayList<>();
        /**
         * Groups keyed by channel id and merged over every page. A later page's entry replaces an
         * earlier one with the same key.
         */
        private SparseArray<OtakuGroupModel> groups = new SparseArray<>();

        public PostViewHolder createHolder(ViewGroup parent, int viewType) {
            return new PostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_user_zone_post, parent, false));
        }

        /**
         * Sends no change notice itself; refresh calls notifyDataSetChanged right after.
         */
        public void clearItems() {
            posts.clear();
            groups.clear();
        }

        public void bindHolder(PostViewHolder holder, final int position) {
            holder.bind(posts.get(position), groups);
        }

        /**
         * When the list was empty the whole set is redrawn. Otherwise only the new range is
         * announced: 15 existing posts plus 15 more inserts positions 15 to 29.
         */
        public void addPosts(ArrayList<OtakuGroupPostModel> more) {
            int origin = posts.size();
            posts.addAll(more);
            if (origin == 0) {
                notifyDataSetChanged();
                return;
            }
            notifyItemRangeInserted(origin, more.size());
        }

        public void addGroups(HashMap<Integer, OtakuGroupModel> groups) {
            for (Map.Entry<Integer, OtakuGroupModel> cur: groups.entrySet()) {
                this.groups.put(cur.getKey(), cur.getValue());
            }
        }

        @Override
        public int getItemCount() {
            return posts.size();
        }

        @Override
        public void onBindViewHolder(PostViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * The uid travels in the arguments bundle; loadPosts reads it back with 0 as the default.
     */
    public static UserZonePostFragment newInstance(int uid) {
        UserZonePostFragment ret = new UserZonePostFragment();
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
                // refresh resets page to 1, so the list restarts from the first page whatever page
                // held.
                if (!loading) {
                    page++;
                    refresh();
                }
            }
        });

        recyclerView = (RecyclerView) ret.findViewById(R.id.recycler_view);
        // A view made again gets a new, empty adapter, so the list starts again from page 1.
        page = 1;
        hasMore = true;
        adapter = new PostAdapter();
        // The adapter is wrapped so that loadingView sits as a 50dp footer below the last post.
        com.b.a.a.HeaderViewAdapter wrappedAdapter = new com.b.a.a.HeaderViewAdapter(adapter);
        loadingView = new ScrollLoadingView(getContext());
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50.0F)));
        wrappedAdapter.addFooterView(loadingView);
        // With one span, findLastVisibleItemPositions returns a single entry, so position[0] below
        // is the last visible row.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // request the next page once the list is scrolled close to its end
                int[] position = layoutManager.findLastVisibleItemPositions(null);
                // With 15 posts, reaching last visible position 12 gives 15 < 16, so page 2 is
                // requested. The count > 1 check keeps an empty or one-item list from triggering.
                if (!loading && hasMore && adapter.getItemCount() < position[0] + 4 && adapter.getItemCount() > 1) {
                    page++;
                    loadPosts();
                }
            }
        });

        // Posted to run after onCreateView returns, once refreshLayout and loadingView have been
        // assigned.
        ret.post(new Runnable() {
            @Override
            public void run() {
                loadPosts();
            }
        });

        return ret;
    }

    /**
     * Callers move page first: scrolling raises it and refresh sets it to 1. This method only
     * reads page and sends it.
     */
    private void loadPosts() {
        if (loading) {
            return;
        }
        loading = true;

        loadingView.showLoading();
        refreshLayout.setRefreshing(true);

        RequestNormalModel request = new RequestNormalModel();
        request.id = getArguments().getInt("uid", 0);
        request.page = page;
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_POST_BY_UID, new ZdsStringCallback<RequestNormalModel>(request) {
            @Override
            public void onError(Response<String> response) {
                // Views are touched only while the fragment is still added.
                if (isAdded() && !isDetached()) {
                    page--;
                    loadingView.showLoadFailed();
                }
            }

            @Override
            public void onFinish() {
                // Runs after success or error, so loading is always released and later loads can
                // start.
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

                OtakuGroupPostListModel data = gson.fromJson(response.body(), OtakuGroupPostListModel.class);
                if (data != null) {
                    if (data.isSuccess()) {
                        // A successful reply with code 1 is treated as the end of the list:
                        // nothing is appended and page goes back.
                        if (data.getCode() == 1) {
                            --page;
                            hasMore = false;
                            loadingView.showNoMore();
                        } else {
                            adapter.addGroups(data.getData().group);
                            adapter.addPosts(data.getData().post);

                            // A page of fewer than 15 posts is the last one. If page 3 returns 7
                            // posts, they are appended, hasMore turns false and page drops back to
                            // 2.
                            if (data.getData().post.size() < 15) {
                                hasMore = false;
                                loadingView.showNoMore();
                                --page;
                            } else {
                                loadingView.showLoadMoreHint();
                            }
                        }
                    } else {
                        --page;
                        showLongToast(getString(R.string.api_request_failed));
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
     * Clears the list and announces it before loading, so stale rows vanish while page 1 is
     * fetched.
     */
    private void refresh() {
        if (loading) {
            return;
        }
        page = 1;
        hasMore = true;
        adapter.clearItems();
        adapter.notifyDataSetChanged();
        loadPosts();
    }
}
