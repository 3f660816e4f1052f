/*
 * Response envelope for hot comments: the comment list, a list of liked comment ids, and a map
 * from Integer keys to UserModel entries.
 */
package com.fenrora.API;

import com.fenrora.DataModel.UserModel;

import java.util.ArrayList;
import java.util.HashMap;

/**获取热评
 *
 */
public class ItemHotCommentModel extends BasicReceiveModel<ItemHotCommentModel.ItemHotComment>{
    public class ItemHotComment{
        /**
         * Qualified to the DataModel class because this package also has an ItemCommentModel.
         */
        public ArrayList<com.fenrora.DataModel.ItemCommentModel> hotComment = new ArrayList<>();
        public ArrayList<Integer> hotCommentLike = new ArrayList<>();//已喜欢的
        public HashMap<Integer, UserModel> hotCommentUserInfo = new HashMap<>();
    }
}
