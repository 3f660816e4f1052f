/*
 * Shows the item exchange log. It requires login, then sets up the toolbar with an up arrow and
 * the title, and adds an ExchangeLogFragment into view_fragment.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;

import com.fenrora.Fragment.Item.ExchangeLogFragment;

public class UserItemExchangeLogActivity extends BaseActivity {
    public static void start(Context context) {
        Intent intent = new Intent(context, UserItemExchangeLogActivity.class);
        context.startActivity(intent);
    }

    @Override
    void initViews() {
        // When requireLogin returns true, setup stops here and no fragment is added.
        if (requireLogin()) {
            return;
        }

        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_item_exchange_log);

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.view_fragment, ExchangeLogFragment.newInstance())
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
