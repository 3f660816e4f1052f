/*
 * Lists the items of one group, whose id comes from the "gid" extra, inside an ItemListFragment
 * from the layout. A bar of sort buttons and a filter toggle change sortType and filterCheaper.
 * updateSortViews and updateFilterViews recolor the labels and pass the new value to the fragment,
 * which listFragment must be set for before any click.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrora.Fragment.Item.ItemListFragment;

public class ItemListActivity extends BaseActivity {
    private ItemListFragment listFragment;

    private RelativeLayout sortPopularButton;
    private RelativeLayout sortNewButton;
    private RelativeLayout sortPriceButton;
    private RelativeLayout filterCheaperButton;

    private TextView sortPopularText;
    private TextView sortNewText;
    private TextView sortPriceText;
    private TextView filterCheaperText;

    /**
     * 0 and 1 are set by the popular and new buttons; 2 and 3 come from the price button,
     * depending on priceAscending.
     */
    private int sortType = 0;
    private int filterCheaper = 0;
    private boolean priceAscending = false;

    public static void start(Context context, int gid, String title) {
        Intent intent = new Intent(context, ItemListActivity.class);
        intent.putExtra("gid", gid);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Highlights the active label in colorPrimary and greys the others. The price label is
     * rewritten every time, so its arrow follows priceAscending in all three branches. The new
     * order is then sent to the fragment.
     */
    private void updateSortViews() {
        int defaultTextColor = getResources().getColor(R.color.darkGray);

        switch (sortType) {
            case 0:
                sortPopularText.setTextColor(getResources().getColor(R.color.colorPrimary));
                sortNewText.setTextColor(defaultTextColor);
                sortPriceText.setText(String.format(getString(R.string.btn_sort_price), getString(priceAscending ? R.string.arrow_out_line_up : R.string.arrow_out_line_down)));
                sortPriceText.setTextColor(defaultTextColor);
                break;
            case 1:
                sortPopularText.setTextColor(defaultTextColor);
                sortNewText.setTextColor(getResources().getColor(R.color.colorPrimary));
                sortPriceText.setText(String.format(getString(R.string.btn_sort_price), getString(priceAscending ? R.string.arrow_out_line_up : R.string.arrow_out_line_down)));
                sortPriceText.setTextColor(defaultTextColor);
                break;
            case 2:
            case 3:
                sortPopularText.setTextColor(defaultTextColor);
                sortNewText.setTextColor(defaultTextColor);
                sortPriceText.setText(String.format(getString(R.string.btn_sort_price), getString(priceAscending ? R.string.arrow_out_line_up : R.string.arrow_out_line_down)));
                sortPriceText.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
        }

        listFragment.setOrder(sortType);
    }

    private void updateFilterViews() {
        int defaultTextColor = getResources().getColor(R.color.darkGray);

        if (filterCheaper == 1) {
            filterCheaperText.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else {
            filterCheaperText.setTextColor(defaultTextColor);
        }

        listFragment.setCheaper(filterCheaper);
    }

    @Override
    void initViews() {
        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing gid only shows a toast; the fragment then gets the default -1 as its group id.
        if (!getIntent().hasExtra("gid")) {
            showLongToast(getString(R.string.argument_error));
        }

        if (getIntent().hasExtra("title")) {
            setTitle(Html.fromHtml(getIntent().getStringExtra("title")));
        } else {
            setTitle(R.string.title_item_list);
        }

        // The fragment is declared in the layout, so it is looked up by id instead of being added
        // by a transaction.
        listFragment = (ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list_fragment);
        listFragment.setGroupId(getIntent().getIntExtra("gid", -1));

        sortPopularText = findViewById(R.id.sort_popular);
        sortPopularButton = findViewById(R.id.sort_popular_btn);
        sortPopularButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A repeat tap on the sort that is already active is ignored, so the fragment is
                // not told to reorder again.
                if (sortType != 0) {
                    sortType = 0;
                    updateSortViews();
                }
            }
        });
        sortPopularText.setTextColor(getResources().getColor(R.color.colorPrimary));

        sortNewText = findViewById(R.id.sort_new);
        sortNewButton = findViewById(R.id.sort_new_btn);
        sortNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortType != 1) {
                    sortType = 1;
                    updateSortViews();
                }
            }
        });

        sortPriceText = findViewById(R.id.sort_price);
        sortPriceButton = findViewById(R.id.sort_price_btn);
        sortPriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sort type is chosen from the direction before the flip. Example: starting
                // with priceAscending false, the first tap sets sortType 3 and priceAscending
                // true, and the next tap sets 2 and false.
                sortType = priceAscending ? 2 : 3;
                priceAscending = !priceAscending;
                updateSortViews();
            }
        });
        sortPriceText.setText(String.format(getString(R.string.btn_sort_price), getString(priceAscending ? R.string.arrow_out_line_down : R.string.arrow_out_line_up)));

        filterCheaperText = findViewById(R.id.filter_cheaper);
        filterCheaperButton = findViewById(R.id.filter_cheaper_btn);
        filterCheaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Math.abs(x - 1) toggles between 0 and 1: 0 becomes 1 and 1 becomes 0.
                filterCheaper = Math.abs(filterCheaper - 1);
                updateFilterViews();
            }
        });
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_item_list, null);
    }

    @Override
    void onUserDataLoaded() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search:
                SearchActivity.startAtPage(this, 0);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
