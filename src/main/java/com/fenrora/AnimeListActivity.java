/*
 * Shows a list of anime picked by a type code and a data string, under a caller-supplied title:
 * launch() packs all three into the Intent, and initViews() reads them back and hands type and
 * data to AnimeListFragment in the view_fragment container.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;

import com.fenrora.Fragment.anime.AnimeListFragment;

public class AnimeListActivity extends BaseActivity {

    private int type = 0;
    private String data = "";

    public static void launch(Context context, int type, String data, String title){
        Intent intent = new Intent(context, AnimeListActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("data", data);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_toolbar_fragment, null);
    }

    @Override
    void initViews() {
        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("title"));
        // getStringExtra returns null when the extra is absent, so data can end up null despite
        // its "" default.
        data = getIntent().getStringExtra("data");
        type = getIntent().getIntExtra("type", 0);
        getSupportFragmentManager().beginTransaction().add(R.id.view_fragment, AnimeListFragment.newInstance(type, data)).commit();
    }

    @Override
    void onUserDataLoaded() {

    }
}
