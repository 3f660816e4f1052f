/*
 * Response envelope for one item: its ItemModel, a bought flag, an integer collect value, a
 * rebateCoin value and a list of picture strings.
 */
package com.fenrora.API;

import com.fenrora.DataModel.ItemModel;

import java.util.ArrayList;

/** 获取商品详情
 *
 */
public class ItemDetailModel extends BasicReceiveModel<ItemDetailModel.ItemDetail>{
    public class ItemDetail{
        /**
         * Null until assigned, unlike allPic, which starts as an empty list.
         */
        public ItemModel item;//商品信息
        public boolean bought;//是否已购买
        public int collect;//商品收藏ID
        public int rebateCoin;//返邑币比例
        public ArrayList<String> allPic = new ArrayList<>();//所有图片
    }
}
