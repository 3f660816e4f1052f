/*
 * Request body for submitting a comment, where the images are kept as one comma-joined string.
 */
package com.fenrora.API;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class RequestItemCommentSubmitModel
{
    public String itemId;
    public int replyId;
    public String content;
    public String images;
    public boolean anonymous = false;
    
    public void setImages(ArrayList<String> images)
    {
        // Joins with commas, so [a.png, b.png] becomes "a.png,b.png" and an empty list gives "".
        this.images = StringUtils.join(images.toArray(), ",");
    }
}
