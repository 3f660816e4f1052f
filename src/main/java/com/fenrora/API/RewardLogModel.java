/*
 * Binds BasicReceiveModel to RewardLog, which holds a RewardModel list and an Integer-keyed
 * UserModel map, both starting empty.
 */
package com.fenrora.API;

import com.fenrora.DataModel.RewardModel;
import com.fenrora.DataModel.UserModel;

import java.util.ArrayList;
import java.util.HashMap;

public class RewardLogModel extends BasicReceiveModel<RewardLogModel.RewardLog>
{
    public class RewardLog
    {
        public ArrayList<RewardModel> collection = new ArrayList<>();
        public HashMap<Integer, UserModel> userInfo = new HashMap<>();
    }
}
