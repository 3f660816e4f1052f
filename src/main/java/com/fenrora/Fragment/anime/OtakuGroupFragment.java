/*
 * Builds a page with a toolbar, which has a search action and an avatar button, above a two-page
 * ViewPager holding a week fragment and the filter fragment. A MagicIndicator CommonNavigator
 * draws two tab labels and a rounded line indicator, and ViewPagerHelper keeps it in step with the
 * pager. When user data changes, onUserDataUpdated loads the avatar and passes the update to each
 * page fragment that is attached.
 */
package com.fenrora.Fragment.anime;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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

public class OtakuGroupFragment extends BaseFragment {
    public static OtakuGroupFragment newInstance() {
        OtakuGroupFragment fragment = new OtakuGroupFragment();
        return fragment;
    }
    private Toolbar toolbar;
    private ImageView avatar;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private MagicIndicator tabIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_index_otaku_group,container,false);
        toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.search_menu);
        // Only the search item is consumed; any other item returns false and is not handled here.
        toolbar.setOnMenuItemClickListener(item -> {
            if(item.getItemId() != R.id.search){
                return false;
            }
            SearchActivity.startAtPage(getContext(),2);
            return true;
        });
        avatar = (ImageView)view.findViewById(R.id.avatar);
        avatar.setOnClickListener((v)->{
            // A positive user id counts as signed in; otherwise the login screen opens.
            if(BasicApplication.user.id > 0){
                UserDetailActivity.launch(getContext());
            }else{
                LoginActivity.start(getContext());
            }
        });
        viewPager = (ViewPager)view.findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabIndicator = (MagicIndicator)view.findViewById(R.id.tab_layout);

        CommonNavigator navigator = new CommonNavigator(getContext());
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // Matches TabPagerAdapter's count of 2 so each label maps to one page.
                return 2;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);

                // The pill is 30 dp tall less 1 dp at top and bottom, and its corner radius is a
                // quarter of that height. At density 3 that is 90 - 2 * 3 = 84 px high with a 21
                // px radius, offset by 3 px.
                float indicatorHeight = dpToPx(30.0F);
                float extraOffset     = UIUtil.dip2px(context, 1.0);
                indicator.setLineHeight(indicatorHeight - 2*extraOffset);
                indicator.setRoundRadius((indicatorHeight - 2*extraOffset)/4);
                indicator.setYOffset(extraOffset);
                indicator.setColors(OtakuGroupFragment.this.getResources().getColor(R.color.colorPrimary));
                return indicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                ClipPagerTitleView titleView = new ClipPagerTitleView(context);
                // Index 0 and 1 take the two fixed labels, in the same order as the fragments in
                // TabPagerAdapter.
                titleView.setText(index == 0 ? "新番" : "往期");
                titleView.setTextColor(OtakuGroupFragment.this.getResources().getColor(R.color.colorPrimary));
                // The text is colorPrimary, and white is the clip color used where the
                // colorPrimary indicator covers the label.
                titleView.setClipColor(Color.WHITE);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(index);
                    }
                });
                return titleView;
            }
        });
        tabIndicator.setNavigator(navigator);
        ViewPagerHelper.bind(tabIndicator, viewPager);

        return view;
    }
    /**
     * Pager fragments that are not yet added are skipped, since the pager may not have attached
     * them.
     */
    @Override
    public void onUserDataUpdated() {
        avatar.setVisibility(View.VISIBLE);
        getImageManager()
                .load(BasicApplication.serverUrl + "API/" + BasicApplication.user.avatarUrl)
                .circleCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                .into(avatar);
        for(BaseFragment fragment : pagerAdapter.fragments){
            if(fragment != null && fragment.isAdded()){
                fragment.onUserDataUpdated();
            }
        }
    }

    /**
     * Creates both page fragments up front and returns those same instances from getItem, which
     * lets onUserDataUpdated reach them through the array; position 0 is the week fragment and 1
     * the filter fragment.
     */
    public class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        BaseFragment[] fragments = new BaseFragment[2];
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments[0] = AnimeWeekFragment.newInstance();
            fragments[1] = AnimeFilterFragment.newInstance();
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
