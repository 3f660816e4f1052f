/*
 * Shows one reply and its child replies through a fragment keyed by the "replyId" extra. Three
 * controls share one listener that opens a reply editor sheet for that reply, titled with the
 * reply's floor and author once those have loaded. The editor is created on the first tap and
 * reused afterwards; if the sheet is open, a tap only expands it. After a submit, the child reply
 * list may load more again and is reloaded.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.fenrora.API.OtakuGroupReplyModel;
import com.fenrora.Fragment.OtakuGroup.OtakuGroupChildReplyFragment;
import com.fenrora.Fragment.OtakuGroup.ReplyEditorFragment;

public class OtakuGroupViewReplyActivity extends BaseActivity {
    private OtakuGroupChildReplyFragment replyFragment;
    private ReplyEditorFragment replyEditor;
    private AppCompatTextView replyView;
    private AppCompatImageView expressionIcon;
    private AppCompatImageView createIcon;

    /**
     * Without a post id, the editor later reads the "pid" extra as 0.
     */
    public static void start(Context context, int replyId) {
        Intent intent = new Intent(context, OtakuGroupViewReplyActivity.class);
        intent.putExtra("replyId", replyId);
        context.startActivity(intent);
    }

    /**
     * Stores both the post id ("pid") and the reply id ("replyId"); the editor is given both.
     */
    public static void start(Context context, int postId, int replyId) {
        Intent intent = new Intent(context, OtakuGroupViewReplyActivity.class);
        intent.putExtra("pid", postId);
        intent.putExtra("replyId", replyId);
        context.startActivity(intent);
    }

    @Override
    void initViews() {
        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_view_reply);

        replyFragment = OtakuGroupChildReplyFragment.newInstance(getIntent().getIntExtra("replyId", 0));
        // The fragment is added under the tag "viewPost".
        getSupportFragmentManager().beginTransaction().add(R.id.view_reply_fragment, replyFragment, "viewPost").commit();

        replyView = (AppCompatTextView) findViewById(R.id.to_submit_reply_reply);
        // Shared by the reply text, the toolbar expression icon and the bottom create icon.
        View.OnClickListener replyClick = view -> {
            OtakuGroupReplyModel.OtakuGroupReply reply = replyFragment.getReplyData();
            String title = getString(R.string.title_reply_title);
            // Until the fragment has loaded the reply, the generic reply title is used. Otherwise
            // the floor number and author name are formatted into the title.
            if (reply != null) {
                title = String.format(getString(R.string.reply_user_floor_title), reply.reply.floor, reply.userInfo.displayName);
            }
            // The title is fixed when the editor is first created, so a first tap made before the
            // reply loads keeps the generic title for later taps too.
            if (replyEditor == null) {
                replyEditor = ReplyEditorFragment.newInstance(getIntent().getIntExtra("pid", 0), getIntent().getIntExtra("replyId", 0), title);
            }
            if (!replyEditor.isAdded()) {
                replyEditor.setShowing(true);
                // The add-image option is hidden for replies to a reply, unlike on the post
                // screen.
                replyEditor.setHideAddImage(true);
                replyEditor.show(getSupportFragmentManager(), "replyEditor");

                // The submit listener is set each time the sheet is shown, replacing the earlier
                // one.
                replyEditor.setOnReplySubmitListener(new ReplyEditorFragment.OnReplySubmitListener() {
                    @Override
                    public void onReplySubmitted() {
                        // After a submit, loading more is enabled again and the child replies
                        // reload, but only while the fragment's isAdded() check holds.
                        if (replyFragment.isAdded()) {
                            replyFragment.enableLoadMore();
                            // Passes true, while the post screen's reply reload passes false.
                            replyFragment.loadChildReplies(true);
                        }
                    }
                });
            } else {
                replyEditor.expandSheet();
            }
        };

        replyView.setOnClickListener(replyClick);
        expressionIcon = (AppCompatImageView) findViewById(R.id.toolbar_action_expression_icon);
        expressionIcon.setOnClickListener(replyClick);
        createIcon = (AppCompatImageView) findViewById(R.id.bottom_action_create_icon);
        createIcon.setOnClickListener(replyClick);
    }

    /**
     * Nothing on this screen reacts to user data arriving.
     */
    @Override
    void onUserDataLoaded() {

    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_otaku_group_view_reply, null);
    }
}
