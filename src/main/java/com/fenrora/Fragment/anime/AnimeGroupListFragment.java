/*
 * Base for paged, pull-to-refresh lists of anime groups, each drawn as a card with a title, up to
 * three anime tiles and a "more" link. Subclasses implement loadData, which is called on first
 * display, after refresh resets paging, when the footer loading view is clicked, and when
 * scrolling nears the end. The loading and hasMore flags gate refresh and the scroll trigger, and
 * addGroups is the adapter's only way to append groups.
 */
package com.fenrora.Fragment.anime;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrora.API.AnimeGroupModel;
import com.fenrora.AnimeDetailActivity;
import com.fenrora.AnimeListActivity;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.AnimeModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;
import com.fenrora.View.ScrollLoadingView;

import java.util.ArrayList;

public abstract class AnimeGroupListFragment extends BaseFragment {
    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    AnimeGroupAdapter adapter;
    com.b.a.a.HeaderViewAdapter wrapperAdapter;
    StaggeredGridLayoutManager layoutManager;
    ScrollLoadingView loadingView;
    /**
     * Starts at 1, goes up before each scroll-triggered loadData and is reset to 1 by refresh.
     */
    int page = 1;
    boolean loading = false;
    boolean hasMore = true;

    abstract void loadData();

    /**
     * Does nothing while loading is set, so a pull during a load neither resets page nor clears
     * the list.
     */
    private void refresh(){
        if(loading){
            return;
        }
        page = 1;
        hasMore = true;
        adapter.clear();
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swipe_refresh_list,container,false);
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(swipeRefresh);
        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);

        swipeRefresh.setOnRefreshListener(
                this::refresh
        );

        adapter = new AnimeGroupAdapter();
        // A one-span vertical staggered grid lays out like a plain list, so
        // findLastVisibleItemPositions returns a single entry.
        layoutManager = new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        wrapperAdapter = new com.b.a.a.HeaderViewAdapter(adapter);
        loadingView = new ScrollLoadingView(getContext());
        loadingView.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));
        // Clicking the footer calls loadData again with the current page, whatever status it
        // reports.
        loadingView.setOnClickListener((ScrollLoadingView.ClickListener) status -> loadData() );
        wrapperAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(wrapperAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // load the next page once the list is scrolled close to its end
                int lastItem = layoutManager.findLastVisibleItemPositions(null)[0];
                // lastItem is a position in the wrapper adapter, while getItemCount counts only
                // groups. With 10 groups the check 10 < lastItem + 4 first holds at lastItem 7.
                // Lists of 4 or fewer groups never page by scrolling.
                if( !loading && hasMore && adapter.getItemCount() < lastItem + 4 && adapter.getItemCount() > 4 ){
                    page++;
                    loadData();
                }
            }
        });
        view.post(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        });
        return view;
    }

    class AnimeGroupAdapter extends RecyclerView.Adapter {
        private ArrayList<AnimeGroupModel.AnimeGroup> groups = new ArrayList<>();
        public void clear(){
            groups.clear();
            notifyDataSetChanged();
        }
        /**
         * Appends a page of groups. From an empty list it calls notifyDataSetChanged; otherwise it
         * reports only the new range, so 10 existing plus 5 new means an insert of 5 at position
         * 10.
         */
        public void addGroups(ArrayList<AnimeGroupModel.AnimeGroup> newGroups){
            int size = groups.size();
            groups.addAll(newGroups);
            if(size == 0){
                notifyDataSetChanged();
            }else {
                notifyItemRangeInserted(size, newGroups.size());
            }
        }
        public GroupViewHolder createHolder(ViewGroup parent, int viewType){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_anime_group_preview,parent,false);
            return new GroupViewHolder(view);
        }
        public void bindHolder(GroupViewHolder holder,int position){
            holder.bind(groups.get(position));
        }
        @Override
        public int getItemCount() {
            return groups.size();
        }

        /**
         * The raw adapter type passes a plain ViewHolder; the cast holds because
         * onCreateViewHolder only makes GroupViewHolder.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((GroupViewHolder)holder,position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent,viewType);
        }
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        private int cardWidth = 0;
        private int cardHeight = 0;
        private TextView titleView;
        private TextView moreView;
        private LinearLayout container;

        public GroupViewHolder(View itemView) {
            super(itemView);
            // Each tile is a third of the screen width less 40 dp, with a 90:135 aspect. On a 1080
            // px screen at density 3 that is (1080 - 120) / 3 = 320 px wide and 320 * 135 / 90 =
            // 480 px high, the size passed to the image override.
            cardWidth = (BasicApplication.displayMetrics.widthPixels - dpToPx(40.0F)) / 3;
            cardHeight = cardWidth * 135 / 90;
            titleView = (TextView)itemView.findViewById(R.id.title);
            moreView = (TextView)itemView.findViewById(R.id.more);
            container = (LinearLayout) itemView.findViewById(R.id.container);
        }

        /**
         * Fills exactly three slots, which the layout must supply as the first three children of
         * container.
         */
        public void bind(AnimeGroupModel.AnimeGroup group){
            titleView.setText(group.title);
            for(int i =0;i < 3;i++){
                View child = container.getChildAt(i);
                ImageView imageView = (ImageView)child.findViewById(R.id.image);
                TextView textView = (TextView)child.findViewById(R.id.title);
                // Slots past the group's list are blanked and made unclickable, since a recycled
                // holder may still show an earlier group's tile.
                if( i >= group.list.size() ){
                    child.setBackground(null);
                    child.setClickable(false);
                    child.setFocusable(false);
                    imageView.setImageDrawable(new ColorDrawable(Color.WHITE));
                    textView.setText("");
                }else{
                    child.setBackground(new ColorDrawable(Color.WHITE));
                    child.setClickable(true);
                    child.setFocusable(true);
                    AnimeModel anime = group.list.get(i);
                    if(anime.cover != null){
                        getImageManager().load(anime.cover)
                                .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                                .override(cardWidth,cardHeight)
                                .centerCrop()
                                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                                .into(imageView);
                    }
                    // Titles are parsed as HTML, so markup in them is rendered rather than shown.
                    textView.setText(Html.fromHtml(anime.title));
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnimeDetailActivity.launch(AnimeGroupListFragment.this.getContext(),anime.id);
                        }
                    });
                }
            }
            // Reset on every bind so a recycled holder opens the current group's full list.
            moreView.setOnClickListener(
                    v->{
                        AnimeListActivity.launch(AnimeGroupListFragment.this.getContext(),group.dataType,group.dataString,group.dataTitle);
                    }
            );
        }
    }
}
