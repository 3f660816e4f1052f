// Stand-in for the MagicIndicator library's ViewPager helper: a small replacement written from
// this app's calls.
package net.lucode.hackware.magicindicator;

import android.support.v4.view.ViewPager;

public class ViewPagerHelper {
    /** Binds the indicator to the pager: the indicator follows the pager's current page. */
    public static void bind(final MagicIndicator indicator, ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.onPageScrolled(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                indicator.onPageSelected(position);
            }

            // Scroll states stop here; the library passes them on to the indicator's
            // onPageScrollStateChanged.
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        indicator.onPageSelected(viewPager.getCurrentItem());
    }
}
