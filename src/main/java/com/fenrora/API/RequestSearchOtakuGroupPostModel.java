/*
 * Request body with search text, a page number and an int order selector.
 */
package com.fenrora.API;

public class RequestSearchOtakuGroupPostModel
{
    public String searchText;
    public int page;
    public int order;
}
