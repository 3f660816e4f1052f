/*
 * Response envelope pairing one anime's AnimeModel with lists of recommended anime and related
 * ItemModel entries.
 */
package com.fenrora.API;

import com.fenrora.DataModel.AnimeModel;
import com.fenrora.DataModel.ItemModel;

import java.util.ArrayList;

/**获取番剧详情，包括番剧播放线路，播放时间，简介等
 *
 */

public class AnimeDetailModel extends BasicReceiveModel<AnimeDetailModel.AnimeDetail>{
    public class AnimeDetail{
        /**
         * All three fields start non-null, so an unfilled detail reads as a default AnimeModel and
         * empty lists.
         */
        public AnimeModel detail = new AnimeModel();
        public ArrayList<AnimeModel> recommend = new ArrayList<>();
        public ArrayList<ItemModel> items = new ArrayList<>();
    }
}
