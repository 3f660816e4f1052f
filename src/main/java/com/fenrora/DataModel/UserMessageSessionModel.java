package com.fenrora.DataModel;

/**
 * Plain record with no methods: ids, unread count, status, and the last message's time and
 * content.
 */
public class UserMessageSessionModel {
    public int id, lastuid, uid, unread, status;
    public String lasttime, lastcontent;
}
