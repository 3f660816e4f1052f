/*
 * Exercises assorted screens end to end under Robolectric: game detail pages, comment share,
 * report and copy, saving from the image gallery, rule and H5 web pages, parcelling of AnimeModel,
 * and server-driven list pages. Most tests build an activity, let its loads finish through the
 * AppTest waits (idleUntil, waitText, settle), then read the Intent it started with next and build
 * the following screen from that intent with opened. Reports are checked against the records
 * MiscApi.current() keeps, and messages through ShadowToast, so each toast check must come after
 * the looper has run the call that shows it. Reflection reaches private fields of the layout and
 * support libraries where no accessor exists.
 */
package com.fenrora;

import static com.fenrora.AnimeTest.fragment;
import static com.fenrora.AnimeTest.next;
import static com.fenrora.AnimeTest.title;
import static com.fenrora.AnimeTest.text;
import static com.fenrora.AnimeTest.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.DataModel.AnimeModel;
import com.fenrora.Fragment.DashboardFragment;
import com.fenrora.Fragment.ImageViewerFragment;
import com.fenrora.Fragment.Item.ItemIndexFragment;
import com.fenrora.Fragment.RemoteContentFragment;
import com.fenrora.jsbridge.ItemRegisterBargainJsInterface;
import com.fenrora.standin.MiscApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class MiscTest extends AppTest {
    /** Follows a link the way post content and ads do, and starts the screen it opens. */
    private static <T extends Activity> T followLink(String link, Class<T> type) {
        // The WebViewActivity on about:blank is only a host to start from; handleUrlAction must
        // return true, meaning the link was recognised, before the intent it started is read.
        Activity from = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "about:blank")).setup().get();
        assertTrue(BasicApplication.handleUrlAction(from, link));
        return opened(from, type);
    }

    /** Starts the screen that the last tap on this screen asked for. */
    private static <T extends Activity> T opened(Activity from, Class<T> type) {
        // next gives the intent this activity last started; checking the component class first
        // makes a wrong route fail here rather than as a confusing setup error.
        Intent intent = next(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the very same intent carries its extras into the new screen, as a real
        // start would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The status and body a browser gets at this address. */
    static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // For statuses of 400 and above HttpURLConnection gives the body only through
        // getErrorStream, since getInputStream throws for them; reading whichever applies keeps
        // the body of a 404 available to the caller.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The result is the status, a space, then the body decoded as UTF-8, e.g. "404 ..." so
        // callers can test the prefix; HttpURLConnection keeps the response after the first
        // getResponseCode, so the second call sends no new request.
        return connection.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static DialogFragment dialog(AppCompatActivity activity, String tag) {
        // Dialog fragments are committed asynchronously, so the looper runs until the tag shows
        // up; only then is the fragment fetched and returned.
        idleUntil(() -> find(activity, tag) != null);
        return find(activity, tag);
    }

    private static DialogFragment find(AppCompatActivity activity, String tag) {
        // Looks in each attached fragment's child manager first, then in the manager that holds
        // the fragment, so dialogs shown from inside a fragment and from the activity are both
        // found; with no fragments attached nothing is searched and null results.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Fragment found = fragment.getChildFragmentManager().findFragmentByTag(tag);
            if (found == null && fragment.getFragmentManager() != null) found = fragment.getFragmentManager().findFragmentByTag(tag);
            // The first match wins, and the cast assumes whatever carries the tag is a
            // DialogFragment.
            if (found != null) return (DialogFragment) found;
        }
        return null;
    }

    @Test
    public void gameDetailFromBanner() {
        // The item index's second banner links to the game.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The banner's first child holds the pages; they are added only after the banner data
        // loads, hence the wait for more than one.
        ViewGroup banner = (ViewGroup) ((ViewGroup) fragment(main.getSupportFragmentManager(), ItemIndexFragment.class).getView().findViewById(R.id.banner)).getChildAt(0);
        idleUntil(() -> banner.getChildCount() > 1);
        banner.getChildAt(1).performClick();
        MobileGameDetailActivity game = opened(main, MobileGameDetailActivity.class);
        waitText(game, "星海旅人 手游");
        TextView download = game.findViewById(R.id.download);
        assertEquals("立即下载（86MB）", download.getText().toString());
        // The download button starts an ACTION_VIEW intent for the package address rather than a
        // screen inside the app.
        download.performClick();
        Intent open = next(game);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://download.example/xinghai.apk", open.getDataString());
        game.findViewById(R.id.to_discuss).performClick();
        Intent group = next(game);
        assertEquals(OtakuGroupViewGroupActivity.class.getName(), group.getComponent().getClassName());
        // Share: the game's link, its title and the app's name.
        shadowOf(game).clickMenuItem(R.id.share);
        Intent share = next(game);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the game's web address, a space, "#", the title, " - " and the app
        // name.
        assertEquals(server + "Game/1 #星海旅人 手游 - Fenrora", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gameWithoutAndroidVersionOrGroup() {
        MobileGameDetailActivity game = followLink("/game/2", MobileGameDetailActivity.class);
        waitText(game, "樱花物语");
        TextView download = game.findViewById(R.id.download);
        assertEquals("该游戏没有安卓版本", download.getText().toString());
        download.performClick();
        assertEquals("该游戏没有安卓版本", ShadowToast.getTextOfLatestToast());
        // A null next intent proves the click stopped at the toast and started no download.
        assertNull(next(game));
        assertEquals(View.GONE, game.findViewById(R.id.to_discuss).getVisibility());
        // No such game: the server's message, and the screen stays empty.
        MobileGameDetailActivity missing = followLink("/game/99", MobileGameDetailActivity.class);
        // An id the server doesn't know still opens the screen; the failure shows only as the
        // server's toast.
        idleUntil(() -> ShadowToast.showedToast("游戏不存在"));
        // A non-numeric id isn't taken as a game link, so handleUrlAction returns false and starts
        // nothing.
        assertFalse(BasicApplication.handleUrlAction(missing, "/game/x"));
    }

    @Test
    public void commentShareReportAndCopy() {
        signIn(1);
        ItemCommentDetailActivity detail = Robolectric.buildActivity(ItemCommentDetailActivity.class,
                new Intent().putExtra("itemId", "610000000001").putExtra("id", 1)).setup().get();
        waitText(detail, "做工很精细，涂装没有瑕疵！");
        shadowOf(detail).clickMenuItem(R.id.share);
        // Comment shares use the reply address with the comment id as query, then the same "#title
        // - Fenrora" tail as games.
        assertEquals(server + "Item/toReply?id=1 #评论详情 - Fenrora", next(detail).getStringExtra(Intent.EXTRA_TEXT));
        // Report: the code sends the type in id and the comment in index; empty text is sent as it is.
        shadowOf(detail).clickMenuItem(R.id.tip_offs);
        DialogFragment report = dialog(detail, "tipOffs_1_1");
        ((EditText) report.getDialog().findViewById(R.id.edit_text)).setText("广告内容");
        ((android.support.v7.app.AlertDialog) report.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> MiscApi.current().tipOffs().size() == 1);
        MiscApi.TipOff tipOff = MiscApi.current().tipOffs().get(0);
        // uid 1 is the signed-in user; type and targetId are both 1 here, so this check alone
        // can't tell those two fields apart.
        assertEquals(Arrays.asList(1, 1, 1, "广告内容"), Arrays.asList(tipOff.uid, tipOff.type, tipOff.targetId, tipOff.content));
        idleUntil(() -> "举报成功，感谢反馈".equals(ShadowToast.getTextOfLatestToast()));
        // Dismissing and settling removes the old dialog fragment, so the next lookup under the
        // same tag finds a fresh one with an empty field instead of the dismissed instance.
        report.dismiss();
        settle();
        shadowOf(detail).clickMenuItem(R.id.tip_offs);
        report = dialog(detail, "tipOffs_1_1");
        ((android.support.v7.app.AlertDialog) report.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> MiscApi.current().tipOffs().size() == 2);
        // The second report was sent without typing, and the server records its content as the
        // empty string rather than refusing it.
        assertEquals("", MiscApi.current().tipOffs().get(1).content);
        // Copy: a long press shows the text in a field to select and copy.
        text(detail, "做工很精细，涂装没有瑕疵！").performLongClick();
        DialogFragment copy = dialog(detail, "copyDialog");
        // trim allows for whitespace the copy field may add around the comment text.
        assertEquals("做工很精细，涂装没有瑕疵！", ((EditText) copy.getDialog().findViewById(R.id.content)).getText().toString().trim());
    }

    @Test
    public void reportNeedsLogin() {
        signIn(1);
        ItemCommentDetailActivity detail = Robolectric.buildActivity(ItemCommentDetailActivity.class,
                new Intent().putExtra("itemId", "610000000001").putExtra("id", 1)).setup().get();
        waitText(detail, "做工很精细，涂装没有瑕疵！");
        // Signs the session out on the server side with the saved auth token while the screen
        // stays open, so the menu still offers reporting and the refusal comes only once the
        // report is sent.
        store().signOut(RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).getString("auth", ""));
        shadowOf(detail).clickMenuItem(R.id.tip_offs);
        DialogFragment report = dialog(detail, "tipOffs_1_1");
        ((android.support.v7.app.AlertDialog) report.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "需要登录".equals(ShadowToast.getTextOfLatestToast()));
        // The refused report leaves no record.
        assertEquals(0, MiscApi.current().tipOffs().size());
    }

    @Test
    public void galleryViewAndSave() throws Exception {
        // The gallery gets two addresses and index 1, so it must open on the second image; the
        // saved file name later follows that image's flag, 144.
        ArrayList<String> images = new ArrayList<>(Arrays.asList(server + "API/Content/image?flag=143", server + "API/Content/image?flag=144"));
        Intent intent = new Intent().putStringArrayListExtra("images", images).putExtra("index", 1);
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        settle();
        android.support.v4.view.ViewPager pager = gallery.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        // The page shown (the pager's primary item) is the one the user presses.
        View photo = gallery.getSupportFragmentManager().getFragments().stream()
                .filter(page -> page instanceof ImageViewerFragment && page.getUserVisibleHint()).findFirst().get().getView();
        // The drawable is set only after the image has downloaded, so the long press waits for it.
        idleUntil(() -> ((ImageView) photo).getDrawable() != null);
        // Without the storage permission the app asks for it; the user then saves again.
        photo.performLongClick();
        DialogFragment menu = dialog(gallery, "imageMenu");
        menu.getDialog().findViewById(R.id.save_image).performClick();
        // Without the permission the first save only asks for WRITE_EXTERNAL_STORAGE; nothing is
        // written yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is made on the application shadow, so the later permission check passes and
        // the user repeats the save.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settle();
        photo.performLongClick();
        menu = dialog(gallery, "imageMenu");
        menu.getDialog().findViewById(R.id.save_image).performClick();
        // Expected location: the external storage root, then Pictures/ZDS, then the shown image's
        // flag with .png.
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/ZDS/144.png");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("图片已保存到"));
        assertEquals("图片已保存到 " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // A non-empty file shows the image bytes were written, not just the toast shown.
        assertTrue(saved.length() > 0);
    }

    @Test
    public void rulesPage() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.rule_link).performClick();
        Intent intent = next(register);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The address the page loaded is checked, then fetched over HTTP, so both the link the app
        // builds and the page the server serves are covered.
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(server + "Embed/viewRule?name=register", url);
        assertTrue(fetch(url).startsWith("200 ") && fetch(url).contains("用户注册协议"));
        // An unknown rule name gets a 404 from the server.
        assertTrue(fetch(server + "Embed/viewRule?name=none").startsWith("404 "));
    }

    @Test
    public void registerBargainPage() {
        signIn(1);
        MainActivity main = AnimeTest.openTab(4);
        // On the dashboard tab (index 4), the empty-state button opens the H5 page for the bargain
        // list.
        fragment(main.getSupportFragmentManager(), DashboardFragment.class).getView().findViewById(R.id.empty_btn).performClick();
        Intent intent = next(main);
        // The H5 page receives its address plus "key" and "tom" extras with the values the
        // dashboard passes.
        assertEquals(Arrays.asList(server + "API/User/h5ItemRegisterBargain", "value", "cat"),
                Arrays.asList(intent.getStringExtra("url"), intent.getStringExtra("key"), intent.getStringExtra("tom")));
        H5Activity page = Robolectric.buildActivity(H5Activity.class, intent).setup().get();
        settle();
        // An accepted host leaves the page open; compare the refused host at the end.
        assertFalse(page.isFinishing());
        WebView webView = page.findViewById(R.id.webview);
        // The page's script asks the bridge for page 1 and names its callback.
        ItemRegisterBargainJsInterface bridge = (ItemRegisterBargainJsInterface) shadowOf(webView).getJavascriptInterface("ItemRegisterBargain");
        // Calls the bridge directly, as the page's script would; the answer returns through
        // evaluateJavascript as a call to the named callback, e.g. show(...).
        bridge.getItemRegisterBargainList(1, "show");
        idleUntil(() -> shadowOf(webView).getLastEvaluatedJavascript() != null);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("show(") && script.contains("新人专享 手办盲盒"));
        // The page's confirm box, closed with back, answers the script as a cancel.
        JsResult result = new JsResult(null);
        // The confirm message arrives as a JSON string whose "message" field is the prompt text.
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, server, "{\"message\":\"领取？\"}", result);
        ShadowDialog.getLatestDialog().cancel();
        // Running the main looper lets the dialog's cancel listener answer the JsResult before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(result).wasCancelled());
        // Another host is refused.
        H5Activity other = Robolectric.buildActivity(H5Activity.class,
                new Intent().putExtra("url", "https://other.example/page")).setup().get();
        assertEquals("域错误", ShadowToast.getTextOfLatestToast());
        // A host that doesn't match the server's domain is refused with a toast and the activity
        // finishes at once.
        assertTrue(other.isFinishing());
    }

    @Test
    public void animeStatusSurvivesAParcel() {
        AnimeModel anime = new AnimeModel();
        anime.status = AnimeModel.STATUS_END;
        anime.title = "星海旅人";
        Parcel parcel = Parcel.obtain();
        anime.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before reading, since writing leaves the position at
        // the end of the data.
        parcel.setDataPosition(0);
        AnimeModel copy = AnimeModel.CREATOR.createFromParcel(parcel);
        // Both the status constant and the title must come back unchanged, so the read order in
        // CREATOR has to match writeToParcel.
        assertEquals(AnimeModel.STATUS_END, copy.status);
        assertEquals("星海旅人", copy.title);
    }

    @Test
    public void serverDrivenPageFromLink() throws Exception {
        // The link's query names the layout path, the API to request and the screen title.
        LVLActivity page = followLink("/lvl?path=index_runtime&requestData=anime&title=往期番剧", LVLActivity.class);
        assertEquals("往期番剧", title(page));
        RemoteContentFragment fragment = (RemoteContentFragment) page.getSupportFragmentManager().getFragments().get(0);
        // layoutState is private in RefreshLayoutContainer, so it is read by reflection.
        Field layoutState = app.layout.RefreshLayoutContainer.class.getDeclaredField("layoutState");
        layoutState.setAccessible(true);
        Object container = findContainer(fragment);
        // layoutState stays null until the layout data has arrived, so the test waits on it;
        // IllegalAccessException can't be thrown from the lambda as checked and is rethrown as a
        // failure.
        idleUntil(() -> {
            try {
                return layoutState.get(container) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Field spanCount = app.layout.type.LayoutState.class.getDeclaredField("spanCount");
        spanCount.setAccessible(true);
        // The loaded layout for this path lays items out three to a row.
        assertEquals(3, spanCount.get(layoutState.get(container)));
        // A link without a path, or with a path that names no API, opens nothing.
        assertFalse(BasicApplication.handleUrlAction(page, "/lvl?title=x"));
        assertFalse(BasicApplication.handleUrlAction(page, "/lvl?path=nothing"));
    }

    /** The fragment keeps its container only in the refresh listener; reach it through the view. */
    private static Object findContainer(RemoteContentFragment fragment) throws Exception {
        // The fragment's root view has the SwipeRefreshLayout as its first child.
        android.support.v4.widget.SwipeRefreshLayout refresh = (android.support.v4.widget.SwipeRefreshLayout) ((ViewGroup) fragment.getView()).getChildAt(0);
        Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        Object lambda = listener.get(refresh);
        // The listener is a lambda whose first declared field holds the captured container, which
        // is what this returns.
        Field outer = lambda.getClass().getDeclaredFields()[0];
        outer.setAccessible(true);
        return outer.get(lambda);
    }
}
