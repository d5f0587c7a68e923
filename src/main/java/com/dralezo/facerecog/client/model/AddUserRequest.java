/*
 * Gson data holder for an add-user request body, mapping each field to a JSON key.
 */
package com.dralezo.facerecog.client.model;

import com.google.gson.annotations.SerializedName;

public class AddUserRequest {
    @SerializedName("userId")
    public String userId;

    /**
     * Java field userName is written under the JSON key name.
     */
    @SerializedName("name")
    public String userName;

    @SerializedName("phoneNumber")
    public String phoneNumber;

    @SerializedName("ttcAddress")
    public String ttcAddress;
}
