/*
 * Binds BasicReceiveModel to OtakuGroup, which holds a list of same-named DataModel group entries
 * written in full, a list of Integer values named followGroup, and an isFollow flag.
 */
package com.fenrora.API;

import java.util.ArrayList;

public class OtakuGroupModel extends BasicReceiveModel<OtakuGroupModel.OtakuGroup>
{
    public class OtakuGroup
    {
        public ArrayList<com.fenrora.DataModel.OtakuGroupModel> collection = new ArrayList<>();
        public ArrayList<Integer> followGroup = new ArrayList<>();
        public boolean isFollow;
    }
}
