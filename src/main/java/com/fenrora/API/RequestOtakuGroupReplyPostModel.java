/*
 * Request body naming a post by pid, plus a replyId and the reply content.
 */
package com.fenrora.API;

public class RequestOtakuGroupReplyPostModel
{
    public int pid;
    public int replyId;
    public String content;
}
