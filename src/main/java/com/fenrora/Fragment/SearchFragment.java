/*
 * Shows search results for a text query as a scrolling list that loads page by page. A header
 * panel picks the sort order and a "cheaper" filter, and a footer shows load status. Typing, sort
 * taps, filter taps and pull-to-refresh all go through refresh(), which clears the list and calls
 * loadItems() for page 1. Scrolling near the end or tapping the footer raises page and calls
 * loadItems() again. The shared flags page, loading and hasMore, plus the latest request object,
 * decide whether a request may start and which answers are applied.
 */
package com.fenrora.Fragment;

import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.ItemCollectionModel;
import com.fenrora.API.RequestItemByGroupModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.ItemModel;
import com.fenrora.ItemDetailActivity;
import com.fenrora.R;
import com.fenrora.View.ScrollLoadingView;
import com.fenrora.b.FormatUtils;
import com.fenrora.b.TaobaoUtils;

import java.util.ArrayList;

public class SearchFragment extends BaseFragment {
    /**
     * 1-based page number sent with the next request. It is raised before a load and lowered again
     * when that load fails, so a retry asks for the same page.
     */
    private int page = 1;
    /**
     * Sort code sent as-is to the server: 0 for popular, 1 for new, 2 or 3 for the two price
     * directions. updateSortUi() highlights the matching label from it.
     */
    private int order = 0;
    /**
     * Filter flag sent with each request; it only ever holds 0 or 1.
     */
    private int cheaper = 0;
    /**
     * Picks the arrow shown on the price label and, through the price click handler, which of the
     * price codes 2 or 3 is sent next.
     */
    private boolean priceAscending = false;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private ItemAdapter itemAdapter;
    private com.b.a.a.HeaderViewAdapter wrapperAdapter;
    private StaggeredGridLayoutManager layoutManager;
    private ScrollLoadingView loadingView;
    /**
     * Set when loadItems() starts a request and cleared in that request's onFinish. It blocks a
     * second page from starting meanwhile; refresh() also clears it.
     */
    private boolean loading = false;
    /**
     * Cleared once the server reports no further data, which stops scroll loading until the next
     * refresh().
     */
    private boolean hasMore = true;
    /**
     * While this is empty, loadItems() sends nothing, so the list stays empty.
     */
    private String searchText = "";
    // The request now in flight. Answers to an older one, dropped by refresh(), are ignored.
    private RequestItemByGroupModel request;

    private TextView popularText;
    private TextView newText;
    private TextView priceText;
    private TextView cheaperText;
    private RelativeLayout popularBtn;
    private RelativeLayout newBtn;
    private RelativeLayout priceBtn;
    private RelativeLayout cheaperBtn;

    /**
     * Colors the sort labels to match order and redraws the price arrow. It always ends with
     * refresh(), so every sort change reloads from page 1.
     */
    private void updateSortUi()
    {
        int normalTextColor = getResources().getColor(R.color.darkGray);
        int selectedTextColor = getResources().getColor(R.color.colorPrimaryDark);
        int backgroundSelectedColor = getResources().getColor(R.color.colorWhiteLightBackground);
        switch (order)
        {
            case 0:
                popularText.setTextColor(selectedTextColor);
                newText.setTextColor(normalTextColor);
                priceText.setText(String.format(getString(R.string.btn_sort_price),getString(priceAscending ? R.string.arrow_out_line_up : R.string.arrow_out_line_down)));
                priceText.setTextColor(normalTextColor);
                break;
            case 1:
                popularText.setTextColor(normalTextColor);
                newText.setTextColor(selectedTextColor);
                priceText.setText(String.format(getString(R.string.btn_sort_price),getString(priceAscending ? R.string.arrow_out_line_up : R.string.arrow_out_line_down)));
                priceText.setTextColor(normalTextColor);
                break;
            case 2:
            case 3:
                popularText.setTextColor(normalTextColor);
                newText.setTextColor(normalTextColor);
                priceText.setText(String.format(getString(R.string.btn_sort_price), getString(priceAscending ? R.string.arrow_out_line_up : R.string.arrow_out_line_down)));
                priceText.setTextColor(selectedTextColor);
                break;
        }
        refresh();
    }
    /**
     * Colors the cheaper label by the flag, then reloads from page 1 like a sort change.
     */
    private void updateCheaperUi()
    {
        int normalTextColor = getResources().getColor(R.color.darkGray);
        int backgroundSelectedColor = getResources().getColor(R.color.colorWhiteLightBackground);
        if(cheaper == 1)
        {
            cheaperText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }else
        {
            cheaperText.setTextColor(normalTextColor);
        }
        refresh();

    }


    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        return fragment;
    }

    public SearchFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        View filterView = inflater.inflate(R.layout.panel_item_filter,null);
        filterView.findViewById(R.id.item_filter_panel).setBackground(getResources().getDrawable(R.drawable.list_top_bottom_boarder_background));

        popularText = (TextView) filterView.findViewById(R.id.sort_popular);
        popularBtn = (RelativeLayout) filterView.findViewById(R.id.sort_popular_btn);
        popularBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(order != 0)
                {
                    order = 0;
                    updateSortUi();
                }
            }
        });
        popularBtn.setBackground(new ColorDrawable(getResources().getColor(R.color.colorWhiteLightBackground)));
        popularText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

        newText = (TextView) filterView.findViewById(R.id.sort_new);
        newBtn = (RelativeLayout) filterView.findViewById(R.id.sort_new_btn);
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(order != 1)
                {
                    order = 1;
                    updateSortUi();
                }
            }
        });



        priceText = (TextView) filterView.findViewById(R.id.sort_price);
        priceBtn = (RelativeLayout) filterView.findViewById(R.id.sort_price_btn);
        priceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With priceAscending false, a tap sends code 3 and flips the flag to true (up
                // arrow). The next tap sends 2 and flips it back (down arrow). A repeat tap on
                // price therefore always changes direction, unlike the other two buttons.
                order = priceAscending ? 2 : 3;
                priceAscending = !priceAscending;
                updateSortUi();

            }
        });
        // Uses the negated flag, so the label starts with the up arrow, the same arrow shown after
        // the first price tap sets the flag to true.
        priceText.setText(String.format(getString(R.string.btn_sort_price),getString(!priceAscending ? R.string.arrow_out_line_up : R.string.arrow_out_line_down)));


        cheaperText = (TextView) filterView.findViewById(R.id.filter_cheaper);
        cheaperBtn = (RelativeLayout) filterView.findViewById(R.id.filter_cheaper_btn);
        cheaperBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between 0 and 1: |0 - 1| = 1 and |1 - 1| = 0.
                cheaper = Math.abs(cheaper - 1);
                updateCheaperUi();
            }
        });

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(swipeRefresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);


        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        itemAdapter = new ItemAdapter();
        // With a span count of 1 the layout is a single column, and findLastVisibleItemPositions
        // returns one entry, read below at index 0.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The wrapper places the filter panel before the items and the loading view after them.
        // Positions reported by the layout manager therefore count the header as well.
        wrapperAdapter = new com.b.a.a.HeaderViewAdapter(itemAdapter);
        loadingView = new ScrollLoadingView(getContext(), false);
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));
        // A tap asks for the page after the last one loaded, as scrolling does: failed loads
        // already rolled page back.
        loadingView.setOnClickListener(new ScrollLoadingView.ClickListener() {
            @Override
            public void onClick(int status) {
                if (!loading) page++;
                loadItems();
            }
        });

        // header: filter panel, footer: loading indicator
        wrapperAdapter.addHeaderView(filterView);
        wrapperAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(wrapperAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dX, int dY) {
                super.onScrolled(recyclerView, dX,dY);

                int[] lastItems = layoutManager.findLastVisibleItemPositions(null);

                // Example with 20 items: the wrapper holds header + 20 + footer. A last visible
                // position of 17 gives 21 > 20 and loads the next page, while 16 gives 20 and does
                // not. The size check keeps an empty or one-item list from paging.
                if(!loading && hasMore && lastItems[0] + 4 > itemAdapter.getItemCount() && itemAdapter.getItemCount() > 1)
                {
                    page++;

                    loadItems();
                }
            }
        });
        return view;
    }

    public void loadItems()
    {
        // Skipped requests still stop the swipe spinner, so a pull-to-refresh with no query or no
        // more data does not keep spinning.
        if(loading || !hasMore || TextUtils.isEmpty(searchText))
        {
            swipeRefresh.setRefreshing(false);
            return;
        }


        loading = true;
        loadingView.showLoading();
        swipeRefresh.setRefreshing(true);

        RequestItemByGroupModel param = new RequestItemByGroupModel();
        param.searchText = searchText;
        param.order = order;
        param.cheaper = cheaper;
        param.page = page;
        // Marks this request as the current one. Each callback compares its own param with this
        // field and drops answers from requests replaced by a later refresh().
        request = param;
        
        APIRequestPoolManager.execute(APIPath.ITEM_SEARCH, new ZdsStringCallback<RequestItemByGroupModel>(param)
        {
            @Override
            public void onError(Response<String> response) {
                // Stale or off-screen errors change nothing. Otherwise the footer shows the
                // failure and page is rolled back so the next attempt repeats it.
                if(!SearchFragment.this.isAdded() || param != request)
                {
                    return;
                }
                if(SearchFragment.this.isDetached())
                {
                    return;
                }
                loadingView.showLoadFailed();
                page --;
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                // Only the current request clears loading and the spinner. A stale request
                // finishing late therefore cannot unlock paging while a newer one is still
                // running.
                if(!SearchFragment.this.isAdded() || param != request)
                {
                    return;
                }
                if(SearchFragment.this.isDetached())
                {
                    return;
                }
                swipeRefresh.setRefreshing(false);
                loading = false;
            }

            @Override
            public void onSuccess(Response<String> response) {
                // Unlike the other two callbacks, this one checks staleness only and does not
                // check isAdded().
                if (param != request) return;
                if (!checkApiResponse(response.body())) {
                    page--;
                    return;
                }
                ItemCollectionModel result = gson.fromJson(response.body(), ItemCollectionModel.class);
                if(result != null)
                {
                    // Items are added only for a successful result whose code is not 1. Any other
                    // parsed result, including code 1, is treated as the end of the list.
                    if(result.isSuccess() && result.getCode() != 1)
                    {
                        itemAdapter.addItems(
                                result.getData().collection);
                        loadingView.showLoadMoreHint();
                    }else
                    {
                        hasMore = false;
                        loadingView.showNoMore();
                    }
                }else
                {
                    // A body that parses to null counts as a failed load, so the page number is
                    // rolled back as in onError.
                    page--;
                    loadingView.showLoadFailed();
                    showLongToast(getString(R.string.api_null_data));
                }
            }
        });
    }

    /**
     * Does nothing before the fragment is attached. Otherwise it resets paging, empties the list
     * and requests page 1 with the current query, sort and filter.
     */
    public void refresh()
    {
        if(!isAdded())
        {
            return;
        }
        page = 1;
        hasMore = true;
        // Clearing loading here lets the new page-1 request start even if an older one is still
        // running. That older request's callbacks are then ignored because request now points to
        // the new one.
        loading = false;

        itemAdapter.clearItems();
        itemAdapter.notifyDataSetChanged();

        loadItems();
    }

    /**
     * Any new text, even the same text again, restarts from page 1. Empty text leaves the list
     * cleared with no request sent.
     */
    public void setSearchText(String text)
    {
        this.searchText = text;
        refresh();
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder>
    {
        /**
         * Holds every loaded page in order. It grows through addItems and is emptied only by
         * clearItems.
         */
        private ArrayList<ItemModel> items;

        public ItemAdapter()
        {
            items = new ArrayList<>();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public void clearItems()
        {
            items.clear();
            notifyDataSetChanged();
        }

        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_normal_item_horizontal, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            bindItemViewHolder(holder,position);
        }

        public void bindItemViewHolder(final ItemViewHolder holder, final int position) {
            holder.bind(items.get(position));
        }

        /**
         * The first batch uses a full rebind. Later batches notify a range starting at oldDataSize.
         * For example, 20 existing items and 20 new ones give an insert of 20 at position 20.
         */
        public void addItems(ArrayList<ItemModel> addItems)
        {
            int oldDataSize = items.size();
            items.addAll(addItems);
            if(oldDataSize == 0)
            {
                notifyDataSetChanged();
            }else
            {
                notifyItemRangeInserted(oldDataSize, addItems.size());
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Binds one search result to a horizontal card. Tapping the card opens the item's detail
     * screen by its id.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title;
        private TextView zkPrice;
        private TextView originalPrice;
        private TextView commentNum;
        private int imageSize = 0;
        public ItemViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.title);
            zkPrice = (TextView) itemView.findViewById(R.id.zk_price);
            originalPrice = (TextView) itemView.findViewById(R.id.original_price);
            // Strikes through the original price so it reads as the price before the discount
            // shown in zkPrice.
            originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            commentNum = (TextView) itemView.findViewById(R.id.comment_num);
            // 90 dp converted to pixels and rounded to nearest. For example, density 3.0 gives
            // 270.5, which truncates to 270, and density 1.5 gives 135. The same value sizes the
            // URL suffix and the decoded bitmap.
            imageSize = (int)(90 * BasicApplication.displayMetrics.density + 0.5f);
        }

        public void bind(final ItemModel item)
        {
            // With no picture URL the ImageView is left as it was, and the same applies to title
            // when it is null.
            if (item.picurl != null && !item.picurl.equals("")) {
                getImageManager().load(TaobaoUtils.appendImageSizeSuffix(item.picurl,imageSize))
                        .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                        .override(imageSize,imageSize)
                        .centerCrop()
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                        .into(image);
            }
            if (item.title != null) {
                // The title is parsed as HTML, so any tags in it show as styling rather than as
                // literal text.
                title.setText(Html.fromHtml(item.title));
            }
            zkPrice.setText(String.format(getString(R.string.price_start_format), FormatUtils.formatNumber(item.zkfinalprice)));
            originalPrice.setText(String.format(getString(R.string.price_start_format), FormatUtils.formatNumber(item.reserveprice)));
            commentNum.setText(String.format(getString(R.string.item_comment_num),item.commentnum));
            // The listener is replaced on every bind, so a recycled card opens the item it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ItemDetailActivity.startById(SearchFragment.this.getContext(), item.id);
                }
            });
        }
    }
}
