/*
 * Base screen for the app's activities, sharing network calls, user-session handling, status bar
 * styling, toasts and title handling. onCreate calls the abstract createContentView, binds the
 * coordinator layout and toolbar, starts a user-data fetch, and then calls initViews. When that
 * fetch finishes, the static userDataLoaded flag is set and the subclass's onUserDataLoaded runs.
 * Server replies go through handleResponse, which shows any message and sends the user to login
 * when required. The session lives in BasicApplication.user and in the "user" SharedPreferences,
 * and logoutUser and saveUserSession reset both along with the cached auth in the two callback
 * classes.
 */
package com.fenrora;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.RequestVerifyCodeModel;
import com.fenrora.API.UserDataModel;
import com.fenrora.API.ZdsBitmapCallback;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.DataModel.UserModel;
import com.fenrora.b.TimeUtils;

import java.lang.reflect.Field;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Shared by every activity. Gson instances can be reused across threads.
     */
    protected static Gson gson = new Gson();
    /**
     * Static, so it covers all activities. It becomes true after the first notifying fetch
     * finishes, whether that fetch succeeded or failed, and nothing here sets it back to false.
     */
    protected static boolean userDataLoaded;
    protected CollapsingToolbarLayout collapsingToolbarLayout;
    protected CoordinatorLayout coordinatorLayout;
    protected Toolbar toolbar;
    protected TextView toolbarTitle;
    /**
     * Guards loadVerifyCode so a second tap cannot start an overlapping request. It is cleared in
     * the request's onFinish.
     */
    private boolean verifyCodeLoading = false;

    // Meizu exposes dark status bar icons through hidden WindowManager.LayoutParams fields.
    public static boolean setMeizuDarkStatusBar(Window window, boolean darkIcons) {
        // A null window returns false without trying reflection.
        if (window != null) {
            try {
                WindowManager.LayoutParams attributes = window.getAttributes();
                Field flagField = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field flagsField = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                flagField.setAccessible(true);
                flagsField.setAccessible(true);
                // The flag constant is a static field, so it is read with a null receiver. The
                // current flags are read from this window's attributes.
                int darkFlag = flagField.getInt(null);
                int currentFlags = flagsField.getInt(attributes);
                // With dark icons on, OR sets the flag bit. With them off, darkFlag ^ -1 is the
                // bitwise complement, so the AND clears only that bit and leaves the other flags
                // as they were.
                flagsField.setInt(attributes, darkIcons ? darkFlag | currentFlags : (darkFlag ^ -1) & currentFlags);
                // The changed attributes only take effect once they are written back to the
                // window.
                window.setAttributes(attributes);
                return true;
            } catch (Exception e) {
                // Any reflection failure returns false, for example when the fields do not exist
                // on this device.
                return false;
            }
        }
        return false;
    }

    // MIUI exposes dark status bar icons through Window.setExtraFlags.
    public static boolean setMiuiDarkStatusBar(Window window, boolean darkIcons) {
        boolean applied = false;
        if (window != null) {
            Class windowClass = window.getClass();
            try {
                // This class only loads where it exists; elsewhere the exception is swallowed and
                // the method returns false.
                Class layoutParamsClass = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                int darkModeFlag = layoutParamsClass.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParamsClass);
                // Passes the flag, or 0 to turn it off, as the first argument and the flag itself
                // as the second.
                windowClass.getMethod("setExtraFlags", new Class[]{Integer.TYPE, Integer.TYPE}).invoke(window, new Object[]{darkIcons ? Integer.valueOf(darkModeFlag) : Integer.valueOf(0), Integer.valueOf(darkModeFlag)});
                applied = true;
            } catch (Exception e) {
            }
        }
        return applied;
    }

    protected PostRequest<String> buildApiRequest(APIPath path) {
        // Builds the URL as serverUrl + "API/" + the path's string form. The caller adds
        // parameters and executes the request.
        return OkGo.post(BasicApplication.serverUrl + "API/" + path);
    }

    abstract CoordinatorLayout createContentView();

    protected int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * BasicApplication.displayMetrics.density + 0.5f);
    }

    protected void fetchUserData(final boolean notifyLoaded) {
        APIRequestPoolManager.execute(APIPath.USER_DATA, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.USER_DATA)) {
            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after either onSuccess or onError, so the subclass is notified
                // even when the fetch fails.
                if (notifyLoaded) {
                    BaseActivity.userDataLoaded = true;
                    BaseActivity.this.onUserDataLoaded();
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                UserDataModel userDataModel;
                try {
                    // A body that is not valid JSON is logged and ignored, and the user stays as
                    // it was.
                    userDataModel = BaseActivity.gson.fromJson(response.body(), UserDataModel.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                    return;
                }
                // A null or failed parse leaves BasicApplication.user unchanged.
                if (userDataModel != null) {
                    BasicApplication.user = userDataModel.getData();
                }
            }
        });
    }

    protected FragmentHelper getGlideRequests() {
        // Glide rejects a finishing or destroyed activity, so such activities fall back to the
        // application-wide manager, whose requests are not bound to this activity's lifecycle.
        if (!isFinishing()) {
            // isDestroyed only exists from API 17, so older versions check isFinishing alone.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return FragmentHelperFactory.getRequestManager(this);
            }
            if (!isDestroyed()) {
                return FragmentHelperFactory.getRequestManager(this);
            }
        }
        return FragmentHelperFactory.getRequestManager(getApplicationContext());
    }

    protected Drawable getSelectableBackground() {
        TypedArray obtainStyledAttributes = obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        Drawable drawable = obtainStyledAttributes.getDrawable(0);
        // The TypedArray must be recycled after reading, and the drawable stays usable afterwards.
        obtainStyledAttributes.recycle();
        return drawable;
    }

    protected boolean handleResponse(String response) {
        // Returns false without any toast when the activity is going away or the body is null or
        // shorter than 2 characters. For example, "" and "{" are rejected, while "{}" goes on to
        // parsing.
        if (isFinishing()) {
            return false;
        }
        if (response == null) {
            return false;
        }
        if (response.length() < 2) {
            return false;
        }
        if (isDestroyed()) {
            return false;
        }
        Gson parser = new Gson();
        // A body that does not parse, or parses to null, shows a failure toast.
        try {
            NoneDataReceiveModel noneDataReceiveModel = parser.fromJson(response, NoneDataReceiveModel.class);
            if (noneDataReceiveModel == null) {
                showLongToast(getString(R.string.api_null_data));
                return false;
            }
            // A login-required reply clears the local session and opens the login screen, and it
            // never counts as success.
            if (noneDataReceiveModel.toLogin()) {
                showLongToast("需要登录");
                logoutUser();
                openActivity(LoginActivity.class);
                return false;
            } else if (noneDataReceiveModel.getAPIVersion() != 1) {
                showLongToast("接口版本不符");
                return false;
            } else {
                // Only this branch returns true. A non-empty server message is still shown here,
                // so callers do not need to show it again.
                if (!TextUtils.isEmpty(noneDataReceiveModel.getMessage())) {
                    showShortToast(noneDataReceiveModel.getMessage());
                }
                return true;
            }
        } catch (IllegalStateException | JsonParseException e) {
            e.printStackTrace();
            showLongToast(getString(R.string.api_request_failed));
            return false;
        }
    }

    protected int getCompatColor(int colorRes) {
        // Context.getColor exists from API 23. Older versions use the Resources call, which
        // ignores the theme.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getColor(colorRes) : getResources().getColor(colorRes);
    }

    protected int getNavigationBarHeight() {
        int identifier = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // Returns 0 when the system does not define the dimension.
        return identifier > 0 ? getResources().getDimensionPixelSize(identifier) : 0;
    }

    protected void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        // Does nothing when no view has focus, because the hide call needs a window token.
        if (currentFocus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void initCollapsingToolbar() {
        // The current layout must contain this view. Call this before setTitle so titles also
        // reach the collapsing layout.
        this.collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_tool_bar_layout);
        this.collapsingToolbarLayout.setContentScrimColor(getResources().getColor(R.color.white));
        this.collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(R.color.whiteTransparent));
        this.collapsingToolbarLayout.setTitle("");
    }

    abstract void initViews();

    protected boolean isLoggedIn() {
        // A user counts as logged in only when their id is positive.
        return BasicApplication.user.id > 0;
    }

    public final void logoutUser() {
        // Records the current time in TimeUtils.seconds before the user and stored session are
        // cleared.
        TimeUtils.seconds = TimeUtils.currentSeconds();
        BasicApplication.user = new UserModel();
        // Stores key 0, id 0 and an empty auth string, which replaces the saved credentials.
        saveUserSession(0, 0, "");
    }

    public void loadUserData() {
        // Passes true so onUserDataLoaded runs once the fetch completes.
        fetchUserData(true);
    }

    protected void logout(final boolean finishAfterLogout) {
        // The local session is only cleared when the server confirms success. Passing
        // finishAfterLogout also closes this screen.
        APIRequestPoolManager.execute(APIPath.USER_LOGOUT, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.USER_LOGOUT)) {
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // A network failure leaves the user logged in and only shows a toast.
                BaseActivity.this.showLongToast(BaseActivity.this.getString(R.string.api_request_failed));
            }

            @Override
            public void onSuccess(Response<String> response) {
                // handleResponse shows messages and redirects on login-required responses. The
                // body is then parsed again separately to decide the logout; a body that does not
                // parse was already reported there.
                BaseActivity.this.handleResponse(response.body());
                NoneDataReceiveModel noneDataReceiveModel;
                try {
                    noneDataReceiveModel = BaseActivity.gson.fromJson(response.body(), NoneDataReceiveModel.class);
                } catch (JsonParseException e) {
                    return;
                }
                // A parsed reply without success changes nothing here, since handleResponse has
                // already shown its message. Only a null parse shows the no-data toast.
                if (noneDataReceiveModel != null) {
                    if (noneDataReceiveModel.isSuccess()) {
                        BaseActivity.this.logoutUser();
                        if (finishAfterLogout) {
                            BaseActivity.this.finish();
                        }
                    }
                    return;
                }
                BaseActivity.this.showLongToast(BaseActivity.this.getString(R.string.api_null_data));
            }
        });
    }

    abstract void onUserDataLoaded();

    protected void openActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    protected void openActivityForResult(Class<?> activityClass, int requestCode) {
        startActivityForResult(new Intent(this, activityClass), requestCode);
    }

    protected void openUrl(String url) {
        url = url.trim();
        // BasicApplication gets the first chance to handle the URL. When it does, nothing else
        // happens.
        if (!BasicApplication.handleUrlAction(this, url)) {
            if (url.startsWith("/")) {
                // A path that starts with "/" is made absolute. For example, "/news/1" becomes
                // serverUrl + "news/1". The url must not be null, because trim is called first.
                url = BasicApplication.serverUrl + url.substring(1);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // When no app can open the link, the toast is skipped for "#" and for an empty
                // string.
                if (!url.equals("#") && !TextUtils.isEmpty(url)) {
                    showLongToast(getString(R.string.no_activity_to_handle_message));
                }
            }
        }
    }

    protected void saveUserSession(int key, int id, String auth) {
        // The cached auth data in both callback types is cleared before the preferences change, so
        // later requests do not reuse old credentials.
        ZdsStringCallback.clearUserAuthData();
        ZdsBitmapCallback.clearUserAuthData();
        SharedPreferences.Editor edit = getSharedPreferences("user", MODE_PRIVATE).edit();
        edit.putInt("id", id);
        edit.putInt("key", key);
        edit.putString("auth", auth);
        // commit writes synchronously, so a read right after this call sees the new values.
        edit.commit();
    }

    protected void setDefaultStatusBar() {
        setStatusBarStyle(false);
    }

    protected void setStatusBarColor(int color) {
        // Before API 21 the color cannot be set. On API 19 and 20 the bar only becomes
        // translucent, and the color argument is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // FLAG_TRANSLUCENT_STATUS
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    protected void setStatusBarStyle(boolean lightIcons) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later the content is laid out under a transparent status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Dark icons through the system flag exist only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !lightIcons) {
            // layout fullscreen with dark status bar icons
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Both vendor calls are always made. Each one returns false on devices where it does not
        // apply.
        setMiuiDarkStatusBar(getWindow(), !lightIcons);
        setMeizuDarkStatusBar(getWindow(), !lightIcons);
    }

    protected void setupStatusBar() {
        // White is used from API 23 and dark gray below that. Both vendor helpers are asked for
        // dark icons.
        setStatusBarColor(getCompatColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? R.color.white : R.color.darkGray));
        setMiuiDarkStatusBar(getWindow(), true);
        setMeizuDarkStatusBar(getWindow(), true);
    }

    protected void shareText(String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showLongToast(getString(R.string.no_activity_to_handle_message));
        }
    }

    protected void showLongToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected void showShortToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    boolean shouldInflateLayout() {
        // Subclasses return false to skip the content view, the toolbar binding and the user-data
        // fetch. initViews still runs.
        return true;
    }

    protected boolean requireLogin() {
        // Returns true when the user is not logged in, after opening login and finishing this
        // activity, so callers should stop their setup.
        if (isLoggedIn()) {
            return false;
        }
        showLongToast(getString(R.string.need_sign_in));
        gotoLogin();
        finish();
        return true;
    }

    protected void gotoLogin() {
        // Request code 1 identifies the login result in onActivityResult.
        openActivityForResult(LoginActivity.class, 1);
    }

    protected void loadVerifyCode(String tag, final ImageView imageView) {
        // While a request is in flight, further calls are ignored.
        if (!this.verifyCodeLoading) {
            this.verifyCodeLoading = true;
            // A white placeholder clears the previous code while the new one loads.
            imageView.setImageDrawable(new ColorDrawable(Color.WHITE));
            RequestVerifyCodeModel requestVerifyCodeModel = new RequestVerifyCodeModel();
            requestVerifyCodeModel.tag = tag;
            OkGo.post(BasicApplication.serverUrl + "API/" + APIPath.GET_VERIFY_CODE).execute(new ZdsBitmapCallback<RequestVerifyCodeModel>(requestVerifyCodeModel) {
                @Override
                public void onFinish() {
                    BaseActivity.this.verifyCodeLoading = false;
                }

                @Override
                public void onSuccess(Response<Bitmap> response) {
                    imageView.setImageBitmap(response.body());
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // setContentView has to come before the findViewById calls. The toolbar is optional, and
        // without one the title calls fall back to the activity title.
        if (shouldInflateLayout()) {
            setContentView(createContentView());
            this.coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
            this.toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (this.toolbar != null) {
                setSupportActionBar(this.toolbar);
                this.toolbar.setTitle("");
                super.setTitle("");
                this.toolbar.setTitleTextColor(Color.BLACK);
                this.toolbar.setSubtitleTextColor(Color.BLACK);
                this.toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
            }
            loadUserData();
        }
        // Runs whether or not a layout was inflated, and after the views are bound.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's home button cancels the screen: it sets RESULT_CANCELED and finishes.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    @Override
    public void setTitle(int titleId) {
        // A collapsing layout gets the title as well. A custom toolbar title view takes priority
        // over the activity title.
        if (this.collapsingToolbarLayout != null) {
            this.collapsingToolbarLayout.setTitle(getString(titleId));
        }
        if (this.toolbarTitle != null) {
            this.toolbarTitle.setText(titleId);
        } else {
            super.setTitle(titleId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (this.collapsingToolbarLayout != null) {
            this.collapsingToolbarLayout.setTitle(title);
        }
        if (this.toolbarTitle != null) {
            this.toolbarTitle.setText(title);
        } else {
            super.setTitle(title);
        }
    }
}
