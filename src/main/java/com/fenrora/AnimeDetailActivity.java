/*
 * Shows the detail screen for one anime: launch() puts the integer id into the Intent under "id",
 * and initViews() reads it back (0 when the extra is missing) and adds AnimeDetailFragment to the
 * view_fragment container of the toolbar layout.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;

import com.fenrora.Fragment.anime.AnimeDetailFragment;

public class AnimeDetailActivity extends BaseActivity {

    public static void launch(Context context, int id){
        Intent intent = new Intent(context, AnimeDetailActivity.class);
        intent.putExtra("id", id);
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
        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.view_fragment, AnimeDetailFragment.newInstance(getIntent().getIntExtra("id", 0)))
                .commitAllowingStateLoss();
    }

    @Override
    void onUserDataLoaded() {
    }
}
