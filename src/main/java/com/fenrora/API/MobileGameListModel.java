/*
 * Binds BasicReceiveModel to MobileGameList, which pairs a MobileGameModel list with a
 * GiftCodeGroupModel list; both start empty rather than null until replaced.
 */
package com.fenrora.API;

import com.fenrora.DataModel.GiftCodeGroupModel;
import com.fenrora.DataModel.MobileGameModel;

import java.util.ArrayList;

public class MobileGameListModel extends BasicReceiveModel<MobileGameListModel.MobileGameList>
{
    public class MobileGameList
    {
        public ArrayList<MobileGameModel> collection = new ArrayList<>();
        public ArrayList<GiftCodeGroupModel> gift = new ArrayList<>();
    }
}
