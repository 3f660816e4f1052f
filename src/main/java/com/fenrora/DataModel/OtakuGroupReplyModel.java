/*
 * Reply record that Gson fills from JSON, with nested childReply replies created empty by the
 * constructor. The annotated fields accept either a lowercase or a camelCase key.
 */
package com.fenrora.DataModel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OtakuGroupReplyModel {

    public int id, uid, floor, pid, status;

    @SerializedName(value = "likenum", alternate = "likeNum")
    public int likenum;

    public String content;

    @SerializedName(value = "createtime", alternate = "createTime")
    public String createtime;

    @SerializedName(value = "replyid", alternate = "replyId")
    public int replyid;

    @SerializedName(value = "replynum", alternate = "replyNum")
    public int replynum;
    public ArrayList<OtakuGroupReplyModel> childReply;

    public OtakuGroupReplyModel() {
        childReply = new ArrayList<OtakuGroupReplyModel>();
    }
}
