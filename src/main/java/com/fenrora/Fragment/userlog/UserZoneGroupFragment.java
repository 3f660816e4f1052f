/*
 * Hosts a two-tab pager for one user, whose uid arrives through the arguments set by newInstance
 * and is handed to a post list and a reply list. onCreateView finds the tab bar and the pager,
 * then setupPager builds the adapter and links the tabs to the pager, which takes its tab titles
 * from getPageTitle.
 */
package com.fenrora.Fragment.userlog;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrora.Fragment.BaseFragment;
import com.fenrora.Fragment.PlaceholderFragment;
import com.fenrora.R;

public class UserZoneGroupFragment extends BaseFragment {
    private ViewPager viewPager;
    private GroupPagerAdapter pagerAdapter;
    private TabLayout tabLayout;

    private void setupPager() {
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        pagerAdapter = new GroupPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    public static UserZoneGroupFragment newInstance(int uid) {
        UserZoneGroupFragment fragment = new UserZoneGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("uid", uid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_zone_otaku_group_container, container, false);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        setupPager();
        return rootView;
    }

    private class GroupPagerAdapter extends FragmentPagerAdapter {
        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the post list and position 1 is the reply list; getInt falls back to 0
            // when the uid key is absent. With getCount at 2, the pager never asks for the
            // placeholder branch.
            switch (position) {
                case 0:
                    return UserZonePostFragment.newInstance(UserZoneGroupFragment.this.getArguments().getInt("uid", 0));
                case 1:
                    return UserZoneReplyFragment.newInstance(UserZoneGroupFragment.this.getArguments().getInt("uid", 0));
                default:
                    return PlaceholderFragment.newInstance(position);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.otaku_group_post);
                case 1:
                    return getString(R.string.otaku_group_post_reply);
                default:
                    return "";
            }
        }
    }
}
