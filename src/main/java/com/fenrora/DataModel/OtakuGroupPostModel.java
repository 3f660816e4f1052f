/*
 * Post record with counters and text fields; image is one comma-separated string that getImages
 * expands.
 */
package com.fenrora.DataModel;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

public class OtakuGroupPostModel {
    public int id, uid, channel, replynum,
            likenum, status, mainreplynum,
            lastreplyuid, lastreplytime, nextfloor, reward, rewardcount,
            viewtime, essence;
    public String title, content, image, updatetime, createtime;

    /**
     * Null or empty gives an empty list; otherwise splits on commas with no filtering, so "a,,b"
     * gives three entries, the middle one empty.
     */
    public ArrayList<String> getImages() {
        if (image == null || TextUtils.isEmpty(image)) {
            return new ArrayList<String>();
        }

        ArrayList<String> imageList = new ArrayList<String>();
        Collections.addAll(imageList, image.split(","));
        return imageList;
    }
}
