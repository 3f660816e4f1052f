/*
 * Shows one product. It loads the product's detail from the server by numeric id or by string item
 * id, then fills an image banner, the title and price texts, and a two-tab pager that holds a
 * description fragment and a buyer-show fragment. initViews reads the launch extras, builds the
 * views and fragments, and calls loadDetail; the request callback passes the data to bindDetail,
 * which calls bindItem. The loaded item is shared state, and the buy, exchange, comment and share
 * actions each return early while it is still null. Collect state is kept in collectState and
 * copied to the toolbar menu icon whenever that menu item exists.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.youth.banner.Banner;
import com.youth.banner.loader.ImageLoader;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.ItemDetailModel;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestItem;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.DataModel.ItemModel;
import com.fenrora.Fragment.Item.ItemDescriptionFragment;
import com.fenrora.Fragment.Item.ItemDetailFragment;
import com.fenrora.Fragment.Item.ReplyEditorFragment;
import com.fenrora.Fragment.dialog.BuyMenuDialogFragment;
import com.fenrora.View.AlignTextView;
import com.fenrora.b.FormatUtils;
import com.fenrora.b.ShareUrls;
import com.fenrora.b.TaobaoUtils;

import java.util.ArrayList;

/**
 * @see ItemDetailFragment
 */
public class ItemDetailActivity extends BaseActivity {
    private Banner imageBanner;
    private AlignTextView titleText;
    private TextView zkPriceText;
    private TextView originalPriceText;
    private TextView rebateCoinText;

    private AppCompatTextView exchangeButton;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private DetailPagerAdapter pagerAdapter;
    private ItemDetailFragment buyerShowFragment;
    private ItemDescriptionFragment descriptionFragment;

    private RelativeLayout buyButton;

    private AppCompatImageView expressionIcon;
    private AppCompatTextView submitCommentButton;

    private ReplyEditorFragment commentEditor;

    /**
     * Last known collect value. bindItem and updateCollectState set it, and a successful toggle
     * sets it from the response code; it is sent as the request index on the next toggle, and the
     * icon shows filled when it is above zero.
     */
    private int collectState = 0;

    private ItemModel item;

    private MenuItem collectMenuItem;

    /**
     * Set only when the activity was started with the "id" extra; loadDetail uses it only when
     * itemId is null.
     */
    private int id;
    private String itemId;
    /**
     * Same list the banner shows; the gallery click uses it to find the tapped image's position,
     * so it must match the banner's images.
     */
    private ArrayList<String> allPictures = new ArrayList<>();

    /**
     * Taken from the detail response and passed to the comment editor the first time that editor
     * is created.
     */
    private boolean bought = false;

    public static void startById(Context context, int id) {
        Intent intent = new Intent(context, ItemDetailActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    public static void startByItemId(Context context, String itemId) {
        Intent intent = new Intent(context, ItemDetailActivity.class);
        intent.putExtra("itemId", itemId);
        context.startActivity(intent);
    }

    /**
     * Must run after initViews, because it writes into the banner and fragments created there.
     * allPictures is assigned before start() so that click handlers built by the loader see the
     * new list.
     */
    private void bindDetail(ItemDetailModel.ItemDetail itemDetail) {
        this.item = itemDetail.item;
        buyerShowFragment.setItem(itemDetail.item);
        this.bought = itemDetail.bought;

        // 商品图片
        imageBanner.setImages(itemDetail.allPic);
        allPictures = itemDetail.allPic;
        imageBanner.setImageLoader(new BannerImageLoader());
        imageBanner.start();

        // 商品一般信息
        bindItem(itemDetail.item, itemDetail.rebateCoin, itemDetail.collect);
    }

    /**
     * Needs descriptionFragment and buyerShowFragment to exist already, because the pager adapter
     * set here returns those fields as its pages.
     */
    private void initDetailViews() {
        // 轮播流图片
        imageBanner = findViewById(R.id.banner);
        LinearLayout.LayoutParams bannerLayoutParams = (LinearLayout.LayoutParams) imageBanner.getLayoutParams();
        // Setting the height to the screen width makes the banner square, for example 1080 by 1080
        // pixels on a 1080-pixel-wide screen.
        bannerLayoutParams.height = BasicApplication.displayMetrics.widthPixels;
        imageBanner.setLayoutParams(bannerLayoutParams);
        // Banner delay of 10000 ms, so each image stays for ten seconds before it advances.
        imageBanner.setDelayTime(10000);

        // 商品一般信息
        titleText = findViewById(R.id.title);
        zkPriceText = findViewById(R.id.zk_price);
        originalPriceText = findViewById(R.id.original_price);
        // Strike-through on the paint so the reserve price reads as crossed out next to the final
        // price.
        originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        rebateCoinText = findViewById(R.id.rebate_coin);
        exchangeButton = findViewById(R.id.exchange);
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until bindItem has stored an item that has an itemid.
                if (item == null || item.itemid == null) return;

                RequestItemExchangeActivity.start(ItemDetailActivity.this, BaseActivity.gson.toJson(item));
            }
        });

        // 按Tab分页切换：详情、买家秀
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Sends collectState as the request index and changes the icon at once, before the server
     * answers. The reply's code then becomes the new collectState and sets the icon again. With a
     * logged-out user (id 0) it opens the login screen and sends nothing.
     */
    private void toggleCollect() {
        if (this.item == null) return;

        if (BasicApplication.user.id == 0) {
            LoginActivity.start(this);
            return;
        }

        RequestNormalModel rm = new RequestNormalModel();
        rm.id = this.item.id;
        rm.index = collectState;

        // 先响应用户操作，更改UI
        if (collectMenuItem != null) {
            // Flips the icon ahead of the reply: a state of 0 shows the filled icon and any other
            // value shows the outline icon.
            collectMenuItem.setIcon(collectState == 0 ? R.drawable.ic_favorite_r : R.drawable.ic_favorite_w);
        }

        APIRequestPoolManager.execute(APIPath.ITEM_SET_COLLECT, new ZdsStringCallback<RequestNormalModel>(rm) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body())) return;

                NoneDataReceiveModel receive = BaseActivity.gson.fromJson(response.body(), NoneDataReceiveModel.class);

                if (receive == null) {
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }

                if (receive.isSuccess()) {
                    // The server's code replaces the local state, so the icon follows the reply
                    // and not the earlier guess.
                    collectState = receive.getCode();
                    if (collectMenuItem != null) {
                        collectMenuItem.setIcon(collectState > 0 ? R.drawable.ic_favorite_r : R.drawable.ic_favorite_w);
                    }
                }
            }
        });
    }

    private void loadDetail() {
        RequestItem requestItem = new RequestItem();
        // A string item id takes priority; the numeric id is sent only when no itemId extra was
        // given.
        if (itemId != null) {
            requestItem.itemId = itemId;
        } else {
            requestItem.id = id;
        }

        APIRequestPoolManager.execute(APIPath.ITEM_DETAIL, new ZdsStringCallback<RequestItem>(requestItem) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body())) return;

                ItemDetailModel model = BaseActivity.gson.fromJson(response.body(), ItemDetailModel.class);

                if (model == null) {
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }

                if (model.isSuccess()) {
                    bindDetail(model.getData());
                    // Commenting stays disabled until a detail has loaded successfully; initViews
                    // turns the button off before it starts the load.
                    submitCommentButton.setClickable(true);
                } else {
                    showLongToast(getString(R.string.api_get_item_detail_failed));
                }
            }
        });
    }

    @Override
    void initViews() {
        setDefaultStatusBar();

        toolbar.setNavigationIcon(R.drawable.item_back_arraw);
        initCollapsingToolbar();
        setTitle("");

        // Both fragments are created before initDetailViews builds the pager adapter that returns
        // them.
        buyerShowFragment = new ItemDetailFragment();
        descriptionFragment = ItemDescriptionFragment.newInstance();

        if (getIntent().hasExtra("id")) {
            id = this.getIntent().getIntExtra("id", 0);
            // Only the numeric-id launch switches the buyer-show fragment into comment mode with
            // that id.
            buyerShowFragment.setCommentMode(id);
        } else if (getIntent().hasExtra("itemId")) {
            this.itemId = getIntent().getStringExtra("itemId");
        }

        initDetailViews();

        buyButton = findViewById(R.id.to_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item == null || item.itemid == null) return;
                // The buy menu opens only when the item has an itemid and a URL; onsell == 1 is
                // passed as a flag.
                if (item.getItemUrl() == null) return;

                BuyMenuDialogFragment fragment = BuyMenuDialogFragment.newInstance(item.id, item.itemid, item.getItemUrl(), item.onsell == 1);
                fragment.show(getSupportFragmentManager(), "buyMenu");
                fragment.setListener(new BuyMenuDialogFragment.BuyMenuListener() {
                    @Override
                    public void onExchange() {
                        openExchange();
                    }

                    @Override
                    public void onCollected(int collected) {
                        // A collect change made in the buy menu goes through updateCollectState,
                        // so collectState and the icon stay in line with the dialog.
                        if (buyerShowFragment != null)
                            updateCollectState(collected);
                    }
                });
            }
        });

        expressionIcon = findViewById(R.id.toolbar_action_expression_icon);
        submitCommentButton = findViewById(R.id.to_submit_comment);

        View.OnClickListener buyerShowCommentListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 商品详情未加载时无法评论
                if (item == null) return;

                // The editor is created once and reused, so its arguments, including bought, come
                // from the state at the first tap.
                if (commentEditor == null) {
                    commentEditor = ReplyEditorFragment.newInstance(item.itemid, bought, 0, getString(R.string.title_submit_item_comment));
                }
                // If the editor is already showing, it expands the sheet instead of showing it a
                // second time.
                if (commentEditor.isAdded()) {
                    commentEditor.expandSheet();

                    return;
                }

                commentEditor.setCancelable(true);
                commentEditor.show(getSupportFragmentManager(), "commentEditor");
                commentEditor.setListener(new ReplyEditorFragment.ReplySentListener() {
                    @Override
                    public void onReplySent() {
                        // After a comment is sent, the buyer-show list is reset so it reloads with
                        // the new entry.
                        buyerShowFragment.resetList();
                    }
                });
            }
        };

        expressionIcon.setOnClickListener(buyerShowCommentListener);
        submitCommentButton.setOnClickListener(buyerShowCommentListener);
        // Both the icon and the button share one listener; the button stays unclickable until
        // loadDetail succeeds.
        submitCommentButton.setClickable(false);

        loadDetail();
    }

    /**
     * Also resets collectState from the server's collect value. The icon is set to filled only
     * when collect > 0 and the menu item already exists; onResume and updateCollectState apply it
     * later.
     */
    public void bindItem(final ItemModel item, int rebateCoin, int collect) {
        this.item = item;

        descriptionFragment.setUrl(item.itemid);

        if (item.maincommentnum > 0) {
            // Example: with maincommentnum 12 the tab title gets 12 inserted through the
            // buyer_show_with_num format. The tab is also updated directly, because its text was
            // read from the adapter when the tabs were set up.
            pagerAdapter.buyerShowTitle = String.format(getString(R.string.buyer_show_with_num), item.maincommentnum);
            tabLayout.getTabAt(1).setText(pagerAdapter.buyerShowTitle);
        }

        this.collectState = collect;

        // Html.fromHtml(...).toString() removes markup from the title and keeps only the plain
        // text.
        titleText.setText("" + Html.fromHtml(item.title).toString());
        this.zkPriceText.setText(String.format(getString(R.string.price_start_format), FormatUtils.formatNumber(item.zkfinalprice)));
        this.originalPriceText.setText(String.format(getString(R.string.price_start_format), FormatUtils.formatNumber(item.reserveprice)));
        // The rebate amount is shown only for items on sale (onsell == 1); otherwise the no_sell
        // text is shown.
        this.rebateCoinText.setText(item.onsell == 1 ? String.valueOf(rebateCoin) : getString(R.string.no_sell));

        if (collect > 0) {
            if (collectMenuItem != null)
                collectMenuItem.setIcon(R.drawable.ic_favorite_r);
        }

        if (item.onsell != 1) {
            exchangeButton.setClickable(false);
            // INVISIBLE hides the exchange button but keeps its space in the layout.
            exchangeButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_item_detail, null);
    }

    @Override
    void onUserDataLoaded() {
    }

    public void updateCollectState(int collect) {
        this.collectState = collect;
        if (collectMenuItem != null)
            collectMenuItem.setIcon(this.collectState > 0 ? R.drawable.ic_favorite_r : R.drawable.ic_favorite_w);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_menu_visible, menu);
        getMenuInflater().inflate(R.menu.collect_toggle, menu);

        // Kept so that later collect updates can change the icon; before this runs the field is
        // null and icon updates are skipped.
        collectMenuItem = menu.findItem(R.id.collect);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                if (this.item != null)
                    shareText(ShareUrls.itemUrl(this.item.id, Html.fromHtml(this.item.title).toString()));
                break;
            case R.id.collect:
                // The menu toggles collect only for a logged-in user, so toggleCollect's login
                // redirect is not reached from this path.
                if (BasicApplication.user.id > 0) {
                    toggleCollect();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applies the icon from collectState again each time the activity resumes; nothing happens
        // while the menu item is still null.
        updateCollectState(collectState);
    }

    public void openExchange() {
        if (item == null || item.itemid == null) return;

        RequestItemExchangeActivity.start(this, BaseActivity.gson.toJson(item));
    }

    private class BannerImageLoader extends ImageLoader {
        public void loadImage(Context context, Object path, ImageView imageView) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                imageView.setForeground(getSelectableBackground());
            }
            imageView.setClickable(true);
            imageView.setFocusable(true);

            // The path is cast to String, so the banner's image list is expected to hold URL
            // strings.
            final String imageUrl = (String) path;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // indexOf returns the first matching position, so with duplicate URLs the
                    // gallery opens at the first copy; a URL missing from allPictures gives -1.
                    ImageGalleryActivity.launch(ItemDetailActivity.this, allPictures, allPictures.indexOf(imageUrl));
                }
            });

            int screenWidth = BasicApplication.displayMetrics.widthPixels;

            if (!TextUtils.isEmpty(imageUrl)) {
                // Loads with a screen-width size suffix added by TaobaoUtils, crops to fill the
                // square banner, and cross-fades in. An empty URL loads nothing, but the click
                // handler is still attached.
                getGlideRequests().load(TaobaoUtils.appendImageSizeSuffix(imageUrl, screenWidth)).centerCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(imageView);
            }
        }

        @Override
        public void displayImage(Context context, Object path, View imageView) {
            loadImage(context, path, (ImageView) imageView);
        }
    }

    /**
     * Fixed two pages: position 0 is the description and position 1 is buyer show. getItem returns
     * the activity's existing fragment instances instead of creating new ones.
     */
    private class DetailPagerAdapter extends FragmentPagerAdapter {
        /**
         * Public and mutable so bindItem can replace the default title with one that includes the
         * comment count.
         */
        public String buyerShowTitle;

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);

            buyerShowTitle = getString(R.string.buyer_show);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return descriptionFragment;
                case 1: return buyerShowFragment;
            }

            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.title_item_description);
                case 1:
                    return buyerShowTitle;
            }

            return super.getPageTitle(position);
        }
    }
}
