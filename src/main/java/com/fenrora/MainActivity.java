/*
 * Hosts the four main pages in a pager switched by the bottom navigation, with a badge for the
 * unread count and a floating button for a new post. Setup first starts an asynchronous version
 * check, then binds the pager to MainPagerAdapter and maps each menu id to a page index.
 * MainPagerAdapter records each fragment it creates in its fragments array. refreshCurrentFragment
 * reads that array to notify the visible page when the tab changes or user data arrives. User data
 * is reloaded on every resume, and its unread count feeds the badge.
 */
package com.fenrora;

import android.content.DialogInterface;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.VersionDataModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.Fragment.DashboardFragment;
import com.fenrora.Fragment.Item.ItemIndexFragment;
import com.fenrora.Fragment.OtakuGroup.OtakuGroupHomeFragment;
import com.fenrora.Fragment.anime.OtakuGroupFragment;
import com.fenrora.View.NonSwipeableViewPager;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class MainActivity extends BaseActivity {

    private NonSwipeableViewPager viewPager;

    private BottomNavigationViewEx bottomNavigation;

    private MainPagerAdapter pagerAdapter;

    private Badge tipView;

    private FloatingActionButton newPostButton;

    /**
     * Builds a badge showing number on the bottom navigation item at tabPosition. Its drag
     * listener is empty, so dragging the badge triggers nothing extra.
     */
    private Badge createTip(int tabPosition, int number) {
        return new QBadgeView(this)
                .setBadgeNumber(number)
                .bindTarget(bottomNavigation.getBottomNavigationItemView(tabPosition))
                .setOnDragStateChangedListener(new Badge.OnDragStateChangedListener() {
                    @Override
                    public void onDragStateChanged(int i, Badge badge, View view) {
                    }
                });
    }

    private void showUpdateDialog(final VersionDataModel.VersionData data) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_found_update);
        // Fills update_description with time, version name, size and description, in that order;
        // the update button then opens data.updateUrl.
        builder.setMessage(String.format(getString(R.string.update_description), data.time, data.versionName, data.size, data.description));
        builder.setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openUrl(data.updateUrl);
            }
        });

        // A newer API version makes the update mandatory.
        if (1 < data.apiVersion) {
            // With no negative button and cancelable set to false, neither back nor an outside tap
            // closes the dialog, so the update button is the only choice.
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton(R.string.btn_cancel, null);
        }
        builder.create().show();
    }

    /**
     * Looks up the fragment at the pager's current position. A slot stays null until the adapter's
     * getItem has run for it, and a created fragment may not be added yet, so both cases are
     * skipped.
     */
    private void refreshCurrentFragment() {
        BaseFragment currentFragment = pagerAdapter.fragments[viewPager.getCurrentItem()];
        if (currentFragment != null && currentFragment.isAdded()) {
            currentFragment.onUserDataUpdated();
        }
    }

    private void checkForUpdate() {
        // Fetches the latest version info. A reply that fails handleResponse or isSuccess is
        // dropped without a message, and request errors get only the base callback handling.
        APIRequestPoolManager.execute(APIPath.INDEX_VERSION, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.INDEX_VERSION)) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body())) {
                    return;
                }

                VersionDataModel versionDataModel = BaseActivity.gson.fromJson(response.body(), VersionDataModel.class);

                if (versionDataModel != null && versionDataModel.isSuccess()) {
                    VersionDataModel.VersionData versionData = versionDataModel.getData();
                    // Compare against this build's version code and API version.
                    if (22 < versionData.versionCode ||
                            1 < versionData.apiVersion) {
                        showUpdateDialog(versionData);
                    }

                }
            }
        });
    }

    @Override
    void initViews() {
        checkForUpdate();
        setupStatusBar();
        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager);
        bottomNavigation = (BottomNavigationViewEx) findViewById(R.id.navigation);
        bottomNavigation.enableAnimation(false);
        bottomNavigation.enableShiftingMode(false);
        bottomNavigation.enableItemShiftingMode(false);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        // A limit of 4 covers all three other pages, so no page is torn down while another is
        // shown.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            // Starts at -1 so the first selection always moves the pager. Reselecting the current
            // tab neither moves the pager nor refreshes the page.
            private int selectedIndex = -1;

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int index;
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        index = 0;
                        break;
                    case R.id.navigation_otaku_group:
                        index = 1;
                        break;
                    case R.id.navigation_anime:
                        index = 2;
                        break;
                    case R.id.navigation_account:
                        index = 3;
                        break;
                    default:
                        return false;
                }
                if (selectedIndex != index) {
                    // Switches without the scroll animation and then refreshes the newly current
                    // fragment.
                    viewPager.setCurrentItem(index, false);
                    refreshCurrentFragment();
                    selectedIndex = index;
                }
                return true;
            }
        });

        newPostButton = (FloatingActionButton) findViewById(R.id.new_otaku_group_post_fab);
        newPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OtakuGroupNewPostActivity.start(MainActivity.this);
            }
        });

        // Selects the item at position 1 as the starting tab.
        bottomNavigation.setCurrentItem(1);
        // Binds the unread badge to the item at position 4 with a count of 0; onUserDataLoaded
        // sets the real number later.
        tipView = createTip(4, 0);
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_main, null);
    }

    @Override
    void onUserDataLoaded() {
        refreshCurrentFragment();

        if (tipView != null) {
            // Clamps negative unread counts to 0, so -2 shows 0 and 5 shows 5.
            int unreadCount = BasicApplication.user.unreadcommunication > 0 ? BasicApplication.user.unreadcommunication : 0;
            tipView.setBadgeNumber(unreadCount);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search opens SearchActivity at page 0. The item still goes to the base class, whose
        // answer is returned.
        if (item.getItemId() == R.id.search) {
            SearchActivity.startAtPage(this, 0);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads user data on every resume, including the first one after creation.
        loadUserData();
    }

    /**
     * Creates the pages lazily. getItem builds a new fragment for positions 0 to 3 and stores it
     * in fragments, so the activity can reach the live instance. getCount fixes the count at 4,
     * which matches the array size and the four navigation indexes.
     */
    public static class MainPagerAdapter extends FragmentPagerAdapter {

        BaseFragment[] fragments = new BaseFragment[4];

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = ItemIndexFragment.newInstance();
                    break;
                case 1:
                    fragment = OtakuGroupHomeFragment.newInstance();
                    break;
                case 2:
                    fragment = OtakuGroupFragment.newInstance();
                    break;
                case 3:
                    fragment = DashboardFragment.newInstance();
                    break;
            }
            // The slot is overwritten whenever getItem runs again for the same position.
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }
}
