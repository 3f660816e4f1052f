/*
 * Binds BasicReceiveModel to OtakuGroupPost, which bundles one post with its group and author
 * UserModel. It also holds reward records with an Integer-keyed UserModel map, and hot replies
 * with their own UserModel map and a list of Integer values. collect defaults to 0, and isLike and
 * isManager default to false.
 */
package com.fenrora.API;

import com.fenrora.DataModel.UserModel;

import java.util.ArrayList;
import java.util.HashMap;

public class OtakuGroupPostModel extends BasicReceiveModel<OtakuGroupPostModel.OtakuGroupPost>
{
    public class OtakuGroupPost
    {
        public com.fenrora.DataModel.OtakuGroupPostModel post;
        public int collect = 0;
        public com.fenrora.DataModel.OtakuGroupModel group;
        public boolean isLike = false;
        public boolean isManager = false;
        public UserModel userInfo;
        public ArrayList<com.fenrora.DataModel.RewardModel> rewardList = new ArrayList<>();
        public HashMap<Integer, UserModel> rewardUserInfo = new HashMap<>();
        public ArrayList<com.fenrora.DataModel.OtakuGroupReplyModel> hotReply = new ArrayList<>();
        public HashMap<Integer, UserModel> hotReplyUserInfo = new HashMap<>();
        public ArrayList<Integer> hotReplyLike = new ArrayList<>();
    }
}
