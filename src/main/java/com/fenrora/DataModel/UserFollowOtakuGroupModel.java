/*
 * Keeps a user's followed group ids as one "|"-separated string and caches the parsed ids in
 * followList. The cache is filled lazily by isFollow and rebuilt by refreshFollowId.
 */
package com.fenrora.DataModel;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class UserFollowOtakuGroupModel {
    public int id, uid;
    public String content;

    private static final String SPLIT_SYMBOL = "|";
    private ArrayList<Integer> followList;

    public UserFollowOtakuGroupModel() {
        followList = new ArrayList<Integer>();
    }

    /**
     * Parses only while the cache is empty, so after content changes refreshFollowId must be
     * called, or the old ids stay in use.
     */
    public boolean isFollow(int groupId) {
        if (followList.size() == 0) {
            refreshFollowId();
        }
        return followList.contains(groupId);
    }

    public void refreshFollowId() {
        followList.clear();
        if (!TextUtils.isEmpty(content)) {
            // Pattern.quote is needed because a bare "|" is a regex alternation that would split
            // between every character; "3|7|12" gives [3, 7, 12].
            for (String strId : content.split(Pattern.quote(SPLIT_SYMBOL))) {
                try {
                    // A piece that is not an integer is skipped and the rest still parse.
                    followList.add(Integer.valueOf(strId));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
