/*
 * Tests the wallet screens: the coin and zb logs, converting coins to zb, trade and exchange
 * records, the reward log and gift codes. It also holds static helpers that UserPagesTest imports.
 * These sign in with the user model loaded, post straight to the server API as another part of the
 * app would, read the texts and rows of a fragment's RecyclerView, drag a list, and find
 * fragments. Tests usually seed server state with post, open the activity, and wait on the row
 * count before checking texts. They then check server state through store() and WalletApi.
 */
package com.fenrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrora.DataModel.UserModel;
import com.fenrora.Fragment.userlog.CoinLogFragment;
import com.fenrora.Fragment.userlog.GiftCodeFragment;
import com.fenrora.Fragment.userlog.ZbLogFragment;
import com.fenrora.standin.ItemApi;
import com.fenrora.standin.Store;
import com.fenrora.standin.WalletApi;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The coin and zb logs, coin to zb, trade records, exchange requests and gift codes. */
public class WalletTest extends AppTest {
    /** Signs in as the app does after login: the stored session and the loaded user data. */
    static void signInAs(int uid) {
        // signIn only sets up the session. The app's own login also fills BasicApplication.user,
        // so the store's JSON view of the user is parsed into the UserModel the app reads.
        signIn(uid);
        BasicApplication.user = new Gson().fromJson(store().user(uid).view(new Gson()), UserModel.class);
    }

    /** Posts d to the stand-in as the signed-in user uid does in another part of the app. */
    static JsonObject post(String server, int uid, String path, String d) throws Exception {
        // A fresh session supplies the key and auth that go into the u block next to the uid.
        Store.Session session = store().signIn(uid);
        // d is inserted raw, so it must already be a JSON value. path fills both the t field and
        // the URL. apiVersion 1 and versionCode 22 are sent as an app of that version sends them.
        String j = "{\"t\":\"" + path + "\",\"apiVersion\":1,\"versionCode\":22,\"d\":" + d + ",\"u\":{\"id\":" + uid
                + ",\"key\":" + session.key + ",\"auth\":\"" + session.auth + "\"}}";
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "API/" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // The whole envelope is URL-encoded as the single form field j.
            out.write(("j=" + URLEncoder.encode(j, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole body as one token. An error status
            // makes getInputStream throw, and a body that isn't a JSON object fails in
            // getAsJsonObject.
            return JsonParser.parseString(in.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** The texts of the TextViews under view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Every TextView counts, visible or not, including buttons and edit fields, and each text
        // is trimmed. An empty view adds an empty string, and children follow their parent depth
        // first.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static RecyclerView list(Fragment fragment) {
        // Needs the fragment's view to exist already and the list to carry the recycler_view id.
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    /** Rows the list holds, the footer left out. */
    static int rows(RecyclerView list) {
        // Every adapter here ends with one footer row, so 12 log entries give a count of 13 and
        // rows returns 12. With no adapter yet it returns 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount() - 1;
    }

    /** Drags the list toward its end as a finger does, a little at a time. */
    static void scrollDown(RecyclerView list) {
        // Scrolls in twenty steps of 200 pixels, 4000 in all. The main looper is idled after each
        // step, so scroll listeners and any load they start can run between steps.
        for (int i = 0; i < 20; i++) {
            list.scrollBy(0, 200);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment fragment : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    /**
     * The Config below sets a 360 by 640 dp xhdpi screen, which is why the first wait takes at
     * least ten rows instead of exactly ten.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void coinLogPagesAsTheListScrolls() {
        signInAs(1);
        UserCoinAndZbLogActivity activity = Robolectric.buildActivity(UserCoinAndZbLogActivity.class).setup().get();
        // On a phone screen the ten rows of page 1 leave its end in view, so page 2 may follow at once.
        idleUntil(() -> fragment(activity, CoinLogFragment.class) != null && rows(list(fragment(activity, CoinLogFragment.class))) >= 10);
        RecyclerView coinList = list(fragment(activity, CoinLogFragment.class));
        assertTrue(texts(coinList.getChildAt(0)).contains("+16"));
        assertTrue(texts(coinList.getChildAt(0)).contains(activity.getString(R.string.wait_for_valid)));
        FloatingActionButton fab = activity.findViewById(R.id.cover_coin_to_zb_fab);
        assertEquals(View.VISIBLE, fab.getVisibility());

        scrollDown(coinList);
        // After scrolling, all 12 entries are shown, matching the server's coin log for user 1.
        // The FAB hides once the list has scrolled down.
        idleUntil(() -> rows(coinList) == 12);
        assertEquals(12, WalletApi.log("coin", 1).size());
        idleUntil(() -> fab.getVisibility() != View.VISIBLE);
        // A second drag past the end loads nothing more: the count stays 12 and the no_more footer
        // shows.
        scrollDown(coinList);
        settle();
        assertEquals(12, rows(coinList));
        assertTrue(texts(coinList).contains(activity.getString(R.string.no_more)));
    }

    @Test
    public void zbLogTabShowsRowsAndOpensTheirMessage() {
        signInAs(1);
        UserCoinAndZbLogActivity activity = Robolectric.buildActivity(UserCoinAndZbLogActivity.class).setup().get();
        settle();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The zb log is page 1 of the activity's pager.
        idleUntil(() -> fragment(activity, ZbLogFragment.class) != null
                && rows(list(fragment(activity, ZbLogFragment.class))) == 2);
        RecyclerView zbList = list(fragment(activity, ZbLogFragment.class));
        assertTrue(texts(zbList.getChildAt(0)).contains("+20"));
        zbList.getChildAt(0).performClick();
        // Clicking a row shows that record's message in an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("活动奖励", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // A reload answered while the tab is detached leaves later loads free.
        ZbLogFragment zb = fragment(activity, ZbLogFragment.class);
        // refresh starts a load, and reattach lets it be answered while the fragment is detached.
        // The fresh view must still load both rows.
        zb.refresh();
        reattach(activity.getSupportFragmentManager(), zb);
        idleUntil(() -> rows(list(zb)) == 2);
    }

    /** Detaches fragment, lets pending answers arrive, and attaches it again: its view is made anew. */
    static void reattach(FragmentManager manager, Fragment fragment) {
        // commitNow runs each transaction at once, so the detach is done before settle and the
        // attach before the caller's wait.
        manager.beginTransaction().detach(fragment).commitNow();
        settle();
        manager.beginTransaction().attach(fragment).commitNow();
    }

    @Test
    public void convertsCoinsToZbAndReloadsBothLogs() {
        signInAs(1);
        UserCoinAndZbLogActivity activity = Robolectric.buildActivity(UserCoinAndZbLogActivity.class).setup().get();
        settle();
        activity.findViewById(R.id.cover_coin_to_zb_fab).performClick();
        settle();
        // The dialog belongs to the DialogFragment tagged "coinToZb", and its fields are looked up
        // in that AlertDialog.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("coinToZb")).getDialog();
        TextView needCoin = dialog.findViewById(R.id.need_coin);
        // need_coin reads 0.0 before any amount is typed. The current balance shown is user 1's
        // 120 coins.
        idleUntil(() -> needCoin.getText().toString().equals("需要祥币：0.0"));
        assertEquals("当前祥币：120", ((TextView) dialog.findViewById(R.id.current_coin)).getText().toString());
        EditText amount = dialog.findViewById(R.id.edit_text);
        amount.setText("9");
        // The need updates as the text changes, with no wait: 9 zb needs 23.0 coins.
        assertEquals("需要祥币：23.0", needCoin.getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !dialog.isShowing());
        // Worked numbers: coins go from 120 to 120 - 23 = 97 and zb rises by 9 to 59. The newest
        // log entries are +9 zb and -23 coins.
        assertEquals(97, store().user(1).coin);
        assertEquals(59, store().user(1).zb);
        assertEquals(9, WalletApi.log("zb", 1).get(0).get("zb").getAsInt());
        assertEquals(-23, WalletApi.log("coin", 1).get(0).get("coin").getAsInt());
        RecyclerView coinList = list(fragment(activity, CoinLogFragment.class));
        // The coin log reloads after the conversion, showing ten rows with the new -23 entry
        // first.
        idleUntil(() -> rows(coinList) == 10 && texts(coinList.getChildAt(0)).contains("-23"));
    }

    @Test
    public void conversionChecksTheAmountAndShowsTheServerRefusal() {
        signInAs(2);
        UserCoinAndZbLogActivity activity = Robolectric.buildActivity(UserCoinAndZbLogActivity.class).setup().get();
        settle();
        activity.findViewById(R.id.cover_coin_to_zb_fab).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("coinToZb")).getDialog();
        EditText amount = dialog.findViewById(R.id.edit_text);
        amount.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty amount is refused in the dialog itself with a field error.
        assertEquals(activity.getString(R.string.error_field_required), amount.getError().toString());

        amount.setText("5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Five zb would need 13 coins but user 2 has 10. The server's refusal shows as a toast,
        // the dialog stays open, and neither balance changes.
        idleUntil(() -> "祥币不足，需要13祥币".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertEquals(10, store().user(2).coin);
        assertEquals(0, store().user(2).zb);
    }

    @Test
    public void tradeRecordsListMySubmittedTradesAndOpenTheItem() throws Exception {
        signInAs(1);
        ItemApi.Item item = ItemApi.current().item(2);
        // The trade is submitted through the API before the screen opens, so the first load
        // already includes it.
        post(server, 1, "Item/submitTradeRecord", "{\"tradeId\":\"T-1001\",\"itemId\":\"" + item.itemid + "\"}");
        UserTradeLogActivity activity = Robolectric.buildActivity(UserTradeLogActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.view_fragment);
        idleUntil(() -> rows(list(fragment)) == 1);
        View row = list(fragment).getChildAt(0);
        assertTrue(texts(row).contains("订单号：T-1001"));
        assertTrue(texts(row).contains(item.title));
        assertTrue(texts(row).contains(activity.getString(R.string.trade_waiting_import)));
        row.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), next.getComponent().getClassName());
        // Opening the item adds no trade: the server still holds the one submitted above.
        assertEquals(1, ItemApi.current().trades().size());
    }

    @Test
    public void tradeLogLoadsAgainWhenItsViewIsMadeAgain() throws Exception {
        signInAs(1);
        ItemApi.Item item = ItemApi.current().item(2);
        // Submits sixteen records, T-1 to T-16, all for item 2.
        for (int i = 1; i <= 16; i++) post(server, 1, "Item/submitTradeRecord", "{\"tradeId\":\"T-" + i + "\",\"itemId\":\"" + item.itemid + "\"}");
        UserTradeLogActivity activity = Robolectric.buildActivity(UserTradeLogActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.view_fragment);
        idleUntil(() -> rows(list(fragment)) == 16);
        // Past the end of the log, a new view starts again from page 1.
        scrollDown(list(fragment));
        settle();
        // reattach builds a new view, which must load from page 1 and show 16 rows, not append
        // after the earlier end.
        reattach(activity.getSupportFragmentManager(), fragment);
        idleUntil(() -> rows(list(fragment)) == 16);
        // A refresh answered while the fragment is detached leaves later loads free.
        AnimeTest.pullToRefresh(fragment.getView().findViewById(R.id.swipe_refresh_layout));
        // The pull starts a refresh that is answered while the fragment is detached. Loading after
        // the attach must still work.
        reattach(activity.getSupportFragmentManager(), fragment);
        idleUntil(() -> rows(list(fragment)) == 16);
    }

    @Test
    public void rewardLogRefreshStopsItsSpinner() throws Exception {
        RewardLogActivity activity = Robolectric.buildActivity(RewardLogActivity.class, new Intent().putExtra("id", 1)).setup().get();
        settle();
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipe_refresh_layout);
        // The pull gesture shows the spinner, then calls the listener.
        layout.setRefreshing(true);
        AnimeTest.pullToRefresh(layout);
        settle();
        // Once the listener's reload has been answered, the spinner must be off.
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void exchangeRequestsShowTheirDetailAndLeadToTheItem() throws Exception {
        signInAs(1);
        JsonObject answer = post(server, 1, "Item/submitExchangeRequest",
                "{\"itemId\":3,\"price\":30,\"receiver\":\"张三\",\"phone\":\"13800000009\",\"address\":\"北京路1号\",\"zip\":\"\",\"remark\":\"\"}");
        // The request is made through the API, and "s" true means the server accepted it.
        assertTrue(answer.get("s").getAsBoolean());
        UserItemExchangeLogActivity activity = Robolectric.buildActivity(UserItemExchangeLogActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.view_fragment);
        idleUntil(() -> rows(list(fragment)) == 1);
        View row = list(fragment).getChildAt(0);
        assertTrue(texts(row).contains(ItemApi.current().item(3).title));
        assertTrue(texts(row).contains(activity.getString(R.string.item_exchange_status_wait_check)));
        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String detail = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The detail lists price 30.0, ZB 40 and deposit 10 ahead of the receiver.
        assertTrue(detail, detail.startsWith("价格：30.0\nZB：40\n押金：10\n收货人：张三"));
        // The negative button leads to the item's detail page.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), next.getComponent().getClassName());
        // The 40 ZB comes out of user 1's balance, leaving 10, and the newest zb log entry is -40.
        assertEquals(10, store().user(1).zb);
        assertEquals(-40, WalletApi.log("zb", 1).get(0).get("zb").getAsInt());
    }

    @Test
    public void giftCodeIsCopiedToTheClipboard() {
        signInAs(1);
        UserGameGiftCodeLogActivity activity = Robolectric.buildActivity(UserGameGiftCodeLogActivity.class).setup().get();
        GiftCodeFragment fragment = fragment(activity, GiftCodeFragment.class);
        idleUntil(() -> rows(list(fragment)) == 1);
        assertTrue(texts(list(fragment).getChildAt(0)).contains("新手礼包"));
        list(fragment).getChildAt(0).performClick();
        settle();
        // The code dialog sits in the fragment's child fragment manager under "codeDialog", not in
        // the activity's.
        DialogFragment codeDialog = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("codeDialog");
        TextView code = codeDialog.getDialog().findViewById(R.id.code);
        assertEquals("GIFT-4F7K-9Q2M", code.getText().toString());
        // Clicking the code text copies it. The clipboard's first item and the copied toast are
        // both checked.
        code.performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-4F7K-9Q2M", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.text_has_been_copy), ShadowToast.getTextOfLatestToast());
    }
}
