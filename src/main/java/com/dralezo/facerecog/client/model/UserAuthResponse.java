/*
 * Gson data holder for an authentication reply with a user id and masked value.
 */
package com.dralezo.facerecog.client.model;

import com.google.gson.annotations.SerializedName;

public class UserAuthResponse {
    @SerializedName("userId")
    public String   userId;
    @SerializedName("masked")
    public String   masked;

}
