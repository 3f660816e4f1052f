/*
 * Binds BasicReceiveModel to UserMessageContent, which holds a list of same-named DataModel
 * entries written in full and one UserModel.
 */
package com.fenrora.API;

import com.fenrora.DataModel.UserModel;

import java.util.ArrayList;

public class UserMessageContentModel extends BasicReceiveModel<UserMessageContentModel.UserMessageContent>
{
    public class UserMessageContent
    {
        public ArrayList<com.fenrora.DataModel.UserMessageContentModel> collection = new ArrayList<>();
        public UserModel userInfo;
    }
}
