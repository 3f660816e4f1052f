/*
 * Response envelope whose payload is a list of AnimePanel sections, each a titled list of
 * AnimeModel entries.
 */
package com.fenrora.API;

import com.fenrora.DataModel.AnimeModel;

import java.util.ArrayList;

/**番剧精选样式
 *
 */

public class AnimeIndexModel extends BasicReceiveModel<AnimeIndexModel.AnimeIndex> {
    public class AnimeIndex{
        public ArrayList<AnimePanel> content = new ArrayList<>();
    }
    /**
     * Title and list start as empty values, so a panel missing either yields empty text and no
     * entries rather than null.
     */
    public class AnimePanel{
        public String title = "";
        public ArrayList<AnimeModel> list = new ArrayList<>();
    }

}
