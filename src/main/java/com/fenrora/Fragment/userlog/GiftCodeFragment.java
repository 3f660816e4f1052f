/*
 * Lists the gift codes a user has fetched as a paged list with pull to refresh. onCreateView
 * builds the list and posts the first loadData, the scroll listener raises page near the end, and
 * a pull to refresh goes back to page 1. Each page response carries both the codes and a map of
 * group details. onSuccess stores the groups in GiftCodeAdapter before it appends the codes, and
 * each GiftCodeHolder looks up the image and name for its code by gid when bound. Tapping a row
 * opens a dialog that shows that code.
 */
package com.fenrora.Fragment.userlog;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.b.a.a.HeaderViewAdapter;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.UserGameGiftCodeModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.GiftCodeGroupModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.Fragment.dialog.GameCodeDialog;
import com.fenrora.R;
import com.fenrora.View.ScrollLoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GiftCodeFragment extends BaseFragment
{
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private GiftCodeAdapter adapter;
    private HeaderViewAdapter loadMoreAdapter;
    private StaggeredGridLayoutManager layoutManager;
    private ScrollLoadingView loadingView;
    /**
     * Page number of the request in flight or last loaded; the scroll listener raises it and the
     * failure paths lower it again.
     */
    private int page = 1;
    /**
     * While set, loadData, refresh and the scroll listener all return at once.
     */
    private boolean loading = false;
    /**
     * Cleared only by a code 1 answer; refresh and onCreateView set it back to true.
     */
    private boolean hasMore = true;

    public static GiftCodeFragment newInstance() {
        return new GiftCodeFragment();
    }

    /**
     * Only the swipe gesture calls this. While a request is in flight it does nothing, and that
     * request's onFinish stops the spinner.
     */
    private void refresh() {
        if (loading) return;
        page = 1;
        hasMore = true;
        adapter.clear();
        loadData();
    }

    /**
     * Sends one request for the current value of page, so callers set page first; the footer and
     * the swipe spinner show loading until the callback ends.
     */
    private void loadData() {
        if (loading)
            return;
        if (!hasMore)
            return;
        loading = true;
        loadingView.showLoading();
        swipeRefresh.setRefreshing(true);
        RequestNormalModel model = new RequestNormalModel();
        model.page = page;
        APIRequestPoolManager.execute(APIPath.USER_GET_GIFT_CODE, new ZdsStringCallback<RequestNormalModel>(model)
        {
            @Override
            public void onError(Response<String> response)
            {
                // The callback can arrive after the fragment has left its activity; getString and
                // the views are then left alone.
                if (!GiftCodeFragment.this.isAdded()) return;
                if (GiftCodeFragment.this.isDetached()) return;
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
                if (!GiftCodeFragment.this.isAdded()) return;
                if (GiftCodeFragment.this.isDetached()) return;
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
                UserGameGiftCodeModel resultModel = gson.fromJson(response.body(), UserGameGiftCodeModel.class);
                if (resultModel != null) {
                    if (resultModel.isSuccess()) {
                        // 返回码 1：没有更多数据
                        if (resultModel.getCode() == 1) {
                            loadingView.showNoMore();
                            hasMore = false;
                            // No codes came for this page, so page goes back to the last page that
                            // had data.
                            page--;
                            return;
                        }
                        // Groups go in before the codes, since binding a code reads its group.
                        adapter.addGroupInfo(resultModel.getData().groupInfo);
                        adapter.addItems(resultModel.getData().code);
                        // 满 20 条时可能还有下一页
                        if (resultModel.getData().code.size() == 20) {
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
        adapter = new GiftCodeAdapter();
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
                // With a single span the array holds one position, taken from the layout manager
                // over the wrapping adapter.
                int lastVisibleItem = layoutManager.findLastVisibleItemPositions(null)[0];
                if (loading) return;
                if (!hasMore) return;
                // 接近列表末尾时加载下一页
                if (adapter.getItemCount() < lastVisibleItem + 4) {
                    // Example: with 20 codes loaded, the next page is requested once the last
                    // visible position reaches 17, since 20 < 17 + 4. A first page of 15 or fewer
                    // codes never triggers this.
                    if (adapter.getItemCount() > 15) {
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
     * Keeps the codes of all loaded pages in order, together with the groups they point to; every
     * row is bound against the whole group table.
     */
    private class GiftCodeAdapter extends RecyclerView.Adapter<GiftCodeHolder>
    {
        private ArrayList<com.fenrora.DataModel.UserGameGiftCodeModel> items = new ArrayList<>();
        /**
         * Keyed by group id; groups from later pages are added here and stay until clear, so a
         * code can point to a group that arrived with an earlier page.
         */
        private SparseArray<GiftCodeGroupModel> groups = new SparseArray<>();

        @Override
        public GiftCodeHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new GiftCodeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_game, parent, false));
        }

        /**
         * Empties both codes and groups so that a refresh starts with no stale group data.
         */
        public void clear() {
            items.clear();
            groups.clear();
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(GiftCodeHolder giftCodeHolder, int i) {
            giftCodeHolder.bind(items.get(i), groups);

        }

        /**
         * Example: with 20 codes held and 20 more added, rows 20 to 39 are reported as inserted; a
         * first batch into an empty list redraws everything instead.
         */
        public void addItems(ArrayList<com.fenrora.DataModel.UserGameGiftCodeModel> codes) {
            int innerStartPos = items.size();
            items.addAll(codes);
            if (innerStartPos == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(innerStartPos, codes.size());
            }
        }

        /**
         * Copies each entry of the page's map; when a key is already present, the group from the
         * newer page replaces the old one.
         */
        public void addGroupInfo(HashMap<Integer, GiftCodeGroupModel> codeGroup) {
            for (Map.Entry<Integer, GiftCodeGroupModel> groupModel : codeGroup.entrySet()) {
                groups.put(groupModel.getKey(), groupModel.getValue());
            }
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }
    }

    private class GiftCodeHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView title;
        private TextView description;
        private LinearLayout labelContainer;
        private TextView numDescription;
        private TextView num;

        public GiftCodeHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon_image);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            labelContainer = itemView.findViewById(R.id.label_container);
            // The card layout is shared, and the label row and the count views are hidden once
            // here; bind never shows them again.
            labelContainer.setVisibility(View.GONE);
            numDescription = itemView.findViewById(R.id.num_description);
            numDescription.setVisibility(View.GONE);
            num = itemView.findViewById(R.id.num);
            num.setVisibility(View.GONE);
        }

        public void bind(final com.fenrora.DataModel.UserGameGiftCodeModel model, SparseArray<GiftCodeGroupModel> groups) {
            // Looks up the group by the code's gid; the image and the name both come from it.
            GiftCodeGroupModel groupModel = groups.get(model.gid);
            // The group's image is loaded 60 dp wide, cropped to a circle and faded in.
            getImageManager().load(buildImageUrlForId(groupModel.image)).override(dpToPx(60.0F)).circleCrop().transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(icon);
            // The group name may contain HTML; it is parsed and set as plain text, so the markup
            // does not show.
            title.setText(Html.fromHtml(groupModel.name).toString());
            description.setText(String.format(getString(R.string.game_code_fetch_time), model.fetchtime));
            // Set again on each bind so that a reused row shows the code it holds now.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The dialog goes through the child fragment manager under the tag codeDialog,
                    // so it belongs to this fragment.
                    GameCodeDialog.newInstance(getString(R.string.your_game_gift_code), model.code).show(GiftCodeFragment.this.getChildFragmentManager(), "codeDialog");

                }
            });
        }
    }
}
