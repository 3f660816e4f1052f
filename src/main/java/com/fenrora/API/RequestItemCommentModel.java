/*
 * Adds index and two int filter fields, onlyImage and onlyBought, to RequestItem's id and itemId.
 */
package com.fenrora.API;

public class RequestItemCommentModel extends RequestItem
{
    public int index;
    public int onlyImage;
    public int onlyBought;
}
