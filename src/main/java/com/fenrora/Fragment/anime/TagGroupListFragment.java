/*
 * Loads pages of tag groups from the ANIME_GET_TAG_GROUP_LIST endpoint into the adapter inherited
 * from AnimeGroupListFragment. loadData sends the current page number and shows the loading and
 * refresh indicators. The callbacks then update loadingView, hasMore and page. Each failure path
 * the callbacks handle, and the last-page reply, moves page back by one.
 */
package com.fenrora.Fragment.anime;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.AnimeGroupModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.R;

public class TagGroupListFragment extends AnimeGroupListFragment {

    public static TagGroupListFragment newInstance()
    {
        TagGroupListFragment fragment = new TagGroupListFragment();
        return fragment;
    }

    @Override
    void loadData() {
        // The loading flag stops a second request while one is in flight. Only onFinish clears it,
        // and only when isAdded() holds and isDetached() does not.
        if(!loading)
        {
            // Once hasMore is false, calls return here without touching loading or the indicators,
            // so no request is sent until hasMore becomes true again.
            if(!hasMore)
                return;
            loading=true;
            loadingView.showLoading();
            swipeRefresh.setRefreshing(true);

            RequestNormalModel model = new RequestNormalModel();
            // The page field is sent as it stands, because this method does not change it before
            // the request.
            model.page = page;
            APIRequestPoolManager.execute(APIPath.ANIME_GET_TAG_GROUP_LIST, new ZdsStringCallback<RequestNormalModel>(model) {
                @Override
                public void onError(Response<String> response) {
                    // Callbacks can arrive late, so views are touched only when isAdded() holds and isDetached()
                    // does not.
                    if(TagGroupListFragment.this.isAdded())
                    {
                        if(isDetached())
                            return;
                        page--;
                        loadingView.showLoadFailed();
                        showLongToast(getString(R.string.api_request_failed));
                    }
                }

                @Override
                public void onFinish() {
                    if(TagGroupListFragment.this.isAdded())
                    {
                        if(isDetached())
                            return;
                        loading=false;
                        swipeRefresh.setRefreshing(false);
                    }
                }

                @Override
                public void onSuccess(Response<String> response) {
                    // A response rejected by checkApiResponse only moves page back. loadingView is
                    // left as it is, and the loading flag and refresh indicator are reset in
                    // onFinish.
                    if(!checkApiResponse(response.body()))
                    {
                        page--;
                        return;
                    }
                    AnimeGroupModel model = gson.fromJson(response.body(),AnimeGroupModel.class);
                    if(model!=null)
                    {
                        // code 1 means there are no more pages
                        if(model.getCode()==1)
                        {
                            loadingView.showNoMore();
                            // With hasMore false, later loadData calls return at once.
                            hasMore=false;
                            page--;
                        }
                        else {
                            // A normal reply appends its groups. An empty collection shows the
                            // no-more view but leaves hasMore true, so loadData can still request
                            // again.
                            adapter.addGroups(model.getData().collection);
                            if(model.getData().collection.size()>0)
                            {
                                loadingView.showLoadMoreHint();
                            }else
                            {
                                loadingView.showNoMore();
                            }
                        }
                    }else
                    {
                        // A body that Gson parses to null counts as a failure: page moves back,
                        // and the load-failed view and a toast are shown.
                        page--;
                        loadingView.showLoadFailed();
                        showLongToast(getString(R.string.api_null_data));
                    }
                }
            });

        }
    }
}
