/*
 * Shows one discussion group whose id and name arrive as intent extras from start. initViews sets
 * the name as the title and adds a group view fragment built from the id. The submit text, the
 * toolbar expression icon and the bottom create icon all share one listener that opens the
 * new-post screen. The options menu adds a search entry.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.fenrora.Fragment.OtakuGroup.OtakuGroupViewFragment;

public class OtakuGroupViewGroupActivity extends BaseActivity {
    private OtakuGroupViewFragment groupFragment;
    private AppCompatTextView submitPostView;
    private AppCompatImageView expressionIcon;
    private AppCompatImageView createIcon;
    /**
     * Holds the group id read from the "id" extra; 0 means none was given.
     */
    private int groupId = 0;

    /**
     * Writes the extras that initViews reads: "id" for the group and "title" for the toolbar.
     */
    public static void start(Context context, int groupId, String groupName) {
        Intent intent = new Intent(context, OtakuGroupViewGroupActivity.class);
        intent.putExtra("id", groupId);
        intent.putExtra("title", groupName);
        context.startActivity(intent);
    }

    @Override
    void initViews() {
        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("title"));

        groupId = getIntent().getIntExtra("id", 0);
        // A missing extra also reads as 0 and triggers finish().
        if (groupId == 0) {
            finish();
        }

        // Unlike the post editor, this fragment is created here and added under the tag
        // "viewGroup".
        groupFragment = OtakuGroupViewFragment.newInstance(groupId);
        getSupportFragmentManager().beginTransaction().add(R.id.view_group_fragment, groupFragment, "viewGroup").commit();

        submitPostView = (AppCompatTextView) findViewById(R.id.to_submit_post);
        // One listener is built once and set on all three controls, so each of them opens the same
        // new-post screen.
        View.OnClickListener newPostClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OtakuGroupNewPostActivity.start(OtakuGroupViewGroupActivity.this);
            }
        };

        submitPostView.setOnClickListener(newPostClick);
        expressionIcon = (AppCompatImageView) findViewById(R.id.toolbar_action_expression_icon);
        expressionIcon.setOnClickListener(newPostClick);
        createIcon = (AppCompatImageView) findViewById(R.id.bottom_action_create_icon);
        createIcon.setOnClickListener(newPostClick);
    }

    @Override
    void onUserDataLoaded() {

    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_otaku_group_view_group, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            // Search opens at page 0.
            SearchActivity.startAtPage(this, 0);
        }
        return super.onOptionsItemSelected(item);
    }
}
