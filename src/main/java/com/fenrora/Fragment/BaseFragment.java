/*
 * Shared base for the app's fragments. It provides helpers for theme lookups, unit conversion,
 * server URLs, stored login data, toasts and a common check of API replies. Each resume fetches
 * the current user through APIRequestPoolManager and stores the parsed result in the shared
 * BasicApplication.user. It then calls the onUserDataUpdated hook, which subclasses override to
 * redraw. Network callbacks pass their bodies through checkApiResponse before parsing their own
 * models with the shared gson instance. The toast helpers and the user-data callbacks check
 * isAdded, so a reply that lands after the fragment leaves its activity shows nothing.
 */
package com.fenrora.Fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.ExpressionGroupModel;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.UserDataModel;
import com.fenrora.API.ZdsBitmapCallback;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.FragmentHelper;
import com.fenrora.FragmentHelperFactory;
import com.fenrora.LoginActivity;
import com.fenrora.R;
import com.fenrora.Fragment.dialog.MultilineTextInputDialogFragment;
import com.fenrora.a.ExpressionCache;
import com.google.gson.JsonParseException;

public abstract class BaseFragment extends Fragment {
    /**
     * Called from fetchUserData's onFinish when shouldRefresh is true. It is empty here, so
     * subclasses that show user data override it to redraw.
     */
    public void onUserDataUpdated() {
    }

    /**
     * Resolves selectableItemBackground from the current theme and recycles the TypedArray after
     * the drawable is read. It uses getContext() directly, so it needs an attached context.
     */
    protected Drawable getSelectableBackground() {
        int[] attrs = new int[]{android.R.attr.selectableItemBackground};
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        Drawable drawableFromTheme = ta.getDrawable(0);
        ta.recycle();
        return drawableFromTheme;
    }

    /**
     * On Android M and later the colour is resolved through the context, which applies the theme.
     * Older versions fall back to Resources.getColor, which takes no theme.
     */
    protected int getColorCompat(int resId){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getContext().getColor(resId);
        } else {
            return getResources().getColor(resId);
        }
    }

    /**
     * Uses the density in BasicApplication.displayMetrics and rounds to the nearest pixel by
     * adding 0.5 before the cast. At density 1.5, 3dp gives 4.5 + 0.5 = 5px; at density 2, 80dp
     * gives 160px.
     */
    protected int dpToPx(float dp) {
        return (int) (dp * BasicApplication.displayMetrics.density + 0.5f);
    }

    /**
     * Uses TypedValue with the same shared metrics, so the font scale applies. The int cast
     * truncates the result rather than rounding it.
     */
    protected int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, BasicApplication.displayMetrics);
    }

    protected int getIntegerRes(int resId) {
        return getResources().getInteger(resId);
    }

    /**
     * Joins serverUrl, the fixed API/ segment, the image-content path and the filename with no
     * separator added, so filename must be the bare name the server expects.
     */
    protected String buildImageUrl(String filename) {
        return BasicApplication.serverUrl + "API/" + APIPath.IMAGE_CONTENT + filename;
    }

    /**
     * Same shape as buildImageUrl with the numeric id appended; id 42 ends the URL in the
     * image-content path followed by 42.
     */
    protected String buildImageUrlForId(int id) {
        return BasicApplication.serverUrl + "API/" + APIPath.IMAGE_CONTENT + id;
    }

    /**
     * Builds an OkGo POST to serverUrl plus API/ plus the path's string form. The caller adds
     * params and a callback and then calls execute.
     */
    protected PostRequest<String> createRequest(APIPath path) {
        return OkGo.post(BasicApplication.serverUrl + "API/" + path);
    }

    /**
     * Calls clearUserAuthData on both callback types before the new values are written to the
     * private user preferences. Note the mapping: authType is stored under the name key, and the
     * key string is stored under auth. commit writes synchronously before returning.
     */
    protected void saveUserAuth(int authType, int id, String key) {
        ZdsStringCallback.clearUserAuthData();
        ZdsBitmapCallback.clearUserAuthData();
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("id", id);
        editor.putInt("key", authType);
        editor.putString("auth", key);
        editor.commit();
    }

    /**
     * Every resume refreshes the user through refreshUserData, so a subclass that overrides
     * onResume gets this fetch only by calling super.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshUserData();
    }

    /**
     * Always asks for the onUserDataUpdated callback. logoutUser and DashboardFragment.checkIn
     * call fetchUserData(false) directly to skip it.
     */
    protected void refreshUserData() {
            fetchUserData(true);
    }

    protected void openActivity(Class<?> targetActivity) {
        Intent intent = new Intent(getActivity(), targetActivity);
        startActivity(intent);
    }

    protected void fetchUserData(final boolean shouldRefresh) {
        // Both callbacks return early unless isAdded() is true and isDetached() is false. A reply that arrives
        // outside that state is dropped.
        APIRequestPoolManager.execute(APIPath.USER_DATA, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.USER_DATA)) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!isAdded()) return;
                if (isDetached()) return;
                UserDataModel userResult;
                // A body that fails to parse is logged and dropped, and BasicApplication.user
                // stays as it was. onFinish still runs afterwards.
                try {
                    userResult = gson.fromJson(response.body(), UserDataModel.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                    return;
                }
                // A null parse, such as from an empty body, keeps the previous user rather than
                // clearing it.
                if(userResult != null) {
                    BasicApplication.user = userResult.getData();
                }
            }

            @Override
            public void onFinish() {
                if (!isAdded()) return;
                if (isDetached()) return;
                super.onFinish();
                // With shouldRefresh false, onSuccess still updates BasicApplication.user, but the
                // redraw hook is skipped.
                if(shouldRefresh) {
                    onUserDataUpdated();
                }
            }
        });
    }

    /**
     * Starts ACTION_SEND directly with the text as EXTRA_TEXT, without a chooser.
     */
    protected void shareText(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Asks for the report text in a dialog and, on confirm, posts it to INDEX_TIP_OFFS with
     * relatedType in request.id, relatedId in request.index and the text in request.content. The
     * reply only goes through checkApiResponse for its toasts. The dialog tag joins id and type,
     * so type 3 and id 17 give tipOffs_17_3.
     */
    protected void showTipOffDialog(final int relatedType, final int relatedId) {
        MultilineTextInputDialogFragment.newInstance(getString(R.string.tip_offs_hint), "", new MultilineTextInputDialogFragment.OnTextInputListener() {
            @Override
            public void onConfirm(String input) {
                RequestNormalModel request = new RequestNormalModel();
                request.id = relatedType;
                request.index = relatedId;
                request.content = input;
                APIRequestPoolManager.execute(APIPath.INDEX_TIP_OFFS, new ZdsStringCallback<RequestNormalModel>(request) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        checkApiResponse(response.body());
                    }
                });
            }

            @Override
            public void onCancel() {

            }
        }).show(getFragmentManager(), "tipOffs_" + relatedId + "_" + relatedType);
    }

    /**
     * Opens LoginActivity for a result with request code 1.
     */
    protected void goToLogin() {
        startActivityForResult(new Intent(getContext(), LoginActivity.class), 1);
    }

    /**
     * Used for all JSON parsing by this class and by the anonymous callbacks in subclasses.
     */
    public com.google.gson.Gson gson = new com.google.gson.Gson();

    /**
     * Returns true only if the body parses, no login is demanded, the API version is exactly 1,
     * and isAdded() holds. A login demand clears stored auth and opens the login screen. A body
     * that does not parse, or parses to null, shows a failure toast.
     */
    protected boolean checkApiResponse(String response) {
        // Null, or a body shorter than two characters such as an empty string or a single brace,
        // fails quietly with no toast.
        if (response == null) return false;
        if (response.length() < 2) return false;
        try {
            NoneDataReceiveModel resultModel = gson.fromJson(response, NoneDataReceiveModel.class);
            if (resultModel == null) {
                if (isAdded()) showLongToast(getString(R.string.api_null_data));
                return false;
            }
            // The login demand is checked before the version. An out-of-date reply that also asks
            // for login still clears auth through clearAuth, which stores id 0, type 0 and an
            // empty key.
            if (resultModel.toLogin()) {
                showLongToast("需要登录");
                clearAuth();
                openActivity(LoginActivity.class);
                return false;
            }
            if (resultModel.getAPIVersion() != ZdsStringCallback.API_VERSION) {
                showLongToast("接口版本不符");
                return false;
            }
            // A non-empty server message is shown even when the reply passes, so callers should
            // not toast the same text again.
            if (!TextUtils.isEmpty(resultModel.getMessage()))
                showShortToast(resultModel.getMessage());
        } catch (IllegalStateException | JsonParseException e) {
            e.printStackTrace();
            // A detached fragment has no resources to look the text up in.
            if (isAdded()) showLongToast(getString(R.string.api_request_failed));
            return false;
        }
        // Reached only after a passing parse. This final isAdded test keeps callers from touching
        // the views of a fragment no longer in its activity.
        if (!isAdded()) return false;
        return true;
    }

    /**
     * A user id above zero marks a logged-in user; logoutUser sets it to 0.
     */
    protected boolean isLoggedIn() {
        return BasicApplication.user.id > 0;
    }

    /**
     * Only checkintime equal to 1 allows check-in; any other value, including 0, does not.
     */
    protected boolean canCheckIn() {
        return BasicApplication.user.checkintime == 1;
    }

    protected FragmentHelper getImageManager() {
        return FragmentHelperFactory.getRequestManager(this);
    }

    protected FragmentHelper getImageManagerFor(View view) {
        return FragmentHelperFactory.getRequestManager(view);
    }

    /**
     * Does nothing when the fragment has no activity. The request uses code 2, and its result goes
     * to the activity's permission callback.
     */
    protected void requestStoragePermission() {
        if (!isAdded() || getActivity() == null) return;
        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    }

    /**
     * Trims the URL first, then gives BasicApplication.handleUrlAction the first chance. Only when
     * that returns false is the URL opened with ACTION_VIEW.
     */
    protected void openUrl(String url) {
        url = url.trim();
        if (BasicApplication.handleUrlAction(getContext(), url)) {
            return;
        }

        // Relative paths are resolved against the site root
        if (url.startsWith("/")) {
            url = BasicApplication.serverUrl + url.substring(1);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // Shows no toast for "#" or an empty URL when no app can handle it.
            if (!url.equals("#") && !TextUtils.isEmpty(url)) {
                showLongToast(getString(R.string.no_activity_to_handle_message));
            }
        }
    }

    /**
     * When groups are already cached, the request is skipped and onExpressionsLoaded runs before
     * this method returns. Otherwise the hook runs only after a passing reply.
     */
    protected void loadExpressionGroups() {
        if (ExpressionCache.expressionGroups.size() > 0) {
            onExpressionsLoaded();
            return;
        }
        APIRequestPoolManager.execute(APIPath.EXPRESSION_GET_GROUP, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.EXPRESSION_GET_GROUP)) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) {
                    return;
                }
                // The body is parsed a second time into the group model. A null model, or one not
                // marked successful, leaves the cache empty and the hook uncalled.
                ExpressionGroupModel groupModel = gson.fromJson(response.body(), ExpressionGroupModel.class);
                if (groupModel == null || !groupModel.isSuccess()) return;
                // Replaces the shared ExpressionCache list, so later calls from any fragment take
                // the cached path.
                ExpressionCache.expressionGroups = groupModel.getData().collection;
                onExpressionsLoaded();
            }
        });
    }

    protected void onExpressionsLoaded() {

    }

    /**
     * Writes zeros and an empty key through saveUserAuth; BasicApplication.user is not touched.
     */
    protected void clearAuth() {
        saveUserAuth(0, 0, "");
    }

    /**
     * Marks the in-memory user as logged out at once, then refetches without the redraw hook.
     */
    protected void logoutUser() {
        BasicApplication.user.id = 0;
        fetchUserData(false);
    }

    protected void showLongToast(String message) {
        // Toasts are skipped unless isAdded() is true and isDetached() is false.
        if (!isAdded()) return;
        if (isDetached()) return;
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Same guard as showLongToast, with the short duration.
     */
    protected void showShortToast(String message) {
        if (!isAdded()) return;
        if (isDetached()) return;
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    protected LayoutInflater inflater;
}
