/*
 * Hosts the post editor fragment declared in the layout and closes itself when the editor reports
 * a change; when the screen is destroyed, the editor is asked to save a draft.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;

import com.fenrora.Fragment.OtakuGroup.OtakuGroupPostEditorFragment;

public class OtakuGroupNewPostActivity extends BaseActivity {
    OtakuGroupPostEditorFragment postEditor;

    /**
     * No extras are passed; the editor starts from its own state.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, OtakuGroupNewPostActivity.class));
    }

    @Override
    void initViews() {
        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_otaku_group_new_post);

        // The fragment is found by id, so it must be declared in activity_otaku_group_new_post;
        // the listener is attached right away.
        postEditor = (OtakuGroupPostEditorFragment) getSupportFragmentManager().findFragmentById(R.id.new_post_fragment);
        postEditor.setEditorListener(new OtakuGroupPostEditorFragment.EditorListener() {
            @Override
            public void onEditorChanged() {
                // Any change the editor reports ends this screen.
                OtakuGroupNewPostActivity.this.finish();
            }
        });
    }

    @Override
    void onUserDataLoaded() {

    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_otaku_group_new_post, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On destroy, a draft is saved only when the editor exists and its isAdded() check holds.
        if (postEditor != null && postEditor.isAdded()) {
            postEditor.saveDraft();
        }
    }
}
