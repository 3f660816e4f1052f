/*
 * General request body of id, parent, page, index and content; it is LVLDataModel's payload type.
 */
package com.fenrora.API;

public class RequestNormalModel
{
    public int id;
    public int parent;
    public int page;
    public int index;
    public String content;
}
