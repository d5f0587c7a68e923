/*
 * Gson data holder for one user record as listed by the server, with ids, name, phone, address and
 * update date.
 */
package com.dralezo.facerecog.client.model;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("id")
    public String id;

    @SerializedName("userId")
    public String userId;

    @SerializedName("name")
    public String name;

    @SerializedName("phoneNumber")
    public String phoneNumber;

    @SerializedName("ttcAddress")
    public String ttcAddress;

    @SerializedName("updateDate")
    public String updateDate;

    /**
     * Only name is set here, and every other field stays null.
     */
    public User(String name){ this.name = name; }
}
