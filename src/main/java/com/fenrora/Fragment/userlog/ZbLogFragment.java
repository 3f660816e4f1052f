/*
 * Shows a paged list of ZbLogModel entries from the USER_GET_ZB_LOG endpoint in a swipe-to-refresh
 * list with a loading footer. onCreateView builds the views and posts the first load. Scrolling
 * near the end raises page and calls loadZbLog, and refresh, which a host can call as well as the
 * pull gesture, resets to page 1. The loading and hasMore flags gate each load, and page is moved
 * back whenever a page is not added. A host may also register a CoinLogListener that is told when
 * the list scrolls down.
 */
package com.fenrora.Fragment.userlog;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.b.a.a.HeaderViewAdapter;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.UserZbLogModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.ZbLogModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;
import com.fenrora.UserCoinAndZbLogActivity;
import com.fenrora.View.LabelTextView;
import com.fenrora.View.ScrollLoadingView;

import java.util.ArrayList;

public class ZbLogFragment extends BaseFragment {
    private ZbLogAdapter adapter;
    private HeaderViewAdapter wrapperAdapter;
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private ScrollLoadingView loadingView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Optional callback set through setScrollListener; it stays null until then and is
     * null-checked before use.
     */
    private UserCoinAndZbLogActivity.CoinLogListener scrollListener;
    /**
     * Page number of the last request; it is raised before a scroll load and lowered again when
     * that load adds no rows.
     */
    private int page = 1;
    /**
     * True from the start of a request until onFinish; refresh, loadZbLog and the scroll trigger
     * all check it.
     */
    private boolean loading = false;
    private boolean hasMore = true;

    public static ZbLogFragment newInstance() {
        ZbLogFragment fragment = new ZbLogFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(refreshLayout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // A view made again gets a new, empty adapter, so the list starts again from page 1.
        page = 1;
        hasMore = true;
        adapter = new ZbLogAdapter();
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        wrapperAdapter = new HeaderViewAdapter(adapter);
        loadingView = new ScrollLoadingView(getContext());
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));
        wrapperAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only a downward scroll of more than 5 dp within one onScrolled call notifies the
                // host; upward or smaller moves do not.
                if (dy > dpToPx(5.0F) && scrollListener != null) {
                    scrollListener.onScrolledDown();
                }
                int[] lastVisibleItems = layoutManager.findLastVisibleItemPositions(null);
                int lastVisibleItem = lastVisibleItems[0];

                // load the next page once the list is scrolled near its end
                if (!loading && hasMore && lastVisibleItem + 4 > adapter.getItemCount()
                        && adapter.getItemCount() > 1) {
                    // Example: with 10 entries, a last visible position of 7 gives 11 > 10, so
                    // page 2 is requested. Any list of two or more rows can trigger this.
                    page += 1;
                    loadZbLog();
                }
            }
        });
        // The first load is posted to the view's queue, so it runs after onCreateView has returned
        // the view.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                loadZbLog();
            }
        });
        return rootView;
    }

    public void setScrollListener(UserCoinAndZbLogActivity.CoinLogListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Public so that a host can reload the list. It is ignored while a request is running;
     * otherwise it clears the rows, restores hasMore and requests page 1.
     */
    public void refresh() {
        if (loading) {
            return;
        }
        page = 1;
        hasMore = true;
        adapter.clear();
        loadZbLog();
    }

    private void loadZbLog() {
        if (loading) {
            return;
        }
        if (!hasMore) {
            return;
        }
        // Cleared only in onFinish, so no second request starts until this one ends.
        loading = true;
        loadingView.showLoading();
        refreshLayout.setRefreshing(true);
        RequestNormalModel params = new RequestNormalModel();
        params.page = page;
        APIRequestPoolManager.execute(APIPath.USER_GET_ZB_LOG, new ZdsStringCallback<RequestNormalModel>(params) {
            @Override
            public void onError(Response<String> response) {
                // getString and the views need the fragment to be attached, so these guards return
                // first.
                if (!ZbLogFragment.this.isAdded()) {
                    return;
                }
                if (ZbLogFragment.this.isDetached()) {
                    return;
                }
                // Undoes the page bump so that the failed page is requested again next time; a
                // failed page 2 leaves page at 1.
                page -= 1;
                loadingView.showLoadFailed();
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                loading = false;
                if (!ZbLogFragment.this.isAdded()) {
                    return;
                }
                if (ZbLogFragment.this.isDetached()) {
                    return;
                }
                // loading is cleared above, before the checks, so a request that ends while the
                // fragment is detached does not block later loads and refreshes.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(Response<String> response) {
                // When checkApiResponse rejects the body, nothing is added and page is put back.
                if (!checkApiResponse(response.body())) {
                    page -= 1;
                    return;
                }
                UserZbLogModel model = gson.fromJson(response.body(), UserZbLogModel.class);
                if (model != null) {
                    if (model.isSuccess()) {
                        // Code 1 means no more entries: hasMore turns false so scroll loads stop
                        // until refresh, and page returns to the last page that had rows.
                        if (model.getCode() == 1) {
                            loadingView.showNoMore();
                            hasMore = false;
                            page -= 1;
                        } else {
                            // Rows are appended without any lookup map; here a full page is 10
                            // entries.
                            adapter.addItems(model.getData().collection);
                            // a full page means more entries may follow
                            if (model.getData().collection.size() == 10) {
                                loadingView.showLoadMoreHint();
                            } else {
                                loadingView.showNoMore();
                            }
                        }
                    } else {
                        // The server reported failure, so the footer shows failure and page goes
                        // back, without a toast.
                        page -= 1;
                        loadingView.showLoadFailed();
                    }
                } else {
                    // Gson produced no model, so page goes back and both the footer and a toast
                    // report it.
                    page -= 1;
                    loadingView.showLoadFailed();
                    showLongToast(getString(R.string.api_null_data));
                }
            }
        });
    }

    private class ZbLogAdapter extends RecyclerView.Adapter {
        private ArrayList<ZbLogModel> items = new ArrayList<>();

        private void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        public ZbLogViewHolder createZbLogViewHolder(ViewGroup parent, int viewType) {
            return new ZbLogViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_coin_log, parent, false));
        }

        public void bindZbLogViewHolder(ZbLogViewHolder holder, final int position) {
            holder.bind(items.get(position));
        }

        /**
         * The parameter shadows the field, so items.size() below is the new batch size. The first
         * batch redraws everything; later batches insert a range, so 10 held plus 10 new inserts
         * 10 rows at position 10.
         */
        public void addItems(ArrayList<ZbLogModel> items) {
            int itemCount = this.items.size();
            this.items.addAll(items);
            if (itemCount == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(itemCount, items.size());
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates ZbLogViewHolder instances.
            bindZbLogViewHolder((ZbLogViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createZbLogViewHolder(parent, viewType);
        }
    }

    private class ZbLogViewHolder extends RecyclerView.ViewHolder {
        private TextView coinText;
        private LabelTextView labelText;
        private TextView descText;
        private TextView timeText;

        public ZbLogViewHolder(View itemView) {
            super(itemView);
            coinText = (TextView) itemView.findViewById(R.id.coin_text);
            labelText = (LabelTextView) itemView.findViewById(R.id.wait_valid_label);
            // The label is hidden once here and bind never touches it, so it stays hidden on every
            // row.
            labelText.setVisibility(View.GONE);
            descText = (TextView) itemView.findViewById(R.id.description);
            timeText = (TextView) itemView.findViewById(R.id.time);
        }

        private void bind(final ZbLogModel model) {
            // A positive zb is passed through the add_symbol_with_number format; zero and negative
            // values are printed as plain numbers, with a negative one keeping its minus sign.
            coinText.setText(model.zb > 0 ? String.format(getString(R.string.add_symbol_with_number), model.zb) : String.valueOf(model.zb));
            descText.setText(model.message);
            timeText.setText(String.format(getString(R.string.zb_log_time), model.time));
            // The listener is set on each bind so that a reused holder opens the message of the
            // entry it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMessageDialog(model);
                }
            });
        }

        private void showMessageDialog(ZbLogModel model) {
            // A new dialog is built with the fragment's context on each tap and carries only the
            // entry's message, with no title or buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(ZbLogFragment.this.getContext());
            builder.setMessage(model.message);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
