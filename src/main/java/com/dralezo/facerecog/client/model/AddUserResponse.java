/*
 * Gson data holder for an add-user reply, carrying a numeric user id and a result string.
 */
package com.dralezo.facerecog.client.model;

import com.google.gson.annotations.SerializedName;

public class AddUserResponse {
    @SerializedName("userId")
    public long userId;

    @SerializedName("result")
    public String result;
}
