/*
 * Binds BasicReceiveModel to UserReplyList, which holds a userReply list and three Integer-keyed
 * maps of group, post and reply models, all starting empty. The DataModel types are written in
 * full because this package reuses their simple names.
 */
package com.fenrora.API;

import java.util.ArrayList;
import java.util.HashMap;

public class UserReplyListModel extends BasicReceiveModel<UserReplyListModel.UserReplyList>
{
    public class UserReplyList
    {
        public HashMap<Integer, com.fenrora.DataModel.OtakuGroupModel> group = new HashMap<>();
        public HashMap<Integer, com.fenrora.DataModel.OtakuGroupPostModel> post = new HashMap<>();
        public HashMap<Integer, com.fenrora.DataModel.OtakuGroupReplyModel> reply = new HashMap<>();
        public ArrayList<com.fenrora.DataModel.OtakuGroupReplyModel> userReply = new ArrayList<>();
    }
}
