/*
 * Gson data holder for a user photo upload with image data, format, environment, auth request id
 * and face side.
 */
package com.dralezo.facerecog.client.model;

import com.google.gson.annotations.SerializedName;

public class UserPhoto {
    @SerializedName("uid")
    public String  id;
    @SerializedName("userId")
    public String  userId;
    @SerializedName("imgData")
    public String   imgData;
    @SerializedName("imgFmt")
    public String   imgFmt = "jpeg";
    @SerializedName("sys_env")
    public String   sysEnv = "Android";
    @SerializedName("authReqId")
    public String   authReqId;
    @SerializedName("face_side")
    public String   faceSide;

}
