/*
 * Binds BasicReceiveModel to MobileGame, whose single field holds one MobileGameModel detail.
 */
package com.fenrora.API;

import com.fenrora.DataModel.MobileGameModel;

public class MobileGameDetailModel extends BasicReceiveModel<MobileGameDetailModel.MobileGame>
{
    public class MobileGame
    {
        public MobileGameModel detail;
    }
}
