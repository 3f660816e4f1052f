/*
 * Request body with three ints: mode, sessionId and requestId.
 */
package com.fenrora.API;

public class RequestUserMessageContent
{
    public int mode;
    public int sessionId;
    public int requestId;

}
