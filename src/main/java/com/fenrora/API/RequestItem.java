/*
 * Request body with an int id and a String itemId; RequestItemCommentModel extends it.
 */
package com.fenrora.API;

public class RequestItem
{
    public int id;
    public String itemId;
}
