/*
 * Shows a paged list of trade entries from the USER_GET_TRADE_LOG endpoint in a swipe-to-refresh
 * list with a loading footer. onCreateView builds the views and queues the first load. Scrolling
 * near the end raises page and calls loadTradeLog, and a pull calls refresh, which resets to page
 * 1. loadTradeLog is gated by the shared loading and hasMore flags, and its callbacks move page
 * back by one whenever a page is not added, so the next trigger asks for that page again. Each
 * response fills TradeAdapter with trade rows and a map of item details, which TradeViewHolder
 * looks up by item id.
 */
package com.fenrora.Fragment.userlog;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.b.a.a.HeaderViewAdapter;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.UserTradeModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.ItemModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.ItemDetailActivity;
import com.fenrora.R;
import com.fenrora.View.ScrollLoadingView;

import java.util.ArrayList;
import java.util.HashMap;

public class TradeLogFragment extends BaseFragment {
    private TradeAdapter adapter;
    private HeaderViewAdapter wrapperAdapter;
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private ScrollLoadingView loadingView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Page number of the last request; it is raised before a scroll-triggered load and lowered
     * again when that load adds no rows, so it tracks the last page that was added.
     */
    private int page = 1;
    /**
     * True from the start of a request until onFinish. loadTradeLog, refresh and the scroll
     * trigger all check it, so a second request does not start while one is running.
     */
    private boolean loading = false;
    /**
     * Set false only when the server answers with code 1; refresh and a newly made view set it
     * back to true.
     */
    private boolean hasMore = true;

    public static TradeLogFragment newInstance() {
        TradeLogFragment fragment = new TradeLogFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(swipeRefresh);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // A view made again gets a new, empty adapter, so the list starts again from page 1.
        page = 1;
        hasMore = true;
        adapter = new TradeAdapter();
        // One vertical column, so findLastVisibleItemPositions returns a single entry, which is
        // read at index 0 below.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The trade adapter is wrapped so that loadingView can sit below the rows as a footer;
        // adapter.getItemCount counts trades only.
        wrapperAdapter = new HeaderViewAdapter(adapter);
        loadingView = new ScrollLoadingView(getContext());
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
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
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int[] lastVisibleItems = layoutManager.findLastVisibleItemPositions(null);
                int lastVisibleItem = lastVisibleItems[0];

                // load the next page once the list is scrolled near its end
                if (!loading && hasMore && lastVisibleItem + 4 > adapter.getItemCount()
                        && adapter.getItemCount() > 15) {
                    // Example: with 20 trades loaded, a last visible position of 17 gives 21 > 20,
                    // so page 2 is requested. Because the count must exceed 15, a first page of 15
                    // or fewer rows never triggers a scroll load.
                    page += 1;
                    loadTradeLog();
                }
            }
        });
        // The first load is posted to the view's queue, so it runs after onCreateView has returned
        // the view.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                loadTradeLog();
            }
        });
        return rootView;
    }


    private void refresh() {
        // Ignored while a request is running, so a pull cannot clear the rows that the running
        // request will then append to.
        if (loading) {
            return;
        }
        page = 1;
        hasMore = true;
        // Empties both the trade list and the item map before page 1 is requested again.
        adapter.clear();
        loadTradeLog();
    }

    private void loadTradeLog() {
        if (loading) {
            return;
        }
        if (!hasMore) {
            return;
        }
        // Set before the request starts and cleared only in onFinish; the spinner and footer show
        // progress until then.
        loading = true;
        loadingView.showLoading();
        swipeRefresh.setRefreshing(true);
        RequestNormalModel params = new RequestNormalModel();
        params.page = page;
        APIRequestPoolManager.execute(APIPath.USER_GET_TRADE_LOG, new ZdsStringCallback<RequestNormalModel>(params) {
            @Override
            public void onError(Response<String> response) {
                // getString and the views need the fragment to be attached, and getString throws
                // when it is not, so these guards return first.
                if (!TradeLogFragment.this.isAdded()) {
                    return;
                }
                if (TradeLogFragment.this.isDetached()) {
                    return;
                }
                // Undoes the page bump, so the next scroll or refresh asks for the failed page
                // again; for example, a failed page 3 leaves page at 2.
                page -= 1;
                loadingView.showLoadFailed();
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                loading = false;
                if (!TradeLogFragment.this.isAdded()) {
                    return;
                }
                if (TradeLogFragment.this.isDetached()) {
                    return;
                }
                // loading is cleared first, before the two checks above, so a request that ends
                // while the fragment is not added does not block every later load and refresh.
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(Response<String> response) {
                // When checkApiResponse rejects the body, nothing is added and page is put back.
                if (!checkApiResponse(response.body())) {
                    page -= 1;
                    return;
                }
                UserTradeModel model = gson.fromJson(response.body(), UserTradeModel.class);
                if (model != null) {
                    if (model.isSuccess()) {
                        // Code 1 marks the end of the log. No rows are added, hasMore turns false
                        // so scroll loads stop until refresh, and page returns to the last page
                        // that had rows.
                        if (model.getCode() == 1) {
                            loadingView.showNoMore();
                            hasMore = false;
                            page -= 1;
                        } else {
                            // putItems runs before addTrades, so the map already holds the entries
                            // that the newly announced rows look up when they are bound.
                            adapter.putItems(model.getData().itemInfo);
                            adapter.addTrades(model.getData().trade);
                            // a full page means more entries may follow
                            if (model.getData().trade.size() == 20) {
                                loadingView.showLoadMoreHint();
                            } else {
                                // A short page only changes the footer; hasMore is left as it was.
                                loadingView.showNoMore();
                            }
                        }
                    } else {
                        // The server reported failure, so the footer shows the failed state and
                        // page goes back, without the toast that a network error shows.
                        page -= 1;
                        loadingView.showLoadFailed();
                    }
                } else {
                    // Gson produced no model, so the page is put back, the footer shows failure
                    // and a toast is shown.
                    page -= 1;
                    loadingView.showLoadFailed();
                    showLongToast(getString(R.string.api_null_data));
                }
            }
        });
    }

    /**
     * Holds the trade rows in order, plus one item map keyed by item id that all rows share; the
     * row count is the number of trades only.
     */
    private class TradeAdapter extends RecyclerView.Adapter {
        private ArrayList<com.fenrora.DataModel.UserTradeModel> trades = new ArrayList<>();
        private HashMap<String, ItemModel> items = new HashMap<>();

        public TradeViewHolder createTradeViewHolder(ViewGroup parent, int viewType) {
            return new TradeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_trade_log, parent, false));
        }

        public void clear() {
            trades.clear();
            items.clear();
            notifyDataSetChanged();
        }

        public void bindTradeViewHolder(TradeViewHolder holder, final int position) {
            holder.bind(trades.get(position), items);
        }

        /**
         * The parameter shadows the field, so trades.size() below is the size of the new batch.
         * The first batch triggers a full redraw; later batches are announced as an inserted
         * range, so 20 held plus 20 new inserts 20 rows at position 20.
         */
        public void addTrades(ArrayList<com.fenrora.DataModel.UserTradeModel> trades) {
            int itemCount = this.trades.size();
            this.trades.addAll(trades);
            if (itemCount == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(itemCount, trades.size());
            }
        }

        /**
         * Merges the new entries into the map; an id already present is replaced by the newer
         * entry.
         */
        public void putItems(HashMap<String, ItemModel> items) {
            this.items.putAll(items);
        }

        @Override
        public int getItemCount() {
            return trades.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates TradeViewHolder instances.
            bindTradeViewHolder((TradeViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTradeViewHolder(parent, viewType);
        }
    }

    private class TradeViewHolder extends RecyclerView.ViewHolder {
        private TextView tradeText;
        private TextView statusText;
        private TextView titleText;
        private TextView timeText;
        private TextView expectCoinText;

        public TradeViewHolder(View itemView) {
            super(itemView);
            tradeText = (TextView) itemView.findViewById(R.id.trade);
            statusText = (TextView) itemView.findViewById(R.id.status);
            titleText = (TextView) itemView.findViewById(R.id.title);
            timeText = (TextView) itemView.findViewById(R.id.time);
            expectCoinText = (TextView) itemView.findViewById(R.id.expectCoin);
        }

        /**
         * Fills one card from a trade and the item map. Text, visibility and the click listener
         * are all set on each bind because holders are reused for other rows.
         */
        private void bind(final com.fenrora.DataModel.UserTradeModel model, final HashMap<String, ItemModel> items) {
            tradeText.setText(String.format(getString(R.string.trade_id_is),model.tradeid));
            // Statuses 0 to 4 map to their own strings; any other value clears the text, so a
            // reused row does not keep an old status.
            switch (model.status) {
                case 0:
                    statusText.setText(getString(R.string.trade_waiting_import));
                    break;
                case 1:
                    statusText.setText(getString(R.string.trade_checked));
                    break;
                case 2:
                    statusText.setText(getString(R.string.trade_failed_by_already_use));
                    break;
                case 3:
                    statusText.setText(getString(R.string.trade_not_found));
                    break;
                case 4:
                    statusText.setText(getString(R.string.trade_check_failed));
                    break;
                default:
                    statusText.setText("");
            }
            // The title comes from the item mapped to the trade's itemid; Html.fromHtml then
            // toString keeps the text and drops the markup styling.
            titleText.setText(Html.fromHtml(items.get(model.itemid).title).toString());
            timeText.setText(model.importtime);
            // A negative expectcoin hides the line; zero or more shows it, formatted into an HTML
            // string resource.
            if (model.expectcoin >= 0) {
                expectCoinText.setVisibility(View.VISIBLE);
                expectCoinText.setText(Html.fromHtml(String.format(getString(R.string.expect_coin_with_value), model.expectcoin)));
            } else {
                expectCoinText.setVisibility(View.GONE);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail screen with the id stored in the mapped item, which is
                    // looked up by the trade's itemid.
                    ItemDetailActivity.startById(TradeLogFragment.this.getContext(), items.get(model.itemid).id);
                }
            });
        }
    }
}
