/*
 * Robolectric tests of item comments: the buyer-show tab of ItemDetailActivity, the comment
 * editor, replies, likes, rewards, the comment detail page and the reward log. Test data is seeded
 * in two ways: by editing CommentApi records through ItemApi.current(), or by post, which sends
 * real HTTP requests to the app's server address as another signed-in user. Screens are driven
 * through ItemTest's helpers and the local helpers at the end. These open the comments tab, find
 * rows by their text, reach dialogs by fragment tag and build a picked image file. The asserts
 * then check both what the views show and what the store and the comment records hold.
 */
package com.fenrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrora.Fragment.Item.ItemCommentDetailFragment;
import com.fenrora.Fragment.Item.ItemDetailFragment;
import com.fenrora.standin.CommentApi;
import com.fenrora.standin.ItemApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

public class ItemCommentTest extends AppTest {

    /** The buyer-show tab lists comments newest first with hot comments, and pages by comment id. */
    @Test
    public void itemComments() {
        // Eleven new top-level comments (replyId 0) by user 2 on item 1. With the item's two
        // comments that makes 13. The first page holds the hot-comment header, ten rows and the
        // end entry, 12 entries in all.
        for (int i = 1; i <= 11; i++) post(2, "Item/submitNewComment", "{\"itemId\":\"610000000001\",\"replyId\":0,\"content\":\"<p>追评 " + i + "</p>\"}");
        ItemDetailActivity activity = ItemTest.detail(1);
        RecyclerView list = comments(activity);
        idleUntil(() -> list.getAdapter().getItemCount() == 12);
        // Position 1 is the first row under the header. Because the list is newest first, it holds
        // the last comment posted, number 11.
        assertEquals("追评 11", content(list, 1));
        // the hot comments head the list, above the first comment
        idleUntil(() -> {
            // Position 0 must be on screen for its comment_container to be found, so the scroll is
            // repeated on every poll.
            list.scrollToPosition(0);
            ViewGroup hot = list.findViewById(R.id.comment_container);
            return hot != null && hot.getChildCount() == 2;
        });

        // Position 11 is the last entry of the first page. Reaching it loads the next page, which
        // brings the three remaining comments: 1 + 13 + 1 = 15 entries.
        list.scrollToPosition(11);
        idleUntil(() -> list.getAdapter().getItemCount() == 15);
        list.scrollToPosition(14);
        // Once every comment is loaded, the no_more text shows and no more entries arrive.
        idleUntil(() -> ItemTest.texts(list, 0).contains(activity.getString(R.string.no_more)));
        assertEquals(15, list.getAdapter().getItemCount());
    }

    /** A comment whose image list starts with an empty entry shows its one image, in the list and among the hot comments. */
    @Test
    public void commentWithEmptyImageEntry() {
        // The image list begins with a comma, so it has an empty entry ahead of the single id.
        ItemApi.current().comments().comment(1).images = ",8131";
        RecyclerView list = comments(ItemTest.detail(1));
        // Four entries: the header, the item's two comments and the end entry.
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        ViewGroup images = row(list, "做工很精细").findViewById(R.id.image_layout);
        // image_layout's first child holds the image views. A single child means the empty entry
        // produced no image.
        assertEquals(1, ((ViewGroup) images.getChildAt(0)).getChildCount());
    }

    /** A comment with text, an expression and an image: upload, then submit; the list reloads. */
    @Test
    public void postComment() throws IOException {
        ItemTest.signedIn(1);
        // a buyer: only buyers get the add-image button
        post(1, "Item/submitTradeRecord", "{\"itemId\":\"610000000002\",\"tradeId\":\"TB1\"}");
        ItemDetailActivity activity = ItemTest.detail(2);
        Dialog editor = openEditor(activity, "commentEditor");
        EditText content = editor.findViewById(R.id.content);
        // the server refuses blank text; the retry below uploads the image added since
        content.setText(" ");
        editor.findViewById(R.id.submit).performClick();
        // content is disabled while the request runs. Once it is enabled again, the refusal has
        // come back and the editor is still open for the retry.
        idleUntil(content::isEnabled);
        content.setText("很好看");
        content.setSelection(content.length());
        content.clearFocus();

        editor.findViewById(R.id.add_expression).performClick();
        RecyclerView expressions = editor.findViewById(R.id.expression_recycler_view);
        // Two expressions are listed. The first is picked, and its reference is checked later in
        // the posted content.
        idleUntil(() -> expressions.getChildCount() == 2);
        expressions.getChildAt(0).findViewById(R.id.image).performClick();

        editor.findViewById(R.id.add_image).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The Uri of the file png() wrote comes back as the picker's result.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        editor.findViewById(R.id.submit).performClick();
        // One comment on item 2 appears only after the upload and the submit have both finished.
        idleUntil(() -> ItemApi.current().comments().commentsOf("610000000002").size() == 1);
        CommentApi.Comment comment = ItemApi.current().comments().commentsOf("610000000002").get(0);
        assertTrue(comment.content, comment.content.contains("很好看") && comment.content.contains("/Content/exp?id=1"));
        // images holds a single id, which resolves to stored image data. The trade field is "1"
        // after the trade record posted at the start.
        assertEquals(1, comment.images.split(",").length);
        assertNotNull(store().image(comment.images).data);
        assertEquals("1", comment.trade);
        RecyclerView list = comments(activity);
        idleUntil(() -> content(list, 1).contains("很好看"));
    }

    /** Empty content is refused; a signed-out user goes to sign in; the draft survives a cancel. */
    @Test
    public void commentEditorRules() {
        ItemDetailActivity anonymous = ItemTest.detail(2);
        // A signed-out user can still open the editor and type; only submit sends them to
        // LoginActivity.
        Dialog signedOut = openEditor(anonymous, "commentEditor");
        ((EditText) signedOut.findViewById(R.id.content)).setText("未登录");
        signedOut.findViewById(R.id.submit).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(anonymous).getNextStartedActivity().getComponent().getClassName());

        ItemTest.signedIn(1);
        ItemDetailActivity activity = ItemTest.detail(2);
        Dialog editor = openEditor(activity, "commentEditor");
        EditText content = editor.findViewById(R.id.content);
        editor.findViewById(R.id.submit).performClick();
        // An empty submit sets the required-field error on the EditText itself.
        assertEquals(activity.getString(R.string.error_field_required), content.getError().toString());
        content.setText("留着下次写");
        // Cancel keeps the typed text. A new detail activity for the same item restores it into
        // its editor.
        editor.findViewById(R.id.cancel).performClick();
        settle();

        ItemDetailActivity again = ItemTest.detail(2);
        EditText restored = openEditor(again, "commentEditor").findViewById(R.id.content);
        // trim() tolerates whitespace around the restored draft.
        idleUntil(() -> restored.getText().toString().trim().equals("留着下次写"));
        // Neither the refused submit nor the cancelled draft posted anything to item 2.
        assertTrue(ItemApi.current().comments().commentsOf("610000000002").isEmpty());
    }

    /** Reply to a comment (its row refreshes with the reply inline), then to that inline reply. */
    @Test
    public void replyToComment() {
        ItemTest.signedIn(1);
        ItemDetailActivity activity = ItemTest.detail(1);
        RecyclerView list = comments(activity);
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        View row = row(list, "物流很快");
        // The row's reply button opens the editor in the activity's fragment manager, under the
        // tag replyChildEditor.
        row.findViewById(R.id.reply).performClick();
        Dialog editor = dialog(activity.getSupportFragmentManager(), "replyChildEditor");
        ((EditText) editor.findViewById(R.id.content)).setText("谢谢");
        editor.findViewById(R.id.submit).performClick();
        idleUntil(() -> ItemApi.current().comments().comment(2).replynum == 1);
        // A plain row lookup could return the stale row, so rebound forces a full rebind before
        // the inline reply is counted.
        idleUntil(() -> ((ViewGroup) rebound(list, "物流很快").findViewById(R.id.child_reply_layout)).getChildCount() == 1);

        ItemDetailFragment fragment = ItemTest.fragment(activity, ItemDetailFragment.class);
        ((ViewGroup) row(list, "物流很快").findViewById(R.id.child_reply_layout)).getChildAt(0).performClick();
        Dialog child = dialog(fragment.getChildFragmentManager(), "replyChildEditor");
        EditText text = child.findViewById(R.id.content);
        // 300 ms of main-looper time runs before the prefilled prefix naming the replied author is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("回复 tester：", text.getText().toString());
        text.append("不客气");
        child.findViewById(R.id.submit).performClick();
        idleUntil(() -> ItemApi.current().comments().comment(2).replynum == 2);
        List<CommentApi.Comment> all = ItemApi.current().comments().commentsOf("610000000001");
        CommentApi.Comment last = all.get(all.size() - 1);
        // The newest comment on item 1 is the second reply. Its replyid points at the first reply,
        // the comment just before it.
        assertEquals(all.get(all.size() - 2).id, last.replyid);
        idleUntil(() -> ((ViewGroup) rebound(list, "物流很快").findViewById(R.id.child_reply_layout)).getChildCount() == 2);
    }

    /** A comment's detail with its child replies, from the list's link and the /item/toreply action; replying reloads them. */
    @Test
    public void commentDetail() {
        ItemTest.signedIn(1);
        // Three more replies by user 2 to comment 1 (replyId 1), on top of its existing inline
        // reply.
        for (int i = 1; i <= 3; i++) post(2, "Item/submitNewComment", "{\"itemId\":\"610000000001\",\"replyId\":1,\"content\":\"<p>楼中楼 " + i + "</p>\"}");
        ItemDetailActivity detail = ItemTest.detail(1);
        RecyclerView list = comments(detail);
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        ViewGroup children = row(list, "做工很精细").findViewById(R.id.child_reply_layout);
        assertEquals(4, children.getChildCount());
        // The fourth child of the row starts the detail activity with id 1 in the intent.
        children.getChildAt(3).performClick();
        Intent more = shadowOf(detail).getNextStartedActivity();
        assertEquals(1, more.getIntExtra("id", 0));

        // Robolectric does not launch the activities that are started, so the captured intent is
        // built into a new activity here.
        ItemCommentDetailActivity activity = Robolectric.buildActivity(ItemCommentDetailActivity.class, more).setup().get();
        RecyclerView replies = ItemTest.fragment(activity, ItemCommentDetailFragment.class).getView().findViewById(R.id.recycler_view);
        idleUntil(() -> replies.getAdapter().getItemCount() == 7);
        idleUntil(() -> ItemTest.texts(replies, R.id.content).toString().contains("做工很精细"));
        activity.findViewById(R.id.to_submit_comment_reply).performClick();
        Dialog editor = dialog(activity.getSupportFragmentManager(), "commentEditor");
        ((EditText) editor.findViewById(R.id.content)).setText("收到");
        editor.findViewById(R.id.submit).performClick();
        idleUntil(() -> replies.getAdapter().getItemCount() == 8);
        // replynum is 6 after the new reply, so there were five before it. The list grows from 7
        // to 8 entries, which fits the header and end entry around five and then six replies.
        assertEquals(6, ItemApi.current().comments().comment(1).replynum);

        // handleUrlAction returns true for the /item/toreply path and starts the detail with the
        // id taken from the query.
        assertTrue(BasicApplication.handleUrlAction(activity, "/item/toreply?id=2&itemid=610000000001"));
        Intent byUrl = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, byUrl.getIntExtra("id", 0));
        ItemCommentDetailActivity second = Robolectric.buildActivity(ItemCommentDetailActivity.class, byUrl).setup().get();
        idleUntil(() -> ItemTest.texts(second.findViewById(R.id.recycler_view), R.id.content).toString().contains("物流很快"));

        // The store has no comment with id 999, so the page finishes itself.
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), ItemCommentDetailActivity.class).putExtra("id", 999);
        ItemCommentDetailActivity gone = Robolectric.buildActivity(ItemCommentDetailActivity.class, missing).setup().get();
        idleUntil(gone::isFinishing);

        // Holding the store's monitor keeps any server work that also locks the store waiting
        // while this activity is built and destroyed. Its answer therefore lands after destroy,
        // and settle() lets it arrive.
        synchronized (store()) {
            Robolectric.buildActivity(ItemCommentDetailActivity.class, byUrl).setup().pause().stop().destroy();
        }
        settle();
    }

    /** Refreshing the replies empties the list at once, so a layout before the reload binds no removed row. */
    @Test
    public void commentDetailRefresh() {
        // Ten more replies make the list long enough to scroll 3000 px.
        for (int i = 1; i <= 10; i++) post(2, "Item/submitNewComment", "{\"itemId\":\"610000000001\",\"replyId\":1,\"content\":\"<p>楼中楼 " + i + "</p>\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemCommentDetailActivity.class).putExtra("id", 1);
        ItemCommentDetailActivity activity = Robolectric.buildActivity(ItemCommentDetailActivity.class, intent).setup().get();
        RecyclerView replies = activity.findViewById(R.id.recycler_view);
        idleUntil(() -> replies.getAdapter().getItemCount() >= 12);
        // While the store is locked the reload cannot be answered. The scroll and 50 ms of looper
        // time lay the list out between the refresh and its reload.
        synchronized (store()) {
            ItemTest.fragment(activity, ItemCommentDetailFragment.class).refresh();
            replies.scrollBy(0, 3000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Once the lock is released, the reload fills the list back to at least 12 entries.
        idleUntil(() -> replies.getAdapter().getItemCount() >= 12);
    }

    /** A reply without a known author shows as anonymous, inline under its comment and on the comment's page. */
    @Test
    public void anonymousReply() {
        // Comment 3 is the first inline reply under comment 1's row.
        ItemApi.current().comments().comment(3).anonymous = 1;
        RecyclerView list = comments(ItemTest.detail(1));
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        ViewGroup children = row(list, "做工很精细").findViewById(R.id.child_reply_layout);
        String anonymous = list.getContext().getString(R.string.anonymous);
        // An inline reply is a TextView whose text starts with the author name and a colon.
        assertTrue(((TextView) children.getChildAt(0)).getText().toString().startsWith(anonymous + ":"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemCommentDetailActivity.class).putExtra("id", 1);
        ItemCommentDetailActivity activity = Robolectric.buildActivity(ItemCommentDetailActivity.class, intent).setup().get();
        RecyclerView replies = activity.findViewById(R.id.recycler_view);
        idleUntil(() -> ItemTest.texts(replies, R.id.username).contains(anonymous));
    }

    /** Liking a comment once, in the list and on its detail page. */
    @Test
    public void likeComment() {
        ItemTest.signedIn(1);
        ItemDetailActivity activity = ItemTest.detail(1);
        RecyclerView list = comments(activity);
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        View like = row(list, "物流很快").findViewById(R.id.like_btn);
        like.performClick();
        // One like on comment 2 brings likenum to 2 in the store and "已赞 2" on the row.
        idleUntil(() -> ItemApi.current().comments().comment(2).likenum == 2);
        idleUntil(() -> ((TextView) row(list, "物流很快").findViewById(R.id.like_btn_text)).getText().toString().equals("已赞 2"));
        // A second click is ignored, so likenum stays at 2.
        row(list, "物流很快").findViewById(R.id.like_btn).performClick();
        settle();
        assertEquals(2, ItemApi.current().comments().comment(2).likenum);

        // Comment 5 on another item, opened directly. Non-empty like text means the comment has
        // loaded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemCommentDetailActivity.class)
                .putExtra("itemId", "610000000013").putExtra("id", 5);
        ItemCommentDetailActivity detail = Robolectric.buildActivity(ItemCommentDetailActivity.class, intent).setup().get();
        TextView likeText = detail.findViewById(R.id.like_btn_text);
        idleUntil(() -> likeText.getText().length() > 0);
        detail.findViewById(R.id.like_btn).performClick();
        // After liking, the detail's like button is no longer clickable, and comment 5 has exactly
        // one like.
        idleUntil(() -> !detail.findViewById(R.id.like_btn).isClickable());
        assertTrue(ItemApi.current().comments().comment(5).likenum == 1);
    }

    /** Rewarding a comment's author: a bad amount is refused, a good one moves the zb and refreshes the row. */
    @Test
    public void rewardComment() {
        ItemDetailActivity anonymous = ItemTest.detail(1);
        RecyclerView signedOutList = comments(anonymous);
        idleUntil(() -> signedOutList.getAdapter().getItemCount() == 4);
        // A signed-out reward click goes to LoginActivity instead of opening the dialog.
        row(signedOutList, "做工很精细").findViewById(R.id.reward).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(anonymous).getNextStartedActivity().getComponent().getClassName());

        ItemTest.signedIn(1);
        ItemDetailActivity activity = ItemTest.detail(1);
        RecyclerView list = comments(activity);
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        ItemDetailFragment fragment = ItemTest.fragment(activity, ItemDetailFragment.class);
        row(list, "做工很精细").findViewById(R.id.reward).performClick();
        AlertDialog dialog = (AlertDialog) dialog(fragment.getChildFragmentManager(), "rewardDialog");
        EditText amount = dialog.findViewById(R.id.edit_text);
        // 0 is refused with the greater-than-zero error on the field, and no reward is recorded.
        amount.setText("0");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(activity.getString(R.string.error_value_max_large_than_zero), amount.getError().toString());

        row(list, "做工很精细").findViewById(R.id.reward).performClick();
        AlertDialog again = (AlertDialog) dialog(fragment.getChildFragmentManager(), "rewardDialog");
        ((EditText) again.findViewById(R.id.edit_text)).setText("5");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ItemApi.current().comments().rewards().size() == 1);
        // A reward of 5 moves 5 zb from user 1 to user 2, the author of that comment. User 1 ends
        // at 45, so it held 50 before.
        assertEquals(45, store().user(1).zb);
        assertEquals(5, store().user(2).zb);
        idleUntil(() -> ((TextView) rebound(list, "做工很精细").findViewById(R.id.reward_label)).getText().toString().equals("共获打赏 5 ZB"));

        ItemTest.signedIn(2);
        // User 2 is given 10 zb to pay the next reward.
        store().user(2).zb = 10;
        ItemDetailActivity anonymousComment = ItemTest.detail(17);
        RecyclerView anonymousList = comments(anonymousComment);
        idleUntil(() -> anonymousList.getAdapter().getItemCount() == 3);
        row(anonymousList, "尺码偏小").findViewById(R.id.reward).performClick();
        AlertDialog toAnonymous = (AlertDialog) dialog(ItemTest.fragment(anonymousComment, ItemDetailFragment.class).getChildFragmentManager(), "rewardDialog");
        // The dialog title names the anonymous label instead of the author.
        assertEquals(String.format(activity.getString(R.string.reward_to), activity.getString(R.string.anonymous)), ItemTest.text(toAnonymous, R.id.title));
        ((EditText) toAnonymous.findViewById(R.id.edit_text)).setText("3");
        toAnonymous.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ItemApi.current().comments().rewards().size() == 2);
        // User 1 goes from 45 to 48, so this anonymous comment's author is user 1 and receives the
        // 3.
        assertEquals(48, store().user(1).zb);

        // An error page in answer, after the dialog has closed, is a failure and not a crash.
        com.fenrora.standin.StandInServer.answerWith("Item/userReward", "<html><body>502 Bad Gateway</body></html>");
        row(anonymousList, "尺码偏小").findViewById(R.id.reward).performClick();
        AlertDialog failing = (AlertDialog) dialog(ItemTest.fragment(anonymousComment, ItemDetailFragment.class).getChildFragmentManager(), "rewardDialog");
        ((EditText) failing.findViewById(R.id.edit_text)).setText("3");
        failing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The failed reward moves no zb, and user 1 stays at 48.
        assertEquals(48, store().user(1).zb);
    }

    /** The reward label opens the comment's reward log with the givers. */
    @Test
    public void rewardLog() {
        // User 1 rewards comment 1 with index 7, which the log later shows in its zb column.
        post(1, "Item/userReward", "{\"id\":1,\"index\":7}");
        ItemDetailActivity activity = ItemTest.detail(1);
        RecyclerView list = comments(activity);
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        row(list, "做工很精细").findViewById(R.id.reward_label).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RewardLogActivity.class.getName(), intent.getComponent().getClassName());
        RewardLogActivity log = Robolectric.buildActivity(RewardLogActivity.class, intent).setup().get();
        idleUntil(() -> ItemTest.texts(log.findViewById(R.id.recycler_view), R.id.username).contains("tester"));
        assertTrue(ItemTest.texts(log.findViewById(R.id.recycler_view), R.id.zb).toString().contains("7"));
    }

    // ---- helpers ----

    /** The buyer-show list, its tab opened. */
    static RecyclerView comments(ItemDetailActivity activity) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The buyer-show tab is page 1 of the view pager. settle() lets it attach before its list
        // is read.
        settle();
        return ItemTest.fragment(activity, ItemDetailFragment.class).getView().findViewById(R.id.recycler_view);
    }

    static String content(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // 50 ms of looper time lets the scroll lay the row out. A position that is still not laid
        // out gives null instead of throwing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.content)).getText().toString().trim();
    }

    /** The list row (not a hot comment) whose content starts with the text, once it is laid out. */
    static View row(RecyclerView list, String text) {
        // A one-cell array lets the lambda hand the found view out. find runs again on every poll
        // until the row is on screen.
        View[] found = new View[1];
        idleUntil(() -> (found[0] = find(list, text)) != null);
        return found[0];
    }

    private static View find(RecyclerView list, String text) {
        // The first and last entries are skipped, since position 0 is the hot-comment header and
        // the last is the end entry. The first row whose trimmed content starts with the text
        // wins.
        for (int i = 1; i < list.getAdapter().getItemCount() - 1; i++) {
            String content = content(list, i);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (content != null && content.startsWith(text) && holder != null) return holder.itemView;
        }
        return null;
    }

    /**
     * The row after the list is bound again: the header/footer adapter stand-in shifts the row
     * change the app announces after a block refresh by one more place, so the row is not rebound.
     */
    static View rebound(RecyclerView list, String text) {
        list.getAdapter().notifyDataSetChanged();
        return row(list, text);
    }

    static Dialog openEditor(ItemDetailActivity activity, String tag) {
        activity.findViewById(R.id.to_submit_comment).performClick();
        return dialog(activity.getSupportFragmentManager(), tag);
    }

    static Dialog dialog(FragmentManager manager, String tag) {
        // If no fragment has the tag, getDialog is called on null and throws NullPointerException.
        settle();
        return ((DialogFragment) manager.findFragmentByTag(tag)).getDialog();
    }

    /** A small picture file, as the picker hands it over. */
    static File png() throws IOException {
        // A real 40x30 PNG, so an upload sends actual image bytes.
        File file = File.createTempFile("pick", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Calls the stand-in as another client signed in as uid would (data a test needs in bulk). */
    static void post(int uid, String path, String d) {
        // Signs uid in on the store directly to get the key and auth that the request envelope
        // carries.
        com.fenrora.standin.Store.Session session = store().signIn(uid);
        // The body is JSON of the form {"d": payload, "u": credentials}. key goes in unquoted and
        // auth quoted.
        String j = "{\"d\":" + d + ",\"u\":{\"id\":" + session.uid + ",\"key\":" + session.key + ",\"auth\":\"" + session.auth + "\"}}";
        try {
            // The address is BasicApplication.serverUrl plus "API/" and the path, the same base
            // the app uses.
            HttpURLConnection connection = (HttpURLConnection) new URL(BasicApplication.serverUrl + "API/" + path).openConnection();
            // setDoOutput(true) turns the request into a POST carrying the form body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // The body is a single form field, j, URL-encoded as UTF-8.
                out.write(("j=" + URLEncoder.encode(j, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The reply counts as success only if it contains "s":true. The whole reply is the
            // failure message.
            assertTrue(answer, answer.contains("\"s\":true"));
        } catch (IOException e) {
            // I/O errors become an AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }
}
