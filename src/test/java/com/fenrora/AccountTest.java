package com.fenrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrora.standin.AccountApi;
import com.fenrora.standin.StandInServer;
import com.fenrora.standin.User;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {
    @After
    public void noQq() {
        // Clearing the identity means a later QQ tap with no identity set is answered as a
        // cancelled login.
        Tencent.setTestIdentity(null, null, 0);
    }

    /**
     * Session assertions read this file directly: id, key and auth are the keys used below.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Returns the class name for an explicit intent, the data string for an implicit one such as a
     * web link, or null if nothing was started. Each call consumes the next started intent.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    /** Opens the login screen signed out and waits for its captcha. */
    private static LoginActivity openLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil(() -> StandInServer.verifyCode("signIn") != null && login.findViewById(R.id.phone_sign_in_button).isEnabled());
        // The captcha shown has finished loading, so a wrong answer can load the next one.
        settle();
        return login;
    }

    private static void submitLogin(LoginActivity login, String phone, String password, String code) {
        type(login, R.id.phone, phone);
        type(login, R.id.password, password);
        type(login, R.id.verify_code, code);
        login.findViewById(R.id.phone_sign_in_button).performClick();
    }

    /** Taps QQ on the login screen; QQ answers with this identity. */
    private static void qqLogin(LoginActivity login, String openId) {
        // Each openId gets its own token, so two identities differ in both fields.
        Tencent.setTestIdentity(openId, "token-" + openId, 7776000);
        login.findViewById(R.id.qq_sign_in_icon).performClick();
    }

    private static void assertSignedIn(int uid) {
        // A user counts as signed in only if the stored id is uid and the store still holds a
        // session for the stored id, key and auth.
        assertEquals(uid, prefs().getInt("id", 0));
        assertNotNull(store().sessionUser(uid, prefs().getInt("key", 0), prefs().getString("auth", "")));
    }

    /** Signs in as uid and opens the account screen with the user data loaded. */
    private static UserDetailActivity openAccount(int uid) {
        signIn(uid);
        // The account screen is opened directly here, so the in-memory user id is set by hand to
        // match the stored session.
        BasicApplication.user.id = uid;
        return waitDetail(Robolectric.buildActivity(UserDetailActivity.class).setup().get());
    }

    private static UserDetailActivity waitDetail(UserDetailActivity detail) {
        // A non-empty post count shows that the user data has arrived and been put on screen.
        idleUntil(() -> !text(detail, R.id.post_num).isEmpty());
        return detail;
    }

    /** Signs in as uid, opens the dashboard tab and taps "my account", as a user does. */
    private static UserDetailActivity openAccountFromDashboard(int uid) {
        signIn(uid);
        BasicApplication.firstUse = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationViewEx navigation = main.findViewById(R.id.navigation);
        // The wait below passes only once opening this tab has set the in-memory user to uid.
        navigation.getBottomNavigationItemView(4).performClick();
        idleUntil(() -> BasicApplication.user.id == uid);
        settle();
        main.findViewById(R.id.my_account_btn).performClick();
        // The intent MainActivity started is replayed into a new UserDetailActivity, so the screen
        // gets the same extras a real tap gives.
        Intent next = shadowOf(main).getNextStartedActivity();
        return waitDetail(Robolectric.buildActivity(UserDetailActivity.class, next).setup().get());
    }

    private static AlertDialog dialog(UserDetailActivity detail, String tag) {
        // Dialogs are shown as tagged fragments; waiting and then settling lets the fragment
        // create and show its dialog before it is read.
        idleUntil(() -> detail.getSupportFragmentManager().findFragmentByTag(tag) != null);
        settle();
        return (AlertDialog) ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void signInWithPhonePasswordAndCaptcha() {
        LoginActivity login = openLogin();
        submitLogin(login, "13800000001", "secret123", StandInServer.verifyCode("signIn"));
        idleUntil(login::isFinishing);
        // The login screen finishes with result code 1 after a successful sign-in.
        assertEquals(1, shadowOf(login).getResultCode());
        assertSignedIn(1);
    }

    @Test
    public void signInChecksFieldsAndShowsServerCodes() {
        LoginActivity login = openLogin();
        // captcha and phone required; a 4-character password is too short here (register takes 4)
        submitLogin(login, "", "abcd", "");
        assertEquals("此项不能为空", error(login, R.id.verify_code));
        assertEquals("密码太短", error(login, R.id.password));
        assertEquals("此项不能为空", error(login, R.id.phone));
        // With the phone malformed, the empty password shows no error: the earlier password error
        // is gone and the empty field is not flagged.
        submitLogin(login, "12345", "", "x");
        assertEquals("手机号格式不正确", error(login, R.id.phone));
        assertNull(error(login, R.id.password));
        String code = StandInServer.verifyCode("signIn");
        // -1 wrong captcha: the field is cleared and a new captcha is loaded
        submitLogin(login, "13800000001", "secret123", code + "9");
        idleUntil(() -> "验证码错误".equals(error(login, R.id.verify_code)));
        assertEquals("", text(login, R.id.verify_code));
        idleUntil(() -> StandInServer.verifyCode("signIn") != null);
        settle();
        // -3 wrong password
        submitLogin(login, "13800000001", "wrong-pass", StandInServer.verifyCode("signIn"));
        idleUntil(() -> "密码错误".equals(error(login, R.id.password)));
        // Every rejection by the server loads a new captcha, so each retry waits for it and
        // settles before reading the new code.
        idleUntil(() -> StandInServer.verifyCode("signIn") != null);
        settle();
        // -2 the captcha ran out on the server: a new one is loaded
        String stale = store().takeVerifyCode("signIn");
        submitLogin(login, "13800000001", "secret123", stale);
        idleUntil(() -> StandInServer.verifyCode("signIn") != null);
        settle();
        // After three rejected attempts the screen is still open and no user id was stored.
        assertFalse(login.isFinishing());
        assertEquals(0, prefs().getInt("id", 0));
    }

    @Test
    public void loginScreenClosesWhenAlreadySignedIn() {
        // With a session already stored, the login screen finishes itself on start and shows a
        // toast.
        signIn(1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil(login::isFinishing);
        assertEquals("已登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInWithLinkedQq() {
        // Linking user 2 to this openId in the store makes the QQ tap sign in as user 2 without a
        // password.
        store().user(2).qqopenid = "qq-two";
        LoginActivity login = openLogin();
        qqLogin(login, "qq-two");
        idleUntil(login::isFinishing);
        assertEquals(1, shadowOf(login).getResultCode());
        assertSignedIn(2);
    }

    @Test
    public void qqCancelledDoesNothing() {
        LoginActivity login = openLogin();
        // No test identity is set, so the QQ login is answered as cancelled: the button keeps its
        // sign-in label and the screen stays open.
        login.findViewById(R.id.qq_sign_in_icon).performClick();
        settle();
        assertEquals("登录", text(login, R.id.phone_sign_in_button));
        assertFalse(login.isFinishing());
    }

    @Test
    public void linkQqWhileSigningIn() {
        LoginActivity login = openLogin();
        qqLogin(login, "qq-new");
        // An unlinked QQ identity switches the screen to linking: the button label and description
        // change, and the next phone sign-in links this openId to that account.
        idleUntil(() -> "绑定".equals(text(login, R.id.phone_sign_in_button)));
        assertEquals("登录后将绑定此 QQ 账号", text(login, R.id.description));
        submitLogin(login, "13800000001", "secret123", StandInServer.verifyCode("signIn"));
        idleUntil(login::isFinishing);
        assertSignedIn(1);
        assertEquals("qq-new", store().user(1).qqopenid);
    }

    @Test
    public void linkingAnAlreadyLinkedAccountShowsUnknownCode() {
        // User 1 already has another QQ linked, so the link is refused with a status the screen
        // has no message for, shown as a generic toast; the old link stays.
        store().user(1).qqopenid = "qq-old";
        LoginActivity login = openLogin();
        qqLogin(login, "qq-new");
        idleUntil(() -> "绑定".equals(text(login, R.id.phone_sign_in_button)));
        submitLogin(login, "13800000001", "secret123", StandInServer.verifyCode("signIn"));
        idleUntil(() -> "服务器返回了未知的状态".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("qq-old", store().user(1).qqopenid);
        assertFalse(login.isFinishing());
    }

    /** Opens the register screen from the login screen's link and waits for its captcha. */
    private static RegisterActivity openRegister(LoginActivity login) {
        login.findViewById(R.id.to_register).performClick();
        // Register is started for a result, so the login screen can close once registration
        // succeeds.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        idleUntil(() -> StandInServer.verifyCode("registerCheck") != null);
        settle();
        return register;
    }

    private static void registerStepOne(RegisterActivity register, String phone, String password, String repeat, String code) {
        type(register, R.id.phone, phone);
        type(register, R.id.password, password);
        type(register, R.id.repeat_password, repeat);
        type(register, R.id.verify_code, code);
        register.findViewById(R.id.phone_register_button).performClick();
    }

    /** Both steps: phone, password and captcha, then the SMS code the stand-in sent and a referrer uid. */
    private static void register(RegisterActivity register, String phone, String referrer) {
        registerStepOne(register, phone, "abcd", "abcd", StandInServer.verifyCode("registerCheck"));
        idleUntil(() -> AccountApi.smsCode(phone) != null);
        // Also waiting for the description makes sure the screen is in step two before the SMS
        // code is typed.
        idleUntil(() -> "短信验证码已发送".equals(text(register, R.id.send_sms_description)));
        type(register, R.id.sms_code, AccountApi.smsCode(phone));
        type(register, R.id.recommend_uid, referrer);
        register.findViewById(R.id.phone_register_button).performClick();
        idleUntil(register::isFinishing);
    }

    private static User userByPhone(String phone) {
        // Returns null when no user has this phone, which the failed-register tests rely on.
        return store().users().stream().filter(u -> phone.equals(u.phone)).findFirst().orElse(null);
    }

    @Test
    public void registerWithSmsCode() {
        LoginActivity login = openLogin();
        RegisterActivity register = openRegister(login);
        assertEquals("注册", text(register, R.id.toolbar_title));
        register(register, "13900000009", "2");
        assertEquals(1, shadowOf(register).getResultCode());
        User user = userByPhone("13900000009");
        assertEquals("abcd", user.password);
        assertEquals("", user.qqopenid);
        assertEquals(2, user.referrer);
        assertSignedIn(user.id);
        // The register result is delivered to the login screen by hand, since each activity is
        // built on its own. The login screen then finishes with result 1, as after a sign-in.
        shadowOf(login).receiveResult(new Intent(login, RegisterActivity.class), 1, null);
        assertTrue(login.isFinishing());
        assertEquals(1, shadowOf(login).getResultCode());
    }

    @Test
    public void registerWithQqData() {
        LoginActivity login = openLogin();
        qqLogin(login, "qq-reg");
        idleUntil(() -> "绑定".equals(text(login, R.id.phone_sign_in_button)));
        RegisterActivity register = openRegister(login);
        // The QQ identity taken on the login screen reaches the register screen, which changes its
        // title.
        assertEquals("QQ 登录后注册", text(register, R.id.toolbar_title));
        // a referrer uid that names no user is ignored
        register(register, "13900000010", "99");
        assertEquals("qq-reg", userByPhone("13900000010").qqopenid);
        assertEquals(0, userByPhone("13900000010").referrer);
    }

    @Test
    public void registerWhenTheQqGotLinkedMeanwhileClosesWithoutSession() {
        LoginActivity login = openLogin();
        qqLogin(login, "qq-reg");
        idleUntil(() -> "绑定".equals(text(login, R.id.phone_sign_in_button)));
        RegisterActivity register = openRegister(login);
        registerStepOne(register, "13900000012", "abcd", "abcd", StandInServer.verifyCode("registerCheck"));
        idleUntil(() -> AccountApi.smsCode("13900000012") != null);
        // The QQ is linked to user 2 between the two steps, so the final step is refused with -5.
        store().user(2).qqopenid = "qq-reg";
        type(register, R.id.sms_code, AccountApi.smsCode("13900000012"));
        register.findViewById(R.id.phone_register_button).performClick();
        // -5: the screen closes without a session or result
        idleUntil(register::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());
        assertNull(userByPhone("13900000012"));
        assertEquals(0, prefs().getInt("id", 0));
    }

    @Test
    public void registerChecksFieldsAndShowsServerCodes() {
        RegisterActivity register = openRegister(openLogin());
        // captcha required, checked before anything is sent
        registerStepOne(register, "13900000011", "abcd", "abcd", "");
        assertEquals("此项不能为空", error(register, R.id.verify_code));
        // -1 phone taken, -2 password under 4 characters, -3 wrong captcha
        registerStepOne(register, "13800000001", "abcd", "abcd", StandInServer.verifyCode("registerCheck"));
        idleUntil(() -> "手机号已注册".equals(error(register, R.id.phone)));
        idleUntil(() -> StandInServer.verifyCode("registerCheck") != null);
        settle();
        registerStepOne(register, "13900000011", "abc", "abc", StandInServer.verifyCode("registerCheck"));
        idleUntil(() -> "密码至少4位".equals(error(register, R.id.password)));
        idleUntil(() -> StandInServer.verifyCode("registerCheck") != null);
        settle();
        registerStepOne(register, "13900000011", "abcd", "abcd", StandInServer.verifyCode("registerCheck") + "9");
        idleUntil(() -> "验证码错误".equals(error(register, R.id.verify_code)));
        idleUntil(() -> StandInServer.verifyCode("registerCheck") != null);
        settle();
        // the repeat must match: checked on the screen after the server accepts
        registerStepOne(register, "13900000011", "abcd", "abce", StandInServer.verifyCode("registerCheck"));
        idleUntil(() -> "两次输入的密码不一致".equals(error(register, R.id.repeat_password)));
        // No SMS code was sent, so the mismatch stops registration before step two.
        assertNull(AccountApi.smsCode("13900000011"));
        // Tapping the captcha image loads a fresh captcha before the next attempt.
        register.findViewById(R.id.verify_code_image).performClick();
        idleUntil(() -> StandInServer.verifyCode("registerCheck") != null);
        settle();
        // step 2: the SMS code is required; a wrong one (-4) is shown on its field
        registerStepOne(register, "13900000011", "abcd", "abcd", StandInServer.verifyCode("registerCheck"));
        idleUntil(() -> AccountApi.smsCode("13900000011") != null);
        // The empty SMS field is checked on the screen, so its error can be read at once without
        // waiting.
        register.findViewById(R.id.phone_register_button).performClick();
        assertEquals("此项不能为空", error(register, R.id.sms_code));
        type(register, R.id.sms_code, "x" + AccountApi.smsCode("13900000011"));
        register.findViewById(R.id.phone_register_button).performClick();
        idleUntil(() -> "短信验证码错误".equals(error(register, R.id.sms_code)));
        assertNull(userByPhone("13900000011"));
        assertFalse(register.isFinishing());
    }

    @Test
    public void registerAfterFailedAnswers() {
        RegisterActivity register = openRegister(openLogin());
        // An error page in place of the SMS answer gives the SMS button back.
        StandInServer.answerWith("User/sendRegisterSMS", "<html><body>502 Bad Gateway</body></html>");
        registerStepOne(register, "13900000013", "abcd", "abcd", StandInServer.verifyCode("registerCheck"));
        idleUntil(() -> "请求失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // The SMS button is enabled again, so the user can retry sending.
        assertTrue(register.findViewById(R.id.send_sms_btn).isEnabled());
        // A failure answer without a data part still shows its code on the field.
        StandInServer.answerWith("User/registerDone", "{\"c\":-4,\"m\":\"短信验证码错误\",\"v\":1,\"s\":false,\"l\":false}");
        type(register, R.id.sms_code, "123456");
        register.findViewById(R.id.phone_register_button).performClick();
        idleUntil(() -> "短信验证码错误".equals(error(register, R.id.sms_code)));
        assertFalse(register.isFinishing());
    }

    @Test
    public void forgottenPasswordOpensTheSitePage() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.forgetPassword).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The link is built from the server base address the tests use.
        assertEquals(server + "User/forgetPassword", next.getDataString());
        // The page is fetched for real to check that it answers 200 and contains the expected
        // title.
        String page = MiscTest.fetch(next.getDataString());
        assertTrue(page, page.startsWith("200 ") && page.contains("找回密码"));
    }

    @Test
    public void accountDetails() {
        UserDetailActivity detail = openAccountFromDashboard(1);
        assertEquals("1", text(detail, R.id.user_id));
        assertEquals("tester", text(detail, R.id.current_username));
        assertEquals("120", text(detail, R.id.current_coin));
        assertEquals("50", text(detail, R.id.current_zb));
        assertEquals("340", text(detail, R.id.current_expression));
        assertEquals("正常", text(detail, R.id.account_status));
        assertEquals("保密", text(detail, R.id.current_sex));
        assertEquals("点击绑定", text(detail, R.id.bind_qq_sign_in));
    }

    @Test
    public void accountDetailsNeedSignIn() {
        // Without a session the account screen finishes during setup, shows a toast and starts the
        // login screen.
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
        assertTrue(detail.isFinishing());
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), started(detail));
    }

    @Test
    public void signOut() {
        UserDetailActivity detail = openAccount(1);
        int key = prefs().getInt("key", 0);
        String auth = prefs().getString("auth", "");
        // An error page in place of the answer is a failure: the user stays signed in.
        StandInServer.answerWith("User/logout", "<html><body>502 Bad Gateway</body></html>");
        detail.findViewById(R.id.logout).performClick();
        idleUntil(() -> "请求失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(detail.isFinishing());
        assertEquals(1, prefs().getInt("id", -1));
        StandInServer.answerWith("User/logout", null);
        detail.findViewById(R.id.logout).performClick();
        idleUntil(detail::isFinishing);
        assertEquals(0, prefs().getInt("id", -1));
        assertEquals(0, BasicApplication.user.id);
        // After sign-out the store no longer knows the old key and auth pair, so the session is
        // also gone on the server side.
        assertNull(store().sessionUser(1, key, auth));
    }

    @Test
    public void setSex() {
        UserDetailActivity detail = openAccount(1);
        detail.findViewById(R.id.set_sex).performClick();
        // Position 1 is the second option in the list; choosing it stores sex 2 for the user.
        RecyclerView list = dialog(detail, "selectSex").findViewById(R.id.recycler_view);
        assertEquals("女", ((TextView) list.getChildAt(1).findViewById(R.id.text)).getText().toString());
        list.getChildAt(1).performClick();
        idleUntil(() -> "女".equals(text(detail, R.id.current_sex)));
        assertEquals(2, AccountApi.detail(1).get("sex").getAsInt());
    }

    @Test
    public void selfIntroduction() {
        UserDetailActivity detail = openAccount(1);
        detail.findViewById(R.id.set_introduce).performClick();
        AlertDialog dialog = dialog(detail, "editSelfIntroduce");
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("hello there");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "hello there".equals(AccountApi.detail(1).get("introduce").getAsString()));
        settle();
        // Opening the dialog again checks that it is filled with the saved text.
        detail.findViewById(R.id.set_introduce).performClick();
        AlertDialog again = dialog(detail, "editSelfIntroduce");
        assertEquals("hello there", ((EditText) again.findViewById(R.id.edit_text)).getText().toString());
    }

    @Test
    public void privacySwitches() {
        UserDetailActivity detail = openAccount(1);
        detail.findViewById(R.id.hide_zone_post).performClick();
        // Each switch toggles one flag in the user's detail and leaves the other alone; tapping
        // the first switch again sets it back to 0.
        idleUntil(() -> AccountApi.detail(1).get("hidepostindetail").getAsInt() == 1);
        assertEquals(0, AccountApi.detail(1).get("hideboughtindetail").getAsInt());
        detail.findViewById(R.id.hide_item_bought).performClick();
        idleUntil(() -> AccountApi.detail(1).get("hideboughtindetail").getAsInt() == 1);
        detail.findViewById(R.id.hide_zone_post).performClick();
        idleUntil(() -> AccountApi.detail(1).get("hidepostindetail").getAsInt() == 0);
    }

    @Test
    public void needsLoginAnswerClearsSessionAndOpensLogin() {
        UserDetailActivity detail = openAccount(1);
        // The session is ended only in the store, so the next request comes back as needing login.
        // The app then clears the stored id and the in-memory user, opens the login screen and
        // does not save the change.
        store().signOut(prefs().getString("auth", ""));
        detail.findViewById(R.id.hide_zone_post).performClick();
        idleUntil(() -> prefs().getInt("id", -1) == 0);
        assertEquals("需要登录", ShadowToast.getTextOfLatestToast());
        assertEquals(0, BasicApplication.user.id);
        assertEquals(LoginActivity.class.getName(), started(detail));
        assertEquals(0, AccountApi.detail(1).get("hidepostindetail").getAsInt());
    }

    @Test
    public void bindQq() {
        UserDetailActivity detail = openAccount(1);
        Tencent.setTestIdentity("qq-bind", "token-bind", 7776000);
        detail.findViewById(R.id.bind_qq).performClick();
        idleUntil(() -> "qq-bind".equals(store().user(1).qqopenid));
        idleUntil(() -> "已绑定".equals(text(detail, R.id.bind_qq_sign_in)));
        // Once linked, the bind row no longer reacts to taps.
        assertFalse(detail.findViewById(R.id.bind_qq).hasOnClickListeners());
    }

    @Test
    public void changePassword() {
        UserDetailActivity detail = openAccount(1);
        detail.findViewById(R.id.change_password).performClick();
        AlertDialog dialog = dialog(detail, "changePassword");
        ((EditText) dialog.findViewById(R.id.old_password)).setText("secret123");
        ((EditText) dialog.findViewById(R.id.new_password)).setText("better456");
        ((EditText) dialog.findViewById(R.id.repeat_password)).setText("better456");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A successful change closes the account screen.
        idleUntil(detail::isFinishing);
        assertEquals("better456", store().user(1).password);
    }

    @Test
    public void changePasswordChecks() {
        UserDetailActivity detail = openAccount(1);
        detail.findViewById(R.id.change_password).performClick();
        AlertDialog dialog = dialog(detail, "changePassword");
        EditText old = dialog.findViewById(R.id.old_password);
        EditText fresh = dialog.findViewById(R.id.new_password);
        EditText repeat = dialog.findViewById(R.id.repeat_password);
        // The empty, same-as-old and mismatch checks run on the dialog before any request, so
        // their errors can be read at once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("此项不能为空", old.getError().toString());
        old.setText("secret123");
        fresh.setText("secret123");
        repeat.setText("secret123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("新密码不能与旧密码相同", fresh.getError().toString());
        fresh.setText("better456");
        repeat.setText("better457");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("两次输入的密码不一致", repeat.getError().toString());
        // server code 1: the old password is wrong
        old.setText("wrong-old");
        repeat.setText("better456");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> old.getError() != null && "原密码错误".equals(old.getError().toString()));
        // The server's rejection keeps the dialog open with the error on the old-password field
        // and the stored password unchanged.
        assertTrue(dialog.isShowing());
        assertEquals("secret123", store().user(1).password);
        assertFalse(detail.isFinishing());
    }
}
