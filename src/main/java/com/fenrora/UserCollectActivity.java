/*
 * Shows the logged-in user's collected items and collected group posts as two tabs in a ViewPager.
 * After the login check, initViews joins the pager to the tab layout, which takes its labels from
 * getPageTitle.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.fenrora.Fragment.Item.CollectItemFragment;
import com.fenrora.Fragment.OtakuGroup.OtakuGroupPostListFragment;

/**
 * The logged-in user's collections: items in the first tab, group posts in the second.
 */
public class UserCollectActivity extends BaseActivity {
    public static void start(Context context) {
        Intent intent = new Intent(context, UserCollectActivity.class);
        context.startActivity(intent);
    }

    @Override
    void initViews() {
        // If requireLogin returns true, the pager is never set up.
        if (requireLogin()) {
            return;
        }

        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_user_collect);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new CollectPagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_user_collect, null);
    }

    @Override
    void onUserDataLoaded() {

    }

    private class CollectPagerAdapter extends FragmentPagerAdapter {
        CollectPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                // A new fragment is built on each call; FragmentPagerAdapter asks for one only
                // when the fragment manager has none for the position, so a restored tab is reused
                // rather than rebuilt.
                return CollectItemFragment.newInstance();
            }
            // Every position other than 0 gives the post list; getCount limits positions to 0 and
            // 1.
            return OtakuGroupPostListFragment.newInstance();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.tab_collect_item : R.string.tab_collect_post);
        }
    }
}
