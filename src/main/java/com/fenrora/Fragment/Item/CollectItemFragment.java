/*
 * Shows a one-column list of the user's collected items, loaded page by page from the API, with
 * pull-to-refresh and loading of further pages on scroll. onCreateView wraps ItemAdapter in a
 * HeaderViewAdapter whose footer is a ScrollLoadingView, then posts the first loadItems call.
 * loadItems, refresh and the scroll listener share the page, loading and hasMore fields to decide
 * whether and which page to request. On success, items are appended; on failure, the page number
 * is rolled back. ItemViewHolder fills in the image, HTML title, prices and comment count, and
 * opens the detail screen on tap.
 */
package com.fenrora.Fragment.Item;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.ItemCollectionModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.ItemModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.ItemDetailActivity;
import com.fenrora.R;
import com.fenrora.View.ScrollLoadingView;
import com.fenrora.b.FormatUtils;
import com.fenrora.b.TaobaoUtils;

import java.util.ArrayList;

public class CollectItemFragment extends BaseFragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    private StaggeredGridLayoutManager layoutManager;
    private com.b.a.a.HeaderViewAdapter loadMoreAdapter;
    private ScrollLoadingView loadingView;
    /**
     * One-based page to request next. It is incremented before a scroll-triggered load and
     * decremented when that page fails or returns nothing, so the next attempt asks for the same
     * page again.
     */
    private int page = 1;
    /**
     * True while a request is in flight and cleared in onFinish, so loadItems never starts a
     * second request on top of it.
     */
    private boolean loading = false;
    /**
     * Cleared only when the server reports no more data, which stops all further loads until
     * refresh sets it again.
     */
    private boolean hasMore = true;

    public static CollectItemFragment newInstance() {
        return new CollectItemFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(swipeRefreshLayout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        adapter = new ItemAdapter();
        // With a span count of 1, findLastVisibleItemPositions returns a single entry, so index 0
        // below is the last visible position.
        layoutManager = new StaggeredGridLayoutManager(
                1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        loadMoreAdapter = new com.b.a.a.HeaderViewAdapter(adapter);
        loadingView = new ScrollLoadingView(getContext());
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));
        loadMoreAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(loadMoreAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int[] lastItemPositions = layoutManager.findLastVisibleItemPositions(null);
                int lastVisibleItem = lastItemPositions[0];

                // Load the next page once the list is scrolled close to its end
                if (loading || !hasMore) return;
                // Triggers when the last visible position is within four of the item count, and
                // only once the list holds more than one item. Example: with 10 items, it loads
                // when position 7 becomes visible, because 10 < 7 + 4.
                if (adapter.getItemCount() < lastVisibleItem + 4 && adapter.getItemCount() > 1) {
                    page++;
                    loadItems();
                }
            }
        });

        // Queued on the view instead of called directly, so the first request runs from the
        // message loop after onCreateView has returned the view.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                loadItems();
            }
        });

        return rootView;
    }

    public void refresh() {
        // Ignored once the fragment is no longer attached, since clearing the adapter and starting
        // a request need a live fragment.
        if (!isAdded()) return;
        page = 1;
        hasMore = true;
        // Cleared so that the loadItems call below is not blocked by a request that is still
        // pending.
        loading = false;
        adapter.clear();
        adapter.notifyDataSetChanged();
        loadItems();
    }

    public void loadItems() {
        // Same guard as the scroll listener, so a refresh or the initial load cannot start
        // overlapping requests or ask for pages past the end.
        if (loading || !hasMore) return;
        loading = true;
        loadingView.showLoading();
        swipeRefreshLayout.setRefreshing(true);

        RequestNormalModel requestModel = new RequestNormalModel();
        requestModel.page = page;

        APIRequestPoolManager.execute(APIPath.ITEM_GET_COLLECT, new ZdsStringCallback<RequestNormalModel>(requestModel) {
            @Override
            public void onFinish() {
                if (!isAdded() || isDetached()) return;
                swipeRefreshLayout.setRefreshing(false);
                loading = false;
            }

            @Override
            public void onSuccess(Response<String> response) {
                // A response rejected by checkApiResponse undoes the page increment.
                if (!checkApiResponse(response.body())) {
                    page--;
                    return;
                }

                ItemCollectionModel model = gson.fromJson(response.body(), ItemCollectionModel.class);
                if (model != null) {
                    // A page counts as data only when isSuccess holds and the code is not 1. Any
                    // other answer marks the end of the list.
                    if (model.isSuccess() && model.getCode() != 1) {
                        adapter.addItems(model.getData().collection);
                        // A batch of 10 or more suggests another page exists, so the footer shows
                        // the load-more hint. Example: a batch of 7 is still added, but it falls
                        // through to showNoMore while hasMore stays true, so a later scroll can
                        // still request the next page.
                        if (model.getData().collection.size() >= 10) {
                            loadingView.showLoadMoreHint();
                            return;
                        }
                    } else {
                        hasMore = false;
                        page--;
                    }
                    loadingView.showNoMore();
                } else {
                    // Unparseable JSON rolls the page back and tells the user the data was empty.
                    page--;
                    loadingView.showLoadFailed();
                    showLongToast(getString(R.string.api_null_data));
                }
            }

            @Override
            public void onError(Response<String> response) {
                // Skips all view updates if the fragment has gone, since getString and the footer
                // need it attached.
                if (!isAdded() || isDetached()) return;
                loadingView.showLoadFailed();
                page--;
                showLongToast(getString(R.string.api_request_failed));
            }
        });
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title;
        private TextView zkPrice;
        private TextView originalPrice;
        private TextView commentNum;
        private int imageSize = 0;

        public ItemViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            zkPrice = (TextView) view.findViewById(R.id.zk_price);
            originalPrice = (TextView) view.findViewById(R.id.original_price);
            originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            commentNum = (TextView) view.findViewById(R.id.comment_num);
            // 90dp converted to pixels and rounded to the nearest whole pixel, e.g. density 3
            // gives 270.5, truncated to 270. The same size is used for the server-side size suffix
            // and for the decode size.
            imageSize = (int) (90 * BasicApplication.displayMetrics.density + 0.5f);
        }

        public void bind(final ItemModel item) {
            // Image loading is skipped for a null or empty URL.
            if (item.picurl != null && !item.picurl.equals("")) {
                getImageManager().load(TaobaoUtils.appendImageSizeSuffix(item.picurl, imageSize)).format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                        .override(imageSize, imageSize).centerCrop()
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                        .into(image);
            }

            if (item.title != null) {
                // The title is parsed as HTML, so markup in it is rendered rather than shown as
                // text.
                title.setText(Html.fromHtml(item.title));
            }

            zkPrice.setText(String.format(getString(R.string.price_start_format), FormatUtils.formatNumber(item.zkfinalprice)));
            originalPrice.setText(String.format(getString(R.string.price_start_format), FormatUtils.formatNumber(item.reserveprice)));
            commentNum.setText(String.format(getString(R.string.item_comment_num), item.commentnum));
            // The listener is set again on every bind so the click opens the item currently shown
            // in this recycled view.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ItemDetailActivity.startById(getContext(), item.id);
                }
            });
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter {
        private ArrayList<ItemModel> items = new ArrayList<>();

        /**
         * These two helpers hold the typed logic; the overrides below delegate to them and cast
         * the holder.
         */
        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_normal_item_horizontal, parent, false));
        }

        public void clear() {
            items.clear();
        }

        public void bindItemViewHolder(ItemViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        public void addItems(ArrayList<ItemModel> newItems) {
            int lastItemIndex = items.size();
            items.addAll(newItems);
            // The first batch refreshes the whole list; later batches only announce the inserted
            // range. Example: 10 existing and 10 new items give notifyItemRangeInserted(10, 10).
            if (lastItemIndex == 0) notifyDataSetChanged();
            else notifyItemRangeInserted(lastItemIndex, newItems.size());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((ItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }
    }
}
