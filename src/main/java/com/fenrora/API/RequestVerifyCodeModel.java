/*
 * Request body whose only field is the tag string.
 */
package com.fenrora.API;

public class RequestVerifyCodeModel
{
    public String tag;
}
