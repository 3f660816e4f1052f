/*
 * Binds BasicReceiveModel to UserCoinLog, whose only field is a CoinLogModel list that starts
 * empty.
 */
package com.fenrora.API;

import com.fenrora.DataModel.CoinLogModel;

import java.util.ArrayList;

public class UserCoinLogModel extends BasicReceiveModel<UserCoinLogModel.UserCoinLog>
{
    public class UserCoinLog
    {
        public ArrayList<CoinLogModel> collection = new ArrayList<CoinLogModel>();
    }
}
