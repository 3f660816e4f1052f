/*
 * Binds BasicReceiveModel to OtakuGroupReply, which holds a reply list, an Integer-keyed UserModel
 * map, a list of Integer values named replyLike and an AdModel list, each starting empty.
 */
package com.fenrora.API;

import com.fenrora.DataModel.AdModel;
import com.fenrora.DataModel.UserModel;

import java.util.ArrayList;
import java.util.HashMap;

public class OtakuGroupReplyListModel extends BasicReceiveModel<OtakuGroupReplyListModel.OtakuGroupReply>
{
    public class OtakuGroupReply
    {
        public ArrayList<com.fenrora.DataModel.OtakuGroupReplyModel> reply = new ArrayList<>();
        public HashMap<Integer, UserModel> userInfo = new HashMap<>();
        public ArrayList<Integer> replyLike = new ArrayList<>();
        public ArrayList<AdModel> replyAd = new ArrayList<>();
    }
}
