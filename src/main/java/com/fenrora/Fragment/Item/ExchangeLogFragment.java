/*
 * Shows the user's item exchange records as a paged list with pull-to-refresh. onCreateView builds
 * the list, adds a loading view as a footer, and posts the first loadData call. More loads come
 * from scrolling near the end, tapping the footer, or pulling to refresh. Each load sends the
 * current page number to the exchange-list API and appends the returned records, plus the item
 * lookup they reference, to the adapter. The page, loading and hasMore fields are shared by all
 * these triggers, so only one request runs at a time. Each row shows an item title and a colored
 * status label, and tapping a row opens a detail dialog.
 */
package com.fenrora.Fragment.Item;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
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
import com.fenrora.API.ItemExchangeLogModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.ItemExchangeModel;
import com.fenrora.DataModel.ItemModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.ItemDetailActivity;
import com.fenrora.R;
import com.fenrora.View.LabelTextView;
import com.fenrora.View.ScrollLoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExchangeLogFragment extends BaseFragment {
    private StaggeredGridLayoutManager layoutManager;
    private com.b.a.a.HeaderViewAdapter wrapperAdapter;
    private ExchangeLogAdapter adapter;
    private ScrollLoadingView loadingView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * The page counter starts at 1. Each trigger increments it before calling loadData. Every
     * response branch that adds no records decrements it again, so the next attempt asks for the
     * same page.
     */
    private int page = 1;
    /**
     * Set at the start of loadData and cleared only in onFinish. Every trigger checks it, so
     * overlapping requests are dropped rather than queued.
     */
    private boolean loading = false;
    /**
     * Cleared only when the server answers with code 1, and set back to true only by refresh.
     */
    private boolean hasMore = true;

    public static ExchangeLogFragment newInstance() {
        return new ExchangeLogFragment();
    }

    /**
     * Ignored while a request is in flight. Otherwise it returns to page 1 and empties the
     * adapter, so the reload replaces the list instead of appending to it.
     */
    private void refresh() {
        if (loading) {
            return;
        }
        page = 1;
        hasMore = true;
        adapter.clear();
        loadData();
    }

    private void loadData() {
        if (loading) {
            return;
        }
        if (!hasMore) {
            return;
        }
        loading = true;
        loadingView.showLoading();
        refreshLayout.setRefreshing(true);

        // The request carries only the page number here.
        RequestNormalModel requestNormalModel = new RequestNormalModel();
        requestNormalModel.page = page;

        ZdsStringCallback<RequestNormalModel> zdsStringCallback = new ZdsStringCallback<RequestNormalModel>(requestNormalModel) {
            @Override
            public void onSuccess(Response<String> httpResponse) {
                // A response rejected by checkApiResponse adds nothing, so the page is stepped
                // back. The loading flag and spinner are still reset in onFinish, not here.
                if (!checkApiResponse(httpResponse.body())) {
                    page--;
                    return;
                }
                ItemExchangeLogModel itemExchangeLogModel = gson.fromJson(httpResponse.body(),ItemExchangeLogModel.class);
                if (itemExchangeLogModel != null) {
                    if (itemExchangeLogModel.isSuccess()) {
                        // Code 1 in a successful response marks the end of the list. The footer
                        // shows no more, further loads stop, and page returns to the last page
                        // that had records.
                        if (itemExchangeLogModel.getCode() == 1) {
                            loadingView.showNoMore();
                            hasMore = false;
                            page--;
                        } else {
                            // Item models are merged before the records are added, so the title
                            // lookup is already filled when addItems notifies the adapter.
                            adapter.addItemModels(itemExchangeLogModel.getData().item);
                            adapter.addItems(itemExchangeLogModel.getData().list);
                            // Exactly 10 records counts as a full page that may have more after
                            // it. For example, a page of 7 shows the no-more footer. This only
                            // sets the footer text, since hasMore is changed only in the code 1
                            // branch.
                            if (itemExchangeLogModel.getData().list.size() == 10) {
                                loadingView.showLoadMoreHint();
                            } else {
                                loadingView.showNoMore();
                            }
                        }
                    } else {
                        // The server answered but reported failure; the footer switches to its
                        // retry state.
                        page--;
                        loadingView.showLoadFailed();
                    }
                } else {
                    page--;
                    loadingView.showLoadFailed();
                    showLongToast(getString(R.string.api_null_data));
                }
            }

            @Override
            public void onError(Response<String> response) {
                // These checks skip page rollback, footer updates and getString once the fragment
                // is no longer attached to its activity.
                if (!isAdded()) {
                    return;
                }
                if (isDetached()) {
                    return;
                }
                page--;
                loadingView.showLoadFailed();
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                if (!isAdded()) {
                    return;
                }
                if (isDetached()) {
                    return;
                }
                // Reopens the guards for the next trigger and stops the pull-to-refresh spinner.
                loading = false;
                refreshLayout.setRefreshing(false);
            }
        };
        // Runs the request through the shared request pool against the exchange-list path, with
        // the callback above.
        APIRequestPoolManager.execute(APIPath.USER_GET_EXCHANGE_ITEM_LIST,zdsStringCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(refreshLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        adapter = new ExchangeLogAdapter();
        // A single-span vertical staggered grid behaves as a plain list. It also means
        // findLastVisibleItemPositions returns one entry, read below as index 0.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is wrapped so the loading view can be added as a footer after the record
        // rows.
        wrapperAdapter = new com.b.a.a.HeaderViewAdapter(adapter);
        loadingView = new ScrollLoadingView(getContext());
        // The footer spans the full width and takes its height from a dimension resource.
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));
        loadingView.setOnClickListener(new ScrollLoadingView.ClickListener() {
            @Override
            public void onClick(int status) {
                // Tapping the footer asks for the page after the current one, under the same loading
                // and hasMore guards as scrolling.
                if (!loading && hasMore) {
                    page++;
                    loadData();
                }
            }
        });
        wrapperAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Passing null lets the layout manager allocate the result array.
                int[] lastVisibleItems = layoutManager.findLastVisibleItemPositions(null);
                // load the next page once the list is scrolled close to its end
                if (!loading && hasMore && adapter.getItemCount() < lastVisibleItems[0] + 4 && adapter.getItemCount() > 1) {
                    page++;
                    loadData();
                }
            }
        });
        // Posting defers the first load until onCreateView has returned and the view is queued for
        // layout, after every field above is assigned.
        view.post(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        });
        return view;
    }

    private class ExchangeLogHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private LabelTextView statusView;

        public ExchangeLogHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            statusView = (LabelTextView) itemView.findViewById(R.id.status);
            statusView.setHeight(14);
        }

        /**
         * Builds a dialog with the full exchange details for one record.
         */
        private void showDetailDialog(final ItemExchangeModel model) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.title_detail);
            // The format arguments fill the resource's placeholders in this fixed order: price,
            // zb, deposit, receiver, phone, address, shipway, shipcode. An empty shipway or
            // shipcode is shown as "/".
            builder.setMessage(String.format(getString(R.string.item_exchange_detail), model.price, String.valueOf(model.zb),
                    String.valueOf(model.deposit), model.receiver, model.phone, model.address,
                    model.shipway.equals("") ? "/" : model.shipway, model.shipcode.equals("") ? "/" : model.shipcode));
            // The positive button does nothing itself; the dialog closes on any button press.
            builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            // Opens the item's detail screen using the record's itemid.
            builder.setNegativeButton(R.string.to_item_detail_activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ItemDetailActivity.startById(getContext(), model.itemid);
                }
            });
            builder.create().show();
        }

        public void bind(final ItemExchangeModel model, SparseArray<ItemModel> itemModels) {
            // Looks up the item by the record's itemid in the map merged from all loaded pages. If
            // the server sent no model for that id, a generic item label is shown.
            ItemModel itemModel = itemModels.get(model.itemid);
            if (itemModel != null) {
                titleView.setText(itemModel.title);
            } else {
                titleView.setText(R.string.item);
            }
            switch (model.status) {
                case ItemExchangeModel.STATUS_CANCEL:
                    statusView.setText(String.format(getString(R.string.item_exchange_status_cancel), model.reason));
                    statusView.setBackground(getResources().getDrawable(R.drawable.label_red));
                    break;
                case ItemExchangeModel.STATUS_WAIT_CHECK:
                    statusView.setText(R.string.item_exchange_status_wait_check);
                    statusView.setBackground(getResources().getDrawable(R.drawable.label_dark_gray));
                    break;
                case ItemExchangeModel.STATUS_SUCCESS:
                    statusView.setText(R.string.item_exchange_status_success);
                    statusView.setBackground(getResources().getDrawable(R.drawable.label_green));
                    break;
            }
            // The listener is set again on every bind so it captures the record now shown by this
            // recycled holder.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetailDialog(model);
                }
            });
        }
    }

    private class ExchangeLogAdapter extends RecyclerView.Adapter {
        /**
         * Exchange records in display order, with positions matching adapter positions.
         */
        private ArrayList<ItemExchangeModel> items = new ArrayList<>();
        /**
         * Item models keyed by item id and shared by all rows; entries from later pages are merged
         * in.
         */
        private SparseArray<ItemModel> itemModels = new SparseArray<>();

        public ExchangeLogHolder createHolder(ViewGroup parent, int type) {
            return new ExchangeLogHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_exchange_log, parent, false));
        }

        /**
         * Clears both the records and the lookup, so stale titles cannot carry over after a
         * refresh.
         */
        public void clear() {
            items.clear();
            itemModels.clear();
            notifyDataSetChanged();
        }

        public void bindHolder(ExchangeLogHolder holder, int position) {
            holder.bind(items.get(position), itemModels);
        }

        /**
         * The parameter shadows the field, so items.size() below is the size of the new batch.
         * Starting from empty, a full refresh is sent; otherwise the new range is inserted. For
         * example, 10 existing plus 10 new gives an insert at 10 with count 10.
         */
        public void addItems(ArrayList<ItemExchangeModel> items) {
            int lastPlace = this.items.size();
            this.items.addAll(items);
            if (lastPlace == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(lastPlace, items.size());
            }
        }

        /**
         * put replaces any entry with the same id, so the latest page's model wins.
         */
        public void addItemModels(HashMap<Integer, ItemModel> itemModels) {
            for (Map.Entry<Integer, ItemModel> entry : itemModels.entrySet()) {
                this.itemModels.put(entry.getKey(), entry.getValue());
            }
        }

        /**
         * Counts only records; the footer is added by the wrapping adapter.
         */
        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Every view here is created by createHolder, so the cast holds.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ExchangeLogHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
