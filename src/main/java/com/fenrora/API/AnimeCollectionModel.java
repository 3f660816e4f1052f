/*
 * Response envelope whose payload is a list of AnimeModel entries, initialised empty so it is not
 * null before being filled.
 */
package com.fenrora.API;

import com.fenrora.DataModel.AnimeModel;

import java.util.ArrayList;

/**获取番剧收藏
 *
 */

public class AnimeCollectionModel extends BasicReceiveModel<AnimeCollectionModel.AnimeCollection> {
    public class AnimeCollection{
        public ArrayList<AnimeModel> collection = new ArrayList<>();
    }
}
