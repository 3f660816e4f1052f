/*
 * Shows a three-page pager of group lists (the follow page, the recommended page and the full
 * list) under a tab strip, with a toolbar search action and an avatar button. The avatar opens the
 * user detail screen when the stored user id is positive and the login screen otherwise.
 * HomePagerAdapter records each page it creates or restores in its fragments array. Through that
 * array the pager's scroll listener can refresh the follow page, and onUserDataUpdated can pass
 * user changes on to pages already added. A user with id 0 starts on the recommended page, and the
 * follow page moves to that page itself when it reports being empty.
 */
package com.fenrora.Fragment.OtakuGroup;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fenrora.BasicApplication;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.LoginActivity;
import com.fenrora.R;
import com.fenrora.SearchActivity;
import com.fenrora.UserDetailActivity;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ClipPagerTitleView;

/**
 * 二次元小组标签页首页
 */
public class OtakuGroupHomeFragment extends BaseFragment {

    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;
    private Toolbar toolbar;
    private ImageView avatarView;

    private MagicIndicator magicIndicator;

    public static OtakuGroupHomeFragment newInstance() {
        OtakuGroupHomeFragment fragment = new OtakuGroupHomeFragment();
        return fragment;
    }

    /**
     * The tab strip is built after the pager has its adapter, and ViewPagerHelper.bind comes after
     * setNavigator, so the tabs track the pager's scroll offsets from the first swipe.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_index_otaku_group, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        toolbar.inflateMenu(R.menu.search_menu);
        // Only the search item is handled here; returning false for any other item leaves it
        // unconsumed.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() != R.id.search) {
                return false;
            }
            SearchActivity.startAtPage(getContext(), 0);
            return true;
        });

        avatarView = (ImageView) view.findViewById(R.id.avatar);

        avatarView.setOnClickListener(clickedView -> {

            if (BasicApplication.user.id > 0) {
                UserDetailActivity.launch(getContext());
            } else {
                LoginActivity.start(getContext());
            }
        });

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of 2 keeps both other pages alive from any position, so the
        // slots filled in HomePagerAdapter keep pointing at attached pages.
        viewPager.setOffscreenPageLimit(2);

        magicIndicator = (MagicIndicator) view.findViewById(R.id.tab_layout);

        CommonNavigator commonNavigator =
            new CommonNavigator(getContext());

        commonNavigator.setAdapter(new CommonNavigatorAdapter() {

            // Must match HomePagerAdapter.getCount, or tabs and pages would stop lining up one to
            // one.
            @Override public int getCount() {
                return 3;
            }

            @Override public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator =
                    new LinePagerIndicator(context);
                // The line is the 30dp height less the offset above and below, and its corner
                // radius is a quarter of that height; for example 30 - 2 × 1 = 28dp gives a 7dp
                // radius, so the line ends are rounded.
                float height = dpToPx(30);
                float yOffset = UIUtil.dip2px(context, 1.0);
                indicator.setLineHeight(height - yOffset * 2);
                indicator.setRoundRadius((height - yOffset * 2) / 4.0f);
                indicator.setYOffset(yOffset);
                indicator.setColors(OtakuGroupHomeFragment.this.getResources().getColor(R.color.colorPrimary));
                return indicator;
            }

            @Override public IPagerTitleView getTitleView(Context context, int index) {
                ClipPagerTitleView titleView =
                    new ClipPagerTitleView(context);
                // Titles must stay in the same order as HomePagerAdapter.getPageTitle and the
                // pages created in HomePagerAdapter.getItem.
                String text = index == 0 ? "我的" : (index == 1 ? "推荐" : "全部");
                titleView.setText(text);
                titleView.setTextColor(OtakuGroupHomeFragment.this.getResources().getColor(R.color.colorPrimary));
                // Title text is drawn in the primary colour, and the part that the indicator
                // covers is drawn in white.
                titleView.setClipColor(Color.WHITE);
                titleView.setOnClickListener(new View.OnClickListener() {

                    @Override public void onClick(View v) {
                        // index is the position of this tab, so a tap moves the pager straight to
                        // the matching page.
                        viewPager.setCurrentItem(index);
                    }
                });
                return titleView;
            }
        });

        magicIndicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(magicIndicator, viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override public void onPageScrolled(int position, float positionOffset,
                                                 int positionOffsetPixels) {
                // ViewPager reports the leftmost visible page, so this case fires on every scroll
                // callback while page 0 is on screen, including a swipe between pages 0 and 1. The
                // slot is null until the follow page is created, hence the null and isAdded
                // checks.
                switch (position) {
                    case 0: {
                        OtakuGroupFollowFragment fragment =
                            (OtakuGroupFollowFragment) ((HomePagerAdapter) viewPager.getAdapter()).fragments[0];
                        if (fragment != null && fragment.isAdded()) {
                            fragment.refreshIfSettingChanged();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            @Override public void onPageSelected(int position) {
            }

            @Override public void onPageScrollStateChanged(int state) {
            }
        });

        // Done after the listener is added, so the jump to page 1 goes through the same scroll
        // callbacks as a user swipe.
        if (BasicApplication.user.id == 0) {
            viewPager.setCurrentItem(1);
        }

        return view;
    }

    /**
     * Must be called only after onCreateView, because it uses avatarView and pagerAdapter. It
     * makes the avatar visible and loads it circle-cropped from the server URL plus the user's
     * avatar path.
     */
    @Override public void onUserDataUpdated() {

        avatarView.setVisibility(View.VISIBLE);
        getImageManager().load(BasicApplication.serverUrl + "API/" + BasicApplication.user.avatarUrl
        )
                .circleCrop()
            .transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                .into(avatarView);

        // Pages not created yet are null and are skipped; they read the user data themselves when
        // they are built.
        for (BaseFragment fragment : pagerAdapter.fragments) {
            if (fragment != null && fragment.isAdded()) {
                fragment.onUserDataUpdated();
            }
        }
    }

    /**
     * Records each page in fragments by position so the outer fragment can reach them.
     * A slot stays null until its page is created.
     */
    public class HomePagerAdapter extends FragmentPagerAdapter {

        /**
         * Indexed by pager position 0 to 2, which matches getCount; a slot is overwritten whenever
         * its page is created or restored.
         */
        BaseFragment[] fragments = new BaseFragment[3];

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Any position outside 0 to 2 leaves fragment null, and the null is then stored and
         * returned.
         */
        @Override public Fragment getItem(int position) {
            BaseFragment fragment = null;
            switch (position) {
                case 0: {
                    OtakuGroupFollowFragment followFragment = OtakuGroupFollowFragment.newInstance();
                    followFragment.setEmptyListener(new OtakuGroupFollowFragment.EmptyListener() {

                        @Override public void onEmpty() {
                            // Switches to the recommended page with a smooth scroll when the
                            // follow page reports having nothing to show.
                            viewPager.setCurrentItem(1, true);
                        }
                    });
                    fragment = followFragment;
                    break;
                }
                case 1:
                    fragment = OtakuGroupFragment.newInstance();
                    break;
                case 2:
                    fragment = OtakuGroupListFragment.newInstance();
                    break;
            }
            fragments[position] = fragment;
            return fragment;
        }

        // A restored fragment manager hands back the pages it kept without calling getItem: they
        // are recorded here too, and the follow page gets its listener again.
        @Override public Object instantiateItem(ViewGroup container, int position) {
            BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            if (fragment instanceof OtakuGroupFollowFragment) {
                ((OtakuGroupFollowFragment) fragment).setEmptyListener(() -> viewPager.setCurrentItem(1, true));
            }
            return fragment;
        }

        @Override public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "我的";
                case 1:
                    return "推荐";
                case 2:
                    return "全部";
                default:
                    // Unreachable for the three positions that getCount reports.
                    return super.getPageTitle(position);
            }
        }
    }
}
