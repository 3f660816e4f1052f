/*
 * Helpers for a shopping service's items. They convert its description markup to HTML, pick an
 * image size suffix for the screen width and open links in its app. They also fetch item
 * description and detail data through OkGo with a referer header.
 */
package com.fenrora.b;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;

public class TaobaoUtils {
    /**
     * Prefix for both item requests; the host and path are appended to it.
     */
    public static String taobaoApiUrl = "https://";
    /**
     * Example: "<txt>a</txt><img>b.jpg</img>" becomes "a<br><img src='b.jpg'>".
     */
    public static String escapeToHtml(String input) {
        return input.replace("\n", "<br>")
                .replace("<txt>", "")
                .replace("</txt>", "<br>")
                .replace("<img>", "<img src='")
                .replace("</img>", "'>");
    }

    public static String appendImageSizeSuffix(String input, int screenWidth) {
        // Picks the first threshold the width strictly exceeds: 500 gives _500x500, exactly 650
        // gives _600x600, and 80 or less gives _50x50.
        if (screenWidth > 650)
            input += "_800x800";
        else if (screenWidth > 550)
            input += "_600x600";
        else if (screenWidth > 450)
            input += "_500x500";
        else if (screenWidth > 350)
            input += "_400x400";
        else if (screenWidth > 250)
            input += "_300x300";
        else if (screenWidth > 200)
            input += "_250x250";
        else if (screenWidth > 150)
            input += "_200x200";
        else if (screenWidth > 100)
            input += "_150x150";
        else if (screenWidth > 80)
            input += "_100x100";
        else
            input += "_50x50";

        return input;
    }

    public static void openTaobaoLink(Context context, String url) {
        Intent intent= new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri taobaoUri = Uri.parse(url.replace("https://", "taobao://")
                .replace("http://", "taobao://"));
        intent.setData(taobaoUri);
        context.startActivity(intent);
    }

    public static boolean isTaobaoInstalled(Context context) {
        return AppInstallChecker.isAppInstalled(context, "com.taobao.taobao");
    }

    /**
     * The item id goes into the encoded data parameter as given, without escaping.
     */
    private static GetRequest<String> descriptionRequest(String itemId) {
        return OkGo.get(taobaoApiUrl + "hws.m.taobao.com/cache/mtop.wdetail.getItemDescx/4.1/?data=%7Bitem_num_id%3A\"" +
                itemId + "\"%7D&type=json");
    }

    public static void loadItemDescription(String itemId, StringCallback responseHandler) {
        GetRequest<String> request = descriptionRequest(itemId);
        // The referer is the mobile item page for the same id; execute runs asynchronously and
        // reports to responseHandler.
        request.headers("referer", "https://h5.m.taobao.com/awp/core/detail.htm?id=" + itemId)
                .execute(responseHandler);
    }

    private static GetRequest<String> detailRequest(String itemId) {
        return OkGo.get(taobaoApiUrl + "acs.m.taobao.com/h5/mtop.taobao.detail.getdetail/6.0/?data=%7B%22itemNumId%22%3A\"" +
                itemId + "\"%7D");
    }

    public static void loadItemDetail(String itemId, StringCallback responseHandler) {
        GetRequest<String> request = detailRequest(itemId);
        // The same referer and callback pattern is used as for the description request.
        request.headers("referer", "https://h5.m.taobao.com/awp/core/detail.htm?id=" + itemId)
                .execute(responseHandler);
    }
}
