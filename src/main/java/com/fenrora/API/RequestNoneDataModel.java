/*
 * Stores the toString() of the given APIPath, so the constructor needs a non-null argument.
 */
package com.fenrora.API;

public class RequestNoneDataModel
{
    public String apiPath = "";

    public RequestNoneDataModel(APIPath apiPath)
    {
        this.apiPath = apiPath.toString();
    }
}
