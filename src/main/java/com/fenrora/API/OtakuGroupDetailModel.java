/*
 * Binds BasicReceiveModel to OtakuGroupDetail, which holds one group model and a map from Integer
 * key to UserModel.
 */
package com.fenrora.API;

import com.fenrora.DataModel.UserModel;

import java.util.HashMap;

public class OtakuGroupDetailModel extends BasicReceiveModel<OtakuGroupDetailModel.OtakuGroupDetail>
{
    public class OtakuGroupDetail
    {
        /**
         * Named in full because the simple name resolves to this package's own OtakuGroupModel.
         */
        public com.fenrora.DataModel.OtakuGroupModel group;
        public HashMap<Integer, UserModel> userInfo = new HashMap<>();
    }
}
