/*
 * Shows the user's trade log. It follows the login check, toolbar setup and fragment-add steps,
 * placing a TradeLogFragment into view_fragment.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;

import com.fenrora.Fragment.userlog.TradeLogFragment;

public class UserTradeLogActivity extends BaseActivity {
    public static void start(Context context) {
        Intent intent = new Intent(context, UserTradeLogActivity.class);
        context.startActivity(intent);
    }

    @Override
    void initViews() {
        // If requireLogin returns true, setup returns early and nothing is added.
        if (requireLogin()) {
            return;
        }

        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_trade_log);

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.view_fragment, TradeLogFragment.newInstance())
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
