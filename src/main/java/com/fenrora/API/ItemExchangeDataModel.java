/*
 * Response envelope whose payload holds a double rate and an integer deposit, both 0 until
 * assigned.
 */
package com.fenrora.API;

/**获取商品代购数据
 *
 */

public class ItemExchangeDataModel extends BasicReceiveModel<ItemExchangeDataModel.ItemExchangeData> {
    public class ItemExchangeData{
        public double rate;
        public int deposit;
    }
}
