/*
 * Drives one launch of the app from its launcher to the community feed and prints a report instead
 * of asserting anything. start follows whichever path the launcher shows on this run, welcome
 * pages or countdown, then polls for the activity the launcher starts and builds MainActivity from
 * that intent. It then finds the community fragment and the page its pager shows, and lays the
 * window out repeatedly until that page yields some text. texts walks a view tree depth first and
 * collects the visible texts in layout order.
 */
package com.fenrora;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrora.Fragment.OtakuGroup.OtakuGroupHomeFragment;
import com.fenrora.Fragment.splash.WelcomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a user does: the stand-in server runs (AppTest points the server setting at it),
 * the launcher opens under Robolectric, then what the main screen shows is printed.
 * Run: mvn -B -q test -Dtest=StartApp
 */
public class StartApp extends AppTest {
    @Test
    public void start() {
        StringBuilder report = new StringBuilder("stand-in server: " + BasicApplication.serverUrl + "\n");
        SplashScreenActivity launcher = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        settle();
        // A WelcomeFragment under the "splash" tag means first use. Any other fragment there is
        // taken as the countdown splash.
        if (launcher.getSupportFragmentManager().findFragmentByTag("splash") instanceof WelcomeFragment) {
            report.append("launcher: first use, welcome pages; tapping the last page's button\n");
            // Eight seconds of main-looper time moves the pages on to the last one, whose finish
            // button is then clicked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            launcher.findViewById(R.id.finish).performClick();
        } else {
            report.append("launcher: splash, waiting for its countdown\n");
        }
        Intent next = null;
        // Polls for at most eight one-second steps. getNextStartedActivity removes the intent it
        // returns, so the loop ends on the first launch. If nothing is launched, next stays null.
        for (int second = 0; second < 8 && next == null; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(launcher).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        report.append("main screen: ").append(main.getClass().getSimpleName()).append(", selected tab: ")
                .append(navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle()).append('\n');
        OtakuGroupHomeFragment community = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OtakuGroupHomeFragment) community = (OtakuGroupHomeFragment) fragment;
        }
        ViewPager pages = community.getView().findViewById(R.id.viewpager);
        report.append("community page: ").append(pages.getAdapter().getPageTitle(pages.getCurrentItem())).append('\n');
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>".
        View page = community.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + pages.getCurrentItem()).getView();
        List<String> lines = new ArrayList<>();
        // Makes at most 50 passes and stops once eight texts are found. Each pass forces a 1080 by
        // 1920 pixel measure and layout of the whole window, because a RecyclerView creates and
        // binds its rows only during layout. The list is cleared first so texts from an earlier
        // pass are not counted twice.
        for (int i = 0; i < 50 && lines.size() < 8; i++) {
            settle();
            View root = main.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            lines.clear();
            texts(page, lines);
        }
        report.append("first lines of the feed:\n");
        for (String line : lines.subList(0, Math.min(8, lines.size()))) report.append("  ").append(line).append('\n');
        System.out.println(report);
    }

    /**
     * A view that isn't VISIBLE is skipped along with its whole subtree, and empty TextViews are
     * skipped too. Newlines become spaces so each text fills one report line.
     */
    private static void texts(View view, List<String> lines) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), lines);
        }
    }
}
