/*
 * Base for OkGo string requests that sends a JSON envelope under the "j" parameter. Unlike the
 * bitmap variant, the constructor builds the SendModel at once from API_VERSION,
 * BasicApplication.versionCode, the shared credentials and the payload. As a result, onStart and
 * toString only serialize the envelope with Gson. Credentials sit in a static cache that is loaded
 * from the "user" SharedPreferences on first need and dropped by clearUserAuthData.
 */
package com.fenrora.API;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.base.Request;
import com.fenrora.BasicApplication;

public abstract class ZdsStringCallback<T> extends StringCallback
{
    public static final int API_VERSION = 1;

    public static class UserAuthDataModel {
        int id;
        int key;
        String auth;
    }

    // field names are the JSON keys the server expects
    class SendModel<T> {
        String t = "Android";
        T d;
        int apiVersion;
        int versionCode;
        UserAuthDataModel u;
    }

    private static UserAuthDataModel userAuthDataModel;
    private SendModel sendModel;
    private T sendData;

    public ZdsStringCallback(T sendData)
    {
        sendModel = new SendModel();

        this.sendData = sendData;

        sendModel.apiVersion = API_VERSION;
        sendModel.versionCode = BasicApplication.versionCode;

        // Must run before the next line, which reads the static field; on first use the field
        // would otherwise still be null.
        getUserAuthData();

        // The envelope keeps this object, so clearing the cache later does not change callbacks
        // that are already constructed.
        sendModel.u = userAuthDataModel;

        if(sendData != null) sendModel.d = sendData;
    }
    
    public static void clearUserAuthData()
    {
        userAuthDataModel = null;
    }

    /**
     * Loads the credentials only once; missing keys yield id 0, key 0 and an empty auth string.
     */
    public static UserAuthDataModel getUserAuthData()
    {
        if(userAuthDataModel == null) {
            SharedPreferences userSP = OkGo.getInstance().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
            userAuthDataModel = new UserAuthDataModel();
            userAuthDataModel.id = userSP.getInt("id", 0);
            userAuthDataModel.key = userSP.getInt("key", 0);
            userAuthDataModel.auth = userSP.getString("auth", "");
        }

        return userAuthDataModel;
    }

    @Override
    public void onStart(Request<String, ? extends Request> request)
    {
        super.onStart(request);

        String jsonRequest = new Gson().toJson(sendModel);

        // the whole request travels as JSON in the "j" parameter
        request.getParams().put("j",jsonRequest);
    }

    /**
     * Returns the same JSON that onStart puts in the "j" parameter.
     */
    @Override
    public String toString()
    {
        return new Gson().toJson(sendModel);
    }
}
