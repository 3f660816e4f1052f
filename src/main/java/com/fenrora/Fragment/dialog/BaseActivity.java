/*
 * Base dialog fragment built on AppCompatDialogFragment that gives subclasses shared helpers for
 * unit conversion, saved login data, opening activities, toasts, colors and clipboard copies.
 * handleResponse is the common check for API replies. It parses the body, and on a login demand it
 * clears the stored auth through saveUserAuth and opens LoginActivity through openActivity.
 * Several helpers check isAdded() or fall back to the application context, so they can run after
 * the dialog is gone.
 */
package com.fenrora.Fragment.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.ZdsBitmapCallback;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.LoginActivity;
import com.fenrora.R;

public abstract class BaseActivity extends android.support.v7.app.AppCompatDialogFragment {

    /**
     * One Gson instance is used by handleResponse and available to subclasses for their own
     * parsing.
     */
    public com.google.gson.Gson gson = new com.google.gson.Gson();

    /**
     * Adds 0.5 before truncating, so the result rounds to the nearest pixel: 10dp at density 2.75
     * gives 27.5 + 0.5 = 28.
     */
    protected int dp2px(float value)
    {
        return (int) (value * BasicApplication.displayMetrics.density + 0.5f);
    }

    /**
     * The cached auth in both callback classes is cleared before the new values are written to the
     * "user" preferences. commit() writes synchronously and returns only after the write.
     */
    protected void saveUserAuth(int userKey, int userId, String key) {
        ZdsStringCallback.clearUserAuthData();
        ZdsBitmapCallback.clearUserAuthData();
        // The application's context: a dialog dismissed before the answer came has none of its own.
        SharedPreferences sharedPreferences = BasicApplication.getAppContext().getSharedPreferences("user",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("id",userId);
        editor.putInt("key",userKey);
        editor.putString("auth",key);
        editor.commit();
    }

    protected void openActivity(Class<?> cls) {
        // A fragment that is not added has no activity to start from, so the application context
        // is used, and that context needs FLAG_ACTIVITY_NEW_TASK.
        if (!isAdded()) {
            BasicApplication.getAppContext().startActivity(new Intent(BasicApplication.getAppContext(), cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        Intent intent = new Intent(getActivity(),cls);
        startActivity(intent);
    }

    /**
     * requireAdded=false skips the final isAdded() check, so a valid response passes even when isAdded() is
     * false. The one-argument overload passes true.
     */
    protected boolean handleResponse(String s,boolean requireAdded)
    {
        try
        {
            NoneDataReceiveModel model = gson.fromJson(s,NoneDataReceiveModel.class);
            if (model == null) {
                if (isAdded()) showLongToast(getString(R.string.api_null_data));
                return false;
            }
            // A login demand shows its toast through the application context with no isAdded()
            // check. It then wipes the stored auth and opens LoginActivity, even when the dialog
            // is already gone.
            if (model.toLogin()) {
                Toast.makeText(BasicApplication.getAppContext(), "需要登录", Toast.LENGTH_LONG).show();
                clearUserAuth();
                openActivity(LoginActivity.class);
                return false;
            }
            // The reported version must equal ZdsStringCallback.API_VERSION exactly.
            if (model.getAPIVersion() != ZdsStringCallback.API_VERSION) {
                showLongToast("接口版本不符");
                return false;
            }
            // A server message is shown but does not fail the check.
            if (!TextUtils.isEmpty(model.getMessage())) {
                showShortToast(model.getMessage());
            }
        }catch (IllegalStateException | com.google.gson.JsonParseException e)
        {
            e.printStackTrace();
            if (isAdded()) showLongToast(getString(R.string.api_request_failed));
            return false;
        }
        if(!requireAdded)
        {
            return true;
        }
        if (!isAdded())
            return false;
        return true;
    }

    /**
     * Writes id 0, key 0 and an empty auth string rather than removing the entries.
     */
    protected void clearUserAuth()
    {
        saveUserAuth(0,0,"");
    }

    /**
     * Long toasts use the application context and short ones use getContext(). Both show nothing
     * once isAdded() is false.
     */
    protected void showLongToast(String message)
    {
        if(isAdded())
            Toast.makeText(BasicApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
    }

    protected void showShortToast(String message)
    {
        if(isAdded())
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    protected int getColorCompat(int colorId)
    {
        // Context.getColor(int) exists from API 23 on. Older versions go through getResources().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getContext().getColor(colorId);
        }else
        {
            return getResources().getColor(colorId);
        }
    }

    protected boolean handleResponse(String s) {
        return handleResponse(s,true);
    }

    protected void copyText(String text)
    {
        // Copies text under the clip label "text", then confirms with a long toast when isAdded() holds.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
        showLongToast(getString(R.string.text_has_been_copy));
    }
}
