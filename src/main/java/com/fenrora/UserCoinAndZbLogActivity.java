/*
 * Shows the logged-in user's two logs as tabs, with a floating button that opens the coin-to-zb
 * conversion dialog. initViews builds both log fragments once, gives them one shared scroll
 * listener that hides the button, and hands them to the pager adapter by position. A finished
 * conversion reloads the user data and refreshes whichever log fragments are attached, and
 * switching tabs shows the button again.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.fenrora.Fragment.dialog.CoinToZbDialog;
import com.fenrora.Fragment.userlog.CoinLogFragment;
import com.fenrora.Fragment.userlog.ZbLogFragment;

/**
 * The logged-in user's coin log and zb log in two tabs, with a button that converts coins to zb.
 * The button hides while a log is scrolled down and comes back when the tab changes.
 */
public class UserCoinAndZbLogActivity extends BaseActivity {
    /**
     * Made in initViews and returned by the pager adapter, so the conversion listener refreshes
     * the same instances the pager shows.
     */
    private CoinLogFragment coinLogFragment;
    private ZbLogFragment zbLogFragment;
    private FloatingActionButton convertButton;

    /**
     * Called by the log fragments as their lists scroll down; a single instance serves both logs
     * here.
     */
    public interface CoinLogListener {
        void onScrolledDown();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, UserCoinAndZbLogActivity.class);
        context.startActivity(intent);
    }

    @Override
    void initViews() {
        if (requireLogin()) {
            return;
        }

        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_coin_and_zb_log);

        convertButton = (FloatingActionButton) findViewById(R.id.cover_coin_to_zb_fab);
        convertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoinToZbDialog dialog = CoinToZbDialog.newInstance();
                dialog.setListener(new CoinToZbDialog.OnConvertCompleteListener() {
                    @Override
                    public void onConvertComplete() {
                        // Both balances changed, so both logs and the user data are reloaded.
                        loadUserData();
                        // A fragment that is not yet attached has no list to refresh, so it is
                        // skipped.
                        if (coinLogFragment.isAdded()) coinLogFragment.refresh();
                        if (zbLogFragment.isAdded()) zbLogFragment.refresh();
                    }
                });
                dialog.show(getSupportFragmentManager(), "coinToZb");
            }
        });

        // This listener only hides the button; it comes back through onPageSelected below, not on
        // scrolling up.
        CoinLogListener scrollListener = new CoinLogListener() {
            @Override
            public void onScrolledDown() {
                convertButton.hide();
            }
        };
        coinLogFragment = CoinLogFragment.newInstance();
        coinLogFragment.setListener(scrollListener);
        zbLogFragment = ZbLogFragment.newInstance();
        zbLogFragment.setScrollListener(scrollListener);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new LogPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Any tab change shows the button, even if it was not hidden.
                convertButton.show();
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_user_coin_and_zb_log, null);
    }

    @Override
    void onUserDataLoaded() {

    }

    private class LogPagerAdapter extends FragmentPagerAdapter {
        LogPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it holds no fragment for that position
            // yet; it then receives the instances made in initViews.
            return position == 0 ? coinLogFragment : zbLogFragment;
        }

        @Override
        public int getCount() {
            // Two tabs: position 0 is the coin log and 1 the zb log, the same mapping getItem and
            // getPageTitle use.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.tab_coin_log : R.string.tab_zb_log);
        }
    }
}
