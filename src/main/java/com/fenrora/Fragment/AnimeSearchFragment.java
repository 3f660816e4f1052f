/*
 * Runs a paged anime search for one keyword and shows the results in a three-column staggered
 * grid, with a ScrollLoadingView footer that reports loading, failure and the end of results.
 * setKeyword and pull-to-refresh go through refresh, which resets paging and calls searchAnime.
 * Scrolling near the bottom or tapping the footer advances page and calls searchAnime again. The
 * fields page, loading, hasMore and request are shared by these paths and by the network
 * callbacks, which compare their own request object with request so that only the newest search
 * changes state. Failed loads step page back so the next attempt asks for the same page.
 */
package com.fenrora.Fragment;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.AnimeCollectionModel;
import com.fenrora.API.RequestSearchAnimeModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.AnimeDetailActivity;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.AnimeModel;
import com.fenrora.R;
import com.fenrora.View.ScrollLoadingView;

import java.util.ArrayList;

public class AnimeSearchFragment extends BaseFragment {
    /**
     * 1-based page of the latest request; raised before each load-more and lowered again when a
     * load fails or the server answers with code 1.
     */
    private int page = 1;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * True from the start of searchAnime until the matching onFinish; while set, searchAnime,
     * refresh and scroll loading do nothing, so scroll, footer and refresh cannot start a second
     * request.
     */
    private boolean loading = false;
    /**
     * Cleared only when the server answers with code 1 and set again only by refresh; once false,
     * searchAnime and scroll loading stop asking for pages.
     */
    private boolean hasMore = true;
    private com.b.a.a.HeaderViewAdapter wrapperAdapter;
    private StaggeredGridLayoutManager layoutManager;
    private AnimeAdapter adapter;
    private ScrollLoadingView loadingView;
    /**
     * Starts empty, so searchAnime sends nothing until setKeyword supplies a non-empty keyword.
     */
    private String keyword = "";
    // The request now in flight. Answers to an older one, dropped by setKeyword, are ignored.
    private RequestSearchAnimeModel request;

    public static AnimeSearchFragment newInstance() {
        AnimeSearchFragment fragment = new AnimeSearchFragment();
        return fragment;
    }

    /**
     * Asks the server for the current page of keyword, so callers set page first. The guard also
     * stops the refresh spinner, so a pull-to-refresh that cannot run does not keep spinning.
     */
    private void searchAnime() {
        if (loading || !hasMore || TextUtils.isEmpty(keyword)) {
            refreshLayout.setRefreshing(false);
            return;
        }
        loading = true;
        loadingView.showLoading();
        refreshLayout.setRefreshing(true);
        // Final so each callback can compare this object with the request field and recognise
        // replies to an older search.
        final RequestSearchAnimeModel requestModel = new RequestSearchAnimeModel();
        requestModel.page = page;
        requestModel.searchText = keyword;
        // Set before execute so the callbacks of this call already count as the current request.
        request = requestModel;
        APIRequestPoolManager.execute(APIPath.ANIME_SEARCH,
                new ZdsStringCallback<RequestSearchAnimeModel>(requestModel) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (requestModel != request) return;
                        // A response rejected by checkApiResponse steps page back so the same page
                        // is asked for next time; the footer is left as it was.
                        if (!checkApiResponse(response.body())) {
                            page--;
                            return;
                        }
                        AnimeCollectionModel animeCollectionModel = gson.fromJson(
                                response.body(), AnimeCollectionModel.class);
                        if (animeCollectionModel != null) {
                            if (animeCollectionModel.isSuccess()) {
                                // Code 1 ends paging: hasMore goes false, so neither scrolling nor
                                // the footer requests again until refresh, and page steps back.
                                if (animeCollectionModel.getCode() == 1) {
                                    loadingView.showNoMore();
                                    hasMore = false;
                                    page--;
                                } else {
                                    AnimeCollectionModel.AnimeCollection rawAnimeCollectionModel =
                                            animeCollectionModel.getData();
                                    adapter.addItems(rawAnimeCollectionModel.collection);
                                    // A full page of 20 items shows the load-more hint and a
                                    // shorter one shows the end footer; for example, 13 items show
                                    // no-more. hasMore stays true in both cases, so scrolling can
                                    // still ask for the next page.
                                    if (rawAnimeCollectionModel.collection.size() == 20) {
                                        loadingView.showLoadMoreHint();
                                    } else {
                                        loadingView.showNoMore();
                                    }
                                }
                            } else {
                                // A reply that parses but is not a success steps page back and
                                // shows the failed footer, which the user can tap to retry.
                                page--;
                                loadingView.showLoadFailed();
                            }
                        } else {
                            // A body that parses to null is handled like a failed reply, with a
                            // toast added.
                            page--;
                            loadingView.showLoadFailed();
                            showLongToast(AnimeSearchFragment.this.getString(R.string.api_null_data));
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // When isAdded() is false or isDetached() is true this returns early. Note that onFinish
                        // does the same, so loading then stays true.
                        if (!AnimeSearchFragment.this.isAdded() || AnimeSearchFragment.this.isDetached() || requestModel != request) {
                            return;
                        }
                        page--;
                        loadingView.showLoadFailed();
                        showLongToast(AnimeSearchFragment.this.getString(R.string.api_request_failed));
                    }

                    @Override
                    public void onFinish() {
                        if (!AnimeSearchFragment.this.isAdded() || AnimeSearchFragment.this.isDetached() || requestModel != request) {
                            return;
                        }
                        // Only the current request clears loading, so a superseded one cannot
                        // unlock a newer search.
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Does nothing while loading. Otherwise it resets page and hasMore, empties the list, then
     * loads page 1; pull-to-refresh and setKeyword both call it.
     */
    private void refresh() {
        if (loading) return;
        page = 1;
        hasMore = true;
        adapter.clear();
        searchAnime();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(refreshLayout);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        adapter = new AnimeAdapter();
        // Three vertical columns; AnimeViewHolder sizes its cover for this count.
        layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Wraps the result adapter so loadingView can sit as a footer after the last result.
        wrapperAdapter = new com.b.a.a.HeaderViewAdapter(adapter);
        loadingView = new ScrollLoadingView(getContext());
        // The footer spans the full width, with its height taken from a dimension resource.
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)
        ));
        loadingView.setOnClickListener(new ScrollLoadingView.ClickListener() {
            @Override
            public void onClick(int status) {
                // Asks for the page after the last one loaded, as scrolling does: failed loads
                // already stepped page back.
                if (!loading) ++page;
                // While loading, page is left alone and searchAnime's guard returns, so a tap
                // during a load cannot skip a page.
                searchAnime();
            }
        });
        wrapperAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Gives one last-visible position per column; only the first column's value is
                // used as the trigger.
                int[] lastVisibleItems = layoutManager.findLastVisibleItemPositions(null);
                int firstLastVisibleItem = lastVisibleItems[0];
                if (loading || !hasMore) return;
                // Loads the next page when fewer than four results lie past that position and more
                // than 15 results are shown. For example, 30 items with position 27 give 30 < 31
                // and load, while a first page of 13 items never triggers scroll loading.
                if (adapter.getItemCount() < firstLastVisibleItem + 4) {
                    if (adapter.getItemCount() > 15) {
                        ++page;
                        searchAnime();
                    }
                }
            }
        });
        return v;
    }

    /**
     * A new keyword always restarts from page 1, even while a request is in flight: that request's
     * answer is then ignored.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
        // refresh returns at once while loading is set, so it is cleared here to let a new keyword
        // through during a running request.
        loading = false;
        refresh();
    }

    /**
     * One result card; the cover size is computed once when the holder is created and reused for
     * every bind.
     */
    private class AnimeViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView statusView;
        private ImageView coverView;
        private TextView episodeView;
        private int itemWidth = 0;
        private int itemHeight = 0;

        public AnimeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            statusView = (TextView) itemView.findViewById(R.id.status);
            coverView = (ImageView) itemView.findViewById(R.id.image);
            episodeView = (TextView) itemView.findViewById(R.id.episode_num);
            statusView.setVisibility(View.VISIBLE);
            episodeView.setVisibility(View.VISIBLE);
            // Splits the screen width, less 40 dp, among three columns and gives the cover a
            // 90:135 box. The integer division runs first: for example, a width of 300 gives 300 /
            // 90 = 3, then 3 * 135 = 405.
            itemWidth = (BasicApplication.displayMetrics.widthPixels - dpToPx(40)) / 3;
            itemHeight = itemWidth / 90 * 135;
            ConstraintLayout.LayoutParams coverLayoutParam = new ConstraintLayout.LayoutParams(
                    itemWidth, itemHeight
            );
            coverView.setLayoutParams(coverLayoutParam);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // 5 dp margin on every side of the card.
            layoutParams.topMargin = dpToPx(5);
            layoutParams.bottomMargin = dpToPx(5);
            layoutParams.leftMargin = dpToPx(5);
            layoutParams.rightMargin = dpToPx(5);
            itemView.setLayoutParams(layoutParams);
        }

        /**
         * The cover loads only when anime.cover is non-null. It is decoded as RGB_565 at the
         * holder's cover size and center-cropped, with a cross-fade.
         */
        public void bind(final AnimeModel anime) {
            if (anime.cover != null) {
                getImageManager().load(anime.cover)
                        .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                        .override(itemWidth, itemHeight)
                        .centerCrop()
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                        .into(coverView);
            }
            // The title is passed through Html.fromHtml so markup in it is rendered.
            titleView.setText(Html.fromHtml(anime.title));
            episodeView.setText(anime.episode + "话");
            // Current time in whole seconds since the epoch, compared directly with
            // anime.startingtime.
            int currentSec = (int) (System.currentTimeMillis() / 1000);
            // Movies are labelled only by whether that start time has passed. Other types are
            // labelled by status, and any unknown status shows as not ready in dark gray.
            if (anime.type == AnimeModel.TYPE_MOVIE) {
                if (currentSec >= anime.startingtime) {
                    statusView.setBackgroundColor(AnimeSearchFragment.this.getResources().getColor(R.color.labelGreen));
                    statusView.setText(R.string.anime_has_play_movie);
                } else {
                    statusView.setBackgroundColor(AnimeSearchFragment.this.getResources().getColor(R.color.textCoin));
                    statusView.setText(R.string.anime_will_play_movie);
                }
            } else {
                switch (anime.status) {
                    case AnimeModel.STATUS_IN_FEATURE:
                        statusView.setBackgroundColor(AnimeSearchFragment.this.getResources().getColor(R.color.textCoin));
                        statusView.setText(R.string.anime_will_play);
                        break;
                    case AnimeModel.STATUS_BROADCASTING:
                        statusView.setBackgroundColor(AnimeSearchFragment.this.getResources().getColor(R.color.timBlue));
                        statusView.setText(R.string.anime_broadcasting);
                        break;
                    case AnimeModel.STATUS_END:
                        statusView.setBackgroundColor(AnimeSearchFragment.this.getResources().getColor(R.color.labelGreen));
                        statusView.setText(R.string.anime_end);
                        break;
                    default:
                        statusView.setBackgroundColor(AnimeSearchFragment.this.getResources().getColor(R.color.darkGray));
                        statusView.setText(R.string.anime_not_ready);
                        break;
                }
            }
            // Replaced on every bind so a recycled card opens the detail screen of the anime now
            // bound to it.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimeDetailActivity.launch(AnimeSearchFragment.this.getContext(), anime.id);
                }
            });
        }
    }

    /**
     * Holds results in arrival order and uses a single view type.
     */
    private class AnimeAdapter extends RecyclerView.Adapter {
        private ArrayList<AnimeModel> items = new ArrayList<>();

        public AnimeViewHolder createHolder(ViewGroup parent, int viewType) {
            return new AnimeViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.card_anime_vertical, parent, false));
        }

        /**
         * Empties the list and redraws everything; refresh calls it before loading page 1.
         */
        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        public void bindHolder(AnimeViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        /**
         * Appends a page. When the list was empty, the whole data set is redrawn; otherwise only
         * the new range is announced. For example, 20 items plus 20 more give
         * notifyItemRangeInserted(20, 20).
         */
        public void addItems(ArrayList<AnimeModel> newItems) {
            int lastInsertPos = items.size();
            items.addAll(newItems);
            if (lastInsertPos == 0) {
                this.notifyDataSetChanged();
            } else this.notifyItemRangeInserted(lastInsertPos, newItems.size());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((AnimeViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
