/*
 * Shows one item comment with its replies and a button to reply to it. The item id and comment id
 * from the Intent go to ItemCommentDetailFragment in its container; tapping the reply button opens
 * a ReplyEditorFragment sheet for the same ids, or expands it if it is already shown. When a reply
 * is sent, the detail fragment reloads its replies.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.fenrora.API.ItemCommentModel;
import com.fenrora.Fragment.Item.ItemCommentDetailFragment;
import com.fenrora.Fragment.Item.ReplyEditorFragment;

public class ItemCommentDetailActivity extends BaseActivity {

    private ConstraintLayout replyButton;
    private ReplyEditorFragment commentEditor;
    private ItemCommentDetailFragment detailFragment;

    public static void launch(Context context, String itemId, int id){
        Intent intent = new Intent(context, ItemCommentDetailActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_item_comment_detail, null);
    }

    @Override
    void initViews() {
        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_item_comment_child);

        replyButton = findViewById(R.id.to_submit_comment_reply);
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemCommentModel.ItemComment comment = detailFragment.getItemComment();
                // The hint names the comment's author once the fragment has loaded the comment;
                // before that a generic hint is used.
                String hint = getString(R.string.reply_this_comment);
                if (comment != null) {
                    hint = String.format(
                            getString(R.string.reply_comment_with_user),
                            comment.userInfo.displayName
                    );
                }
                // The editor is created once and reused, so the hint chosen on the first tap stays
                // even after the comment loads.
                if (commentEditor == null) {
                    commentEditor = ReplyEditorFragment.newInstance(getIntent().getStringExtra("itemId"), false, getIntent().getIntExtra("id", 0), hint);
                }
                if (!commentEditor.isAdded()){
                    commentEditor.setCancelable(true);
                    commentEditor.show(getSupportFragmentManager(), "commentEditor");
                    // The listener is set again each time the editor is shown. Replies are
                    // reloaded only when detailFragment.isAdded() is true.
                    commentEditor.setListener(new ReplyEditorFragment.ReplySentListener() {
                        @Override
                        public void onReplySent() {
                            if (detailFragment.isAdded()) {
                                // Load-more is switched back on before the reload, so paging works
                                // on the refreshed list.
                                detailFragment.enableLoadMore();
                                detailFragment.loadReplies();
                            }
                        }
                    });
                }else{
                    // Already showing, so the sheet is expanded instead of adding the same
                    // fragment a second time, which would throw.
                    commentEditor.expandSheet();
                }
            }
        });

        // Created after the click listener is set, but clicks only arrive after initViews returns,
        // so detailFragment is non-null by then.
        detailFragment = ItemCommentDetailFragment.newInstance(
                getIntent().getIntExtra("id", 0),
                getIntent().getStringExtra("itemId")
        );

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.item_comment_detail_fragment, detailFragment, "itemCommentDetail")
                .commit();
    }

    @Override
    void onUserDataLoaded() {
    }
}
