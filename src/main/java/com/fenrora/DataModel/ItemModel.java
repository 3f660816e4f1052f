/*
 * Item record with prices, seller data and four optional URLs, from which getItemUrl picks one.
 */
package com.fenrora.DataModel;

import android.text.TextUtils;

public class ItemModel {
    public int id, volume, nextfloor,
            commentnum, maincommentnum, lastcommenttime, sellertype, onsell,
            iid, eventstarttime, eventendtime;
    public String itemid, itemurlpc, itemurlwap,
            clickurlpc, clickurlwap, tkrate, smallimages,
            picurl, provcity, title, sellernick;
    public double zkfinalprice, zkfinalpricewap, reserveprice;
    public long sellerid;

    /**
     * Returns the first non-empty URL in the order clickurlwap, clickurlpc, itemurlwap, itemurlpc,
     * so click URLs win over item URLs and wap over pc; null when all four are empty.
     */
    public String getItemUrl() {
        if (!TextUtils.isEmpty(this.clickurlwap)) {
            return this.clickurlwap;
        }
        if (!TextUtils.isEmpty(this.clickurlpc)) {
            return this.clickurlpc;
        }
        if (!TextUtils.isEmpty(this.itemurlwap)) {
            return this.itemurlwap;
        }
        if (!TextUtils.isEmpty(this.itemurlpc)) {
            return this.itemurlpc;
        }
        return null;
    }
}
