/*
 * Response envelope whose payload is a list of AdModel entries in sliderItems, starting empty
 * rather than null.
 */
package com.fenrora.API;

import com.fenrora.DataModel.AdModel;

import java.util.ArrayList;

/**
 * 返回轮播图数据
 */

public class BannerDataModel extends BasicReceiveModel<BannerDataModel.BannerData> {
    public class BannerData {
        public ArrayList<AdModel> sliderItems = new ArrayList<>();//广告信息
    }
}
