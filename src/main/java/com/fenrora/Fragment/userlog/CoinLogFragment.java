/*
 * Shows a user's coin change log as a paged list with pull to refresh. onCreateView builds the
 * list with a footer loading view and posts the first loadData. Scrolling near the end raises page
 * and calls loadData again, and a pull to refresh resets page and hasMore, empties the adapter and
 * loads page 1. On success loadData appends the entries to CoinLogAdapter, which binds each one
 * through CoinLogHolder; its failure paths step page back by one. The loading flag allows one
 * request at a time, and hasMore stops paging once the server answers with code 1.
 */
package com.fenrora.Fragment.userlog;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.fenrora.API.UserCoinLogModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.CoinLogModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;
import com.fenrora.UserCoinAndZbLogActivity;
import com.fenrora.View.LabelTextView;
import com.fenrora.View.ScrollLoadingView;

import java.util.ArrayList;

/**
 * 用户的祥币变更日志
 */
public class CoinLogFragment extends BaseFragment
{
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private CoinLogAdapter adapter;
    private HeaderViewAdapter loadMoreAdapter;
    private StaggeredGridLayoutManager layoutManager;
    private ScrollLoadingView loadingView;
    /**
     * Page number of the request in flight or last loaded; the scroll listener raises it before
     * loadData and the failure paths lower it again, so after page 3 fails the next scroll asks
     * for page 3 once more.
     */
    private int page = 1;
    /**
     * While set, loadData, refresh and the scroll listener all return at once.
     */
    private boolean loading = false;
    /**
     * Cleared only when the server answers with code 1; refresh and onCreateView set it back to
     * true.
     */
    private boolean hasMore = true;
    /**
     * Told when a single scroll step moves down by more than 5 dp; it may be null, which the
     * scroll listener checks.
     */
    private UserCoinAndZbLogActivity.CoinLogListener listener;

    public static CoinLogFragment newInstance()
    {
        return new CoinLogFragment();
    }

    /**
     * Sends one request for the current value of page, so callers set page first. The footer and
     * the swipe spinner both show loading until the callback ends.
     */
    private void loadData()
    {
        if (loading)
            return;
        if (!hasMore)
            return;
        loading = true;
        loadingView.showLoading();
        swipeRefresh.setRefreshing(true);
        RequestNormalModel model = new RequestNormalModel();
        model.page = page;
        APIRequestPoolManager.execute(APIPath.USER_GET_COIN_LOG, new ZdsStringCallback<RequestNormalModel>(model)
        {
            @Override
            public void onError(Response<String> response)
            {
                // The callback can arrive after the fragment has left its activity; getString and
                // the views are then left alone.
                if (!CoinLogFragment.this.isAdded()) return;
                if (CoinLogFragment.this.isDetached()) return;
                // Steps page back by one, as the failure paths in onSuccess also do.
                page--;
                loadingView.showLoadFailed();
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish()
            {
                // The loading flag is cleared only here, after both the success and the error
                // path, and before the checks, so one that ends while detached blocks nothing.
                loading = false;
                if (!CoinLogFragment.this.isAdded()) return;
                if (CoinLogFragment.this.isDetached()) return;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(Response<String> response)
            {
                // A body that the base check rejects leaves the footer as it was; only page is
                // stepped back.
                if (!checkApiResponse(response.body())) {
                    page--;
                    return;
                }
                UserCoinLogModel resultModel = gson.fromJson(response.body(), UserCoinLogModel.class);
                if (resultModel != null) {
                    if (resultModel.isSuccess()) {
                        // 返回码 1：没有更多数据
                        if (resultModel.getCode() == 1) {
                            loadingView.showNoMore();
                            hasMore = false;
                            // No entries came for this page, so page goes back to the last page
                            // that had data.
                            page--;
                            return;
                        }
                        adapter.addItems(resultModel.getData().collection);
                        // 满 10 条时可能还有下一页
                        if (resultModel.getData().collection.size() == 10) {
                            loadingView.showLoadMoreHint();
                        } else {
                            loadingView.showNoMore();
                        }
                    } else {
                        // A parsed response that reports failure shows the failed footer but,
                        // unlike the error and null paths, no toast.
                        page--;
                        loadingView.showLoadFailed();
                    }
                } else {
                    page--;
                    loadingView.showLoadFailed();
                    showLongToast(getString(R.string.api_null_data));
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(swipeRefresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refresh();
            }
        });
        // A view made again gets a new, empty adapter, so the list starts again from page 1.
        page = 1;
        hasMore = true;
        adapter = new CoinLogAdapter();
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        loadMoreAdapter = new HeaderViewAdapter(adapter);
        loadingView = new ScrollLoadingView(getContext());
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));
        // Taps on the footer do nothing, whatever its status.
        loadingView.setOnClickListener(new ScrollLoadingView.ClickListener()
        {
            @Override
            public void onClick(int status)
            {
            }
        });
        loadMoreAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(loadMoreAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // dy is in pixels, so the 5 dp threshold is converted first; only downward steps
                // count.
                if (dy > dpToPx(5.0F)) {
                    if (listener != null)
                        listener.onScrolledDown();
                }
                // With a single span the array holds one position. It comes from the layout
                // manager and so indexes the rows of the wrapping adapter, while getItemCount
                // below counts only log entries.
                int lastVisibleItem = layoutManager.findLastVisibleItemPositions(null)[0];
                if (loading) return;
                if (!hasMore) return;
                // 接近列表末尾时加载下一页
                if (adapter.getItemCount() < lastVisibleItem + 4) {
                    // Example: with 10 entries loaded, the next page is requested once the last
                    // visible position reaches 7, since 10 < 7 + 4. Lists of zero or one entry
                    // never trigger this.
                    if (adapter.getItemCount() > 1) {
                        // page is raised before the call, and every failure path in loadData
                        // lowers it again.
                        page++;
                        loadData();
                    }
                }
            }
        });
        // Posted so that the first load runs after onCreateView has returned the view.
        view.post(new Runnable()
        {
            @Override
            public void run()
            {
                loadData();
            }
        });
        return view;
    }

    /**
     * The scroll listener reads the field on each step, so this can be called before or after the
     * view exists.
     */
    public void setListener(UserCoinAndZbLogActivity.CoinLogListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored while a request is in flight; the spinner started by the gesture is then stopped by
     * that request's onFinish. Otherwise the list is emptied before page 1 is loaded.
     */
    public void refresh()
    {
        if (loading)
            return;
        page = 1;
        hasMore = true;
        adapter.clear();
        loadData();
    }

    /**
     * Holds every entry loaded so far, in page order; the HeaderViewAdapter wraps it to add the
     * footer.
     */
    private class CoinLogAdapter extends RecyclerView.Adapter<CoinLogHolder>
    {
        private ArrayList<CoinLogModel> items = new ArrayList<>();

        @Override
        public CoinLogHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new CoinLogHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_coin_log, parent, false));
        }

        private void clear()
        {
            items.clear();
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(CoinLogHolder coinHolder, int i)
        {
            coinHolder.bind(items.get(i));

        }


        /**
         * Example: with 10 entries held and 10 more added, rows 10 to 19 are reported as inserted;
         * a first batch into an empty list redraws everything instead.
         */
        public void addItems(ArrayList<CoinLogModel> coinLogModels)
        {
            int innerStartPos = items.size();
            items.addAll(coinLogModels);
            if (innerStartPos == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(innerStartPos, coinLogModels.size());
            }
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }
    }

    private class CoinLogHolder extends RecyclerView.ViewHolder
    {
        private TextView coinText;
        private LabelTextView labelText;
        private TextView description;
        private TextView time;

        public CoinLogHolder(View itemView)
        {
            super(itemView);
            coinText = itemView.findViewById(R.id.coin_text);
            labelText = itemView.findViewById(R.id.wait_valid_label);
            labelText.setHeight(12);
            description = itemView.findViewById(R.id.description);
            time = itemView.findViewById(R.id.time);
        }

        private void bind(final CoinLogModel coinLogModel)
        {
            // Positive amounts go through the add_symbol_with_number string; zero and negative
            // amounts print as plain numbers, and negatives keep their own minus sign.
            coinText.setText(coinLogModel.coin > 0 ? String.format(getString(R.string.add_symbol_with_number), coinLogModel.coin) : String.valueOf(coinLogModel.coin));
            // 状态 0：无效，2：待生效
            if (coinLogModel.status == 0) {
                labelText.setVisibility(View.VISIBLE);
                labelText.setText(getString(R.string.invalid));
            } else if (coinLogModel.status == 2) {
                labelText.setVisibility(View.VISIBLE);
                labelText.setText(getString(R.string.wait_for_valid));
            } else {
                // Any other status hides the label; holders are reused, so a label shown for an
                // earlier row must be hidden here.
                labelText.setVisibility(View.GONE);
            }
            description.setText(coinLogModel.message);
            time.setText(String.format(getString(R.string.coin_log_time), coinLogModel.starttime, coinLogModel.endtime));
            // The listener is set again on each bind so that a reused row opens the dialog for the
            // entry it shows now.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showMessage(coinLogModel);
                }
            });
        }

        /**
         * Shows the entry's full message in a plain dialog with no buttons.
         */
        private void showMessage(CoinLogModel coinLogModel)
        {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(CoinLogFragment.this.getContext());
            builder.setMessage(coinLogModel.message);
            android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
