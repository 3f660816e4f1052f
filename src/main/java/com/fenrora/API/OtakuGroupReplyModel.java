/*
 * Binds BasicReceiveModel to OtakuGroupReply, which holds one DataModel reply, its UserModel, and
 * two boolean flags, isLike and isManager.
 */
package com.fenrora.API;

import com.fenrora.DataModel.UserModel;

public class OtakuGroupReplyModel extends BasicReceiveModel<OtakuGroupReplyModel.OtakuGroupReply>
{
    public class OtakuGroupReply
    {
        public com.fenrora.DataModel.OtakuGroupReplyModel reply;
        public UserModel userInfo;
        public boolean isLike;
        public boolean isManager;
    }
}
