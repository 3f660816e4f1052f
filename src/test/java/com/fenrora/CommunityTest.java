/*
 * Robolectric tests for the community pages: the follow feed, the recommended feed with its
 * banner, the list of groups, a group's page and the new-post editor. A test first sets up the
 * server through GroupApi or store(), then opens a screen. MainActivity is built lazily once per
 * test, and its pages are found inside OtakuGroupHomeFragment's child fragments. shown lays views
 * out at phone width, so list rows exist before their texts are read. Assertions check visible
 * texts, the next started intent, and the posts and follows the server recorded.
 */
package com.fenrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrora.DataModel.UserModel;
import com.fenrora.Fragment.OtakuGroup.OtakuGroupFollowFragment;
import com.fenrora.Fragment.OtakuGroup.OtakuGroupFragment;
import com.fenrora.Fragment.OtakuGroup.OtakuGroupHomeFragment;
import com.fenrora.Fragment.OtakuGroup.OtakuGroupListFragment;
import com.fenrora.standin.GroupApi;
import com.google.gson.JsonObject;
import com.youth.banner.Banner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class CommunityTest extends AppTest {
    /** Signs in as the splash screen leaves it: the session stored and the user's data loaded. */
    static void signedIn(int uid) {
        signIn(uid);
        // Converts the store's JSON view of the user with the app's Gson, so BasicApplication.user
        // is filled at once instead of being loaded by the app.
        BasicApplication.user = BaseActivity.gson.fromJson(store().user(uid).view(BaseActivity.gson), UserModel.class);
    }

    /** Lays the view out on a phone-sized screen and gives the texts of the views shown. */
    static List<String> shown(View root) {
        // Two rounds of measure, layout and settle: the first layout can start loads, and the
        // second lays out the rows those loads added. The width is exactly 1080 px and the height
        // at most 6000, so a long list lays out many rows.
        for (int i = 0; i < 2; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, 1080, root.getMeasuredHeight());
            settle();
        }
        List<String> list = new ArrayList<>();
        // Empty texts are skipped and the rest are trimmed, in depth-first tree order.
        for (TextView view : textViews(root)) if (view.getText().length() > 0) list.add(view.getText().toString().trim());
        return list;
    }

    static List<TextView> textViews(View view) {
        List<TextView> list = new ArrayList<>();
        // Invisible and gone views are skipped with their whole subtree, so a visible child of a
        // hidden parent is not listed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) list.add((TextView) view);
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) list.addAll(textViews(((ViewGroup) view).getChildAt(i)));
        }
        return list;
    }

    static View findText(View root, String text) {
        // Lays the view out first, so rows of a list that had not been laid out yet can be found.
        shown(root);
        for (TextView view : textViews(root)) if (view.getText().toString().trim().equals(text)) return view;
        return null;
    }

    /** Clicks the view showing the text, or its nearest clickable parent (a card). */
    static void click(View root, String text) {
        // findText returns null when no shown view has the text, and the climb then fails on it.
        View view = findText(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    static String nextActivity(Activity activity, String extra) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Removes the package prefix and any leading dot, so both "com.fenrora.LoginActivity" and
        // ".LoginActivity" become "LoginActivity". The intent is consumed.
        String name = next.getComponent().getShortClassName().replace("com.fenrora.", "").replaceFirst("^\\.", "");
        return extra == null ? name : name + " " + next.getExtras().get(extra);
    }

    /** A PNG file the gallery hands back. */
    static Uri picture() {
        try {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
            // Overwrites the same cache file each time with a black 40 × 30 image; the tests later
            // check the uploaded width of 40.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
            return Uri.fromFile(file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Built on first use by communityPage and shared for the rest of the test; setting it to null
     * makes the next call build a new one.
     */
    private MainActivity main;

    private Fragment communityPage(Class<?> type) {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
        }
        // The community pages are child fragments of OtakuGroupHomeFragment, not top-level
        // fragments of the activity. Not finding one fails the test.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OtakuGroupHomeFragment) {
                for (Fragment page : fragment.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(page)) return page;
                }
            }
        }
        throw new AssertionError("no page " + type);
    }

    private ViewPager communityPager() {
        // Called only so that main is built before the pager is looked up.
        communityPage(OtakuGroupFragment.class);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OtakuGroupHomeFragment) return fragment.getView().findViewById(R.id.viewpager);
        }
        return null;
    }

    @Test
    public void followFeedShowsFollowedGroupsAndTheirPosts() {
        signedIn(1);
        GroupApi.current().follow(1, 2);
        View page = communityPage(OtakuGroupFollowFragment.class).getView();
        List<String> texts = shown(page);
        // A signed-in user with a followed group starts on page 0; signed out, the pager starts on
        // page 1.
        assertEquals(0, communityPager().getCurrentItem());
        assertTrue(texts.toString(), texts.contains("新番讨论"));
        assertTrue(texts.contains("十月新番推荐") && texts.contains("新番讨论区导航"));
        // A post from a group that is not followed is not in the feed.
        assertFalse(texts.contains("星海旅人手游开服礼包分享"));
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.no_more)));
        click(page, "新番讨论");
        // The group card opens the group screen with id 2.
        assertEquals("OtakuGroupViewGroupActivity 2", nextActivity(main, "id"));
    }

    @Test
    public void followFeedGates() {
        View page = communityPage(OtakuGroupFollowFragment.class).getView();
        assertEquals(1, communityPager().getCurrentItem());
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_sign_in_layout).getVisibility());
        page.findViewById(R.id.no_sign_in_layout).performClick();
        // Signed out, tapping the sign-in prompt opens the login screen.
        assertEquals("LoginActivity", nextActivity(main, null));

        // Forces a new MainActivity, so the page is built again in the signed-in state.
        main = null;
        signedIn(1);
        page = communityPage(OtakuGroupFollowFragment.class).getView();
        communityPager().setCurrentItem(0);
        // Signed in without follows, tapping the empty-follow prompt moves the pager to page 1.
        page.findViewById(R.id.no_follow_layout).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.no_sign_in_layout).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_follow_layout).getVisibility());
        assertEquals(1, communityPager().getCurrentItem());
    }

    @Test
    public void recommendedPostsWithBanner() throws Exception {
        // Runs the splash screen first, so its start-up requests have been answered before the
        // page is read.
        launch();
        View page = communityPage(OtakuGroupFragment.class).getView();
        List<String> texts = shown(page);
        assertEquals(1, communityPager().getCurrentItem());
        // The first post must be listed above the second.
        assertTrue(texts.toString(), texts.indexOf("十月新番推荐") < texts.indexOf("星海旅人手游开服礼包分享"));
        // The author of both posts, user 2, holds the first title of the runtime data.
        assertTrue(texts.toString(), texts.contains("内测用户"));
        assertTrue(texts.contains("圈子发帖规则"));
        assertTrue(texts.contains(main.getString(R.string.no_more)));
        assertTrue(hasBanner(page));
        click(page, "十月新番推荐");
        assertEquals("OtakuGroupViewPostActivity 1", nextActivity(main, "id"));
        // A pull to refresh gives the banner its slides again: the list still holds one banner.
        android.support.v7.widget.RecyclerView list = page.findViewById(R.id.recycler_view);
        int rows = list.getAdapter().getItemCount();
        // The refresh layout is a child here, not the page's root view as on the anime tab.
        AnimeTest.pullToRefresh(page.findViewById(R.id.swipe_refresh_layout));
        settle();
        // Same row count after the reload, so the banner row was not added a second time.
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    private static boolean hasBanner(View view) {
        // Depth-first search for any Banner, hidden views included.
        if (view instanceof Banner) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasBanner(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    @Test
    public void allGroups() {
        View page = communityPage(OtakuGroupListFragment.class).getView();
        List<String> texts = shown(page);
        // Exactly these four visible texts, in this order.
        assertEquals("[动漫综合, 新番讨论, 手游交流, 同人创作]", texts.toString());
        click(page, "手游交流");
        Intent next = shadowOf(main).getNextStartedActivity();
        // The group card passes both its id and its title.
        assertEquals(3, next.getIntExtra("id", 0));
        assertEquals("手游交流", next.getStringExtra("title"));
    }

    private OtakuGroupViewGroupActivity openGroup(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtakuGroupViewGroupActivity.class);
        // The title extra is the same whatever the id.
        intent.putExtra("id", id).putExtra("title", "新番讨论");
        OtakuGroupViewGroupActivity activity = Robolectric.buildActivity(OtakuGroupViewGroupActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void groupPageShowsDetailTopPostsAndFollows() {
        signedIn(1);
        OtakuGroupViewGroupActivity activity = openGroup(2);
        View root = activity.getWindow().getDecorView();
        List<String> texts = shown(root);
        assertTrue(texts.toString(), texts.contains("新番讨论") && texts.contains("每季新番的追番讨论"));
        assertTrue(texts.contains("[置顶] 圈子发帖规则") && texts.contains("[置顶] 新番讨论区导航"));
        assertTrue(texts.contains("十月新番推荐"));
        // A post from another group is not on this group's page.
        assertFalse(texts.contains("樱花学园同人画"));

        TextView follow = root.findViewById(R.id.follow_btn);
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        settle();
        assertEquals("已关注", follow.getText().toString());
        assertTrue(GroupApi.current().followedGroups(1).contains(2));
        // The server records the follow on both sides: in the user's followed groups and as the
        // group's follow field.
        assertEquals(1, GroupApi.current().group(2).get("follow").getAsInt());
        follow.performClick();
        settle();
        assertEquals("关注", follow.getText().toString());
        // A second tap unfollows the group.
        assertFalse(GroupApi.current().followedGroups(1).contains(2));

        root.findViewById(R.id.to_submit_post).performClick();
        assertEquals("OtakuGroupNewPostActivity", nextActivity(activity, null));
    }

    @Test
    public void groupPageGates() {
        OtakuGroupViewGroupActivity activity = openGroup(2);
        activity.findViewById(R.id.follow_btn).performClick();
        assertEquals("LoginActivity", nextActivity(activity, null));
        // Signed out, the tap only opens the login screen and records no follow.
        assertTrue(GroupApi.current().followedGroups(1).isEmpty());
        // Opened with id 0, the group screen finishes at once.
        assertTrue(openGroup(0).isFinishing());
    }

    private ActivityController<OtakuGroupNewPostActivity> newPost() {
        ActivityController<OtakuGroupNewPostActivity> controller = Robolectric.buildActivity(OtakuGroupNewPostActivity.class).setup();
        settle();
        return controller;
    }

    @Test
    public void newPostWithExpressionAndImageOpensItsGroup() {
        signedIn(1);
        OtakuGroupNewPostActivity activity = newPost().get();
        View root = activity.getWindow().getDecorView();
        // Chooses the group by tapping its label; its posts are read below as group 4.
        click(root, "同人创作");
        ((EditText) root.findViewById(R.id.title)).setText("我的新画");
        ((EditText) root.findViewById(R.id.content)).setText("画了一只猫");
        root.findViewById(R.id.add_expression).performClick();
        settle();
        // The expression panel is a dialog fragment tagged expressionPanel in the child manager of
        // the activity's first fragment.
        com.fenrora.Fragment.dialog.ExpressionSelectDialog panel = (com.fenrora.Fragment.dialog.ExpressionSelectDialog)
                activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().findFragmentByTag("expressionPanel");
        View grid = panel.getDialog().getWindow().getDecorView();
        // Laying out the dialog's window creates the expression grid's rows, so getChildAt(1)
        // exists.
        shown(grid);
        android.support.v7.widget.RecyclerView expressions = grid.findViewById(R.id.expression_recycler_view);
        // Picks the second expression shown; the post content then holds /Content/exp?id=2.
        expressions.getChildAt(1).findViewById(R.id.image).performClick();
        Fragment editor = activity.getSupportFragmentManager().findFragmentById(R.id.new_post_fragment);
        // Hands the editor the picked image directly, with request code 1 and RESULT_OK, as the
        // gallery would.
        editor.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picture()));
        root.findViewById(R.id.submit_btn).performClick();
        // The activity finishes once the post has been accepted.
        idleUntil(() -> activity.isFinishing());

        // The new post is first in the group's list.
        JsonObject post = GroupApi.current().posts(4).get(0);
        assertEquals("我的新画", post.get("title").getAsString());
        assertEquals(1, post.get("uid").getAsInt());
        String content = post.get("content").getAsString();
        assertTrue(content, content.contains("画了一只猫") && content.contains("/Content/exp?id=2"));
        String image = post.get("image").getAsString();
        // The uploaded image is appended to the content as an img tag that carries the image's
        // flag.
        assertTrue(content.endsWith("<img src=\"/Content/image?flag=" + image + "\" >"));
        assertEquals(40, store().image(image).width);
        assertEquals("OtakuGroupViewGroupActivity 4", nextActivity(activity, "id"));
        // The draft's title is cleared to an empty string once the post is sent; null would mean
        // it was never stored.
        assertEquals("", activity.getSharedPreferences("postEditorCache", Context.MODE_PRIVATE).getString("title", null));
    }

    @Test
    public void newPostRulesAndDraft() {
        ActivityController<OtakuGroupNewPostActivity> controller = newPost();
        OtakuGroupNewPostActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        root.findViewById(R.id.submit_btn).performClick();
        // Signed out, sending opens the login screen.
        assertEquals("LoginActivity", nextActivity(activity, null));

        signedIn(1);
        root.findViewById(R.id.submit_btn).performClick();
        // Signed in but with no group chosen: a toast asks for a group.
        assertEquals(activity.getString(R.string.please_select_otaku_group_to_submit), ShadowToast.getTextOfLatestToast());
        click(root, "手游交流");
        EditText title = root.findViewById(R.id.title), content = root.findViewById(R.id.content);
        root.findViewById(R.id.submit_btn).performClick();
        assertEquals("此项不能为空", String.valueOf(title.getError()));
        title.setText("草稿标题");
        root.findViewById(R.id.submit_btn).performClick();
        // With only the title filled, the error moves to the content field.
        assertEquals("此项不能为空", String.valueOf(content.getError()));
        settle();
        // None of the rejected attempts created a post; the group still holds its single post.
        assertTrue(GroupApi.current().posts(3).size() == 1);

        content.setText("草稿内容");
        // Destroying the editor keeps the draft, and a new editor restores it. The content is only
        // checked to contain the text.
        controller.pause().stop().destroy();
        View again = newPost().get().getWindow().getDecorView();
        assertEquals("草稿标题", ((EditText) again.findViewById(R.id.title)).getText().toString());
        assertTrue(((EditText) again.findViewById(R.id.content)).getText().toString().contains("草稿内容"));
    }

    /** The first image a long press opens in the gallery, as the gallery gets it: its images and index. */
    private static String longPressFirstImage(View view) {
        // Takes the first long-clickable ImageView in depth-first order. The gallery intent is
        // consumed, and its images list and index are returned as one string.
        if (view instanceof android.widget.ImageView && view.isLongClickable()) {
            view.performLongClick();
            Intent next = shadowOf((Activity) view.getContext()).getNextStartedActivity();
            return next.getStringArrayListExtra("images") + " " + next.getIntExtra("index", -1);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String opened = longPressFirstImage(((ViewGroup) view).getChildAt(i));
            if (opened != null) return opened;
        }
        return null;
    }

    @Test
    public void feedsShowPostsWithBlankImageEntriesAndGoneGroups() {
        signedIn(1);
        GroupApi.current().follow(1, 2);
        GroupApi.current().follow(1, 4);
        // Post 1 gets an image list whose first entry is empty, and group 4 is removed while its
        // post stays.
        GroupApi.current().setImages(1, ",121");
        GroupApi.current().dropGroup(4);
        for (Class<?> type : new Class<?>[] {OtakuGroupFollowFragment.class, OtakuGroupFragment.class}) {
            View page = communityPage(type).getView();
            List<String> texts = shown(page);
            assertTrue(texts.toString(), texts.contains("十月新番推荐") && texts.contains("樱花学园同人画"));
            // The empty entry is left out: the gallery gets one URL built on the server's base and
            // opens at index 0.
            assertEquals("[" + server + "API/Content/image?flag=121] 0", longPressFirstImage(page));
        }
    }

    @Test
    public void newPostRejectedThenSentWithAnAddedImage() {
        signedIn(1);
        OtakuGroupNewPostActivity activity = newPost().get();
        View root = activity.getWindow().getDecorView();
        click(root, "同人创作");
        ((EditText) root.findViewById(R.id.title)).setText(" ");
        ((EditText) root.findViewById(R.id.content)).setText("画了一只猫");
        root.findViewById(R.id.submit_btn).performClick();
        settle();
        // The title of a single space is rejected, so group 4 still has only its earlier post.
        assertEquals(1, GroupApi.current().posts(4).size());
        ((EditText) root.findViewById(R.id.title)).setText("我的新画");
        // An image is added after the rejection; the second send must upload it along with the
        // post.
        activity.getSupportFragmentManager().findFragmentById(R.id.new_post_fragment).onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picture()));
        root.findViewById(R.id.submit_btn).performClick();
        idleUntil(() -> activity.isFinishing());
        String image = GroupApi.current().posts(4).get(0).get("image").getAsString();
        assertEquals(40, store().image(image).width);
    }

    @Test
    public void followPageAfterTheScreenIsRecreated() {
        signedIn(1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // The page lookups below run against the recreated activity.
        main = controller.recreate().get();
        settle();
        communityPager().setCurrentItem(0);
        communityPage(OtakuGroupFollowFragment.class).getView().findViewById(R.id.no_follow_layout).performClick();
        // Even after recreation, tapping the empty-follow prompt moves the pager to page 1.
        assertEquals(1, communityPager().getCurrentItem());
    }
}
