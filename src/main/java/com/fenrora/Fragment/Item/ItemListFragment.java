/*
 * Shows a paged, pull-to-refresh list of items for one group, with an optional image banner above
 * it and a status footer below it. onCreate starts the banner request, and onCreateView builds the
 * list from an ItemAdapter wrapped in a HeaderViewAdapter that carries the banner header and the
 * ScrollLoadingView footer. refresh and the three setters reset paging and call loadItems;
 * scrolling near the end or tapping the footer raise page and call it again. The page, loading and
 * hasMore fields are shared by all these paths, and the request callbacks roll page back when a
 * page fails. The setters use views made in onCreateView, so they must run after it.
 */
package com.fenrora.Fragment.Item;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.youth.banner.Banner;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.ItemCollectionModel;
import com.fenrora.API.ItemIndexDataModel;
import com.fenrora.API.RequestItemByGroupModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.AdModel;
import com.fenrora.DataModel.ItemModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.ItemDetailActivity;
import com.fenrora.R;
import com.fenrora.View.ScrollLoadingView;
import com.fenrora.b.FormatUtils;
import com.fenrora.b.TaobaoUtils;

import java.util.ArrayList;

public class ItemListFragment extends BaseFragment {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    /**
     * Wraps adapter so the banner can be added as a header and the loading view as a footer; the
     * RecyclerView is given this wrapper, not adapter.
     */
    private com.b.a.a.HeaderViewAdapter wrapperAdapter;

    private Banner banner;
    private ScrollLoadingView loadingView;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * A negative value makes loadItems return without requesting anything.
     */
    private int groupId = 0;//分组ID
    /**
     * 1-based page sent with each request; callers raise it before loadItems, and the callbacks
     * lower it again on failure so the next attempt asks for the same page.
     */
    private int page = 1;
    private int order = 0;//排序
    private int cheaper = 0;

    /**
     * Set when a request starts and cleared only in the latest request's onFinish; while set,
     * loadItems, scrolling and the footer start nothing new.
     */
    private boolean loading = false;
    /**
     * Cleared when the server answers a page as unsuccessful; only refresh sets it back.
     */
    private boolean hasMore = true;
    // The latest item request; answers to an earlier one, left running by refresh, are dropped.
    private RequestItemByGroupModel lastRequest;
    /**
     * Banner height is 42% of screen width, e.g. 1080 px gives (int) 453.6 = 453 px; slides change
     * every 5000 ms.
     */
    private void initBanner() {
        banner = new Banner(getContext());
        banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) (BasicApplication.displayMetrics.widthPixels * 0.42)));
        banner.setPadding(0,0,0,dpToPx(5.0F));
        banner.setImageLoader(new BannerImageLoader());
        banner.setDelayTime(5000);
    }

    /**
     * The header is added only when the body passes checkApiResponse, parses as successful and has
     * at least one slider item; otherwise no banner appears. Each such answer builds a new Banner
     * via initBanner.
     */
    private void loadBanner() {
        APIRequestPoolManager.execute(APIPath.ITEM_LIST_BANNER, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.ITEM_LIST_BANNER)) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) {
                    return;
                }
                ItemIndexDataModel dataModel = gson.fromJson(response.body(), ItemIndexDataModel.class);
                //判断返回的数据并验证
                if (dataModel != null && dataModel.isSuccess() && dataModel.getData().sliderItems != null && dataModel.getData().sliderItems.size() > 0) {
                   initBanner();
                   BasicApplication.setViewVisibleAnimated(banner,true);
                   banner.setImages(dataModel.getData().sliderItems);
                   //更新界面
                   wrapperAdapter.addHeaderView(banner);
                   banner.start();
                }
            }
        });
    }

    /**
     * Requests the current page; callers set page first.
     */
    private void loadItems() {
        if (groupId < 0) {
            return;
        }
        if (loading) {
            return;
        }
        if (!hasMore) {
            return;
        }
        loading = true;
        loadingView.showLoading();
        refreshLayout.setRefreshing(true);
        //请求数据
        RequestItemByGroupModel requestItemByGroupModel = new RequestItemByGroupModel();
        requestItemByGroupModel.gid = groupId;
        requestItemByGroupModel.order = order;
        requestItemByGroupModel.cheaper = cheaper;
        requestItemByGroupModel.page = page;
        lastRequest = requestItemByGroupModel;
        APIRequestPoolManager.execute(APIPath.ITEM_LIST, new ZdsStringCallback<RequestItemByGroupModel>(requestItemByGroupModel) {
            @Override
            public void onError(Response<String> response) {
                if (!isAdded() || requestItemByGroupModel != lastRequest) {
                    return;
                }
                if (isDetached()) {
                    return;
                }
                loadingView.showLoadFailed();
                // Steps page back so the next scroll or footer tap retries the page that failed.
                page--;
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                if (!isAdded() || requestItemByGroupModel != lastRequest) {
                    return;
                }
                if (isDetached()) {
                    return;
                }
                // Only the latest request clears the spinner and the loading flag; refresh resets
                // loading itself before starting anew.
                refreshLayout.setRefreshing(false);
                loading = false;
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (requestItemByGroupModel != lastRequest) {
                    return;
                }
                // On a rejected body the page is rolled back but the footer keeps its loading
                // state.
                if (!checkApiResponse(response.body())) {
                    page--;
                    return;
                }
                ItemCollectionModel dataModel = gson.fromJson(response.body(), ItemCollectionModel.class);
                if (dataModel == null) {
                    page--;
                    loadingView.showLoadFailed();
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }
                // An unsuccessful answer is taken as the end of the list: hasMore turns false,
                // which stops scroll and footer loads until the next refresh.
                if (dataModel.isSuccess()) {
                    adapter.addItems(dataModel.getData().collection);
                    loadingView.showLoadMoreHint();
                } else {
                    hasMore = false;
                    page--;
                    loadingView.showNoMore();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View root = inflater.inflate(R.layout.fragment_item_list, null);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(refreshLayout);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        adapter = new ItemAdapter();
        // One column, so findLastVisibleItemPositions returns one entry and index 0 is that
        // column.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        wrapperAdapter = new com.b.a.a.HeaderViewAdapter(adapter);
        loadingView = new ScrollLoadingView(getContext());
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));
        loadingView.setOnClickListener(new ScrollLoadingView.ClickListener() {
            @Override
            public void onClick(int status) {
                // Asks for the page after the current one, as scrolling does.
                if (!loading && hasMore) {
                    page++;
                    loadItems();
                }
            }
        });
        wrapperAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItem = layoutManager.findLastVisibleItemPositions(null)[0];
                if (loading) {//在加载中
                    return;
                }
                if (!hasMore) {//没有更多
                    return;
                }
                // Fetches the next page when fewer than four items lie past the last visible one,
                // e.g. 20 items with last visible index 17 gives 20 < 21. Paging starts only
                // after more than 15 items, so a short first page never triggers it.
                if (adapter.getItemCount() < (lastVisibleItem + 4)) {//最后一个可见条目已接近列表尾部
                    if (adapter.getItemCount() > 15) {//并且已有超过15个条目才加载更多
                        page++;
                        loadItems();
                    }
                }
            }
        });
        return root;
    }

    /**
     * 刷新
     */
    public void refresh() {
        // Clearing loading lets loadItems start at once even while an older request runs; that
        // request's answers are then ignored through lastRequest.
        page = 1;
        hasMore = true;
        loading = false;
        adapter.clear();
        adapter.notifyDataSetChanged();
        loadItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per fragment creation; the answer is added as a header to wrapperAdapter,
        // which onCreateView creates.
        loadBanner();
    }

    /**
     * 设置分组ID
     */
    public void setGroupId(int id) {
        // Each setter restarts the list from page 1 with the new filter.
        groupId = id;
        refresh();
    }

    /**
     * 设置排序
     */
    public void setOrder(int order) {
        this.order = order;
        refresh();
    }

    /**
     * 设置cheaper筛选参数
     */
    public void setCheaper(int cheaper) {
        this.cheaper = cheaper;
        refresh();
    }

    /**
     * Feeds banner slides; each slide object is an AdModel whose image is loaded and whose url is
     * opened on tap.
     */
    private class BannerImageLoader extends com.youth.banner.loader.ImageLoader {
        public void showBanner(Context context,final Object item, ImageView image) {
            // View.setForeground exists only from API 23 (M), so older devices get no ripple.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                image.setForeground(getSelectableBackground());
            }
            image.setClickable(true);
            image.setFocusable(true);
            // Decodes at the banner's own size, full screen width by 42% of it, in RGB_565 to
            // halve memory per pixel.
            getImageManager().load(buildImageUrlForId(((AdModel) item).image)).format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565).override(BasicApplication.displayMetrics.widthPixels,(int) (BasicApplication.displayMetrics.widthPixels * 0.42)).centerCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUrl(((AdModel) item).url);
                }
            });
        }

        @Override
        public void displayImage(Context context, Object o, View view) {
            showBanner(context,o, (ImageView) view);
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private ArrayList<ItemModel> items = new ArrayList<>();

        /**
         * 清空内容
         */
        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * 添加元素，向下增加
         */
        public void addItems(ArrayList<ItemModel> items) {
            // The first batch redraws everything; later batches notify only the new range, e.g. 20
            // existing plus 10 new notifies positions 20 to 29.
            int posStart = this.items.size();
            this.items.addAll(items);
            if (posStart == 0)
                notifyDataSetChanged();
            else
                notifyItemRangeInserted(posStart, items.size());
        }

        public ItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_normal_item_horizontal, parent, false));
        }

        public void bindItem(ItemViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title;
        private TextView price;
        private TextView originalPrice;
        private AppCompatImageView commentIcon;
        private TextView commentNum;
        private int imageSize = 0;

        public ItemViewHolder(View root) {
            super(root);
            image = (ImageView) root.findViewById(R.id.image);
            title = (TextView) root.findViewById(R.id.title);
            price = (TextView) root.findViewById(R.id.zk_price);
            originalPrice = (TextView) root.findViewById(R.id.original_price);
            // Strikes through the original price so it reads as the pre-discount price.
            originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            commentIcon = (AppCompatImageView) root.findViewById(R.id.comment_icon);
            commentNum = (TextView) root.findViewById(R.id.comment_num);
            // 90 dp in pixels, rounded: density 3.0 gives 270 + 0.5 = 270.5, cast to 270; passed
            // to TaobaoUtils for the image URL.
            imageSize = (int) (90 * BasicApplication.displayMetrics.density + 0.5f);
        }

        public void bind(final ItemModel item) {
            // Null or empty picture URLs skip the image load.
            if (item.picurl != null && !item.picurl.equals("")) {
                getImageManager()
                        .load(TaobaoUtils.appendImageSizeSuffix(item.picurl, imageSize))
                        .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                        .centerCrop()
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                        .into(image);
            }
            if (item.title != null) {
                // Titles are parsed as HTML, so markup in them is rendered rather than shown as
                // text.
                title.setText(Html.fromHtml(item.title));
            }
            // Both prices use the same format string; the original price is the reserve price.
            price.setText(String.format(getString(R.string.price_start_format), FormatUtils.formatNumber(item.zkfinalprice)));
            originalPrice.setText(String.format(getString(R.string.price_start_format), FormatUtils.formatNumber(item.reserveprice)));
            // The comment icon and count show only for a positive count; zero or negative hides
            // both.
            if (item.commentnum > 0) {
                commentIcon.setVisibility(View.VISIBLE);
                commentNum.setVisibility(View.VISIBLE);
                commentNum.setText(String.format(getString(R.string.item_comment_num), item.commentnum));
            } else {
                commentIcon.setVisibility(View.GONE);
                commentNum.setVisibility(View.GONE);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap opens the detail screen for this item's iid.
                    ItemDetailActivity.startById(ItemListFragment.this.getContext(), item.iid);
                }
            });
        }
    }
}
