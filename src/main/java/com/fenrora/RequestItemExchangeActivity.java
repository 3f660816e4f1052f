/*
 * Hosts the item exchange fragment for an item passed as JSON, after checking that the user is
 * logged in and that the JSON is present and parses. start packs the JSON into the itemJson extra,
 * and initViews hands that same raw string, not the parsed item, to ItemExchangeFragment.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.fenrora.DataModel.ItemModel;
import com.fenrora.Fragment.Item.ItemExchangeFragment;

public class RequestItemExchangeActivity extends BaseActivity {
    private ItemModel item;

    public static void start(Context context, String itemJson) {
        Intent intent = new Intent(context, RequestItemExchangeActivity.class);
        intent.putExtra("itemJson", itemJson);
        context.startActivity(intent);
    }

    @Override
    void initViews() {
        // Without a login, the login screen opens and this one closes before any view setup.
        if (!isLoggedIn()) {
            LoginActivity.start(this);
            finish();
            return;
        }
        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_exchange_item);
        if (!getIntent().hasExtra("itemJson")) {
            showLongToast(getString(R.string.argument_error));
            finish();
            return;
        }
        // The parsed item only serves as a check. Gson returns null for a null string, and the
        // next test catches that.
        item = BaseActivity.gson.fromJson(getIntent().getStringExtra("itemJson"), ItemModel.class);
        if (item == null) {
            showLongToast(getString(R.string.argument_error));
            finish();
            return;
        }
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.view_fragment, ItemExchangeFragment.newInstance(getIntent().getStringExtra("itemJson")), "RequestItemExchange")
                .commit();
    }

    @Override
    void onUserDataLoaded() {

    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_toolbar_fragment, null);
    }

    /**
     * Both menu overrides only delegate to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
