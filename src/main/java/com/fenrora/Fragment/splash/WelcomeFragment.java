/*
 * Runs a two-page welcome pager that moves forward on its own until the user swipes. An 8-second
 * timer moves from page 0 to page 1 if nothing else has been selected. onPageSelected then
 * schedules a further 6-second step as long as the user has not swiped. currentPage holds the page
 * the code itself moved to and selectedPage the last page reported; any selection that differs
 * from currentPage sets userScrolled, which stops all further automatic steps. The two background
 * images are sized from the screen width.
 */
package com.fenrora.Fragment.splash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenrora.BasicApplication;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.DebugLog;
import com.fenrora.R;

public class WelcomeFragment extends BaseFragment {
    /**
     * The page the timers moved to, compared with selectedPage to tell a user swipe from an
     * automatic step.
     */
    private int currentPage = 0;
    private int selectedPage = 0;
    /**
     * Once true it is never reset in this fragment.
     */
    private boolean userScrolled = false;

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome, container, false);

        ViewPager viewPager = (ViewPager)v.findViewById(R.id.viewpager);

        viewPager.setAdapter(new WelcomePagerAdapter(getChildFragmentManager()));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedPage = position;

                // Example: the user swipes from 0 to 1 before 8 seconds, so selectedPage is 1 and
                // currentPage is 0; userScrolled becomes true, and the 8-second timer then finds
                // selectedPage non-zero and does nothing.
                if (selectedPage != currentPage) {
                    userScrolled = true;
                }

                if (position < 2 && !userScrolled) {
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Moves forward only if no other page was selected during the 6
                            // seconds.
                            if (selectedPage == currentPage) {
                                viewPager.setCurrentItem(selectedPage + 1, true);
                                currentPage = (selectedPage + 1);
                            }
                        }
                    }, 6000);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                // currentPage is set before setCurrentItem so that the onPageSelected(1) that
                // follows matches it and is not taken as a user swipe.
                if (currentPage == 0 && selectedPage == 0) {
                    currentPage = 1;
                    viewPager.setCurrentItem(1, true);
                }
            }
        }, 8000);

        ImageView top_bg = (ImageView)v.findViewById(R.id.bg_top);
        ImageView bottom_bg = (ImageView)v.findViewById(R.id.bg_bottom);

        ViewGroup.LayoutParams layoutParams = top_bg.getLayoutParams();
        // Height is 0.2875 times the screen width; for example, 1080 pixels wide gives 310.
        layoutParams.height = (int)(BasicApplication.displayMetrics.widthPixels * 0.2875);
        top_bg.setLayoutParams(layoutParams);

        layoutParams = bottom_bg.getLayoutParams();
        layoutParams.height = (int)(BasicApplication.displayMetrics.widthPixels * 0.2875);
        bottom_bg.setLayoutParams(layoutParams);

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                DebugLog.logDebug("touch fragment");
                // Returning false leaves the touch unconsumed, so it passes on to other handlers.
                return false;
            }
        });

        return v;
    }


    public static class WelcomePagerAdapter extends FragmentPagerAdapter {
        public WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position)
            {
                case 0:
                    return WelcomePage1Fragment.newInstance();
                case 1:
                    return WelcomePage3Fragment.newInstance();
            }

            // Returns null only for positions outside 0 and 1, which a count of 2 keeps the pager
            // from asking for.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
