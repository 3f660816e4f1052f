/*
 * Robolectric tests of the account tab's DashboardFragment inside MainActivity, run against
 * StandInServer, whose store the tests both seed and read. Each test signs a user in or stays
 * signed out, then opens the tab through openAccountTab, which waits until the drawn name matches
 * BasicApplication.user. It then clicks views and checks text, visibility, toasts, started
 * activities and the store's User records. The view and text helpers search the fragment's
 * inflated layout, and badge reads a private badge field by reflection. The error-page tests make
 * the server answer one API path with an HTML page and check that the result is a toast or a false
 * return, not an exception.
 */
package com.fenrora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrora.Fragment.DashboardFragment;
import com.fenrora.standin.StandInServer;
import com.fenrora.standin.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class DashboardTest extends AppTest {
    /**
     * Set by openAccountTab. The tests read started activities and the tab badge from it, so
     * openAccountTab must run before they use it.
     */
    private MainActivity main;

    /** Starts the app's main screen and opens the account tab; gives the dashboard once it drew the user. */
    private DashboardFragment openAccountTab(int uid) {
        // setup() takes the activity through create, start and resume, so the navigation bar
        // exists before the click below.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.navigation_account).performClick();
        DashboardFragment dashboard = null;
        // The tab's fragment is found by type among the manager's fragments. If several match, the
        // last one wins; if none does, dashboard stays null and text() below throws.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DashboardFragment) dashboard = (DashboardFragment) fragment;
        }
        // A lambda may only capture effectively final locals, and dashboard is reassigned inside
        // the loop, so this copy is what the wait uses.
        DashboardFragment shown = dashboard;
        // Matching both the id and the drawn name means the fragment has rendered this user and
        // not a previous one. With uid 0 the same check holds for the signed-out user object.
        idleUntil(() -> BasicApplication.user.id == uid && text(shown, R.id.username).equals(BasicApplication.user.displayName));
        return dashboard;
    }

    private static View view(Fragment fragment, int id) {
        // Throws NullPointerException if the fragment has no view yet.
        return fragment.getView().findViewById(id);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    /** The number a badge (the app's badge view, e.g. on the account tab) shows. */
    private static int badge(Object owner, String field) throws Exception {
        // getDeclaredField only sees fields declared on the owner's own class, not inherited ones.
        // The badge's private number counts only while the badge is VISIBLE; a hidden badge reads
        // as 0 whatever number it still holds.
        java.lang.reflect.Field badgeField = owner.getClass().getDeclaredField(field);
        badgeField.setAccessible(true);
        Object badge = badgeField.get(owner);
        java.lang.reflect.Field number = badge.getClass().getDeclaredField("number");
        number.setAccessible(true);
        return ((View) badge).getVisibility() == View.VISIBLE ? number.getInt(badge) : 0;
    }

    @Test
    public void signedInDashboard() throws Exception {
        signIn(1);
        launch();
        DashboardFragment dashboard = openAccountTab(1);
        assertEquals("tester", text(dashboard, R.id.username));
        assertEquals("Lv.3", text(dashboard, R.id.level_label));
        assertEquals(View.GONE, view(dashboard, R.id.username_tip).getVisibility());
        assertEquals(View.GONE, view(dashboard, R.id.avatar_tip).getVisibility());
        assertEquals(View.VISIBLE, view(dashboard, R.id.levelProgressLayout).getVisibility());
        // Level 3 spans 300 to 600 exp in the stand-in's runtime data: 340 exp is 13% of the way.
        assertEquals(13, ((ProgressBar) view(dashboard, R.id.level_progress)).getProgress());
        assertEquals("340/600", text(dashboard, R.id.level_detail));
        assertEquals("签到", text(dashboard, R.id.account_action_btn));
        // The badges are read only after the avatar drawable has been bound.
        idleUntil(() -> ((android.widget.ImageView) view(dashboard, R.id.avatar)).getDrawable() != null);
        // The dashboard's unread badge and the activity's tab badge both show 2 for user 1.
        assertEquals(2, badge(dashboard, "unreadBadge"));
        assertEquals(2, badge(main, "tipView"));
    }

    @Test
    public void signedOutDashboardAsksToSignIn() {
        DashboardFragment dashboard = openAccountTab(0);
        assertEquals("未登录", text(dashboard, R.id.username));
        assertEquals("登录", text(dashboard, R.id.account_action_btn));
        assertEquals(View.GONE, view(dashboard, R.id.levelProgressLayout).getVisibility());
        // getNextStartedActivity consumes each intent it returns, so the second assert sees only
        // the intent started by the avatar click.
        view(dashboard, R.id.account_action_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        view(dashboard, R.id.avatar).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dailyCheckIn() {
        signIn(1);
        // The store's User object is read directly, so the effects of check-in on checkin and exp
        // show without another request.
        User user = store().user(1);
        DashboardFragment dashboard = openAccountTab(1);
        view(dashboard, R.id.account_action_btn).performClick();
        // After check-in the app fetches the user again without redrawing.
        idleUntil(() -> text(dashboard, R.id.account_action_btn).equals("已签到 1 天") && BasicApplication.user.checkintime == 0);
        assertFalse(view(dashboard, R.id.account_action_btn).isClickable());
        assertEquals(1, user.checkin);
        // 345 is five more than the 340 exp shown for user 1 before check-in.
        assertEquals(345, user.exp);
        // Opening the tab again draws the done state from the stand-in's check-in day.
        main.findViewById(R.id.navigation_home).performClick();
        main.findViewById(R.id.navigation_account).performClick();
        settle();
        assertEquals("已签到 1 天", text(dashboard, R.id.account_action_btn));
        assertFalse(view(dashboard, R.id.account_action_btn).isClickable());
        // After this redraw the second figure of level_detail reads 0, unlike the 600 drawn on
        // first load.
        assertEquals("345/0", text(dashboard, R.id.level_detail));
    }

    @Test
    public void checkInWithErrorPages() throws Exception {
        signIn(1);
        DashboardFragment dashboard = openAccountTab(1);
        // answerWith makes the server answer that API path with the given body. The null passed
        // below lets the check-in succeed again.
        StandInServer.answerWith("User/checkIn", "<html><body>502 Bad Gateway</body></html>");
        view(dashboard, R.id.account_action_btn).performClick();
        idleUntil(() -> "请求失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
        // A failed check-in leaves the button text unchanged, so it can be tapped again.
        assertEquals("签到", text(dashboard, R.id.account_action_btn));
        // The check-in is done but the user data that follows fails: the user stays signed in.
        StandInServer.answerWith("User/checkIn", null);
        StandInServer.answerWith("User/getUserData", "<html><body>502 Bad Gateway</body></html>");
        view(dashboard, R.id.account_action_btn).performClick();
        idleUntil(() -> text(dashboard, R.id.account_action_btn).equals("已签到 1 天"));
        settle();
        assertEquals(1, BasicApplication.user.id);
        // An error page that reaches a page already gone is a failure too, not a crash.
        java.lang.reflect.Method check = com.fenrora.Fragment.BaseFragment.class.getDeclaredMethod("checkApiResponse", String.class);
        check.setAccessible(true);
        assertEquals(false, check.invoke(new DashboardFragment(), "<html><body>502 Bad Gateway</body></html>"));
    }

    private static User newUser() {
        // The user gets no username and no avatar, so the dashboard shows both tips. addUser
        // assigns the id, which is why displayName is built after that call.
        User user = new User();
        user.phone = "13900000009";
        user.password = "pass1234";
        user.level = 1;
        store().addUser(user);
        user.displayName = "用户" + user.id;
        return user;
    }

    private static void enterUsername(DashboardFragment dashboard, String name) {
        view(dashboard, R.id.username).performClick();
        settle();
        // The input is a DialogFragment tagged inputUsername in the dashboard's child manager.
        // Fragment transactions commit asynchronously, so settle() runs first.
        DialogFragment input = (DialogFragment) dashboard.getChildFragmentManager().findFragmentByTag("inputUsername");
        AlertDialog dialog = (AlertDialog) input.getDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void setUsernameOnce() {
        User user = newUser();
        signIn(user.id);
        DashboardFragment dashboard = openAccountTab(user.id);
        assertEquals(View.VISIBLE, view(dashboard, R.id.username_tip).getVisibility());
        enterUsername(dashboard, "second");
        idleUntil(() -> "用户名已被使用".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A refused name is not stored, so the username stays an empty string.
        assertEquals("", user.username);
        enterUsername(dashboard, "新名字");
        idleUntil(() -> text(dashboard, R.id.username).equals("新名字"));
        assertEquals("新名字", user.username);
        assertEquals(View.GONE, view(dashboard, R.id.username_tip).getVisibility());
        // Once set, a click on the name offers no input.
        view(dashboard, R.id.username).performClick();
        settle();
        assertNull(dashboard.getChildFragmentManager().findFragmentByTag("inputUsername"));
    }

    @Test
    public void uploadAvatar() throws Exception {
        User user = newUser();
        signIn(user.id);
        DashboardFragment dashboard = openAccountTab(user.id);
        assertEquals(View.VISIBLE, view(dashboard, R.id.avatar_tip).getVisibility());
        String before = BasicApplication.user.avatarUrl;
        // The tip click shows a hint toast and starts a content picker for a result.
        view(dashboard, R.id.avatar_tip).performClick();
        assertEquals("请选择头像图片", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // A real 64x48 PNG is written to the cache directory, so the picked Uri points at a file
        // that can be read.
        File file = new File(main.getCacheDir(), "avatar.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        // receiveResult delivers the file's Uri to the activity as if the picker had returned it.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idleUntil(() -> "头像上传完成".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(user.avatar > 0);
        // The stored image bytes equal the file's bytes, so the file is sent exactly as read.
        assertArrayEquals(Files.readAllBytes(file.toPath()), store().image(String.valueOf(user.avatar)).data);
        idleUntil(() -> view(dashboard, R.id.avatar_tip).getVisibility() == View.GONE);
        // The tab loads the new avatar from a new address: the image loader keeps what it has per address.
        assertNotEquals(before, BasicApplication.user.avatarUrl);
        // A file that is gone is not sent.
        int avatar = user.avatar;
        view(dashboard, R.id.avatar).performClick();
        picker = shadowOf(main).getNextStartedActivityForResult();
        // gone.png is never written, so reading it fails. A toast is shown, no upload happens, and
        // user.avatar keeps its earlier id.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(main.getCacheDir(), "gone.png"))));
        settle();
        assertEquals("应用可能没有读取存储的权限", ShadowToast.getTextOfLatestToast());
        assertEquals(avatar, user.avatar);
    }
}
