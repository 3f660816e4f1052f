/*
 * Builds the item home screen: a banner of slider ads, a five-column table of item groups, a list
 * of recently commented items, and per-group item lists that appear as the user scrolls.
 * loadIndexData requests the ads and groups, and renderGroups turns them into the banner, the
 * table and one hidden title plus empty list per group, keyed by group index in groupTitleViews
 * and groupLists. loadLastComments fills the comment list in rows of three and, when its request
 * first finishes, installs the scroll listener. Each scroll to the bottom calls loadMoreGroup,
 * which reveals the next title and fetches random items via loadRandomItems into loadGroupItems,
 * two per row.
 */
package com.fenrora.Fragment.Item;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lzy.okgo.model.Response;
import com.youth.banner.Banner;
import com.youth.banner.loader.ImageLoader;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.ItemCollectionModel;
import com.fenrora.API.ItemIndexDataModel;
import com.fenrora.API.RequestItemByGroupModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.AdModel;
import com.fenrora.DataModel.ItemGroupModel;
import com.fenrora.DataModel.ItemModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.ItemDetailActivity;
import com.fenrora.ItemListActivity;
import com.fenrora.LoginActivity;
import com.fenrora.R;
import com.fenrora.SearchActivity;
import com.fenrora.UserDetailActivity;
import com.fenrora.View.ObservableNestedScrollView;
import com.fenrora.View.ScrollLoadingView;
import com.fenrora.b.FormatUtils;
import com.fenrora.b.TaobaoUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemIndexFragment extends BaseFragment {

    private SwipeRefreshLayout refreshLayout;
    private ObservableNestedScrollView scrollView;
    private RelativeLayout loadFailedLayout;
    private LinearLayout mainLayout;
    private Toolbar toolbar;
    private ImageView avatarView;
    private Banner banner;
    private TableLayout groupTable;
    private LinearLayout lastCommentList;
    private ConstraintLayout commentHeader;
    private LinearLayout groupList;
    private ScrollLoadingView bottomLoadingView;
    private ArrayList<AdModel> sliderAds;
    /**
     * Replaced on each successful index load; its positions are the keys used in groupTitleViews,
     * groupLists and every PositionClickListener.
     */
    ArrayList<ItemGroupModel> itemGroups;
    /**
     * Title view per group index; its size is how many groups loadMoreGroup can reveal, and it
     * stays empty until renderGroups has run.
     */
    private HashMap<Integer, View> groupTitleViews = new HashMap<>();
    /**
     * Vertical container per group index that loadGroupItems fills with item rows.
     */
    private HashMap<Integer, LinearLayout> groupLists = new HashMap<>();
    /**
     * Last group revealed by scrolling: 0 before the first scroll to bottom, -1 once every group
     * has been shown, which stops further loads until renderGroups resets it.
     */
    private int currentGroupIndex = 0;
    /**
     * True from the start of an ITEM_RAND request until its onFinish, so bottom events arriving
     * meanwhile are ignored.
     */
    private boolean loadingGroup = false;
    /**
     * loadLastComments runs on every refresh, but the scroll listener must be installed only once.
     */
    private boolean scrollListenerSet = false;

    public static ItemIndexFragment newInstance() {
        return new ItemIndexFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so renderGroups and the row builders can inflate views long after onCreateView has
        // returned.
        this.inflater = inflater;
        View result = inflater.inflate(R.layout.fragment_index_item, null);

        // Toolbar
        toolbar = result.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.search_menu);
        // Only the search entry is handled; it opens the search screen at page 0, and any other id
        // is left unconsumed.
        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.search:
                    SearchActivity.startAtPage(getContext(), 0);
                    return true;
                default:
                    return false;
            }
        });

        // Avatar
        avatarView = result.findViewById(R.id.avatar);
        avatarView.setOnClickListener((View view) -> {
            // A positive user id is taken as logged in; otherwise the avatar leads to the login
            // screen.
            if (BasicApplication.user.id > 0) {
                UserDetailActivity.launch(getContext());
            } else {
                LoginActivity.start(getContext());
            }
        });

        // Refresh Layout
        refreshLayout = result.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(refreshLayout);
        refreshLayout.setOnRefreshListener(() -> {
            // Pull-to-refresh reloads the index data and, through it, the latest-comment list as
            // well.
            loadIndexData();
        });

        scrollView = result.findViewById(R.id.scroll);

        // Load failed layout
        loadFailedLayout = result.findViewById(R.id.load_failed);

        // Main layout
        mainLayout = result.findViewById(R.id.main_layout);

        // Banner
        banner = result.findViewById(R.id.banner);
        LinearLayout.LayoutParams bannerLayoutParams = (LinearLayout.LayoutParams) banner.getLayoutParams();
        // Banner height is 0.42 of the screen width, truncated: a 1080 px wide screen gives 453
        // px; BannerImageLoader decodes images to the same size.
        bannerLayoutParams.height = (int) (BasicApplication.displayMetrics.widthPixels * 0.42);
        banner.setLayoutParams(bannerLayoutParams);
        banner.setBannerStyle(1);
        banner.setDelayTime(getIntegerRes(R.integer.banner_delay_time));

        // Group table
        groupTable = result.findViewById(R.id.item_group_table);

        // Last comment list
        lastCommentList = result.findViewById(R.id.item_last_comment_list);
        // The header becomes child 0 of lastCommentList; loadLastComments relies on that and keeps
        // only this first child when clearing.
        commentHeader = (ConstraintLayout) inflater.inflate(R.layout.linear_layout_title, null);
        setupCommentHeader();
        lastCommentList.addView(commentHeader);

        // Group list
        groupList = result.findViewById(R.id.item_group_list);

        // Bottom loading view
        bottomLoadingView = result.findViewById(R.id.bottom_loading_view);

        // Load index page
        result.post(new Runnable() {
            @Override
            public void run() {
                // Deferred with post so the first load starts from the view's message queue, after
                // onCreateView has returned the view.
                loadIndexData();
            }
        });

        return result;
    }

    private void loadIndexData() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the spinner is switched on in a later UI pass, after any pending
                // layout of the refresh layout.
                refreshLayout.setRefreshing(true);
            }
        });
        RequestNoneDataModel data = new RequestNoneDataModel(APIPath.ITEM_INDEX);
        APIRequestPoolManager.execute(APIPath.ITEM_INDEX, new ZdsStringCallback<RequestNoneDataModel>(data) {
            @Override
            public void onError(Response<String> response) {
                // A reply after the fragment is gone must not touch its views, so it is dropped
                // here and in the other callbacks.
                if (!isAdded() || isDetached()) {
                    return;
                }
                super.onError(response);
                setLoadFailed(true);
            }

            @Override
            public void onFinish() {
                if (!isAdded() || isDetached()) {
                    return;
                }
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(Response<String> response) {
                // A success after an earlier failure brings the main layout back before the body
                // is even checked.
                if (loadFailedLayout.getVisibility() == View.VISIBLE) {
                    setLoadFailed(false);
                }

                // When checkApiResponse rejects the body nothing is rendered; the spinner still
                // stops in onFinish.
                if (!checkApiResponse(response.body())) {
                    return;
                }

                ItemIndexDataModel model = gson.fromJson(response.body(), ItemIndexDataModel.class);
                if (model == null) {
                    setLoadFailed(true);
                } else {
                    sliderAds = model.getData().sliderItems;
                    itemGroups = model.getData().itemGroup;

                    renderGroups();
                }
            }
        });

        // Runs at the same time as the index request, not after it, so the two replies can arrive
        // in either order.
        loadLastComments();
    }

    private void renderGroups() {
        // Without slider ads the banner keeps whatever it showed before.
        if (sliderAds != null) {
            banner.setImages(sliderAds)
                    .setImageLoader(new BannerImageLoader())
                    .start();
        }

        // All group views and maps are cleared and the index reset to 0, so a refresh rebuilds
        // from scratch and scrolling reveals groups again from the first, even after the list had
        // reached -1.
        groupTable.removeAllViews();
        groupList.removeAllViews();
        groupTitleViews.clear();
        groupLists.clear();
        currentGroupIndex = 0;

        // Five groups per table row: 7 groups give ceil(1.4) = 2 rows, the second holding groups 5
        // and 6 plus three filler cells.
        int rowCount = (int) Math.ceil(itemGroups.size() / 5D);
        for (int i = 0; i < rowCount; i++) {
            TableRow row = new TableRow(getContext());
            for (int j = 0; j < 5; j++) {
                final int currentIndex = i * 5 + j;
                if (currentIndex >= itemGroups.size()) {
                    // Filler cells only 1 dp tall keep the last row at five columns so its icons
                    // line up with the rows above.
                    View fakeView = new View(getContext());
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) dpToPx(1));
                    fakeView.setLayoutParams(params);
                    row.addView(fakeView);
                } else {
                    final ItemGroupModel group = itemGroups.get(currentIndex);

                    // Table
                    View groupLayoutView = inflater.inflate(R.layout.table_item_item_index_group_item, null);
                    RelativeLayout groupRoot = groupLayoutView.findViewById(R.id.root);

                    // Image
                    ImageView groupImageView = groupRoot.findViewById(R.id.image);
                    getImageManager()
                            .load(buildImageUrlForId(group.image))
                            .transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                            .into(groupImageView);

                    // Text
                    TextView groupTextView = groupLayoutView.findViewById(R.id.text);
                    groupTextView.setText(Html.fromHtml(group.title));

                    // OnClick
                    PositionClickListener listener = new PositionClickListener() {
                        @Override
                        public void onClick(View v) {
                            ItemListActivity.start(getContext(), itemGroups.get(getPosition()).id, itemGroups.get(getPosition()).title);
                        }
                    };
                    listener.setPosition(currentIndex);
                    groupLayoutView.setOnClickListener(listener);

                    // Group add
                    row.addView(groupLayoutView);

                    // Title
                    View view = inflater.inflate(R.layout.linear_layout_title, null);
                    // Title text
                    TextView titleView = view.findViewById(R.id.title);
                    titleView.setText(Html.fromHtml(group.title));
                    // Refresh button
                    LinearLayout refresh = view.findViewById(R.id.refresh);
                    PositionClickListener refreshListener = new PositionClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The title's refresh button reloads random items for just this group,
                            // replacing its current rows.
                            loadRandomItems(getPosition());
                        }
                    };
                    refreshListener.setPosition(currentIndex);
                    refresh.setOnClickListener(refreshListener);
                    // More button
                    LinearLayout moreView = view.findViewById(R.id.more);
                    moreView.setOnClickListener(listener);
                    groupTitleViews.put(currentIndex, view);
                    // Add
                    if (currentIndex > 0) {
                        // Only group 0's title starts visible; loadMoreGroup reveals the others
                        // one at a time.
                        view.setVisibility(View.GONE);
                    }
                    // groupList ends up alternating title and list for each group, in group order.
                    groupList.addView(view);

                    // List
                    LinearLayout list = new LinearLayout(getContext());
                    list.setOrientation(LinearLayout.VERTICAL);
                    // Add
                    groupList.addView(list);
                    groupLists.put(currentIndex, list);
                }
            }
            // Row add
            groupTable.addView(row);
        }

        // Only a hint to the VM to collect the views just discarded; it may do nothing.
        System.gc();
    }

    /**
     * Runs on scroll to bottom. The first call loads group 0, whose title is already visible, and
     * also reveals and loads group 1. Later calls reveal one group each. E.g. with 3 groups: the
     * first scroll loads 0 and 1, the second loads 2, and the third shows "no more" and sets -1.
     * Before the groups are rendered it does nothing.
     */
    private void loadMoreGroup() {
        // Bottom events during a pending group request return here, so a burst of them advances
        // the index only once.
        if (loadingGroup || groupTitleViews.isEmpty()) {
            return;
        }

        if (currentGroupIndex < 0) {
            return;
        } else if (currentGroupIndex == 0) {
            loadRandomItems(currentGroupIndex);
        }

        // Index plus with load in first time
        currentGroupIndex++;

        // Load group items
        if (currentGroupIndex < groupTitleViews.size()) {
            View view = groupTitleViews.get(currentGroupIndex);
            view.setVisibility(View.VISIBLE);
            loadRandomItems(currentGroupIndex);
        } else {
            bottomLoadingView.showNoMore();
            currentGroupIndex = -1;
        }
    }

    private void setupCommentHeader() {
        TextView titleView = commentHeader.findViewById(R.id.title);
        titleView.setText(R.string.new_comment_item);

        LinearLayout refresh = commentHeader.findViewById(R.id.refresh);
        TextView textView = refresh.findViewById(R.id.refresh_text);
        textView.setText(getString(R.string.refresh));
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLastComments();
            }
        });

        commentHeader.findViewById(R.id.more).setVisibility(View.GONE);
    }

    private void loadLastComments() {
        // Child 0 is the header; rows from an earlier load are removed before the request, so the
        // list stays empty if this one fails.
        if (lastCommentList.getChildCount() > 1) {
            lastCommentList.removeViews(1, lastCommentList.getChildCount() - 1);
        }

        RequestNoneDataModel requestModel = new RequestNoneDataModel(APIPath.ITEM_GET_BY_LAST_COMMENT_TIME);
        APIRequestPoolManager.execute(APIPath.ITEM_GET_BY_LAST_COMMENT_TIME, new ZdsStringCallback<RequestNoneDataModel>(requestModel) {
            @Override
            public void onFinish() {
                if (!isAdded() || isDetached()) {
                    return;
                }

                // Installed when the first comment request finishes, success or not, so group
                // loading by scrolling can only begin after that point.
                if (!scrollListenerSet) {
                    scrollListenerSet = true;
                    scrollView.setScrollViewListener(new ObservableNestedScrollView.ScrollViewListener() {
                        @Override
                        public void onScrolled(ObservableNestedScrollView scrollView, int x, int y, int oldX, int oldY) {

                        }

                        @Override
                        public void onScrollToBottom() {
                            loadMoreGroup();
                        }
                    });
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) {
                    return;
                }

                ItemCollectionModel model = gson.fromJson(response.body(), ItemCollectionModel.class);
                if (model == null) {
                    showLongToast(getString(R.string.api_null_data));
                } else if (model.isSuccess()) {
                    // Recent items are appended under the header in rows of three.
                    addItemRows(model.getData().collection);
                }
            }
        });
    }

    private void addItemRows(ArrayList<ItemModel> items) {
        // Three cards per row: 7 items give 3 rows of 3, 3 and 1; a short last row just stops
        // early, with no filler cells.
        int rowCount = (int) Math.ceil(items.size() / 3D);
        for (int i = 0; i < rowCount; i++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(dpToPx(5), 0, dpToPx(5), 0);
            for (int j = 0; j < 3; j++) {
                final int currentIndex = i * 3 + j;
                if (currentIndex >= items.size()) {
                    break;
                } else {
                    final ItemModel model = items.get(currentIndex);
                    View view = inflater.inflate(R.layout.card_large_item_vertical, null);

                    ImageView imageView = view.findViewById(R.id.image);
                    // Image size
                    int imageSize = (BasicApplication.displayMetrics.widthPixels - dpToPx(40)) / 3;
                    // Change image size
                    LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) imageView.getLayoutParams();
                    params.width = imageSize;
                    params.height = imageSize;
                    imageView.setLayoutParams(params);

                    TextView titleView = view.findViewById(R.id.title);
                    TextView priceView = view.findViewById(R.id.price);
                    TextView commentNumView = view.findViewById(R.id.comment_num);
                    // The requested image size is a full third of the screen, e.g. 360 for 1080
                    // px, passed to appendImageSizeSuffix.
                    int colWidth = BasicApplication.displayMetrics.widthPixels / 3;
                    // A null or empty picurl leaves the image view without a picture.
                    if (model.picurl != null && !model.picurl.equals("")) {
                        getImageManager()
                                .load(TaobaoUtils.appendImageSizeSuffix(model.picurl, colWidth))
                                .centerCrop()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                                .into(imageView);
                    }
                    titleView.setText(Html.fromHtml(model.title));
                    // The price is formatted by FormatUtils and inserted into the
                    // price_start_format string.
                    priceView.setText(String.format(getString(R.string.price_start_format), FormatUtils.formatNumber(model.zkfinalprice)));
                    commentNumView.setText(String.valueOf(model.commentnum));

                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Equal weights share the row width among the cards in it.
                    param.weight = 1;
                    view.setLayoutParams(param);

                    // Each card gets its own listener holding its model, so a click opens that
                    // item's detail.
                    ItemClickListener listener = new ItemClickListener();
                    listener.setItem(model);
                    view.setOnClickListener(listener);

                    row.addView(view);
                }
            }
            lastCommentList.addView(row);
        }
    }

    /**
     * Holds the item to open; setItem must be called before the view can be clicked, as onClick
     * reads its id.
     */
    private class ItemClickListener implements View.OnClickListener {
        private ItemModel item;

        public void setItem(ItemModel item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            ItemDetailActivity.startById(getContext(), item.id);
        }
    }

    /**
     * Exactly one of the failure view and the main layout is shown, with animation.
     */
    private void setLoadFailed(boolean isFailed) {
        BasicApplication.setViewVisibleAnimated(loadFailedLayout, isFailed);
        BasicApplication.setViewVisibleAnimated(mainLayout, !isFailed);
    }

    // Load random item
    private void loadRandomItems(final int index) {
        // Set before the request so loadMoreGroup waits; only onFinish clears it again.
        loadingGroup = true;

        bottomLoadingView.showLoading();

        RequestItemByGroupModel requestModel = new RequestItemByGroupModel();
        // index must be a valid position in itemGroups, so this can only run after renderGroups.
        requestModel.gid = itemGroups.get(index).id;
        APIRequestPoolManager.execute(APIPath.ITEM_RAND, new ZdsStringCallback<RequestItemByGroupModel>(requestModel) {
            @Override
            public void onError(Response<String> response) {
                if (!isAdded() || isDetached()) {
                    return;
                }
                super.onError(response);
                bottomLoadingView.showLoadFailed();
            }

            @Override
            public void onFinish() {
                if (!isAdded() || isDetached()) {
                    return;
                }
                super.onFinish();
                loadingGroup = false;
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) {
                    return;
                }

                ItemCollectionModel model = gson.fromJson(response.body(), ItemCollectionModel.class);
                if (model == null) {
                    bottomLoadingView.showLoadFailed();
                    showLongToast(getString(R.string.api_null_data));
                } else if (model.isSuccess()) {
                    // Rows go into this group's container, and the bottom view switches back to
                    // the load-more hint.
                    loadGroupItems(index, model.getData().collection);
                    bottomLoadingView.showLoadMoreHint();
                } else {
                    bottomLoadingView.showLoadFailed();
                }
            }
        });
    }

    private void loadGroupItems(final int groupIndex, ArrayList<ItemModel> items) {
        LinearLayout list = groupLists.get(groupIndex);
        // Existing rows are removed first, so reloading a group replaces its items rather than
        // appending.
        list.removeAllViews();

        // Two cards per row: 5 items give ceil(2.5) = 3 rows, the last holding one card.
        final int rowCount = (int) Math.ceil(items.size() / 2D);
        for (int i = 0; i < rowCount; i++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(dpToPx(5), 0, dpToPx(5), 0);
            for (int j = 0; j < 2; j++) {
                final int currentIndex = i * 2 + j;
                if (currentIndex >= items.size()) {
                    break;
                } else {
                    final ItemModel model = items.get(currentIndex);
                    View view = inflater.inflate(R.layout.card_large_item_vertical, null);

                    ImageView imageView = view.findViewById(R.id.image);
                    // Image size
                    int imageSize = (BasicApplication.displayMetrics.widthPixels - dpToPx(30)) / 2;
                    // Change image size
                    LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) imageView.getLayoutParams();
                    params.width = imageSize;
                    params.height = imageSize;
                    imageView.setLayoutParams(params);

                    TextView titleView = view.findViewById(R.id.title);
                    TextView priceView = view.findViewById(R.id.price);
                    TextView commentNumView = view.findViewById(R.id.comment_num);
                    // The requested image size is half the screen, e.g. 540 for 1080 px.
                    int colWidth = BasicApplication.displayMetrics.widthPixels / 2;
                    if (model.picurl != null && !model.picurl.equals("")) {
                        getImageManager()
                                .load(TaobaoUtils.appendImageSizeSuffix(model.picurl, colWidth))
                                .centerCrop()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                                .into(imageView);
                    }
                    titleView.setText(Html.fromHtml(model.title));
                    priceView.setText(String.format(getString(R.string.price_start_format), FormatUtils.formatNumber(model.zkfinalprice)));
                    commentNumView.setText(String.valueOf(model.commentnum));

                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    param.weight = 1;
                    view.setLayoutParams(param);

                    ItemClickListener listener = new ItemClickListener();
                    listener.setItem(model);
                    view.setOnClickListener(listener);

                    row.addView(view);
                }
            }
            list.addView(row);
        }
    }

    @Override
    public void onUserDataUpdated() {
        // The avatar is loaded from serverUrl plus "API/" plus the user's avatarUrl and cropped to
        // a circle.
        avatarView.setVisibility(View.VISIBLE);
        getImageManager()
                .load(BasicApplication.serverUrl + "API/" + BasicApplication.user.avatarUrl)
                .circleCrop()
                .transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                .into(avatarView);
    }

    /**
     * The banner passes each AdModel from sliderAds as path, which displayAdImage casts back to
     * read its image id and link.
     */
    private class BannerImageLoader extends ImageLoader {
        public void displayAdImage(Context context, Object path, ImageView imageView) {
            // setForeground on a plain view exists only from Android M, so older devices get no
            // touch ripple on the banner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                imageView.setForeground(getSelectableBackground());
            }
            imageView.setClickable(true);
            imageView.setFocusable(true);
            getImageManager()
                    .load(buildImageUrlForId(((AdModel) path).image))
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(BasicApplication.displayMetrics.widthPixels, (int) (BasicApplication.displayMetrics.widthPixels * 0.42))
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                    .into(imageView);
            // Tapping a banner image opens the ad's url.
            imageView.setOnClickListener((View v) -> openUrl(((AdModel) path).url));
        }

        @Override
        public void displayImage(Context context, Object path, View imageView) {
            displayAdImage(context, path, (ImageView) imageView);
        }
    }

    /**
     * Remembers the group index given right after creation, since the listener is built inside a
     * loop; onClick reads it back with getPosition.
     */
    abstract class PositionClickListener implements View.OnClickListener {
        private int position;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
