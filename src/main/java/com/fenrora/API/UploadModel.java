/*
 * Binds BasicReceiveModel to UploadResult, which carries one int imageId.
 */
package com.fenrora.API;

public class UploadModel extends BasicReceiveModel<UploadModel.UploadResult>
{
    public class UploadResult
    {
        public int imageId;
    }
}
