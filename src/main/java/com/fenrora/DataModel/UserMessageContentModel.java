package com.fenrora.DataModel;

/**
 * Plain record with no methods: ids, read flag, post time and content.
 */
public class UserMessageContentModel {
    public int id, cid, uid, isread;
    public String posttime, content;
}
