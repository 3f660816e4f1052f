/*
 * Binds BasicReceiveModel to UserZbLog, whose only field is a ZbLogModel list that starts empty.
 */
package com.fenrora.API;

import com.fenrora.DataModel.ZbLogModel;

import java.util.ArrayList;

public class UserZbLogModel extends BasicReceiveModel<UserZbLogModel.UserZbLog>
{
    public class UserZbLog
    {
        public ArrayList<ZbLogModel> collection = new ArrayList<>();
    }
}
