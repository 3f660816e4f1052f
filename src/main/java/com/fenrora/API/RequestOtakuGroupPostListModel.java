/*
 * Request body with gid, page, and an essence flag that defaults to false.
 */
package com.fenrora.API;

public class RequestOtakuGroupPostListModel
{
    public int gid;
    public int page;
    public boolean essence = false;   
}
