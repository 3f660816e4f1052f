/*
 * Comment record with nested childReply comments and a rewardList, both created empty in the
 * constructor; images is one comma-separated string that getImages splits.
 */
package com.fenrora.DataModel;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;

public class ItemCommentModel {
    public int id, star, floor, uid, replyid, status, replynum,
            anonymous, likenum, reward, rewardcount;
    public String content, images, trade, itemid, updatetime;
    public ArrayList<RewardModel> rewardList;
    public ArrayList<ItemCommentModel> childReply;

    public ItemCommentModel() {
        rewardList = new ArrayList<RewardModel>();
        childReply = new ArrayList<ItemCommentModel>();
    }

    /**
     * Parsing accepts "createtime" or "createTime".
     */
    @SerializedName(value = "createtime", alternate = "createTime")
    public String createtime;

    /**
     * Null or empty gives a new empty list; "a.jpg,b.jpg" gives [a.jpg, b.jpg]. String.split drops
     * trailing empty pieces but keeps inner ones, so "a,,b" yields three entries.
     */
    public ArrayList<String> getImages() {
        if (images == null || TextUtils.isEmpty(images)) {
            return new ArrayList<String>();
        }

        ArrayList<String> imageList = new ArrayList<String>();
        Collections.addAll(imageList, images.split(","));
        return imageList;
    }
}
