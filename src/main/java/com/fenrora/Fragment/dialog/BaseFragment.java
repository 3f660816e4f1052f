/*
 * Base bottom-sheet dialog fragment with helpers for toasts, saved auth, request building, URL
 * opening and loading shared data. On every onResume it fetches user data into
 * BasicApplication.user and then calls onUserDataLoaded. loadExpressionGroups fills
 * ExpressionCache and calls onExpressionGroupsLoaded. Both hooks are empty here so subclasses can
 * override them. handleResponse checks API replies and, on a login demand, wipes the saved auth
 * and opens LoginActivity.
 */
package com.fenrora.Fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.ExpressionGroupModel;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.UserDataModel;
import com.fenrora.API.ZdsBitmapCallback;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.FragmentHelper;
import com.fenrora.FragmentHelperFactory;
import com.fenrora.LoginActivity;
import com.fenrora.R;
import com.fenrora.a.ExpressionCache;

public abstract class BaseFragment extends android.support.design.widget.BottomSheetDialogFragment {

    public com.google.gson.Gson gson = new com.google.gson.Gson();

    /**
     * Rounds to the nearest pixel by adding 0.5 before the cast: 3dp at density 1.5 gives 4.5 +
     * 0.5 = 5.
     */
    protected int dp2px(float value)
    {
        return (int) (value * BasicApplication.displayMetrics.density + 0.5f);
    }

    /**
     * The URL is serverUrl followed by "API/" and path joined by string concatenation, so path's
     * toString() decides the final segment.
     */
    protected PostRequest<String> buildRequest(APIPath path)
    {
        return OkGo.post(BasicApplication.serverUrl+"API/"+path);
    }

    /**
     * This version reads preferences through getContext(), so it needs the fragment to be attached
     * when called.
     */
    protected void saveUserAuth(int userKey, int userId, String key) {
        ZdsStringCallback.clearUserAuthData();
        ZdsBitmapCallback.clearUserAuthData();
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("user",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("id",userId);
        editor.putInt("key",userKey);
        editor.putString("auth",key);
        editor.commit();
    }

    /**
     * Starts from getActivity() directly, with no fallback for a fragment that is not added.
     */
    protected void openActivity(Class<?> cls) {
        Intent intent = new Intent(getActivity(),cls);
        startActivity(intent);
    }

    protected FragmentHelper createHelper()
    {
        return FragmentHelperFactory.getRequestManager(this);
    }

    protected void clearUserAuth()
    {
        saveUserAuth(0,0,"");
    }

    protected void loadExpressionGroups() {
        // A non-empty cache calls the hook at once, inside this call, with no request. An empty
        // cache, including one a previous load left empty, sends a new request.
        if(ExpressionCache.expressionGroups.size()>0)
        {
            onExpressionGroupsLoaded();
            return;
        }
        APIRequestPoolManager.execute(APIPath.EXPRESSION_GET_GROUP, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.EXPRESSION_GET_GROUP)) {
            @Override
            public void onSuccess(Response<String> response) {
                if(!handleResponse(response.body()))
                {
                    return;
                }
                ExpressionGroupModel model = gson.fromJson(response.body(),ExpressionGroupModel.class);
                // The cache is replaced and the hook called only when handleResponse passes and
                // the model reports success. Any other reply leaves both untouched.
                if(model!=null&&model.isSuccess())
                {
                    ExpressionCache.expressionGroups = model.getData().collection;
                    onExpressionGroupsLoaded();
                }
            }
        });
    }

    /**
     * Empty by default, so subclasses override it to use ExpressionCache.expressionGroups.
     */
    protected void onExpressionGroupsLoaded() {
    }

    protected void refreshUserData() {
        loadUserData(true);
    }

    /**
     * Package-private and empty. It is called after each user data request that was started with
     * onceLoaded true.
     */
    void onUserDataLoaded() {

    }

    /**
     * Builds but does not show the dialog. The positive button has no listener, so tapping it only
     * closes the dialog.
     */
    public Dialog createErrorDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle("Error");
        alertDialogBuilder.setMessage("一些不正常..");
        alertDialogBuilder.setPositiveButton("ok", null);
        return alertDialogBuilder.create();
    }

    protected void showLongToast(String message)
    {
        if(isAdded())
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    protected void showShortToast(String message)
    {
        if(isAdded())
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only if the response does not demand login, reports API version 1, and isAdded()
     * holds. A non-empty message is toasted but does not fail the check. Only
     * IllegalStateException is turned into a false result.
     */
    protected boolean handleResponse(String s)
    {
        try
        {
            NoneDataReceiveModel model = gson.fromJson(s,NoneDataReceiveModel.class);
            if (model == null) {
                if (isAdded()) showLongToast(getString(R.string.api_null_data));
                return false;
            }
            if (model.toLogin()) {
                showLongToast("需要登录");
                clearUserAuth();
                openActivity(LoginActivity.class);
                return false;
            }
            if (model.getAPIVersion() != ZdsStringCallback.API_VERSION) {
                showLongToast("接口版本不符");
                return false;
            }
            if (!TextUtils.isEmpty(model.getMessage())) {
                showShortToast(model.getMessage());
            }
        }catch (IllegalStateException | com.google.gson.JsonParseException e)
        {
            e.printStackTrace();
            if (isAdded()) showLongToast(getString(R.string.api_request_failed));
            return false;
        }
        // Even a valid response fails when isAdded() is false, so callers skip their UI work.
        if (!isAdded())
            return false;
        return true;
    }

    protected void openUrl(String url)
    {
        // The trimmed URL is first offered to BasicApplication.handleUrlAction, and a true result
        // ends the method with nothing else run.
        url=url.trim();
        if(BasicApplication.handleUrlAction(getContext(),url))
        {
            return;
        }
        // A leading slash makes the URL relative to serverUrl, so "/a/b" becomes serverUrl +
        // "a/b".
        if(url.startsWith("/"))
        {
            url=BasicApplication.serverUrl+url.substring(1);
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        // When no app can view the URI, a toast is shown, except for "#" or an empty string, which
        // fail quietly.
        try {
            startActivity(intent);
        }catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
            if(!url.equals("#")&&!TextUtils.isEmpty(url))
            {
                showLongToast(getString(R.string.no_activity_to_handle_message));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // User data is reloaded with onceLoaded=true every time onResume() runs.
        refreshUserData();
    }

    /**
     * onUserDataLoaded fires from onFinish, so it runs after failure as well as success. It runs
     * only if onceLoaded is set, isAdded() holds and isDetached() does not.
     */
    protected void loadUserData(final boolean onceLoaded) {
        APIRequestPoolManager.execute(APIPath.USER_DATA, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.USER_DATA)) {
            @Override
            public void onFinish() {
                if(isAdded())
                {
                    if(isDetached())
                        return;
                    // super.onFinish() and the hook are skipped entirely when the fragment is
                    // gone.
                    super.onFinish();
                    if(onceLoaded)
                        onUserDataLoaded();
                }
            }
            @Override
            public void onSuccess(Response<String> response) {
                // The body goes straight to Gson without handleResponse, so no login or version
                // check runs here. A null model leaves BasicApplication.user unchanged.
                UserDataModel model = gson.fromJson(response.body(), UserDataModel.class);
                if(model!=null)
                {
                    BasicApplication.user = model.getData();
                }
            }
        });
    }
}
