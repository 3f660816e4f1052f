/*
 * Response envelope for one comment with a UserModel and an isLike flag; the comment field names
 * the DataModel class in full because this class has the same simple name.
 */
package com.fenrora.API;

import com.fenrora.DataModel.UserModel;

/**评论内容数据
 *
 */
public class ItemCommentModel extends BasicReceiveModel<ItemCommentModel.ItemComment> {
    public class ItemComment{
        public com.fenrora.DataModel.ItemCommentModel comment;
        public UserModel userInfo;
        public boolean isLike;
    }
}
