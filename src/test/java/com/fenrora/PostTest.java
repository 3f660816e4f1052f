/*
 * Covers group posts and replies: viewing a post and its replies, replying with text, expressions
 * and images, replying to a reply, rewards, post search and collected posts. Screens are opened
 * with open, which runs setup and then settle so the server's answers are in before anything is
 * read. Each test checks both the texts on screen (through shown or laidOut) and the records
 * GroupApi.current() and store() keep afterwards. The reply editor is a DialogFragment found under
 * the tag "replyEditor"; images are added by calling its onActivityResult directly with the
 * picture() URI, as a picker would.
 */
package com.fenrora;

import static com.fenrora.CommunityTest.click;
import static com.fenrora.CommunityTest.nextActivity;
import static com.fenrora.CommunityTest.picture;
import static com.fenrora.CommunityTest.shown;
import static com.fenrora.CommunityTest.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrora.standin.GroupApi;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class PostTest extends AppTest {
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // settle runs the pending loads, so callers can read the screen straight away.
        settle();
        return activity;
    }

    /**
     * An explicit intent on the application context, as the app's own navigation would build it.
     */
    private static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    private static OtakuGroupViewPostActivity openPost(int id) {
        return open(OtakuGroupViewPostActivity.class, intent(OtakuGroupViewPostActivity.class).putExtra("id", id));
    }

    private static List<String> screen(Activity activity) {
        // Texts are collected from the whole decor view, so toolbars and bottom bars are included.
        return shown(activity.getWindow().getDecorView());
    }

    /** Opens the reply editor from the bar at the bottom and gives its sheet. */
    private static DialogFragment openEditor(Activity activity, int bar) {
        // Clicking the bar commits the editor fragment; settle lets that transaction run, and the
        // lookup returns null if no editor was shown.
        activity.findViewById(bar).performClick();
        settle();
        return (DialogFragment) ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("replyEditor");
    }

    private static View sheet(DialogFragment editor) {
        // The sheet is the dialog window's decor view, where the editor's fields live.
        return editor.getDialog().getWindow().getDecorView();
    }

    @Test
    public void postWithRepliesAlsoFromItsLink() {
        OtakuGroupViewPostActivity activity = openPost(1);
        List<String> texts = screen(activity);
        // The post's title and body show together with its replies.
        assertTrue(texts.toString(), texts.contains("十月新番推荐") && texts.toString().contains("星海旅人的作画真的很好看"));
        assertTrue(texts.contains("同意，第三话的战斗特别燃") && texts.contains("配乐也很好听"));
        // A reply that has child replies shows a link with their count instead of listing them.
        assertTrue(texts.contains("查看全部 1 条回复"));
        // The server's view counter for post 1 as it stands after this single open.
        assertEquals(37, GroupApi.current().post(1).get("viewtime").getAsInt());
        click(activity.getWindow().getDecorView(), "同意，第三话的战斗特别燃");
        // Clicking a reply starts the reply screen with both the reply id and the post id.
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, reply.getIntExtra("replyId", 0));
        assertEquals(1, reply.getIntExtra("pid", 0));

        // The post link is routed to the post screen, and nextActivity reports the class name with
        // the "id" extra.
        assertTrue(BasicApplication.handleUrlAction(activity, "/otakugroup/viewpost/4"));
        assertEquals("OtakuGroupViewPostActivity 4", nextActivity(activity, "id"));
    }

    @Test
    public void replyToPostWithTextExpressionAndImage() {
        signedIn(1);
        OtakuGroupViewPostActivity activity = openPost(1);
        DialogFragment editor = openEditor(activity, R.id.to_reply_post);
        View sheet = sheet(editor);
        ((EditText) sheet.findViewById(R.id.content)).setText("我也在追");
        sheet.findViewById(R.id.add_expression).performClick();
        // The returned texts are unused; the call is made on the sheet before the expression list
        // is read.
        shown(sheet);
        android.support.v7.widget.RecyclerView expressions = sheet.findViewById(R.id.expression_recycler_view);
        expressions.getChildAt(0).findViewById(R.id.image).performClick();
        // Request code 1 with the picture URI adds one image to the reply.
        editor.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picture()));
        sheet.findViewById(R.id.submit).performClick();
        // Post 1 starts with three replies, so the new reply is the fourth.
        idleUntil(() -> GroupApi.current().replies(1).size() == 4);
        settle();

        JsonObject reply = GroupApi.current().replies(1).get(3);
        assertEquals(1, reply.get("uid").getAsInt());
        // replyid 0 marks a reply to the post itself, and floor 4 follows from the three replies
        // before it.
        assertEquals(0, reply.get("replyid").getAsInt());
        assertEquals(4, reply.get("floor").getAsInt());
        String content = reply.get("content").getAsString();
        assertTrue(content, content.contains("我也在追") && content.contains("/Content/exp?id=1"));
        // The uploaded image tag must come last in the content; the group captures its flag so the
        // stored image can be looked up.
        java.util.regex.Matcher image = java.util.regex.Pattern.compile("<img src=\"/Content/image\\?flag=(\\d+)\" >$").matcher(content);
        assertTrue(content, image.find());
        // The stored image width shows the picture itself was uploaded, not only a tag inserted.
        assertEquals(40, store().image(image.group(1)).width);
        idleUntil(() -> screen(activity).toString().contains("我也在追"));
    }

    @Test
    public void replyEditorRules() {
        OtakuGroupViewPostActivity activity = openPost(1);
        View sheet = sheet(openEditor(activity, R.id.to_reply_post));
        // Signed out, submitting sends the user to the login screen instead of posting.
        sheet.findViewById(R.id.submit).performClick();
        assertEquals("LoginActivity", nextActivity(activity, null));

        signedIn(2);
        activity = openPost(1);
        DialogFragment editor = openEditor(activity, R.id.to_reply_post);
        sheet = sheet(editor);
        sheet.findViewById(R.id.submit).performClick();
        // Signed in, an empty field is refused with an error on the field and nothing is sent.
        assertEquals("此项不能为空", String.valueOf(((EditText) sheet.findViewById(R.id.content)).getError()));
        editor.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picture()));
        sheet.findViewById(R.id.submit).performClick();
        idleUntil(() -> GroupApi.current().replies(1).size() == 4);
        // With only an image, the reply gets a default text before the image tag, so it isn't
        // empty.
        assertTrue(GroupApi.current().replies(1).get(3).get("content").getAsString().startsWith("分享图片<img src=\"/Content/image?flag="));
    }

    @Test
    public void replyWithItsChildRepliesAlsoFromItsLink() {
        OtakuGroupViewReplyActivity activity = open(OtakuGroupViewReplyActivity.class,
                intent(OtakuGroupViewReplyActivity.class).putExtra("pid", 1).putExtra("replyId", 1));
        List<String> texts = screen(activity);
        assertTrue(texts.toString(), texts.contains("同意，第三话的战斗特别燃") && texts.contains("对，那段作画是原画师亲自操刀"));
        // The reply screen lists only the child replies of reply 1, not the other replies to the
        // post.
        assertFalse(texts.contains("配乐也很好听"));

        // The toreply link is routed by its id query value into the "replyId" extra.
        assertTrue(BasicApplication.handleUrlAction(activity, "/otakugroup/toreply?id=2"));
        assertEquals("OtakuGroupViewReplyActivity 2", nextActivity(activity, "replyId"));
    }

    @Test
    public void replyToReply() {
        signedIn(2);
        OtakuGroupViewReplyActivity activity = open(OtakuGroupViewReplyActivity.class,
                intent(OtakuGroupViewReplyActivity.class).putExtra("replyId", 1));
        DialogFragment editor = openEditor(activity, R.id.to_submit_reply_reply);
        View sheet = sheet(editor);
        // Replying to a reply names its floor and author in the title and offers no image button.
        assertEquals("回复 2 楼 tester", ((TextView) sheet.findViewById(R.id.title)).getText().toString());
        assertTrue(sheet.findViewById(R.id.add_image).getVisibility() != View.VISIBLE);
        ((EditText) sheet.findViewById(R.id.content)).setText("原画师是谁");
        sheet.findViewById(R.id.submit).performClick();
        idleUntil(() -> GroupApi.current().replies(1).size() == 4);
        settle();
        JsonObject reply = GroupApi.current().replies(1).get(3);
        // The new reply points at reply 1, and reply 1's child count goes up to 2.
        assertEquals(1, reply.get("replyid").getAsInt());
        assertEquals(2, reply.get("uid").getAsInt());
        assertEquals(2, GroupApi.current().replies(1).get(0).get("replynum").getAsInt());
        assertTrue(screen(activity).contains("原画师是谁"));
    }

    private static void reward(OtakuGroupViewPostActivity activity, String amount) {
        activity.findViewById(R.id.reward).performClick();
        settle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rewardDialog")).getDialog();
        // The dialog names the post's author as the receiver of the reward.
        assertEquals("打赏给 second", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(amount);
        // as on a device, OK closes the dialog before the stand-in answers
        synchronized (store()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // settle lets the server's answer and the screen refresh that follows it arrive.
        settle();
    }

    @Test
    public void rewardPostAuthor() {
        // Signed out, the answer asks for a login.
        OtakuGroupViewPostActivity signedOut = openPost(1);
        reward(signedOut, "5");
        // Signed out, the server's answer asks for a login and the app opens the login screen.
        assertEquals("需要登录", ShadowToast.getTextOfLatestToast());
        assertEquals("LoginActivity", nextActivity(signedOut, null));

        signedIn(1);
        OtakuGroupViewPostActivity activity = openPost(1);
        reward(activity, "5");
        // Five moves from user 1 to user 2, leaving 45 and 5.
        assertEquals(45, store().user(1).zb);
        assertEquals(5, store().user(2).zb);
        JsonObject reward = GroupApi.current().rewards(1).get(0);
        assertEquals(1, reward.get("uid").getAsInt());
        assertEquals(5, reward.get("zb").getAsInt());
        // The post's reward total and the one reward record both show the 5 given.
        assertEquals(5, GroupApi.current().post(1).get("reward").getAsInt());
        assertEquals(39, GroupApi.current().post(1).get("viewtime").getAsInt());
        TextView total = activity.findViewById(R.id.reward_label);
        // The label updates only once the answer has arrived, hence the wait.
        idleUntil(() -> "共获打赏 5 ZB".equals(total.getText().toString()));
        total.performClick();
        Intent log = shadowOf(activity).getNextStartedActivity();
        assertEquals(RewardLogActivity.class.getName(), log.getComponent().getClassName());
        // The reward log opens for this post id with type 0.
        assertEquals(Arrays.asList(1, 0), Arrays.asList(log.getIntExtra("id", -1), log.getIntExtra("type", -1)));

        // 100 is more than the 45 left, so nothing moves and no second record is added.
        reward(activity, "100");
        assertEquals(45, store().user(1).zb);
        assertEquals(1, GroupApi.current().rewards(1).size());
        // A zero amount is refused as well; the record count stays at 1.
        reward(activity, "0");
        assertEquals(1, GroupApi.current().rewards(1).size());
    }

    /** The texts on screen at once, before any answer to what the layout starts has come. */
    private static List<String> laidOut(View root) {
        // Measuring and laying out at a fixed 1080x1920 makes the list bind its rows now, with no
        // looper run, so only what is on screen at once is read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<String> list = new java.util.ArrayList<>();
        for (TextView view : CommunityTest.textViews(root)) list.add(view.getText().toString());
        return list;
    }

    private static Fragment searchPosts(SearchActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.search_input)).setText(text);
        activity.findViewById(R.id.toolbar_search).performClick();
        settle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof com.fenrora.Fragment.SearchPostFragment) return fragment;
        }
        return null;
    }

    @Test
    public void searchPostsBothSorts() {
        signedIn(1);
        // Extra "page" 1 selects the posts tab of the search screen.
        SearchActivity activity = open(SearchActivity.class, intent(SearchActivity.class).putExtra("page", 1));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        View page = searchPosts(activity, "星海").getView();
        List<String> texts = shown(page);
        // The default sort puts the game gift post before the October anime post.
        assertTrue(texts.toString(), texts.indexOf("星海旅人手游开服礼包分享") < texts.indexOf("十月新番推荐"));
        // A post that doesn't contain the query text is left out.
        assertFalse(texts.contains("圈子发帖规则"));
        assertTrue(texts.contains("没有更多了"));
        // Sorting by replies reverses the order of the two matches.
        page.findViewById(R.id.sort_reply_btn).performClick();
        settle();
        texts = shown(page);
        assertTrue(texts.toString(), texts.indexOf("十月新番推荐") < texts.indexOf("星海旅人手游开服礼包分享"));
        assertTrue(texts.contains("没有更多了"));
    }

    @Test
    public void searchGates() {
        SearchActivity activity = open(SearchActivity.class, intent(SearchActivity.class).putExtra("page", 1));
        // Signed out, the search screen closes itself and sends the user to log in.
        assertTrue(activity.isFinishing());
        assertEquals("LoginActivity", nextActivity(activity, null));

        signedIn(1);
        activity = open(SearchActivity.class, intent(SearchActivity.class).putExtra("page", 1));
        List<String> texts = shown(searchPosts(activity, "").getView());
        // An empty query lists nothing, not even the end-of-list text.
        assertFalse(texts.toString(), texts.contains("没有更多了") || texts.contains("十月新番推荐"));
        texts = shown(searchPosts(activity, "没有这个词").getView());
        // A query matching nothing still shows the end-of-list text.
        assertTrue(texts.toString(), texts.contains("没有更多了"));
        View page = searchPosts(activity, "的").getView();
        texts = laidOut(page);
        assertTrue(texts.toString(), texts.contains("没有更多了"));
        // A query matching many posts shows five author names in the first screenful.
        assertEquals(5, texts.stream().filter(text -> text.equals("second") || text.equals("tester")).count());
    }

    @Test
    public void collectedPosts() {
        signedIn(1);
        OtakuGroupViewPostActivity post = openPost(2);
        TextView collect = post.findViewById(R.id.collect_btn);
        collect.performClick();
        settle();
        assertEquals("已收藏", collect.getText().toString());
        // Collecting post 2 stores it under user 1 and turns the button text to its collected
        // state.
        assertEquals("[2]", GroupApi.current().collectedPosts(1).toString());

        UserCollectActivity activity = open(UserCollectActivity.class, intent(UserCollectActivity.class));
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle();
        List<String> texts = screen(activity);
        assertTrue(texts.toString(), texts.contains("圈子发帖规则"));
        assertFalse(texts.contains("十月新番推荐"));
        click(activity.getWindow().getDecorView(), "圈子发帖规则");
        // A collected post opens the post screen with its id.
        assertEquals("OtakuGroupViewPostActivity 2", nextActivity(activity, "id"));
    }

    /** A search typed while the last one is on its way shows only its own posts; an empty image entry is skipped. */
    @Test
    public void searchPostsNewTextAndImages() {
        signedIn(1);
        // The leading comma gives the image list an empty first entry before image 121.
        GroupApi.current().setImages(1, ",121");
        SearchActivity activity = open(SearchActivity.class, intent(SearchActivity.class).putExtra("page", 1));
        ((EditText) activity.findViewById(R.id.search_input)).setText("樱花");
        activity.findViewById(R.id.toolbar_search).performClick();
        View page = searchPosts(activity, "十月新番").getView();
        List<String> texts = shown(page);
        assertTrue(texts.toString(), texts.contains("十月新番推荐") && !texts.contains("樱花学园同人画"));
        ViewGroup row = (ViewGroup) ((ViewGroup) page.findViewById(R.id.image_layout)).getChildAt(0);
        ((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        // The empty entry is skipped, so the gallery gets one address and opens at index 0.
        assertEquals(0, gallery.getIntExtra("index", -1));
        assertEquals(1, gallery.getStringArrayListExtra("images").size());
        assertTrue(gallery.getStringArrayListExtra("images").get(0).endsWith("121"));
    }

    @Test
    public void collectedPostWithBlankImageEntryAndGoneGroup() {
        signedIn(1);
        openPost(1).findViewById(R.id.collect_btn).performClick();
        settle();
        GroupApi.current().setImages(1, ",121");
        // Removing group 2 still leaves post 1 showing in the collected list.
        GroupApi.current().dropGroup(2);
        UserCollectActivity activity = open(UserCollectActivity.class, intent(UserCollectActivity.class));
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle();
        assertTrue(screen(activity).contains("十月新番推荐"));
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.image_layout)).getChildAt(0);
        ((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        // The gallery gets only the full address of image 121, built from the server base.
        assertEquals("[" + server + "API/Content/image?flag=121]", gallery.getStringArrayListExtra("images").toString());
        assertEquals(0, gallery.getIntExtra("index", -1));
    }

    @Test
    public void replyRejectedThenSentWithAnAddedImage() {
        signedIn(1);
        OtakuGroupViewPostActivity activity = openPost(1);
        DialogFragment editor = openEditor(activity, R.id.to_reply_post);
        View sheet = sheet(editor);
        ((EditText) sheet.findViewById(R.id.content)).setText(" ");
        sheet.findViewById(R.id.submit).performClick();
        settle();
        assertEquals(3, GroupApi.current().replies(1).size());
        // An error page in answer is a failure the editor shows, not a crash.
        com.fenrora.standin.StandInServer.answerWith("OtakuGroup/submitReply", "<html><body>502 Bad Gateway</body></html>");
        ((EditText) sheet.findViewById(R.id.content)).setText("收到");
        sheet.findViewById(R.id.submit).performClick();
        settle();
        // The error page can't be read as an answer, so the editor shows the request-failed
        // message.
        assertEquals(activity.getString(R.string.api_request_failed), ShadowToast.getTextOfLatestToast());
        // Passing null stops the override, so the next submit reaches the normal handler.
        com.fenrora.standin.StandInServer.answerWith("OtakuGroup/submitReply", null);
        editor.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picture()));
        sheet.findViewById(R.id.submit).performClick();
        idleUntil(() -> GroupApi.current().replies(1).size() == 4);
        // After the failure the same editor still sends, with the added image included in the
        // content.
        assertTrue(GroupApi.current().replies(1).get(3).get("content").getAsString().contains("<img src=\"/Content/image?flag="));
    }
}
