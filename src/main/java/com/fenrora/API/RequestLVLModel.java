/*
 * Request body with a single requestData string that defaults to empty rather than null.
 */
package com.fenrora.API;

public class RequestLVLModel
{
    public String requestData = "";
}
