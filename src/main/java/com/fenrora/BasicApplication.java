/*
 * Sets up process-wide state and keeps it in static fields that the rest of the app reads.
 * onCreate() runs in a fixed order: it clears debugMode, caches the version code, loads the
 * first-use flag, starts crash reporting, configures the shared OkGo HTTP client, caches display
 * metrics, resources and the context, then restores a saved QQ session. The static helpers depend
 * on those fields, so calls made before onCreate see their initial values.
 */
package com.fenrora;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.SPCookieStore;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.tauth.Tencent;
import com.fenrora.DataModel.RuntimeDataModel;
import com.fenrora.DataModel.UserModel;
import com.fenrora.b.ShareUrls;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class BasicApplication extends Application{
    /**
     * Starts true, but onCreate sets it to false before initCrashReport and initNetwork read it,
     * so crash reporting, HTTP body logging and WebView debugging all see false.
     */
    public static boolean debugMode = true;
    public static boolean firstUse = true;
    public static boolean isMigrated = false;
    public static boolean saveMode = false;
    public static boolean quickSplash = false;
    /**
     * Filled from the package info on the first onCreate; stays 0 if the lookup fails.
     */
    public static int versionCode = 0;

    public static int crossFadeDuration = 100;
    public static String serverUrl = "https://service-host.example/";
    public static DisplayMetrics displayMetrics;
    public static Resources resources;
    public static Context appContext;
    public static UserModel user = new UserModel();
    public static RuntimeDataModel runtimeData = new RuntimeDataModel();
    public static Tencent qqAuth;

    public static void applyRefreshColors(SwipeRefreshLayout swipeRefreshLayout){
        swipeRefreshLayout.setColorSchemeColors(
                Color.parseColor("#FF9999"),
                Color.parseColor("#B399FF"),
                Color.parseColor("#FFD5FF")
        );
    }

    /**
     * Animation length in ms, cached across calls; 0 means not resolved yet.
     */
    private static int animDuration = 0;
    /**
     * Fades a view in or out while switching it between VISIBLE and GONE. Before onCreate has set
     * resources, the duration is fixed at 200 ms; otherwise the first call reads the platform
     * short animation time and keeps it. Visibility is set before the fade and again when it ends.
     */
    public static void setViewVisibleAnimated(final View view, final boolean visible){
        if (resources == null){
            animDuration = 200;
        }
        if (animDuration == 0){
            animDuration = resources.getInteger(android.R.integer.config_shortAnimTime);
        }
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.animate().setDuration(animDuration).alpha(
                visible ? 1 : 0
        ).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Routes an in-app link path to a screen, testing prefixes in the order written. The whole
     * string is lowercased first, so parameter names are read as "itemid" and "requestdata" and
     * values such as the search keyword arrive lowercased. Returns true once an activity starts,
     * and false when nothing matches or a required number fails to parse; Integer.valueOf also
     * throws NumberFormatException on a missing parameter, so an absent id gives false too.
     */
    public static boolean handleUrlAction(Context context, String actionName){
        actionName = actionName.toLowerCase();
        DebugLog.logDebug("handel url action:"+actionName);
        if (actionName.startsWith("/otakugroup/viewpost/")){
            try {
                // For example "/otakugroup/viewpost/42" leaves "42" after the prefix and opens
                // post 42, while "/otakugroup/viewpost/abc" returns false.
                OtakuGroupViewPostActivity.start(context, Integer.valueOf(actionName.substring("/otakugroup/viewpost/".length())));
                return true;
            }catch (NumberFormatException e){
                return false;
            }
        }
        if (actionName.startsWith("/otakugroup/toreply")){
            // The host prefix only gives Uri a full URL to parse, so that getQueryParameter can
            // read the query string.
            Uri uri = Uri.parse("https://app.example/"+actionName);
            try {
                OtakuGroupViewReplyActivity.start(context, Integer.valueOf(uri.getQueryParameter("id")));
                return true;
            }catch (NumberFormatException e){
                return false;
            }
        }
        if (actionName.startsWith("/item/toreply")){
            Uri uri = Uri.parse("https://app.example/"+actionName);
            try {
                int id = Integer.valueOf(uri.getQueryParameter("id"));
                // itemid is passed on as a string without any check and may be null; only id has
                // to be a number.
                ItemCommentDetailActivity.launch(context, uri.getQueryParameter("itemid"), id);
                return true;
            }catch (NumberFormatException e){
                return false;
            }
        }
        if (actionName.startsWith("/item/view")){
            Uri uri = Uri.parse("https://app.example/"+actionName);
            try {
                ItemDetailActivity.startById(context, Integer.valueOf(uri.getQueryParameter("id")));
                return true;
            }catch (NumberFormatException e){
                return false;
            }
        }

        if (actionName.startsWith("/search/item")){
            Uri uri = Uri.parse("https://app.example/"+actionName);
            // Always returns true, even when keyword is missing and null is passed on.
            SearchActivity.startWithKeyword(context, uri.getQueryParameter("keyword"));
            return true;
        }
        if (actionName.startsWith("/game/")){
            try {
                context.startActivity(new android.content.Intent(context, MobileGameDetailActivity.class).putExtra("id", Integer.valueOf(actionName.substring("/game/".length()))));
                return true;
            }catch (NumberFormatException e){
                return false;
            }
        }
        if (actionName.startsWith("/lvl")){
            Uri uri = Uri.parse("https://app.example/"+actionName);
            // A link without a path, or whose path names no API, cannot be parsed.
            String path = uri.getQueryParameter("path");
            try {
                // The path must be the name of an APIPath constant once uppercased; valueOf throws
                // IllegalArgumentException for an unknown or empty name, which ends the route with
                // false.
                com.fenrora.API.APIPath.valueOf(path == null ? "" : path.toUpperCase());
            }catch (IllegalArgumentException e){
                return false;
            }
            context.startActivity(new android.content.Intent(context, LVLActivity.class).putExtra("path", uri.getQueryParameter("path").toUpperCase()).putExtra("requestData", uri.getQueryParameter("requestdata")).putExtra("title", uri.getQueryParameter("title")));
            return true;
        }
        return false;
    }

    public static Context getAppContext(){
        return appContext;
    }

    public static boolean isLoggedIn(){
        return (user.id > 0);
    }

    /**
     * Starts crash reporting with debugMode as its debug flag (false by this point) and records
     * the user id as it stands during onCreate. The callback attaches the uid, saveMode and
     * debugMode values read when a crash is handled, not the startup values.
     */
    private void initCrashReport(){
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID",
                debugMode, strategy);
        CrashReport.setIsDevelopmentDevice(getApplicationContext(), false);
        CrashReport.putUserData(getApplicationContext(), "uid", String.valueOf(user.id));
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                map.put("uid:", String.valueOf(user.id));
                map.put("saveMode", String.valueOf(saveMode));
                map.put("debugMode", String.valueOf(debugMode));
                return map;
            }

            @Override
            public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
                return super.onCrashHandleStart2GetExtraDatas(crashType, errorType, errorMessage, errorStack);
            }
        });
    }

    private void initNetwork(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Answers each authentication challenge by repeating the failed request with HTTP Basic
        // credentials in the Authorization header.
        builder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) {
                String credential = Credentials.basic("YOUR_USERNAME", "YOUR_PASSWORD");
                return response.request().newBuilder()
                        .header("Authorization", credential)
                        .build();
            }
        });
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");
        // Bodies are logged only in debug mode, and onCreate clears debugMode first, so logging is
        // off here.
        loggingInterceptor.setPrintLevel(debugMode ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        loggingInterceptor.setColorLevel(Level.INFO);
        builder.addInterceptor(loggingInterceptor);
        builder.readTimeout(60000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(60000, TimeUnit.MILLISECONDS);
        builder.connectTimeout(60000, TimeUnit.MILLISECONDS);
        // Cookies are stored in SharedPreferences through SPCookieStore, so sessions survive app
        // restarts.
        builder.cookieJar(new CookieJarImpl(new SPCookieStore(this)));

        // Requests use the default cache mode, a cache time of -1 (entries never expire) and up to
        // 3 retries.
        OkGo.getInstance()
                .init(this)
                .setOkHttpClient(builder.build())
                .setCacheMode(CacheMode.DEFAULT)
                .setCacheTime(-1L)
                .setRetryCount(3);
    }

    private void initDisplayMetrics(){
        displayMetrics = getResources().getDisplayMetrics();
    }

    private void loadFirstUseFlag(){
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        // Defaults to true when the key has never been written; markFirstUseDone() stores false
        // under the same key.
        firstUse = preferences.getBoolean("firstUse", true);
    }

    /**
     * Creates the QQ SDK instance once and, if an open id was saved in the "config" preferences,
     * restores that session; a missing token or expiry falls back to "" and "0".
     */
    private void initQqSdk(){
        if (qqAuth == null){
            qqAuth = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());
        }
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        String openId = preferences.getString("qq_openID", null);
        if (openId != null){
            String token = preferences.getString("qq_accessToken", "");
            String expire = preferences.getString("qq_expireIn", "0");
            qqAuth.setOpenId(openId);
            qqAuth.setAccessToken(token, expire);
        }
    }

    /**
     * Writes with apply(), which is asynchronous, and leaves the static firstUse field as it is
     * until the next launch reads the preference.
     */
    public void markFirstUseDone(){
        getApplicationContext()
                .getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("firstUse", false)
                .apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        debugMode = false;
        if (versionCode == 0){
            try {
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // setWebContentsDebuggingEnabled exists from KitKat on, and it is only called in debug
        // mode, which is false by this point.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (debugMode)
            WebView.setWebContentsDebuggingEnabled(true);
        }
        loadFirstUseFlag();
        initCrashReport();
        if (ShareUrls.urlSuffix == null) {
            ShareUrls.urlSuffix = getString(R.string.app_name);
        }
        initNetwork();
        initDisplayMetrics();
        resources = getResources();
        appContext = getApplicationContext();
        initQqSdk();
    }
}
