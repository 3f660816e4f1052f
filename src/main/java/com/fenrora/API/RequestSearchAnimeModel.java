/*
 * Request body pairing a page number with search text.
 */
package com.fenrora.API;

public class RequestSearchAnimeModel
{
    public int page;
    public String searchText;
}
