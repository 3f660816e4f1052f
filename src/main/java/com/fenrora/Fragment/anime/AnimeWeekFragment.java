/*
 * Builds a seven-day tab bar over a non-swiping pager of day fragments, plus a set of panel
 * fragments filled from the index request. onCreateView sets up the pager and tab strip, selects
 * today's tab in the Asia/Shanghai zone, and posts loadIndex; each successful index reply goes to
 * buildPanels, which swaps the previous panel fragments for one per panel in the reply.
 * Pull-to-refresh clears the day cache, reloads the visible day through the adapter's fragment
 * array, and repeats loadIndex. fragmentTags records the tags of panels added, so the next build
 * can find and remove them.
 */
package com.fenrora.Fragment.anime;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.AnimeIndexModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;
import com.fenrora.View.ContentViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ClipPagerTitleView;

public class AnimeWeekFragment extends BaseFragment {
    private SwipeRefreshLayout swipeRefresh;

    private MagicIndicator tabIndicator;
    private WeekPagerAdapter pagerAdapter;
    private ContentViewPager weekPager;

    private LinearLayout panelContainer;

    /**
     * Tags of the panel fragments currently added, in order; buildPanels clears and refills it.
     */
    private ArrayList<String> fragmentTags = new ArrayList<>();

    public static AnimeWeekFragment newInstance() {
        AnimeWeekFragment fragment = new AnimeWeekFragment();
        return fragment;
    }

    /**
     * Old panels go first, each in its own committed transaction, and the new ones follow in one
     * transaction. Example: three panels get tags panel0, panel1 and panel2, since the count
     * restarts after the list is cleared.
     */
    private void buildPanels(ArrayList<AnimeIndexModel.AnimePanel> contents) {

        if (getFragmentManager() != null) {
            for (String tag : fragmentTags) {
                Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
                getChildFragmentManager().beginTransaction().remove(fragment).commit();
            }
            fragmentTags.clear();
        }

        // Drops any views still in the container before new panels are added to it.
        panelContainer.removeAllViews();
        final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (AnimeIndexModel.AnimePanel panel : contents) {
            String tag = "panel" + fragmentTags.size();
            fragmentTags.add(tag);
            // Each panel fragment gets its title and list and is added into main_layout, the same
            // view as panelContainer.
            ft.add(R.id.main_layout, AnimeCardPanelFragment.newInstance(panel.title, panel.list), tag);
        }
        ft.commit();
    }

    private void loadIndex(){
        // The request carries no data beyond its path.
        APIRequestPoolManager.execute(APIPath.ANIME_GET_INDEX, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.ANIME_GET_INDEX)) {
            @Override
            public void onFinish() {
                // Stops the pull indicator whatever the outcome.
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(Response<String> response) {
                if(!checkApiResponse(response.body())){
                    return;
                }

                AnimeIndexModel data = gson.fromJson(response.body(), AnimeIndexModel.class);

                // A failed check, empty parse or unsuccessful reply keeps the current panels.
                if(data == null || !data.isSuccess()){
                    return;
                }

                buildPanels(data.getData().content);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anime_new, container, false);

        // The inflated root is itself the SwipeRefreshLayout.
        swipeRefresh = (SwipeRefreshLayout) view;
        BasicApplication.applyRefreshColors(swipeRefresh);

        swipeRefresh.setOnRefreshListener(() -> {
            // Refresh touches three things in order: the shared day cache, the day shown and the
            // index panels.
            AnimeDayFragment.clearCache();
            pagerAdapter.getFragment(weekPager.getCurrentItem()).loadWeek();
            loadIndex();
        });

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday in a fixed zone, so the chosen day
        // does not follow the device's own zone.
        final int todayIndex = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).get(Calendar.DAY_OF_WEEK);

        // week ViewPager
        weekPager = (ContentViewPager) view.findViewById(R.id.week_viewpager);
        pagerAdapter = new WeekPagerAdapter(getChildFragmentManager());
        weekPager.setAdapter(pagerAdapter);
        // Pages change only by tab clicks, not by swiping.
        weekPager.setPagingEnabled(false); // disable scrolling

        // week tab indicators
        tabIndicator = (MagicIndicator) view.findViewById(R.id.week_tab_layout);

        // set tab indicator
        CommonNavigator commonNavigator = new CommonNavigator(getContext());
        commonNavigator.setAdjustMode(true);

        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // Matches the pager's count of seven, as each tab index is used as a pager
                // position.
                return 7;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);

                // dimens for tab
                float contentHeight = dpToPx(30.0F);
                float vSpace = UIUtil.dip2px(context, 1.0);
                // Line height is the tab height less 1dp top and bottom, with a radius of a
                // quarter of that. Example: 30dp less 2dp gives 28dp and a 7dp radius.
                float round = (contentHeight - (2 * vSpace)) / 4;

                indicator.setLineHeight(contentHeight - (2 * vSpace));
                indicator.setRoundRadius(round);
                indicator.setYOffset(vSpace);

                indicator.setColors(getResources().getColor(R.color.colorPrimary));
                return indicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ClipPagerTitleView titleView = new ClipPagerTitleView(context);
                // Tab text comes from the pager's titles so both stay in the same order.
                titleView.setText(pagerAdapter.getPageTitle(index).toString());

                titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
                // Text is drawn in the primary color and, where the indicator covers it, clipped
                // to white.
                titleView.setClipColor(Color.WHITE);

                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        weekPager.setCurrentItem(index);
                    }
                });
                return titleView;
            }
        });
        tabIndicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(tabIndicator, weekPager);

        // Sunday (1) maps to page 0 and Saturday (7) to page 6; a Wednesday, 4, selects page 3.
        weekPager.setCurrentItem(todayIndex - 1);

        panelContainer = (LinearLayout) view.findViewById(R.id.main_layout);

        view.post(new Runnable() {
            @Override
            public void run() {
                loadIndex();
            }
        });

        return view;
    }

    public class WeekPagerAdapter extends FragmentPagerAdapter {
        /**
         * One day fragment is created lazily per position, so refresh reaches the same instance
         * the pager shows (instantiateItem keeps restored ones here).
         */
        AnimeDayFragment[] fragments = new AnimeDayFragment[7];

        /**
         * Valid for positions 0 to 6 only; any other index throws from the array.
         */
        public AnimeDayFragment getFragment(int position){
            if(fragments[position] == null){
                fragments[position] = AnimeDayFragment.newInstance(position);
            }
            return fragments[position];
        }

        public WeekPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getFragment(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A restored pager shows the fragments the manager kept, without getItem.
            fragments[position] = (AnimeDayFragment) super.instantiateItem(container, position);
            return fragments[position];
        }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence weekName;

            // Titles run from Sunday at 0 to Saturday at 6, matching todayIndex - 1.
            switch (position) {
                case 0:
                    weekName = "日";
                    break;
                case 1:
                    weekName = "一";
                    break;
                case 2:
                    weekName = "二";
                    break;
                case 3:
                    weekName = "三";
                    break;
                case 4:
                    weekName = "四";
                    break;
                case 5:
                    weekName = "五";
                    break;
                case 6:
                    weekName = "六";
                    break;
                default:
                    weekName = super.getPageTitle(position);
                    break;
            }
            return weekName;
        }
    }
}
