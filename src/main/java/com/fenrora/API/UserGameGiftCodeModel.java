/*
 * Binds BasicReceiveModel to UserGameGiftCode, which holds a list of DataModel gift code entries
 * and an Integer-keyed GiftCodeGroupModel map. The entry type is written in full because it shares
 * this class's name.
 */
package com.fenrora.API;

import com.fenrora.DataModel.GiftCodeGroupModel;

import java.util.ArrayList;
import java.util.HashMap;

public class UserGameGiftCodeModel extends BasicReceiveModel<UserGameGiftCodeModel.UserGameGiftCode>
{
    public class UserGameGiftCode
    {
        public ArrayList<com.fenrora.DataModel.UserGameGiftCodeModel> code = new ArrayList<>();
        public HashMap<Integer, GiftCodeGroupModel> groupInfo = new HashMap<>();
    }
}
