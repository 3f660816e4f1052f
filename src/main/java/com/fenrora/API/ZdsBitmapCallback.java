/*
 * Base for OkGo bitmap requests that attaches a JSON envelope to each request as it starts. The
 * constructor only stores the payload. Each onStart builds a new SendModel from the platform tag,
 * API_VERSION, BasicApplication.versionCode, the cached credentials and the payload, then adds its
 * Gson JSON to the request parameters. Credentials live in one static field shared by all
 * instances, read from the "user" SharedPreferences on first need.
 */
package com.fenrora.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.BitmapCallback;
import com.lzy.okgo.request.base.Request;
import com.fenrora.BasicApplication;

public abstract class ZdsBitmapCallback<T> extends BitmapCallback
{
    public static final int API_VERSION = 1;
    private T sendData;
    private static UserAuthDataModel userAuthDataModel;

    public ZdsBitmapCallback(T sendData)
    {
        this.sendData = sendData;
    }
    
    /**
     * This cache is separate from ZdsStringCallback's, so each class's clearUserAuthData resets
     * only its own copy; the next onStart rereads the preferences.
     */
    public static void clearUserAuthData()
    {
        userAuthDataModel = null;
    }

    @Override
    public void onStart(Request<Bitmap, ? extends Request> request) {
        super.onStart(request);

        SharedPreferences userSP = OkGo.getInstance().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);

        SendModel sendModel = new SendModel();
        sendModel.apiVersion = API_VERSION;
        sendModel.versionCode = BasicApplication.versionCode;

        // Missing preference keys yield id 0, key 0 and an empty auth string.
        if(userAuthDataModel == null) {
            userAuthDataModel = new UserAuthDataModel();
            userAuthDataModel.id = userSP.getInt("id", 0);
            userAuthDataModel.key = userSP.getInt("key", 0);
            userAuthDataModel.auth = userSP.getString("auth", "");
        }

        sendModel.u = userAuthDataModel;

        // With a null payload d stays null, and default Gson leaves null fields out of the JSON.
        if(sendData != null) sendModel.d = sendData;

        String jsonRequest = new Gson().toJson(sendModel);

        // the whole request travels as JSON in the "j" parameter
        request.getParams().put("j",jsonRequest);
    }

    // field names are the JSON keys the server expects
    class SendModel<T> {
        String t = "Android";
        T d;
        int apiVersion;
        int versionCode;
        UserAuthDataModel u;
    }

    static class UserAuthDataModel {
        int id;
        int key;
        String auth;
    }
}
