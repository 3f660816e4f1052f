/*
 * Pages through the reward log of one target and shows each rewarding user's avatar, name, rank
 * number and reward amount. The "type" argument picks the endpoint, and "id" is the target sent
 * with each page. onCreateView builds the list and posts the first loadNextPage call. Scrolling
 * near the end, tapping the footer and pull-to-refresh through refresh all go through
 * loadNextPage, which shares page, loading and hasMore with them. Each reply brings a page of
 * rewards plus a map of the users they refer to, and the adapter merges the users across pages so
 * every row can look up its user by id.
 */
package com.fenrora.Fragment.userlog;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.RewardLogModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.RewardModel;
import com.fenrora.DataModel.UserModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;
import com.fenrora.UserHomeActivity;
import com.fenrora.View.ScrollLoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RewardLogFragment extends BaseFragment {

    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView recyclerView;

    private StaggeredGridLayoutManager layoutManager;

    private RewardLogAdapter adapter;

    private ScrollLoadingView loadingView;

    private com.b.a.a.HeaderViewAdapter wrapperAdapter;

    /**
     * 1-based number of the page last requested. The scroll listener raises it before loading, and
     * each failure path lowers it again.
     */
    private int page = 1;

    /**
     * Held true from sending until onFinish, which blocks overlapping requests from scrolling, the
     * footer and refresh.
     */
    private boolean loading = false;

    /**
     * Set false when the server answers code 1. Only refresh() and a new view set it back to true.
     */
    private boolean hasMore = true;

    public static RewardLogFragment newInstance(int id, int type) {
        RewardLogFragment fragment = new RewardLogFragment();

        Bundle args = new Bundle();

        args.putInt("id", id);

        args.putInt("type", type);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        BasicApplication.applyRefreshColors(swipeRefresh);

        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh();
                    }
                });

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        // A view made again gets a new, empty adapter, so the list starts again from page 1.
        page = 1;
        hasMore = true;
        adapter = new RewardLogAdapter();

        wrapperAdapter = new com.b.a.a.HeaderViewAdapter(adapter);

        loadingView = new ScrollLoadingView(getContext());

        loadingView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));

        // Footer taps call loadNextPage without changing page, so the request uses page's current
        // value.
        loadingView.setOnClickListener(new ScrollLoadingView.ClickListener() {
            @Override
            public void onClick(int status) {
                loadNextPage();
            }
        });

        wrapperAdapter.addFooterView(loadingView);

        recyclerView.setAdapter(wrapperAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int itemCount = layoutManager.getItemCount();

                int lastPosition = layoutManager.findLastVisibleItemPositions(null)[0];

                // Loads when itemCount is at most lastPosition + 4; for example, with
                // lastPosition 10 it loads while itemCount is 14 or less. It requires at least
                // one row, so scrolling never fetches the first page.
                if (!loading && hasMore && itemCount <= lastPosition + 4 &&
                        adapter.getItemCount() > 0) {
                    page++;

                    loadNextPage();
                }
            }
        });

        // Deferred, so the first page is requested only after onCreateView has returned.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                loadNextPage();
            }
        });

        return view;
    }

    /**
     * Does nothing while a request is in flight. Otherwise it clears rewards and users and
     * requests page 1.
     */
    public void refresh() {
        if (loading) {
            return;
        }

        page = 1;

        hasMore = true;

        adapter.clear();

        loadNextPage();
    }

    /**
     * Sends one request for the current page unless one is already in flight or hasMore is false;
     * it never advances page itself.
     */
    public void loadNextPage() {
        if (loading || hasMore == false) {
            return;
        }

        loading = true;

        RequestNormalModel postData = new RequestNormalModel();

        // A missing "id" argument sends 0.
        postData.id = getArguments().getInt("id", 0);

        postData.page = page;

        // A type of 1 selects the item comment reward list. Any other value, including a missing
        // type read as 0, selects the group post list.
        APIRequestPoolManager.execute(
                getArguments().getInt("type") == 1? APIPath.ITEM_COMMENT_REWARD_LIST: APIPath.OTAKU_GROUP_POST_REWARD_LIST,
                new ZdsStringCallback<RequestNormalModel>(postData) {
                    @Override
                    public void onSuccess(Response<String> result) {
                        // A body rejected by checkApiResponse steps page back but leaves the
                        // footer unchanged.
                        if (!checkApiResponse(result.body())) {
                            --page;
                            return;
                        }

                        RewardLogModel data =
                                gson.fromJson(result.body(),
                                        RewardLogModel.class);

                        if (data != null) {
                            if (data.isSuccess()) {
                                // Code 1 on a success reply means there are no more rows: page
                                // steps back and paging stops until refresh or a new view.
                                if (data.getCode() == 1) {
                                    --page;

                                    hasMore = false;
                                } else {
                                    // Users are added first, so they are in the table when the new
                                    // reward rows bind.
                                    adapter.addUsers(data.getData().userInfo);

                                    adapter.addRewards(data.getData().collection);

                                    // Ten or more rows offers loading more. With fewer, the footer
                                    // shows no-more while hasMore stays true, so scrolling can
                                    // still request later pages.
                                    if (data.getData().collection.size() >= 10) {
                                        loadingView.showLoadMoreHint();
                                        return;
                                    }
                                }
                                loadingView.showNoMore();
                            } else {
                                --page;

                                loadingView.showLoadFailed();
                            }
                        } else {
                            --page;

                            loadingView.showLoadFailed();

                            showLongToast(RewardLogFragment.this.getString(R.string.api_null_data));
                        }
                    }

                    @Override
                    public void onError(Response<String> result) {
                        if (isAdded()) {
                            if (isDetached()) {
                                return;
                            }

                            --page;

                            loadingView.showLoadFailed();

                            showLongToast(RewardLogFragment.this.getString(R.string.api_request_failed));
                        }
                    }

                    @Override
                    public void onFinish() {
                        // loading is cleared on every finish, even after detach, so later calls
                        // are not blocked.
                        loading = false;
                        if (isAdded()) {
                            if (isDetached()) {
                                return;
                            }

                            swipeRefresh.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Keeps the rewards in arrival order plus a table from user id to user that all pages share;
     * each row finds its user by the reward's uid.
     */
    private class RewardLogAdapter extends RecyclerView.Adapter {

        private ArrayList<RewardModel> rewards;

        private SparseArray<UserModel> users;

        public RewardLogAdapter() {
            rewards = new ArrayList<RewardModel>();

            users = new SparseArray<UserModel>();
        }

        public RewardLogHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            RewardLogHolder viewHolder =
                    new RewardLogHolder(layoutInflater.inflate(R.layout.card_user_reward_log, parent, false));

            return viewHolder;
        }

        /**
         * Clears both users and rewards and redraws, so the old rows disappear before page 1 is
         * requested.
         */
        public void clear() {
            users.clear();

            rewards.clear();

            notifyDataSetChanged();
        }

        public void bindHolder(RewardLogHolder viewHolder, int position) {
            viewHolder.bind(rewards.get(position), users);
        }

        @Override
        public int getItemCount() {
            return rewards.size();
        }

        /**
         * The first batch redraws everything, and later batches notify just the inserted range:
         * with 20 existing and 10 new rewards, positions 20 through 29 are inserted.
         */
        public void addRewards(ArrayList<RewardModel> rewardCollection) {
            int currentSize = rewards.size();

            rewards.addAll(rewardCollection);

            if (currentSize == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(currentSize, rewardCollection.size());
            }
        }

        /**
         * Copies each id-to-user entry into the sparse array; when an id is already present, the
         * newer user replaces it.
         */
        public void addUsers(HashMap<Integer, UserModel> userCollection) {
            Iterator iterator = userCollection.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry)iterator.next();

                users.put((int)pair.getKey(), (UserModel) pair.getValue());
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((RewardLogHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    private class RewardLogHolder extends RecyclerView.ViewHolder {

        private AppCompatImageView avatar;

        private TextView username;

        private TextView floor;

        private TextView rewardCount;

        public RewardLogHolder(View itemView) {
            super(itemView);

            avatar = (AppCompatImageView) itemView.findViewById(R.id.avatar);

            floor = (TextView) itemView.findViewById(R.id.floor);

            username = (TextView) itemView.findViewById(R.id.username);

            rewardCount = (TextView) itemView.findViewById(R.id.zb);
        }

        public void bind(final RewardModel reward, SparseArray<UserModel> users) {
            // A reward whose uid has no entry in users is not bound.
            UserModel user = users.get(reward.uid, null);

            if (user == null) {
                return;
            }

            // The avatar URL is built from the server base, then "API/", then the user's relative
            // path. It is loaded at 45 dp and cropped to a circle.
            getImageManager()
                    .load(BasicApplication.serverUrl + "API/" + user.avatarUrl)
                    .override(dpToPx(45f))
                    .circleCrop()
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                    .into(avatar);

            // The rank is the 1-based adapter position, so the first reward shows #1.
            floor.setText("#" + (getAdapterPosition() + 1));

            username.setText(user.displayName);

            rewardCount.setText(String.valueOf(reward.zb));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row opens the home screen of the user who gave the reward.
                    UserHomeActivity.start(getContext(), reward.uid);
                }
            });
        }
    }
}
