/*
 * Binds BasicReceiveModel to OtakuGroupPostList, which carries four post lists (post, allTop,
 * parentTop, selfTop), an AdModel list, and two Integer-keyed maps of group and UserModel records;
 * every collection starts empty.
 */
package com.fenrora.API;

import com.fenrora.DataModel.AdModel;
import com.fenrora.DataModel.UserModel;

import java.util.ArrayList;
import java.util.HashMap;

public class OtakuGroupPostListModel extends BasicReceiveModel<OtakuGroupPostListModel.OtakuGroupPostList>
{
    public class OtakuGroupPostList
    {
        /**
         * DataModel types are written in full because this package has classes with the same
         * simple names.
         */
        public ArrayList<com.fenrora.DataModel.OtakuGroupPostModel> post = new ArrayList<>();
        public ArrayList<com.fenrora.DataModel.OtakuGroupPostModel> allTop = new ArrayList<>();
        public ArrayList<com.fenrora.DataModel.OtakuGroupPostModel> parentTop = new ArrayList<>();
        public ArrayList<com.fenrora.DataModel.OtakuGroupPostModel> selfTop = new ArrayList<>();
        public ArrayList<AdModel> postAd = new ArrayList<>();
        public HashMap<Integer, com.fenrora.DataModel.OtakuGroupModel> group = new HashMap<>();
        public HashMap<Integer, UserModel> userInfo = new HashMap<>();
    }
}
