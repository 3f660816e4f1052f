/*
 * Checks the launcher's two paths into MainActivity, the update prompt, and how MainActivity copes
 * with a broken user-data answer. Each test builds activities under Robolectric and advances the
 * main looper by fixed durations to drive timers, so the asserted labels depend on whole seconds.
 * started reads and removes the next launch recorded for the splash. version rewrites the version
 * record held by the server before MainActivity checks it.
 */
package com.fenrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.fenrora.Fragment.splash.WelcomeFragment;
import com.fenrora.standin.StandInServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class StartTest extends AppTest {
    /**
     * Returns null while nothing has been launched. Because getNextStartedActivity removes the
     * intent, a second call only sees a later launch.
     */
    private static String started(SplashScreenActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstUseShowsWelcomePagesThenMain() {
        // Relies on the flag being true at the start of this test. The other tests set it false so
        // they skip the welcome pages.
        assertTrue(BasicApplication.firstUse);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        settle();
        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("splash") instanceof WelcomeFragment);
        ViewPager pages = splash.findViewById(R.id.viewpager);
        // After eight seconds the pager has moved from page 0 to page 1, where the finish button
        // is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(1, pages.getCurrentItem());
        splash.findViewById(R.id.finish).performClick();
        assertEquals(MainActivity.class.getName(), started(splash));
        assertFalse(BasicApplication.firstUse);
        // The read defaults to true, so the test passes only if the key was written as false, not
        // merely left absent.
        assertFalse(splash.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("firstUse", true));
    }

    @Test
    public void splashCountsDownThenOpensMain() {
        BasicApplication.firstUse = false;
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TextView skip = splash.findViewById(R.id.skip_btn);
        // The label must be on screen before its first value, "跳过 3", is read. The image is
        // awaited too, so the one-second steps below are counted from after it is set.
        idleUntil(() -> skip.isShown());
        assertEquals("跳过 3", skip.getText().toString());
        android.widget.ImageView image = splash.findViewById(R.id.image);
        idleUntil(() -> image.getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("跳过 2", skip.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("跳过 1", skip.getText().toString());
        // Two seconds in, the label reads 1 and nothing has been launched yet. The third second
        // opens MainActivity and finishes the splash.
        assertNull(started(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), started(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void skipOpensMainOnCommunityTabAndFabOpensNewPost() {
        BasicApplication.firstUse = false;
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TextView skip = splash.findViewById(R.id.skip_btn);
        idleUntil(() -> skip.isShown());
        skip.performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        android.support.design.widget.BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // Skipping lands on the community tab, which is page 1 of the main pager. No dialog means
        // no update prompt appeared for the unchanged version.
        assertEquals(R.id.navigation_otaku_group, navigation.getSelectedItemId());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertNull(ShadowDialog.getLatestDialog());
        main.findViewById(R.id.new_otaku_group_post_fab).performClick();
        Intent newPost = shadowOf(main).getNextStartedActivity();
        assertEquals(OtakuGroupNewPostActivity.class.getName(), newPost.getComponent().getClassName());
        OtakuGroupNewPostActivity editor = Robolectric.buildActivity(OtakuGroupNewPostActivity.class, newPost).setup().get();
        assertEquals("发帖", ((TextView) editor.findViewById(R.id.toolbar_title)).getText().toString());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void mainOpensWhenUserDataIsAnErrorPage() {
        signIn(1);
        // An HTML body replaces the JSON user data. MainActivity must stay open, and
        // BasicApplication.user keeps id 0.
        StandInServer.answerWith("User/getUserData", "<html><body>502 Bad Gateway</body></html>");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertFalse(main.isFinishing());
        assertEquals(0, BasicApplication.user.id);
    }

    private static void version(int versionCode, int apiVersion) {
        // deepCopy leaves the stored record alone until setVersion replaces it. Only versionCode
        // and apiVersion vary between callers, while the fixed name and description are what the
        // dialog text is checked for.
        JsonObject version = store().version().deepCopy();
        version.addProperty("versionCode", versionCode);
        version.addProperty("versionName", "2.3");
        version.addProperty("apiVersion", apiVersion);
        version.addProperty("description", "新功能");
        store().setVersion(version);
    }

    @Test
    public void newerVersionOffersUpdate() throws Exception {
        // versionCode 23 is newer with the same API version 1. The prompt therefore offers the
        // update but keeps its cancel button.
        version(23, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("版本：2.3"));
        assertTrue(message.getText().toString().contains("新功能"));
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        // The positive button opens the download page through ACTION_VIEW. Fetching that URL
        // confirms the page answers with status 200 and contains the download text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(server + "Index/download", open.getDataString());
        String page = MiscTest.fetch(open.getDataString());
        assertTrue(page, page.startsWith("200 ") && page.contains("下载客户端"));
    }

    @Test
    public void updateRules() {
        // The same version shows nothing; a newer API version forces the update (no cancel).
        Robolectric.buildActivity(MainActivity.class).setup();
        // Without any change to the version, no dialog is shown.
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        // The same versionCode 22 with apiVersion 2 gives a dialog that has no negative button and
        // can't be dismissed.
        version(22, 2);
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
