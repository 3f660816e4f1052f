/*
 * Shows a paged, one-column list of the users a given user follows or is followed by, loaded from
 * the API, with a loading footer below it. onCreateView sets up the list and posts the first
 * loadData. Scrolling near the end asks for more through loadData, and pull-to-refresh starts over
 * through reload. loadData holds the isLoading lock so only one request runs at a time. onSuccess
 * appends rows or marks the end, each failure path steps page back so the same page is asked for
 * next, and onFinish releases the lock and stops the spinner.
 */
package com.fenrora.Fragment.userlog;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.UserListModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.UserModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;
import com.fenrora.UserHomeActivity;
import com.fenrora.View.ScrollLoadingView;

import java.util.ArrayList;

public class FollowFansFragment extends BaseFragment {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private UserListAdapter adapter;

    private StaggeredGridLayoutManager layoutManager;
    private ScrollLoadingView loadingView;

    /**
     * One-based number of the page last requested; it is raised before a request and lowered again
     * when that request fails.
     */
    private int page = 1;
    /**
     * Set in loadData and cleared only in onFinish; the scroll listener, the refresh listener and
     * reload all check it.
     */
    private boolean isLoading = false;
    private boolean hasMore = true;

    public static FollowFansFragment newInstance(int id, int mode) {
        FollowFansFragment fragment = new FollowFansFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("uid", id);
        bundle.putInt("mode", mode);  // 0关注 1粉丝
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_zone_sns_user_list, container, false);
        refreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(refreshLayout);
        // A pull while a load is running is ignored; the spinner then stops when that load's
        // onFinish runs.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isLoading) return;
                reload();
            }
        });

        recyclerView = (RecyclerView)v.findViewById(R.id.recycler_view);
        // A staggered grid with one span, so it lays out as a single column and
        // findLastVisibleItemPositions returns one entry.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        // A view made again gets a new, empty adapter, so the list starts again from page 1.
        page = 1;
        hasMore = true;
        adapter = new UserListAdapter();
        com.b.a.a.HeaderViewAdapter wrapperAdapter = new com.b.a.a.HeaderViewAdapter(adapter);
        loadingView = new ScrollLoadingView(getContext());
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));
        wrapperAdapter.addFooterView(loadingView);

        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This count includes the footer. Example: 20 users plus the footer gives 21, so
                // the next page loads once lastVisible reaches 17.
                int itemCount = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPositions(null)[0];

                // load the next page when the end of the list comes within 4 items
                if (!isLoading && hasMore && itemCount <= lastVisible + 4 && adapter.getItemCount() > 0) {
                    page ++;
                    loadData();
                }
            }
        });

        // Defers the first request until after onCreateView returns and the footer exists.
        v.post(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        });

        return v;
    }

    private void loadData() {
        if (isLoading) return;
        isLoading = true;

        loadingView.showLoading();
        RequestNormalModel requestModel = new RequestNormalModel();
        // Falls back to 0 when no uid argument was given.
        requestModel.id = getArguments().getInt("uid", 0);
        requestModel.page = page;

        // A mode of 0 asks for the users followed; any other value asks for fans.
        APIRequestPoolManager.execute(getArguments().getInt("mode", 0) == 0 ? APIPath.USER_GET_FOLLOW : APIPath.USER_GET_FANS,
                new ZdsStringCallback<RequestNormalModel>(requestModel) {

            @Override
            public void onError(Response<String> response) {
                // Nothing below runs unless isAdded() is true and isDetached() is false.
                if (!isAdded()) return;
                if (isDetached()) return;

                // Lowering page makes the next scroll ask for the page that failed; hasMore is
                // left unchanged.
                page --;

                loadingView.showLoadFailed();
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                // Runs after success and failure alike, so the lock and the refresh spinner are
                // released here for both; the lock even while detached.
                isLoading = false;
                if (!isAdded()) return;
                if (isDetached()) return;

                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(Response<String> response) {
                // Here only page is stepped back, before the footer is changed.
                if (!checkApiResponse(response.body())) {
                    page --;
                    return;
                }

                UserListModel userListModel = gson.fromJson(response.body(), UserListModel.class);

                if (userListModel != null) {
                    if (userListModel.isSuccess()) {
                        // A code of 1 is treated as the end of the list: the loading view shows no
                        // more rows, the page is stepped back and scrolling stops loading.
                        if (userListModel.getCode() == 1) {
                            page --;
                            hasMore = false;
                            loadingView.showNoMore();
                            return;
                        }

                        UserListModel.UserList dataModel = userListModel.getData();
                        // The early return keeps the failed state off the footer after rows were
                        // added.
                        adapter.addItems(dataModel.collection);
                        return;
                    } else {
                        page --;
                    }
                } else {
                    page --;
                    showLongToast(getString(R.string.api_null_data));
                }

                // Reached from both the unsuccessful response and the null parse.
                loadingView.showLoadFailed();
            }
        });
    }

    /**
     * The isLoading guard keeps the list from being cleared under a request that is still running.
     */
    private void reload() {
        if (isLoading) return;

        page = 1;
        hasMore = true;

        // Clearing first means the fresh page 1 goes into an empty list; addItems then calls
        // notifyDataSetChanged.
        adapter.clear();
        loadData();
    }

    private class UserListAdapter extends RecyclerView.Adapter<UserViewHolder> {
        private ArrayList<UserModel> items = new ArrayList<>();

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        // ------------------------------------newViewHolder---------------------------------------
        public UserViewHolder newViewHolder(ViewGroup parent, int viewType) {
            return new UserViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.card_user_sns_user, parent, false));
        }
        // ------------------------------------clear---------------------------------------
        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }
        // ------------------------------------bindItem---------------------------------------
        public void bindItem(UserViewHolder holder, int position) {
            UserModel model = items.get(position);
            holder.bind(model);
        }
        // ------------------------------------addItems---------------------------------------
        public void addItems(ArrayList<UserModel> addItems) {
            // Example: 20 rows followed by 20 more gives notifyItemRangeInserted(20, 20); an empty
            // list gets a full refresh instead.
            int count = items.size();

            items.addAll(addItems);

            if (count == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(count, addItems.size());
            }
        }
    }

    private class UserViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView avatar;
        private TextView username;
        private TextView text;

        private int avatarSize = 0;

        public UserViewHolder(View view) {
            super(view);

            avatar = (AppCompatImageView)view.findViewById(R.id.avatar);
            username = (TextView)view.findViewById(R.id.username);
            text = (TextView)view.findViewById(R.id.text);

            // Read once for each holder and used to size the avatar request.
            avatarSize = getResources().getDimensionPixelSize(R.dimen.user_session_avatar_size);
        }

        public void bind(final UserModel user) {
            // The URL is built from serverUrl, then "API/", then the user's avatarUrl; the image
            // is sized to avatarSize and cropped to a circle.
            getImageManager().load(BasicApplication.serverUrl + "API/" + user.avatarUrl).override(avatarSize).circleCrop()
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                    .into(avatar);

            // Html.fromHtml turns the name into plain text with markup removed and entities
            // decoded.
            username.setText(Html.fromHtml(user.displayName).toString());
            // Fills the string resource with fansnum first and follownum second.
            text.setText(String.format(getString(R.string.user_fans_and_follow), user.fansnum, user.follownum));

            // The listener is set again on each bind so a reused row opens the user now shown in
            // it.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserHomeActivity.start(getContext(), user.id);
                }
            });
        }

    }
}
