/*
 * Request body with group id, order, page, search text, and cheaper, which defaults to 0.
 */
package com.fenrora.API;

public class RequestItemByGroupModel
{
    public int gid;
    public int order;

    public int page;
    public String searchText;
    public int cheaper = 0;
    
}
