/*
 * Response envelope for a page of comments: the comment list, a map from Integer keys to
 * UserModel, and the ids of liked comments.
 */
package com.fenrora.API;

import com.fenrora.DataModel.UserModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 评论列表API数据类
 */

public class ItemCommentListModel extends BasicReceiveModel<ItemCommentListModel.ItemCommentList> {
    public class ItemCommentList {
        /**
         * Qualified because this package has its own ItemCommentModel with the same simple name.
         */
        public ArrayList<com.fenrora.DataModel.ItemCommentModel> list = new ArrayList<>();//评论数据列表
        public HashMap<Integer, UserModel> userInfo = new HashMap<>();//用户信息
        public ArrayList<Integer> commentLike = new ArrayList<>();//评论赞同id列表
    }
}
