/*
 * Response envelope holding a list of expression groups.
 */
package com.fenrora.API;

import java.util.ArrayList;

/** 表情接口
 *
 */
public class ExpressionGroupModel extends BasicReceiveModel<ExpressionGroupModel.ExpressionGroup>{
    public class ExpressionGroup{
        /**
         * Fully qualified because this class shares the simple name ExpressionGroupModel with the
         * DataModel type it lists.
         */
        public ArrayList<com.fenrora.DataModel.ExpressionGroupModel> collection = new ArrayList<>();
    }
}
