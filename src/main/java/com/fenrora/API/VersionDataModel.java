/*
 * Binds BasicReceiveModel to VersionData, which holds the ints versionCode and apiVersion plus
 * versionName, size, description, time and updateUrl strings.
 */
package com.fenrora.API;

public class VersionDataModel extends BasicReceiveModel<VersionDataModel.VersionData>
{
    public class VersionData
    {
        public int versionCode;
        public String versionName;
        public int apiVersion;
        public String size;
        public String description;
        public String time;
        public String updateUrl;
    }
}
