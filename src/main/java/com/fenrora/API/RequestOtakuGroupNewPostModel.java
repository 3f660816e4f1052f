/*
 * Request body for a new post, holding the target groupId, a title and the content.
 */
package com.fenrora.API;

public class RequestOtakuGroupNewPostModel
{
    public int groupId;
    public String title;
    public String content;
}
