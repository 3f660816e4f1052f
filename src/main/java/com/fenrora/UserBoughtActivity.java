/*
 * Opens the screen of the logged-in user's purchases by hosting BoughtItemFragment for the current
 * user's id.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;

import com.fenrora.Fragment.userlog.BoughtItemFragment;

/**
 * Lists the items the logged-in user has bought.
 */
public class UserBoughtActivity extends BaseActivity {
    public static void start(Context context) {
        Intent intent = new Intent(context, UserBoughtActivity.class);
        context.startActivity(intent);
    }

    @Override
    void initViews() {
        // When requireLogin returns true, nothing below runs, so BasicApplication.user.id is read
        // only after the login check has passed.
        if (requireLogin()) {
            return;
        }

        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_user_bought);

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.view_fragment, BoughtItemFragment.newInstance(BasicApplication.user.id), "bought")
                .commit();
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_toolbar_fragment, null);
    }

    @Override
    void onUserDataLoaded() {

    }
}
