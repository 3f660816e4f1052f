/*
 * Shows a paged, filtered grid of anime cards with pull-to-refresh and load-on-scroll. The filter
 * mode and text from newInstance go into every ANIME_GET_LIST request together with page.
 * onCreateView wires a three-column staggered grid whose adapter is wrapped to carry a
 * ScrollLoadingView footer, then posts the first loadPage. The fields page, loading and hasMore
 * are shared by reload, loadPage, the scroll listener and the callbacks: page is raised before a
 * request and lowered again when it fails or returns nothing, loading blocks overlapping requests,
 * and hasMore stops paging once the server reports the end.
 */
package com.fenrora.Fragment.anime;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DecodeFormat;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.AnimeCollectionModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.AnimeDetailActivity;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.AnimeModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;
import com.fenrora.View.ScrollLoadingView;

import java.util.ArrayList;

public class AnimeListFragment extends BaseFragment {
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    private StaggeredGridLayoutManager layoutManager;
    private AnimeCardAdapter cardAdapter;
    private com.b.a.a.HeaderViewAdapter footerAdapter;

    private ScrollLoadingView loadingView;

    /**
     * Page last requested, starting at 1; the scroll listener raises it before loadPage and the
     * failure paths lower it back.
     */
    private int page = 1;

    // Avoid loading other pages during loading
    private boolean loading = false;

    // when no more view shows, just turn this off
    private boolean hasMore = true;

    public static AnimeListFragment newInstance(int mode, String content) {
        AnimeListFragment fragment = new AnimeListFragment();
        Bundle args = new Bundle();
        args.putInt("filterMode", mode);
        args.putString("filterContent", content);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Ignored while a request is running, so a pull during loading does not clear the cards under
     * an answer still to come; otherwise paging is reset, the adapter emptied and page 1
     * requested.
     */
    private void reload(){
        if(loading){
            return;
        }

        page = 1;
        hasMore = true;
        cardAdapter.clear();
        loadPage();
    }

    private void loadPage() {
        // Blocks overlapping requests and paging past the end; reload sets hasMore back to true so
        // the guard can pass again.
        if (loading || !hasMore) {
            return;
        }

        if(getArguments() == null){
            return;
        }
        // Set before the request and cleared only in onFinish, the one place that releases the
        // guard.
        loading = true;
        loadingView.showLoading();
        swipeRefresh.setRefreshing(true);

        RequestNormalModel requestModel = new RequestNormalModel();
        requestModel.page = page;
        // filterMode goes in index and filterContent in content, defaulting to 0 and an empty
        // string.
        requestModel.index = getArguments().getInt("filterMode", getArguments().getInt("filterMode", 0));
        requestModel.content = getArguments().getString("filterContent", "");

        APIRequestPoolManager.execute(APIPath.ANIME_GET_LIST, new ZdsStringCallback<RequestNormalModel>(requestModel) {
            @Override
            public void onFinish() {
                // only touch the views while the fragment state allows it
                if(!AnimeListFragment.this.isAdded() || AnimeListFragment.this.isDetached()){
                    return;
                }
                // Cleared here so success and error alike end the loading state, but only while
                // the fragment is still added.
                loading = false;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) {
                    // Roll back the page raised by the scroll listener so the same page is asked
                    // for next time.
                    page -= 1;
                    return;
                }

                AnimeCollectionModel data = gson.fromJson(response.body(), AnimeCollectionModel.class);

                if (data == null) {
                    page -= 1;
                    loadingView.showLoadFailed();
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }

                if (!data.isSuccess()) {
                    return;
                }

                // Code 1 marks the end of the list: paging stops until reload, and page goes back
                // to the last page that held data.
                if (data.getCode() == 1) {
                    // no more data
                    loadingView.showNoMore();
                    hasMore = false;
                    page -= 1;
                    return;
                }

                // After the cards are added, a full page of 20 shows the load-more hint and fewer
                // shows the end; hasMore stays true either way, so only a code 1 reply stops
                // paging.
                cardAdapter.addItems(data.getData().collection);
                // check if we can load more
                if (data.getData().collection.size() == 20) {
                    loadingView.showLoadMoreHint();
                } else {
                    loadingView.showNoMore();
                }
            }

            @Override
            public void onError(Response<String> response) {
                // only touch the views while the fragment state allows it
                if(!AnimeListFragment.this.isAdded() || AnimeListFragment.this.isDetached()){
                    return;
                }
                // Same rollback as a failed check, plus the failure state in the footer and a
                // toast.
                page -= 1;
                loadingView.showLoadFailed();
                showLongToast(getString(R.string.api_request_failed));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(swipeRefresh);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // 5dp on every side, matching the card margins and the 5dp terms used in the cover width.
        recyclerView.setPadding(dpToPx(5.0F), dpToPx(5.0F), dpToPx(5.0F), dpToPx(5.0F));

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        // initialize the adapter
        cardAdapter = new AnimeCardAdapter();

        // initialize the layout manager
        layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        // Three columns stacked vertically; AnimeCardViewHolder sizes covers for these three
        // columns.
        recyclerView.setLayoutManager(layoutManager);

        // wrap the adapter
        footerAdapter = new com.b.a.a.HeaderViewAdapter(cardAdapter);

        // set loading hint view
        loadingView = new ScrollLoadingView(getContext());
        // Footer fills the row's width, with its height taken from a dimension resource.
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));

        // Taps on the footer are received but ignored, so loading again comes only from scrolling
        // or pulling.
        loadingView.setOnClickListener(new ScrollLoadingView.ClickListener() {
            @Override
            public void onClick(int status) {

            }
        });
        footerAdapter.addFooterView(loadingView);

        // inject the adapter into recycler view
        recyclerView.setAdapter(footerAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // One position per span; only the first span's last visible position is used
                // below.
                int[] positions = layoutManager.findLastVisibleItemPositions(null);
                int lastPos = positions[0];

                if (loading || !hasMore) {
                    return;
                }

                // already got five rows while scrolling
                if (cardAdapter.getItemCount() < lastPos + 4 && cardAdapter.getItemCount() > 5 * 3) {
                    page += 1;
                    loadPage();
                }
            }
        });

        // Posted so the first load runs after onCreateView has returned the view.
        view.post(() -> {
            loadPage();
        });
        return view;
    }

    /**
     * Cards in load order; getItemCount counts these cards only, not the footer, and is what the
     * scroll listener compares against.
     */
    private class AnimeCardAdapter extends RecyclerView.Adapter<AnimeCardViewHolder> {
        private ArrayList<AnimeModel> items = new ArrayList<>();

        /**
         * Example: with 20 items, adding 20 more notifies an insert of 20 at position 20; the
         * first batch into an empty list refreshes everything instead.
         */
        public void addItems(ArrayList<AnimeModel> animes) {
            int pos = items.size();
            items.addAll(animes);
            if (pos == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(pos, animes.size());
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(AnimeCardViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public void bindHolder(AnimeCardViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        public AnimeCardViewHolder createHolder(ViewGroup parent, int viewType) {
            return new AnimeCardViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_anime_vertical, parent, false));
        }

        @Override
        public AnimeCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Used by reload; notifies a full change so old cards vanish before page 1 arrives.
         */
        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }
    }


    private class AnimeCardViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverView;
        private TextView titleView;
        private TextView statusView;
        private TextView episodeView;

        /**
         * Computed once per holder from the screen width and reused as the Glide override size.
         */
        private int coverWidth = 0;
        private int coverHeight = 0;

        public AnimeCardViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
            statusView = (TextView) itemView.findViewById(R.id.status);
            coverView = (ImageView) itemView.findViewById(R.id.image);
            episodeView = (TextView) itemView.findViewById(R.id.episode_num);

            statusView.setVisibility(View.VISIBLE);
            episodeView.setVisibility(View.VISIBLE);

            // Screen width less 40dp (5 * 2 * 4), split over three columns. Example: 1080px wide,
            // and if dpToPx(40) returns 120, gives (1080 - 120) / 3 = 320.
            coverWidth = (BasicApplication.displayMetrics.widthPixels - dpToPx(5.0F * 2 * 4)) / 3;
            // Height follows a 90:135 ratio with the integer division done first: 320 / 90 is 3,
            // so the height is 405.
            coverHeight = (coverWidth / 90) * 135;


            // Replacing the params fixes the cover to the computed size in both directions.
            coverView.setLayoutParams(new ConstraintLayout.LayoutParams(coverWidth, coverHeight));

            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = dpToPx(5.0F);
            layoutParams.bottomMargin = dpToPx(5.0F);
            layoutParams.leftMargin = dpToPx(5.0F);
            layoutParams.rightMargin = dpToPx(5.0F);

            itemView.setLayoutParams(layoutParams);

        }

        public void bind(AnimeModel anime) {
            // A null cover starts no image load and leaves the view's current drawable in place.
            if (anime.cover != null) {
                // RGB_565 uses two bytes per pixel and the override decodes at cover size;
                // centerCrop then fills the fixed box.
                getImageManager()
                        .load(anime.cover)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .override(coverWidth, coverHeight)
                        .centerCrop()
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                        .into(coverView);
            }

            titleView.setText(Html.fromHtml(anime.title));
            episodeView.setText(anime.episode + "话");

            // Seconds since the epoch, so startingtime is compared in seconds.
            int nowTime = (int) (System.currentTimeMillis() / 1000L);

            boolean started = nowTime >= anime.startingtime;

            // Movies get their label from the start time alone; other types use the status code,
            // with any unknown status shown in dark gray.
            if (anime.type == AnimeModel.TYPE_MOVIE) {
                if (started) {
                    statusView.setBackgroundColor(getResources().getColor(R.color.labelGreen));
                    statusView.setText(R.string.anime_has_play_movie);
                } else {
                    statusView.setBackgroundColor(getResources().getColor(R.color.textCoin));
                    statusView.setText(R.string.anime_will_play_movie);
                }
            } else {
                switch (anime.status) {
                    case AnimeModel.STATUS_IN_FEATURE:
                        statusView.setBackgroundColor(getResources().getColor(R.color.textCoin));
                        statusView.setText(R.string.anime_will_play);
                        break;
                    case AnimeModel.STATUS_BROADCASTING:
                        statusView.setBackgroundColor(getResources().getColor(R.color.timBlue));
                        statusView.setText(R.string.anime_broadcasting);
                        break;
                    case AnimeModel.STATUS_END:
                        statusView.setBackgroundColor(getResources().getColor(R.color.labelGreen));
                        statusView.setText(R.string.anime_end);
                        break;
                    default:
                        statusView.setBackgroundColor(getResources().getColor(R.color.darkGray));
                        statusView.setText(R.string.anime_not_ready);
                }
            }

            // Set on every bind so a recycled row opens the anime it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimeDetailActivity.launch(getContext(), anime.id);
                }
            });
        }
    }
}
