/*
 * Gson data holder for a user's photo upload, tying image data to a user, an auth request id and a
 * face side.
 */
package com.dralezo.facerecog.client.model;

import com.google.gson.annotations.SerializedName;

public class UserInformation {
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
