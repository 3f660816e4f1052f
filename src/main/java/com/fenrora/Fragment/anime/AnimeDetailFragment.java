/*
 * Shows one anime's detail screen. It reads an id from its arguments, requests that anime's detail
 * from the API after the view is built, and fills the cover, status, season or release date, type
 * and region, tags, introduction and three optional panels from the parsed response. onCreateView
 * must run first because it looks up every view field that bindDetail writes; the request is
 * posted, so it starts only after onCreateView returns. The item and recommendation strips are
 * one-row horizontal RecyclerViews driven by the inner adapters and holders, and the playlist is a
 * tabbed ViewPager whose pages each list a block of episodes. A panel with no data is hidden.
 */
package com.fenrora.Fragment.anime;

import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.AnimeDetailModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.AnimeDetailActivity;
import com.fenrora.AnimeListActivity;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.AnimeModel;
import com.fenrora.DataModel.ItemModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.ItemDetailActivity;
import com.fenrora.R;
import com.fenrora.View.AlwaysMarqueeTextView;
import com.fenrora.View.ContentViewPager;
import com.fenrora.View.LabelTextView;
import com.fenrora.b.FormatUtils;
import com.fenrora.b.TaobaoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The image loader, gson, toasts, dpToPx and checkApiResponse come from BaseFragment; the inner
 * holders and adapters reach them through the enclosing instance.
 */
public class AnimeDetailFragment extends BaseFragment {
    /**
     * Each view field is assigned once in onCreateView and written only by bindDetail, so
     * bindDetail must not run before the view exists.
     */
    private ImageView cover;
    private AlwaysMarqueeTextView title;
    private TextView status;
    private TextView viewTime;
    private TextView type;
    private TextView time;
    private TextView shortIntroduce;
    private FlexboxLayout tagGroup;
    private TextView updateInfo;
    private TextView introduce;
    private ConstraintLayout itemPanel;
    private RecyclerView itemRecyclerView;
    private ConstraintLayout playlistPanel;
    private TabLayout playlistTab;
    private ContentViewPager playlistViewPager;
    private ConstraintLayout recommendPanel;
    private RecyclerView recommendRecyclerView;

    /**
     * Sends one detail request for the id in the arguments. A failed request shows a toast, and a
     * reply that fails either check is dropped without a message. A valid reply is parsed with
     * gson and passed to bindDetail on the callback.
     */
    private void loadDetail() {
        // With no arguments or an id of 0 no request is sent, and the screen keeps its inflated
        // defaults.
        if (getArguments() != null && getArguments().getInt("id") != 0) {
            RequestNormalModel request = new RequestNormalModel();
            request.id = getArguments().getInt("id", 0);
            APIRequestPoolManager.execute(APIPath.ANIME_GET_DETAIL, new ZdsStringCallback<RequestNormalModel>(request) {
                @Override
                public void onError(Response<String> httpResponse) {
                    showLongToast(getString(R.string.api_request_failed));
                }

                @Override
                public void onSuccess(Response<String> httpResponse) {
                    // A false result from checkApiResponse ends handling here, before any parsing.
                    if (!checkApiResponse(httpResponse.body())) {
                        return;
                    }
                    AnimeDetailModel info = gson.fromJson(httpResponse.body(), AnimeDetailModel.class);
                    // Only a parsed model that reports success reaches bindDetail. A null parse or
                    // a failed status leaves the views unchanged.
                    if (info != null && info.isSuccess()) {
                        bindDetail(info.getData());
                    }
                }
            });
        }
    }

    /**
     * Expects detail and detail.detail to be non-null. It fills the header fields, then sets up or
     * hides the items, playlist and recommendation panels in turn, each judged on its own data.
     */
    private void bindDetail(AnimeDetailModel.AnimeDetail detail) {
        AnimeModel detailModel = detail.detail;
        // A null cover skips the load, so the image view keeps whatever the layout gave it.
        if (detailModel.cover != null) {
            getImageManager()
                    .load(detailModel.cover)
                    .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                    .centerCrop()
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                    .into(cover);
        }

        // The title is decoded as HTML so that entities in the server text display as characters.
        // The same text also becomes the hosting activity's title.
        title.setText(Html.fromHtml(detailModel.title));
        getActivity().setTitle(Html.fromHtml(detailModel.title));

        // Current time is taken in whole seconds so it can be compared directly with startingtime,
        // which is in seconds.
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        // Movies get a released or upcoming label from the start time alone and show a full date.
        // All other types use the status code and show a season.
        if (detailModel.type == AnimeModel.TYPE_MOVIE) {
            if (currentTime >= detailModel.startingtime) {
                status.setBackgroundColor(getResources().getColor(R.color.labelGreen));
                status.setText(R.string.anime_has_play_movie);
            } else {
                status.setBackgroundColor(getResources().getColor(R.color.textCoin));
                status.setText(R.string.anime_will_play_movie);
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
            // Widening to long before multiplying by 1000 keeps the millisecond value from
            // overflowing 32 bits for present-day timestamps.
            time.setText(format.format(new Date((long) detailModel.startingtime * 1000)));
        } else {
            // A status code outside the three known ones falls to the default grey label.
            switch (detailModel.status) {
                case AnimeModel.STATUS_IN_FEATURE:
                    status.setBackgroundColor(getResources().getColor(R.color.textCoin));
                    status.setText(R.string.anime_will_play);
                    break;
                case AnimeModel.STATUS_BROADCASTING:
                    status.setBackgroundColor(getResources().getColor(R.color.timBlue));
                    status.setText(R.string.anime_broadcasting);
                    break;
                case AnimeModel.STATUS_END:
                    status.setBackgroundColor(getResources().getColor(R.color.labelGreen));
                    status.setText(R.string.anime_end);
                    break;
                default:
                    status.setBackgroundColor(getResources().getColor(R.color.darkGray));
                    status.setText(R.string.anime_not_ready);
                    break;
            }
            // The season is computed in the Asia/Shanghai zone whatever the device zone is. For
            // example, a start time in mid-May gives MONTH 4, and 4 / 3 * 3 + 1 = 4, so the text
            // shows that year followed by 4月.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
            calendar.setTimeInMillis(detailModel.startingtime * 1000L);
            // Seasons start in January, April, July and October; Calendar.MONTH counts from 0.
            int month = calendar.get(Calendar.MONTH) / 3 * 3 + 1;
            time.setText(String.format(getString(R.string.anime_season),
                    calendar.get(Calendar.YEAR) + "年" + month + "月"));
        }

        // The viewtime number is formatted into the view-count string unchanged.
        viewTime.setText(String.format(getString(R.string.anime_view_time), detailModel.viewtime));

        // The short introduction is HTML-decoded before formatting, so markup in it is rendered as
        // styled text rather than shown as tags.
        shortIntroduce.setText(String.format(getString(R.string.anime_short_introduce), Html.fromHtml(detailModel.shortintroduce)));

        // Starts empty, so a type outside the four known ones shows no type name, and any region
        // is then appended after an empty string.
        String typeText = "";
        switch (detailModel.type) {
            case AnimeModel.TYPE_CHINA_ANIMATION:
                typeText = getString(R.string.anime_type_china);
                break;
            case AnimeModel.TYPE_JAPAN_ANIMATION:
                typeText = getString(R.string.anime_type_japan);
                break;
            case AnimeModel.TYPE_WEST_ANIMATION:
                typeText = getString(R.string.anime_type_west);
                break;
            case AnimeModel.TYPE_MOVIE:
                typeText = getString(R.string.anime_type_movie);
                break;
        }
        // Only the single values 1, 2, 4 and 8 add a region. Any other value, including a sum such
        // as 3, leaves typeText as the type name alone.
        switch (detailModel.region) {
            case AnimeModel.REGION_CHINA:
                typeText = String.format(getString(R.string.anime_type_region), typeText + "/" + getString(R.string.anime_region_china));
                break;
            case AnimeModel.REGION_JAPAN:
                typeText = String.format(getString(R.string.anime_type_region), typeText + "/" + getString(R.string.anime_region_japan));
                break;
            case AnimeModel.REGION_AMERICA:
                typeText = String.format(getString(R.string.anime_type_region), typeText + "/" + getString(R.string.anime_region_america));
                break;
            case AnimeModel.REGION_EUROPE:
                typeText = String.format(getString(R.string.anime_type_region), typeText + "/" + getString(R.string.anime_region_europe));
                break;
        }
        // typeText ends up as the bare type name, or the type name and region joined by "/" inside
        // the region template.
        type.setText(typeText);

        // A null episode marker hides the update line entirely rather than showing an empty one.
        if (detailModel.no != null) {
            updateInfo.setText(String.format(getString(R.string.anime_update_to), detailModel.no));
        } else {
            updateInfo.setVisibility(View.GONE);
        }

        // Tags are a comma-separated string. A null string or one of at most one character adds no
        // labels, and each comma-separated piece becomes one clickable label.
        if (detailModel.tag != null && detailModel.tag.length() > 1) {
            String[] tags = detailModel.tag.split(",");
            for (String tag : tags) {
                LabelTextView label = new LabelTextView(getContext());
                label.setHeight(14);
                label.setTextColor(Color.WHITE);
                label.setBackground(getResources().getDrawable(R.drawable.label_self_top_post));
                label.setText(tag);
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicking a tag opens the anime list for that tag. The raw tag is passed
                        // as the query, and its HTML-decoded form is used in the screen title.
                        AnimeListActivity.launch(getContext(), 2, tag, String.format(getString(R.string.anime_tag_title), Html.fromHtml(tag)));
                    }
                });
                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The right margin spaces the labels 8dp apart inside the flex layout.
                lp.rightMargin = dpToPx(8.0F);
                label.setLayoutParams(lp);
                tagGroup.addView(label);
            }
        }

        introduce.setText(Html.fromHtml(detailModel.introduce));

        // The items panel is shown only when the list is non-empty. A null or empty list hides the
        // whole panel, not just the RecyclerView.
        if (detail.items != null && detail.items.size() > 0) {
            ItemAdapter adapter = new ItemAdapter();
            // One span in horizontal orientation makes a single row that scrolls sideways.
            StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
            itemRecyclerView.setLayoutManager(manager);
            itemRecyclerView.setAdapter(adapter);
            adapter.addItems(detail.items);
        } else {
            itemPanel.setVisibility(View.GONE);
        }

        // An episode count of 0 or less hides the playlist panel. Otherwise pages are built from
        // the count.
        if (detailModel.episode > 0) {
            EpisodePagerAdapter playlistAdapter = new EpisodePagerAdapter(getChildFragmentManager());
            // The count is set before the adapter is attached, so getCount already sees it when
            // the ViewPager and TabLayout first ask for pages.
            playlistAdapter.episodeCount = detailModel.episode;
            playlistViewPager.setAdapter(playlistAdapter);
            playlistTab.setupWithViewPager(playlistViewPager);
        } else {
            playlistPanel.setVisibility(View.GONE);
        }

        if (detail.recommend != null && detail.recommend.size() > 0) {
            AnimeCardAdapter adapter = new AnimeCardAdapter();
            // The list is assigned before setAdapter, so no notify call is needed; the first
            // layout reads it directly.
            adapter.items = detail.recommend;
            StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
            recommendRecyclerView.setLayoutManager(manager);
            recommendRecyclerView.setAdapter(adapter);
        } else {
            recommendPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the id in the argument Bundle, where loadDetail and EpisodePagerAdapter.getItem read
     * it.
     */
    public static AnimeDetailFragment newInstance(int id) {
        AnimeDetailFragment c = new AnimeDetailFragment();

        Bundle arg = new Bundle();
        arg.putInt("id", id);
        c.setArguments(arg);
        return c;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_anime_detail, container, false);

        cover = root.findViewById(R.id.image);
        title = root.findViewById(R.id.title);
        status = root.findViewById(R.id.status);
        viewTime = root.findViewById(R.id.view_time);
        type = root.findViewById(R.id.type);
        time = root.findViewById(R.id.time);
        shortIntroduce = root.findViewById(R.id.short_introduce);
        tagGroup = root.findViewById(R.id.tag_group);
        updateInfo = root.findViewById(R.id.update_info);
        introduce = root.findViewById(R.id.introduce);

        itemPanel = root.findViewById(R.id.item_panel);
        itemRecyclerView = root.findViewById(R.id.item_recyclerview);

        playlistPanel = root.findViewById(R.id.playlist_panel);
        playlistTab = root.findViewById(R.id.playlist_tab);
        // Scrollable mode lets a long run of page tabs scroll instead of being squeezed to fit the
        // screen width.
        playlistTab.setTabMode(TabLayout.MODE_SCROLLABLE);
        playlistViewPager = root.findViewById(R.id.playlist_viewpager);

        recommendPanel = root.findViewById(R.id.recommend_panel);
        recommendRecyclerView = root.findViewById(R.id.recommend_recyclerview);

        // Posting defers the request to the main thread's queue, so it starts after onCreateView
        // has returned and every view field is set.
        root.post(new Runnable() {
            @Override
            public void run() {
                loadDetail();
            }
        });

        return root;
    }

    /**
     * Holds one item card in the horizontal items strip and sizes it when it is created, so
     * recycled holders keep the same width.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView cover;
        private TextView title;
        private TextView price;
        private TextView commentNum;

        private int imageWidth = 0;

        public ItemHolder(View itemView) {
            super(itemView);

            this.cover = itemView.findViewById(R.id.image);
            this.title = itemView.findViewById(R.id.title);
            this.price = itemView.findViewById(R.id.price);
            this.commentNum = itemView.findViewById(R.id.comment_num);

            // Three cards fit across the screen after 40dp is set aside for spacing. For example,
            // on a 1080px screen at 3x density, (1080 - 120) / 3 = 320px each.
            int width = (BasicApplication.displayMetrics.widthPixels - dpToPx(40.0F)) / 3;
            // The cover's parent in card_large_item_vertical must be a LinearLayoutCompat, or this
            // cast throws.
            LinearLayoutCompat.LayoutParams lp = (LinearLayoutCompat.LayoutParams) cover.getLayoutParams();
            lp.width = width;
            lp.height = width;
            cover.setLayoutParams(lp);

            ViewGroup.LayoutParams lp2 = itemView.getLayoutParams();
            lp2.width = width;
            itemView.setLayoutParams(lp2);

            // The image request width is a third of the full screen, a little wider than the card,
            // and is passed to the URL helper when binding.
            imageWidth = BasicApplication.displayMetrics.widthPixels / 3;
        }

        /**
         * Rebinds every field on each call, because holders are reused for different items as the
         * strip scrolls.
         */
        public void bind(final ItemModel itemModel) {
            // A null or empty picture URL skips the load.
            if (itemModel.picurl != null && !itemModel.picurl.equals("")) {
                getImageManager()
                        .load(TaobaoUtils.appendImageSizeSuffix(itemModel.picurl, imageWidth))
                        .centerCrop()
                        .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                        .into(cover);
            }

            title.setText(Html.fromHtml(itemModel.title));

            // The final price is formatted by FormatUtils and placed in the starting-price
            // template.
            price.setText(String.format(
                    getString(R.string.price_start_format),
                    FormatUtils.formatNumber(itemModel.zkfinalprice)
            ));

            commentNum.setText(String.valueOf(itemModel.commentnum));

            // A new listener is made per bind and given its item before it is attached, so a click
            // always opens the item currently shown.
            ItemClickListener listener = new ItemClickListener();
            listener.setItem(itemModel);
            itemView.setOnClickListener(listener);
        }
    }

    /**
     * Opens the item detail screen for the item set by setItem. The bind method always sets the
     * item before attaching this listener.
     */
    private class ItemClickListener implements View.OnClickListener {

        private ItemModel item;

        public void setItem(ItemModel item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            ItemDetailActivity.startById(getContext(), item.id);
        }
    }

    /**
     * Adapter for the items strip. Its list only grows through addItems.
     */
    private class ItemAdapter extends RecyclerView.Adapter {

        private ArrayList<ItemModel> items = new ArrayList<>();

        public ItemHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.card_large_item_vertical, parent, false);
            return new ItemHolder(view);
        }

        public void bindHolder(ItemHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The cast holds because onCreateViewHolder only ever returns an ItemHolder.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ItemHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Appends after the current end. An empty adapter gets a full refresh; otherwise only the
         * new range is announced, for example 5 existing plus 3 new gives
         * notifyItemRangeInserted(5, 3).
         */
        public void addItems(ArrayList<ItemModel> items) {
            int index = this.items.size();

            this.items.addAll(items);

            if (index == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(index, items.size());
            }
        }
    }

    /**
     * One card in the recommendation strip, sized once at creation. The cover keeps a fixed ratio
     * and the card has 5dp margins on every side.
     */
    private class AnimeCardHolder extends RecyclerView.ViewHolder {

        private ImageView cover;
        private TextView title;
        private TextView status;
        private TextView episodeNum;

        private int cardWidth = 0;
        private int cardHeight = 0;

        public AnimeCardHolder(View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.title);
            this.status = itemView.findViewById(R.id.status);
            this.cover = itemView.findViewById(R.id.image);
            this.episodeNum = itemView.findViewById(R.id.episode_num);

            // Status and episode count are made visible for every card in this strip.
            status.setVisibility(View.VISIBLE);
            episodeNum.setVisibility(View.VISIBLE);

            // Uses the same third-of-screen-minus-40dp width as the item cards. The height then
            // follows by integer arithmetic, for example 320 * 135 / 90 = 480.
            cardWidth = (BasicApplication.displayMetrics.widthPixels - dpToPx(40.0F)) / 3;
            // cover keeps a 90:135 aspect ratio
            cardHeight = cardWidth * 135 / 90;

            // New ConstraintLayout params fix the cover at exactly the card size, so the cover's
            // parent in card_anime_vertical must be a ConstraintLayout.
            ConstraintLayout.LayoutParams coverLp = new ConstraintLayout.LayoutParams(cardWidth, cardHeight);
            cover.setLayoutParams(coverLp);

            // The card is 10dp wider than its cover, on top of the 5dp margins set below.
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(cardWidth + dpToPx(10.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dpToPx(5.0F);
            lp.bottomMargin = dpToPx(5.0F);
            lp.leftMargin = dpToPx(5.0F);
            lp.rightMargin = dpToPx(5.0F);
            itemView.setLayoutParams(lp);
        }

        public void bind(final AnimeModel model) {
            if (model.cover != null) {
                // override decodes the image at card size, and centerCrop fills the fixed frame.
                getImageManager()
                        .load(model.cover)
                        .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                        .override(cardWidth, cardHeight)
                        .centerCrop()
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                        .into(cover);
            }

            title.setText(Html.fromHtml(model.title));
            // Shows the episode count followed by the 话 suffix.
            episodeNum.setText(model.episode + "话");

            // Same status rules as bindDetail: movies are labelled by start time in seconds, other
            // types by status code, with grey for an unknown code.
            int currentTime = (int) (System.currentTimeMillis() / 1000);
            if (model.type == AnimeModel.TYPE_MOVIE) {
                if (currentTime >= model.startingtime) {
                    status.setBackgroundColor(getResources().getColor(R.color.labelGreen));
                    status.setText(R.string.anime_has_play_movie);
                } else {
                    status.setBackgroundColor(getResources().getColor(R.color.textCoin));
                    status.setText(R.string.anime_will_play_movie);
                }
            } else {
                switch (model.status) {
                    case AnimeModel.STATUS_IN_FEATURE:
                        status.setBackgroundColor(getResources().getColor(R.color.textCoin));
                        status.setText(R.string.anime_will_play);
                        break;
                    case AnimeModel.STATUS_BROADCASTING:
                        status.setBackgroundColor(getResources().getColor(R.color.timBlue));
                        status.setText(R.string.anime_broadcasting);
                        break;
                    case AnimeModel.STATUS_END:
                        status.setBackgroundColor(getResources().getColor(R.color.labelGreen));
                        status.setText(R.string.anime_end);
                        break;
                    default:
                        status.setBackgroundColor(getResources().getColor(R.color.darkGray));
                        status.setText(R.string.anime_not_ready);
                        break;
                }
            }

            // Each bind replaces the click listener, so a recycled card opens the anime it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimeDetailActivity.launch(getContext(), model.id);
                }
            });
        }
    }

    /**
     * Adapter for the recommendation strip. Its items list is public and is filled directly by
     * bindDetail, not through a method.
     */
    private class AnimeCardAdapter extends RecyclerView.Adapter {
        public ArrayList<AnimeModel> items = new ArrayList<>();

        public AnimeCardHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.card_anime_vertical, parent, false);
            return new AnimeCardHolder(view);
        }

        public void bindHolder(AnimeCardHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever returns an AnimeCardHolder.
            bindHolder((AnimeCardHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * Pages the episode list. It lives in the child fragment manager, so the pages are nested
     * inside this fragment.
     */
    private class EpisodePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        /**
         * Set by bindDetail before the adapter is attached; while it is 0 the pager has no pages.
         */
        public int episodeCount = 0;

        public EpisodePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the same anime id and a 1-based page number, so position 0 asks for
            // page 1.
            AnimeEpisodeListFragment f = AnimeEpisodeListFragment.newInstance(
                    getArguments().getInt("id", 0),
                    position + 1
            );
            return f;
        }

        @Override
        public int getCount() {
            // 13 episodes per page
            int value = episodeCount / 13;
            // Rounds up so that a partial last page still gets a tab. For example, 26 episodes
            // give 2 pages and 27 give 3.
            value += episodeCount % 13 > 0 ? 1 : 0;

            return value;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are 1-based to match the page number passed to getItem.
            return String.format(getString(R.string.number_page), position + 1);
        }
    }
}
