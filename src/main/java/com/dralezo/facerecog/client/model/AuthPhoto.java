/*
 * Gson data holder for a photo sent for authentication.
 */
package com.dralezo.facerecog.client.model;

import com.google.gson.annotations.SerializedName;

public class AuthPhoto {
    @SerializedName("imgData")
    public String   imgData;
    @SerializedName("imgFmt")
    public String   imgFmt = "jpeg";
    @SerializedName("sys_env")
    public String   sysEnv = "Android";
}
