/*
 * Binds BasicReceiveModel to UserTrade, which holds a list of DataModel trade entries and an
 * ItemModel map keyed by String rather than Integer.
 */
package com.fenrora.API;

import com.fenrora.DataModel.ItemModel;

import java.util.ArrayList;
import java.util.HashMap;

public class UserTradeModel extends BasicReceiveModel<UserTradeModel.UserTrade>
{
    public class UserTrade
    {
        public ArrayList<com.fenrora.DataModel.UserTradeModel> trade = new ArrayList<>();
        public HashMap<String, ItemModel> itemInfo = new HashMap<>();
    }
}
