/*
 * Response envelope whose payload is a list of AnimeEpisodeModel entries, starting as an empty
 * list rather than null.
 */
package com.fenrora.API;

import java.util.ArrayList;

/**
 *获取番剧剧集列表
 *
 */

public class AnimeEpisodeCollectionModel extends BasicReceiveModel<AnimeEpisodeCollectionModel.AnimeEpisodeCollection> {
    public class AnimeEpisodeCollection{
        public ArrayList<AnimeEpisodeModel> collection = new ArrayList<>();
    }
}
