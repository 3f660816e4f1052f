/*
 * Response envelope pairing a list of ItemExchangeModel requests with a map of ItemModel entries,
 * so each request's item is looked up by Integer key rather than repeated.
 */
package com.fenrora.API;

import com.fenrora.DataModel.ItemExchangeModel;
import com.fenrora.DataModel.ItemModel;

import java.util.ArrayList;
import java.util.HashMap;

/**获取用户代购申请
 *
 */
public class ItemExchangeLogModel extends BasicReceiveModel<ItemExchangeLogModel.ItemExchangeLog> {
    public class ItemExchangeLog{
        public ArrayList<ItemExchangeModel> list = new ArrayList<>();
        public HashMap<Integer,ItemModel> item = new HashMap<>();//代购商品id为键，数据分别为商品
    }
}
