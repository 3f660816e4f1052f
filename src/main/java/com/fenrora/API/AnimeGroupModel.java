/*
 * Response envelope holding a list of AnimeGroup entries, each with a title, a selector string and
 * type, and its own anime list.
 */
package com.fenrora.API;

import com.fenrora.DataModel.AnimeModel;

import java.util.ArrayList;

/**
 * 番剧分组数据
 */

public class AnimeGroupModel extends BasicReceiveModel<AnimeGroupModel.AnimeGroupCollection> {
    public class AnimeGroupCollection{
        public ArrayList<AnimeGroup> collection = new ArrayList<>();
    }
    /**
     * Each group is read from AnimeGroupCollection.collection; dataString holds the value that
     * dataType says how to interpret.
     */
    public class AnimeGroup{
        public String title = "";
        public String dataString = "";//数据，标签
        public int dataType = 0;//数据类型，0表示获取番剧方式为季度时间，1表示为标签选择
        public String dataTitle = "";
        public ArrayList<AnimeModel> list = new ArrayList<>();
    }
}
