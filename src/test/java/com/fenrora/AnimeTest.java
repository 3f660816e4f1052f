/*
 * Robolectric tests that drive the anime tab, the anime list, detail and search screens through
 * their views, as a user would. Helpers open MainActivity on a bottom tab, walk view trees
 * depth-first for exact texts or view types, click a label's nearest clickable ancestor, and read
 * the next intent the activity started. Each test acts on the UI, then waits with idleUntil or
 * settle from AppTest for the server's answers before asserting. The assertions cover views,
 * intent extras, and the request and view counters kept by AnimeApi.
 */
package com.fenrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.fenrora.Fragment.AnimeSearchFragment;
import com.fenrora.Fragment.anime.AnimeFilterFragment;
import com.fenrora.Fragment.anime.AnimeWeekFragment;
import com.fenrora.Fragment.anime.OtakuGroupFragment;
import com.fenrora.standin.AnimeApi;
import com.fenrora.standin.ItemApi;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class AnimeTest extends AppTest {
    /** Opens the app's main screen and taps the anime tab. */
    private static MainActivity openAnimeTab() {
        return openTab(3);
    }

    /** Opens the app's main screen and taps the bottom tab at this position (4 is the account). */
    static MainActivity openTab(int position) {
        // Cleared before the activity is built, as launch() in AppTest does, so the main screen
        // starts past the welcome pages.
        BasicApplication.firstUse = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationViewEx navigation = main.findViewById(R.id.navigation);
        navigation.getBottomNavigationItemView(position).performClick();
        // Lets the tab's fragment make its first requests and handle the answers before the
        // activity is handed back.
        settle();
        return main;
    }

    /** Every view under root showing exactly this text. */
    static List<TextView> texts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        // The trimmed text must equal the wanted text, so surrounding spaces are ignored but a
        // partial match is not. Hidden views count too.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) found.add((TextView) root);
        if (root instanceof ViewGroup) {
            // Children are searched in child order, so index 0 of the result is the first match in
            // tree order, not necessarily the topmost on screen.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(texts(((ViewGroup) root).getChildAt(i), text));
        }
        return found;
    }

    static View text(Activity activity, String text) {
        // Searches this window's whole decor view and returns the first match, or null when none
        // shows the text.
        List<TextView> found = texts(activity.getWindow().getDecorView(), text);
        return found.isEmpty() ? null : found.get(0);
    }

    static View waitText(Activity activity, String text) {
        // Fails with AssertionError after idleUntil's timeout if the text never appears, so in
        // practice the lookup below does not return null.
        idleUntil(() -> text(activity, text) != null);
        return text(activity, text);
    }

    /** The card's clickable parent: cards set their listener on the card, not on the title. */
    static void clickCard(View title) {
        // If no ancestor has a listener, the climb reaches the top of the hierarchy and ends in an
        // exception instead of a click.
        View view = title;
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** The text of the screen's toolbar title. */
    static String title(Activity activity) {
        // Assumes the screen has a TextView with id toolbar_title; the cast or the lookup fails
        // otherwise.
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    static Intent next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call gives the next one
        // and null once none are left. peekNextStartedActivity leaves it in place.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Pulls a SwipeRefreshLayout down: runs its refresh listener as the gesture does. */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Reads the private mListener field of the support SwipeRefreshLayout, so this depends on
        // that field's name. Calling onRefresh directly skips the gesture and its spinner.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh();
    }

    static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        // Depth-first search: each fragment is checked itself, then its child fragments, before
        // moving on to the next one. The first match in that order is returned, or null.
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            // Only fragments that are added are searched into, so fragments that are listed but
            // not attached are passed over.
            T found = fragment.isAdded() ? fragment(fragment.getChildFragmentManager(), type) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static int count(RecyclerView list) {
        // Counts adapter items rather than laid-out views, so it includes any row the adapter adds
        // after the data. For example, 21 after one page of 20 below, and 1 for an empty search.
        return list.getAdapter().getItemCount();
    }

    @Test
    public void thisSeasonByWeekday() throws Exception {
        MainActivity main = openAnimeTab();
        // The week fragment sits in a child fragment manager, hence the recursive lookup.
        AnimeWeekFragment week = fragment(main.getSupportFragmentManager(), AnimeWeekFragment.class);
        // 星海旅人 starts on its weekday: tap that weekday's tab (the first tab is Sunday).
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        start.setTimeInMillis(1791208800L * 1000);
        ViewGroup tabs = week.getView().findViewById(R.id.week_tab_layout);
        List<View> titles = new ArrayList<>();
        // Collects the weekday tab titles in tree order, one per day, starting with Sunday.
        collect(tabs, net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ClipPagerTitleView.class, titles);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the tab index.
        // A Tuesday gives 3 - 1 = 2.
        int day = start.get(Calendar.DAY_OF_WEEK) - 1;
        titles.get(day).performClick();
        View days = week.getView().findViewById(R.id.week_viewpager);
        // Searches only the view pager, so the same title elsewhere in the window does not satisfy
        // the wait.
        idleUntil(() -> texts(days, "星海旅人").size() > 0);
        assertNotNull(waitText(main, "正在放送"));
        // A day shown again comes from the cache; a pull clears the days and asks for the one shown.
        titles.get((day + 3) % 7).performClick();
        settle();
        // A second settle also finishes any request started while the first round's answers were
        // handled, so the count read next is final.
        settle();
        int asked = AnimeApi.current().dayRequests();
        titles.get(day).performClick();
        settle();
        // Returning to a day already loaded must not send a new request.
        assertEquals(asked, AnimeApi.current().dayRequests());
        // The fragment's root view is the SwipeRefreshLayout; the cast fails otherwise.
        pullToRefresh((SwipeRefreshLayout) week.getView());
        // Exactly one more request: only the day on screen is asked for again.
        idleUntil(() -> AnimeApi.current().dayRequests() == asked + 1);
        idleUntil(() -> texts(days, "星海旅人").size() > 0);
        settle();
        // After the reload the label appears once in the whole window, not once more per reload.
        assertEquals(1, texts(main.getWindow().getDecorView(), "正在放送").size());
        clickCard(texts(days, "星海旅人").get(0));
        Intent detail = next(main);
        assertEquals(AnimeDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The card passes the anime's id as the int extra "id".
        assertEquals(1, detail.getIntExtra("id", 0));
    }

    static void collect(View root, Class<?> type, List<View> found) {
        // Like texts, but matches by class. The root itself is checked, hidden views are included,
        // and matches are appended to the caller's list.
        if (type.isInstance(root)) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), type, found);
        }
    }

    @Test
    public void pastAnimeByTagAndSeason() {
        MainActivity main = openAnimeTab();
        // The titles are as high as the indicator's 30 dp pill, so the selected one lies on it; tapping 往期 shows its page.
        View tab = fragment(main.getSupportFragmentManager(), OtakuGroupFragment.class).getView();
        List<View> titles = new ArrayList<>();
        collect(tab.findViewById(R.id.tab_layout), net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ClipPagerTitleView.class, titles);
        // 30 dp converted to pixels and rounded. At density 2 that is 60 px, which the second
        // title's height must equal.
        assertEquals(Math.round(30 * main.getResources().getDisplayMetrics().density), titles.get(1).getHeight());
        titles.get(1).performClick();
        // Tapping the second title must move the pager to page 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) tab.findViewById(R.id.viewpager)).getCurrentItem());
        AnimeFilterFragment filter = fragment(main.getSupportFragmentManager(), AnimeFilterFragment.class);
        View root = filter.getView();
        // Tags come first, the tag with most anime on top.
        idleUntil(() -> texts(root.findViewById(R.id.tag_list_container), "日常").size() > 0);
        View group = texts(root.findViewById(R.id.tag_list_container), "日常").get(0);
        while (group.findViewById(R.id.more) == null) group = (View) group.getParent();
        group.findViewById(R.id.more).performClick();
        Intent list = next(main);
        assertEquals(AnimeListActivity.class.getName(), list.getComponent().getClassName());
        // A tag list opens with type 1, the tag as data and the tag as title. Comparing lists
        // reports all three values in one failure.
        assertEquals(Arrays.asList(1, "日常", "日常"), Arrays.asList(list.getIntExtra("type", -1), list.getStringExtra("data"), list.getStringExtra("title")));
        // Switches the filter from tags to seasons.
        root.findViewById(R.id.season_filter_btn).performClick();
        idleUntil(() -> texts(root.findViewById(R.id.season_list_container), "2026年10月新番").size() > 0);
        View season = texts(root.findViewById(R.id.season_list_container), "2026年10月新番").get(0);
        while (season.findViewById(R.id.container) == null) season = (View) season.getParent();
        season.findViewById(R.id.more).performClick();
        list = next(main);
        // A season list opens with type 0 and the season as year and month joined by a hyphen.
        assertEquals(Arrays.asList(0, "2026-10"), Arrays.asList(list.getIntExtra("type", -1), list.getStringExtra("data")));
        // The card is looked up inside that season's group only.
        clickCard(texts(season, "星海旅人").get(0));
        assertEquals(1, next(main).getIntExtra("id", 0));
    }

    /** The list asks for the next page once its last visible row is within four of the end, on a phone screen. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void listPagesToTheEnd() {
        Intent intent = new Intent().putExtra("type", 1).putExtra("data", "日常").putExtra("title", "日常");
        AnimeListActivity activity = Robolectric.buildActivity(AnimeListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The first page of 20 anime plus the row the adapter adds after them.
        idleUntil(() -> count(list) == 21);
        assertEquals("日常", title(activity));
        // 20 a page: scrolling to the end asks for page 2, which holds the last one.
        list.scrollToPosition(19);
        idleUntil(() -> count(list) == 22);
        list.scrollToPosition(21);
        settle();
        // Once page 2 has come back, scrolling to the very end must not add more rows.
        assertEquals(22, count(list));
        assertNotNull(text(activity, "日常短篇18"));
    }

    @Test
    public void detailWithTagsItemsAndRecommendations() {
        AnimeDetailActivity activity = Robolectric.buildActivity(AnimeDetailActivity.class, new Intent().putExtra("id", 1)).setup().get();
        // The title is only set once the detail answer has arrived, so the wait ends on it.
        idleUntil(() -> "星海旅人".equals(title(activity)));
        // Started in October 2026, 14 episodes out.
        assertEquals("2026年10月番", ((TextView) activity.findViewById(R.id.time)).getText().toString());
        assertEquals("更新至第 14 话", ((TextView) activity.findViewById(R.id.update_info)).getText().toString());
        RecyclerView items = activity.findViewById(R.id.item_recyclerview);
        // Two items linked to anime 1 are listed.
        assertEquals(2, count(items));
        assertNotNull(text(activity, ItemApi.current().item(1).title));
        RecyclerView recommend = activity.findViewById(R.id.recommend_recyclerview);
        assertTrue(count(recommend) > 0);
        assertNotNull(text(activity, "星海旅人 剧场版"));
        text(activity, "科幻").performClick();
        Intent tag = next(activity);
        // A tag tapped on the detail screen opens the list with type 2 and the tag as data, unlike
        // the tag groups on the filter page, which use type 1.
        assertEquals(Arrays.asList(2, "科幻"), Arrays.asList(tag.getIntExtra("type", -1), tag.getStringExtra("data")));
        // No id: nothing is asked.
        AnimeDetailActivity none = Robolectric.buildActivity(AnimeDetailActivity.class).setup().get();
        // Only a settle: with no id nothing is requested, so there is no answer to wait for.
        settle();
        assertEquals("", ((TextView) none.findViewById(R.id.title)).getText().toString());
        // A movie not yet shown: the movie badge and its date.
        AnimeDetailActivity movie = Robolectric.buildActivity(AnimeDetailActivity.class, new Intent().putExtra("id", 8)).setup().get();
        idleUntil(() -> "星海旅人 剧场版".equals(title(movie)));
        assertEquals(movie.getString(R.string.anime_will_play_movie), ((TextView) movie.findViewById(R.id.status)).getText().toString());
        // The expected date is computed with the JVM's default time zone instead of being written
        // out, so the check holds in any machine zone as long as the screen formats the date the
        // same way.
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(new Date(1802224800L * 1000)),
                ((TextView) movie.findViewById(R.id.time)).getText().toString());
    }

    @Test
    public void episodesAndPlay() {
        AnimeDetailActivity activity = Robolectric.buildActivity(AnimeDetailActivity.class, new Intent().putExtra("id", 1)).setup().get();
        View episode = waitText(activity, "星海旅人 第1话");
        clickCard(episode);
        // Peeking does not consume the intent, so next() below still returns it.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The click is reported to the server first: episode 1's view count goes up once.
        assertEquals(1, AnimeApi.current().episodeViews(1));
        Intent play = next(activity);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("https://video.example/xinghai/1", play.getDataString());
        // An episode without a link: the server's message, nothing opens.
        AnimeDetailActivity other = Robolectric.buildActivity(AnimeDetailActivity.class, new Intent().putExtra("id", 2)).setup().get();
        clickCard(waitText(other, "樱花学园日常 第3话"));
        idleUntil(() -> "暂无播放地址".equals(ShadowToast.getTextOfLatestToast()));
        // No intent was started for an episode without a link.
        assertNull(next(other));
        // Episode 17's view count is left untouched.
        assertEquals(0, AnimeApi.current().episodeViews(17));
    }

    @Test
    public void searchFromAnimeTab() {
        signIn(1);
        MainActivity main = openAnimeTab();
        // The app loads the signed-in user itself from the stored session, so this waits until it
        // has.
        idleUntil(() -> BasicApplication.user.id == 1);
        OtakuGroupFragment tab = fragment(main.getSupportFragmentManager(), OtakuGroupFragment.class);
        ((Toolbar) tab.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.search, 0);
        Intent intent = next(main);
        // The search screen is opened with the int extra "page" set to 2.
        assertEquals(2, intent.getIntExtra("page", 0));
        // The captured intent is used to build the search screen the tap would have opened.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.search_input)).setText("星海");
        search.findViewById(R.id.toolbar_search).performClick();
        // Waits for one matching title, then checks that the other is present too.
        waitText(search, "星海旅人 剧场版");
        assertNotNull(text(search, "星海旅人"));
        // Nothing found: the list stays empty.
        ((EditText) search.findViewById(R.id.search_input)).setText("不存在的番");
        search.findViewById(R.id.toolbar_search).performClick();
        settle();
        AnimeSearchFragment anime = fragment(search.getSupportFragmentManager(), AnimeSearchFragment.class);
        RecyclerView list = anime.getView().findViewById(R.id.recycler_view);
        // No results: only the one extra row the adapter adds is left.
        assertEquals(1, count(list));
    }

    /** On a recreated screen a pull still reloads the weekday shown. */
    @Test
    public void weekdayReloadsAfterRecreation() throws Exception {
        BasicApplication.firstUse = false;
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationViewEx) controller.get().findViewById(R.id.navigation)).getBottomNavigationItemView(3).performClick();
        settle();
        // recreate() tears the activity down and builds a new one, so fragments and views are
        // looked up again from the new instance.
        MainActivity main = controller.recreate().get();
        settle();
        AnimeWeekFragment week = fragment(main.getSupportFragmentManager(), AnimeWeekFragment.class);
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        start.setTimeInMillis(1791208800L * 1000);
        List<View> titles = new ArrayList<>();
        collect(week.getView().findViewById(R.id.week_tab_layout), net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ClipPagerTitleView.class, titles);
        titles.get(start.get(Calendar.DAY_OF_WEEK) - 1).performClick();
        View days = week.getView().findViewById(R.id.week_viewpager);
        idleUntil(() -> texts(days, "星海旅人").size() > 0);
        // The view object shown before the pull is kept, so the wait below can tell that a reload
        // rebuilt the row.
        TextView shown = texts(days, "星海旅人").get(0);
        pullToRefresh((SwipeRefreshLayout) week.getView());
        // Same text in a different TextView instance means the day was reloaded and shown again
        // after recreation.
        idleUntil(() -> texts(days, "星海旅人").size() > 0 && texts(days, "星海旅人").get(0) != shown);
    }

    /** On a recreated search screen, a keyword typed while the last search is on its way shows only its anime; a tap on the footer asks for the next page. */
    @Test
    public void searchAnimeNewKeywordAndFooter() {
        // Also fills BasicApplication.user right away, so the screen does not wait on loading the
        // user.
        CommunityTest.signedIn(1);
        // The search screen is recreated straight after setup, before any search is made.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("page", 2)).setup().recreate().get();
        settle();
        EditText input = search.findViewById(R.id.search_input);
        input.setText("星海");
        search.findViewById(R.id.toolbar_search).performClick();
        input.setText("樱花学园");
        // The second search is sent without settling, while the first may still be unanswered.
        search.findViewById(R.id.toolbar_search).performClick();
        settle();
        RecyclerView list = fragment(search.getSupportFragmentManager(), AnimeSearchFragment.class).getView().findViewById(R.id.recycler_view);
        // Only the second keyword's results may show; a late answer to the first must not be
        // added.
        assertTrue(texts(list, "樱花学园日常").size() > 0 && texts(list, "星海旅人").isEmpty());
        int shown = count(list);
        // Taps the footer row that shows the no_more text.
        clickCard(texts(list, search.getString(R.string.no_more)).get(0));
        settle();
        // The count is unchanged, so no rows were added by the tap.
        assertEquals(shown, count(list));
    }
}
