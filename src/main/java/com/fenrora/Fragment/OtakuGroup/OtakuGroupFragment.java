/*
 * Shows a pull-to-refresh, paged list of group posts, with an image slider as a list header and a
 * loading footer. Slider data and post pages come through APIRequestPoolManager. Each post page
 * also carries users and groups keyed by id, which PostAdapter stores before it adds the posts
 * (with any ads mixed in) so that binding can look them up. Paging runs on the shared fields page,
 * loading, hasMore and pageRequest: scrolling near the end bumps page and calls loadPosts, failed
 * or ended answers step page back, and refresh resets everything to page 1. Rows are either post
 * cards, each with user labels, an image grid, counts and a share and tip-off menu, or ad images;
 * AdImageLoader loads the slider images.
 */
package com.fenrora.Fragment.OtakuGroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.lzy.okgo.model.Response;
import com.youth.banner.Banner;
import com.youth.banner.loader.ImageLoader;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.BannerDataModel;
import com.fenrora.API.OtakuGroupPostListModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.BitmapRequestBuilder;
import com.fenrora.DataModel.AdModel;
import com.fenrora.DataModel.OtakuGroupModel;
import com.fenrora.DataModel.OtakuGroupPostModel;
import com.fenrora.DataModel.UserModel;
import com.fenrora.DataModel.UserTitle;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.Fragment.dialog.SingleSelectDialogFragment;
import com.fenrora.ImageGalleryActivity;
import com.fenrora.OtakuGroupViewPostActivity;
import com.fenrora.R;
import com.fenrora.UserHomeActivity;
import com.fenrora.View.LabelTextView;
import com.fenrora.View.ScrollLoadingView;
import com.fenrora.b.ShareUrls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class OtakuGroupFragment extends BaseFragment {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private PostAdapter postAdapter;
    /**
     * The adapter actually set on the RecyclerView; it wraps postAdapter, holds loadingView as its
     * footer and, once slides arrive, the banner as its header.
     */
    private com.b.a.a.HeaderViewAdapter headerFooterAdapter;
    private ScrollLoadingView loadingView;
    /**
     * Stays null until a banner response has slides; onCreateView resets it because each new view
     * gets a new header adapter to add it to.
     */
    private Banner banner;

    /**
     * The 1-based number of the page last requested; callbacks step it back when a request brings
     * nothing, so the next scroll asks for the same page again.
     */
    private int page = 1;
    private boolean loading = false;
    /**
     * Only a response with code 1 sets this false, and only refresh sets it back to true; while it
     * is false, scrolling loads no more pages.
     */
    private boolean hasMore = true;
    // The request of the page being loaded; answers to one that a refresh replaced are dropped.
    private RequestNormalModel pageRequest;

    public static OtakuGroupFragment newInstance() {
        return new OtakuGroupFragment();
    }

    /**
     * Resets paging to its starting state, fetches the slider again, empties the list at once so
     * old rows vanish before the answer arrives, and requests page 1.
     */
    private void refresh() {
        page = 1;
        hasMore = true;
        loading = false;
        loadBanner();
        postAdapter.clear();
        postAdapter.notifyDataSetChanged();
        loadPosts();
    }

    private void loadBanner() {
        // Runs apart from paging: it touches none of the paging fields, so it may finish before or
        // after the post page.
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_LIST_BANNER, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.OTAKU_GROUP_LIST_BANNER)) {
            @Override
            public void onSuccess(Response<String> response) {
                // A body that checkApiResponse rejects ends here and leaves the banner as it was.
                if (!checkApiResponse(response.body())) return;

                BannerDataModel dataModel = gson.fromJson(response.body(), BannerDataModel.class);

                if (dataModel != null && dataModel.isSuccess() &&
                        dataModel.getData().sliderItems != null &&
                        dataModel.getData().sliderItems.size() > 0) {
                    // The banner is built and added to the list's headers once per list; a refresh
                    // gives it the new slides. If the response has no slider items, nothing changes.
                    boolean added = banner != null;
                    if (!added) createBanner();

                    // Each successful answer with slides makes the banner visible again, animated.
                    BasicApplication.setViewVisibleAnimated(banner, true);

                    banner.setImages(dataModel.getData().sliderItems);
                    if (!added) headerFooterAdapter.addHeaderView(banner);
                    banner.start();
                }
            }
        });
    }

    private void createBanner() {
        banner = new Banner(getContext());
        // The height is 42% of screen width, truncated; on a 1080 px wide screen that is 1080 ×
        // 0.42 = 453.6, so 453 px. AdImageLoader decodes slides to this same width and height.
        banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (BasicApplication.displayMetrics.widthPixels * 0.42)));
        banner.setPadding(0, 0, 0, dpToPx(5));
        banner.setImageLoader(new AdImageLoader());
        // The autoplay delay between slides.
        banner.setDelayTime(5000);
    }

    private void loadPosts() {
        // Scroll events fire repeatedly, so this flag stops overlapping page requests. It is
        // cleared in onFinish, or by refresh, whose page 1 replaces the page on its way.
        if (loading) return;
        loading = true;
        loadingView.showLoading();
        // The swipe spinner also shows for loads that scrolling starts, not only for
        // pull-to-refresh; onFinish hides it.
        refreshLayout.setRefreshing(true);

        final RequestNormalModel requestModel = new RequestNormalModel();
        // A failed first page steps page down to 0, so it is raised back to 1 here; a request
        // always carries a page of at least 1.
        if (page < 1) page = 1;
        requestModel.page = page;
        pageRequest = requestModel;

        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_MOST_REPLY_IN_TIME, new ZdsStringCallback<RequestNormalModel>(requestModel) {
            @Override
            public void onError(Response<String> response) {
                // UI work is skipped once the fragment is no longer attached, since its views and
                // getString need an attached fragment; answers to replaced requests are skipped
                // too.
                if (!OtakuGroupFragment.this.isAdded()) return;
                if (OtakuGroupFragment.this.isDetached()) return;
                if (requestModel != pageRequest) return;

                loadingView.showLoadFailed();
                showLongToast(getString(R.string.api_request_failed));
                // Stepping back means the next scroll's page++ retries this same page: a failed
                // page 3 leaves page at 2, and the next load asks for 3 again.
                page--;
            }

            @Override
            public void onFinish() {
                if (!OtakuGroupFragment.this.isAdded()) return;
                if (OtakuGroupFragment.this.isDetached()) return;
                if (requestModel != pageRequest) return;

                // Hides the spinner and clears loading for both outcomes, so that a new request
                // can start.
                refreshLayout.setRefreshing(false);
                loading = false;
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (requestModel != pageRequest) return;
                // A body that checkApiResponse rejects steps page back and leaves the footer
                // unchanged.
                if (!checkApiResponse(response.body())) {
                    page--;
                    return;
                }

                OtakuGroupPostListModel dataModel = gson.fromJson(response.body(), OtakuGroupPostListModel.class);

                if (dataModel != null) {
                    if (dataModel.isSuccess()) {
                        // Code 1 ends paging. For example, a page 4 that answers with code 1
                        // leaves page at 3 and hasMore false, and only refresh starts loading
                        // again.
                        if (dataModel.getCode() == 1) {
                            hasMore = false;
                            page--;
                            loadingView.showNoMore();
                            return;
                        }

                        // Fewer than 10 posts shows the no-more footer, and 10 or more shows the
                        // load-more hint. hasMore stays true either way, so a later scroll still
                        // asks for the next page.
                        if (dataModel.getData().post.size() < 10) loadingView.showNoMore();
                        // Users and groups go in before the posts because addPosts notifies the
                        // adapter, and binding looks up each post's uid and channel in these maps.
                        postAdapter.addUsers(dataModel.getData().userInfo);
                        postAdapter.addGroups(dataModel.getData().group);
                        postAdapter.addPosts(dataModel.getData().post, dataModel.getData().postAd);
                        if (dataModel.getData().post.size() >= 10) loadingView.showLoadMoreHint();
                    } else {
                        // A response marked unsuccessful steps page back and shows the failure
                        // footer, without a toast.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);

        refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        // Swiping down calls refresh.
        refreshLayout.setOnRefreshListener(this::refresh);
        BasicApplication.applyRefreshColors(refreshLayout);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // A single span makes this a one-column vertical list.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        postAdapter = new PostAdapter();
        headerFooterAdapter = new com.b.a.a.HeaderViewAdapter(postAdapter);
        banner = null;
        loadingView = new ScrollLoadingView(getContext());
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50)));
        // The footer is added before any data arrives, so the loading state shows while page 1
        // loads.
        headerFooterAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(headerFooterAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With one span the array has one entry: the last visible position in the wrapping
                // adapter.
                int lastPosition = layoutManager.findLastVisibleItemPositions(null)[0];
                // Loads when the post count is below the last visible position plus 6. With 20
                // items, position 15 gives 20 < 21 and loads; position 14 gives 20 < 20 and does
                // not. The non-zero count keeps scrolling from starting page 2 before page 1 has
                // arrived.
                if (!loading &&
                        hasMore &&
                        postAdapter.getItemCount() < lastPosition + 6 &&
                        postAdapter.getItemCount() > 0) {
                    // page is bumped here, before loadPosts reads it; loadPosts steps it back if
                    // the request fails.
                    page++;
                    loadPosts();
                }
            }
        });

        // View.post defers the first banner and page requests until the view is attached and this
        // method has returned.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                loadBanner();
                loadPosts();
            }
        });

        return rootView;
    }

    /**
     * Holds posts and ads in one list, together with the users and groups that post rows look up
     * by id.
     */
    private class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Mixes OtakuGroupPostModel and AdModel objects in display order; getItemViewType tells
         * them apart.
         */
        private ArrayList<Object> items = new ArrayList<>();
        private SparseArray<UserModel> users = new SparseArray<>();
        private SparseArray<OtakuGroupModel> groups = new SparseArray<>();

        /**
         * Does not notify the adapter; refresh calls notifyDataSetChanged right after.
         */
        public void clear() {
            items.clear();
            users.clear();
            groups.clear();
        }

        public synchronized void addPosts(ArrayList<OtakuGroupPostModel> newPosts, ArrayList<AdModel> ads) {
            int oldSize = items.size();
            // The new page is copied into objects so that ads can be inserted before it is
            // appended.
            ArrayList<Object> objects = new ArrayList<>(newPosts);

            // Ads are inserted among the posts at randomly chosen positions
            if (ads != null && ads.size() > 0) {
                Random random = new Random();

                // The first ad goes at position 1, 2 or 3 among the new page's posts, never before
                // the first post.
                int index = random.nextInt(3) + 1;
                for (AdModel ad : ads) {
                    // An ad goes in only while index is below the current size. With one post and
                    // an index of 2, or with an empty page, the ad is dropped.
                    if (index < objects.size()) objects.add(index, ad);
                    // The step adds (size - index), so index becomes the current size plus a
                    // random 0 to index. With 10 posts and an ad at 2, the list grows to 11 and
                    // index becomes 11, 12 or 13.
                    index += random.nextInt(index + 1) + (objects.size() - index);
                }
            }

            items.addAll(objects);

            // The first page of a list redraws everything; later pages report only the appended
            // range, which starts at the old size.
            if (oldSize == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(oldSize, objects.size());
            }
        }

        /**
         * Ids are the keys, and an id already present is replaced by the newer entry. A null map
         * throws on entrySet.
         */
        public void addUsers(HashMap<Integer, UserModel> newUsers) {
            for (Map.Entry<Integer, UserModel> entry : newUsers.entrySet()) {
                users.put(entry.getKey(), entry.getValue());
            }
        }

        public void addGroups(HashMap<Integer, OtakuGroupModel> newGroups) {
            for (Map.Entry<Integer, OtakuGroupModel> entry : newGroups.entrySet()) {
                groups.put(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Posts are type 1 and ads type 2; anything else falls back to the base class's type,
            // which onCreateViewHolder treats as a post.
            if (items.get(position) instanceof OtakuGroupPostModel) return 1;
            if (items.get(position) instanceof AdModel) return 2;
            return super.getItemViewType(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Each holder casts the item that matches its own type.
            if (viewHolder instanceof PostViewHolder) ((PostViewHolder) viewHolder).bind((OtakuGroupPostModel) items.get(position), users, groups);
            if (viewHolder instanceof AdViewHolder) ((AdViewHolder) viewHolder).bind((AdModel) items.get(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == 2) return new AdViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_post_ad, viewGroup, false));
            return new PostViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_otaku_group_post, viewGroup, false));
        }
    }

    /**
     * Binds one post card. Holders are reused, so bind resets every view that it may have changed
     * for an earlier post.
     */
    private class PostViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView avatar;
        private AppCompatImageView expandIcon;
        private TextView usernameView;
        private TextView titleView;
        private TextView timeView;
        private TextView replyNumView;
        private TextView viewNumView;
        private LinearLayout labelLayout;
        private LabelTextView essenceLabel;
        private LabelTextView levelLabel;
        /**
         * One margin object, 4 dp on the left, shared by every label this holder adds.
         */
        private ViewGroup.MarginLayoutParams labelMargin;
        private AppCompatTextView contentView;
        private LinearLayout imageLayout;
        private AppCompatImageView preLikeIcon;
        private TextView preLikeNumView;
        private int cellSize = 0;
        private int avatarSize = 0;

        public PostViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            expandIcon = itemView.findViewById(R.id.expand);
            usernameView = itemView.findViewById(R.id.username);
            titleView = itemView.findViewById(R.id.title);
            timeView = itemView.findViewById(R.id.time);
            replyNumView = itemView.findViewById(R.id.reply_num);
            viewNumView = itemView.findViewById(R.id.view_num);
            labelLayout = itemView.findViewById(R.id.label_layout);

            labelMargin = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            labelMargin.leftMargin = dpToPx(4);

            // The essence and level labels are built once per holder and attached again on each
            // bind.
            essenceLabel = new LabelTextView(OtakuGroupFragment.this.getContext());
            essenceLabel.setLayoutParams(labelMargin);
            essenceLabel.setBackground(getResources().getDrawable(R.drawable.label_essence));
            essenceLabel.setHeight(12);
            essenceLabel.setText(R.string.essence);
            essenceLabel.setTextColor(Color.WHITE);

            levelLabel = new LabelTextView(OtakuGroupFragment.this.getContext());
            levelLabel.setLayoutParams(labelMargin);
            levelLabel.setBackground(getResources().getDrawable(R.drawable.label_level));
            levelLabel.setHeight(12);
            levelLabel.setTextColor(Color.WHITE);

            contentView = itemView.findViewById(R.id.content);
            imageLayout = itemView.findViewById(R.id.image_layout);
            preLikeIcon = itemView.findViewById(R.id.pre_like_icon);
            preLikeNumView = itemView.findViewById(R.id.pre_like_num);

            avatarSize = getResources().getDimensionPixelSize(R.dimen.comment_user_avatar_size);
            // The width of one of four image cells: screen width less 10 dp on each side, divided
            // by 4, less 10 dp. For example, a 1080 px screen with dpToPx(10) giving 30 yields
            // (1080 − 60) / 4 − 30 = 225 px.
            cellSize = (BasicApplication.displayMetrics.widthPixels - dpToPx(10) * 2) / 4 - dpToPx(10);
        }

        public void bind(OtakuGroupPostModel post, SparseArray<UserModel> users, SparseArray<OtakuGroupModel> groups) {
            // Opens the post; the card and every image tap both use it.
            View.OnClickListener postClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OtakuGroupViewPostActivity.start(OtakuGroupFragment.this.getContext(), post.id);
                }
            };
            itemView.setOnClickListener(postClickListener);
            // A uid of 0, or one missing from users, leaves user as a blank UserModel, whose
            // fields then feed the avatar URL and the level label.
            boolean hasUserData = post.uid != 0 && users.get(post.uid, null) != null;
            UserModel user = new UserModel();

            // All labels are removed first because the level and essence labels are reused, and a
            // view that still has a parent cannot be added again.
            labelLayout.removeAllViews();
            labelLayout.addView(levelLabel);

            if (post.essence > 0) {
                essenceLabel.setVisibility(View.VISIBLE);
                labelLayout.addView(essenceLabel);
            } else {
                essenceLabel.setVisibility(View.GONE);
            }

            if (hasUserData) {
                user = users.get(post.uid);

                usernameView.setText(Html.fromHtml(user.displayName).toString());
                // user is reassigned above, so the listener captures this effectively final copy
                // instead.
                UserModel userCopy = user;
                View.OnClickListener userClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserHomeActivity.start(OtakuGroupFragment.this.getContext(), userCopy.id);
                    }
                };
                usernameView.setOnClickListener(userClickListener);
                avatar.setOnClickListener(userClickListener);

                // Each title adds a coloured label, and nameColor keeps the last title's value.
                // The name takes that colour only if it starts with "#"; otherwise it is black.
                String nameColor = "";
                ArrayList<UserTitle> titles = BasicApplication.runtimeData.getUserTitle(user.special);
                for (UserTitle title : titles) {
                    LabelTextView label = new LabelTextView(OtakuGroupFragment.this.getContext());
                    label.setLayoutParams(labelMargin);
                    GradientDrawable labelBackground = (GradientDrawable) getResources().getDrawable(R.drawable.label_normal);
                    labelBackground.setColor(Color.parseColor(title.color));
                    label.setBackground(labelBackground);
                    label.setHeight(12);
                    label.setTextColor(Color.WHITE);
                    label.setText(title.title);
                    labelLayout.addView(label);
                    nameColor = title.nameColor;
                }

                if (nameColor.startsWith("#")) {
                    usernameView.setTextColor(Color.parseColor(nameColor));
                } else {
                    usernameView.setTextColor(Color.BLACK);
                }
            } else {
                // With no user data, the click handlers and colour left from a previous post are
                // cleared.
                usernameView.setOnClickListener(null);
                usernameView.setTextColor(Color.BLACK);
                avatar.setOnClickListener(null);
            }

            // The avatar URL is serverUrl + "API/" + the user's avatarUrl, decoded to avatarSize
            // and cropped to a circle.
            getImageManager().load(BasicApplication.serverUrl + "API/" + user.avatarUrl).override(avatarSize).circleCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(avatar);
            titleView.setText(Html.fromHtml(post.title).toString());

            if (post.essence > 0) {
                essenceLabel.setVisibility(View.VISIBLE);
            } else {
                essenceLabel.setVisibility(View.GONE);
            }
            levelLabel.setText(String.format(getString(R.string.label_level), user.level));

            expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item values 1 and 2 are what the switch below dispatches on.
                    ArrayList<SingleSelectDialogFragment.SelectItem> selectItems = new ArrayList<>();
                    selectItems.add(SingleSelectDialogFragment.createItem(getString(R.string.share), 1));
                    selectItems.add(SingleSelectDialogFragment.createItem(getString(R.string.tip_offs), 2));
                    SingleSelectDialogFragment dialogFragment = SingleSelectDialogFragment.newInstance();
                    dialogFragment.setItems(selectItems);
                    dialogFragment.setItemClickListener(new SingleSelectDialogFragment.OnItemClickListener() {
                        @Override
                        public void onItemClick(SingleSelectDialogFragment.SelectItem item) {
                            switch ((int) item.value) {
                                case 1:
                                    // Shares a link built from the post id and the title with its
                                    // markup removed.
                                    shareText(ShareUrls.postUrl(post.id, Html.fromHtml(post.title).toString()));
                                    break;
                                case 2:
                                    showTipOffDialog(3, post.id);
                                    break;
                            }
                        }
                    });
                    dialogFragment.show(OtakuGroupFragment.this.getFragmentManager(), "postMenu");
                }
            });

            // fromHtml(...).toString() turns the HTML into plain text and drops the markup.
            contentView.setText(Html.fromHtml(post.content).toString());
            ArrayList<String> images = post.getImages();
            imageLayout.removeAllViews();
            if (images.size() > 0) {
                final ArrayList<String> imageUrls = new ArrayList<>();
                // Empty entries are skipped; the rest go through buildImageUrl.
                for (String url : images) if (!TextUtils.isEmpty(url)) imageUrls.add(buildImageUrl(url));

                // Each row holds 4 images, and more than 2 rows collapse to one. So 3 images give
                // 1 row, 6 give 2, and 9 give ceil(2.25) = 3, shown as a single row of the first
                // 4.
                int rowCount = (int) Math.ceil(imageUrls.size() / 4.0);
                if (rowCount > 2) rowCount = 1;
                for (int i = 0; i < rowCount; i++) {
                    LinearLayout row = new LinearLayout(OtakuGroupFragment.this.getContext());
                    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    // Stops at 4 per row or at the last URL.
                    for (int h = 0; h < 4; h++) {
                        int imageIndex = h + i * 4;
                        if (imageIndex >= imageUrls.size()) break;
                        int imageHeight = cellSize;
                        // rowCount is at most 2 here. A single row is twice cellSize tall and two
                        // rows are 1.5 times; with a cellSize of 225 that is 450 or 337 px.
                        switch (rowCount) {
                            case 1:
                                imageHeight = cellSize * 2;
                                break;
                            case 2:
                                imageHeight = (int) (cellSize * 1.5);
                                break;
                            case 3:
                                imageHeight = (int) (cellSize * 1.3);
                                break;
                        }
                        LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(cellSize, imageHeight);
                        // Weight 1 spreads leftover row width evenly, so a row with fewer than
                        // four images widens its cells to fill the row.
                        cellLayoutParams.weight = 1;

                        RelativeLayout cellLayout = new RelativeLayout(OtakuGroupFragment.this.getContext());
                        int margin = dpToPx(4);
                        // 4 dp of padding on every side makes the gaps between images.
                        cellLayout.setPadding(margin, margin, margin, margin);
                        cellLayout.setLayoutParams(cellLayoutParams);

                        AppCompatImageView image = new AppCompatImageView(OtakuGroupFragment.this.getContext());
                        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        image.setLayoutParams(imageLayoutParams);

                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        image.setClickable(true);
                        image.setFocusable(true);

                        // View.setForeground works on plain views only from API 23, so older
                        // devices get no touch ripple.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            image.setForeground(getSelectableBackground());
                        }

                        if (!TextUtils.isEmpty(imageUrls.get(imageIndex))) {
                            BitmapRequestBuilder<Bitmap> bitmapRequestBuilder = getImageManager().asBitmap().load(imageUrls.get(imageIndex));
                            if (rowCount == 4) {
                                imageHeight = cellSize;
                            }

                            // Decodes a square 1.5 times the cell height: 450 × 1.5 = 675 px for
                            // one row.
                            bitmapRequestBuilder.override((int) (imageHeight * 1.5)).centerCrop().transition(BitmapTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(image);
                        }
                        image.setOnClickListener(postClickListener);
                        final int finalImageIndex = imageIndex;
                        // A long press opens the gallery with every URL of the post, starting at
                        // this one, so images the one-row layout leaves out can still be reached.
                        image.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                ImageGalleryActivity.launch(OtakuGroupFragment.this.getContext(), imageUrls, finalImageIndex);
                                return true;
                            }
                        });
                        cellLayout.addView(image);
                        row.addView(cellLayout);
                    }
                    imageLayout.addView(row);
                    // The image area is made visible only when at least one row is built.
                    imageLayout.setVisibility(View.VISIBLE);
                }
            } else {
                imageLayout.setVisibility(View.GONE);
            }

            // A post whose channel is missing from groups shows no group name.
            timeView.setText(String.format(getString(R.string.post_time_with_group_name), post.createtime, groups.get(post.channel) == null ? "" : groups.get(post.channel).name));
            replyNumView.setText(String.valueOf(post.replynum));
            viewNumView.setText(String.valueOf(post.viewtime));

            // The like icon and count show only for a positive like count, and they are hidden
            // again when the holder is reused.
            if (post.likenum > 0) {
                preLikeIcon.setVisibility(View.VISIBLE);
                preLikeNumView.setText(String.valueOf(post.likenum));
                preLikeNumView.setVisibility(View.VISIBLE);
            } else {
                preLikeIcon.setVisibility(View.GONE);
                preLikeNumView.setVisibility(View.GONE);
            }
        }
    }

    private class AdViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView image;

        AdViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);

            ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
            // The ad image height is one sixth of the screen width, for example 180 px on a 1080
            // px screen.
            layoutParams.height = BasicApplication.displayMetrics.widthPixels / 6;
            image.setLayoutParams(layoutParams);
            image.setClickable(true);
            image.setFocusable(true);
        }

        public void bind(AdModel ad) {
            getImageManager().load(buildImageUrlForId(ad.image)).into(image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // URLs that handleUrlAction does not take are opened with openUrl.
                    if (!BasicApplication.handleUrlAction(OtakuGroupFragment.this.getContext(), ad.url)) openUrl(ad.url);
                }
            });
        }
    }

    /**
     * Supplies the slider images to the Banner; each slide object is an AdModel.
     */
    private class AdImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object object, View view) {
            // Banner hands in plain Views, and this loader casts them to ImageView.
            loadImage(context, object, (ImageView) view);
        }

        public void loadImage(Context context, final Object item, ImageView imageView) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                imageView.setForeground(getSelectableBackground());
            }
            imageView.setClickable(true);
            imageView.setFocusable(true);
            // RGB_565 uses 2 bytes per pixel instead of 4, and the decode size matches the
            // banner's full width and its height of 0.42 times that width.
            getImageManager().load(buildImageUrlForId(((AdModel) item).image)).format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565).override(BasicApplication.displayMetrics.widthPixels, (int) (BasicApplication.displayMetrics.widthPixels * 0.42)).centerCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Slider taps go straight to openUrl, unlike list ads, which try
                    // handleUrlAction first.
                    openUrl(((AdModel) item).url);
                }
            });
        }
    }
}
