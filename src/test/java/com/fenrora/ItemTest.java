/*
 * Robolectric tests for the item screens: the item index, group lists, search, item detail,
 * collecting, buying, trade ids, exchanges and the collected-items list. Each test builds its
 * activity from an Intent and waits with idleUntil or settle until network results reach the
 * views. It then checks the views against the records that ItemApi.current() and store() hold.
 * Tests that cut the network point BasicApplication.serverUrl at an address nothing answers on,
 * and set it back to server before a retry. The static helpers after collectedItems find views,
 * fragments and dialogs by id, tag or text, and other test classes can call them.
 */
package com.fenrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenrora.Fragment.Item.CollectItemFragment;
import com.fenrora.Fragment.Item.ItemDescriptionFragment;
import com.fenrora.Fragment.Item.ItemIndexFragment;
import com.fenrora.Fragment.SearchFragment;
import com.fenrora.View.ObservableNestedScrollView;
import com.fenrora.standin.ItemApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ItemTest extends AppTest {

    /** The index shows banner, group grid and latest-commented items; scrolling reveals groups. */
    @Test
    public void itemIndex() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ItemIndexFragment index = fragment(main, ItemIndexFragment.class);
        View root = index.getView();
        TableLayout table = root.findViewById(R.id.item_group_table);
        // The group table fills in asynchronously, so row 0 exists only after this wait.
        idleUntil(() -> table.getChildCount() > 0);
        TableRow row = (TableRow) table.getChildAt(0);
        assertEquals("手办模型", ((TextView) row.getChildAt(0).findViewById(R.id.text)).getText().toString());
        LinearLayout comments = root.findViewById(R.id.item_last_comment_list);
        idleUntil(() -> comments.getChildCount() > 1);
        List<String> titles = texts(comments, R.id.title);
        assertTrue(titles.toString(), titles.size() > 1);

        // Posts a comment on item 610000000003 through ItemCommentTest.post. The refresh control
        // on the list's first child must then reload the list so that item 3's title shows at
        // index 1 of the collected titles.
        ItemCommentTest.post(2, "Item/submitNewComment", "{\"itemId\":\"610000000003\",\"replyId\":0,\"content\":\"<p>刚买的</p>\"}");
        comments.getChildAt(0).findViewById(R.id.refresh).performClick();
        // Both checks go through texts() again on each poll, because the refresh rebuilds the
        // child views.
        idleUntil(() -> texts(comments, R.id.title).size() > 1 && texts(comments, R.id.title).get(1).equals(ItemApi.current().item(3).title));

        ObservableNestedScrollView scroll = root.findViewById(R.id.scroll);
        LinearLayout groups = root.findViewById(R.id.item_group_list);
        // Calls the listener directly instead of scrolling, so the bottom-reached path runs
        // without any real layout.
        scroll.getScrollViewListener().onScrollToBottom();
        // After one bottom event, child 3 of the group list has content, child 2 is visible and
        // child 4 is still GONE, so the index does not reveal every group at once.
        idleUntil(() -> ((ViewGroup) groups.getChildAt(3)).getChildCount() > 0);
        assertEquals(View.VISIBLE, groups.getChildAt(2).getVisibility());
        assertEquals(View.GONE, groups.getChildAt(4).getVisibility());

        // The second cell of row 0 opens ItemListActivity with gid 2, so each cell carries its own
        // group id.
        row.getChildAt(1).performClick();
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(2, list.getIntExtra("gid", 0));
    }

    /** With the server out of reach, scrolling the index to its bottom asks for no group. */
    @Test
    public void itemIndexOffline() {
        BasicApplication.serverUrl = "http://127.0.0.1:1/";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = fragment(main, ItemIndexFragment.class).getView();
        ObservableNestedScrollView scroll = root.findViewById(R.id.scroll);
        // The listener is set only once the fragment has loaded; calling onScrollToBottom before
        // that would throw a NullPointerException.
        idleUntil(() -> scroll.getScrollViewListener() != null);
        scroll.getScrollViewListener().onScrollToBottom();
        settle();
        // With every request failing, no group view is ever added to the list.
        assertEquals(0, ((LinearLayout) root.findViewById(R.id.item_group_list)).getChildCount());
    }

    /** A group list pages by 20, sorts by price both ways and filters cheaper items. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void itemGroupList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemListActivity.class)
                .putExtra("gid", 1).putExtra("title", "<b>手办模型</b>");
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // 22 adapter rows hold one page of 20 items plus two more rows: position 0 comes before
        // the items (position 1 holds the first title) and position 21 is the footer.
        idleUntil(() -> list.getAdapter().getItemCount() == 22);
        assertEquals("咒术回战 五条悟 Q版", title(list, 1));
        // A row opens its item.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The clicked row's "id" extra goes straight into detail(), which waits until the detail
        // title matches ItemApi's record, so this checks that the row opened the right item.
        assertEquals("咒术回战 五条悟 Q版", text(detail(shadowOf(activity).getNextStartedActivity().getIntExtra("id", 0)), R.id.title));
        // Bringing the footer at 21 into view loads page 2: 24 rows means 2 more items, 22 items
        // plus the two extra rows.
        list.scrollToPosition(21);
        idleUntil(() -> list.getAdapter().getItemCount() == 24);
        list.scrollToPosition(23);
        // Scrolling to the new footer must not load anything more; the count stays 24 and some
        // text in the list (id 0 matches every TextView) reads no_more.
        settle();
        assertEquals(24, list.getAdapter().getItemCount());
        assertTrue(texts(list, 0).contains(activity.getString(R.string.no_more)));

        activity.findViewById(R.id.sort_price_btn).performClick();
        // The first sort click starts over from page 1, so the count drops back to 22.
        idleUntil(() -> list.getAdapter().getItemCount() == 22);
        activity.findViewById(R.id.sort_price_btn).performClick();
        // The second click reverses the order; title() can return null while rows rebind, which is
        // why the expected string is the receiver of equals.
        idleUntil(() -> "海贼王 路飞 GK 雕像".equals(title(list, 1)));
        activity.findViewById(R.id.filter_cheaper_btn).performClick();
        // The cheaper filter leaves 14 rows.
        idleUntil(() -> list.getAdapter().getItemCount() == 14);
    }

    /** Tapping the footer after a failed page asks for that page; a list changed mid-load gets only its own items. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void itemGroupListRetryAndChange() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemListActivity.class).putExtra("gid", 1);
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        idleUntil(() -> list.getAdapter().getItemCount() == 22);
        BasicApplication.serverUrl = "http://127.0.0.1:1/";
        // The server is cut only after page 1 is in, so just the page-2 request fails and the
        // footer shows load_failed.
        list.scrollToPosition(21);
        idleUntil(() -> texts(list, 0).contains(activity.getString(R.string.load_failed)));
        BasicApplication.serverUrl = server;
        // Clicking the footer row at 21 after the server is back asks for the failed page again.
        list.findViewHolderForAdapterPosition(21).itemView.performClick();
        idleUntil(() -> list.getAdapter().getItemCount() >= 24);
        // Waiting for at least 24 and then settling before checking for exactly 24 catches a
        // second, duplicate page request, which would push the count higher.
        settle();
        assertEquals(24, list.getAdapter().getItemCount());

        // Both clicks run while this thread holds the store's monitor, so no code that
        // synchronizes on the same store can run between them. The list must still end with only
        // the filtered result of 14.
        synchronized (store()) {
            activity.findViewById(R.id.sort_price_btn).performClick();
            activity.findViewById(R.id.filter_cheaper_btn).performClick();
        }
        idleUntil(() -> list.getAdapter().getItemCount() == 14);
        settle();
        assertEquals(14, list.getAdapter().getItemCount());
    }

    /** Without a group id the list shows a toast and asks for nothing. */
    @Test
    public void itemGroupListWithoutGroup() {
        // No extras at all, so the activity has no group id.
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        settle();
        assertEquals(activity.getString(R.string.argument_error), ShadowToast.getTextOfLatestToast());
        // Only views with the title id count here, so any header or footer text does not matter.
        assertTrue(texts(activity.findViewById(R.id.recycler_view), R.id.title).isEmpty());
    }

    /** Searching items from tab 0 and through the /search/item link; signed-out users go to login. */
    @Test
    public void searchItems() {
        signedIn(1);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        settle();
        RecyclerView list = fragment(search, SearchFragment.class).getView().findViewById(R.id.recycler_view);
        // Searching with the input still empty gives 2 adapter rows.
        search.findViewById(R.id.toolbar_search).performClick();
        settle();
        assertEquals(2, list.getAdapter().getItemCount());
        ((EditText) search.findViewById(R.id.search_input)).setText("初音");
        search.findViewById(R.id.toolbar_search).performClick();
        idleUntil(() -> list.getAdapter().getItemCount() == 5);
        assertTrue(texts(list, R.id.title).contains("初音未来 亚克力立牌"));

        // handleUrlAction returns true for the link and starts SearchActivity with the query value
        // as the "keyword" extra.
        assertTrue(BasicApplication.handleUrlAction(search, "/search/item?keyword=cos"));
        Intent byUrl = shadowOf(search).getNextStartedActivity();
        assertEquals("cos", byUrl.getStringExtra("keyword"));
        // A second activity built from that intent must run the search itself, giving 4 rows.
        SearchActivity second = Robolectric.buildActivity(SearchActivity.class, byUrl).setup().get();
        RecyclerView found = fragment(second, SearchFragment.class).getView().findViewById(R.id.recycler_view);
        idleUntil(() -> found.getAdapter().getItemCount() == 4);
    }

    /** An item's detail with prices, rebate and its description; by Taobao id; an item not on sale. */
    @Test
    public void itemDetail() {
        ItemDetailActivity activity = detail(1);
        // Item 1's detail shows the formatted price and the rebate coin count.
        assertEquals("¥399", text(activity, R.id.zk_price));
        assertEquals("20", text(activity, R.id.rebate_coin));
        TextView description = fragment(activity, ItemDescriptionFragment.class).getView().findViewById(R.id.content);
        // The description comes from ItemDescriptionFragment and arrives after the main detail, so
        // it needs its own wait.
        idleUntil(() -> description.getText().toString().contains("附带专用底座"));

        // The item is looked up by its "itemId" string extra instead of the int "id".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("itemId", "610000000004");
        ItemDetailActivity byItemId = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        idleUntil(() -> text(byItemId, R.id.title).equals("高达 MG 强袭自由"));
        assertEquals(byItemId.getString(R.string.no_sell), text(byItemId, R.id.rebate_coin));
        // An item not on sale shows no_sell in place of the rebate, and its exchange button is
        // INVISIBLE (hidden but still taking up space).
        assertEquals(View.INVISIBLE, byItemId.findViewById(R.id.exchange).getVisibility());
    }

    /** The collect menu collects and un-collects; signed out it does nothing. */
    @Test
    public void collectItem() {
        ItemDetailActivity anonymous = detail(2);
        // The menu click happens while signed out; after settling, user 1 still has nothing
        // collected.
        shadowOf(anonymous).clickMenuItem(R.id.collect);
        settle();
        assertTrue(ItemApi.current().collectedItemIds(1).isEmpty());

        signedIn(1);
        ItemDetailActivity activity = detail(2);
        shadowOf(activity).clickMenuItem(R.id.collect);
        // Signed in, the same menu item adds item 2, and a second click removes it again; settle
        // in between lets the first request finish before the toggle.
        idleUntil(() -> ItemApi.current().collectedItemIds(1).contains(2));
        settle();
        shadowOf(activity).clickMenuItem(R.id.collect);
        idleUntil(() -> ItemApi.current().collectedItemIds(1).isEmpty());
    }

    /** Buying shows the trade help, collects the item and opens its link (no Taobao app here). */
    @Test
    public void buyOnTaobao() {
        signedIn(1);
        ItemDetailActivity activity = detail(3);
        Dialog menu = buyMenu(activity);
        menu.findViewById(R.id.buy).performClick();
        // The trade help is a framework AlertDialog, not the support one that tradeDialog returns,
        // so the cast class matters.
        android.app.AlertDialog help = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.trade_help), shadowOf(help).getMessage().toString());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming the help opens the item's web page with ACTION_VIEW; that page is checked
        // here, and the item is collected as well.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://h5.m.taobao.com/awp/core/detail.htm?id=610000000003", opened.getDataString());
        idleUntil(() -> ItemApi.current().collectedItemIds(1).contains(3));
    }

    /** A trade id is refused empty, then stored; a repeated one shows the server's message. */
    @Test
    public void submitTradeId() {
        signedIn(1);
        ItemDetailActivity activity = detail(3);
        AlertDialog dialog = tradeDialog(activity);
        EditText input = dialog.findViewById(R.id.trade);
        // With the input empty, the positive button only sets an error on the field and sends
        // nothing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.error_field_required), input.getError().toString());
        input.setText("TB20261214001");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !dialog.isShowing());
        // The stored trade records the item's string id "610000000003", not the int id 3.
        assertEquals("610000000003", ItemApi.current().trades().get(0).itemid);

        AlertDialog again = tradeDialog(activity);
        ((EditText) again.findViewById(R.id.trade)).setText("TB20261214001");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A repeated trade id leaves the dialog open with the server's message in the description
        // view, and no second trade is stored.
        idleUntil(() -> text(again, R.id.description).equals("该订单号已提交过"));
        assertTrue(again.isShowing());
        assertEquals(1, ItemApi.current().trades().size());

    }

    /** An exchange with a chosen SKU: rate, needed zb, field checks, then the zb is spent. */
    @Test
    public void requestExchange() {
        signedIn(1);
        // 1000 zb is enough for the exchange, and the final balance is checked against it.
        store().user(1).zb = 1000;
        ItemDetailActivity detail = detail(1);
        detail.findViewById(R.id.exchange).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        RequestItemExchangeActivity activity = Robolectric.buildActivity(RequestItemExchangeActivity.class, intent).setup().get();
        Button addSku = activity.findViewById(R.id.add_sku_btn);
        // The SKU button is enabled only after the item data has loaded, so the price and zb
        // fields are filled once this wait ends.
        idleUntil(addSku::isEnabled);
        EditText price = activity.findViewById(R.id.price_input_edit_text);
        EditText zb = activity.findViewById(R.id.show_zb_edit_text);
        assertEquals("12.0", price.getText().toString());
        // Before any SKU is chosen, the price is 12.0 and the zb needed is 22; after choosing the
        // SKU, 471.0 needs 481, so both cases ask for 10 more than the price.
        assertEquals("22", zb.getText().toString());
        addSku.performClick();
        settle();
        android.app.AlertDialog skus = (android.app.AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("skuDialog")).getDialog();
        // clickText clicks every TextView under the dialog's decor view whose text matches, to
        // pick that SKU row before confirming.
        clickText(skus.getWindow().getDecorView(), "限定版");
        skus.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("471.0", price.getText().toString());
        assertEquals("481", zb.getText().toString());

        ((EditText) activity.findViewById(R.id.receiver_edit_text)).setText("张三");
        EditText phone = activity.findViewById(R.id.phone_edit_text);
        // The five-digit phone number fails the field check, so submitting only sets an error and
        // records no exchange.
        phone.setText("12345");
        ((EditText) activity.findViewById(R.id.address_edit_text)).setText("上海市 1 号");
        activity.findViewById(R.id.submit_btn).performClick();
        idleUntil(() -> phone.getError() != null);
        assertTrue(ItemApi.current().exchanges().isEmpty());

        phone.setText("13800000009");
        activity.findViewById(R.id.submit_btn).performClick();
        idleUntil(() -> !ItemApi.current().exchanges().isEmpty());
        settle();
        ItemApi.Exchange exchange = ItemApi.current().exchanges().get(0);
        assertEquals(481, exchange.zb);
        assertTrue(exchange.remark, exchange.remark.contains("限定版"));
        // The exchange spends exactly the shown zb: 1000 - 481 leaves 519.
        assertEquals(1000 - 481, store().user(1).zb);
        assertEquals(UserItemExchangeLogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After a successful exchange the activity opens the exchange log and finishes itself.
        assertTrue(activity.isFinishing());
    }

    /** Collected items list. */
    @Test
    public void collectedItems() {
        signedIn(1);
        // Items are collected one at a time, each waiting for its own record, so item 6 is
        // collected after item 5.
        for (int id : new int[] {5, 6}) {
            shadowOf(detail(id)).clickMenuItem(R.id.collect);
            idleUntil(() -> ItemApi.current().collectedItemIds(1).contains(id));
        }
        UserCollectActivity activity = Robolectric.buildActivity(UserCollectActivity.class).setup().get();
        RecyclerView list = fragment(activity, CollectItemFragment.class).getView().findViewById(R.id.recycler_view);
        idleUntil(() -> texts(list, R.id.title).size() == 2);
        assertEquals("手办展示柜 LED", texts(list, R.id.title).get(0));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Position 0 is item 6, the one collected second.
        assertEquals(6, shadowOf(activity).getNextStartedActivity().getIntExtra("id", 0));
    }

    // ---- helpers ----

    /** Signs the user in as the app has it after loading the user data. */
    static void signedIn(int uid) {
        signIn(uid);
        // signIn alone leaves BasicApplication.user.id unset here, so it is copied in by hand for
        // screens that read it.
        BasicApplication.user.id = uid;
    }

    static ItemDetailActivity detail(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("id", id);
        ItemDetailActivity activity = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        // The expected title comes from ItemApi's record, so the helper returns only after the
        // activity shows that item's data.
        String title = ItemApi.current().item(id).title;
        idleUntil(() -> text(activity, R.id.title).equals(title));
        return activity;
    }

    static Dialog buyMenu(ItemDetailActivity activity) {
        activity.findViewById(R.id.to_buy).performClick();
        settle();
        // The buy menu is a DialogFragment found by its "buyMenu" tag; settle before the lookup
        // gives the fragment transaction time to run.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("buyMenu")).getDialog();
    }

    static AlertDialog tradeDialog(ItemDetailActivity activity) {
        // The trade dialog is reached through the buy menu, so each call opens a fresh menu first.
        buyMenu(activity).findViewById(R.id.submit_trade).performClick();
        settle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("submitTrade")).getDialog();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String title(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Returns null when the position is not bound to a view or the row has no title view, so
        // callers must compare null-safely.
        TextView title = holder == null ? null : holder.itemView.findViewById(R.id.title);
        return title == null ? null : title.getText().toString();
    }

    static void clickText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            // Does not stop at the first match: every TextView with this text under root is
            // clicked.
            root.performClick();
        } else if (root instanceof ViewGroup) {
            // Recurses depth-first through ViewGroups; other views that do not match are ignored.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
        }
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment of the type among the manager's top-level fragments;
            // nested child fragments are not searched.
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        // Fails the test at once instead of returning null when no such fragment is attached.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The texts of all views with this id under the root, in layout order. */
    static List<String> texts(View root, int id) {
        List<String> result = new ArrayList<>();
        collect(root, id, result);
        return result;
    }

    private static void collect(View view, int id, List<String> result) {
        // An id of 0 matches every TextView, which is how callers collect all the texts in a list,
        // including header and footer rows.
        if ((id == 0 || view.getId() == id) && view instanceof TextView) result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Children are visited after their parent and in index order, which gives the layout
            // order that callers rely on when they assert by position.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, result);
        }
    }

    /** A search typed while the last is on its way shows only its items; after a failed first page the footer asks for page 1, then page 2. */
    @Test
    public void searchItemsNewTextAndRetry() {
        signedIn(1);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        settle();
        RecyclerView list = fragment(search, SearchFragment.class).getView().findViewById(R.id.recycler_view);
        EditText input = search.findViewById(R.id.search_input);
        input.setText("初音");
        search.findViewById(R.id.toolbar_search).performClick();
        // The second search starts before the first has settled, and only its single result may be
        // shown.
        input.setText("假发");
        search.findViewById(R.id.toolbar_search).performClick();
        settle();
        assertEquals("[cos 假发 银白色]", texts(list, R.id.title).toString());

        // With the server cut, the new search fails on its first page and leaves a load_failed
        // footer.
        BasicApplication.serverUrl = "http://127.0.0.1:1/";
        input.setText("初音");
        search.findViewById(R.id.toolbar_search).performClick();
        settle();
        BasicApplication.serverUrl = server;
        // The footer view is found by its load_failed text; AnimeTest.clickCard clicks it twice.
        // The first click asks for page 1 and the second for page 2, which ends with 5 adapter
        // rows.
        View footer = AnimeTest.texts(list, search.getString(R.string.load_failed)).get(0);
        AnimeTest.clickCard(footer);
        settle();
        AnimeTest.clickCard(footer);
        settle();
        assertEquals(5, list.getAdapter().getItemCount());
    }
}
