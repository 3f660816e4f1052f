/*
 * Covers users' home pages and their tabs, following, and the private message screens. Each test
 * builds a screen from an intent and waits for its data before asserting. Helpers imported from
 * WalletTest sign in, find fragments and lists, and count rows. The local helpers open home pages,
 * read texts and find nested fragments. Several tests change server state first, by a click or a
 * direct post, and then open a fresh activity to show the change was kept by the server and not
 * only in the view. Users 1 ("tester") and 2 ("second") come from the server's data.
 */
package com.fenrora;

import static com.fenrora.WalletTest.fragment;
import static com.fenrora.WalletTest.list;
import static com.fenrora.WalletTest.rows;
import static com.fenrora.WalletTest.scrollDown;
import static com.fenrora.WalletTest.signInAs;
import static com.fenrora.WalletTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrora.Fragment.userlog.BoughtItemFragment;
import com.fenrora.Fragment.userlog.FollowFansFragment;
import com.fenrora.Fragment.userlog.UserZoneGroupFragment;
import com.fenrora.Fragment.userlog.UserZonePostFragment;
import com.fenrora.Fragment.userlog.UserZoneReplyFragment;
import com.fenrora.standin.ItemApi;
import com.fenrora.standin.SocialApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Users' home pages, following, posts, replies, bought items and private messages. */
public class UserPagesTest extends AppTest {
    private static UserHomeActivity home(Intent intent) {
        // Returns only once the username text is non-empty, so the profile header is filled before
        // callers read counts and buttons.
        UserHomeActivity activity = Robolectric.buildActivity(UserHomeActivity.class, intent).setup().get();
        idleUntil(() -> ((TextView) activity.findViewById(R.id.username)).getText().length() > 0);
        return activity;
    }

    private static Intent homeOf(int uid) {
        // The uid travels as an int extra. The link form used below carries the uid in the last
        // path segment instead.
        return new Intent().putExtra("uid", uid);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message input (rows of the thread use the same id). */
    private static EditText input(Activity activity) {
        // Rows of the thread reuse the content id, so a lookup from the activity root could find a
        // row's view. Searching from the send icon's parent limits the lookup to the input bar.
        return ((View) activity.findViewById(R.id.bottom_action_send_icon).getParent()).findViewById(R.id.content);
    }

    /** Child fragment of type under parent's child fragment manager. */
    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        // Returns the first match in list order, or null while none is attached. The idleUntil
        // conditions below wait on that null.
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    private static FollowFansFragment followFans(UserHomeActivity activity, int mode) {
        // Follows and fans are both FollowFansFragment, told apart only by the "mode" argument.
        // Mode 0 lists whom the user follows (pager page 2 below), and mode 1 lists the user's
        // fans (page 3).
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FollowFansFragment && fragment.getArguments().getInt("mode") == mode) return (FollowFansFragment) fragment;
        }
        return null;
    }

    @Test
    public void homePageOfAnotherUserByUidAndOfMyselfByLink() {
        // With uid 1 signed in, uid 2's page shows the follow and message buttons and four tabs.
        // Opening one's own page through a link hides both buttons.
        signInAs(1);
        UserHomeActivity other = home(homeOf(2));
        assertEquals("second", text(other, R.id.username));
        assertEquals("UID：2", text(other, R.id.uid));
        assertEquals(View.VISIBLE, other.findViewById(R.id.follow_btn).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.send_message_btn).getVisibility());
        assertEquals(4, ((ViewPager) other.findViewById(R.id.viewpager)).getAdapter().getCount());

        // The link names uid 1, the signed-in user, so the page is treated as one's own.
        UserHomeActivity self = home(new Intent(Intent.ACTION_VIEW, Uri.parse("zds://forum.example/User/home/1")));
        assertEquals("tester", text(self, R.id.username));
        assertEquals("UID：1", text(self, R.id.uid));
        assertEquals(View.GONE, self.findViewById(R.id.follow_btn).getVisibility());
        assertEquals(View.GONE, self.findViewById(R.id.send_message_btn).getVisibility());
        self.findViewById(R.id.back_arrow).performClick();
        assertTrue(self.isFinishing());
    }

    @Test
    public void homePageLinkWithoutANumberCloses() {
        // "abc" can't be read as a uid, so the activity finishes at once with the argument error
        // toast.
        UserHomeActivity activity = Robolectric.buildActivity(UserHomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zds://forum.example/User/home/abc"))).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.argument_type_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followAndUnfollowMoveTheCounts() {
        signInAs(1);
        UserHomeActivity activity = home(homeOf(2));
        assertEquals("0", text(activity, R.id.fans_num));
        activity.findViewById(R.id.follow_btn).performClick();
        // The count changes only after the server answers. The store is then checked to prove the
        // follow reached both counters: user 2's fans and user 1's follows.
        idleUntil(() -> text(activity, R.id.fans_num).equals("1"));
        assertEquals(activity.getString(R.string.has_followed), text(activity, R.id.follow_btn));
        assertTrue(SocialApi.isFollowing(1, 2));
        assertEquals(1, store().user(2).fansnum);
        assertEquals(1, store().user(1).follownum);

        // A second click on the same button unfollows, and the label and the fans count return to
        // their starting values.
        activity.findViewById(R.id.follow_btn).performClick();
        idleUntil(() -> text(activity, R.id.fans_num).equals("0"));
        assertEquals(activity.getString(R.string.follow), text(activity, R.id.follow_btn));
        assertFalse(SocialApi.isFollowing(1, 2));
        assertEquals(0, store().user(2).fansnum);
    }

    @Test
    public void userPostsTabListsThemOpensOneAndHonoursHiding() throws Exception {
        UserHomeActivity activity = home(homeOf(1));
        UserZoneGroupFragment zone = fragment(activity, UserZoneGroupFragment.class);
        // The posts fragment is created inside the zone's own pager, so the wait covers both its
        // creation and user 1's three posts.
        idleUntil(() -> child(zone, UserZonePostFragment.class) != null && rows(list(child(zone, UserZonePostFragment.class))) == 3);
        RecyclerView posts = list(child(zone, UserZonePostFragment.class));
        assertTrue(texts(posts).toString(), texts(posts.getChildAt(0)).contains("樱花学园同人画"));
        posts.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtakuGroupViewPostActivity.class.getName(), next.getComponent().getClassName());

        // Saves a setting for uid 1 through the API. Afterwards the same user's posts tab shows
        // none.
        WalletTest.post(server, 1, "User/saveSetting", "{\"index\":1,\"id\":1}");
        UserHomeActivity hidden = home(homeOf(1));
        UserZoneGroupFragment hiddenZone = fragment(hidden, UserZoneGroupFragment.class);
        // Waiting for the no_more footer, and not just for zero rows, matters: rows is also 0
        // before the adapter exists, so a wait on zero rows could pass before the load.
        idleUntil(() -> child(hiddenZone, UserZonePostFragment.class) != null
                && texts(list(child(hiddenZone, UserZonePostFragment.class))).contains(hidden.getString(R.string.no_more)));
        assertEquals(0, rows(list(child(hiddenZone, UserZonePostFragment.class))));
    }

    @Test
    public void userRepliesTabOpensThePostOrTheRepliedReply() {
        UserHomeActivity activity = home(homeOf(2));
        UserZoneGroupFragment zone = fragment(activity, UserZoneGroupFragment.class);
        idleUntil(() -> zone.getView() != null);
        ((ViewPager) zone.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        // The replies tab is page 1 of the zone's inner pager, not of the activity's pager.
        idleUntil(() -> child(zone, UserZoneReplyFragment.class) != null && rows(list(child(zone, UserZoneReplyFragment.class))) == 2);
        RecyclerView replies = list(child(zone, UserZoneReplyFragment.class));
        // The first row is a reply to a reply and shows both texts. Clicking it opens that reply,
        // while the second row opens its post.
        assertTrue(texts(replies).toString(), texts(replies.getChildAt(0)).contains("对，那段作画是原画师亲自操刀"));
        assertTrue(texts(replies.getChildAt(0)).contains("同意，第三话的战斗特别燃"));
        replies.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtakuGroupViewReplyActivity.class.getName(), next.getComponent().getClassName());
        replies.getChildAt(1).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtakuGroupViewPostActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void boughtItemsOnTheHomeTabAndOnMyBoughtPage() throws Exception {
        ItemApi.Item item = ItemApi.current().item(1);
        // User 2 buys item 1 through the API, so both bought lists have exactly one row.
        WalletTest.post(server, 2, "Item/submitTradeRecord", "{\"tradeId\":\"T-2002\",\"itemId\":\"" + item.itemid + "\"}");
        UserHomeActivity activity = home(homeOf(2));
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The bought tab is page 1 of the home page's pager.
        idleUntil(() -> fragment(activity, BoughtItemFragment.class) != null && rows(list(fragment(activity, BoughtItemFragment.class))) == 1);
        RecyclerView bought = list(fragment(activity, BoughtItemFragment.class));
        assertTrue(texts(bought.getChildAt(0)).toString(), texts(bought.getChildAt(0)).contains(item.title));
        bought.getChildAt(0).performClick();
        assertEquals(ItemDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // After signing in as 2, the own bought page needs no uid extra and shows the same
        // purchase.
        signInAs(2);
        UserBoughtActivity mine = Robolectric.buildActivity(UserBoughtActivity.class).setup().get();
        Fragment fragment = mine.getSupportFragmentManager().findFragmentByTag("bought");
        idleUntil(() -> rows(list(fragment)) == 1);
        assertTrue(texts(list(fragment)).contains(item.title));
    }

    @Test
    public void followsAndFansTabsListTheUsers() throws Exception {
        signInAs(1);
        UserHomeActivity other = home(homeOf(2));
        // The follow is made on one page and checked on a fresh one, so the fans tab reads the new
        // relation from the server.
        other.findViewById(R.id.follow_btn).performClick();
        idleUntil(() -> SocialApi.isFollowing(1, 2));
        UserHomeActivity again = home(homeOf(2));
        ((ViewPager) again.findViewById(R.id.viewpager)).setCurrentItem(3);
        idleUntil(() -> followFans(again, 1) != null && rows(list(followFans(again, 1))) == 1);
        RecyclerView fans = list(followFans(again, 1));
        assertTrue(texts(fans.getChildAt(0)).contains("tester"));
        // A fan row opens that fan's home page, carrying uid 1.
        fans.getChildAt(0).performClick();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("uid", 0));
        // Past the last page the list stops asking for more.
        scrollDown(fans);
        settle();
        // hasMore is private, so it is read by reflection. The name must match the field, or
        // getDeclaredField throws NoSuchFieldException.
        Field hasMore = FollowFansFragment.class.getDeclaredField("hasMore");
        hasMore.setAccessible(true);
        assertFalse(hasMore.getBoolean(followFans(again, 1)));

        UserHomeActivity self = home(homeOf(1));
        ((ViewPager) self.findViewById(R.id.viewpager)).setCurrentItem(2);
        // One's own follows tab (page 2, mode 0) lists "second", the user followed above.
        idleUntil(() -> followFans(self, 0) != null && rows(list(followFans(self, 0))) == 1);
        assertTrue(texts(list(followFans(self, 0))).contains("second"));
    }

    @Test
    public void inboxListsSessionsOpensOneAndHidesOne() {
        signInAs(1);
        UserMessageSessionActivity activity = Robolectric.buildActivity(UserMessageSessionActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("messageSession");
        // User 1's inbox starts with two sessions.
        idleUntil(() -> rows(list(fragment)) == 2);
        View first = list(fragment).getChildAt(0);
        assertTrue(texts(first).contains("second"));
        assertTrue(texts(first).contains("你好，交个朋友？"));
        assertTrue(texts(first).contains("1"));
        first.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserMessageActivity.class.getName(), next.getComponent().getClassName());
        // The intent carries the session id and the other user's uid and name. Both ids are 2
        // here.
        assertEquals(2, next.getIntExtra("sessionId", 0));
        assertEquals(2, next.getIntExtra("uid", 0));
        assertEquals("second", next.getStringExtra("username"));

        // A long click asks for confirmation, and the positive button hides the session. Reopening
        // the inbox still shows one row, so the hiding was stored by the server.
        list(fragment).getChildAt(1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> rows(list(fragment)) == 1);
        UserMessageSessionActivity again = Robolectric.buildActivity(UserMessageSessionActivity.class).setup().get();
        Fragment reloaded = again.getSupportFragmentManager().findFragmentByTag("messageSession");
        idleUntil(() -> rows(list(reloaded)) == 1);
        assertTrue(texts(list(reloaded)).contains("second"));
    }

    @Test
    public void privateChatStartsFromTheHomePage() {
        signInAs(1);
        UserHomeActivity activity = home(homeOf(2));
        activity.findViewById(R.id.send_message_btn).performClick();
        // peek leaves the intent in place for the read below. The launch doesn't happen within the
        // click, so the test waits for it. The session opened is the same session 2 as in the
        // inbox.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserMessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("sessionId", 0));
        assertEquals(2, next.getIntExtra("uid", 0));
        assertEquals("second", next.getStringExtra("username"));
    }

    @Test
    public void conversationShowsTheThreadAndSendsAMessage() {
        signInAs(1);
        Intent intent = new Intent().putExtra("sessionId", 2).putExtra("uid", 2).putExtra("username", "second");
        UserMessageActivity activity = Robolectric.buildActivity(UserMessageActivity.class, intent).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("messageContent");
        idleUntil(() -> rows(list(fragment)) == 1);
        assertTrue(texts(list(fragment)).contains("你好，交个朋友？"));

        // Sending with an empty input adds nothing: the server's thread still holds one message.
        activity.findViewById(R.id.bottom_action_send_icon).performClick();
        settle();
        assertEquals(1, SocialApi.messages(1, 2).size());

        EditText input = input(activity);
        input.setText("很高兴认识你");
        activity.findViewById(R.id.bottom_action_send_icon).performClick();
        // After a real send the list grows to two rows and the input is cleared. The stored
        // message has uid 1 as its sender.
        idleUntil(() -> rows(list(fragment)) == 2);
        assertTrue(texts(list(fragment)).contains("很高兴认识你"));
        assertEquals("", input.getText().toString());
        assertEquals(2, SocialApi.messages(1, 2).size());
        assertTrue(SocialApi.messages(1, 2).get(1).get("content").getAsString().contains("很高兴认识你"));
        assertEquals(1, SocialApi.messages(1, 2).get(1).get("uid").getAsInt());
    }

    @Test
    public void systemNoticeCannotBeAnswered() {
        signInAs(1);
        Intent intent = new Intent().putExtra("sessionId", 1).putExtra("uid", 0).putExtra("username", "系统通知");
        // Session 1 with uid 0 is the system notice. Its input is disabled right after setup, yet
        // its thread still shows its one message.
        UserMessageActivity notice = Robolectric.buildActivity(UserMessageActivity.class, intent).setup().get();
        assertFalse(input(notice).isEnabled());
        Fragment thread = notice.getSupportFragmentManager().findFragmentByTag("messageContent");
        idleUntil(() -> rows(list(thread)) == 1);
        assertTrue(texts(list(thread)).contains("欢迎加入！"));
    }
}
