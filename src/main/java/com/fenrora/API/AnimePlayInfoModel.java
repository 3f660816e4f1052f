/*
 * Response envelope carrying an integer type, a jump flag that defaults to true, and a data
 * string.
 */
package com.fenrora.API;

/**番剧播放信息
 *
 */

public class AnimePlayInfoModel extends BasicReceiveModel<AnimePlayInfoModel.AnimePlayInfo>{
    public class AnimePlayInfo{
        public int type = 0;
        public boolean jump = true;
        public String data = "";
    }
}
