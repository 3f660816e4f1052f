/*
 * Lists a user's bought items one page at a time in a single-column list with a loading footer.
 * onCreateView builds the list and posts the first loadItems call. Scrolling near the end advances
 * page and calls loadItems again, and pull-to-refresh starts over from page 1 through refresh. The
 * page, loading and hasMore fields are shared by these paths: loading blocks overlapping requests,
 * hasMore ends paging, and a request error steps page back. The user id comes from the "uid"
 * argument stored by newInstance.
 */
package com.fenrora.Fragment.userlog;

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

public class BoughtItemFragment extends BaseFragment {

    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView recyclerView;

    /**
     * Wraps adapter so that loadingView sits as a footer after the items; adapter.getItemCount()
     * counts only the items.
     */
    private com.b.a.a.HeaderViewAdapter wrapperAdapter;

    private StaggeredGridLayoutManager layoutManager;

    private ScrollLoadingView loadingView;

    private ItemAdapter adapter;

    /**
     * 1-based number of the page last requested. The scroll listener raises it before calling
     * loadItems, and the error and end-of-list paths lower it again.
     */
    private int page = 1;

    /**
     * True from the moment a request is sent until its onFinish runs. While it is set, refresh,
     * the scroll trigger and loadItems all return early.
     */
    private boolean loading = false;

    private boolean hasMore = true;

    /**
     * Sends one request for whatever page currently holds; it never advances page itself. The
     * callbacks append the items, set the footer state and adjust page and hasMore.
     */
    private void loadItems() {
        if (loading || !hasMore) {
            return;
        }

        // Set before the request, so a scroll event that arrives before the reply cannot send a
        // second one.
        loading = true;

        loadingView.showLoading();

        swipeRefresh.setRefreshing(true);

        RequestNormalModel postData = new RequestNormalModel();

        // Bundle.getInt gives 0 when no "uid" was stored.
        postData.id = getArguments().getInt("uid");

        postData.page = page;

        APIRequestPoolManager.execute(
                APIPath.USER_GET_BOUGHT_ITEM,
                new ZdsStringCallback<RequestNormalModel>(postData) {
                    @Override
                    public void onSuccess(Response<String> result) {
                        if (!checkApiResponse(result.body())) {
                            return;
                        }

                        ItemCollectionModel data =
                                gson.fromJson(result.body(),
                                        ItemCollectionModel.class);

                        if (data != null) {
                            // Code 1, or any response that is not a success, ends paging. The page
                            // rolls back and hasMore goes false, and only refresh() or a new view
                            // resumes loading.
                            if (data.isSuccess() && data.getCode() != 1) {
                                adapter.addItems(data.getData().collection);

                                // A page of 10 or more rows suggests there are more, so the footer
                                // offers to load more. A shorter page falls through to the no-more
                                // footer while hasMore stays true.
                                if (data.getData().collection.size() >= 10) {
                                    loadingView.showLoadMoreHint();
                                    return;
                                }

                            } else {
                                --page;

                                hasMore = false;
                            }

                            loadingView.showNoMore();
                        } else {
                            // A body that parses to null leaves page and hasMore unchanged.
                            loadingView.showLoadFailed();

                            showLongToast(BoughtItemFragment.this.getString(R.string.api_null_data));
                        }
                    }

                    @Override
                    public void onError(Response<String> result) {
                        // The failed footer and the page rollback apply only while the fragment is
                        // added and not detached.
                        if (isAdded()) {
                            if (isDetached()) {
                                return;
                            }

                            loadingView.showLoadFailed();

                            // After the rollback, the next scroll increment asks for the same page
                            // again. For example, a failed page 3 leaves page at 2, and the next
                            // trigger sets it back to 3.
                            --page;

                            showLongToast(BoughtItemFragment.this.getString(R.string.api_request_failed));
                        }
                    }

                    @Override
                    public void onFinish() {
                        loading = false;
                        if (isAdded()) {
                            if (isDetached()) {
                                return;
                            }

                            // The loading flag is cleared above even when detached; the swipe
                            // indicator only on this path.
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Stores uid under the "uid" key that loadItems reads back.
     */
    public static BoughtItemFragment newInstance(int uid) {
        BoughtItemFragment fragment = new BoughtItemFragment();

        Bundle args = new Bundle();

        args.putInt("uid", uid);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swipe_refresh_list, container,false);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        BasicApplication.applyRefreshColors(swipeRefresh);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // A view made again gets a new, empty adapter, so the list starts again from page 1.
        page = 1;
        hasMore = true;
        adapter = new ItemAdapter();

        layoutManager =
                new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        wrapperAdapter = new com.b.a.a.HeaderViewAdapter(adapter);

        loadingView = new ScrollLoadingView(getContext());

        loadingView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));

        loadingView.setOnClickListener(new ScrollLoadingView.ClickListener() {
            @Override
            public void onClick(int status) {
            }
        });

        wrapperAdapter.addFooterView(loadingView);

        recyclerView.setAdapter(wrapperAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // With a single span, the returned array has one entry, which is the last visible
                // position.
                int lastPosition = layoutManager.findLastVisibleItemPositions(null)[0];

                // Needs more than 15 loaded items, and the item count must be below lastPosition
                // + 4. For example, with 20 items it loads once the last visible position reaches
                // 17.
                if (!loading && hasMore && adapter.getItemCount() < lastPosition + 4 &&
                        adapter.getItemCount() > 15) {
                    // page is advanced here because loadItems sends page unchanged.
                    page++;

                    loadItems();
                }
            }
        });

        // Posted to the view's queue, so the first request starts only after onCreateView has
        // returned and every field it sets is ready.
        view.post(new Runnable() {
            @Override
            public void run() {
                loadItems();
            }
        });

        return view;
    }

    /**
     * Ignored while a request is in flight, so a pull during loading leaves the list untouched.
     */
    public void refresh() {
        if (loading) {
            return;
        }

        page = 1;

        hasMore = true;

        // The list is emptied and redrawn before the request, so it stays empty until page 1
        // arrives or fails.
        adapter.clear();

        adapter.notifyDataSetChanged();

        loadItems();
    }

    /**
     * Holds the loaded items in arrival order, so an item's position equals its index in items.
     */
    private class ItemAdapter extends RecyclerView.Adapter {

        private ArrayList<ItemModel> items;

        public ItemAdapter() {
            items = new ArrayList<ItemModel>();
        }

        public ItemHolder createHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            ItemHolder viewHolder =
                    new ItemHolder(layoutInflater.inflate(R.layout.card_normal_item_horizontal, parent, false));

            return viewHolder;
        }

        public void clear() {
            items.clear();
        }

        public void bindHolder(ItemHolder viewHolder, int position) {
            viewHolder.bind(items.get(position));
        }

        /**
         * Null lists are ignored. The first batch redraws the whole list, and later batches notify
         * only the new range: with 10 existing and 10 new items, positions 10 through 19 are
         * inserted.
         */
        public void addItems(ArrayList<ItemModel> itemCollection) {
            if (itemCollection == null) {
                return;
            }

            int currentSize = items.size();

            items.addAll(itemCollection);

            if (currentSize == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(currentSize, itemCollection.size());
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ItemHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * Fills one horizontal card with an item's cover, title, two prices and comment count, and
     * opens the item's detail screen on tap.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView image;

        private TextView title;

        private TextView zkPrice;

        private TextView originalPrice;

        private TextView commentNum;

        private int coverSize;

        public ItemHolder(View itemView) {
            super(itemView);

            coverSize = 0;

            image = (ImageView) itemView.findViewById(R.id.image);

            title = (TextView) itemView.findViewById(R.id.title);

            zkPrice = (TextView) itemView.findViewById(R.id.zk_price);

            originalPrice = (TextView) itemView.findViewById(R.id.original_price);

            originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            commentNum = (TextView) itemView.findViewById(R.id.comment_num);

            // 90 dp converted to pixels and rounded to the nearest pixel: at density 2.0 this
            // gives (int)(180 + 0.5) = 180, and at 1.5 it gives (int)135.5 = 135.
            coverSize = (int) (90f * BasicApplication.displayMetrics.density + 0.5f);
        }

        public void bind(final ItemModel item) {
            // An image load starts only when picurl is non-empty. It requests a square of
            // coverSize pixels, with the size added to the URL by appendImageSizeSuffix, decoded
            // as RGB_565 and centre-cropped.
            if (item.picurl != null && !item.picurl.equals("")) {
                getImageManager()
                        .load(TaobaoUtils.appendImageSizeSuffix(item.picurl, coverSize))
                        .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                        .override(coverSize, coverSize)
                        .centerCrop()
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                        .into(image);
            }

            if (item.title != null) {
                // The title is parsed as HTML, so any tags in it render as formatting.
                title.setText(Html.fromHtml(item.title));
            }
            // Both prices use the same format string; the original price is struck through by the
            // paint flag set in the constructor.
            zkPrice.setText(String.format(BoughtItemFragment.this.getString(R.string.price_start_format), FormatUtils.formatNumber(item.zkfinalprice)));

            originalPrice.setText(String.format(BoughtItemFragment.this.getString(R.string.price_start_format), FormatUtils.formatNumber(item.reserveprice)));

            commentNum.setText(String.format(BoughtItemFragment.this.getString(R.string.item_comment_num), item.commentnum));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemDetailActivity.startById(getContext(), item.id);
                }
            });
        }
    }
}
