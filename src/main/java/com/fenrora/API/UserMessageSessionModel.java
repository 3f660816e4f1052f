/*
 * Binds BasicReceiveModel to UserMessageSession, which holds a list of same-named DataModel
 * session entries and a UserModel map keyed by Integer, both starting empty.
 */
package com.fenrora.API;

import com.fenrora.DataModel.UserModel;

import java.util.ArrayList;
import java.util.HashMap;

public class UserMessageSessionModel extends BasicReceiveModel<UserMessageSessionModel.UserMessageSession>
{
    public class UserMessageSession
    {
        public ArrayList<com.fenrora.DataModel.UserMessageSessionModel> collection = new ArrayList<>();
        public HashMap<Integer, UserModel> userInfo = new HashMap<>();
    }
}
