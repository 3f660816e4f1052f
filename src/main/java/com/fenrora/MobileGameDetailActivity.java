/*
 * Shows the details of one mobile game, looked up by the "id" intent extra. initViews binds the
 * views and then calls loadDetail, which sends the id to the game-detail endpoint. On a successful
 * reply the JSON is parsed and showGame fills the header images, title, labels, introduction,
 * screenshot strip, HTML body, download button and discussion link. showGame also stores the game
 * in gameModel, and the share menu action reads it from there, so sharing does nothing until a
 * load has succeeded. Most failed loads close the activity; a parsed reply that is not a success
 * only shows a toast.
 */
package com.fenrora;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.MobileGameDetailModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.DataModel.MobileGameModel;
import com.fenrora.View.LabelTextView;
import com.fenrora.b.HtmlTextUtils;
import com.fenrora.b.ShareUrls;

import java.util.ArrayList;

public class MobileGameDetailActivity extends BaseActivity {
    private ImageView topImage;
    private ImageView iconImage;
    private TextView titleView;
    private LinearLayout labelContainer;
    private TextView introduceView;
    private RecyclerView screenShotsView;
    private AppCompatTextView contentView;
    private AppCompatTextView downloadButton;
    private RelativeLayout toDiscussLayout;

    /**
     * Null until showGame runs; onOptionsItemSelected checks for null before sharing.
     */
    private MobileGameModel gameModel;

    /**
     * All views are looked up before loadDetail is called, because the response callback hands its
     * data to showGame, which writes into these fields.
     */
    @Override
    void initViews() {
        setupStatusBar();
        initCollapsingToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_game_detail);
        topImage = (ImageView) findViewById(R.id.top_image);
        iconImage = (ImageView) findViewById(R.id.icon_image);
        titleView = (TextView) findViewById(R.id.title);
        // Bold is faked through the text paint rather than by changing the typeface.
        titleView.getPaint().setFakeBoldText(true);
        labelContainer = (LinearLayout) findViewById(R.id.label_container);
        introduceView = (TextView) findViewById(R.id.introduce);
        screenShotsView = (RecyclerView) findViewById(R.id.screen_shots);
        contentView = (AppCompatTextView) findViewById(R.id.content);
        downloadButton = (AppCompatTextView) findViewById(R.id.download);
        toDiscussLayout = (RelativeLayout) findViewById(R.id.to_discuss);

        loadDetail();
    }

    /**
     * Each section is filled only when its data is present; otherwise the view keeps whatever the
     * layout gave it, except the screenshots and discussion views, which are hidden.
     */
    private void showGame(MobileGameModel game) {
        gameModel = game;

        if (!TextUtils.isEmpty(game.topimage)) {
            getGlideRequests().load(game.topimage).centerCrop().into(topImage);
        }
        if (!TextUtils.isEmpty(game.icon)) {
            getGlideRequests().load(game.icon).circleCrop().into(iconImage);
        }
        if (!TextUtils.isEmpty(game.title)) {
            // The view gets the title with its HTML markup removed, while setTitle receives the
            // raw string.
            titleView.setText(Html.fromHtml(game.title).toString());
            setTitle(game.title);
        }
        // Existing children are removed first so the labels are not duplicated. The container is
        // made visible only once at least one label view was added.
        if (game.getLabel().size() > 0) {
            labelContainer.removeAllViews();
            for (String label : game.getLabel()) {
                LabelTextView textView = new LabelTextView(this);
                // TextView.setHeight takes pixels, so this is 12 px, while the right margin is
                // converted from 2 dp.
                textView.setHeight(12);
                textView.setTextColor(getResources().getColor(R.color.white));
                ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.rightMargin = dpToPx(2.0F);
                textView.setLayoutParams(layoutParams);
                textView.setText(label);
                textView.setBackground(getResources().getDrawable(R.drawable.label_game));
                labelContainer.addView(textView);
            }
            if (labelContainer.getChildCount() > 0) {
                labelContainer.setVisibility(View.VISIBLE);
            }
        }
        if (!TextUtils.isEmpty(game.introduce)) {
            introduceView.setText(Html.fromHtml(game.introduce).toString());
        }
        // A one-span horizontal staggered grid lays the screenshots out as a single scrolling row;
        // an empty list hides the strip instead.
        if (game.getScreenShots().size() > 0) {
            ScreenShotAdapter screenShotAdapter = new ScreenShotAdapter();
            screenShotAdapter.setImages(game.getScreenShots());
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
            screenShotsView.setLayoutManager(layoutManager);
            screenShotsView.setAdapter(screenShotAdapter);
        } else {
            screenShotsView.setVisibility(View.GONE);
        }
        // The body HTML is rendered into contentView with a 20 dp value converted to pixels;
        // tapping an embedded image opens the gallery over all of the body's images at that
        // image's position.
        HtmlTextUtils.setHtmlWithClicks(contentView, game.content, dpToPx(20.0F), new HtmlTextUtils.OnImageClickListener() {
            @Override
            public void onImageClicked(String imageUrl, ArrayList<String> images, int position) {
                ImageGalleryActivity.launch(MobileGameDetailActivity.this, images, position);
            }
        });
        // With no Android URL, the button's label and its tap toast both show the same message;
        // otherwise the label is formatted with game.size and a tap opens the URL.
        if (TextUtils.isEmpty(game.androidurl)) {
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLongToast(getString(R.string.game_no_android_platform));
                }
            });
            downloadButton.setText(getString(R.string.game_no_android_platform));
        } else {
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(game.androidurl);
                }
            });
            downloadButton.setText(String.format(getString(R.string.download_now), game.size));
        }
        // A groupid of 0 hides the discussion entry; any other value opens that group, titled with
        // the plain-text game title.
        if (game.groupid == 0) {
            toDiscussLayout.setVisibility(View.GONE);
        } else {
            toDiscussLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OtakuGroupViewGroupActivity.start(MobileGameDetailActivity.this, game.groupid, Html.fromHtml(game.title).toString());
                }
            });
        }
    }

    /**
     * A missing "id" extra sends 0 as the id.
     */
    private void loadDetail() {
        RequestNormalModel requestModel = new RequestNormalModel();
        requestModel.id = getIntent().getIntExtra("id", 0);
        APIRequestPoolManager.execute(APIPath.GAME_GET_DETAIL, new ZdsStringCallback<RequestNormalModel>(requestModel) {
            @Override
            public void onSuccess(Response<String> response) {
                // When handleResponse rejects the body, the activity closes before any parsing is
                // tried.
                if (!handleResponse(response.body())) {
                    finish();
                    return;
                }
                MobileGameDetailModel model = BaseActivity.gson.fromJson(response.body(), MobileGameDetailModel.class);
                if (model != null) {
                    // On success only data.detail is shown; a non-success result shows a toast and
                    // leaves the screen open.
                    if (model.isSuccess()) {
                        MobileGameDetailModel.MobileGame data = model.getData();
                        showGame(data.detail);
                    } else {
                        showLongToast(getString(R.string.api_request_failed));
                    }
                } else {
                    // A body that parses to null shows a toast and closes the activity.
                    showLongToast(getString(R.string.api_null_data));
                    finish();
                }
            }

            @Override
            public void onError(Response<String> response) {
                showLongToast(getString(R.string.api_request_failed));
                // A transport error shows a toast, requests garbage collection and closes the
                // activity.
                System.gc();
                finish();
            }
        });
    }

    /**
     * Nothing on this screen reacts to user data arriving.
     */
    @Override
    void onUserDataLoaded() {

    }

    /**
     * The layout is inflated with no parent, and the cast requires that its root is a
     * CoordinatorLayout.
     */
    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_mobile_game_detail, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_menu_visible, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sharing builds a link from the game id and the plain-text title, and only once a game
        // has been loaded.
        if (item.getItemId() == R.id.share) {
            if (gameModel != null) {
                shareText(ShareUrls.gameUrl(gameModel.id, Html.fromHtml(gameModel.title).toString()));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Supplies one item per screenshot URL; setImages replaces the list reference and redraws
     * every item.
     */
    private class ScreenShotAdapter extends RecyclerView.Adapter {
        private ArrayList<String> images = new ArrayList<>();

        public ScreenShotViewHolder createHolder(ViewGroup parent, int viewType) {
            return new ScreenShotViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_game_screen_shots, parent, false));
        }

        /**
         * The position argument is not used; each holder gets the whole list and finds its own
         * entry through getAdapterPosition.
         */
        public void bindHolder(ScreenShotViewHolder holder, int position) {
            holder.bindImages(images);
        }

        public void setImages(ArrayList<String> images) {
            this.images = images;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ScreenShotViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    private class ScreenShotViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public ScreenShotViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
        }

        public void bindImages(final ArrayList<String> images) {
            // The adapter position is read when binding to pick the image, and read again at tap
            // time to pick the gallery start. For example, tapping the third screenshot opens the
            // gallery over all screenshots at index 2.
            getGlideRequests().load(images.get(getAdapterPosition())).centerCrop().into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageGalleryActivity.launch(MobileGameDetailActivity.this, images, getAdapterPosition());
                }
            });
        }
    }
}
