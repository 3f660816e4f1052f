/*
 * Binds BasicReceiveModel to UserList, a single UserModel list that starts empty.
 */
package com.fenrora.API;

import com.fenrora.DataModel.UserModel;

import java.util.ArrayList;

public class UserListModel extends BasicReceiveModel<UserListModel.UserList>
{
    public class UserList
    {
        public ArrayList<UserModel> collection = new ArrayList<>();
    }
}
