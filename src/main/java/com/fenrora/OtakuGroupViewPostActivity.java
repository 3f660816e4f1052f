/*
 * Shows one post, identified by the "id" intent extra, through a fragment added in initViews.
 * Three controls share one listener that opens a reply editor sheet for the post. That editor is
 * created on first use and then reused; if it is already showing, a tap only expands it. A
 * submitted reply makes the post fragment reset its paging and reload its replies. A reward icon
 * opens a reward dialog for the post's author, and a successful reward refreshes the post.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.fenrora.Fragment.OtakuGroup.OtakuGroupPostFragment;
import com.fenrora.Fragment.OtakuGroup.ReplyEditorFragment;
import com.fenrora.Fragment.dialog.RewardDialogFragment;

public class OtakuGroupViewPostActivity extends BaseActivity {
    private OtakuGroupPostFragment postFragment;
    private ReplyEditorFragment replyEditor;
    private AppCompatTextView replyView;
    private AppCompatImageView expressionIcon;
    private AppCompatImageView createIcon;
    /**
     * Opens the reward dialog, which works only after the post fragment has loaded its author.
     */
    private AppCompatImageView rewardIcon;

    /**
     * The post id is stored under "id" and read again each time a fragment or dialog needs it.
     */
    public static void start(Context context, int postId) {
        Intent intent = new Intent(context, OtakuGroupViewPostActivity.class);
        intent.putExtra("id", postId);
        context.startActivity(intent);
    }

    @Override
    void initViews() {
        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_view_post);

        // A missing extra gives the fragment a post id of 0.
        postFragment = OtakuGroupPostFragment.newInstance(getIntent().getIntExtra("id", 0));
        getSupportFragmentManager().beginTransaction().add(R.id.view_post_fragment, postFragment, "viewPost").commit();

        replyView = (AppCompatTextView) findViewById(R.id.to_reply_post);
        // Shared by the reply text, the toolbar expression icon and the bottom create icon.
        View.OnClickListener replyClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Created on the first tap with the post id, 0 as the second argument and a
                // generic title; later taps reuse the same instance.
                if (replyEditor == null) {
                    replyEditor = ReplyEditorFragment.newInstance(getIntent().getIntExtra("id", 0), 0, getString(R.string.title_reply_title));
                }
                // When isAdded() does not hold, the sheet is shown and the submit listener is set again.
                // Otherwise the open sheet is only expanded.
                if (!replyEditor.isAdded()) {
                    replyEditor.setShowing(true);
                    // This editor passes false to setHideAddImage, while the reply screen passes
                    // true.
                    replyEditor.setHideAddImage(false);
                    replyEditor.show(getSupportFragmentManager(), "replyEditor");

                    // The submit listener is set each time the sheet is shown, replacing the
                    // earlier one.
                    replyEditor.setOnReplySubmitListener(new ReplyEditorFragment.OnReplySubmitListener() {
                        @Override
                        public void onReplySubmitted() {
                            // After a reply is submitted, paging is reset and the reply list
                            // reloads, but only while the post fragment's isAdded() check holds.
                            if (postFragment.isAdded()) {
                                postFragment.resetHasMore();
                                postFragment.loadReplyList(false);
                            }
                        }
                    });
                } else {
                    replyEditor.expandSheet();
                }
            }
        };

        replyView.setOnClickListener(replyClick);
        expressionIcon = (AppCompatImageView) findViewById(R.id.toolbar_action_expression_icon);
        expressionIcon.setOnClickListener(replyClick);
        createIcon = (AppCompatImageView) findViewById(R.id.bottom_action_create_icon);
        createIcon.setOnClickListener(replyClick);

        rewardIcon = (AppCompatImageView) findViewById(R.id.reward);
        rewardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens only when the post fragment is attached and knows the author.
                // It receives the post id, the author's id and name, the current user's zb value
                // and the constant 2.
                if (postFragment != null && postFragment.isAdded() && postFragment.getPostUser() != null) {
                    RewardDialogFragment dialog = RewardDialogFragment.newInstance(getIntent().getIntExtra("id", 0), postFragment.getPostUser().id, postFragment.getPostUser().displayName, BasicApplication.user.zb, 2);
                    dialog.setListener(new RewardDialogFragment.OnRewardListener() {
                        @Override
                        public void onRewarded() {
                            // After a reward, the whole post is refreshed so the change shows.
                            postFragment.refresh();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "rewardDialog");
                }
            }
        });
    }

    @Override
    void onUserDataLoaded() {

    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_otaku_group_view_post, null);
    }
}
