/*
 * Response envelope whose payload is a list of ItemModel entries, starting empty rather than null.
 */
package com.fenrora.API;

import com.fenrora.DataModel.ItemModel;

import java.util.ArrayList;

/**获取用户收藏的商品
 *
 */
public class ItemCollectionModel extends BasicReceiveModel<ItemCollectionModel.ItemCollection> {
    public class ItemCollection{
        public ArrayList<ItemModel> collection = new ArrayList<>();
    }
}
