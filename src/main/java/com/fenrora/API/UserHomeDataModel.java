/*
 * Binds BasicReceiveModel to UserHomeData, which holds a UserModel, a UserDetailModel, and an
 * isFollowed flag that defaults to false.
 */
package com.fenrora.API;

import com.fenrora.DataModel.UserDetailModel;
import com.fenrora.DataModel.UserModel;

public class UserHomeDataModel extends BasicReceiveModel<UserHomeDataModel.UserHomeData>
{
    public class UserHomeData
    {
        public UserModel userInfo;
        public UserDetailModel userDetail;
        public boolean isFollowed = false;
    }
}
