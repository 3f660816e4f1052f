/*
 * Opens a toolbar screen that, after a login check, adds GiftCodeFragment into the shared fragment
 * layout, leaving all loading to the fragment since onUserDataLoaded is empty.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;

import com.fenrora.Fragment.userlog.GiftCodeFragment;

public class UserGameGiftCodeLogActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, UserGameGiftCodeLogActivity.class));
    }

    @Override
    void onUserDataLoaded() {

    }

    @Override
    void initViews() {
        // When requireLogin returns true, the fragment is never added.
        if (requireLogin()) {
            return;
        }

        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_game_gift_code_log);

        getSupportFragmentManager().beginTransaction().add(R.id.view_fragment,
                GiftCodeFragment.newInstance()).commit();
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(
                R.layout.activity_toolbar_fragment, null);
    }
}
