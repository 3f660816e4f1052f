/*
 * Shows one keyword box over three swipeable search pages and sends each search to all three at
 * once. The fields hold the page fragments: they are created in initViews and replaced by
 * instantiateItem when the pager returns restored ones, so performSearch reaches the live
 * instances. Launch helpers open the screen at a given page or with a keyword that is searched
 * right after setup. A user whose id is below 1 is sent to login instead.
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
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrora.Fragment.AnimeSearchFragment;
import com.fenrora.Fragment.PlaceholderFragment;
import com.fenrora.Fragment.SearchFragment;
import com.fenrora.Fragment.SearchPostFragment;

public class SearchActivity extends BaseActivity {
    private EditText keywordInput;
    private AppCompatImageView searchButton;
    private android.support.design.widget.TabLayout tabLayout;
    private SearchPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    private SearchFragment itemSearchFragment;
    private SearchPostFragment otakuGroupSearchFragment;
    private AnimeSearchFragment animeSearchFragment;

    public static void startAtPage(Context context, int pageNumber) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("page", pageNumber);
        context.startActivity(intent);
    }

    public static void startWithKeyword(Context context, String keyword) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("keyword", keyword);
        context.startActivity(intent);
    }

    public static void startAtPageWithTransition(android.support.v7.app.AppCompatActivity activity, int pageNumber) {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("page", pageNumber);
        activity.startActivity(intent);
        // Replaces the default window animation with a fade in and fade out; the call must follow
        // startActivity to apply to that launch.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * An empty keyword does nothing. Otherwise every page gets the keyword, not only the visible
     * one, and then the keyboard is hidden and the input loses focus.
     */
    private void performSearch() {
        String keyword = keywordInput.getText().toString();
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        itemSearchFragment.setSearchText(keyword);
        otakuGroupSearchFragment.setSearchText(keyword);
        animeSearchFragment.setKeyword(keyword);
        hideKeyboard();
        keywordInput.clearFocus();
    }

    @Override
    void initViews() {
        // Any shared user id below 1 opens login and closes this screen before the views are set
        // up.
        if (BasicApplication.user.id < 1) {
            LoginActivity.start(this);
            finish();
            return;
        }
        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        keywordInput = (EditText) findViewById(R.id.search_input);
        searchButton = (AppCompatImageView) findViewById(R.id.toolbar_search);
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; other actions return false
                // and are left to default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                performSearch();
                return true;
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSearch();
            }
        });
        /*
         * initialize view pager
         */
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter hands out these same instances, or the restored ones after a recreation, so
        // performSearch can reach every page directly.
        itemSearchFragment = SearchFragment.newInstance();
        otakuGroupSearchFragment = SearchPostFragment.newInstance();
        animeSearchFragment = AnimeSearchFragment.newInstance();
        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of 3 keeps every created page alive while swiping, so no page
        // is torn down between searches.
        viewPager.setOffscreenPageLimit(3);
        // Tab labels come from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // The page extra defaults to 0, the first page.
        viewPager.setCurrentItem(getIntent().getIntExtra("page", 0));
        /*
         * if keyword exists, perform search
         */
        if (getIntent().hasExtra("keyword")) {
            keywordInput.setText(getIntent().getStringExtra("keyword"));
            // The text is set first so performSearch can read it; the search itself is posted to
            // run after initViews returns.
            keywordInput.post(new Runnable() {
                @Override
                public void run() {
                    keywordInput.requestFocus();
                    performSearch();
                }
            });
        } else {
            keywordInput.requestFocus();
        }
    }

    @Override
    void onUserDataLoaded() {

    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_search, null);
    }
    
    private class SearchPagerAdapter extends FragmentPagerAdapter {
        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 2 return the instances created in initViews.
            switch (position) {
                case 0:
                    return itemSearchFragment;
                case 1:
                    return otakuGroupSearchFragment;
                case 2:
                    return animeSearchFragment;
                default:
                    return PlaceholderFragment.newInstance(position);
            }
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A recreated activity's pager shows the fragments the manager restored, without
            // getItem: the fields follow them.
            Object fragment = super.instantiateItem(container, position);
            if (position == 0) itemSearchFragment = (SearchFragment) fragment;
            if (position == 1) otakuGroupSearchFragment = (SearchPostFragment) fragment;
            if (position == 2) animeSearchFragment = (AnimeSearchFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at 3, matching the pages that have fields and titles.
            return 3;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return SearchActivity.this.getString(R.string.title_item);
                case 1:
                    return SearchActivity.this.getString(R.string.title_otaku_group);
                case 2:
                    return SearchActivity.this.getString(R.string.title_anime);
            }
            return super.getPageTitle(position);
        }
    }
}
