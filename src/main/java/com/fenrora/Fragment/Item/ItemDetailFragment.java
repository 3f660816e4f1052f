/*
 * Shows the comment section for one item. The main part is a list of comments fetched from the
 * server one page at a time, with a header panel of hot comments and a footer that shows loading
 * state. setItem stores the item, asks for hot comments when the item reports any, and resets the
 * list. loadComments then fetches pages using the id of the last loaded comment as the cursor, and
 * the scroll listener asks for the next page near the end of the list. List rows are bound by
 * CommentViewHolder from the adapter's shared comment, user and like collections. Hot comments are
 * built as standalone views by createCommentView. Replies, rewards and likes call refreshComment
 * to fetch a single comment again and swap it into the list, while the loading and hasMore flags
 * gate the page requests.
 */
package com.fenrora.Fragment.Item;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.ItemCommentListModel;
import com.fenrora.API.ItemHotCommentModel;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestItem;
import com.fenrora.API.RequestItemCommentModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BaseActivity;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.ItemCommentModel;
import com.fenrora.DataModel.ItemModel;
import com.fenrora.DataModel.UserModel;
import com.fenrora.DataModel.UserTitle;
import com.fenrora.DebugLog;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.Fragment.dialog.CopyContentDialog;
import com.fenrora.Fragment.dialog.RewardDialogFragment;
import com.fenrora.Fragment.dialog.SingleSelectDialogFragment;
import com.fenrora.ImageGalleryActivity;
import com.fenrora.ItemCommentDetailActivity;
import com.fenrora.R;
import com.fenrora.RewardLogActivity;
import com.fenrora.UserHomeActivity;
import com.fenrora.View.LabelTextView;
import com.fenrora.View.ScrollLoadingView;
import com.fenrora.b.FormatUtils;
import com.fenrora.b.HtmlTextUtils;
import com.fenrora.b.ShareUrls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * setRetainInstance in onCreate keeps this instance alive across configuration changes, so the
 * item, paging cursor and flags below survive while onCreateView builds fresh views each time.
 */
public class ItemDetailFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private CommentAdapter commentAdapter;
    /**
     * Wraps commentAdapter and holds the hot-comment header and the loading footer. This adapter,
     * not commentAdapter, is the one set on the RecyclerView.
     */
    private com.b.a.a.HeaderViewAdapter headerAdapter;
    /**
     * Inflated in onCreateView but attached to headerLayout only when loadHotComments first
     * receives a non-empty hot list. Until then the header row is an empty RelativeLayout with a
     * 1dp top padding.
     */
    private ConstraintLayout hotCommentPanel;
    private LinearLayout hotCommentContainer;
    private RelativeLayout headerLayout;
    /**
     * Footer row whose state follows the page requests: showLoading when a page starts, then
     * showLoadMoreHint, showNoMore or showLoadFailed depending on the reply.
     */
    private ScrollLoadingView loadingView;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * Null until setItem runs. loadComments waits for it, but loadHotComments and refreshComment
     * read itemModel.itemid directly, so they must only be called after setItem.
     */
    private ItemModel itemModel;
    /**
     * Filter flags that loadComments copies into every page request.
     */
    private int onlyImage = 0;
    private int onlyBought = 0;
    /**
     * Paging cursor: 0 for the first page, then the id of the last comment in the most recent
     * non-empty page.
     */
    private int lastIndex = 0;
    /**
     * Set from the start of a page request until its onFinish. loadComments and resetList both
     * return early while it is set, so only one page request runs at a time.
     */
    private boolean loading = false;
    /**
     * Cleared when the list endpoint answers with code 1. The scroll listener then stops asking
     * for pages until resetList sets it back to true.
     */
    private boolean hasMore = true;
    private int mode;
    /**
     * The editor last opened from a comment's reply button. It is detached before a new one is
     * shown, so repeated opens do not leave several of these editors attached.
     */
    private ReplyEditorFragment activeReplyEditor;

    
    // 帖子评论
    class CommentViewHolder extends RecyclerView.ViewHolder {

        private AppCompatImageView avatar;
        private AppCompatImageView expand;
        private TextView username;
        private TextView time;
        private LinearLayout labelContainer;
        /**
         * One LayoutParams instance with a 4dp left margin, shared by the three fixed labels and
         * by every title label this holder creates.
         */
        private ViewGroup.MarginLayoutParams labelParams;
        private LabelTextView floorLabel;
        private LabelTextView levelLabel;
        private LabelTextView tradeLabel;
        private LabelTextView rewardLabel;
        private AppCompatTextView content;
        private AppCompatTextView reply;
        private AppCompatTextView tipOffs;
        private AppCompatTextView rewardButton;
        private ConstraintLayout likeButton;
        private ImageView likeImage;
        private AppCompatTextView likeText;
        private LinearLayout imageLayout;
        private LinearLayout childReplyLayout;
        /**
         * Base tile size for comment images. It is also the decode size passed to the image
         * loader, and a tenth of it is the gap after each tile.
         */
        private int imageBaseSize = dpToPx(100);
        /**
         * Placeholder only: the constructor replaces it with the number of base tiles that fit in
         * contentWidth.
         */
        private int imagesPerRow = 1;
        /**
         * Placeholder only: the constructor replaces it with the screen width less 30dp and the
         * avatar size. That width is also used to lay out the HTML content.
         */
        private int contentWidth = 200;
        private int avatarSize = 0;

        /**
         * Looks up the card's views once and builds the floor, level and trade labels in code.
         * bind clears the label container on every bind and re-adds these three objects, so they
         * must exist apart from the layout.
         */
        public CommentViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            expand = view.findViewById(R.id.expand);
            username = view.findViewById(R.id.username);
            time = view.findViewById(R.id.time);
            labelContainer = view.findViewById(R.id.label_layout);
            labelParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.leftMargin = dpToPx(4);
            floorLabel = new LabelTextView(ItemDetailFragment.this.getContext());
            floorLabel.setLayoutParams(labelParams);
            floorLabel.setBackground(ItemDetailFragment.this.getResources().getDrawable(R.drawable.label_primary));
            floorLabel.setHeight(12);
            floorLabel.setTextColor(Color.WHITE);
            levelLabel = new LabelTextView(ItemDetailFragment.this.getContext());
            levelLabel.setLayoutParams(labelParams);
            levelLabel.setBackground(ItemDetailFragment.this.getResources().getDrawable(R.drawable.label_level));
            levelLabel.setHeight(12);
            levelLabel.setTextColor(Color.WHITE);
            tradeLabel = new LabelTextView(ItemDetailFragment.this.getContext());
            tradeLabel.setLayoutParams(labelParams);
            tradeLabel.setBackground(ItemDetailFragment.this.getResources().getDrawable(R.drawable.label_primary));
            tradeLabel.setHeight(12);
            tradeLabel.setTextColor(Color.WHITE);
            rewardLabel = view.findViewById(R.id.reward_label);
            rewardLabel.setHeight(12);
            content = view.findViewById(R.id.content);
            // A long press opens a copy dialog with the comment's displayed plain text, not its
            // HTML source.
            content.setLongClickable(true);
            content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    CopyContentDialog dialog = CopyContentDialog.newInstance(((TextView)v).getText().toString());
                    dialog.show(ItemDetailFragment.this.getChildFragmentManager(), "copyDialog");
                    return true;
                }
            });
            reply = view.findViewById(R.id.reply);
            tipOffs = view.findViewById(R.id.tip_offs);
            // The tip-off button is hidden for every comment, and reporting is offered through the
            // overflow menu. bind still sets a listener on this button.
            tipOffs.setVisibility(View.GONE);
            rewardButton = view.findViewById(R.id.reward);
            likeButton = view.findViewById(R.id.like_btn);
            likeImage = view.findViewById(R.id.like_btn_image);
            likeText = view.findViewById(R.id.like_btn_text);
            avatarSize = ItemDetailFragment.this.getResources().getDimensionPixelSize(R.dimen.comment_user_avatar_size);
            imageLayout = view.findViewById(R.id.image_layout);
            childReplyLayout = view.findViewById(R.id.child_reply_layout);
            // Example: on a 1080px wide screen where dpToPx(30) gives 90 and the avatar dimension
            // is 120px, contentWidth is 1080 - (90 + 120) = 870.
            contentWidth = BasicApplication.displayMetrics.widthPixels - (dpToPx(30) + ItemDetailFragment.this.getResources().getDimensionPixelSize(R.dimen.comment_user_avatar_size));
            // Each tile takes its size plus a tenth of it as margin. Continuing the example with
            // dpToPx(100) at 300px, a slot is 300 + 30 = 330, so 870 / 330 gives 2 images per row
            // by integer division.
            imagesPerRow = contentWidth / (imageBaseSize + imageBaseSize/10);
        }

        /**
         * Fills every part of the reused card for one comment, so each branch sets or clears state
         * left by the previous comment. users maps uid to profile and likes holds ids of comments
         * the viewer has liked. Both are the adapter's shared collections, and the like callback
         * below writes into likes and item.likenum directly.
         */
        public void bind(final ItemCommentModel item, final SparseArray<UserModel> users, final ArrayList<Integer> likes) {

            // 查看是否有用户数据
            boolean hasUser = item.uid != 0 && users.get(item.uid, null) != null;

            // A comment counts as coming from a known user only with a non-zero uid that has an
            // entry in users. Otherwise this default UserModel stays in place, so the avatar URL
            // and the level label below come from that default.
            UserModel shownUser = new UserModel();

            // 移除标签
            labelContainer.removeAllViews();
            // After clearing, the fixed labels go back in the order floor, level, trade, and any
            // title labels follow them. Title labels from the previous bind are dropped by the
            // clear.
            labelContainer.addView(floorLabel);
            labelContainer.addView(levelLabel);
            labelContainer.addView(tradeLabel);

            if (hasUser) {
                // 绑定用户数据
                final UserModel userModel = users.get(item.uid);
                shownUser = userModel;
                // Html.fromHtml(...).toString() keeps only the text of the display name and drops
                // any markup it holds.
                username.setText(Html.fromHtml(userModel.displayName).toString());
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserHomeActivity.start(ItemDetailFragment.this.getContext(), userModel.id);
                    }
                };
                avatar.setOnClickListener(onClickListener);
                username.setOnClickListener(onClickListener);

                // 绑定等级标签
                for(UserTitle t : BasicApplication.runtimeData.getUserTitle(userModel.special)) {
                    // Builds one new label per title that runtimeData returns for the user's
                    // special value. Its background is tinted with Color.parseColor(t.color),
                    // which throws IllegalArgumentException for a colour string it cannot parse.
                    LabelTextView label = new LabelTextView(ItemDetailFragment.this.getContext());
                    label.setLayoutParams(labelParams);
                    GradientDrawable labelBack = (GradientDrawable) ItemDetailFragment.this.getResources().getDrawable(R.drawable.label_normal);
                    labelBack.setColor(Color.parseColor(t.color));
                    label.setBackground(labelBack);
                    label.setHeight(12);
                    label.setTextColor(Color.WHITE);
                    label.setText(t.title);
                    labelContainer.addView(label);
                }

            } else {
                // 匿名用户
                username.setText(ItemDetailFragment.this.getString(R.string.anonymous));
                // The listeners are cleared because this holder may still carry a known user's
                // profile listener from an earlier bind.
                avatar.setOnClickListener(null);
                username.setOnClickListener(null);
            }
            // The chosen user is fixed here for the avatar and level bindings below. The content
            // after it is laid out against contentWidth, and tapping an image inside it opens the
            // gallery at the list and position the HTML helper reports.
            final UserModel userModel = shownUser;

            // 绑定内容
            HtmlTextUtils.setHtmlWithClicks(content, item.content, contentWidth, new HtmlTextUtils.OnImageClickListener() {
                    @Override
                    public void onImageClicked(String url, ArrayList<String> list, int position) {
                        ImageGalleryActivity.launch(ItemDetailFragment.this.getContext(), list, position);
                    }
                });

            // 绑定头像
            getImageManager()
                    .load(BasicApplication.serverUrl + "API/" + userModel.avatarUrl)
                    .override(avatarSize)
                    .circleCrop()
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                    .into(avatar);

            // 绑定时间
            time.setText(item.createtime);

            // 绑定菜单
            expand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deal with click
                    ArrayList<SingleSelectDialogFragment.SelectItem> items = new ArrayList<>();
                    // The overflow menu offers share with value 1 and report with value 2. The
                    // switch in the dialog callback maps those values back to their actions.
                    items.add(SingleSelectDialogFragment.createItem(ItemDetailFragment.this.getString(R.string.share), 1));
                    items.add(SingleSelectDialogFragment.createItem(ItemDetailFragment.this.getString(R.string.tip_offs), 2));

                    SingleSelectDialogFragment dialog = SingleSelectDialogFragment.newInstance();
                    dialog.setItems(items);
                    dialog.setItemClickListener(new SingleSelectDialogFragment.OnItemClickListener() {
                        @Override
                        public void onItemClick(SingleSelectDialogFragment.SelectItem selected) {
                            switch ((int)selected.value) {
                                // 分享
                                case 1:
                                    shareText(ShareUrls.replyUrl(item.id, ItemDetailFragment.this.getString(R.string.title_item_comment_child)));
                                    break;

                                // 举报
                                case 2:
                                    // Reporting from the menu makes the same showTipOffDialog
                                    // call, with the comment id, as the hidden tip-off button.
                                    showTipOffDialog(1, item.id);
                                    break;
                            }
                        }
                    });
                    dialog.show(ItemDetailFragment.this.getFragmentManager(), "commentMenu");
                }
            });

            // 绑定楼层
            floorLabel.setText(String.format(ItemDetailFragment.this.getString(R.string.label_floor), item.floor));

            // 绑定交易状态
            if (item.trade.equals("1")) {
                // Only a trade value equal to "1" counts as bought and gets a green label. Any
                // other string, including an empty one, gets the grey not-purchased label.
                tradeLabel.setText(ItemDetailFragment.this.getString(R.string.bought));
                tradeLabel.setBackground(ItemDetailFragment.this.getResources().getDrawable(R.drawable.label_green));
            } else {
                tradeLabel.setText(ItemDetailFragment.this.getString(R.string.not_purchased));
                tradeLabel.setBackground(ItemDetailFragment.this.getResources().getDrawable(R.drawable.label_dark_gray));
            }

            // 绑定等级
            levelLabel.setText(String.format(ItemDetailFragment.this.getString(R.string.label_level), userModel.level));

            // 绑定图片
            final ArrayList<String> images = item.getImages();
            // Tiles from the previous bind are removed before the new rows are built.
            imageLayout.removeAllViews();

            if (images.size() > 0) {
                final ArrayList<String> imageUrls = new ArrayList<String>();
                for (String image : images) {
                    // Blank entries are skipped, so imageUrls can be shorter than images. The tile
                    // size below is chosen from the unfiltered count, while the row count uses the
                    // filtered one.
                    if (TextUtils.isEmpty(image)) {
                        continue;
                    }
                    imageUrls.add(buildImageUrl(image));
                }

                // Tile size by image count: one image is shown at 200dp, two at 130dp, four at
                // 120dp, and any other count at the 100dp base. The loader still decodes at the
                // base size through override.
                int imageSize = imageBaseSize;

                if (images.size() == 1) {
                    imageSize = dpToPx(200);
                } else if (images.size() == 2) {
                    imageSize = dpToPx(130);
                } else if (images.size() == 4) {
                    imageSize = dpToPx(120);
                }

                // 图片的行数
                int rows = (int) Math.ceil((double) imageUrls.size() / imagesPerRow);

                // rows is the ceiling of the image count divided by imagesPerRow. Example: 5
                // images at 2 per row give ceil(2.5) = 3 rows holding 2, 2 and 1 tiles.
                for (int i = 0; i < rows; i++) {
                    LinearLayout layout = new LinearLayout(ItemDetailFragment.this.getContext());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    layout.setLayoutParams(layoutParams);
                    layout.setOrientation(LinearLayout.HORIZONTAL);

                    // 生成布局
                    for (int column = 0; column < imagesPerRow; column++) {
                        // Row-major index: with 2 per row, row 1 column 0 is image 2.
                        int index = i * imagesPerRow + column;

                        if (index < imageUrls.size()) {
                            // 添加图片
                            AppCompatImageView imageView = new AppCompatImageView(ItemDetailFragment.this.getContext());
                            // Each tile is a square of imageSize. Its right and bottom margins are
                            // a tenth of the base size, whatever imageSize is.
                            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(imageSize, imageSize);
                            params.rightMargin = imageBaseSize/10;
                            params.bottomMargin = imageBaseSize/10;
                            imageView.setLayoutParams(params);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setClickable(true);
                            imageView.setFocusable(true);
                            // View.setForeground exists only from API 23, so older devices show
                            // the tiles without the pressed overlay.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                imageView.setForeground(getSelectableBackground());
                            }

                            // 判断URL是否存在
                            if (!TextUtils.isEmpty(imageUrls.get(index))) {
                                // Loading is skipped when the built URL is empty. The tile is
                                // still added and stays clickable.
                                getImageManager()
                                        .load(imageUrls.get(index))
                                        .centerCrop()
                                        .override(imageBaseSize)
                                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                                        .into(imageView);
                            }

                            // The index is copied into a final local so the click listener opens
                            // the gallery on the full imageUrls list at this tile.
                            final int finalIndex = index;
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ImageGalleryActivity.launch(ItemDetailFragment.this.getContext(), imageUrls, finalIndex);
                                }
                            });
                            layout.addView(imageView);
                        } else {
                            // Reached only in the last row once the images run out, which ends
                            // that row early.
                            break;
                        }
                    }
                    imageLayout.addView(layout);
                    imageLayout.setVisibility(View.VISIBLE);
                }
            } else {
                imageLayout.setVisibility(View.GONE);
            }

            // 绑定奖励
            if (item.reward > 0) {
                // A positive reward total shows the label, and tapping it opens the reward log for
                // this comment. Zero or less hides the label.
                rewardLabel.setVisibility(View.VISIBLE);
                rewardLabel.setText(String.format(ItemDetailFragment.this.getString(R.string.reward_total_description), item.reward));
                rewardLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RewardLogActivity.start(ItemDetailFragment.this.getContext(), item.id, 1);
                    }
                });
            } else {
                rewardLabel.setVisibility(View.GONE);
            }

            // 绑定子回复
            if (item.childReply != null && item.childReply.size() > 0) {
                // The container is emptied and refilled on each bind. With no child replies it is
                // only hidden.
                childReplyLayout.setVisibility(View.VISIBLE);
                childReplyLayout.removeAllViews();
                // Only the first three child replies are rendered, even if the model carries more.
                for (int i = 0; i < (item.childReply.size() > 3 ? 3 : item.childReply.size()); i++) {
                    // 回复
                    final ItemCommentModel child = item.childReply.get(i);
                    // The reply's author comes from users. A fresh default UserModel is used when
                    // the uid is 0 or has no entry. Any profile whose id is 0 is given the
                    // anonymous name, and a known user's shared profile object is used as it is.
                    final UserModel childUser = child.uid != 0 ? users.get(child.uid, new UserModel()) : new UserModel();
                    if (childUser.id == 0) childUser.displayName = ItemDetailFragment.this.getString(R.string.anonymous);
                    AppCompatTextView text = new AppCompatTextView(ItemDetailFragment.this.getContext());
                    text.setClickable(true);
                    text.setFocusable(true);
                    text.setBackgroundDrawable(getSelectableBackground());
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a child reply opens a reply editor aimed at that child's id,
                            // with the title and prompt filled with the child author's name. A
                            // sent reply refetches the parent comment through refreshComment.
                            ReplyEditorFragment replyEditor = ReplyEditorFragment.newInstance(itemModel.itemid,
                                    false,
                                    child.id,
                                    String.format(ItemDetailFragment.this.getString(R.string.reply_user), childUser.displayName),
                                    String.format(ItemDetailFragment.this.getString(R.string.reply_user_content), childUser.displayName));
                            replyEditor.setListener(new ReplyEditorFragment.ReplySentListener() {
                                @Override
                                public void onReplySent() {
                                    refreshComment(item.id);
                                }
                            });
                            replyEditor.show(ItemDetailFragment.this.getChildFragmentManager(), "replyChildEditor");
                        }
                    });
                    // The child's line is rendered from the HTML built by buildChildReplyHtml. Its
                    // images are scaled against a fixed 100dp width, not contentWidth.
                    HtmlTextUtils.setHtmlWithClicks(text, buildChildReplyHtml(childUser.displayName, childUser.id, child.content, child.createtime, child.id), dpToPx(100), new HtmlTextUtils.OnImageClickListener() {
                        @Override
                        public void onImageClicked(String url, ArrayList<String> list, int position) {
                            ImageGalleryActivity.launch(ItemDetailFragment.this.getContext(), list, position);
                        }
                    });
                    text.setLongClickable(true);
                    text.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            CopyContentDialog dialog = CopyContentDialog.newInstance(((TextView)v).getText().toString());
                            dialog.show(ItemDetailFragment.this.getChildFragmentManager(), "copyDialog");
                            return true;
                        }
                    });
                    childReplyLayout.addView(text);
                }

                // The button offers replynum minus the three lines shown above it. Example:
                // replynum 7 gives a button for 4 more, which opens the full comment detail
                // screen.
                if(item.replynum > 3) {
                    AppCompatTextView textView = createViewMoreButton(item.replynum - 3);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ItemCommentDetailActivity.launch(ItemDetailFragment.this.getContext(), itemModel.itemid, item.id);
                        }
                    });
                    childReplyLayout.addView(textView);
                }
            } else {
                childReplyLayout.setVisibility(View.GONE);
            }

            // 绑定回复按钮
            reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A previously opened reply editor is detached before the new one is created,
                    // so repeated taps do not stack editors.
                    if (activeReplyEditor != null) {
                        ItemDetailFragment.this.getFragmentManager().beginTransaction().detach(activeReplyEditor).commit();
                    }
                    // The editor title uses the name currently shown in username. For unknown
                    // users that is the anonymous string.
                    activeReplyEditor = ReplyEditorFragment.newInstance(itemModel.itemid,
                            false,
                            item.id,
                            String.format(ItemDetailFragment.this.getString(R.string.reply_comment_with_user), username.getText()));
                    activeReplyEditor.setCancelable(true);
                    activeReplyEditor.setListener(new ReplyEditorFragment.ReplySentListener() {
                        @Override
                        public void onReplySent() {
                            refreshComment(item.id);
                        }
                    });
                    // This editor is shown through the fragment's own FragmentManager, the same
                    // manager the detach above uses. The child-reply editor is shown through the
                    // child FragmentManager instead.
                    activeReplyEditor.show(ItemDetailFragment.this.getFragmentManager(), "replyChildEditor");
                }
            });

            // 绑定举报按钮
            tipOffs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTipOffDialog(1, item.id);
                }
            });

            // 绑定打赏按钮
            rewardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 未登录的状态将会跳转到登录界面
                    if (!isLoggedIn()) {
                        goToLogin();
                        return;
                    }

                    // The reward dialog gets the comment id, the comment author's uid, the
                    // displayed name and BasicApplication.user.zb. The final 1 is the same value
                    // this class passes to RewardLogActivity.start for comments.
                    RewardDialogFragment dialog = RewardDialogFragment.newInstance(
                            item.id,
                            item.uid,
                            username.getText().toString(),
                            BasicApplication.user.zb,
                            1
                    );
                    dialog.setListener(new RewardDialogFragment.OnRewardListener() {
                        @Override
                        public void onRewarded() {
                            // The comment is fetched again to show its new reward total, and getActivity()
                            // must be a BaseActivity for the cast that reloads user data.
                            refreshComment(item.id);
                            ((BaseActivity)ItemDetailFragment.this.getActivity()).loadUserData();
                        }
                    });
                    dialog.show(ItemDetailFragment.this.getChildFragmentManager(), "rewardDialog");
                }
            });

            // The base text shows the like count when it is positive. For a logged-in viewer who
            // has already liked the comment, it is replaced below with the liked text.
            if (item.likenum > 0) {
                likeText.setText(String.format(ItemDetailFragment.this.getString(R.string.like_post_num), item.likenum));
            } else {
                likeText.setText(R.string.like_post);
            }

            // 绑定点赞
            if (BasicApplication.isLoggedIn()) {
                // 判断是否已经赞过
                if (isLiked(likes, item.id)) {
                    // Already liked: highlighted text and icon, and the button stops taking
                    // clicks.
                    likeText.setText(String.format(ItemDetailFragment.this.getString(R.string.has_like_post), item.likenum));
                    likeText.setTextColor(ItemDetailFragment.this.getResources().getColor(R.color.likeActive));
                    likeImage.setImageResource(R.drawable.ic_thumb_up_like_24dp);
                    likeButton.setClickable(false);
                    likeButton.setFocusable(false);
                } else {
                    // Not yet liked: grey text, plain icon and a clickable button. This undoes the
                    // liked state a reused holder may carry from an earlier comment.
                    likeText.setTextColor(ItemDetailFragment.this.getResources().getColor(R.color.colorGray));
                    likeImage.setImageResource(R.drawable.ic_thumb_up_black_24dp);
                    likeButton.setClickable(true);
                    likeButton.setFocusable(true);
                }
            }
            // The listener is set on every bind. The isLiked check inside it stops a second like
            // while the button is still clickable.
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLiked(likes, item.id)) {
                        return;
                    }

                    // The like request carries only the comment id.
                    final RequestNormalModel requestNormalModel = new RequestNormalModel();
                    requestNormalModel.id = item.id;

                    createRequest(APIPath.ITEM_LIKE_COMMENT)
                            .execute(new ZdsStringCallback<RequestNormalModel>(requestNormalModel) {
                                @Override
                                public void onSuccess(Response<String> response) {
                                    // When checkApiResponse rejects the body, nothing is changed
                                    // locally.
                                    if (!checkApiResponse(response.body())) {
                                        return;
                                    }

                                    // 获取数据
                                    NoneDataReceiveModel model = gson.fromJson(response.body(), NoneDataReceiveModel.class);
                                    if (model != null) {
                                        if (model.isSuccess()) {
                                            // On success the id joins the shared likes list and
                                            // the comment's count rises by one locally, with no
                                            // refetch. Example: likenum 4 becomes 5, and the
                                            // rebind shows the liked text with 5.
                                            likes.add(item.id);
                                            item.likenum++;

                                            likeButton.setClickable(false);
                                            // setBackground(null) removes the button's pressed
                                            // background.
                                            likeButton.setBackground(null);
                                            likeButton.setFocusable(false);
                                            // A full data-set refresh rebinds every row, which
                                            // redraws this card in its liked state from the
                                            // updated likes list and likenum.
                                            commentAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        // 服务器错误
                                        showLongToast(ItemDetailFragment.this.getString(R.string.api_null_data));
                                    }

                                }
                            });

                }
            });
        }
    }

    /**
     * Holds the loaded comments together with the users and like ids that every bind reads.
     * loadComments and refreshComment feed it, and resetList empties it through clear.
     */
    private class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        private ArrayList<ItemCommentModel> comments = new ArrayList<>();
        /**
         * Profiles keyed by uid and merged from every response. A later entry for the same uid
         * replaces the earlier one.
         */
        private SparseArray<UserModel> users = new SparseArray<>();
        /**
         * Ids of comments the viewer has liked, appended from each page, each refresh and each
         * local like. Duplicates are kept, and isLiked stops at the first match.
         */
        private ArrayList<Integer> likes = new ArrayList<>();

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row inflates the same comment card, so there is a single view type.
            return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item_comment, parent, false));
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {
            ItemCommentModel comment = comments.get(position);
            holder.bind(comment, users, likes);
        }

        /**
         * Appends a page. Example: with 20 comments held and 10 added, start is 20 and positions
         * 20 to 29 are reported as inserted.
         */
        public void addComments(ArrayList<ItemCommentModel> models) {
            int start = comments.size();
            comments.addAll(models);
            if (start == 0) {
                notifyDataSetChanged();
            } else {
                // An empty list before the add gets a full refresh instead of a range insert.
                notifyItemRangeInserted(start, models.size());
            }
        }

        /**
         * Replaces the held comment whose id matches and rebinds that row. A comment that is not
         * among the loaded pages is ignored.
         */
        public void updateComment(ItemCommentModel comment) {
            for (int i = 0; i < comments.size(); i++) {
                if (comments.get(i).id == comment.id) {
                    comments.set(i, comment);
                    // Only the first comment with a matching id is replaced.
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        public void addUsers(HashMap<Integer, UserModel> u) {
            for (Map.Entry<Integer, UserModel> entry : u.entrySet()) {
                users.put(entry.getKey(), entry.getValue());
            }
        }

        public void addLikes(ArrayList<Integer> likeList) {
            likes.addAll(likeList);
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        /**
         * Empties comments, users and likes together, so a reload starts with no stale profiles or
         * like ids.
         */
        public void clear() {
            comments.clear();
            users.clear();
            likes.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Builds a standalone, fully bound card for one hot comment, following the same steps as
     * CommentViewHolder.bind on a fresh view. Because the view is new each time, the labels are
     * added once and nothing needs clearing. Its callbacks reload the hot panel instead of, or in
     * addition to, refetching the list row.
     */
    private View createCommentView(final ItemCommentModel item, final SparseArray<UserModel> users, final ArrayList<Integer> likes) {
        // Plays the role of imageBaseSize in the holder: base tile size and decode size, with a
        // tenth of it as the tile margin.
        int commentSize = dpToPx(100);
        // Inflated with a null parent, so layout_ attributes on the card's root are not applied.
        // The hot panel's container lays the card out.
        View hotCommentView = LayoutInflater.from(getContext()).inflate(R.layout.card_item_comment, null);
        // 查看是否有用户数据
        boolean hasUser = item.uid != 0 && users.get(item.uid, null) != null;

        // 获取绑定后的视图
        AppCompatImageView avatar = hotCommentView.findViewById(R.id.avatar);
        AppCompatImageView expand = hotCommentView.findViewById(R.id.expand);
        TextView username = hotCommentView.findViewById(R.id.username);
        TextView time = hotCommentView.findViewById(R.id.time);
        LinearLayout labelContainer = hotCommentView.findViewById(R.id.label_layout);

        ViewGroup.MarginLayoutParams labelParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = dpToPx(4);
        LabelTextView floorLabel = new LabelTextView(getContext());
        floorLabel.setLayoutParams(labelParams);
        floorLabel.setBackground(getResources().getDrawable(R.drawable.label_primary));
        floorLabel.setHeight(12);
        floorLabel.setTextColor(Color.WHITE);
        labelContainer.addView(floorLabel);
        LabelTextView levelLabel = new LabelTextView(getContext());
        levelLabel.setLayoutParams(labelParams);
        levelLabel.setBackground(getResources().getDrawable(R.drawable.label_level));
        levelLabel.setHeight(12);
        levelLabel.setTextColor(Color.WHITE);
        labelContainer.addView(levelLabel);
        LabelTextView tradeLabel = new LabelTextView(getContext());
        tradeLabel.setLayoutParams(labelParams);
        tradeLabel.setBackground(getResources().getDrawable(R.drawable.label_primary));
        tradeLabel.setHeight(12);
        tradeLabel.setTextColor(Color.WHITE);
        labelContainer.addView(tradeLabel);
        LabelTextView rewardLabel = hotCommentView.findViewById(R.id.reward_label);
        rewardLabel.setHeight(12);
        AppCompatTextView content = hotCommentView.findViewById(R.id.content);
        AppCompatTextView reply = hotCommentView.findViewById(R.id.reply);
        AppCompatTextView tipOffs = hotCommentView.findViewById(R.id.tip_offs);
        tipOffs.setVisibility(View.GONE);
        AppCompatTextView rewardButton = hotCommentView.findViewById(R.id.reward);
        final ConstraintLayout likeButton = hotCommentView.findViewById(R.id.like_btn);
        final ImageView likeImage = hotCommentView.findViewById(R.id.like_btn_image);
        final AppCompatTextView likeText = hotCommentView.findViewById(R.id.like_btn_text);

        int avatarSize = getResources().getDimensionPixelSize(R.dimen.comment_user_avatar_size);
        LinearLayout imageLayout = hotCommentView.findViewById(R.id.image_layout);
        LinearLayout childReplyLayout = hotCommentView.findViewById(R.id.child_reply_layout);
        int contentWidth = BasicApplication.displayMetrics.widthPixels - (dpToPx(30) + getResources().getDimensionPixelSize(R.dimen.comment_user_avatar_size));
        // Same per-row calculation as the holder, worked out again for each hot card.
        int imagesPerRow = contentWidth / (commentSize + commentSize/10);

        // 绑定数据
        final UserModel userModel = hasUser ? users.get(item.uid) : new UserModel();

        if (hasUser) {
            // 绑定用户数据

            username.setText(Html.fromHtml(userModel.displayName).toString());
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserHomeActivity.start(getContext(), userModel.id);
                }
            };
            avatar.setOnClickListener(onClickListener);
            username.setOnClickListener(onClickListener);

            // 绑定等级标签
            for(UserTitle t : BasicApplication.runtimeData.getUserTitle(userModel.special)) {
                LabelTextView label = new LabelTextView(getContext());
                label.setLayoutParams(labelParams);
                GradientDrawable labelBack = (GradientDrawable) getResources().getDrawable(R.drawable.label_normal);
                labelBack.setColor(Color.parseColor(t.color));
                label.setBackground(labelBack);
                label.setHeight(12);
                label.setTextColor(Color.WHITE);
                label.setText(t.title);
                labelContainer.addView(label);
            }

        } else {
            // 匿名用户
            username.setText(getString(R.string.anonymous));
            avatar.setOnClickListener(null);
            username.setOnClickListener(null);
        }

        // 绑定内容
        HtmlTextUtils.setHtmlWithClicks(content, item.content, contentWidth, new HtmlTextUtils.OnImageClickListener() {
            @Override
            public void onImageClicked(String url, ArrayList<String> list, int position) {
                ImageGalleryActivity.launch(getContext(), list, position);
            }
        });

        // 绑定头像
        getImageManager()
                .load(BasicApplication.serverUrl + "API/" + userModel.avatarUrl)
                .override(avatarSize)
                .circleCrop()
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                .into(avatar);

        // 绑定时间
        time.setText(item.createtime);

        // 绑定菜单
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deal with click
                ArrayList<SingleSelectDialogFragment.SelectItem> items = new ArrayList<>();
                items.add(SingleSelectDialogFragment.createItem(getString(R.string.share), 1));
                items.add(SingleSelectDialogFragment.createItem(getString(R.string.tip_offs), 2));

                SingleSelectDialogFragment dialog = SingleSelectDialogFragment.newInstance();
                dialog.setItems(items);
                dialog.setItemClickListener(new SingleSelectDialogFragment.OnItemClickListener() {
                    @Override
                    public void onItemClick(SingleSelectDialogFragment.SelectItem selected) {
                        switch ((int)selected.value) {
                            // 分享
                            case 1:
                                shareText(ShareUrls.replyUrl(item.id, ItemDetailFragment.this.getString(R.string.title_item_comment_child)));
                                break;

                            // 举报
                            case 2:
                                showTipOffDialog(1, item.id);
                                break;
                        }
                    }
                });
                dialog.show(getFragmentManager(), "commentMenu");
            }
        });

        // 绑定楼层
        floorLabel.setText(String.format(getString(R.string.label_floor), item.floor));

        // 绑定交易状态
        if (item.trade.equals("1")) {
            tradeLabel.setText(getString(R.string.bought));
            tradeLabel.setBackground(getResources().getDrawable(R.drawable.label_green));
        } else {
            tradeLabel.setText(getString(R.string.not_purchased));
            tradeLabel.setBackground(getResources().getDrawable(R.drawable.label_dark_gray));
        }

        // 绑定等级
        levelLabel.setText(String.format(getString(R.string.label_level), userModel.level));

        // 绑定图片
        final ArrayList<String> images = item.getImages();
        imageLayout.removeAllViews();

        if (images.size() > 0) {
            final ArrayList<String> imageUrls = new ArrayList<String>();
            for (String image : images) {
                if (TextUtils.isEmpty(image)) {
                    continue;
                }
                imageUrls.add(buildImageUrl(image));
            }

            // Tile sizes follow the same counts as the list rows: 200dp for one image, 130dp for
            // two, 120dp for four, otherwise the base size.
            int imageSize = commentSize;

            if (images.size() == 1) {
                imageSize = dpToPx(200);
            } else if (images.size() == 2) {
                imageSize = dpToPx(130);
            } else if (images.size() == 4) {
                imageSize = dpToPx(120);
            }

            // 图片的行数
            int rows = (int) Math.ceil((double) imageUrls.size() / imagesPerRow);

            for (int i = 0; i < rows; i++) {
                LinearLayout layout = new LinearLayout(getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                layout.setLayoutParams(layoutParams);
                layout.setOrientation(LinearLayout.HORIZONTAL);

                // 生成布局
                for (int column = 0; column < imagesPerRow; column++) {
                    int index = i * imagesPerRow + column;

                    if (index < imageUrls.size()) {
                        // 添加图片
                        AppCompatImageView imageView = new AppCompatImageView(getContext());
                        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(imageSize, imageSize);
                        params.rightMargin = commentSize/10;
                        params.bottomMargin = commentSize/10;
                        imageView.setLayoutParams(params);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setClickable(true);
                        imageView.setFocusable(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            imageView.setForeground(getSelectableBackground());
                        }

                        // 判断URL是否存在
                        if (!TextUtils.isEmpty(imageUrls.get(index))) {
                            getImageManager()
                                    .load(imageUrls.get(index))
                                    .centerCrop()
                                    .override(commentSize)
                                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                                    .into(imageView);
                        }

                        final int finalIndex = index;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ImageGalleryActivity.launch(getContext(), imageUrls, finalIndex);
                            }
                        });
                        layout.addView(imageView);
                    } else {
                        break;
                    }
                }
                imageLayout.addView(layout);
                imageLayout.setVisibility(View.VISIBLE);
            }
        } else {
            imageLayout.setVisibility(View.GONE);
        }

        // 绑定奖励
        if (item.reward > 0) {
            rewardLabel.setVisibility(View.VISIBLE);
            rewardLabel.setText(String.format(getString(R.string.reward_total_description), item.reward));
            rewardLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RewardLogActivity.start(getContext(), item.id, 1);
                }
            });
        } else {
            rewardLabel.setVisibility(View.GONE);
        }

        // 绑定子回复
        if (item.childReply != null && item.childReply.size() > 0) {
            childReplyLayout.setVisibility(View.VISIBLE);
            childReplyLayout.removeAllViews();
            for (int i = 0; i < (item.childReply.size() > 3 ? 3 : item.childReply.size()); i++) {
                // 回复
                final ItemCommentModel child = item.childReply.get(i);
                final UserModel childUser = child.uid != 0 ? users.get(child.uid, new UserModel()) : new UserModel();
                if (childUser.id == 0) childUser.displayName = getString(R.string.anonymous);
                AppCompatTextView text = new AppCompatTextView(getContext());
                text.setClickable(true);
                text.setFocusable(true);
                text.setBackgroundDrawable(getSelectableBackground());
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReplyEditorFragment replyEditor = ReplyEditorFragment.newInstance(itemModel.itemid,
                                false,
                                child.id,
                                String.format(getString(R.string.reply_user), childUser.displayName),
                                String.format(getString(R.string.reply_user_content), childUser.displayName));
                        replyEditor.setListener(new ReplyEditorFragment.ReplySentListener() {
                            @Override
                            public void onReplySent() {
                                // A child reply sent from a hot card reloads the whole hot panel
                                // and also refetches the same comment in the main list.
                                loadHotComments();
                                refreshComment(item.id);
                            }
                        });
                        replyEditor.show(getChildFragmentManager(), "replyChildEditor");
                    }
                });
                HtmlTextUtils.setHtmlWithClicks(text, buildChildReplyHtml(childUser.displayName, childUser.id, child.content, child.createtime, child.id), dpToPx(100), new HtmlTextUtils.OnImageClickListener() {
                    @Override
                    public void onImageClicked(String url, ArrayList<String> list, int position) {
                        ImageGalleryActivity.launch(getContext(), list, position);
                    }
                });
                // Child lines in a hot card get no long-press copy dialog, unlike the ones in list
                // rows.
                childReplyLayout.addView(text);
            }

            if(item.replynum > 3) {
                AppCompatTextView textView = createViewMoreButton(item.replynum - 3);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemCommentDetailActivity.launch(getContext(), itemModel.itemid, item.id);
                    }
                });
                childReplyLayout.addView(textView);
            }
        } else {
            childReplyLayout.setVisibility(View.GONE);
        }

        // 绑定回复按钮
        reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares activeReplyEditor with the list rows, so an editor opened from either
                // place is detached when another one is opened.
                if (activeReplyEditor != null) {
                    getFragmentManager().beginTransaction().detach(activeReplyEditor).commit();
                }
                activeReplyEditor = ReplyEditorFragment.newInstance(itemModel.itemid,
                        false,
                        item.id,
                        String.format(getString(R.string.reply_comment_with_user), username.getText()));
                activeReplyEditor.setCancelable(true);
                activeReplyEditor.setListener(new ReplyEditorFragment.ReplySentListener() {
                    @Override
                    public void onReplySent() {
                        // 重新加载楼层
                        loadHotComments();
                    }
                });
                // A top-level reply sent from here only reloads the hot panel. The list row for
                // this comment is not refetched.
                activeReplyEditor.show(getFragmentManager(), "replyChildEditor");
            }
        });

        // 绑定举报按钮
        tipOffs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTipOffDialog(1, item.id);
            }
        });

        // 绑定打赏按钮
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 未登录的状态将会跳转到登录界面
                if (!isLoggedIn()) {
                    goToLogin();
                    return;
                }

                RewardDialogFragment dialog = RewardDialogFragment.newInstance(
                        item.id,
                        item.uid,
                        username.getText().toString(),
                        BasicApplication.user.zb,
                        1
                );
                dialog.setListener(new RewardDialogFragment.OnRewardListener() {
                    @Override
                    public void onRewarded() {
                        // After a reward, the comment is refetched for the list, the user data is
                        // reloaded through the hosting BaseActivity, and the hot panel is rebuilt.
                        refreshComment(item.id);
                        ((BaseActivity)getActivity()).loadUserData();
                        // 重新加载楼层
                        loadHotComments();
                    }
                });
                dialog.show(getChildFragmentManager(), "rewardDialog");
            }
        });

        if (item.likenum > 0) {
            likeText.setText(String.format(getString(R.string.like_post_num), item.likenum));
        } else {
            likeText.setText(R.string.like_post);
        }

        // 绑定点赞
        if (BasicApplication.isLoggedIn()) {
            // 判断是否已经赞过
            if (isLiked(likes, item.id)) {
                likeText.setText(String.format(getString(R.string.has_like_post), item.likenum));
                likeText.setTextColor(getResources().getColor(R.color.likeActive));
                likeImage.setImageResource(R.drawable.ic_thumb_up_like_24dp);
                likeButton.setClickable(false);
                likeButton.setFocusable(false);
            } else {
                likeText.setTextColor(getResources().getColor(R.color.colorGray));
                likeImage.setImageResource(R.drawable.ic_thumb_up_black_24dp);
                likeButton.setClickable(true);
                likeButton.setFocusable(true);
            }
        }
        // Unlike the list row, a successful like here updates this card's views directly, because
        // there is no adapter row to rebind. The id is not added to likes.
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLiked(likes, item.id)) {
                    return;
                }

                final RequestNormalModel requestNormalModel = new RequestNormalModel();
                requestNormalModel.id = item.id;

                createRequest(APIPath.ITEM_LIKE_COMMENT)
                        .execute(new ZdsStringCallback<RequestNormalModel>(requestNormalModel) {
                            @Override
                            public void onSuccess(Response<String> response) {
                                if (!checkApiResponse(response.body())) {
                                    return;
                                }

                                // 获取数据
                                NoneDataReceiveModel model = gson.fromJson(response.body(), NoneDataReceiveModel.class);
                                if (model != null) {
                                    if (model.isSuccess()) {
                                        // The local count rises first so the liked text shows the
                                        // new number at once. Example: 2 becomes 3.
                                        item.likenum++;

                                        likeText.setText(String.format(ItemDetailFragment.this.getString(R.string.has_like_post), item.likenum));
                                        likeText.setTextColor(ItemDetailFragment.this.getResources().getColor(R.color.likeActive));
                                        likeImage.setImageResource(R.drawable.ic_thumb_up_like_24dp);
                                        likeButton.setClickable(false);
                                        likeButton.setFocusable(false);

                                        // 重新加载楼层
                                        loadHotComments();
                                        // The hot panel is reloaded and the same comment is
                                        // refetched, so the list row also shows the like.
                                        refreshComment(item.id);
                                    }
                                } else {
                                    // 服务器错误
                                    showLongToast(ItemDetailFragment.this.getString(R.string.api_null_data));
                                }

                            }
                        });

            }
        });

        return hotCommentView;
    }

    /**
     * Builds one child-reply line as HTML. It holds the author's name in the child-reply colour as
     * a link to that user's home built from uid, then a colon, the content inserted as HTML, a
     * non-breaking space, and the time in small dark text. Example: uid 12 puts 12 at the end of
     * the link path.
     */
    private String buildChildReplyHtml(String username, int uid, String content, String time, int replyId)
    {
        return "<font color='" + FormatUtils.toHexColor(getResources().getColor(R.color.childReplyNameColor)) + "'><a href='zds://forum.example/User/home/" + uid + "'>" + username + "</a></font>: " + content + "&nbsp<small><font color='" + FormatUtils.toHexColor(getResources().getColor(R.color.veryDark)) + "'>" + time + "</font></small>";
    }

    /**
     * Linear scan over the like ids that logs each comparison. It returns true at the first match
     * and false for an empty list.
     */
    private boolean isLiked(ArrayList<Integer> likes, int id) {
        for (int i : likes) {
            DebugLog.logDebug("like:" + i + ":" + id);
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a right-aligned, full-width text button in the primary colour with 4dp padding and a
     * pressed background, labelled with the number of hidden replies. Callers attach the click
     * listener.
     */
    private AppCompatTextView createViewMoreButton(int replynum)
    {
        AppCompatTextView textView = new AppCompatTextView(getContext());

        textView.setHintTextColor(getResources().getColor(R.color.colorPrimary));
        textView.setText(String.format(getString(R.string.view_more_reply), replynum));
        textView.setTextColor(getResources().getColor(R.color.colorPrimary));
        textView.setGravity(Gravity.END);
        int padding = dpToPx(4);
        textView.setPadding(padding, padding, padding, padding);
        textView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        textView.setClickable(true);
        textView.setFocusable(true);
        textView.setBackground(getSelectableBackground());

        return textView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_item_detail, null);
        recyclerView = view.findViewById(R.id.recycler_view);
        // Header
        {{
            // The double braces only scope the header setup. headerLayout is a plain wrapper, so
            // the hot panel can be added to it later without changing the adapter.
            headerLayout = new RelativeLayout(getContext());
            headerLayout.setPadding(0, dpToPx(1), 0, 0);
            headerLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The panel is inflated without a parent. loadHotComments gives it MATCH_PARENT width
            // when it attaches it.
            hotCommentPanel = (ConstraintLayout) inflater.inflate(R.layout.card_item_hot_comment_panel, null);
            hotCommentContainer = hotCommentPanel.findViewById(R.id.comment_container);
        }}
        // One vertical span makes this a plain list, so findLastVisibleItemPositions returns a
        // single-element array.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        commentAdapter = new CommentAdapter();
        headerAdapter = new com.b.a.a.HeaderViewAdapter(commentAdapter);
        loadingView = new ScrollLoadingView(getContext());
        // The footer height comes from the scroll_bottom_view_height dimension.
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));
        headerAdapter.addHeaderView(headerLayout);
        headerAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(headerAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int itemCount = layoutManager.getItemCount();
                // Passing null lets the layout manager allocate the per-span array. With one span,
                // index 0 is the last visible position.
                int[] lastVisiblePositions = layoutManager.findLastVisibleItemPositions(null);

                if (!loading && hasMore) {
                    // A further page is requested only when no load is running, hasMore is still
                    // true, the list already holds comments, and the value from getItemCount() is at most 4
                    // above the first entry returned by findLastVisibleItemPositions(null). An empty list never loads from
                    // scrolling, so the first page always comes from resetList.
                    if (itemCount > lastVisiblePositions[0] + 4) {
                        // do nothing
                    } else if(commentAdapter.getItemCount() > 0) {
                        // Example: with 20 items and the last visible position at 16, 20 > 20 is
                        // false, so a page loads. At position 15, 20 > 19 holds and nothing
                        // happens.
                        loadComments();
                    }
                }
            }
        });
        // The item may have arrived before this page was built: its list is loaded now.
        if (itemModel != null) {
            resetList();
        }
        return view;
    }

    /**
     * 重载评论列表
     */
    public void resetList() {
        // Clears the adapter and restarts paging from index 0. A reset asked for while a page
        // request is running is dropped, not queued. Before onCreateView has built the adapter, it
        // does nothing.
        if (loading) {
            return;
        }

        if (commentAdapter == null) {
            // 未加载完成时不处理
            return;
        }

        DebugLog.logDebug("reset List");

        // The cursor and hasMore are reset and the adapter emptied before loadComments builds its
        // request from lastIndex, so the first page is requested from 0.
        lastIndex = 0;
        hasMore = true;
        commentAdapter.clear();
        loadComments();
    }

    /**
     * Entry point from the host. It stores the item, asks for hot comments only when the item
     * reports a positive comment count, and reloads the list. The reload does nothing if the views
     * are not built yet, and onCreateView picks up the stored item later.
     */
    public void setItem(ItemModel item) {
        itemModel = item;
        if (item.commentnum > 0) {
            loadHotComments();
        }
        resetList();
    }

    /**
     * Requests the next page after lastIndex with the current filters. It returns early while
     * another page is loading or before setItem. It does not check hasMore; only the scroll
     * listener consults that flag.
     */
    public void loadComments() {
        if (loading) {
            // 正在加载时不再加载
            return;
        }

        if(itemModel == null) {
            // 等待Fragment传递数据
            return;
        }

        DebugLog.logDebug("Get List");

        // The flag is set before the request, so scroll events during it do not start a second
        // request.
        loading = true;
        loadingView.showLoading();

        final RequestItemCommentModel requestCommentModel = new RequestItemCommentModel();
        requestCommentModel.itemId = itemModel.itemid;
        // lastIndex is 0 on the first page and the last comment's id after that.
        requestCommentModel.index = lastIndex;
        requestCommentModel.onlyBought = onlyBought;
        requestCommentModel.onlyImage = onlyImage;

        APIRequestPoolManager.execute(APIPath.ITEM_COMMENT_LIST, new ZdsStringCallback<RequestItemCommentModel>(requestCommentModel) {
            @Override
            public void onSuccess(Response<String> response) {
                // A body rejected by checkApiResponse leaves the list and footer unchanged.
                // onFinish still clears loading.
                if(!checkApiResponse(response.body())) {
                    return;
                }

                // 获取数据
                ItemCommentListModel model = gson.fromJson(response.body(), ItemCommentListModel.class);
                if (model != null) {
                    if (model.isSuccess()) {
                        // Code 0 carries a page, possibly empty, and code 1 means no more pages. A
                        // response that is not successful changes neither the list nor the footer.
                        if (model.getCode() == 0) {
                            // 添加数据
                            if (model.getData().list != null && model.getData().list.size() > 0) {
                                // Users are merged before the comments are inserted, so the
                                // authors can be found when the new rows bind.
                                commentAdapter.addUsers(model.getData().userInfo);
                                commentAdapter.addComments(model.getData().list);
                                commentAdapter.addLikes(model.getData().commentLike);

                                // The cursor becomes the id of the last comment in this page.
                                // Example: a page ending with comment id 587 makes the next
                                // request send index 587.
                                lastIndex = model.getData().list.get(model.getData().list.size()-1).id;
                            }

                            // 重置状态
                            loadingView.showLoadMoreHint();
                        }
                        // 没有更多数据了
                        else if (model.getCode() == 1) {
                            // Stops scroll-triggered loading until the next resetList.
                            hasMore = false;
                            loadingView.showNoMore();
                        }
                    }
                } else {
                    // 显示服务器错误信息
                    loadingView.showLoadFailed();
                    // A null parse result is treated as a failed load.
                    showLongToast(ItemDetailFragment.this.getString(R.string.api_null_data));
                }

            }

            @Override
            public void onError(Response<String> response) {
                // The error is ignored once the fragment is not added or is detached, so no toast
                // or footer change is tried on a view that is gone.
                if (!ItemDetailFragment.this.isAdded()) {
                    // 页面未加载完成时不处理
                    return;
                }

                if (ItemDetailFragment.this.isDetached()) {
                    return;
                }

                super.onError(response);
                loadingView.showLoadFailed();
                showLongToast(ItemDetailFragment.this.getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                if (!ItemDetailFragment.this.isAdded()) {
                    // 页面未加载完成时不处理
                    return;
                }

                if (ItemDetailFragment.this.isDetached()) {
                    return;
                }

                super.onFinish();
                // loading is cleared only here, and only while the fragment is added and not
                // detached.
                loading = false;
            }
        });

    }

    /**
     * Fetches the hot comments for the item and rebuilds the header panel from them. itemModel
     * must be set. An empty or failed result leaves any panel already shown as it is.
     */
    public void loadHotComments() {
        final RequestItem requestItem = new RequestItem();
        requestItem.itemId = itemModel.itemid;

        createRequest(APIPath.ITEM_GET_HOT_COMMENT)
                .execute(new ZdsStringCallback<RequestItem>(requestItem) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (!checkApiResponse(response.body())) {
                            return;
                        }

                        // 获取数据
                        ItemHotCommentModel model = gson.fromJson(response.body(), ItemHotCommentModel.class);
                        if (model != null) {
                            if (model.isSuccess()) {
                                ItemHotCommentModel.ItemHotComment hotComment = model.getData();
                                if (hotComment.hotComment != null && hotComment.hotComment.size() > 0) {
                                    // The panel is attached to the header only the first time.
                                    // Later calls reuse it in place.
                                    if (hotCommentPanel.getParent() == null) {
                                        headerLayout.addView(hotCommentPanel);
                                    }
                                    hotCommentPanel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                    // The hot-comment user map is copied into a SparseArray keyed
                                    // by uid, which is the form createCommentView reads.
                                    SparseArray<UserModel> users = new SparseArray<>();
                                    for (Map.Entry<Integer, UserModel> e : hotComment.hotCommentUserInfo.entrySet()) {
                                        users.put(e.getKey(), e.getValue());
                                    }

                                    // Old hot cards are removed before the new ones are added, so
                                    // a reload replaces the cards rather than appending to them.
                                    hotCommentContainer.removeAllViews();

                                    for (ItemCommentModel item : hotComment.hotComment) {
                                        // All hot cards share this response's like list and user
                                        // map. These are separate from the adapter's collections.
                                        hotCommentContainer.addView(createCommentView(item, users, hotComment.hotCommentLike));
                                    }
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps itemModel, the cursor and the flags across configuration
        // changes. onCreateView then reloads the list from the stored item.
        setRetainInstance(true);
    }

    /**
     * Stores the mode and reloads the list from the first page.
     */
    public void setCommentMode(int commentMode) {
        mode = commentMode;
        resetList();
    }

    /**
     * 重新获取单个评论并更新列表中的该评论
     * @param commentId int 评论ID
     */
    public void refreshComment(int commentId) {
        // Fetches one comment again by id and swaps it into the list, merging its users and like
        // ids. itemModel must be set.
        final RequestItemCommentModel requestCommentModel = new RequestItemCommentModel();
        requestCommentModel.itemId = itemModel.itemid;
        // The comment id is sent in the index field of the list request model.
        requestCommentModel.index = commentId;

        APIRequestPoolManager.execute(APIPath.ITEM_COMMENT_BLOCK, new ZdsStringCallback<RequestItemCommentModel>(requestCommentModel) {
            @Override
            public void onSuccess(Response<String> response) {
                if(!checkApiResponse(response.body())) {
                    return;
                }

                // 获取数据
                ItemCommentListModel model = gson.fromJson(response.body(), ItemCommentListModel.class);
                if (model != null) {
                    if (model.isSuccess()) {
                        if (model.getCode() == 0) {
                            // 添加数据
                            if (model.getData().list != null && model.getData().list.size() > 0) {
                                ItemCommentModel comment = model.getData().list.get(0);
                                // Like ids are merged only when the response carries some. The
                                // adapter keeps any ids it already had.
                                if (model.getData().commentLike.size() > 0) {
                                    commentAdapter.addLikes(model.getData().commentLike);
                                }
                                
                                commentAdapter.addUsers(model.getData().userInfo);
                                // If the comment is not among the loaded rows, the merged users
                                // and likes stay but no row changes.
                                commentAdapter.updateComment(comment);
                            }

                            // 重置状态
                            loadingView.showLoadMoreHint();
                        }
                        // 没有更多数据了
                        else if (model.getCode() == 1) {
                            // This handler treats codes the same way the page handler does, so
                            // code 1 here also ends scroll paging and shows the no-more footer.
                            hasMore = false;
                            loadingView.showNoMore();
                        }
                    }
                } else {
                    // 显示服务器错误信息
                    loadingView.showLoadFailed();
                    showLongToast(ItemDetailFragment.this.getString(R.string.api_null_data));
                }

            }

            @Override
            public void onError(Response<String> response) {
                if (!ItemDetailFragment.this.isAdded()) {
                    // 页面未加载完成时不处理
                    return;
                }

                if (ItemDetailFragment.this.isDetached()) {
                    return;
                }

                super.onError(response);
                showLongToast(ItemDetailFragment.this.getString(R.string.api_request_failed));
            }

            // Nothing to reset, because refreshComment never sets the loading flag.
            @Override
            public void onFinish() {

            }
        });

    }
}
