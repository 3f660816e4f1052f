/*
 * Loads the season group list page by page into the parent's adapter, using the paging state it
 * inherits: page, loading, hasMore, loadingView, swipeRefresh and adapter. loadData blocks
 * overlapping requests, lowers page again on failure or end of data, and releases the loading
 * guard in onFinish while the fragment is still added.
 */
package com.fenrora.Fragment.anime;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.AnimeGroupModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.R;

public class SeasonGroupListFragment extends AnimeGroupListFragment {
    public static SeasonGroupListFragment newInstance(){
        return new SeasonGroupListFragment();
    }

    @Override
    void loadData(){
        // Requests are skipped while one is running or after the server has reported the end.
        if (loading || !hasMore) {
            return;
        }

        loading = true;
        loadingView.showLoading();
        swipeRefresh.setRefreshing(true);

        RequestNormalModel requestModel = new RequestNormalModel();
        requestModel.page = page;

        APIRequestPoolManager.execute(APIPath.ANIME_GET_SEASON_GROUP_LIST, new ZdsStringCallback<RequestNormalModel>(requestModel) {
            @Override
            public void onFinish() {
                // only touch the views while the fragment state allows it
                if(!SeasonGroupListFragment.this.isAdded() || SeasonGroupListFragment.this.isDetached()){
                    return;
                }
                loading = false;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(Response<String> response) {
                // Rolling back page lets the next attempt ask for the same page again.
                if (!checkApiResponse(response.body())) {
                    page -= 1;
                    return;
                }

                AnimeGroupModel data = gson.fromJson(response.body(), AnimeGroupModel.class);

                if (data == null) {
                    page -= 1;
                    loadingView.showLoadFailed();
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }

                // Code 1 means no more groups: paging stops and page returns to the last page that
                // held data.
                if (data.getCode() == 1) {
                    // no more data
                    loadingView.showNoMore();
                    hasMore = false;
                    page -= 1;
                    return;
                }

                // Any non-empty page shows the load-more hint and an empty one shows the end,
                // though hasMore stays true.
                adapter.addGroups(data.getData().collection);
                // check if we can load more
                if (data.getData().collection.size() > 0) {
                    loadingView.showLoadMoreHint();
                } else {
                    loadingView.showNoMore();
                }
            }

            @Override
            public void onError(Response<String> response) {
                // only touch the views while the fragment state allows it
                if(!SeasonGroupListFragment.this.isAdded() || SeasonGroupListFragment.this.isDetached()){
                    return;
                }
                // Network errors roll back the page and show the failure state in the footer with
                // a toast.
                page -= 1;
                loadingView.showLoadFailed();
                showLongToast(getString(R.string.api_request_failed));
            }
        });
    }
}
